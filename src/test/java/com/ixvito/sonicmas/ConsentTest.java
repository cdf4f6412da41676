/*
 * Drives the first-run consent flow under Robolectric: MyActivity starts UserPrivacyActivity for a
 * result, and the tests feed that screen's answer back by hand, then check what the app does next.
 * They check the stored first_run flag, SystemUtil.appState, held Wi-Fi locks, and Wi-Fi Direct
 * receivers across pause and resume. They also check that the agreement and privacy pages load the
 * asset for the current locale. Tests share the application context and static app state, so each
 * builds its own activities from scratch.
 */
package com.ixvito.sonicmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts MyActivity, then the consent screen it asks for, and hands the answer back. */
    private ActivityController<MyActivity> answer(int buttonId) {
        // setup runs create, start and resume, so MyActivity has already asked for consent; its
        // started intent is replayed to build the consent screen.
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        Intent consent = shadowOf(main.get()).getNextStartedActivity();
        UserPrivacyActivity privacy = Robolectric.buildActivity(UserPrivacyActivity.class, consent).setup().get();
        // A buttonId of 0 means pressing Back instead of tapping a view.
        if (buttonId == 0) {
            privacy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            privacy.findViewById(buttonId).performClick();
        }
        assertTrue(privacy.isFinishing());
        ShadowActivity shadow = shadowOf(privacy);
        // Robolectric does not pass results between activities, so the consent screen's result
        // code and data are handed to MyActivity here, as onActivityResult would get them.
        shadowOf(main.get()).receiveResult(consent, shadow.getResultCode(), shadow.getResultIntent());
        return main;
    }

    private int wdReceivers() {
        int count = 0;
        // Uses the peers-changed action as the marker for a WDUtil receiver, so the count tells
        // how many are registered.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) count++;
        }
        return count;
    }

    private int wifiLocks() {
        // Counts locks currently acquired on the shadow WifiManager, which includes the one
        // WifiUtil takes.
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void firstStartShowsSplashAndAsksForConsent() {
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The splash is expected as the last child added to the content frame, drawn from
        // R.drawable.background.
        ImageView splash = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.background, shadowOf(splash.getDrawable()).getCreatedFromResId());
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // The consent screen must be started for a result with request code 1002.
        assertEquals(1002, next.requestCode);
        assertEquals(UserPrivacyActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void okLoadsQtInterfaceAndIsRemembered() {
        ActivityController<MyActivity> main = answer(R.id.but_ok);
        // Accepting stores first_run as false; the default of true stands for a fresh install.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_run", true));
        assertEquals(200, SystemUtil.appState);
        assertEquals(1, wifiLocks());
        assertEquals(1, wdReceivers());
        // The window background turns opaque black once consent is given.
        assertEquals(0xFF000000, ((ColorDrawable) main.get().getWindow().getDecorView().getBackground()).getColor());
        // The Wi-Fi Direct receiver follows the lifecycle: zero while paused, one again after
        // resume.
        main.pause();
        assertEquals(0, wdReceivers());
        main.resume();
        assertEquals(1, wdReceivers());
        assertFalse(main.get().isFinishing());

        // A second launch finds first_run false and starts no consent screen.
        MyActivity again = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void returnButtonAndBackCloseTheTask() {
        // Both the return button and Back, given as 0, must finish MyActivity without registering
        // receivers or storing the answer.
        for (int button : new int[] {R.id.but_return, 0}) {
            ActivityController<MyActivity> main = answer(button);
            assertTrue(main.get().isFinishing());
            assertEquals(0, wdReceivers());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_run", true));
            // Tearing the activity down resets SystemUtil.appState to 0 even when consent was
            // declined.
            main.pause().stop().destroy();
            assertEquals(0, SystemUtil.appState);
        }
    }

    @Test
    public void destroyReleasesTheWifiLock() {
        ActivityController<MyActivity> main = answer(R.id.but_ok);
        // Destroy must both reset appState and release the lock taken on acceptance, leaving no
        // active Wi-Fi lock.
        main.pause().stop().destroy();
        assertEquals(0, SystemUtil.appState);
        assertEquals(0, wifiLocks());
    }

    private AppCompatActivity openLink(int linkId, Class<? extends Activity> expected) {
        UserPrivacyActivity privacy = Robolectric.buildActivity(UserPrivacyActivity.class).setup().get();
        privacy.findViewById(linkId).performClick();
        Intent intent = shadowOf(privacy).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        AppCompatActivity page = (AppCompatActivity) Robolectric.buildActivity(expected, intent).setup().get();
        ActionBar bar = page.getSupportActionBar();
        // Each document page must show the Up affordance in its action bar.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        return page;
    }

    private static String url(Activity page, int webViewId) {
        return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void linksOpenTheEnglishDocumentsAndUpClosesThem() {
        AppCompatActivity protocol = openLink(R.id.YongHu, ProtocolActivity.class);
        assertEquals("User Agreement", protocol.getTitle().toString());
        assertEquals("file:///android_asset/user_agreement_en.html", url(protocol, R.id.protocol));
        // Selecting android.R.id.home, as the Up arrow does, must finish the page.
        protocol.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(protocol.isFinishing());

        AppCompatActivity privacy = openLink(R.id.YinSi, PrivacyActivity.class);
        assertEquals("Privacy Policy", privacy.getTitle().toString());
        assertEquals("file:///android_asset/privacy_policy_en.html", url(privacy, R.id.privacy));
        privacy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(privacy.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleGetsTheChineseDocuments() throws Exception {
        // Under the zh-rCN qualifier, resources resolve to the Chinese locale, so titles and asset
        // paths take the _zh variants.
        AppCompatActivity protocol = openLink(R.id.YongHu, ProtocolActivity.class);
        assertEquals("用户协议", protocol.getTitle().toString());
        assertEquals("file:///android_asset/user_agreement_zh.html", url(protocol, R.id.protocol));
        AppCompatActivity privacy = openLink(R.id.YinSi, PrivacyActivity.class);
        assertEquals("隐私政策", privacy.getTitle().toString());
        assertEquals("file:///android_asset/privacy_policy_zh.html", url(privacy, R.id.privacy));
        // Reads the asset as UTF-8 to check that the Chinese file is packaged and contains the
        // same title the page shows.
        assertTrue(new String(app.getAssets().open("privacy_policy_zh.html").readAllBytes(), "UTF-8").contains("隐私政策"));
    }
}
