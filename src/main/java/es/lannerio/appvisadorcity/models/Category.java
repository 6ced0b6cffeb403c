/*
 * Gson model that mirrors the nested JSON shape, so callers reach id and name through
 * getCategory(); Categories.getCategoriesIds walks it that way.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A POI category, wrapped as {"category": {"id", "name"}}.
 */
public class Category {

    @SerializedName("category")
    @Expose
    private Detail category;

    public Detail getCategory() {
        return category;
    }

    public static class Detail {
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("name")
        @Expose
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
