package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ComplaintTypes {

    @SerializedName("data")
    @Expose
    private List<Type> data = null;

    public List<Type> getData() {
        return data;
    }

    /**
     * The names in the order of getData(), so a spinner position indexes getData().
     */
    public List<String> listComplaintTypes() {
        final List<String> names = new ArrayList<>();
        for (final Type type : data) {
            names.add(type.getName());
        }
        return names;
    }
}
