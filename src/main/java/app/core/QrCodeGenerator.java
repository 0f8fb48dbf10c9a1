/*
 * Builds the profile QR image. It clips the security code, encodes it with the host mobile through
 * the zxing QRCodeWriter, and paints the matrix into activity.qrBitmap. It then saves a PNG whose
 * name comes from md5 of the host mobile plus "_qr". The clipped securityCode and the bitmap are
 * written back to the activity, where ProfileUiUpdater reads them, so this has to finish first.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import wyse.cis.visi.ProfileActivity;

public class QrCodeGenerator implements Runnable {

    public final com.google.zxing.qrcode.QRCodeWriter writer;

    public final ProfileActivity activity;

    public QrCodeGenerator(ProfileActivity activity, com.google.zxing.qrcode.QRCodeWriter writer) {
        this.activity = activity;
        this.writer = writer;
    }

    @Override
    public void run() {
        try {
            // Codes of seven or more characters keep only their first six, so "ABCDEFG" becomes
            // "ABCDEF", and a code of six or fewer is left as is. A null code throws here and ends
            // in the catch.
            if (activity.securityCode.length() >= 7) {
                activity.securityCode = activity.securityCode.substring(0, 6);
            }
            // The encoded payload is "securityCode,hostMobile", rendered at 512 x 512.
            com.google.zxing.common.BitMatrix bitMatrix = writer.encode(
                    AppUtils.toBase64(activity.securityCode + "," + activity.hostMobile),
                    com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            activity.qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Each matrix cell becomes one pixel, black when set and white otherwise; RGB_565
            // stores no alpha, which these opaque colors do not need.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    activity.qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            AppUtils.savePng(activity, activity.qrBitmap,
                    app.core.ui.AppUtils.getInstance().md5(activity.hostMobile + "_qr"));
        } catch (Exception e) {
            // Failures are only logged, and qrBitmap may be left unset.
            new LogWriter(QrCodeGenerator.class + "," + e, activity);
        }
    }
}
