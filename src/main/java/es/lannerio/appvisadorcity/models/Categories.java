/*
 * Gson wrapper for the "categories" array, plus a helper that flattens it to the ids of the
 * wrapped category details.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Categories {

    @SerializedName("categories")
    @Expose
    private List<Category> categories = null;

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Every category id, in list order.
     */
    public ArrayList<String> getCategoriesIds() {
        // Needs the categories key present in the JSON and every entry's inner detail set, since
        // both are dereferenced.
        final ArrayList<String> ids = new ArrayList<>();
        for (final Category category : categories) {
            ids.add(category.getCategory().getId());
        }
        return ids;
    }
}
