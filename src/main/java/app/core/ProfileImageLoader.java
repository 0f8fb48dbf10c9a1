/*
 * Fetches the picture at the hostFace value of the app.core.ui.AppUtils singleton through the
 * static app.core.AppUtils helpers. It then posts a UI step that reads the image back from the
 * cache instead of using the downloaded bitmap. The gray face drawable is shown when no cached
 * file exists or the cached bitmap loads as null.
 */
package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;

/**
 * Downloads the picture named by hostFace, saves it as PNG under imageName, then shows it
 * rounded on the UI thread.
 */
public class ProfileImageLoader implements Runnable {
    public final String imageName;
    public final MainActivity activity;
    public final ImageView imageView;

    @Override
    public void run() {
        // Download and save run on whichever thread calls run; only the image view work is moved
        // to the UI thread.
        Bitmap bitmap = AppUtils.downloadBitmap(app.core.ui.AppUtils.getInstance().hostFace);
        AppUtils.savePng(activity.getApplicationContext(), bitmap, imageName);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cached file decides what appears, so if this run's save left no file under
                // imageName, the placeholder is shown.
                if (AppUtils.getCachedFile(activity.getApplicationContext(), imageName) == null) {
                    imageView.setImageResource(R.drawable.ic_gray_face);

                } else {
                    try {
                        Bitmap cachedBitmap = AppUtils.loadCachedBitmap(activity.getApplicationContext(), imageName);
                        if (cachedBitmap != null) {
                            cachedBitmap = AppUtils.roundBitmap(cachedBitmap, 100);
                            imageView.setImageBitmap(cachedBitmap);
                        } else {
                            imageView.setImageResource(R.drawable.ic_gray_face);
                        }
                    } catch (Exception e) {
                       // keep the current image if the cached one cannot be shown
                    }
                }
            }
        });
    }

    public ProfileImageLoader(MainActivity activity, String name, ImageView imageView){
        this.activity = activity;
        this.imageName = name;
        this.imageView = imageView;
    }
}
