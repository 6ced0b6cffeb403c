package es.lannerio.appvisadorcity.ui.activities;

import android.os.Bundle;

import es.lannerio.appvisadorcity.R;

/**
 * An event's page (the "eventUrl" extra) in the in-app web view.
 */
public class TicTacTiquetDetailActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", getIntent().getStringExtra("eventUrl"));
        getIntent().putExtra("title", getString(R.string.title_tictactiquet));
        super.onCreate(savedInstanceState);
    }
}
