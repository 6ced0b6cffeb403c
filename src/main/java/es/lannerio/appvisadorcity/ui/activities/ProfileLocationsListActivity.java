package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.ui.adapters.LocationsAdapter;

/**
 * The user's saved locations: a tap edits one, the button adds one. The list is rebuilt on every
 * resume, so it shows what was just saved.
 */
public class ProfileLocationsListActivity extends AppCompatActivity {

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_locations_list);
        setTitle(R.string.locations_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mListView = findViewById(R.id.listView);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Location location = (Location) parent.getItemAtPosition(position);
            ProfileLocationsAddActivity.start(this, new Gson().toJson(location));
        });
        findViewById(R.id.btnAddLocation).setOnClickListener(v -> ProfileLocationsAddActivity.start(this, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mListView.setAdapter(new LocationsAdapter(DataManager.getInstance().getCurrentUser().getLocations(), this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileLocationsListActivity.class));
    }
}
