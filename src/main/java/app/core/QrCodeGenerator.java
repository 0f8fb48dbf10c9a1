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
            // Ids of seven or more characters keep the first six, so "ABCDEFG" becomes "ABCDEF".
            // Shorter ids are kept as they are.
            if (activity.sessionId.length() >= 7) {
                activity.sessionId = activity.sessionId.substring(0, 6);
            }
            // The encoded payload is "sessionId,hostMobile", rendered at 512 x 512.
            com.google.zxing.common.BitMatrix bitMatrix = writer.encode(
                    AppUtils.toBase64(activity.sessionId + "," + activity.hostMobile),
                    com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            activity.faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    activity.faceBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // The file name is the md5 of hostMobile + "_qr", so each mobile number keeps one
            // file.
            AppUtils.savePng(activity, activity.faceBitmap,
                    app.core.ui.AppUtils.getInstance().md5(activity.hostMobile + "_qr"));
        } catch (Exception e) {
            // Failures are only logged, and faceBitmap may be left unset.
            new LogWriter(QrCodeGenerator.class + "," + e, activity);
        }
    }
}
