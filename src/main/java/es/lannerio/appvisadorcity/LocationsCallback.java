/*
 * Delivers the user's saved locations; UserService.listLocations passes null here when its request
 * fails.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.Locations;

public interface LocationsCallback {
    void completedCallback(Locations locations);
}
