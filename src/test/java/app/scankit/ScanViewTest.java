/*
 * Tests the ScanKitView platform view through the engine's "flutter/platform_views" channel.
 * Create passes a params map whose "camera" entry holds a PNG image. A code decoded from it comes
 * back to Dart as an onScanResult call on the "ScanKitView_<id>" channel. Scanning is checked to
 * follow the activity's resumed state and to stop once the view is disposed.
 */
package app.scankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renmedex.scanprint.DartSide;
import com.renmedex.scanprint.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {
    /**
     * Encodes the text as a 120×120 QR matrix with ZXing. Set modules are painted black and the
     * rest white in an RGB image, which is returned as PNG bytes.
     */
    private static byte[] qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Object create(DartSide dart, Object params) {
        // The view id is always 1, which is why results arrive on "ScanKitView_1" and the view is
        // found with getPlatformViewById(1).
        return dart.call("flutter/platform_views", "create", Map.of("id", 1, "viewType", "ScanKitView", "params", params), 5000);
    }

    @Test
    public void aViewShownAQrCodeSendsItsResultToDart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterEngine());
        // A successful create answers the new view's id.
        assertEquals(1, create(dart, Map.of("camera", qrCode("LABEL-42"))));
        assertNotNull(activity.getFlutterEngine().getPlatformViewsController().getPlatformViewById(1).getView());
        DartSide.Received result = dart.awaitCall(5000);
        assertEquals("ScanKitView_1", result.channel);
        assertEquals("onScanResult", result.call.method);
        // scanType is the ordinal of ZXing's BarcodeFormat.QR_CODE, and originalValue is the
        // encoded text.
        assertEquals(Map.of("originalValue", "LABEL-42", "scanType", BarcodeFormat.QR_CODE.ordinal()), result.call.arguments);
    }

    @Test
    public void creationArgumentsThatAreNotAMapFail() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The params are a plain string instead of a map, so create answers a DartSide.Error
        // carrying the factory's message.
        Object reply = create(new DartSide(activity.getFlutterEngine()), "LABEL-42");
        assertTrue(reply instanceof DartSide.Error);
        assertEquals("ScanKitViewFactory create args error!", ((DartSide.Error) reply).message);
    }

    @Test
    public void scansOnlyWhileTheActivityIsResumedAndUntilDisposed() throws Exception {
        // The activity is paused before the view exists. No result may arrive in the first 500 ms,
        // only after resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        DartSide dart = new DartSide(controller.get().getFlutterEngine());
        create(dart, Map.of("camera", qrCode("LABEL-43")));
        assertNull(dart.awaitCall(500));
        controller.resume();
        assertEquals("LABEL-43", ((Map<?, ?>) dart.awaitCall(5000).call.arguments).get("originalValue"));
        // After dispose, a fresh pause and resume must bring no result within 500 ms.
        dart.call("flutter/platform_views", "dispose", Map.of("id", 1), 5000);
        controller.pause().resume();
        assertNull(dart.awaitCall(500));
    }
}
