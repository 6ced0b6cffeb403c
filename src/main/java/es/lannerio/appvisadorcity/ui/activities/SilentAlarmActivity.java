/*
 * Sends one silent alarm of the AlarmType passed as JSON: a countdown of SECONDS ticks sends it
 * automatically unless the user cancels or presses start first. The target is either a saved
 * location picked in the spinner or the device's last known position from the fused location
 * provider. Both send paths stop the tick and set countdown to 0 before calling
 * SilentAlarmService, whose callback parseAlarmResponse shows the result or, on failure, restarts
 * the countdown. onStart and onStop resume and pause the pending tick as the activity becomes
 * visible or hidden.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Alarm;
import es.lannerio.appvisadorcity.models.AlarmType;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.services.SilentAlarmService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.List;

public class SilentAlarmActivity extends AppCompatActivity {
  /**
   * Extra key shared by start and onCreate; its value is the Gson JSON of an AlarmType.
   */
  public static final String TYPE = "cat.llinarsdelvalles.app.AlarmType";
  /**
   * Starting value of the countdown, restored whenever a failed send is retried.
   */
  public static final int SECONDS = 10;

  private static final int LOCATION_PERMISSION = 110;

  private AlarmType alarmType = null;

  private TextView txtMessage = null;
  private Spinner spinner = null;
  private ProgressBar progressBar = null;
  private TextView txtCountdown = null;
  private ConstraintLayout layoutActivate = null;
  private Button btnCancel = null;
  private List<Location> locations = null;

  /**
   * Delay between ticks, taken from PCTUtils, so the whole wait before an automatic send is
   * SECONDS times this value.
   */
  private final int interval = PCTUtils.MILLISECONDS;
  private int countdown = SECONDS;
  /**
   * Created on the main thread with the activity, so the runnable it runs may update views.
   */
  private final Handler handler = new Handler();
  private final Runnable runnable = new Runnable() {
    public void run() {
      // Each tick decrements before displaying, so from 10 the screen shows 9, 8, and so on down
      // to 0, and the tick that reaches 0 sends the alarm.
      countdown--;
      txtCountdown.setText(String.format("%s", countdown));
      progressBar.setProgress(countdown);

      if (countdown == 0) {
        // A selected saved location goes through startAlarm, anything else uses the current
        // position; startAlarm tests the same condition again, so both branches agree.
        if (spinner.getSelectedItemPosition() > 0) {
          startAlarm();
        } else {
          startAlarmInUsersLocation();
        }
        // The countdown stops once the alarm has been triggered
        return;
      }

     // Only this line reschedules. onStop removes the pending tick and onStart posts a new one
     // without resetting countdown, so the count resumes where it stopped, unless the alarm was
     // sent meanwhile (countdown 0).
     handler.postDelayed(this, interval);
    }
  };

  /**
   * Last known device position; it is null until the fused client reports one and can stay null if
   * the provider has none.
   */
  private android.location.Location location = null;

  private TextView txtSilentAlarmLocationTitle = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_silent_alarm);

    final Bundle extras = getIntent().getExtras();
    // The JSON written by start is turned back into an AlarmType object here.
    if (extras != null && extras.containsKey(TYPE)) {
      final String typeJson = extras.getString(TYPE);
      alarmType = new Gson().fromJson(typeJson, AlarmType.class);
    }

    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(SilentAlarmActivity.this);

    final ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);
    final TextView txtTitle = findViewById(R.id.txtTitle);
    txtMessage = findViewById(R.id.txtMessage);
    spinner = findViewById(R.id.spinner2);
    progressBar = findViewById(R.id.progressBarSilentAlarm);
    txtCountdown = findViewById(R.id.txtCountdown);
    layoutActivate = findViewById(R.id.layoutActivate);
    Button btnStart = findViewById(R.id.btnStart);
    btnCancel = findViewById(R.id.btnCancel);

    // Kept in a field because startAlarm indexes into it with the spinner position.
    locations = DataManager.getInstance().getCurrentUser().getLocations();

    txtTitle.setText(alarmType.getName());
    constraintLayout.setBackgroundColor(alarmType.getResourceColor());
    btnStart.setOnClickListener(v -> startAlarm());
    btnCancel.setOnClickListener(v -> {
      handler.removeCallbacks(runnable);
      SilentAlarmActivity.this.finish();
    });

    // The first value shown is SECONDS; the first tick is only posted later, in onStart.
    txtCountdown.setText(String.format("%s", countdown));
    txtMessage.setVisibility(View.GONE);

    // Without saved locations no adapter is set, so the spinner reports no selection (-1) and
    // every send uses the device position.
    if (locations != null && !locations.isEmpty()) {
      ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SilentAlarmActivity.this, android.R.layout.simple_spinner_item, PCTUtils.listLocations(SilentAlarmActivity.this, locations));
      arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(arrayAdapter);
    }

    // Without permission, the request is made and the alarm is sent once it is granted; with
    // permission, the last position is cached now so that a later send need not wait for it.
    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
    } else {
      fusedLocationClient.getLastLocation().addOnSuccessListener(location -> this.location = location);
    }

    txtSilentAlarmLocationTitle = findViewById(R.id.txtSilentAlarmLocationTitle);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // After an alarm is sent, countdown is 0, so returning to the screen does not restart the
    // count.
    if (countdown > 0) {
      handler.postDelayed(runnable, interval);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    handler.removeCallbacks(runnable);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A grant sends the alarm at once at the device position instead of waiting out the countdown;
    // a denial leaves the count running.
    if (requestCode == LOCATION_PERMISSION && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      startAlarmInUsersLocation();
    }
  }

  /**
   * alarmType must be the Gson JSON of an AlarmType, as the list screen produces it.
   */
  public static void start(Context context, String alarmType) {
    Intent intent = new Intent(context, SilentAlarmActivity.class);
    intent.putExtra(TYPE, alarmType);
    context.startActivity(intent);
  }

  private void startAlarm() {
    // Stopping the tick and zeroing countdown first keeps the runnable and onStart from sending a
    // second alarm while this request is pending.
    handler.removeCallbacks(runnable);
    countdown = 0;
    // Position 0 (or no selection) means the user's current location
    if (spinner.getSelectedItemPosition() <= 0) {
      startAlarmInUsersLocation();
    } else {
      // The spinner's first entry is the current location, so entries are offset by one: position
      // 2 selects locations.get(1).
      SilentAlarmService.activateSilentAlarm(this,
        locations.get(spinner.getSelectedItemPosition() - 1).getId(),
        alarmType.getId(),
        this::parseAlarmResponse);
    }
  }

  private void startAlarmInUsersLocation() {
    handler.removeCallbacks(runnable);
    countdown = 0;
    if (location == null) {
      // No position yet (e.g. the permission was just granted): it is asked for, and the alarm
      // goes once it is known, or the countdown starts again.
      LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(last -> {
        // The result is stored so that the retry uses it; a null result goes to
        // showAlarmStatus(null), which restarts the countdown instead of asking again in a loop.
        location = last;
        if (last != null) startAlarmInUsersLocation(); else showAlarmStatus(null);
      });
      return;
    }
    SilentAlarmService.activateSilentAlarm(this,
      String.valueOf(location.getLatitude()),
      String.valueOf(location.getLongitude()),
      alarmType.getId(),
      this::parseAlarmResponse);
  }

  private void parseAlarmResponse(Alarm alarm) {
    // A response with no error message, or no response at all, goes to showAlarmStatus, which
    // tells success from failure by the same test.
    if (alarm == null || TextUtils.isEmpty(alarm.getErrorMsg())) {
      showAlarmStatus(alarm);
    } else {
      // Code 106 ends the flow: its message is shown and the start, cancel and location controls
      // are hidden, with no countdown restart.
      if (alarm.getErrorCode() == 106) {
        String message = getString(R.string.silent_alarm_error_open);
        txtMessage.setText(message);
        txtMessage.setBackgroundColor(ContextCompat.getColor(SilentAlarmActivity.this, R.color.created));
        txtMessage.setVisibility(View.VISIBLE);
        layoutActivate.setVisibility(View.GONE);
        btnCancel.setVisibility(View.INVISIBLE);
        spinner.setEnabled(false);
        spinner.setVisibility(View.INVISIBLE);
        txtSilentAlarmLocationTitle.setVisibility(View.INVISIBLE);
      } else {
        // Any other error restarts the countdown through showAlarmStatus and also shows the
        // server's message.
        showAlarmStatus(alarm);
        Toast.makeText(SilentAlarmActivity.this, alarm.getErrorMsg(), Toast.LENGTH_LONG).show();
      }
    }
  }

  private void showAlarmStatus(Alarm alarm) {
    // Success needs a non-null alarm with no error message; anything else, including null, is
    // treated as a failure to be retried.
    if (alarm != null && TextUtils.isEmpty(alarm.getErrorMsg())) {
      int resMsg = R.string.silent_alarm_created;

      // open is tested first: open "0" shows the working message whatever working holds; any other
      // open with working "1" shows closed; every other pair keeps the created message.
      if(alarm.getOpen().equalsIgnoreCase("0")) {
        resMsg = R.string.silent_alarm_working;
      } else if (alarm.getWorking().equalsIgnoreCase("1")) {
        resMsg = R.string.silent_alarm_closed;
      }

      txtMessage.setText(resMsg);
      txtMessage.setVisibility(View.VISIBLE);
      layoutActivate.setVisibility(View.GONE);
      btnCancel.setVisibility(View.GONE);
      spinner.setEnabled(false);
    } else {
      // On retry the countdown goes back to SECONDS and a tick is posted, so the alarm is sent
      // again automatically unless the user cancels, and the controls come back.
      countdown = SECONDS;
      handler.postDelayed(runnable, interval);
      txtMessage.setVisibility(View.GONE);
      layoutActivate.setVisibility(View.VISIBLE);
      btnCancel.setVisibility(View.VISIBLE);
      spinner.setEnabled(true);
    }
  }
}
