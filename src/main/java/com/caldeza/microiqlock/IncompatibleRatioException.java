/*
 * Unchecked exception whose fixed message reports rects with distinct aspect ratios.
 */
package com.caldeza.microiqlock;

class IncompatibleRatioException extends RuntimeException
{
	private static final long serialVersionUID = 234608108593115395L;
	IncompatibleRatioException()
	{
		super("Can't perform Ken Burns effect on rects with distinct aspect ratios!");
	}
}
