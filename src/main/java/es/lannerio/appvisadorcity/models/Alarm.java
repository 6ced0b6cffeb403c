/*
 * Read-only Gson model of one silent alarm as the API returns it. The same object serves for a
 * failed send, then carrying errorMsg and errorCode.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A silent alarm sent by the user, or the error of sending one. Open and working are "1" or "0".
 */
public class Alarm {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("alarm_type_id")
    @Expose
    private String type;
    @SerializedName("open")
    @Expose
    private String open;
    @SerializedName("working")
    @Expose
    private String working;
    @SerializedName("error_msg")
    @Expose
    private String errorMsg;
    /**
     * A primitive, so it reads 0 when the JSON has no error_code key.
     */
    @SerializedName("error_code")
    @Expose
    private int errorCode;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getOpen() {
        return open;
    }

    public String getWorking() {
        return working;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
