package com.cynonex.duochang.phone.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.qrcode.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Drives the scan: asks the camera for a preview frame, decodes it with zxing (the formats the
 * scanner wants), and either hands the text to the decode callback or asks for the next frame.
 * The points a decode finds are shown on the viewfinder. quit stops it.
 */
public final class CaptureHandler extends Handler {

    private static final String TAG = "CaptureHandler";

    public interface DecodeCallback {
        void onDecoded(String code);
    }

    /** What the scanner gives the handler. */
    public static class CaptureConfig {
        public CaptureQrCodeActivity activity = null;
        public Set<BarcodeFormat> formats = null;
        public String action = null;
        public CameraManager cameraManager = null;
        /** The kinds of code the caller takes (the scanner's SUPPORT_TYPES). */
        public int supportTypes = 0;
        public boolean wanBind = false;
        public DecodeCallback decodeCallback = null;
    }

    private final CaptureConfig config;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    public CaptureHandler(CaptureConfig config) {
        super(Looper.getMainLooper());
        this.config = config;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, config.formats);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                if (CaptureHandler.this.config.cameraManager.getFramingRectInPreview() != null) {
                    CaptureHandler.this.config.activity.getViewfinderView().addPossibleResultPoint(point);
                }
            }
        });
        reader.setHints(hints);
        config.cameraManager.startPreview();
        config.cameraManager.requestPreviewFrame(this, R.id.decode);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.request_preview_frame) {
            config.cameraManager.requestPreviewFrame(this, R.id.decode);
        } else if (message.what == R.id.decode) {
            String text = decode((byte[]) message.obj, message.arg1, message.arg2);
            if (text == null) {
                config.cameraManager.requestPreviewFrame(this, R.id.decode);
            } else {
                Logger.debug(TAG, "decoded " + text);
                config.cameraManager.stopPreview();
                config.decodeCallback.onDecoded(text);
            }
        }
    }

    private String decode(byte[] frame, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0,
                    width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Stops scanning: the preview stops and no frame is asked for any more. */
    public void quit() {
        running = false;
        config.cameraManager.stopPreview();
        removeMessages(R.id.decode);
        removeMessages(R.id.request_preview_frame);
    }
}
