package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService zzevk;
    private CastRemoteDisplayLocalService.NotificationSettings zzevn;

    zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.zzevk = service;
        this.zzevn = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$5100(this.zzevk, this.zzevn);
    }
}
