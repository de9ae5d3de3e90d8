/*
 * Checks the QRCODE_SCAN request through the pick helper shared with PickersTest. Each call passes
 * a callback id, a request body and a script telling the simulated device what to return, then the
 * test reads the parsed answer. A decoded code answers succ with its text in result. A camera
 * frame without a code, a cancel and a denied CAMERA permission each answer their own ScanQrCode
 * code.
 */
package com.torbenix.ejoysdk.scan.base;

import static com.torbenix.ejoysdk.img.picker.PickersTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.torbenix.host.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeTest {

    @Test
    public void scanAnswersTheTextOfTheQrCodeInThePicture() throws Exception {
        GameHost.startGame();
        // ISO-8859-1, the QR code's standard byte encoding, with no charset marked
        JSONObject scanned = pick("QRCODE_SCAN", 1, "{}", "{\"device\":\"camera\",\"qr\":\"Cr\\u00e8me br\\u00fbl\\u00e9e\"}");
        assertTrue(scanned.getBoolean("succ"));
        assertEquals("Cr\u00e8me br\u00fbl\u00e9e", scanned.getString("result"));
    }

    @Test
    public void scanAnswersNoCodeCancelAndMissingPermission() throws Exception {
        GameHost.startGame();
        assertEquals(ScanQrCode.CODE_NOT_FOUND, pick("QRCODE_SCAN", 2, "{}", "{\"device\":\"camera\"}").getInt("code"));
        assertEquals(ScanQrCode.CODE_CANCEL, pick("QRCODE_SCAN", 3, "{}", "{\"device\":\"cancel\"}").getInt("code"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The device script still says cancel, yet the answer is the permission code, so the
        // permission check comes before the device is used.
        assertEquals(ScanQrCode.CODE_NO_PERMISSION, pick("QRCODE_SCAN", 4, "{}", "{\"device\":\"cancel\"}").getInt("code"));
    }
}
