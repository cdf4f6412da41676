/*
 * Runs an ONNX segmentation model on a bitmap and turns its two outputs into labelled boxes,
 * full-resolution probability masks and contour point lists. One shared instance holds the ONNX
 * Runtime environment and session, and init must succeed first, otherwise detect returns an empty
 * list. detect letterboxes the image into a square tensor, runs the session, filters anchors by
 * confidence, suppresses overlaps, maps boxes back to source pixels and builds a mask per kept
 * box. The JNI-facing methods feed detect from an asset, an int pixel array or RGBA bytes and
 * return JSON, or the text "null" on failure.
 */
package com.ixvito.sonicmas;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable model state and thresholds on one shared instance; only getInstance is
 * synchronized, so the other methods use these fields without a lock.
 */
public class FetalDetectionService {
    private static final String TAG = "FetalDetection";
    /**
     * These constants fix the expected prediction row layout: rows 0-3 are box centre and size,
     * the next NUM_CLASSES rows are class scores, and the following MASK_DIM rows are mask
     * coefficients, 38 rows in all. PROTO_H and PROTO_W must equal the proto output's spatial
     * size, because generateMask indexes the flattened proto planes with them.
     */
    private static final int NUM_CLASSES = 2;
    private static final int MASK_DIM = 32;
    private static final int PROTO_H = 160;
    private static final int PROTO_W = 160;

    /**
     * Lazily created by getInstance and cleared by release, so the next getInstance after a
     * release builds a fresh, uninitialised object.
     */
    private static FetalDetectionService instance;
    private OrtEnvironment env;
    private OrtSession session;
    /**
     * Side length of the square letterbox fed to the model; it sets the tensor shape, the
     * coordinate space of raw boxes and the size masks are upsampled to before cropping.
     */
    private int inputSize = 640;
    /**
     * Defaults used until setThresholds replaces them; maskThreshold is stored and logged here,
     * while contour extraction tests mask values against a fixed 0.5.
     */
    private float confThreshold = 0.35f;
    private float iouThreshold = 0.60f;
    private float maskThreshold = 0.40f;
    private int maxDetections = 10;

    /**
     * Each value is accepted only inside its open range, otherwise the previous setting stays:
     * passing conf = 1.0 or iou = 0 changes nothing, and maxDet must be at least 1.
     */
    public void setThresholds(float conf, float iou, float maskTh, int maxDet) {
        if (conf > 0f && conf < 1f) confThreshold = conf;
        if (iou > 0f && iou < 1f) iouThreshold = iou;
        if (maskTh > 0f && maskTh < 1f) maskThreshold = maskTh;
        if (maxDet > 0) maxDetections = maxDet;
        Log.d(TAG, "[阈值更新] conf=" + confThreshold + " iou=" + iouThreshold + " mask=" + maskThreshold + " maxDet=" + maxDetections);
    }

    private FetalDetectionService() {}

    /**
     * Creates the single instance on first use; the synchronized keyword keeps two threads from
     * each constructing one.
     */
    public static synchronized FetalDetectionService getInstance() {
        if (instance == null) instance = new FetalDetectionService();
        return instance;
    }

