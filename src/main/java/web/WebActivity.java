/*
 * Full-screen page viewer. onCreate reads the title, address and parameter arrays from the
 * launching intent and appends the parameters to the address's query. It then loads the result in
 * an in-app WebView with JavaScript enabled. The toolbar's home button closes the screen.
 */
package web;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellazo.ui.EllaZoBaseActivity;
import com.openvox.voxcon.R;

/**
 * Shows the web page EXTRA_URL under the title EXTRA_TITLE; the parameters (EXTRA_PARAM_NAMES
 * and EXTRA_PARAM_VALUES, matched by index) go in its query.
 */
public class WebActivity extends EllaZoBaseActivity {
    public static final String EXTRA_TITLE = "web_title";
    public static final String EXTRA_URL = "web_url";
    public static final String EXTRA_PARAM_NAMES = "web_param_names";
    public static final String EXTRA_PARAM_VALUES = "web_param_values";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setupToolbar(getIntent().getStringExtra(EXTRA_TITLE));
        // buildUpon keeps any query already present in EXTRA_URL; appendQueryParameter encodes
        // each name and value before adding it.
        Uri.Builder url = Uri.parse(getIntent().getStringExtra(EXTRA_URL)).buildUpon();
        String[] names = getIntent().getStringArrayExtra(EXTRA_PARAM_NAMES);
        String[] values = getIntent().getStringArrayExtra(EXTRA_PARAM_VALUES);
        // Pairing stops at the shorter array, and a missing array adds nothing. Names {a,b,c} with
        // values {1,2} append a=1&b=2.
        for (int i = 0; names != null && values != null && i < names.length && i < values.length; i++) {
            url.appendQueryParameter(names[i], values[i]);
        }
        WebView page = findViewById(R.id.web_page);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        page.setWebViewClient(new WebViewClient());
        page.getSettings().setJavaScriptEnabled(true);
        page.loadUrl(url.build().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow ends this activity instead of navigating elsewhere.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
