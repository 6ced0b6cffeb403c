/*
 * Starts two independent requests, one for categories and one for points, and stores each parsed
 * result in DataManager when it arrives. They may finish in either order, so code reading
 * DataManager cannot assume both are set.
 */
package es.lannerio.appvisadorcity.managers;

import android.content.Context;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.models.Categories;
import es.lannerio.appvisadorcity.models.POIs;
import es.lannerio.appvisadorcity.services.MapService;

/**
 * Loads the POI categories and the points of interest into DataManager.
 */
public class POIsManager {

    public static void getPOIs(final Context context) {
        MapService.getCategories(context, response ->
                DataManager.getInstance().setCategories(new Gson().fromJson(response.toString(), Categories.class)));
        MapService.getPOIs(context, response ->
                DataManager.getInstance().setPois(new Gson().fromJson(response.toString(), POIs.class)));
    }
}
