/*
 * Shows a list of waivers, passed in the launching intent under WAIVER_VALUE, one page at a time
 * in a WebView. Each page's URL is built from the active environment's base URL plus the waiver's
 * id and locale. The agree menu item moves through the list. After the last waiver the activity
 * finishes with result code 101, while the up button finishes at once with 102.
 */
package com.pelvivio.passport.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.Waiver;

import java.util.ArrayList;

public class WaiverActivity extends AppCompatActivity {

    public static final String WAIVER_VALUE = "waiver_value";

    private WebView webView;
    private ArrayList<Waiver> waivers;
    /**
     * Index of the next waiver to load, not the one on screen, because loadWaiver increments it
     * after each load.
     */
    private int currentWaiverIndex = 0;

    private String getWaiverUrl(Waiver waiver) {
        // For example, a waiver with id 7 and locale en_US gives base +
        // "/waiver?waiverId=7&waiverLocale=en_US".
        return ActivePassport.getEnvironment().getUrl() + "/waiver?waiverId=" + waiver.getWaiverId() + "&waiverLocale=" + waiver.getWaiverLocale();
    }

    private void initWaiver() {
        waivers = getIntent().getParcelableArrayListExtra(WAIVER_VALUE);
        if (waivers != null && waivers.size() > 0) {
            loadWaiver();
        }
    }

    private void loadWaiver() {
        // With two waivers, onCreate loads index 0, the first agree loads index 1, and the second
        // agree reaches the else branch and finishes.
        if (currentWaiverIndex < waivers.size()) {
            final Waiver waiver = waivers.get(currentWaiverIndex);
            webView.loadUrl(getWaiverUrl(waiver));
            currentWaiverIndex++;
        }
        else {
            setResult(101);
            finish();
        }
    }

    private void setupViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle((CharSequence) null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView = (WebView) findViewById(R.id.web_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiver_layout);
        setupViews();
        // Must follow setupViews, because loadWaiver uses webView. Nothing loads when the extra is
        // missing or empty.
        initWaiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.waiver_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setResult(102);
            finish();
            return true;
        }
        else if (id == R.id.agree) {
            loadWaiver();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
