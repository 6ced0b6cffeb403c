package es.lannerio.appvisadorcity.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Complaint;

/**
 * Shows the complaint just sent (DataManager's current one). However it is left, it returns
 * RESULT_OK, so the complaint form resets and goes on to the notices.
 */
public class ComplaintDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_detail);
        setTitle(R.string.title_complaints);
        setResult(RESULT_OK);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Complaint complaint = DataManager.getInstance().getCurrentComplaint();
        ((TextView) findViewById(R.id.txtDetails)).setText(getString(R.string.complaint_detail,
                complaint.getId(), complaint.getCreatedDate(), complaint.getAddress(), complaint.getDetails()));

        ImageView imgPhoto = findViewById(R.id.imgPhoto);
        if (!TextUtils.isEmpty(complaint.getImage())) {
            Picasso.get().load(complaint.getImage()).into(imgPhoto);
        }

        findViewById(R.id.btnOk).setOnClickListener(v -> finish());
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
