/*
 * Tests ShareUtil and VideoPlayerActivity under Robolectric. Files in the app's files directory
 * become FileProvider or MediaStore content URIs, are wrapped in send, send-multiple or view
 * intents, and are offered through a chooser. A custom context shadow records URI grants, and a
 * fake receiving app is installed so grants to the picked package can be checked. Each test starts
 * a fresh MyActivity and drains the consent screen it launches before sharing.
 */
package com.ixvito.sonicmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.Grants.class)
public class ShareTest {
    /**
     * FileProvider prefix for the files directory; test files are created there, so each shared
     * URI is this prefix plus the file name.
     */
    private static final String PROVIDER = "content://com.ixvito.sonicmas.fileprovider/files/";
    private MyActivity activity;

    /** Records the URI grants that Robolectric's context would drop. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Grants extends ShadowContextImpl {
        static final List<String> granted = new ArrayList<>();

        @Implementation
        protected void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // Stores each grant as the package, a space, then the URI, the form the assertions
            // look for.
            granted.add(toPackage + " " + uri);
        }
    }

    @Before
    public void start() throws Exception {
        // FileProvider caches its paths per authority, and each test has a new files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Consumes the consent screen started on first launch, so chosen() finds the share chooser
        // next.
        shadowOf(activity).getNextStartedActivity();
        Grants.granted.clear();
        // An app that takes shared files, as the user's pick in the chooser.
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Accepting both send actions and any MIME type lets the chooser resolve this target in
        // every case below.
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    private String file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // createNewFile returns false for an existing name, so reusing a name within one test
        // fails it.
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    @Test
    public void fileUrisComeFromTheirMediaStoreTables() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Video lookups get a cursor whose first column holds id 7, so an existing entry is found
        // and reused.
        resolver.setCursor(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public int getInt(int column) { return 7; }
            @Override public void close() { }
        });
        assertEquals("content://media/external/video/media/7", ShareUtil.getFileUri(activity, new File(file("a.mp4"))).toString());
        // No row is inserted for the video, since the query found one.
        assertTrue(resolver.getInsertStatements().isEmpty());

        String[][] cases = {{"b.png", "images"}, {"c.jpg", "images"}, {"d.wav", "audio"}, {"e.mp3", "audio"}, {"f.txt", "file"}};
        for (String[] c : cases) {
            String path = file(c[0]);
            Uri uri = ShareUtil.getFileUri(activity, new File(path));
            // Files without a video entry are inserted, each into the table for its suffix, with
            // the absolute path in DATA; other suffixes such as .txt go to the file table.
            assertTrue(uri.toString(), uri.toString().startsWith("content://media/external/" + c[1]));
            ShadowContentResolver.InsertStatement insert =
                    resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
            assertEquals(path, insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        }
        // A path that does not exist yields null.
        assertNull(ShareUtil.getFileUri(activity, new File(activity.getFilesDir(), "missing.png")));
    }

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareFileSendsItsContentUriTypedBySuffix() throws Exception {
        String[][] cases = {{"a.png", "image/png"}, {"b.mp4", "video/mp4"}, {"c.pdf", "application/*"}};
        for (String[] c : cases) {
            ShareUtil.shareFile("Share", file(c[0]), activity);
            Intent send = chosen();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(c[1], send.getType());
            assertEquals(PROVIDER + c[0], send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            assertTrue(Grants.granted.contains("com.example.share " + PROVIDER + c[0]));
        }
        // A directory path must start nothing.
        ShareUtil.shareFile("Share", activity.getFilesDir().getPath(), activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareFilesSendsTheExistingOnes() throws Exception {
        String[][] cases = {{"a.png", "b.png", "image/png"}, {"c.mp4", "d.mp4", "video/mp4"}, {"e.png", "f.mp4", "application/*"}};
        for (String[] c : cases) {
            String missing = new File(activity.getFilesDir(), "missing.txt").getPath();
            // Paths are joined with |, and the missing one in the middle must be skipped while the
            // order of the rest is kept.
            ShareUtil.shareFiles("Share", file(c[0]) + "|" + missing + "|" + file(c[1]), activity);
            Intent send = chosen();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            assertEquals(c[2], send.getType());
            ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(Arrays.asList(Uri.parse(PROVIDER + c[0]), Uri.parse(PROVIDER + c[1])), uris);
            assertTrue(Grants.granted.containsAll(Arrays.asList("com.example.share " + uris.get(0), "com.example.share " + uris.get(1))));
        }
    }

    @Test
    public void playVideoFileViewsItsContentUri() throws Exception {
        ShareUtil.playVideoFile(file("clip.mp4"), activity);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PROVIDER + "clip.mp4", view.getData().toString());
        assertEquals("video/mp4", view.getType());
        // The viewer gets read access through the intent flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private VideoPlayerActivity play(String path) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        if (path != null) intent.putExtra("video_path", path);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private static String videoUri(VideoPlayerActivity player) {
        ViewGroup root = player.findViewById(android.R.id.content);
        // The VideoView is expected as the first child of the layout root, with the close button
        // as the second.
        return shadowOf((VideoView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getVideoURIString();
    }

    @Test
    public void videoPlayerPlaysFilesAndUrisAndCloses() throws Exception {
        VideoPlayerActivity player = play(file("clip.mp4"));
        assertEquals(PROVIDER + "clip.mp4", videoUri(player));
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        ImageButton close = (ImageButton) root.getChildAt(1);
        assertTrue(close.isShown() && !player.isFinishing());
        close.performClick();
        assertTrue(player.isFinishing());

        // No path, or a path outside the files directory, must finish the player at once.
        assertTrue(play(null).isFinishing());
        assertTrue(play("/outside/clip.mp4").isFinishing());
        // A string with a scheme is played as the URI given, without going through FileProvider.
        VideoPlayerActivity uri = play("android.resource://com.ixvito.sonicmas/raw/clip");
        assertEquals("android.resource://com.ixvito.sonicmas/raw/clip", videoUri(uri));
        assertTrue(!uri.isFinishing());
    }
}
