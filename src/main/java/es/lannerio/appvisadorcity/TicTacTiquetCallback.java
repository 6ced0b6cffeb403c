/*
 * Delivers the parsed events once their request completes.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.Events;

public interface TicTacTiquetCallback {
    void completedCallback(Events events);
}
