/*
 * Shows contact details for one venue as three tappable rows: email opens a mail composer, phone
 * places a call, and location opens a map search. Each row's icon is recoloured with
 * PCTUtils.setPrimaryColor, and each intent is started only when some app can handle it. A call
 * needs CALL_PHONE: the phone row asks for it when it is missing, and a grant completes the call
 * through call().
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.Locale;

public class TicTacTiquetInfoActivity extends AppCompatActivity {
  private static final int PERMISSIONS_REQUEST_CALL = 100;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tic_tac_tiquet_info);
    setTitle("Teatre Auditori de Llinars del Vallès");

    // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    ImageView imgEmail = findViewById(R.id.imgTicTacTiquetEmail);

    ImageView imgPhone = findViewById(R.id.imgTicTacTiquetPhone);

    ImageView imgLocation = findViewById(R.id.imgTicTacTiquetLocation);

    imgEmail.setImageBitmap(PCTUtils.setPrimaryColor(TicTacTiquetInfoActivity.this, R.drawable.tictactiquet_email));
    imgPhone.setImageBitmap(PCTUtils.setPrimaryColor(TicTacTiquetInfoActivity.this, R.drawable.tictactiquet_phone));
    imgLocation.setImageBitmap(PCTUtils.setPrimaryColor(TicTacTiquetInfoActivity.this, R.drawable.tictactiquet_location));

    final View layoutEmail = findViewById(R.id.layoutEmail);
    // A row whose value is empty is hidden instead of getting a listener.
    if (TextUtils.isEmpty("info@theatre.example")) {
      layoutEmail.setVisibility(View.GONE);
    } else {
      layoutEmail.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // SENDTO with a mailto URI limits the handlers to email apps; resolveActivity returns
          // null when none is installed, and starting the intent anyway would throw
          // ActivityNotFoundException.
          Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto", "info@theatre.example", null));
          if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
          }
        }
      });
    }

    final View layoutPhone = findViewById(R.id.layoutPhone);
    if (TextUtils.isEmpty("555010200")) {
      layoutPhone.setVisibility(View.GONE);
    } else {
      layoutPhone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // With the permission the call starts at once; without it the request is made, and
          // onRequestPermissionsResult places the call on a grant.
          if (ActivityCompat.checkSelfPermission(TicTacTiquetInfoActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            call();
          } else {
            ActivityCompat.requestPermissions(TicTacTiquetInfoActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL);
          }
        }
      });
    }

    final View layoutLocation = findViewById(R.id.layoutLocation);
    if (TextUtils.isEmpty("1,Example+Street,00000")) {
      layoutLocation.setVisibility(View.GONE);
    } else {
      layoutLocation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A geo URI with 0,0 and a q parameter asks the map app to search for the address text
          // rather than show fixed coordinates.
          String location = String.format(new Locale("es"), "geo:0,0?q=%s", "1,Example+Street,00000");
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
          if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
          }
        }
      });
    }
  }

  /**
   * The permission is checked again because this method is also reached from the permission
   * callback; ACTION_CALL dials straight away without user confirmation, unlike ACTION_DIAL.
   */
  private void call() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:555010200"));
      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivity(intent);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }

    // Other items go to the superclass so that their default handling is kept.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only a grant for the call request code places the call; after a denial the row stays
    // tappable and asks again.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PERMISSIONS_REQUEST_CALL) {
      call();
    }
  }
}
