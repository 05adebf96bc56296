/*
 * Drives the capture screen through Robolectric's fake camera. The preview surface's callbacks are
 * fired by hand, which makes the activity open its camera and start previewing. Synthetic NV21
 * frames are then pushed through the preview callback. A blank frame must leave the screen
 * running. A frame carrying an encoded address must finish it with result code 110 and that
 * address in the "result" extra.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest extends TestSupport {

    /** An NV21 preview frame of the given size: white, with the code drawn into its brightness plane. */
    private static byte[] frame(int width, int height, String text) throws Exception {
        // NV21 is a full-size brightness plane of width*height bytes followed by chroma at a
        // quarter of the resolution, so a 640x480 frame takes 640*480*3/2 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // Every byte, chroma included, is set to 255, so the brightness plane is pure white and
        // only the modules drawn below are dark. With a null text the frame holds nothing to
        // decode.
        Arrays.fill(data, (byte) 255);
        if (text != null) {
            // The code is square, so its side is the shorter frame edge. For 640x480 it covers the
            // top-left 480x480 pixels.
            int side = Math.min(width, height);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Pixel (x, y) of the brightness plane sits at y*width+x. The stride is
                        // the frame width, not the code side.
                        data[y * width + x] = 0;
                    }
                }
            }
        }
        return data;
    }

    @Test
    public void scannedCodeIsReturnedWith110() throws Exception {
        MipcaActivityCapture a = Robolectric.buildActivity(MipcaActivityCapture.class,
                new Intent(app(), MipcaActivityCapture.class)).setup().get();
        // the preview surface appears: the camera opens and starts its preview
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) a.findViewById(R.id.svCapture)).getFakeSurfaceHolder();
        // The surface is never created by the framework here, so the activity's registered
        // callbacks are called directly; this is what makes it open the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The activity's private camera field is read reflectively to reach its shadow, so
        // renaming that field breaks this test.
        Camera camera = ReflectionHelpers.getField(a, "camera");
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        // Frames are built at the preview size the camera reports, so the buffer length matches
        // what a reader of that size expects.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame with no code must decode to nothing and leave the activity running.
        shadow.invokePreviewCallback(frame(size.width, size.height, null));
        assertFalse(a.isFinishing());
        String url = System.getProperty("sc.host", "http://127.0.0.1:8780") + "/p/p103";
        shadow.invokePreviewCallback(frame(size.width, size.height, url));
        assertTrue(a.isFinishing());
        assertEquals(110, shadowOf(a).getResultCode());
        assertEquals(url, shadowOf(a).getResultIntent().getStringExtra("result"));
    }
}
