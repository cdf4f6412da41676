/*
 * Shows the privacy policy as a bundled HTML page in a WebView, picking the Chinese or English
 * copy from the device language; the title is chosen by the same test, and the home button closes
 * the screen.
 */
package com.ixvito.sonicmas;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Set title based on language
        String title = getResources().getConfiguration().locale.getLanguage().equals("zh") ? "隐私政策" : "Privacy Policy";
        setTitle(title);

        initData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes the screen, but true is returned for every item, so all menu
        // selections count as handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void initData() {
        WebView webView = findViewById(R.id.privacy);
        String url;

        // getLanguage compares only the language code, so any Chinese locale, whatever its region,
        // gets the zh page; every other language falls back to English.
        if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            url = "file:///android_asset/privacy_policy_zh.html";
        } else {
            url = "file:///android_asset/privacy_policy_en.html";
        }

        webView.loadUrl(url);
    }
}
