/*
 * Carries the error message shown to the user, read by Gson from the "error_msg" key of failed
 * responses or built locally. Each static factory turns one string resource into an ErrorResponse
 * for a single failing action such as login, logout, password change, registration, complaint
 * sending or location lookup. The factories need a Context only to resolve the text, so the
 * message comes out in the device language.
 */
package es.lannerio.appvisadorcity.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import es.lannerio.appvisadorcity.R;

public final class ErrorResponse {
    @SerializedName("error_msg")
    @Expose
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Lets local code wrap any message, which is how the factories below build theirs.
     */
    public ErrorResponse(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public static ErrorResponse createUserError(final Context context) {
        return new ErrorResponse(context.getString(R.string.error_user));
    }

    public static ErrorResponse createLogoutError(final Context context) {
        return new ErrorResponse(context.getString(R.string.logout_error));
    }

    public static ErrorResponse createChangePasswordError(final Context context) {
        return new ErrorResponse(context.getString(R.string.password_change_error));
    }

    public static ErrorResponse createRegisterError(final Context context) {
        return new ErrorResponse(context.getString(R.string.error_user_register));
    }

    public static ErrorResponse createComplaintError(final Context context) {
        return new ErrorResponse(context.getString(R.string.incidence_error));
    }

    public static ErrorResponse createLocationError(final Context context) {
        return new ErrorResponse(context.getString(R.string.location_error));
    }

    public static ErrorResponse createUpdateLocationError(final Context context) {
        return new ErrorResponse(context.getString(R.string.location_update_error));
    }
}
