/*
 * Delivers the parsed set of silent alarm types to the caller.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.AlarmTypes;

public interface SilentAlarmTypesCallback {
    void callback(AlarmTypes types);
}