    /**
     * Loads a model from the app's assets and builds a session from the bytes in memory. Returns
     * false on any exception and leaves the previous session, if one exists, in use.
     */
    public boolean init(Context context, String modelName) {
        try {
            env = OrtEnvironment.getEnvironment();
            InputStream is = context.getAssets().open(modelName);
            // The array is sized from available() and filled by one read call, so the session
            // receives whatever bytes that call returns.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();
            // A session loaded before is closed once its replacement is in place.
            OrtSession old = session;
            // The old session is captured before assignment and closed only after the new one
            // exists, so a failing createSession leaves the field pointing at a working session.
            session = env.createSession(bytes);
            if (old != null) old.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "模型加载失败", e);
            return false;
        }
    }

    /**
     * Returns an empty list when no session is loaded, the bitmap is null, or any step throws;
     * otherwise the decoded detections in source-image coordinates, highest confidence first.
     */
    public List<DetectionResult> detect(Bitmap origBitmap) {
        List<DetectionResult> results = new ArrayList<>();
        if (session == null || origBitmap == null) return results;

        OnnxTensor tensor = null;
        OrtSession.Result output = null;
        try {
            PreprocessedData preprocessed = preprocess(origBitmap);
            tensor = preprocessed.tensor;

            // The model's input must be named "images"; a different name makes run throw and
            // detect return an empty list.
            Map<String, OnnxTensor> inputMap = Collections.singletonMap("images", tensor);
            output = session.run(inputMap);

            Object outputPred = output.get(0).getValue();
            // Accepts the prediction output with or without leading batch dimensions and reduces
            // it to a 2D array of features by anchors; a 4D result keeps only [0][0].
            float[][] pred = (outputPred instanceof float[][][][]) ? ((float[][][][])outputPred)[0][0] :
                (outputPred instanceof float[][][]) ? ((float[][][])outputPred)[0] :
                (outputPred instanceof float[][]) ? (float[][])outputPred :
                null;
            if (pred == null)
                throw new IllegalStateException("未知 pred 类型: " + outputPred.getClass());

            // The proto output is reduced to channels by height by width by dropping a leading
            // batch dimension when present.
            Object outputProto = output.get(1).getValue();
            float[][][] proto = (outputProto instanceof float[][][][]) ? ((float[][][][])outputProto)[0] :
                (outputProto instanceof float[][][]) ? ((float[][][])outputProto) :
                null;
            if (proto == null)
                throw new IllegalStateException("未知 proto 类型: " + outputProto.getClass());

            Log.d(TAG, "pred shape: " + pred.length + "x" + pred[0].length);
            Log.d(TAG, "proto shape: " + proto.length + "x" + proto[0].length + "x" + proto[0][0].length);

            // Both arrays are plain Java copies at this point, so decoding may read them after the
            // tensors are closed below.
            List<DetectionResult> decoded = decodeOutput(pred, proto, preprocessed);
            Log.d(TAG, "最终检测到 " + decoded.size() + " 个目标");
            return decoded;
        } catch (Exception e) {
            Log.e(TAG, "检测失败", e);
        } finally {
            // Closed on every path, so a failed decode does not leak native memory.
            if (tensor != null) tensor.close();
            if (output != null) output.close();
        }
        // Reached only after the catch block has logged an exception, returning the still empty
        // list.
        return results;
    }

    /**
     * Letterboxes the bitmap: scales its longer side to inputSize, centres it on a gray square,
     * and converts it to a planar float tensor. The returned offsets and scale are what
     * decodeOutput uses to map boxes and masks back.
     */
    private PreprocessedData preprocess(Bitmap orig) throws OrtException {
        int origW = orig.getWidth();
        int origH = orig.getHeight();

        // Example: a 1280x960 image gives scale 640/1280 = 0.5, so newW = 640 and newH = 480.
        float scale = (float)inputSize / Math.max(origW, origH);
        int newW = Math.round(origW * scale);
        int newH = Math.round(origH * scale);

        Bitmap scaled = Bitmap.createScaledBitmap(orig, newW, newH, true);
        Bitmap padded = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        // Gray 114 fills the padding bands that the scaled image does not cover.
        canvas.drawColor(Color.rgb(114, 114, 114));
        // Continuing the example, padLeft = (640 - 640) / 2 = 0 and padTop = (640 - 480) / 2 = 80;
        // odd leftovers round down, putting the extra row or column at the bottom or right.
        int padLeft = (inputSize - newW) / 2;
        int padTop = (inputSize - newH) / 2;
        canvas.drawBitmap(scaled, padLeft, padTop, null);
        // The scaled copy is no longer needed once drawn; the padded bitmap is recycled after its
        // pixels are read.
        scaled.recycle();

        int[] pixels = new int[inputSize * inputSize];
        padded.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);

        // Planar layout: three consecutive planes of hw values each, matching the 1 x 3 x H x W
        // tensor shape built below.
        float[] input = new float[inputSize * 3 * inputSize];
        int hw = inputSize * inputSize;
        for (int i = 0; i < hw; i++) {
            int p = pixels[i];
            // Android pixel ints are ARGB, so the first plane receives the lowest byte (blue), the
            // second green and the third red, each scaled to 0-1.
            input[i]              = ((p >> 0)  & 0xFF) / 255f;
            input[i + hw]         = ((p >> 8)  & 0xFF) / 255f;
            input[i + 2 * hw]     = ((p >> 16) & 0xFF) / 255f;
        }
        padded.recycle();

        long[] shape = {1, 3, inputSize, inputSize};
        // The tensor wraps the input array directly; detect closes it after the run.
        OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), shape);

        PreprocessedData result = new PreprocessedData();
        result.tensor = tensor;
        result.padLeft = padLeft;
        result.padTop = padTop;
        result.scale = scale;
        result.origW = origW;
        result.origH = origH;
        return result;
    }

    /**
     * Turns raw predictions into results in three stages: keep anchors whose best class score
     * reaches confThreshold, run greedy class-agnostic suppression in letterbox coordinates, then
     * map survivors to source pixels and build each mask.
     */
    private List<DetectionResult> decodeOutput(float[][] pred, float[][][] proto, PreprocessedData prep) {
        int numAnchors = pred[0].length;
        List<BoxCandidate> candidates = new ArrayList<>();

        for (int idx = 0; idx < numAnchors; idx++) {
            float cx = pred[0][idx];
            float cy = pred[1][idx];
            float w = pred[2][idx];
            float h = pred[3][idx];

            // Starting at 0 means an anchor whose scores are all non-positive gets class 0 with
            // confidence 0, which the threshold check always rejects because setThresholds admits
            // only positive values.
            float maxConf = 0;
            int maxCls = 0;
            for (int c = 0; c < NUM_CLASSES; c++) {
                float conf = pred[4 + c][idx];
                if (conf > maxConf) {
                    maxConf = conf;
                    maxCls = c;
                }
            }

            // Scores exactly equal to confThreshold are kept; only strictly lower ones are
            // skipped.
            if (maxConf < confThreshold) continue;

            // Centre-size to corners, still in letterbox pixels: cx = 320, w = 100 gives left 270
            // and right 370.
            float left = cx - w / 2f;
            float top = cy - h / 2f;
            float right = cx + w / 2f;
            float bottom = cy + h / 2f;

            BoxCandidate bc = new BoxCandidate();
            bc.rect640 = new RectF(left, top, right, bottom);
            bc.confidence = maxConf;
            bc.classId = maxCls;

            // The anchor's coefficients are copied out so the candidate keeps them after pred is
            // dropped; generateMask combines them with the prototype planes.
            float[] coeffs = new float[MASK_DIM];
            for (int m = 0; m < MASK_DIM; m++) {
                coeffs[m] = pred[4 + NUM_CLASSES + m][idx];
            }
            bc.maskCoefs = coeffs;

            candidates.add(bc);
        }

        Log.d(TAG, "置信度过滤后剩余候选框: " + candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            BoxCandidate c = candidates.get(i);
            Log.d(TAG, String.format("  [候选#%d] class=%d conf=%.4f rect640=[%.1f,%.1f,%.1f,%.1f]",
                i, c.classId, c.confidence, c.rect640.left, c.rect640.top, c.rect640.right, c.rect640.bottom));
        }

        // NMS
        candidates.sort((a, b) -> Float.compare(b.confidence, a.confidence));
        // Candidates are now in descending confidence order; each unsuppressed one is kept and
        // suppresses every later box that overlaps it too much, whatever its class.
        List<BoxCandidate> nmsResults = new ArrayList<>();
        boolean[] suppressed = new boolean[candidates.size()];

        for (int i = 0; i < candidates.size(); i++) {
            if (suppressed[i]) continue;
            BoxCandidate cand = candidates.get(i);
            nmsResults.add(cand);

            for (int j = i + 1; j < candidates.size(); j++) {
                if (suppressed[j]) continue;
                BoxCandidate other = candidates.get(j);
                float ix1 = Math.max(cand.rect640.left, other.rect640.left);
                float iy1 = Math.max(cand.rect640.top, other.rect640.top);
                float ix2 = Math.min(cand.rect640.right, other.rect640.right);
                float iy2 = Math.min(cand.rect640.bottom, other.rect640.bottom);
                // Boxes that only touch or do not meet have no intersection and are never
                // suppressed.
                if (ix1 < ix2 && iy1 < iy2) {
                    float interArea = (ix2 - ix1) * (iy2 - iy1);
                    float unionArea = cand.rect640.width() * cand.rect640.height()
                            + other.rect640.width() * other.rect640.height() - interArea;
                    // Example: two 100x100 boxes offset by 20 px horizontally share 80x100 = 8000,
                    // union 20000 - 8000 = 12000, IoU 0.667, which exceeds 0.60 and suppresses the
                    // lower-scoring box.
                    if (interArea / unionArea > iouThreshold) {
                        suppressed[j] = true;
                    }
                }
            }
        }

        // 限制最大检测数量
        if (nmsResults.size() > maxDetections) {
            // subList returns a view of the first maxDetections entries, which are the
            // highest-confidence survivors because of the earlier sort.
            nmsResults = nmsResults.subList(0, maxDetections);
        }

        Log.d(TAG, "NMS 后剩余框: " + nmsResults.size());
        for (int i = 0; i < nmsResults.size(); i++) {
            BoxCandidate c = nmsResults.get(i);
            // Class id 0 is labelled gestational_sac and every other id fetus, the same mapping
            // used in the JSON output.
            String cls = c.classId==0 ? "gestational_sac" : "fetus";
            Log.d(TAG, String.format("  [NMS#%d] class=%d(%s) conf=%.4f rect640=[%.1f,%.1f,%.1f,%.1f]",
                i, c.classId, cls, c.confidence, c.rect640.left, c.rect640.top, c.rect640.right, c.rect640.bottom));
        }

        // Flattened once here so every kept box reuses the same proto planes instead of reshaping
        // per box.
        float[][] protoFlat = reshapeProto(proto);

        List<DetectionResult> results = new ArrayList<>();
        int offX = prep.padLeft;
        int offY = prep.padTop;
        float scale = prep.scale;
        int origW = prep.origW;
        int origH = prep.origH;

        for (BoxCandidate cand : nmsResults) {
            DetectionResult res = new DetectionResult();
            res.classId = cand.classId;
            res.confidence = cand.confidence;

            // Undo the letterbox: subtract the padding offset, then divide by scale. Example with
            // scale 0.5 and offY 80: letterbox left 270 becomes 540, and top 200 becomes (200 -
            // 80) / 0.5 = 240.
            float left = cand.rect640.left;
            float top = cand.rect640.top;
            float right = cand.rect640.right;
            float bottom = cand.rect640.bottom;

            // 映射：先减去padding偏移，再除以scale
            // padding后图像尺寸为640x640，有效区域从(offX, offY)到(offX+scaledW, offY+scaledH)
            // 所以mask裁剪时要加上 offY 和 offX
            left = (left - offX) / scale;
            top = (top - offY) / scale;
            right = (right - offX) / scale;
            bottom = (bottom - offY) / scale;

            // 确保坐标在原图范围内
            left = Math.max(0, Math.min(origW, left));
            top = Math.max(0, Math.min(origH, top));
            right = Math.max(0, Math.min(origW, right));
            bottom = Math.max(0, Math.min(origH, bottom));

            // The rect holds clamped coordinates, so a box reaching into the padding band is cut
            // to the image edge, and a box wholly inside padding collapses to zero width or
            // height.
            res.rect = new RectF(left, top, right, bottom);

            // The mask covers the whole source image, not just the box, so it is origH by origW
            // regardless of the box size.
            res.mask = generateMask(cand.maskCoefs, protoFlat, offY, offX, scale, origH, origW);

            results.add(res);

            String cls = res.classId==0 ? "gestational_sac" : "fetus";
            Log.d(TAG, String.format("  [最终#%d] class=%d(%s) conf=%.4f rectOrig=[%.1f,%.1f,%.1f,%.1f] (origW=%d origH=%d)",
                results.size()-1, res.classId, cls, res.confidence, res.rect.left, res.rect.top, res.rect.right, res.rect.bottom, origW, origH));
        }

        return results;
    }

    /**
     * Flattens each channel in row-major order, so element y * w + x of a plane is pixel (x, y);
     * generateMask relies on this index order.
     */
    private float[][] reshapeProto(float[][][] proto) {
        int channels = proto.length;
        int h = proto[0].length;
        int w = proto[0][0].length;
        float[][] flat = new float[channels][h * w];
        for (int c = 0; c < channels; c++) {
            int idx = 0;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    flat[c][idx++] = proto[c][i][j];
                }
            }
        }
        return flat;
    }

    /**
     * Builds one box's mask at source resolution: combine prototypes with the coefficients and
     * squash to 0-1, bilinearly upsample from proto size to the letterbox, cut away the padding,
     * and bilinearly resample to origW by origH.
     */
    private float[][] generateMask(float[] coeffs, float[][] protoFlat, int padTop, int padLeft, float scale, int origH, int origW) {
        // Each proto pixel is the dot product of the 32 coefficients with that pixel's 32
        // prototype values, passed through sigmoid so the mask holds probabilities.
        float[] maskAtProto = new float[PROTO_H * PROTO_W];
        for (int i = 0; i < maskAtProto.length; i++) {
            float val = 0;
            for (int m = 0; m < MASK_DIM; m++) {
                val += coeffs[m] * protoFlat[m][i];
            }
            maskAtProto[i] = sigmoid(val);
        }

        float[][] maskAtProto2D = new float[PROTO_H][PROTO_W];
        for (int y = 0; y < PROTO_H; y++) {
            for (int x = 0; x < PROTO_W; x++) {
                maskAtProto2D[y][x] = maskAtProto[y * PROTO_W + x];
            }
        }

        // 1. 上采样到640x640（按letterbox空间）
        int outH = inputSize;
        int outW = inputSize;
        float[][] upsampled = new float[outH][outW];
        // With a 160 proto and 640 input both factors are 0.25, so each proto cell spans four
        // letterbox pixels.
        float fx = PROTO_W / (float)inputSize;
        float fy = PROTO_H / (float)inputSize;

        // Example: x = 3 maps to srcX = 0.75, so x0 = 0, x1 = 1, dx = 0.75, and the output weights
        // column 1 three times as much as column 0.
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                float srcX = x * fx;
                float srcY = y * fy;
                int x0 = (int)srcX;
                int y0 = (int)srcY;
                // Neighbours past the last row or column are clamped to it, so the bottom and
                // right edges repeat their final value.
                int x1 = Math.min(x0 + 1, PROTO_W - 1);
                int y1 = Math.min(y0 + 1, PROTO_H - 1);
                float dx = srcX - x0;
                float dy = srcY - y0;
                upsampled[y][x] = maskAtProto2D[y0][x0] * (1-dy) * (1-dx)
                        + maskAtProto2D[y0][x1] * (1-dy) * dx
                        + maskAtProto2D[y1][x0] * dy * (1-dx)
                        + maskAtProto2D[y1][x1] * dy * dx;
            }
        }

        // 2. 裁剪掉padding区域，只保留实际内容
        int contentH = inputSize - padTop * 2;
        // The content size is taken as inputSize minus twice each padding: padTop 80 gives
        // contentH 640 - 160 = 480, the scaled image height from the preprocess example.
        int contentW = inputSize - padLeft * 2;
        // A non-positive content size yields an all-zero mask of the right shape, so later contour
        // extraction finds no foreground instead of failing.
        if (contentH <= 0 || contentW <= 0) {
            Log.e(TAG, "裁剪区域无效: cropH=" + contentH + ", cropW=" + contentW);
            return new float[origH][origW];
        }
        // Copies the letterbox window starting at the padding offset, leaving only the area that
        // held real image pixels.
        float[][] cropped = new float[contentH][contentW];
        for (int y = 0; y < contentH; y++) {
            for (int x = 0; x < contentW; x++) {
                cropped[y][x] = upsampled[y + padTop][x + padLeft];
            }
        }

        // 3. 从裁剪后的区域插值到原图尺寸
        float[][] origMask = new float[origH][origW];
        // Example: content 640x480 to a 1280x960 image gives scaleX = scaleY = 0.5, so each source
        // pixel samples halfway between content pixels.
        float scaleX = contentW / (float)origW;
        float scaleY = contentH / (float)origH;
        for (int y = 0; y < origH; y++) {
            for (int x = 0; x < origW; x++) {
                float srcX = x * scaleX;
                float srcY = y * scaleY;
                int x0 = (int)srcX;
                int y0 = (int)srcY;
                int x1 = Math.min(x0 + 1, contentW - 1);
                int y1 = Math.min(y0 + 1, contentH - 1);
                float dx = srcX - x0;
                float dy = srcY - y0;
                // Same bilinear weighting as the upsample step, with neighbours clamped to the
                // last content row and column.
                origMask[y][x] = cropped[y0][x0] * (1-dy) * (1-dx)
                        + cropped[y0][x1] * (1-dy) * dx
                        + cropped[y1][x0] * dy * (1-dx)
                        + cropped[y1][x1] * dy * dx;
            }
        }

        return origMask;
    }

    /**
     * Counts values strictly greater than thr.
     */
    private int countAbove(float[] val, float thr) {
        int cnt = 0;
        for (float v : val) if (v > thr) cnt++;
        return cnt;
    }

    /**
     * Logistic function 1 / (1 + e^-x), mapping any logit into 0-1; 0 maps to 0.5.
     */
    private float sigmoid(float x) {
        return 1f / ((float)Math.exp(-x) + 1f);
    }

    /**
     * Closes the session and environment, ignoring any errors, and clears the singleton; init must
     * run again on a new instance before detection works.
     */
    public void release() {
        try { if (session != null) session.close(); } catch (Exception e) {}
        try { if (env != null) env.close(); } catch (Exception e) {}
        instance = null;
    }

    /**
     * One detection in source-image pixels; mask is indexed [y][x] with probabilities in 0-1.
     */
    public static class DetectionResult {
        public int classId;
        public float confidence;
        public RectF rect;
        public float[][] mask;
    }

    /**
     * A detection still in letterbox coordinates, with the mask coefficients needed to build its
     * mask after suppression.
     */
    private static class BoxCandidate {
        int classId;
        float confidence;
        RectF rect640;
        float[] maskCoefs;
    }

    /**
     * Carries the input tensor plus the letterbox geometry that decodeOutput needs to map results
     * back to the source image.
     */
    private static class PreprocessedData {
        OnnxTensor tensor;
        int padLeft;
        int padTop;
        float scale;
        int origW;
        int origH;
    }

    // ==================== JNI 接口 ====================

    /**
     * 初始化检测模块（JNI接口）
     * @param context 上下文
     * @param modelName 模型文件名
     * @return 初始化是否成功
     */
    public boolean initDetection(Context context, String modelName) {
        Log.d(TAG, "[JNI接口] initDetection 被调用, model=" + modelName);
        // Initialises the shared singleton, not necessarily this object, so calling it on any
        // instance prepares every later detect call.
        boolean result = getInstance().init(context, modelName);
        Log.d(TAG, "[JNI接口] initDetection 结果: " + result);
        return result;
    }

    /**
     * 执行检测并获取结果（JNI接口）
     * 有测试图片时调用detect()进行检测，否则返回模拟数据
     * @param context 上下文
     * @return JSON格式的检测结果字符串
     */
    public String detectAndGetResults(Context context) {
        Log.d(TAG, "[JNI接口] detectAndGetResults 被调用");

        try {
            Bitmap testBitmap = null;
            // Reported sizes used only when the asset cannot be read and mock results are
            // returned.
            int origW = 1280;
            int origH = 960;

            // 尝试加载测试图片
            try {
                // Any failure while opening or decoding this asset is caught and only logged,
                // switching the method to mock data.
                InputStream is = context.getAssets().open("aaa.png");
                testBitmap = BitmapFactory.decodeStream(is);
                is.close();
                origW = testBitmap.getWidth();
                origH = testBitmap.getHeight();
                Log.d(TAG, "[JNI接口] 测试图片加载成功, 尺寸: " + origW + "x" + origH);
            } catch (Exception e) {
                Log.w(TAG, "[JNI接口] 无法加载测试图片, 将使用模拟数据: " + e.getMessage());
            }

            List<DetectionResult> results;

            // 如果有真实图片，调用真实的检测方法
            if (testBitmap != null) {
                // The asset bitmap is passed to detect, which reads but does not recycle it.
                results = getInstance().detect(testBitmap);
                Log.d(TAG, "[JNI接口] 实际检测完成, 检测到 " + results.size() + " 个目标");
            } else {
                // 没有图片时才返回模拟数据
                results = generateMockResults();
                Log.d(TAG, "[JNI接口] 使用模拟数据, 生成 " + results.size() + " 个模拟目标");
            }

            // 构建JSON结果
            JSONObject resultJson = new JSONObject();
            // JSON shape: origW and origH, then a detections array whose entries hold classId,
            // confidence, label, a rect object and a contour array of {x, y} points.
            resultJson.put("origW", origW);
            resultJson.put("origH", origH);
            JSONArray detectionsArray = new JSONArray();

            for (DetectionResult det : results) {
                JSONObject detObj = new JSONObject();
                detObj.put("classId", det.classId);
                detObj.put("confidence", det.confidence);
                detObj.put("label", det.classId == 0 ? "gestational_sac" : "fetus");

                JSONObject rectObj = new JSONObject();
                rectObj.put("left", det.rect.left);
                rectObj.put("top", det.rect.top);
                rectObj.put("right", det.rect.right);
                rectObj.put("bottom", det.rect.bottom);
                detObj.put("rect", rectObj);

                // 提取真实mask边界点
                JSONArray contourArray = (det.classId == 0)
                        ? extractOuterContour(det.mask, det.rect)
                        : extractContourPoints(det.mask, det.rect);
                // Class 0 gets a convex hull of its mask boundary; every other class gets the raw
                // boundary samples ordered by angle. Either may be an empty array.
                detObj.put("contour", contourArray);

                detectionsArray.put(detObj);
            }

            resultJson.put("detections", detectionsArray);

            String finalResult = resultJson.toString();
            Log.d(TAG, "[JNI接口] 检测完成, 结果JSON: " + finalResult);
            Log.d(TAG, "[JNI接口] 原始图片尺寸: " + origW + "x" + origH);
            for (DetectionResult det : results) {
                Log.d(TAG, "[JNI接口] 返回结果: class=" + det.classId + ", rect=[" + det.rect.left + "," + det.rect.top + "," + det.rect.right + "," + det.rect.bottom + "]");
            }
            return finalResult;

        } catch (Exception e) {
            Log.e(TAG, "[JNI接口] detectAndGetResults 失败", e);
            // Failure is signalled by the four-character string "null", not a Java null, so native
            // callers must compare text.
            return "null";
        }
    }

    /**
     * 从像素数据执行检测并获取结果（JNI接口）
     * @param width 图片宽度
     * @param height 图片高度
     * @param pixelsArgb8888 ARGB8888 格式像素数组，长度应为 width * height
     * @return JSON格式的检测结果字符串，失败返回 "null"
     */
    public String detectIntPixelsAndGetResults(int width, int height, int[] pixelsArgb8888) {
        Log.d(TAG, "[JNI接口] detectIntPixelsAndGetResults 被调用, w=" + width + " h=" + height +
                " len=" + (pixelsArgb8888 == null ? -1 : pixelsArgb8888.length));
        // Rejects non-positive sizes, a null array, or a pixel count different from width times
        // height, before any bitmap is allocated.
        if (width <= 0 || height <= 0 || pixelsArgb8888 == null || pixelsArgb8888.length != width * height) {
            Log.w(TAG, "[JNI接口] detectIntPixelsAndGetResults 参数非法");
            return "null";
        }
        Bitmap bitmap = null;
        try {
            // Builds a bitmap from ARGB ints, which detect then letterboxes like any other image.
            bitmap = Bitmap.createBitmap(pixelsArgb8888, width, height, Bitmap.Config.ARGB_8888);
            List<DetectionResult> results = getInstance().detect(bitmap);
            Log.d(TAG, "[JNI接口] detectIntPixelsAndGetResults 检测完成, 数量=" + results.size());

            // JSON 构建逻辑与 detectAndGetResults 相同
            JSONObject resultJson = new JSONObject();
            resultJson.put("origW", width);
            resultJson.put("origH", height);
            JSONArray detectionsArray = new JSONArray();
            for (DetectionResult det : results) {
                JSONObject detObj = new JSONObject();
                detObj.put("classId", det.classId);
                detObj.put("confidence", det.confidence);
                detObj.put("label", det.classId == 0 ? "gestational_sac" : "fetus");

                JSONObject rectObj = new JSONObject();
                rectObj.put("left", det.rect.left);
                rectObj.put("top", det.rect.top);
                rectObj.put("right", det.rect.right);
                rectObj.put("bottom", det.rect.bottom);
                detObj.put("rect", rectObj);

                JSONArray contourArray = (det.classId == 0)
                        ? extractOuterContour(det.mask, det.rect)
                        : extractContourPoints(det.mask, det.rect);
                detObj.put("contour", contourArray);

                detectionsArray.put(detObj);
            }
            resultJson.put("detections", detectionsArray);
            return resultJson.toString();
        } catch (Throwable t) {
            Log.e(TAG, "[JNI接口] detectIntPixelsAndGetResults 失败", t);
            return "null";
        } finally {
            // The temporary bitmap is recycled on every path; errors from recycling are ignored so
            // they cannot replace the method's result.
            if (bitmap != null) try { bitmap.recycle(); } catch (Throwable ignore) {}
        }
    }

    /**
     * 从字节数据执行检测并获取结果（JNI接口）
     * @param width 图片宽度
     * @param height 图片高度
     * @param rgba8888 RGBA8888 格式字节数组，长度应为 width * height * 4
     * @return JSON格式的检测结果字符串，失败返回 "null"
     */
    public String detectBytesAndGetResults(int width, int height, byte[] rgba8888) {
        Log.d(TAG, "[JNI接口] detectBytesAndGetResults 被调用, w=" + width + " h=" + height +
                " len=" + (rgba8888 == null ? -1 : rgba8888.length));
        // Four bytes per pixel are required; any other length returns "null" without allocating.
        if (width <= 0 || height <= 0 || rgba8888 == null || rgba8888.length != width * height * 4) {
            Log.w(TAG, "[JNI接口] detectBytesAndGetResults 参数非法");
            return "null";
        }
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Bytes are copied into the bitmap's pixel memory in their given order, so their byte
            // order must match the in-memory layout of the ARGB_8888 config.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba8888));
            List<DetectionResult> results = getInstance().detect(bitmap);
            Log.d(TAG, "[JNI接口] detectBytesAndGetResults 检测完成, 数量=" + results.size());

            JSONObject resultJson = new JSONObject();
            resultJson.put("origW", width);
            resultJson.put("origH", height);
            JSONArray detectionsArray = new JSONArray();
            for (DetectionResult det : results) {
                JSONObject detObj = new JSONObject();
                detObj.put("classId", det.classId);
                detObj.put("confidence", det.confidence);
                detObj.put("label", det.classId == 0 ? "gestational_sac" : "fetus");

                JSONObject rectObj = new JSONObject();
                rectObj.put("left", det.rect.left);
                rectObj.put("top", det.rect.top);
                rectObj.put("right", det.rect.right);
                rectObj.put("bottom", det.rect.bottom);
                detObj.put("rect", rectObj);

                JSONArray contourArray = (det.classId == 0)
                        ? extractOuterContour(det.mask, det.rect)
                        : extractContourPoints(det.mask, det.rect);
                detObj.put("contour", contourArray);
                detectionsArray.put(detObj);
            }
            resultJson.put("detections", detectionsArray);
            return resultJson.toString();
        } catch (Throwable t) {
            Log.e(TAG, "[JNI接口] detectBytesAndGetResults 失败", t);
            return "null";
        } finally {
            if (bitmap != null) try { bitmap.recycle(); } catch (Throwable ignore) {}
        }
    }

    /**
     * 生成模拟检测结果（用于测试）
     */
    private List<DetectionResult> generateMockResults() {
        // Builds two fixed detections, one per class, without running the model. Their masks are
        // all zero, so contour extraction returns an empty array for each.
        List<DetectionResult> mockResults = new ArrayList<>();

        // 模拟第一个检测结果（妊娠囊）
        DetectionResult mock1 = new DetectionResult();
        mock1.classId = 0;
        mock1.confidence = 0.95f;
        mock1.rect = new RectF(200, 200, 400, 400);
        // 空掩码数组（全0）
        mock1.mask = new float[200][200];

        // 模拟第二个检测结果（胎儿）
        DetectionResult mock2 = new DetectionResult();
        mock2.classId = 1;
        mock2.confidence = 0.88f;
        mock2.rect = new RectF(500, 300, 700, 600);
        mock2.mask = new float[300][200];

        mockResults.add(mock1);
        mockResults.add(mock2);

        Log.d(TAG, "[模拟数据] 生成了 " + mockResults.size() + " 个模拟目标");
        return mockResults;
    }

    /**
     * 从 mask 提取 outer contour 边界点（凸包），用于 classId=0 (sac)
     * @param mask 归一化 mask [origH][origW]
     * @param rect 检测框（原图坐标）
     * @return JSONArray 格式的边界点数组 [{x,y}, ...]
     */
    private JSONArray extractOuterContour(float[][] mask, RectF rect) {
        JSONArray contour = new JSONArray();
        // A null or empty mask, or a null rect, gives an empty contour instead of an exception.
        if (mask == null || mask.length == 0 || mask[0].length == 0 || rect == null) return contour;

        try {
            int origH = mask.length;
            int origW = mask[0].length;

            // The box is cast to ints and clamped to the mask's bounds, so sampling stays inside
            // the array.
            int minX = Math.max(0, (int)rect.left);
            int minY = Math.max(0, (int)rect.top);
            int maxX = Math.min(origW - 1, (int)rect.right);
            int maxY = Math.min(origH - 1, (int)rect.bottom);

            // A box narrower or shorter than two pixels after clamping yields no contour.
            if (minX >= maxX || minY >= maxY) return contour;

            // 收集 mask 前景中的边界像素位置
            List<Point> points = new ArrayList<>();
            // Samples about 40 steps across the shorter box side: a 400x300 box gives step 300 /
            // 40 = 7, and a box under 40 pixels gives step 1.
            int step = Math.max(1, Math.min(maxX - minX, maxY - minY) / 40);
            for (int y = minY; y <= maxY; y += step) {
                for (int x = minX; x <= maxX; x += step) {
                    // Foreground is any value above 0.5. A pixel counts as an edge if it lies on
                    // the box border or has a 4-neighbour at or below 0.5; the border test comes
                    // first, so neighbour reads never leave the box.
                    if (mask[y][x] > 0.5f) {
                        // 检查是否为边界点（至少一个邻居为 0）
                        boolean isEdge = (y == minY || y == maxY || x == minX || x == maxX) ||
                                mask[y-1][x] <= 0.5f || mask[y+1][x] <= 0.5f ||
                                mask[y][x-1] <= 0.5f || mask[y][x+1] <= 0.5f;
                        if (isEdge) {
                            points.add(new Point(x, y));
                        }
                    }
                }
            }

            // Fewer than four edge samples cannot describe a useful outline, so an empty contour
            // is returned.
            if (points.size() < 4) return contour;

            // 计算凸包
            List<Point> hull = convexHull(points);
            // A hull with under four vertices, such as when samples lie on a line or triangle,
            // also gives an empty contour.
            if (hull.size() < 4) return contour;

            // 顺时针排序
            List<Point> sortedHull = sortPointsClockwise(hull);

            // Points are written as integer pixel coordinates in source-image space.
            for (Point pt : sortedHull) {
                JSONObject pointObj = new JSONObject();
                pointObj.put("x", pt.x);
                pointObj.put("y", pt.y);
                contour.put(pointObj);
            }

            Log.d(TAG, "[外轮廓提取] 检测框[" + minX + "," + minY + "," + maxX + "," + maxY + "] 提取了 " + contour.length() + " 个凸包点");
        } catch (JSONException e) {
            Log.e(TAG, "[外轮廓提取] JSON构建失败", e);
        }
        return contour;
    }

    /**
     * 计算凸包（Graham Scan）
     */
    private List<Point> convexHull(List<Point> points) {
        // Graham scan over integer points; it reorders the given list in place. The start point
        // has the smallest y, ties broken by smallest x, so every other point lies at or below it
        // and has an angle between 0 and pi.
        if (points.size() <= 1) return points;

        // 找到 y 最小（并列时 x 最小）的点作为起点
        Point start = points.get(0);
        for (Point p : points) {
            if (p.y < start.y || (p.y == start.y && p.x < start.x)) {
                start = p;
            }
        }
        // Copied into a final local so the sorting lambda can capture it.
        final Point startPoint = start;

        // 按到起点的极角排序
        Collections.sort(points, (p1, p2) -> {
            double angle1 = Math.atan2(p1.y - startPoint.y, p1.x - startPoint.x);
            double angle2 = Math.atan2(p2.y - startPoint.y, p2.x - startPoint.x);
            return Double.compare(angle1, angle2);
        });

        // Graham Scan
        Stack<Point> hull = new Stack<>();
        // The scan is seeded with the first two points after sorting by angle from the start
        // point.
        hull.push(points.get(0));
        hull.push(points.get(1));

        // For each new point, popped vertices that do not make a strictly positive turn are
        // discarded, which also drops collinear points.
        for (int i = 2; i < points.size(); i++) {
            Point top = hull.pop();
            while (!hull.isEmpty() && crossProduct(hull.peek(), top, points.get(i)) <= 0) {
                top = hull.pop();
            }
            hull.push(top);
            hull.push(points.get(i));
        }

        // The stack's bottom-to-top order becomes the hull's vertex order.
        return new ArrayList<>(hull);
    }

    /**
     * 计算三点的叉积
     */
    private int crossProduct(Point o, Point a, Point b) {
        // Z component of (a - o) x (b - o): positive for a counter-clockwise turn in standard
        // axes, zero when the points are collinear.
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /**
     * 从 mask 中提取真实的边界点（轮廓）
     * @param mask 归一化 mask [origH][origW]
     * @param rect 检测框（原图坐标），用于限定提取范围
     * @return JSONArray 格式的边界点数组 [{x,y}, ...]
     */
    private JSONArray extractContourPoints(float[][] mask, RectF rect) {
        // Same sampling and edge test as extractOuterContour but about 30 steps across the shorter
        // box side, and with no hull step, so concave outlines are kept.
        JSONArray contour = new JSONArray();
        if (mask == null || mask.length == 0 || mask[0].length == 0 || rect == null) return contour;

        try {
            int origH = mask.length;
            int origW = mask[0].length;

            // 限定检测范围在 rect 内（防止越界）
            int minX = Math.max(0, (int)rect.left);
            int minY = Math.max(0, (int)rect.top);
            int maxX = Math.min(origW - 1, (int)rect.right);
            int maxY = Math.min(origH - 1, (int)rect.bottom);

            if (minX >= maxX || minY >= maxY) {
                Log.d(TAG, "[轮廓提取] 检测框无效: [" + minX + "," + minY + "," + maxX + "," + maxY + "]");
                return contour;
            }

            List<Point> edgePoints = new ArrayList<>();
            // Example: a 300x600 box gives skip 300 / 30 = 10, sampling every tenth pixel in both
            // directions.
            int skip = Math.max(1, Math.min(maxX - minX, maxY - minY) / 30);

            for (int y = minY; y <= maxY; y += skip) {
                for (int x = minX; x <= maxX; x += skip) {
                    if (mask[y][x] > 0.5f) {
                        // 检查是否为边界点（至少一个邻居为 0）
                        boolean isEdge = (y == minY || y == maxY) || (x == minX || x == maxX) ||
                                mask[y-1][x] <= 0.5f || mask[y+1][x] <= 0.5f ||
                                mask[y][x-1] <= 0.5f || mask[y][x+1] <= 0.5f;
                        if (isEdge) edgePoints.add(new Point(x, y));
                    }
                }
            }

            // Fewer than four edge samples yields an empty contour, logged and skipped.
            if (edgePoints.size() < 4) {
                Log.d(TAG, "[轮廓提取] 边界点太少 (" + edgePoints.size() + "), 跳过");
                return contour;
            }

            // 按照顺时针顺序排序
            List<Point> sortedPoints = sortPointsClockwise(edgePoints);

            // Points are emitted in the angle order produced just above.
            for (Point pt : sortedPoints) {
                JSONObject pointObj = new JSONObject();
                pointObj.put("x", pt.x);
                pointObj.put("y", pt.y);
                contour.put(pointObj);
            }

            Log.d(TAG, "[轮廓提取] 检测框[" + minX + "," + minY + "," + maxX + "," + maxY + "] 提取了 " + contour.length() + " 个轮廓点");
        } catch (JSONException e) {
            Log.e(TAG, "[轮廓提取] JSON构建失败", e);
        }
        return contour;
    }

    /**
     * 计算点周围 radius 范围内超过 threshold 的前景像素数量
     */
    private int countForegroundNeighbors(float[][] mask, int x, int y, float threshold, int radius) {
        // Counts pixels in a (2 * radius + 1) square around (x, y), excluding the centre, whose
        // values exceed threshold; cells outside the mask are ignored, so radius 1 gives at most
        // 8.
        int origH = mask.length;
        int origW = mask[0].length;
        int count = 0;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && nx < origW && ny >= 0 && ny < origH && mask[ny][nx] > threshold) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 将边界点按绕中心点的角度排序
     */
    private List<Point> sortPointsClockwise(List<Point> points) {
        // 计算中心点
        int sumX = 0, sumY = 0;
        // Centroid of all points, used as the pivot for sorting by angle.
        for (Point p : points) {
            sumX += p.x;
            sumY += p.y;
        }

        // 按角度排序
        final float centerX = (float) sumX / points.size();
        final float centerY = (float) sumY / points.size();
        // Sorts by atan2 around the centroid from -pi to pi. With image y growing downward, rising
        // angle runs clockwise on screen, starting from the left side.
        Collections.sort(points, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                double angle1 = Math.atan2(p1.y - centerY, p1.x - centerX);
                double angle2 = Math.atan2(p2.y - centerY, p2.x - centerX);
                return Double.compare(angle1, angle2);
            }
        });

        // Returns the same list instance it was given, now reordered.
        return points;
    }

    /**
     * Integer pixel coordinates in source-image space, used by both contour extractors and the
     * hull.
     */
    private static class Point {
        int x, y;
        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
