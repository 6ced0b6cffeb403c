/*
 * Shows a menu of four security options (citizen alerts, emergencies, silent alarms and a pickup
 * form) whose rows act only when the launching Intent carries "enabled" as true, as set by start.
 * onCreate reads that flag once and uses it for the visibility of the chevrons and the enabled
 * state of each row. When the flag is set, it also asks for fine location access so the alarm
 * screens reached from here can use the device position. The options menu offers the profile only
 * to a logged-in user, and a granted location request is confirmed with a toast.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;

public class SecurityListActivity extends AppCompatActivity {
  /**
   * Request code sent with the location request and compared in onRequestPermissionsResult to
   * recognise its answer.
   */
  private static final int LOCATION_PERMISSION = 111;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_security_list);
    setTitle("Veïns de Llambilles");

    // A missing bundle or a missing key leaves the screen disabled, so a launch that does not go
    // through start shows every row inert.
    boolean enabled = false;

    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey("enabled")) {
      enabled = extras.getBoolean("enabled");
    }

    int visibility;
    if (enabled) {
      visibility = View.VISIBLE;
      // Permission is only requested on the enabled path, so a disabled screen never prompts; the
      // answer arrives later in onRequestPermissionsResult.
      if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
      }
    } else {
      visibility = View.INVISIBLE;
    }

    // The chevrons follow the flag; INVISIBLE rather than GONE keeps their space, so the rows do
    // not reflow between modes. Only the citizen alert row uses its own tint.
    ImageView imgChevron = findViewById(R.id.imgChevronSecurityCitizenAlert);
    imgChevron.setColorFilter(getResources().getColor(R.color.citizen_alert), PorterDuff.Mode.SRC_IN);
    imgChevron.setVisibility(visibility);

    imgChevron = findViewById(R.id.imgChevronSecurityEmergency);
    imgChevron.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);
    imgChevron.setVisibility(visibility);

    imgChevron = findViewById(R.id.imgChevronSecuritySilentAlert);
    imgChevron.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);
    imgChevron.setVisibility(visibility);

    imgChevron = findViewById(R.id.imgChevronSecurityPickup);
    imgChevron.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);
    imgChevron.setVisibility(visibility);

    // Listeners are attached whether or not the row is enabled; a disabled view does not deliver
    // clicks, so setEnabled(false) alone blocks navigation.
    final ConstraintLayout layoutCitizenAlert = findViewById(R.id.layoutSecurityCitizenAlert);
    layoutCitizenAlert.setEnabled(enabled);
    layoutCitizenAlert.setOnClickListener(v -> SecurityCitizenAlertListActivity.start(SecurityListActivity.this));

    final ConstraintLayout layoutEmergencies = findViewById(R.id.layoutSecurityEmergencies);
    layoutEmergencies.setEnabled(enabled);
    layoutEmergencies.setOnClickListener(v -> {
      // The dialog offers three paths: the positive button opens the dialer prefilled with the
      // resource number (ACTION_DIAL places no call by itself), the negative one opens the
      // resource URL in whatever app handles it, and the neutral one just cancels.
      AlertDialog.Builder builder = new AlertDialog.Builder(SecurityListActivity.this);
      builder.setTitle(R.string.security_title_emergency);
      builder.setPositiveButton(R.string.security_emergency_phone_message, (dialog, which) -> {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(getString(R.string.security_emergency_phone)));
        startActivity(intent);
      });
      builder.setNegativeButton(R.string.security_emergency_app, (dialog, which) -> {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.security_emergency_app_url)));
        startActivity(intent);
      });
      builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel());
      builder.create().show();
    });

    final ConstraintLayout layoutSilentAlert = findViewById(R.id.layoutSecuritySilentAlert);
    layoutSilentAlert.setEnabled(enabled);
    layoutSilentAlert.setOnClickListener(v -> SilentAlarmListActivity.start(SecurityListActivity.this));

    final ConstraintLayout layoutPickup = findViewById(R.id.layoutSecurityPickUp);
    layoutPickup.setEnabled(enabled);
    // The form opens inside WebActivity with the pickup title string, not in an external browser.
    layoutPickup.setOnClickListener(v ->
      WebActivity.start(SecurityListActivity.this, "https://forms.example/pickup", R.string.security_title_pickup) );

    // Logos are tinted regardless of the flag, so disabled rows keep their colours; the citizen
    // alert logo matches its chevron's colour.
    ImageView imgLogo = findViewById(R.id.imgLogoSecurityPickup);
    imgLogo.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);

    imgLogo = findViewById(R.id.imgLogoSecuritySilentAlert);
    imgLogo.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);

    imgLogo = findViewById(R.id.imgLogoSecurityEmergency);
    imgLogo.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);

    imgLogo = findViewById(R.id.imgLogoSecurityCitizenAlert);
    imgLogo.setColorFilter(getResources().getColor(R.color.citizen_alert), PorterDuff.Mode.SRC_IN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The profile entry depends on the login state at the moment the menu is created.
    if (DataManager.getInstance().isUserLogged()) {
      getMenuInflater().inflate(R.menu.menu_profile, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == R.id.btnProfile) {
      ProfileActivity.start(this);
    }

    // Returns true for every item, including ones neither branch handles, so no selection reaches
    // the superclass.
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // A denial or any other request code is ignored silently; the rows stay usable, and the silent
    // alarm screen asks for the permission again itself.
    if (requestCode == LOCATION_PERMISSION && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      // Permissions granted
      Toast.makeText(this, R.string.silent_alarm_location_active, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * This method sets the flag read in onCreate; pass true to make the rows clickable.
   */
  public static void start(Context context, boolean isEnabled) {
    Intent intent = new Intent(context, SecurityListActivity.class);
    intent.putExtra("enabled", isEnabled);
    context.startActivity(intent);
  }
}
