/*
 * Checks SystemUtil's static helpers against Robolectric's shadows of the build, display, system
 * services and Settings, each test starting from a freshly set-up MyActivity. Tests that need a
 * value to persist call restart(), which clears SystemUtil's static flags and sets up a new
 * activity so MyActivity reads the stored state back. The intent queue is drained at each setup,
 * so assertions on started activities see only intents fired by the call under test.
 */
package com.ixvito.sonicmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {
    private MyActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Discards one intent MyActivity may have started while launching; without this the first
        // getNextStartedActivity in a test could return it.
        shadowOf(activity).getNextStartedActivity();
    }

    /** A new process: the flags start false, and MyActivity's start reads them back. */
    private void restart() {
        SystemUtil.isAutoBright = false;
        SystemUtil.isSelftestShown = false;
        start();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package, the grant that decides which
     * branch setAutoBrightSetting takes in the tests below.
     */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * xxhdpi means density 3 and 480 dpi, so 360dp by 800dp is 1080 by 2400 px, and the diagonal
     * is hypot(2.25, 5.0), about 5.48 inches.
     */
    @Test
    @Config(qualifiers = "en-rUS-w360dp-h800dp-xxhdpi")
    public void deviceFacts() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setBrand("google");
        ShadowBuild.setVersionRelease("15");
        assertEquals("en", SystemUtil.getSystemLanguage());
        assertEquals("en_US", SystemUtil.GetSystemLocale());
        assertEquals("15", SystemUtil.getSystemVersion());
        assertEquals("Pixel 9", SystemUtil.getSystemModel());
        assertEquals("google", SystemUtil.getDeviceBrand());
        assertEquals("1.0", SystemUtil.getAppVersionName(activity));
        assertEquals(activity.getFilesDir().getAbsolutePath(), SystemUtil.getAppPrivatePath(activity));
        assertEquals(1080, SystemUtil.getScreenWidth(activity));
        assertEquals(2400, SystemUtil.getScreenHeight(activity));
        assertEquals(Math.hypot(1080 / 480.0, 2400 / 480.0), SystemUtil.getScreenSizeInInch(activity), 0.01);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8_000_000_000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 8,000,000,000 bytes / 1,048,576 = 7629.39, so getRAmSize reports total memory in whole
        // MiB, truncated.
        assertEquals(7629, SystemUtil.getRAmSize(activity));
        // With ShadowStatFs's 4096-byte blocks, 30,000,000 blocks are 122,880,000,000 bytes =
        // 117187.5 MiB, truncated to 117187; free and available blocks are 0, so the figure is the
        // total size.
        ShadowStatFs.registerStats(activity.getFilesDir(), 30_000_000, 0, 0);
        assertEquals(117187, SystemUtil.getStorageSize(activity));

        SystemUtil.showDeviceInfo(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, settings.getAction());
        // Exact flag equality: showDeviceInfo must add these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, settings.getFlags());
    }

    @Test
    public void autoBrightnessWithAccessIsWrittenAndRemembered() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertTrue(SystemUtil.setAutoBrightSetting(activity, 1));
        assertTrue(SystemUtil.isAutoBrightSetting());
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Auto mode must survive a restart, so it is stored and read back at launch, not only kept
        // in the static flag.
        restart();
        assertTrue(SystemUtil.isAutoBrightSetting());

        assertTrue(SystemUtil.setAutoBrightSetting(activity, 0));
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Switching back to manual leaves SCREEN_BRIGHTNESS at 204.
        assertEquals(204, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        restart();
        assertFalse(SystemUtil.isAutoBrightSetting());
        // The relaunched activity started nothing beyond the one intent that setup drained.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void autoBrightnessWithoutAccessAsksForIt() {
        // MODE_ERRORED denies the grant, so setting must fail, leave the flag false and ask the
        // user instead.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(SystemUtil.setAutoBrightSetting(activity, 1));
        assertFalse(SystemUtil.isAutoBrightSetting());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The package URI opens this app's own write-settings page; 1001 is the request code the
        // result comes back with.
        assertEquals("package:com.ixvito.sonicmas", request.intent.getDataString());
    }

    @Test
    public void selftestShownIsRemembered() {
        // Checked in both directions across restarts, so a stored true can also be cleared.
        SystemUtil.setSelftestShown(activity, true);
        restart();
        assertTrue(SystemUtil.isSelftestShown());
        SystemUtil.setSelftestShown(activity, false);
        restart();
        assertFalse(SystemUtil.isSelftestShown());
    }

    @Test
    public void brightnessOfTheWindowAndTheSystem() {
        // 75 percent becomes 0.75 on the window only; the system setting keeps reading 204.
        assertTrue(SystemUtil.setManualBrightness(activity, 75));
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
        assertEquals(204, SystemUtil.getCurrentBrightness(activity));
        // getCurrentBrightness reads the system SCREEN_BRIGHTNESS value, not the window attribute.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        assertEquals(120, SystemUtil.getCurrentBrightness(activity));
    }

    @Test
    public void locationServiceNeedsOneProvider() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network off the helper returns false and opens location source
        // settings; one provider on is enough, and then nothing is started.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(SystemUtil.enableLocationService(activity));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(SystemUtil.enableLocationService(activity));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void wifiAndBluetoothFollowTheDevice() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Each state is checked both on and off, so a helper that returns a constant fails.
        for (boolean on : new boolean[] {true, false}) {
            wifi.setWifiEnabled(on);
            shadowOf(bluetooth).setEnabled(on);
            assertEquals(on, SystemUtil.isWifiEnabled(activity));
            assertEquals(on, SystemUtil.isBluetoothEnabled(activity));
        }
    }
}
