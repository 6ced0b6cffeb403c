/*
 * Fetches the silent alarm types through SilentAlarmService and puts the result into DataManager's
 * singleton for later reads.
 */
package es.lannerio.appvisadorcity.managers;

import android.content.Context;

import es.lannerio.appvisadorcity.services.SilentAlarmService;

public class SilentAlarmManager {

    public static void getSilentAlarmTypes(final Context context) {
        SilentAlarmService.getSilentAlarmTypes(context, types -> DataManager.getInstance().setAlarmTypes(types));
    }

}
