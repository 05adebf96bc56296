/*
 * Checks the QR-code screen by decoding, with ZXing, the bitmap it actually shows and comparing
 * the text. With pid and name extras it shows the given name and a /p/<pid> address. With no
 * extras and a signed-in user it shows a /member/<UID> address.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyQRCodeActivityTest extends TestSupport {

    /** Reads back the code the screen shows. */
    private static String shownCode(MyQRCodeActivity a) throws Exception {
        // Assumes the image view holds a BitmapDrawable; any other drawable type throws a
        // ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels writes ARGB ints row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // decode throws when no code is found, so an unreadable image fails the test instead of
        // returning null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void providerCodeHoldsItsAddress() throws Exception {
        // The name goes in as a CharSequence extra, the same form the detail screen sends in
        // qrCodeOpensWithPidAndName.
        Intent intent = new Intent(app(), MyQRCodeActivity.class).putExtra("pid", "p103")
                .putExtra("name", (CharSequence) "便民家政");
        MyQRCodeActivity a = Robolectric.buildActivity(MyQRCodeActivity.class, intent).setup().get();
        assertEquals("便民家政", ((TextView) a.findViewById(R.id.txtQRCodeName)).getText().toString());
        assertEquals(System.getProperty("sc.host", "http://127.0.0.1:8780") + "/p/p103", shownCode(a));
    }

    @Test
    public void userCodeHoldsHomepage() throws Exception {
        // The backend must run and the user must be signed in first, because the member address is
        // built from the signed-in UID.
        TestSupport.startBackend();
        TestSupport.login();
        MyQRCodeActivity a = Robolectric.buildActivity(MyQRCodeActivity.class,
                new Intent(app(), MyQRCodeActivity.class)).setup().get();
        // No fallback is given for sc.host here, so it must already be set; otherwise the expected
        // text would start with "null".
        assertEquals(System.getProperty("sc.host") + "/member/" + UID, shownCode(a));
    }
}
