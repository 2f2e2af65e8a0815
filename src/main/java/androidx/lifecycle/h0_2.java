package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public abstract class h0_2 {
    /**
     * Enters the foreground with the playback notification, id 4711 (the service's NOTIF_ID), as a
     * media-playback service. Needs API 29, where the service type argument was added.
     */
    public static void j(Service service, Notification notification) {
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
