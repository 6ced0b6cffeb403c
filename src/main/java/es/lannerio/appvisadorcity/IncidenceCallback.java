/*
 * Delivers the parsed list of complaint types when their request completes.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.ComplaintTypes;

public interface IncidenceCallback {
    void completedCallback(ComplaintTypes complaintTypes);
}
