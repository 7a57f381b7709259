// Stand-in for the camera barcode scanner that the scan view shows: the device's camera and an outside
// scanning engine, which no registry here serves. Its view is a plain FrameLayout. Its camera sees the image
// whose file bytes are given in its options under "camera": each time the camera starts (onResume) it takes
// a frame of that image on its own thread, decodes it with ZXing and hands each barcode found to the result
// callback, from that thread. scanType is the ordinal of ZXing's BarcodeFormat (QR_CODE is 11).
package scanner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraScanner {
    public interface ResultCallback {
        void onResult(String originalValue, int scanType);
    }

    private final View view;
    private final byte[] scene;
    private volatile ResultCallback callback;
    private Thread camera;

    public CameraScanner(Context context, Map<?, ?> options) {
        view = new FrameLayout(context);
        scene = options.get("camera") instanceof byte[] ? (byte[]) options.get("camera") : null;
    }

    public View getView() {
        return view;
    }

    public void setOnResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public synchronized void onResume() {
        if (camera == null && scene != null) {
            camera = new Thread(this::scanFrame, "camera scanner");
            camera.setDaemon(true);
            camera.start();
        }
    }

    public synchronized void onPause() {
        if (camera != null) {
            camera.interrupt();
            camera = null;
        }
    }

    public void onDestroy() {
        onPause();
        callback = null;
    }

    private void scanFrame() {
        try {
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(scene));
            if (frame == null) {
                return;
            }
            int width = frame.getWidth(), height = frame.getHeight();
            int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            ResultCallback callback = this.callback;
            if (callback != null && !Thread.currentThread().isInterrupted()) {
                callback.onResult(result.getText(), result.getBarcodeFormat().ordinal());
            }
        } catch (IOException | ReaderException e) {
            // No barcode in this frame.
        }
    }
}
