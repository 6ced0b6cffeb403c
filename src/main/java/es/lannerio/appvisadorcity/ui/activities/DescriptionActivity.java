package es.lannerio.appvisadorcity.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;

/**
 * Edits the complaint's description; saving returns it under COMPLAINT_DESCRIPTION with
 * RESULT_OK.
 */
public class DescriptionActivity extends AppCompatActivity {

    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);
        setTitle(R.string.description_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mEditText = findViewById(R.id.editDescription);
        mEditText.setText(DataManager.getInstance().getCurrentComplaint().getDetails());

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("cat.llinarsdelvalles.app:COMPLAINT_DESCRIPTION", mEditText.getText().toString());
            setResult(RESULT_OK, data);
            finish();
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
