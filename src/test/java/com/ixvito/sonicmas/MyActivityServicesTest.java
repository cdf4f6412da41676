/*
 * Checks MyActivity's side services under Robolectric. These are removing the splash image from
 * another thread and posting one notification that later calls replace. They also cover keeping
 * USB attach and detach receivers only while resumed, and warning about and switching on the OTG
 * support setting. The top helper reads the topmost child of the content frame, where the splash
 * sits.
 */
package com.ixvito.sonicmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyActivityServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static View top(MyActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns null for an empty content frame; otherwise the last child, which draws on top.
        return content.getChildCount() == 0 ? null : content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void hideBackgroundRemovesTheSplashOnTheUiThread() throws Exception {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation must not recreate the activity, so the same instance keeps its splash; this
        // expects MyActivity to handle orientation changes itself.
        controller.configurationChange(rotated);
        assertSame(activity, controller.get());
        ImageView splash = (ImageView) top(activity);
        assertEquals(R.drawable.background, shadowOf(splash.getDrawable()).getCreatedFromResId());

        // Called from a worker thread, hideBackground must leave the view tree alone and post the
        // removal, which only runs once the main looper is idled.
        Thread qt = new Thread(MyActivity::hideBackground);
        qt.start();
        qt.join();
        assertSame(splash, top(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top(activity) instanceof ImageView);
        // A second call with the splash already gone must not throw.
        MyActivity.hideBackground();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top(activity) instanceof ImageView);
    }

    @Test
    public void notifyPostsAndReplacesOneNotification() {
        MyActivity.notify(app, "probe attached");
        // Both calls must use one notification id, so the second replaces the first and carries
        // the latest text.
        MyActivity.notify(app, "probe detached");
        ShadowNotificationManager manager =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, manager.size());
        Notification notification = manager.getNotification(0);
        // Notifications need a channel on Android 8 and later; the test checks its id and the
        // fixed title.
        assertEquals("eCare", notification.getChannelId());
        assertEquals("A message from eCare!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("probe detached", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void usbReceiverIsRegisteredOnlyWhileResumed() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // hasReceiverForIntent matches against registered filters, so these two checks show that
        // one registration covers both actions.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(attached));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(detached));
        controller.pause();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(attached));
        controller.resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(attached));
    }

    @Test
    public void otgSwitchOffShowsTheToastAndCanBeTurnedOn() {
        // A first launch with the setting absent shows no toast.
        Robolectric.buildActivity(MyActivity.class).setup();
        assertEquals(0, ShadowToast.shownToastCount());

        ContentResolver resolver = app.getContentResolver();
        // A value of 0 under this Settings.Global key makes launch show the long otg_not_enable
        // toast.
        Settings.Global.putInt(resolver, "sys.oppo.otg_support", 0);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals(app.getString(R.string.otg_not_enable), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The enabling call turns 0 into 1 but leaves any other value, such as 2, as it was.
        SystemUtil.enableOppoOTG(activity);
        assertEquals(1, Settings.Global.getInt(resolver, "sys.oppo.otg_support", -1));
        Settings.Global.putInt(resolver, "sys.oppo.otg_support", 2);
        SystemUtil.enableOppoOTG(activity);
        assertEquals(2, Settings.Global.getInt(resolver, "sys.oppo.otg_support", -1));
    }
}
