/*
 * Reports whether MyPlayService is among the running services by comparing each service's class
 * name with its own.
 */
package technology.grandma.rabbit.streaming;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {
    public static boolean isServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyPlayService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
