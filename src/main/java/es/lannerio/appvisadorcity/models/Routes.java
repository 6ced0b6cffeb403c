package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The routes; each one's waypoints are fetched from its own url.
 */
public class Routes {

    @SerializedName("routes")
    @Expose
    private List<Route> routes = null;

    public List<Route> getRoutes() {
        return routes;
    }

    public static class Route {
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("waypoints_url")
        @Expose
        private String waypointsUrl;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getWaypointsUrl() {
            return waypointsUrl;
        }

        /**
         * The name, as a list of routes shows it.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
