/*
 * Delivers the user's parsed silent alarms to the caller.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.Alarms;

public interface SilentAlarmsCallback {
    void callback(Alarms alarms);
}
