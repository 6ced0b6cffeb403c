package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.AlarmType;
import es.lannerio.appvisadorcity.ui.adapters.SilentAlarmTypesAdapter;

import java.util.List;

/**
 * Lists the alarm types held by DataManager and opens SilentAlarmActivity for the tapped one,
 * passing it as Gson JSON. A button that leads to the profile locations screen appears only while
 * the current user has no saved locations. The check is repeated on every resume, so the button
 * hides once a location has been added there.
 */
public class SilentAlarmListActivity extends AppCompatActivity {
  private SilentAlarmTypesAdapter adapter = null;
  private Button btnAlert = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_silent_alarm_list);
    setTitle(R.string.silent_alarm);

    ListView listView = findViewById(R.id.listView);

    listView.setOnItemClickListener((parent, view, position, id) -> {
      // The adapter field is assigned further down in onCreate, before the list can be tapped, so
      // it is set whenever this listener runs.
      final AlarmType alarmType = (AlarmType) adapter.getItem(position);
      SilentAlarmActivity.start(SilentAlarmListActivity.this, new Gson().toJson(alarmType));
    });

    // When DataManager has no alarm types object, the adapter receives null instead of a list.
    List<AlarmType> listAlarmType = (DataManager.getInstance().getAlarmTypes() != null) ?
      DataManager.getInstance().getAlarmTypes().getTypes() : null;
    adapter = new SilentAlarmTypesAdapter(listAlarmType, SilentAlarmListActivity.this);
    listView.setAdapter(adapter);

    btnAlert = findViewById(R.id.btnAlert);
    btnAlert.setOnClickListener(v -> ProfileLocationsListActivity.start(SilentAlarmListActivity.this));
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Done in onResume rather than onCreate, so coming back from the locations screen updates the
    // button.
    if (DataManager.getInstance().getCurrentUser().getNumberOfLocations() == 0) {
      btnAlert.setVisibility(View.VISIBLE);
    } else {
      btnAlert.setVisibility(View.GONE);
    }
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, SilentAlarmListActivity.class);
    context.startActivity(intent);
  }
}
