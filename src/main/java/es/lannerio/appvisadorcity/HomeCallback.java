/*
 * Delivers the parsed home content to the caller once its request completes.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.Home;

public interface HomeCallback {
    void completedCallback(Home home);
}
