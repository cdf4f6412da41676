/*
 * Static helpers a Qt activity calls to read device facts, check and change system state, and set
 * window brightness. The facts include locale, build fields, app version, private path, screen
 * size, RAM and storage. The checks cover Wi-Fi, Bluetooth, location providers and a global
 * OTG-support setting. Brightness handling shares the static fields defaultBright and
 * isAutoBright. setAutoBrightSetting only changes system settings once WRITE_SETTINGS access is
 * granted, and otherwise falls back to requestWriteSettingPermission. setManualBrightness changes
 * only the current window, on the UI thread.
 */
package com.ixvito.sonicmas;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

import org.qtproject.qt.android.bindings.QtActivity;

public class SystemUtil {
    /*获取系统语言*/
    public static String getSystemLanguage() {
        // Returns only the language code, such as "zh", while GetSystemLocale below returns the
        // whole locale string, such as "zh_CN".
        return Locale.getDefault().getLanguage();
    }

    /*获取系统版本号*/
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /*获取系统型号(例如小米手机红米note)*/
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    /*获取手机厂商(例如Xiaomi)*/
    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * 获取应用程序的versionName
     * @param qActivity 一个QtActivity
     * @return QString 当前应用程序的版本号
     */
    public static String getAppVersionName(QtActivity qActivity)
    {
        Context ctx = qActivity.getApplicationContext();
        // Starts as "" so that a NameNotFoundException, which is printed and swallowed, makes the
        // method return "" instead of throwing.
        String versionName = "";

        try
        {
            // ---get the package info---
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(qActivity.getPackageName(), 0);
            versionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取app私有路径
     * @param qActivity 一个QtActivity
     * @return QString app私有目录 /data/user/0/包名/files
     */
    public static String getAppPrivatePath(QtActivity qActivity)
    {
        File filesDir = qActivity.getFilesDir();
        // Falls back to "" when getFilesDir gives null, so callers always get a string.
        if (filesDir != null) {
            return filesDir.getAbsolutePath();
        }
        return "";
    }

    /**
     * requestWriteSettingPermission passes this as the request code, so the activity's result
     * callback can tell which request the result belongs to.
     */
    public static int CODE_WRITE_SETTINGS_PERMISSION = 1001; // 修改系统设置权限请求码/WRITE_SETTINGS权限成功的请求码
    public static boolean isOppoOTGDisabled(Context context) {
        // A missing key reads as -1. Only an exact 0 counts as disabled, so both -1 and 1 return
        // false. The value read is logged under the tag "system".
        int otg_support = Settings.Global.getInt(context.getContentResolver(),
                "sys.oppo.otg_support", -1);
        Log.i("system","" + otg_support);
        return otg_support == 0;
    }
    public static void enableOppoOTG(QtActivity qActivity) {
        ContentResolver contentResolver = qActivity.getContentResolver();
        int curOtgStatus = Settings.Global.getInt(contentResolver,
                "sys.oppo.otg_support", -1);
        // Writes 1 only when the value is exactly 0. Writing Settings.Global requires
        // WRITE_SECURE_SETTINGS; without it putInt throws SecurityException, which is logged and
        // leaves the setting as it was.
        if (curOtgStatus == 0) {
            try {
                Settings.Global.putInt(contentResolver, "sys.oppo.otg_support", 1);
            } catch (SecurityException e) {
                Log.e("system", "enableOppoOTG", e);
            }
        }
    }

    public static String GetSystemLocale () {
        return Locale.getDefault().toString();
    }

    public static void showDeviceInfo(QtActivity activity) {
        // NEW_TASK starts the settings page in a task of its own. CLEAR_TOP closes any activities
        // stacked above an instance already running in that task, so the page comes back to the
        // front.
        Intent settingsIntent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(settingsIntent);
    }

    /**
     * 获取本地设备屏幕尺寸大小
     * @param context Activity
     * @return 本地设备屏幕尺寸大小
     */
    public static float getScreenSizeInInch(Activity context) {
        // getRealSize gives the full display in pixels, system bar areas included. Each axis is
        // divided by its own dpi to get inches, and the diagonal is sqrt(w² + h²). For example,
        // 1080 × 2400 px at 400 dpi gives 2.7 and 6.0 inches, about 6.58 in.
        Point screenRealSize = new Point();
        context.getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double screenW = Math.pow(screenRealSize.x / dm.xdpi, 2);
        double screenH = Math.pow(screenRealSize.y / dm.ydpi, 2);
        return (float) Math.sqrt(screenW + screenH);
    }

    /**
     * 获取系统RAM大小信息：MB
     * @param context Activity
     * @return RAM大小
     */
    public static int getRAmSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // totalMem is in bytes, and two integer divisions by 1024 give whole megabytes, rounded
        // down; 8,000,000,000 bytes gives 7629.
        int size = (int) (mi.totalMem / 1024 / 1024);
        return size;
    }

    /**
     * 获取内置存储内容大小信息：MB
     * @param context Activity
     * @return 内置存储内容大小：MB
     */
    public static int getStorageSize(Activity context) {
        // 存放文件,数据,配置或者其他的一些信息,就可以选择这个去保存
        File fileDir = context.getFilesDir();
        // Measures the total size of the filesystem that holds the app's files directory, not its
        // free space. The product is taken in long arithmetic: 4096-byte blocks × 10,000,000
        // blocks = 40,960,000,000 bytes, which becomes 39062 MB.
        StatFs statFs = new StatFs(fileDir.getPath());//StatFs是读取磁盘大小的类
        long blockSize = statFs.getBlockSizeLong();//返回(文件系统中)每个逻辑块字节数
        long blockCount = statFs.getBlockCountLong();//返回(文件系统中)逻辑块数目
        // 内部内存总空间
        long totalSize = blockCount * blockSize;
        int size = (int) (totalSize / 1024 / 1024);
        return size;
    }

    /**
     * 获取屏幕宽度
     * @param context Activity
     * @return 屏幕宽度
     */
    public static int getScreenWidth(Activity context) {
        // The width is in physical pixels for the current rotation, so it swaps with
        // getScreenHeight when the device turns.
        Point screenRealSize = new Point();
        context.getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
        return screenRealSize.x;
    }

    /**
     * 获取屏幕高度
     * @param context Activity
     * @return 屏幕高度
     */
    public static int getScreenHeight(Activity context) {
        Point screenRealSize = new Point();
        context.getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
        return screenRealSize.y;
    }
    /**
     * Uses the same scale as the SCREEN_BRIGHTNESS system setting. setAutoBrightSetting writes it
     * when switching to manual mode, and getCurrentBrightness returns it when that setting is
     * missing.
     */
    public static int defaultBright = 204;
    /**
     * These flags live only in memory and start false. Their setters also write "AutoBright" and
     * "ShowSelftest" to the default shared preferences, but the getters in this class return only
     * the fields.
     */
    public static boolean isAutoBright = false;
    public static boolean isSelftestShown = false;
    public static int appState;

    public static boolean isAutoBrightSetting() {
        return isAutoBright;
    }

    /**
     * 设置系统亮度模式
     * @param context
     * @param brightMode 0：手动 1：自动
     * @return true：生效 false：不生效，需要设置运行时权限WRITE_SETTINGS
     */
    public static boolean setAutoBrightSetting(Activity context,int brightMode) {
        //检查是否有设置运行时权限
        // Without WRITE_SETTINGS special access, the permission screen is opened and false is
        // returned, with nothing stored or changed.
        boolean canModify = Settings.System.canWrite(context);
        if(canModify) {
            // Any brightMode other than 1 stores false here, yet the raw value is what gets
            // compared with and written to SCREEN_BRIGHTNESS_MODE. The preference is saved even
            // when the system mode already matches.
            isAutoBright = brightMode == 1;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("AutoBright", isAutoBright);
            editor.apply();
            ContentResolver contentResolver = context.getContentResolver();
            // A missing mode reads as 0, and the mode is written only when it differs. Switching
            // to manual also resets brightness: brightMode 0 with current mode 1 writes mode 0 and
            // brightness 204. Passing 0 when the mode is already 0 leaves brightness untouched.
            int curBrightMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,0);
            if(curBrightMode != brightMode)
            {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, brightMode);
                if(brightMode == 0){
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, defaultBright);
                }
            }
            return true;
        }else {
            requestWriteSettingPermission(context);
            return false;
        }
    }

    public static boolean isSelftestShown() {
        return isSelftestShown;
    }
    public static void setSelftestShown(Activity context, boolean isShown) {
        // The field changes at once, while apply writes the preference in the background.
        isSelftestShown = isShown;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("ShowSelftest", isSelftestShown);
        editor.apply();
    }

    //启用运行时权限
    public static void requestWriteSettingPermission(Activity activity) {
        // The grant is checked again here, so this method can also be called directly and not only
        // from setAutoBrightSetting.
        boolean isGranted = Settings.System.canWrite(activity);
        Log.i("system","requestWriteSettingPermission " + isGranted);
        if (!isGranted) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            // Does nothing when access is already granted; the "package:" URI opens this app's own
            // entry. The screen opens in this activity's task, so its result comes back when the
            // user leaves it.
            activity.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
        }
    }

    public static boolean enableLocationService(QtActivity qActivity)
    {
        LocationManager lm = (LocationManager) qActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false,network = false;
        // Each provider is checked in its own try, so an exception from one counts as disabled for
        // that provider without skipping the other.
        try {
            gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The return value is the state at call time: opening the settings screen does not wait
        // for the user, so a call with both providers off returns false even if they are switched
        // on right after.
        if (!gps && !network){
            // 定位服务未开启,转到手机设置界面，由用户开启
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            qActivity.startActivity(intent);        }
        return (gps || network);
    }

    /**
     * 检查WiFi可用
     * @param qActivity 一个QtActivity
     * @return true：WiFi已打开 否则未打开
     */
    public static boolean isWifiEnabled(QtActivity qActivity) {
        WifiManager wifiManager = (WifiManager) qActivity.getSystemService(Context.WIFI_SERVICE);
        // Reports whether the Wi-Fi radio is switched on, not whether a network is connected.
        return wifiManager.isWifiEnabled();
    }

    /**
     * 检查蓝牙可用
     * @param qActivity 一个QtActivity
     * @return true：蓝牙已打开 否则未打开
     */
    public static boolean isBluetoothEnabled(QtActivity qActivity) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth, which is reported as
        // disabled.
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * 设置当前Activity手动Brightness
     * @param context 一个Activity
     * @param brightness 手动亮度：范围[0,100]
     * @return true：成功
     */
    public static boolean setManualBrightness(Activity context, int brightness) {
        // Maps the [0,100] input onto the window's 0.0–1.0 scale, so 50 becomes 0.5. The value
        // applies to this window only, not to the system setting. A negative input gives a
        // negative screenBrightness, which the window treats as "use the system preference". The
        // method returns true at once, before the UI-thread task runs, and a failure inside that
        // task is only logged.
        Log.i("setManualBrightness","brightness="+brightness);
        context.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Window window = context.getWindow();

                    // 获取窗口的 LayoutParams 对象
                    WindowManager.LayoutParams layoutParams = window.getAttributes();

                    // 修改亮度值
                    layoutParams.screenBrightness =(float)(0.01 * brightness); // 这里的值应该是一个介于 0.0 到 1.0 之间的浮点数

                    // 应用新的 LayoutParams 到窗口
                    window.setAttributes(layoutParams);
                } catch (Exception e) {
                    Log.e("Brightness", "Failed to set window brightness: " + e.getMessage());
                }

            }
        });
        return true;
    }

    public static int getCurrentBrightness(Activity context) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // Reads the system-wide setting, not the window-level value set by
            // setManualBrightness; if the setting is absent, defaultBright (204) is returned.
            return Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            return defaultBright;
        }
    }
}
