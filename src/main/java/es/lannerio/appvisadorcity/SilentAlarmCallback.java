/*
 * Delivers one silent alarm, which may carry an error message and code.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.Alarm;

public interface SilentAlarmCallback {
    void callback(Alarm alarm);
}
