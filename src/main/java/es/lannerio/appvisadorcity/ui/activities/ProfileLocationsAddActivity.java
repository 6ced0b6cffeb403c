/*
 * Creates or edits one of the user's saved locations on a map. When started with a Location
 * serialized as JSON under LOCATION, the form and latLng are filled from it and saving updates
 * that location; otherwise saving adds a new one. When the street or number field loses focus, the
 * typed address goes to UserService.getLocationFromAddress, and a result sets latLng and moves the
 * single marker. Saving needs an alias and a latLng. After the server answers without an error,
 * the location list is reloaded into the cached user, which is stored, and the screen closes with
 * RESULT_OK.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.BuildConfig;
import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.ErrorResponse;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class ProfileLocationsAddActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Extra key for the location as a JSON string; start and getIntent both write it, and a null
     * value means a new location.
     */
    public static final String LOCATION = "cat.llinarsdelvalles.app.Location";

    private ConstraintLayout container;

    /**
     * Position that will be saved; null until it is loaded from the edited location or geocoded,
     * and addLocation refuses to save while it is null.
     */
    private LatLng latLng = null;
    private EditText editTextAlias;
    private EditText editTextStreet;
    private EditText editTextNumber;
    private EditText editTextFloor;
    private EditText editTextDoor;
    private SwitchCompat switchCompat;
    /**
     * Number of back presses already intercepted; only the first one is intercepted.
     */
    private int backPressedFlag = 0;

    /**
     * Location being edited, or null for a new one; addLocation creates it when null, so its id
     * alone decides between add and update.
     */
    private Location location;
    private GoogleMap mMap;
    /**
     * The only marker on the map; addMarker removes it before drawing a new one.
     */
    private Marker userMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_locations_add);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // The map is delivered later to onMapReady; mMap stays null until then.
            mapFragment.getMapAsync(this);
        }

        editTextAlias = findViewById(R.id.editTextAlias);
        editTextStreet = findViewById(R.id.editTextStreet);
        editTextNumber = findViewById(R.id.editTextNumber);
        editTextFloor = findViewById(R.id.editTextFloor);
        editTextDoor = findViewById(R.id.editTextDoor);
        switchCompat = findViewById(R.id.switch2);

        editTextStreet.setOnFocusChangeListener(onFocusChangeListener);
        editTextNumber.setOnFocusChangeListener(onFocusChangeListener);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(LOCATION)) {
                final String jsonLocation = bundle.getString(LOCATION);
                // Latitude and longitude are stored as strings and parsed with Double.parseDouble,
                // so "41.6" becomes 41.6; a checkAlarm of "1", in any case, turns the switch on
                // and any other value leaves it off.
                this.location = new Gson().fromJson(jsonLocation, Location.class);
                if (this.location != null) {
                    editTextAlias.setText(this.location.getName());
                    editTextStreet.setText(this.location.getStreet());
                    editTextNumber.setText(this.location.getNumber());
                    editTextFloor.setText(this.location.getFloor());
                    editTextDoor.setText(this.location.getDoor());
                    switchCompat.setChecked(this.location.getCheckAlarm().equalsIgnoreCase("1"));
                    this.latLng = new LatLng(Double.parseDouble(this.location.getLat()), Double.parseDouble(this.location.getLng()));
                }
            }
        }

        container = findViewById(R.id.container);
        findViewById(R.id.btnSaveUserLocation).setOnClickListener(v -> addLocation());
    }

    @Override
    public void onBackPressed() {
        // With no saved locations, the first back press only shows a warning and raises the flag
        // to 1, and the second press leaves. With one or more locations, back always leaves. The
        // toolbar Up arrow calls finish directly and skips this check.
        if (DataManager.getInstance().getCurrentUser().getNumberOfLocations() == 0 && backPressedFlag == 0) {
            Snackbar.make(container, R.string.user_location_warning, Snackbar.LENGTH_LONG).show();
            backPressedFlag++;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context, String jsonLocation) {
        Intent intent = new Intent(context, ProfileLocationsAddActivity.class);
        intent.putExtra(LOCATION, jsonLocation);
        context.startActivity(intent);
    }

    /**
     * Builds the same intent as start but returns it without launching it.
     */
    public static Intent getIntent(Context context, String jsonLocation) {
        Intent intent = new Intent(context, ProfileLocationsAddActivity.class);
        intent.putExtra(LOCATION, jsonLocation);
        return intent;
    }

    /**
     * Runs when the street or number field changes focus, and returns at once when the field gains
     * focus, so the lookup only happens when the user leaves the field.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                return;
            }
            final StringBuilder stringBuilder = new StringBuilder();
            final String street = ProfileLocationsAddActivity.this.editTextStreet.getText().toString().trim();
            final String number = ProfileLocationsAddActivity.this.editTextNumber.getText().toString().trim();
            // Spaces become '+'. Street "Main Street" with number "5" gives "Main+Street,+5,+"
            // followed by the fixed postal code and town. A number without a street gives ",+5,+"
            // plus that suffix. If both fields are empty the query stays empty and no request is
            // made.
            if (!TextUtils.isEmpty(street)) {
                stringBuilder.append(street.replace(" ", "+"));
            }
            if (!TextUtils.isEmpty(number)) {
                stringBuilder.append(",+").append(number);
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",+").append("08520,Les Franqueses del Vall\u00e8s".replace(" ", "+"));
            }

            final String address = stringBuilder.toString();
            if (!TextUtils.isEmpty(address)) {
                // A null result leaves latLng and the marker as they were.
                UserService.getLocationFromAddress(ProfileLocationsAddActivity.this, address, geocodedLocation -> {
                    if (geocodedLocation != null) {
                        ProfileLocationsAddActivity.this.latLng = geocodedLocation.getLocation();
                        addMarker(ProfileLocationsAddActivity.this.latLng);
                    }
                });
            }
        }
    };

    public void addLocation() {
        final String street = editTextStreet.getText().toString().trim();
        final String number = editTextNumber.getText().toString().trim();
        final String alias = editTextAlias.getText().toString().trim();
        final String floor = editTextFloor.getText().toString().trim();
        final String door = editTextDoor.getText().toString().trim();
        // The switch is stored as "1" or "0", the same encoding that onCreate reads back.
        final String checkAlert = switchCompat.isChecked() ? "1" : "0";

        // The alias is checked first, then the position; street, number, floor and door may be
        // empty. A missing position moves focus to the street field, because leaving that field
        // starts geocoding.
        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(this, R.string.alias_error, Toast.LENGTH_LONG).show();
            editTextAlias.requestFocus();
        } else if (latLng == null) {
            Toast.makeText(this, R.string.latlong_error, Toast.LENGTH_LONG).show();
            editTextStreet.requestFocus();
        } else {
            if (location == null) {
                location = new Location();
            }

            location.setCheckAlarm(checkAlert);
            location.setDoor(door);
            location.setFloor(floor);
            // Coordinates are stored as strings through String.valueOf, which is the form onCreate
            // parses back with Double.parseDouble.
            location.setLat(String.valueOf(latLng.latitude));
            location.setLng(String.valueOf(latLng.longitude));
            location.setStreet(street);
            location.setNumber(number);
            location.setName(alias);

            // A null or empty id means an add; otherwise it is an update. Both calls report back
            // through handleServiceError.
            if (location.getId() == null || TextUtils.isEmpty(location.getId())) { //New Location
                UserService.addLocation(this, location, this::handleServiceError);
            } else { //Update Location
                UserService.updateLocation(this, location, this::handleServiceError);
            }
        }
    }

    private void handleServiceError(final ErrorResponse response) {
        // A non-empty error message shows a toast and keeps the form open so the user can retry.
        // Otherwise the list is fetched again and copied into the current user only if the listing
        // reports no error. The user is stored in either case, and the screen finishes with
        // RESULT_OK unless it is already finishing. A null listing result leaves the screen open.
        if (null != response && !TextUtils.isEmpty(response.getErrorMsg())) {
            Toast.makeText(ProfileLocationsAddActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
        } else {
            UserService.listLocations(this, locations -> {
                if (null != locations) {
                    if (locations.getErrorMessage() == null) {
                        DataManager.getInstance().getCurrentUser().setLocations(locations.getLocations());
                    }
                    DataManager.storeUser(this);
                    if (!isFinishing()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        // A position already known, from edit mode or an earlier lookup, is shown at once.
        // Otherwise the camera goes to the configured city center at ZOOM_CITY.
        if (this.latLng != null) {
            addMarker(this.latLng);
        } else {
            // The fallback center comes from the BuildConfig city coordinates.
            final LatLng savedPosition = new LatLng(BuildConfig.city_latitude, BuildConfig.city_longitude);
            this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(savedPosition, PCTUtils.ZOOM_CITY));
        }
    }

    /**
     * Añadir marcador con la posición pasada por parametro
     *
     * @param latLng posición en el mapa donde añadir el marcador
     */
    private void addMarker(final LatLng latLng) {
        if (latLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, PCTUtils.ZOOM_STREET));
            // Only one marker is kept. The old one is removed before the new position is drawn at
            // ZOOM_STREET.
            if (null != userMarker) {
                userMarker.remove();
            }
            userMarker = mMap.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            );
        }
    }
}
