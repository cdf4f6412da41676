/*
 * Exercises the FetalDetectionService singleton against a bundled ONNX model under Robolectric.
 * Each test initialises the singleton from assets and releases it afterward, so the next
 * getInstance gives a new, uninitialised service. Synthetic 320x160 pictures with two bright
 * squares go through the int-pixel and byte entry points, and their JSON output is checked: origW,
 * origH, and detections with classId, label, rect and contour. Private decoding and contour
 * helpers are reached by reflection with hand-built inputs, to pin down thresholds, cross-class
 * suppression, undoing the letterbox, and hull versus raw outline.
 */
package com.ixvito.sonicmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FetalDetectionTest {
    private static final int DARK = 0xFF141414, WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, GREY = 0xFFC8C8C8;
    private final Context app = RuntimeEnvironment.getApplication();
    private FetalDetectionService service;

    @Before
    public void init() {
        service = FetalDetectionService.getInstance();
        // Every test begins from a service set up with the bundled model; tests that need another
        // state release it first.
        assertTrue(service.initDetection(app, "fetal_detection.onnx"));
    }

    @After
    public void release() {
        // Fetches the current instance rather than the field, since some tests swap in a fresh
        // service.
        FetalDetectionService.getInstance().release();
    }

    /** 320x160, dark, with a white and a red 32x32 square that fall on the model's cells. */
    private static int[] picture(int second) {
        int[] pixels = new int[320 * 160];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 320, y = i / 320;
            // The white square spans x 64..95, y 32..63 and the second x 192..223, y 64..95; all
            // edges are multiples of 32.
            pixels[i] = x >= 64 && x < 96 && y >= 32 && y < 64 ? WHITE
                    : x >= 192 && x < 224 && y >= 64 && y < 96 ? second : DARK;
        }
        return pixels;
    }

    private JSONArray detect(int[] pixels) throws Exception {
        // Width 320 times height 160 must equal pixels.length, 51200.
        JSONObject json = new JSONObject(service.detectIntPixelsAndGetResults(320, 160, pixels));
        assertEquals(320, json.getInt("origW"));
        assertEquals(160, json.getInt("origH"));
        return json.getJSONArray("detections");
    }

    private static RectF rect(JSONObject detection) throws Exception {
        JSONObject r = detection.getJSONObject("rect");
        return new RectF((float) r.getDouble("left"), (float) r.getDouble("top"),
                (float) r.getDouble("right"), (float) r.getDouble("bottom"));
    }

    @Test
    public void initFailsOnAMissingModel() throws Exception {
        service.release();
        service = FetalDetectionService.getInstance();
        // With a missing model file, initDetection returns false, and detection afterward gives an
        // empty list instead of failing.
        assertFalse(service.initDetection(app, "missing.onnx"));
        assertEquals(0, detect(picture(RED)).length());
    }

    @Test
    public void intPixelsGiveBoxesOnTheShapesWithContours() throws Exception {
        JSONArray detections = detect(picture(RED));
        // Eight detections are expected: class 0 on the white square and class 1 on the red one,
        // each box exactly 16 by 16 inside its square.
        assertEquals(8, detections.length());
        for (int i = 0; i < detections.length(); i++) {
            JSONObject d = detections.getJSONObject(i);
            int classId = d.getInt("classId");
            assertEquals(classId == 0 ? "gestational_sac" : "fetus", d.getString("label"));
            RectF shape = classId == 0 ? new RectF(64, 32, 96, 64) : new RectF(192, 64, 224, 96);
            RectF box = rect(d);
            assertTrue(box + " on " + shape, shape.contains(box) && box.width() == 16 && box.height() == 16);
            JSONArray contour = d.getJSONArray("contour");
            assertTrue(contour.length() >= 4);
            for (int p = 0; p < contour.length(); p++) {
                JSONObject point = contour.getJSONObject(p);
                int x = point.getInt("x"), y = point.getInt("y");
                assertTrue(x >= box.left && x <= box.right && y >= box.top && y <= box.bottom);
            }
        }
        // A buffer one row short (320x159) makes the call return the string null instead of a
        // result.
        assertEquals("null", service.detectIntPixelsAndGetResults(320, 160, new int[320 * 159]));
    }

    @Test
    public void rgbaBytesGiveTheSameDetections() throws Exception {
        int[] pixels = picture(RED);
        // The bitmap's own bytes: R, G, B, A on a device; Robolectric's host graphics keep B, G, R, A.
        ByteBuffer rgba = ByteBuffer.allocate(pixels.length * 4);
        // copyPixelsToBuffer fills 320 x 160 x 4 = 204800 bytes, the exact size of the buffer.
        Bitmap.createBitmap(pixels, 320, 160, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(rgba);
        JSONObject json = new JSONObject(service.detectBytesAndGetResults(320, 160, rgba.array()));
        assertEquals(detect(pixels).toString(), json.getJSONArray("detections").toString());
        // One byte short of 320x160x4 is rejected with the string null.
        assertEquals("null", service.detectBytesAndGetResults(320, 160, new byte[pixels.length * 4 - 1]));
    }

    @Test
    public void testPictureIsDetected() throws Exception {
        // Called with only the context, the service must report a 320x240 source and boxes that
        // all overlap the area from 100,60 to 196,156.
        JSONObject json = new JSONObject(service.detectAndGetResults(app));
        assertEquals(320, json.getInt("origW"));
        assertEquals(240, json.getInt("origH"));
        JSONArray detections = json.getJSONArray("detections");
        assertTrue(detections.length() > 0);
        for (int i = 0; i < detections.length(); i++) {
            assertTrue(RectF.intersects(new RectF(100, 60, 196, 156), rect(detections.getJSONObject(i))));
        }
    }

    @Test
    public void thresholdsFilterAndCap() throws Exception {
        // The grey square scores about 0.57 as class 0, the white one 1.
        assertEquals(8, detect(picture(GREY)).length());
        // Raising the first value to 0.7 leaves only the boxes on the white square, four of them.
        service.setThresholds(0.7f, 0.6f, 0.4f, 10);
        JSONArray strong = detect(picture(GREY));
        assertEquals(4, strong.length());
        for (int i = 0; i < strong.length(); i++) {
            assertTrue(new RectF(64, 32, 96, 64).contains(rect(strong.getJSONObject(i))));
        }
        // The last argument caps how many detections come back: 2 here.
        service.setThresholds(0f, 1f, 0f, 2);
        assertEquals(2, detect(picture(GREY)).length());
        // Out-of-range values 1.5, -1 and 2 with a cap of 0 must leave the outcome of the previous
        // call unchanged, still 2 detections.
        service.setThresholds(1.5f, -1f, 2f, 0);
        assertEquals(2, detect(picture(GREY)).length());
    }

    @Test
    public void releaseGivesANewUninitialisedService() throws Exception {
        service.release();
        FetalDetectionService next = FetalDetectionService.getInstance();
        // release must drop the singleton, so getInstance builds a different object, which starts
        // uninitialised and detects nothing.
        assertNotSame(service, next);
        service = next;
        assertEquals(0, detect(picture(RED)).length());
    }

    private static Object invoke(String name, Object... args) throws Exception {
        // Picks the first declared method with the given name, ignoring parameter types, and
        // invokes it on the current singleton.
        for (Method m : FetalDetectionService.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(FetalDetectionService.getInstance(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Anchor columns: cx, cy, w, h, class 0 score, class 1 score. */
    private static float[][] pred(float[]... anchors) {
        // Each anchor is one column; rows 0..5 take its values and the remaining 32 rows stay
        // zero.
        float[][] pred = new float[38][anchors.length];
        for (int a = 0; a < anchors.length; a++) {
            for (int r = 0; r < 6; r++) pred[r][a] = anchors[a][r];
        }
        return pred;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void decodingFiltersSuppressesAcrossClassesAndUndoesTheLetterbox() throws Exception {
        Class<?> type = Class.forName(FetalDetectionService.class.getName() + "$PreprocessedData");
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object prep = constructor.newInstance();
        // No left pad, an 80 px top pad and scale 0.5 from a 1280x960 original. The first anchor's
        // box 80..120 by 160..200 maps back as ((80 - 0) / 0.5, (160 - 80) / 0.5) = 160,160 to
        // 240,240. The third, 120..160 across, gives 240 to 320.
        Object[][] fields = {{"padLeft", 0}, {"padTop", 80}, {"scale", 0.5f}, {"origW", 1280}, {"origH", 960}};
        for (Object[] f : fields) {
            Field field = type.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(prep, f[1]);
        }
        List<FetalDetectionService.DetectionResult> results = (List<FetalDetectionService.DetectionResult>) invoke("decodeOutput",
                pred(new float[] {100, 180, 40, 40, 0f, 0.9f},   // kept, mapped to 160,160 - 240,240
                        new float[] {102, 180, 40, 40, 0.8f, 0f}, // other class, IoU 0.9: suppressed
                        new float[] {140, 180, 40, 40, 0.5f, 0f}, // touches the first: kept
                        new float[] {400, 400, 20, 20, 0.35f, 0f}, // exactly the threshold: kept
                        new float[] {500, 400, 20, 20, 0.34f, 0f}), // below it: dropped
                new float[32][160][160], prep);
        // Anchors 1, 3 and 4 survive, in the order 0.9, 0.5, 0.35. Anchor 2 overlaps anchor 1 by
        // 1520 of 1680 square units, an IoU of about 0.905, and is dropped despite its different
        // class.
        assertEquals(3, results.size());
        assertEquals(1, results.get(0).classId);
        assertEquals(new RectF(160, 160, 240, 240), results.get(0).rect);
        assertEquals(new RectF(240, 160, 320, 240), results.get(1).rect);
        assertEquals(0.35f, results.get(2).confidence, 0f);
        // Each mask is sized to the original image, 960 rows by 1280 columns, not to the 160x160
        // input grids.
        assertEquals(960, results.get(0).mask.length);
        assertEquals(1280, results.get(0).mask[0].length);
    }

    private static boolean has(JSONArray points, int x, int y) throws Exception {
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            if (p.getInt("x") == x && p.getInt("y") == y) return true;
        }
        return false;
    }

    @Test
    public void sacGetsTheHullAndFetusTheRawOutline() throws Exception {
        // An L: the square 10..50 without its top right quarter.
        float[][] mask = new float[60][60];
        for (int y = 10; y <= 50; y++) {
            for (int x = 10; x <= 50; x++) mask[y][x] = y < 30 && x > 30 ? 0 : 1;
        }
        RectF box = new RectF(0, 0, 59, 59);
        // The cut quarter is x 31..50, y 10..29, and the hull must bridge it with the edge from
        // 30,10 to 50,30, so notch points such as 30,20 are left out and five vertices remain.
        JSONArray hull = (JSONArray) invoke("extractOuterContour", mask, box);
        // The raw outline follows the notch, through 30,20 on its left side and 40,30 on its
        // bottom, and so has more points than the hull.
        JSONArray outline = (JSONArray) invoke("extractContourPoints", mask, box);
        assertEquals(5, hull.length());
        assertTrue(has(hull, 30, 10) && has(hull, 50, 30) && has(hull, 10, 50));
        assertFalse(has(hull, 30, 20));
        assertTrue(has(outline, 30, 20) && has(outline, 40, 30));
        assertTrue(outline.length() > hull.length());
    }
}
