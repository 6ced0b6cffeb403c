/*
 * Static helpers for an Android app: shared broadcast action names, date patterns, request codes
 * and map zoom levels, plus routines that tint drawable bitmaps, look up drawables by name, swap
 * the fragment shown in R.id.container and build a location picker list. Form validation checks
 * fields in a fixed order and shows one Toast for the first failure only. validateRegister runs
 * validate first and only then checks the terms box and password. The Spanish NIF/NIE check always
 * runs inside validate, but its result only counts when DataManager reports citizen alerts.
 */
package es.lannerio.appvisadorcity.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class PCTUtils {
    public static final String BROADCAST_LOGOUT = "cat.llinarsdelvalles.app:LOGOUT";
    public static final String BROADCAST_OPEN_URL = "cat.llinarsdelvalles.app:OPEN_URL";
    public static final String BROADCAST_SHOW_BANNER = "cat.llinarsdelvalles.app:SHOW_BANNER";
    public static final String BROADCAST_HIDE_BANNER = "cat.llinarsdelvalles.app:HIDE_BANNER";

    /**
     * The number of milliseconds in one second.
     */
    public static final int MILLISECONDS = 1000;

    /**
     * The quoted h is a literal suffix written after the minutes, not a pattern field.
     */
    public static final String DATE_PATTERN = "dd-MM-yyyy HH:mm'h'";
    public static final String DATE_ISO_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final int PERMISSIONS_REQUEST_MAP = 101;

    public static final int ZOOM_CITY = 15;
    public static final int ZOOM_USER = 17;
    public static final int ZOOM_STREET = 21;

    private PCTUtils() {
    }

    @SuppressWarnings( "deprecation" )
    public static Spanned getHtml(String message) {
        return Html.fromHtml(message);
    }

    /**
     * Reads the MediaStore DATA column for the given uri and returns null when the resolver gives
     * back no cursor; the finally block closes the cursor even if the column lookup throws.
     */
    public static String getPath(Context context, Uri uri) {
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks
                // the DATA column.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static Bitmap setPrimaryColor(Context context, int imageId) {
        return setColor(context, imageId, R.color.colorPrimary);
    }

    public static Bitmap setColor(Context context, int imageId, int colorId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
        // Decoded resource bitmaps may be immutable, so a mutable ARGB_8888 copy is made to serve
        // as the Canvas target.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        int tintColor = ContextCompat.getColor(context, colorId);

        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        // SRC_ATOP paints the tint only where the source has alpha, so every visible pixel takes
        // tintColor while transparent areas stay transparent.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(porterDuffColorFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return mutableBitmap;
    }

    public static void loadFragment(FragmentActivity activity, Fragment fragment) {
        // replace removes whatever fragments sit in the container; commit schedules the
        // transaction rather than running it at once.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public static int getRouteDrawableResource(Context context, int index) {
        // Index 3 gives the name icon_location_map3.
        String iconName = "icon_location_map" + index;
        return getDrawableResource(context, iconName);
    }

    public static int getDrawableResource(Context context, String nameResource) {
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        return context.getResources().getIdentifier(nameResource, "drawable", context.getPackageName());
    }

    public static boolean isLight(int color) {
        // Weighted sum of the channels gives perceived brightness on a 0–255 scale. For pure red
        // it is 0.299 × 255, so darkness is 0.701 and the method returns false.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Returns true when perceived brightness is above half of full scale.
        return darkness < 0.5;
    }

    public static boolean isNifNie(String nif){
        String[] letrasNIF = {"T","R","W","A","G","M","Y","F","P","D","X","B","N","J","Z","S","Q","V","H","L","C","K","E"};

        String prefix = "";

        // An X prefix is stripped and nothing is prepended, so its digits are checked as they
        // stand.
        if (nif.toUpperCase().startsWith("X") || nif.toUpperCase().startsWith("Y") || nif.toUpperCase().startsWith("Z")) {
            prefix = nif.substring(0, 1);
            nif = nif.substring(1);
        }

        // NIE prefixes Y and Z stand for the digits 1 and 2
        if (prefix.equalsIgnoreCase("Y")) {
            nif =  "1" + nif;
        } else if (prefix.equalsIgnoreCase("Z")) {
            nif =  "2" + nif;
        }

        // matches requires the whole string to be 1 to 8 digits followed by one check letter in
        // either case. For Y1234567X the number becomes 11234567, which leaves 10 modulo 23, and
        // letrasNIF[10] is X, so it passes.
        final String MAN_NIF_NIE_QUERY = "(\\d{1,8})([TRWAGMYFPDXBNJZSQVHLCKEtrwagmyfpdxbnjzsqvhlcke])";

        Pattern pattern = Pattern.compile(MAN_NIF_NIE_QUERY);
        Matcher matcher = pattern.matcher(nif);

        if (matcher.matches()) {
            String letraMayuscula = matcher.group(2);
            String numer = matcher.group(1);
            if (numer != null) {
                // Eight digits at most keeps the value within int range. For 12345678Z the
                // remainder is 14, which selects Z.
                int auxNumber = Integer.parseInt(numer) % 23;
                String letra = letrasNIF[auxNumber];
                return letra.equalsIgnoreCase(letraMayuscula);
            }
        }

        return false;
    }

    public static String[] listLocations(Context context, List<Location> locations) {
        List<String> locationsNames = new ArrayList<>(locations.size());
        // The map title takes index 0, so location i appears at array index i + 1.
        locationsNames.add(context.getString(R.string.title_activity_map));
        for (Location location : locations) {
            locationsNames.add(location.getName());
        }
        String[] locationsArray = new String[locationsNames.size()];
        return locationsNames.toArray(locationsArray);
    }

    public static Boolean validate(Context context, String name, String surname1, String phone, String email, String nif) {
        // 0 means no error; any other value is the string resource to show.
        int message = 0;

        boolean isEmptyName = TextUtils.isEmpty(name);
        boolean isEmptySurname1 = TextUtils.isEmpty(surname1);
        boolean isEmptyPhone = TextUtils.isEmpty(phone);
        boolean isEmptyEmail = TextUtils.isEmpty(email);
        boolean isPatternEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        boolean isValidNif = isNifNie(nif);

        if (isEmptyName) {
            message = R.string.name_empty;
        } else if (isEmptySurname1) {
            message = R.string.surname1_empty;
        } else if (isEmptyPhone) {
            message = R.string.phone_empty;
        } else if (isEmptyEmail) {
            message = R.string.email_empty;
        } else if (!isPatternEmail) {
            message = R.string.email_wrong;
        } else if (DataManager.getInstance().hasCitizenAlerts() && !isValidNif) {
            message = R.string.dni_invalid;
        }

        Boolean success = message == 0;

        if (success) {
            return true;
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Base fields are checked first through validate, which shows its own Toast. After that, an
     * unticked terms box is reported before an empty password, so the user sees at most one
     * message.
     */
    public static boolean validateRegister(Context context, String name, String surname1, String phone, String email, String password, String nif, boolean checked) {
        boolean success = validate(context, name, surname1, phone, email, nif);
        if (success) {
            int message = 0;
            boolean isEmptyPassword = TextUtils.isEmpty(password);
            if (!checked) {
                message = R.string.accept_conditions;
            } else if (isEmptyPassword) {
                message = R.string.password_empty;
            }

            success = message == 0;

            if (!success) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }

        return success;
    }

}
