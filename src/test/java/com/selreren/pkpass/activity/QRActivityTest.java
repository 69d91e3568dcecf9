/*
 * A Robolectric test runs the full round trip from the creator form through the camera permission
 * and QRActivity back to a saved pass. QRActivity passes its result through the static fields
 * barcodeMessage and barcodeFormat, which the form reads when it resumes, so forgetTheScan clears
 * them after every test. A synthetic NV21 frame built by nv21 is fed to dm7's scanner view. decode
 * reads the QR image the form then shows, so the check is of the code itself, not of a drawable
 * id.
 */
package com.selreren.pkpass.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selreren.pkpass.R;
import com.selreren.pkpass.Waits;
import com.selreren.pkpass.utils.helper.DirectoryHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The barcode scan of the pass creator: the camera permission, dm7's scanner on Robolectric's
 * camera decoding a preview frame that holds a QR code, and the code carried back into the form.
 */
@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {

    @After
    public void forgetTheScan() {
        // The scan result lives in static fields, so without this reset a scan would leak into the
        // next test.
        QRActivity.barcodeMessage = null;
        QRActivity.barcodeFormat = null;
    }

    @Test
    public void aScannedCodeShowsInTheFormAndIsSavedWithThePass() throws Exception {
        ActivityController<CreateActivity> form = Robolectric.buildActivity(CreateActivity.class).setup();
        CreateActivity a = form.get();
        a.findViewById(R.id.rbCoupon).performClick();
        shadowOf(a).clickMenuItem(R.id.action_next);

        // Without the camera permission, tapping the code image only requests it.
        a.findViewById(R.id.ivQRcode).performClick();
        // Asking starts the system's permission screen, not the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // A denied answer shows a warning dialog and starts nothing.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Disabling this permission"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Once the permission is granted, the same tap starts QRActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.ivQRcode).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(QRActivity.class.getName(), scan.getComponent().getClassName());
        // The form is paused and stopped as it would be behind the scanner, and is restarted later
        // to pick up the result.
        form.pause().stop();

        ActivityController<QRActivity> qr = Robolectric.buildActivity(QRActivity.class, scan).setup();
        // The scanner view is the first child of the content frame.
        ZXingScannerView scanner = (ZXingScannerView)
                ((ViewGroup) qr.get().findViewById(android.R.id.content)).getChildAt(0);
        // The camera opens on dm7's thread; the preview and its view finder are laid out after.
        Waits.idleUntil(() -> scanner.getChildCount() == 2 && scanner.getChildAt(1).getWidth() > 0);
        // The camera the scanner opened is read from its private field to get the preview size and
        // to pass as the frame's source.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame goes straight to the preview callback. A decoded QR code leaves its text and
        // format in the static fields and finishes the activity.
        scanner.onPreviewFrame(nv21("COUPON-42", size.width, size.height), camera);
        Waits.idleUntil(() -> qr.get().isFinishing());
        assertEquals("COUPON-42", QRActivity.barcodeMessage);
        assertEquals(BarcodeFormat.QR_CODE, QRActivity.barcodeFormat);
        qr.pause().stop().destroy();

        form.restart().resume();
        // The form now shows an image of a QR code for the scanned text, decoded back here.
        assertEquals("COUPON-42", decode(CreateActivityTest.bitmap(a, R.id.ivQRcode)));
        CreateActivityTest.type(a, R.id.etLogoText, "Shop");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertTrue(a.isFinishing());
        File passJson = new File(CreateActivityTest.savedFolder(a), "pass.json");
        JSONObject barcode = new JSONObject(DirectoryHelper.readAllText(passJson)).getJSONObject("barcode");
        assertEquals("COUPON-42", barcode.getString("message"));
        // A scanned barcode keeps the ZXing format name QR_CODE, unlike the PKBarcodeFormatQR
        // written for a typed barcode.
        assertEquals("QR_CODE", barcode.getString("format"));

        // Create again: the new form starts without the last scan.
        ImageView code = CreateActivityTest.form(R.id.rbCoupon).findViewById(R.id.ivQRcode);
        assertEquals(R.drawable.qr_code_scan, shadowOf(code.getDrawable()).getCreatedFromResId());
    }

    /** A camera preview frame (NV21) with a big QR code of the text in its centre. */
    private static byte[] nv21(String text, int width, int height) throws Exception {
        // Worked example for a 640x480 frame: side is 240 and the buffer holds 640*480*3/2 =
        // 460800 bytes. A 240-wide code starts at left 200 and top 120.
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the VU bytes after the luma plane stay grey and only
        // the luma plane is drawn.
        Arrays.fill(frame, (byte) 128);
        // The offsets use the matrix's own size, since the writer may return a matrix larger than
        // asked.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left, cy = y - top;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Each luma byte is 0 for a dark module and 255 elsewhere, so the background and
                // quiet zone read as white.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The ARGB pixels go to ZXing's luminance source, then through a hybrid binarizer to the
        // QR reader, which throws if no code is found.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
