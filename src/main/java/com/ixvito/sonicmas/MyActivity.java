/*
 * Hosts the app inside Qt's activity and manages the startup path around it. onCreate covers the
 * content view with a full-screen background image, restores two SystemUtil flags, and either
 * sends a first launch through UserPrivacyActivity or calls loadQtInterface directly, so both
 * paths end up there. onResume and onPause pair receiver registration with boolean guards, so each
 * receiver is registered at most once at a time. The static s_activity lets static callers such as
 * hideBackground reach the live instance, while notify posts a notification from any Context.
 */
package com.ixvito.sonicmas;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import org.qtproject.qt.android.bindings.QtActivity;

public class MyActivity extends QtActivity
{
    private FrameLayout mContentLayout;

    private ImageView mSplashView;

    /**
     * Stays null until loadQtInterface runs, so before consent the lifecycle methods skip WDUtil
     * entirely.
     */
    private WDUtil m_wdUtil = null;
    private boolean mWDUtilRegistered = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static NotificationManager m_notificationManager;
    private static Notification.Builder m_builder;

    /**
     * Request code that onActivityResult matches to recognise the result coming back from the
     * consent screen.
     */
    private static int RQ_USERPRIVACY = 1002;

    /**
     * Set in onCreate and cleared in onDestroy; static methods read it to reach the current
     * instance.
     */
    public static MyActivity s_activity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        s_activity = this;

        // Show background immediately
        addSplashOverlay();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flags that SystemUtil's setters persisted come back on every start.
        SystemUtil.isAutoBright = preferences.getBoolean("AutoBright", false);
        SystemUtil.isSelftestShown = preferences.getBoolean("ShowSelftest", false);
        // A missing key counts as a first run, so a fresh install always sees the consent screen;
        // the value becomes false only after the user accepts.
        boolean first_run = preferences.getBoolean("first_run", true);
        if ( first_run )
            showUserPrivacyDialog();
        else
            loadQtInterface();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WifiUtil.UninitWifi();
        s_activity = null;
        // Resets the state value that loadQtInterface sets to 200.
        SystemUtil.appState = 0;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // register WDUtil receiver
        if ( m_wdUtil != null ) {
            // On a first run loadQtInterface is called from onActivityResult before onResume and
            // has already registered and set this flag, so the guard prevents a second
            // registration.
            if ( !mWDUtilRegistered ) {
                m_wdUtil.registerReceiver();
                mWDUtilRegistered = true;
            }
        }

        // 注册 USB 状态监听
        if (!mUsbReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(mUsbReceiver, filter);
            mUsbReceiverRegistered = true;
        }

        // 检查 OPPO OTG 开关
        if ( SystemUtil.isOppoOTGDisabled(this) ) {
            Toast.makeText(this, R.string.otg_not_enable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // unregister WDUtil receiver
        if (m_wdUtil != null) {
            if (mWDUtilRegistered) {
                m_wdUtil.unregisterReceiver();
                mWDUtilRegistered = false;
            }
        }

        // 取消注册 USB 状态监听
        if (mUsbReceiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that is swallowed and the flag is cleared either way, so the next
            // onResume registers again.
            try {
                unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                // 忽略异常
            }
            mUsbReceiverRegistered = false;
        }
    }

    private void showUserPrivacyDialog()
    {
        Intent intent = new Intent(this, UserPrivacyActivity.class);
        startActivityForResult(intent, RQ_USERPRIVACY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQ_USERPRIVACY) {
            // Any other result, including the user backing out, closes every activity in the task
            // through finishAffinity, so the app does not go on without consent.
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = preferences.edit();
                // apply writes in the background; loading continues without waiting for the write
                // to finish.
                e.putBoolean("first_run", false);
                e.apply();

                // Load Qt interface after user accepts privacy policy
                loadQtInterface();
            } else {
                finishAffinity();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handle configuration changes (screen rotation, keyboard flip, etc.)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Just update the splash overlay to match new configuration
        if (mSplashView != null) {
            // Clearing the drawable first makes the next call load the same resource again, so the
            // image matches the new configuration; MATCH_PARENT on both axes keeps it full screen.
            mSplashView.setImageDrawable(null);
            mSplashView.setImageResource(R.drawable.background);
            mSplashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );

            mSplashView.setLayoutParams(params);
            mSplashView.requestLayout();
            mSplashView.invalidate();
        }
    }

    private void loadQtInterface() {
        SystemUtil.appState = 200;
        WifiUtil.InitWifi(this);

        // WDUtil
        m_wdUtil = new WDUtil(this);
        // Registers directly and sets the flag, so the onResume that follows on both start paths
        // does not register a second time.
        m_wdUtil.registerReceiver();
        mWDUtilRegistered = true;

        // Set default background to black
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    /**
     * Add a simple splash overlay on top of everything;
     * it is taken down again by removeSplashOverlay()
     */
    private void addSplashOverlay() {
        try {
            // Runs right after super.onCreate; if no content frame is found, no overlay is created
            // and every later overlay method sees a null mSplashView and does nothing.
            mContentLayout = findViewById(android.R.id.content);
            if (mContentLayout == null) {
                return;
            }

            mSplashView = new ImageView(this);
            mSplashView.setImageResource(R.drawable.background);
            mSplashView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );

            mContentLayout.addView(mSplashView, params);
            // Moves the image above whatever children the content frame already holds.
            mSplashView.bringToFront();

            Log.i("MyActivity", "Overlay added");
        } catch (Exception e) {
            // A failure is only logged, so startup goes on without the overlay.
            Log.e("MyActivity", "Add overlay failed", e);
        }
    }

    /**
     * Remove splash overlay
     */
    private void removeSplashOverlay() {
        if (mSplashView != null && mContentLayout != null) {
            try {
                mContentLayout.removeView(mSplashView);
                // Nulling the view makes repeated calls no-ops and stops onConfigurationChanged
                // from touching a view that is no longer attached.
                mSplashView = null;
                Log.i("MyActivity", "Overlay removed");
            } catch (Exception e) {
                Log.e("MyActivity", "Remove overlay failed", e);
            }
        }
    }

    /**
     * Hide background - removes the splash overlay on the UI thread
     */
    public static void hideBackground() {
        // Reading the static field once means the null check and the posted task use the same
        // instance even if onDestroy clears s_activity in between.
        MyActivity activity = s_activity;
        if (activity != null) {
            // The view hierarchy may only be changed on the main thread, and a static caller may
            // be on another thread, so the removal is posted there.
            activity.runOnUiThread(() -> {
                activity.removeSplashOverlay();
            });
        }
    }

    // 简单的 USB 监听
    private boolean mUsbReceiverRegistered = false;
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BroadcastReceiver", action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            }
            else if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            }
        }
    };

    public static void notify(Context context, String text) {
        try {
            // NotificationChannel needs API 26 or later; creating a channel whose id already
            // exists does not add a second one, so repeated calls reuse it.
            m_notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "eCare";
            String name="Usb Notifier";
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            m_notificationManager.createNotificationChannel(channel);

            m_builder = new Notification.Builder(context, channel.getId());
            m_builder.setSmallIcon(R.drawable.icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                    .setContentTitle("A message from eCare!")
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setColor(Color.GREEN)
                    .setAutoCancel(true);

            // A fixed id of 0 means each new notification replaces the previous one instead of
            // stacking.
            int notifyId = 0;
            m_notificationManager.notify(notifyId, m_builder.build());
        } catch (Exception e) {
            // Failures are only printed, so the caller never learns that the notification was not
            // shown.
            e.printStackTrace();
        }

    }
}
