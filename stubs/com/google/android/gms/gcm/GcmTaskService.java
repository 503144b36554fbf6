// Stand-in for play-services-gcm's GcmTaskService (not served): the base of the job queue's GCM scheduler service, used only before Lollipop.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
