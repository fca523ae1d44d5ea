/*
 * Declares an empty class; MicroIQ_Fragment uses it as a map value type.
 */
package com.caldeza.microiqlock;

class RSSI_Calculator {
}
