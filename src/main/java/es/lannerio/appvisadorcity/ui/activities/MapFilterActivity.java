package es.lannerio.appvisadorcity.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Category;
import es.lannerio.appvisadorcity.ui.adapters.CategoriesAdapter;
import es.lannerio.appvisadorcity.ui.fragments.POIsFragment;

import java.util.ArrayList;

/**
 * The map's category filter: a tap shows or hides a category. Leaving returns the chosen category
 * ids under POIsFragment.FILTER_KEY with RESULT_OK.
 */
public class MapFilterActivity extends AppCompatActivity {

    private ArrayList<String> mIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        setTitle(R.string.filter_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mIds = getIntent().getStringArrayListExtra(POIsFragment.FILTER_KEY);
        // The result holds the list itself, so it carries the taps made before leaving.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(POIsFragment.FILTER_KEY, mIds));
        CategoriesAdapter adapter = new CategoriesAdapter(this, DataManager.getInstance().getCategories(), mIds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String categoryId = ((Category) adapter.getItem(position)).getCategory().getId();
            if (!mIds.remove(categoryId)) {
                mIds.add(categoryId);
            }
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
