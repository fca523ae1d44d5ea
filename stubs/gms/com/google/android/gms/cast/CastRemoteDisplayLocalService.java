// Stand-in for Google Play services' CastRemoteDisplayLocalService: the members that zzaa and zzy call.
package com.google.android.gms.cast;

import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public class CastRemoteDisplayLocalService {
    private static final String TAG = "CastRemoteDisplay";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    public static final class NotificationSettings {
    }

    WeakReference<Callbacks> zzeuw = new WeakReference<>(null);
    private NotificationSettings notificationSettings;
    private Display display;

    // Logs the progress of the remote display.
    void zzeb(String message) {
        Log.d(TAG, message);
    }

    // Takes the settings of the service's notification.
    static void access$5100(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }

    // Keeps the remote display; null once it has stopped.
    static void access$6000(CastRemoteDisplayLocalService service, Display display) {
        service.display = display;
    }
}
