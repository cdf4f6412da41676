/*
 * Turns file paths into content URIs and hands them to other apps through share and view intents
 * started from a Qt activity. getFileUri picks one of four MediaStore helpers by file suffix; each
 * helper looks the path up in a media table and, if no row matches but the file exists, inserts a
 * new row. shareFile and shareFiles get their URIs from a FileProvider whose authority is the
 * package name plus ".fileprovider". They set a MIME type, grant read and write access to every
 * package that resolves the share intent, and then open a chooser. playVideoFile uses the same
 * provider but passes read access through an intent flag.
 */
package com.ixvito.sonicmas;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class ShareUtil {
    /**
     * 将 File 转化为 Uri
     * 根据不同的文件类型，使用不同的方法。
     * @param context
     * @param file
     * @return fileUri
     */
    public static Uri getFileUri(Context context, File file) {
        // The suffix tests are case-sensitive and use the absolute path, so "clip.mp4" goes to the
        // video table while "clip.MP4", ".jpeg" or ".gif" fall through to the generic files table;
        // ".png" and ".jpg" both go to images.
        String fileName = file.getAbsolutePath();
        Uri fileUri;
        if (fileName.endsWith(".mp4"))//MP4
            fileUri = getVideoContentUri(context, file);
        else if (fileName.endsWith(".png") || fileName.endsWith(".jpg"))//png/jpg
            fileUri = getImageContentUri(context, file);
        else if (fileName.endsWith(".wav") || fileName.endsWith(".mp3"))//WAV/MP3
            fileUri = getAudioContentUri(context, file);
        else
            fileUri = getFileContentUri(context, file);
        // The result can be null: each helper returns null when the path has no media row and the
        // file is not on disk.
        return fileUri;
    }
    /**
     * 转化为 File Uri
     * @param context
     * @param file
     * @return Uri contentUri
     */
    public static Uri getFileContentUri(Context context, File file) {
        // The query matches the DATA column exactly against the absolute path string, so the same
        // file reached through a different path spelling finds no row.
        String filePath = file.getAbsolutePath();
        String[] projection = {MediaStore.Files.FileColumns._ID};
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                projection,
                MediaStore.Files.FileColumns.DATA + "=? ", new String[]{filePath}, null);
        // moveToFirst is false for an empty result, so a null cursor and a query with no match
        // both take the else branch; only the first matching row's id is used.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            // This helper builds the URI with the platform's files-table method, while the image,
            // video and audio helpers append the id to a fixed base string.
            Uri uri = MediaStore.Files.getContentUri("external", id);
            // The cursor is closed on both branches before any return.
            cursor.close();
            return uri;
        } else {
            if (cursor != null) cursor.close();
            // An unindexed file that exists is registered by inserting a row that holds only its
            // DATA path, and the URI the insert returns is used; a missing file gives null and
            // nothing is inserted.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, filePath);
                Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                return uri;
            } else {
                return null;
            }
        }
    }

    /**
     * 转化为 Image Uri
     * @param context
     * @param imageFile
     * @return Uri contentUri
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                Uri uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                return uri;
            } else {
                return null;
            }
        }

    }

    /**
     * 转化为 Video Uri
     * @param context
     * @param videoFile
     * @return Uri videoUri
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            Uri videoUri = Uri.withAppendedPath(baseUri, "" + id);
            cursor.close();
            return videoUri;
        } else {
            if (cursor != null) cursor.close();
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                Uri videoUri = context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                return videoUri;
            } else {
                return null;
            }
        }
    }

    /**
     * 转化为 Audio Uri
     * @param context
     * @param audioFile
     * @return Uri audioUri
     */
    public static Uri getAudioContentUri(Context context, File audioFile) {
        String filePath = audioFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/audio/media");
            Uri audioUri = Uri.withAppendedPath(baseUri, "" + id);
            cursor.close();
            return audioUri;
        } else {
            if (cursor != null) cursor.close();
            if (audioFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, filePath);
                Uri audioUri = context.getContentResolver().insert(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                return audioUri;
            } else {
                return null;
            }
        }
    }

    /**
     * 分享多个文件,路径之间以 "|" 分隔.
     * 全为.png时按图片分享,全为.mp4时按视频分享,否则按通用文件分享.
     * @param title
     * @param paths
     * @param activity
     */
    public static void shareFiles(String title, String paths, QtActivity activity) {
        // 得到文件列表
        String[] files = paths.split("\\|");

        boolean isImage = true;
        boolean isVideo = true;

        // 创建一个装有文件uri的集合
        ArrayList<Uri> fileUris = new ArrayList<>();
        // 配置分享意图
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        // The split uses "\\|" because String.split takes a regex, and a bare pipe there would
        // match the empty string; "a|b" yields ["a","b"].
        for (int i = 0; i < files.length; i++) {
            // Paths that are not regular files, such as missing files or directories, are skipped
            // without notice. They add no URI and leave the type flags as they were.
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured roots.
            File file = new File(files[i]);
            // 确认文件存在
            if (file.isFile()) {
                // 每个文件uri
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(),
                        activity.getPackageName() + ".fileprovider",
                        file);
                // 将文件uri添加至uri集合中
                // 若都为同种类型的文件,若其中之一不是该种类型,则该种类型失效;
                // 用变量isImage or isVideo记录情况.
                if(!files[i].endsWith(".png"))
                {
                    isImage = false;
                }
                if(!files[i].endsWith(".mp4"))
                {
                    isVideo = false;
                }
                fileUris.add(uri);
            }
        }
        // 放置类型
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        // The type must be set before the activity query below, because resolution matches on MIME
        // type as well as action; querying earlier would grant access to a different set of
        // packages.
        if(isImage)
        {
            intent.setType("image/png");
        }
        else if(isVideo)
        {
            intent.setType("video/mp4");
        }
        else
        {
            intent.setType("application/*");
        }

        //绕开activity去寻找分享对象,赋予读写权限;相当于对所有 分享对象 都给予了权限.
        List<ResolveInfo> resolves = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each resolving package gets read and write access to each URI, one grant call per pair,
        // so 3 target packages and 2 files make 6 calls.
        for (ResolveInfo resolve : resolves) {
            String packageName = resolve.activityInfo.packageName;
            for (Uri fileUri : fileUris) {
                activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        //弹出分享窗口
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * 分享单个文件
     * @param title
     * @param path
     * @param activity
     */
    public static void shareFile(String title, String path, QtActivity activity) {
        // 得到文件
        File file = new File(path);
        // The flags come only from the path's suffix and are computed before the existence check;
        // if the path is not a regular file the method returns without showing anything.
        boolean isImage = path.endsWith(".png");
        boolean isVideo = path.endsWith(".mp4");

        //文件存在,则分享
        if (file.isFile()) {
            Uri uri;
            // 配置分享意图
            Intent intent = new Intent(Intent.ACTION_SEND);

            // 每个文件uri
            uri = FileProvider.getUriForFile(activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider",
                    file);

            if(uri != null){
                // 放置类型
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                if(isImage)
                {
                    intent.setType("image/png");
                }
                else if(isVideo)
                {
                    intent.setType("video/mp4");
                }
                else
                {
                    intent.setType("application/*");
                }
                Intent shareIntent = Intent.createChooser(intent, title);
                //绕开activity去寻找分享对象,赋予读写权限;相当于对所有 分享对象 都给予了权限.
                // The permission query takes the share intent itself, so grants go to the targets
                // that the chooser offers; a query on the chooser intent finds only the chooser.
                List<ResolveInfo> resolves = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolve : resolves) {
                    String packageName = resolve.activityInfo.packageName;
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                //弹出分享窗口
                activity.startActivity(shareIntent);
            }

        }
    }

    /**
     * Opens the file in a viewer with the MIME type fixed to video/mp4 whatever its suffix. Unlike
     * the share methods it does not check that the file exists, and it passes access through the
     * intent's read flag instead of per-package grants.
     */
    public static void playVideoFile(String filePath, QtActivity activity){
        File file = new File(filePath);
        //根据当前的Context和file获得Uri
        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(),
                activity.getPackageName() + ".fileprovider",
                file);
        if(uri != null){
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");

            // 授予临时读取权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FLAG_GRANT_READ_URI_PERMISSION gives the activity that receives this intent
            // temporary read access to the URI; it gets no write access.
            activity.startActivity(intent);
        }
    }
}
