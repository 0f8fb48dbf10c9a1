/*
 * Caches, under imageName, the JPEG found at the address a base64 string decodes to, downloading
 * only when no such cached file exists; returns imageName on success and an empty string for empty
 * input or any exception.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageLoader {
    public final String loadImage(String base64, String imageName, Context context) {
        if (!base64.equals("")) {
            try {
                if (!AppUtils.hasCachedFile(context, imageName)) {
                    String decoded = AppUtils.base64Decode(base64).trim();
                    Bitmap bitmap = AppUtils.downloadBitmap(decoded);
                    AppUtils.saveJpeg(context, bitmap, imageName);
                }
                return imageName;
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }
}
