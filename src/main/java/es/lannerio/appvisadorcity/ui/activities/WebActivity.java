/*
 * A full-screen WebView, with JavaScript enabled, that loads the "url" extra and uses the "title"
 * extra as the screen title when it is present. A subclass can rewrite both extras before calling
 * super.onCreate, as TicTacTiquetDetailActivity does.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * In-app web view: loads the "url" extra, with the "title" extra (when given) as its title.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code and is the whole content of the screen, with no layout
        // resource.
        WebView webView = new WebView(this);
        setContentView(webView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = getIntent().getStringExtra("title");
        // Without a title extra, the activity keeps its default label.
        if (title != null) {
            setTitle(title);
        }

        // Setting a plain WebViewClient makes link taps load inside this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This does not open WebActivity directly: it goes through ContainerActivity.startWeb,
     * resolving the title resource first.
     */
    public static void start(Context context, String url, int titleRes) {
        ContainerActivity.startWeb(context, context.getString(titleRes), url);
    }
}
