/*
 * Gson model of an alarm type response: a total and a list of AlarmType, read from the "total" and
 * "types" keys; the list stays null when the key is absent.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlarmTypes {

    @SerializedName("total")
    @Expose
    private Integer total;
    @SerializedName("types")
    @Expose
    private List<AlarmType> types = null;

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public List<AlarmType> getTypes() {
        return types;
    }

    public void setTypes(List<AlarmType> types) {
        this.types = types;
    }

}
