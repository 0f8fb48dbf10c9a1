/*
 * Opens the saved copy of a notification's big image when it is tapped. The file is looked up by
 * the md5 name of the image string in the same external directory that NotificationAdapter reads
 * from.
 */
package app.adapter;

import android.os.Environment;
import android.view.View;

import app.core.ui.AppUtils;

import java.io.File;

public class ViewImageClickListener implements View.OnClickListener {
        public final NotificationAdapter adapter;
        public final String fileName;

        public ViewImageClickListener(NotificationAdapter adapter, String fileName) {
            this.adapter = adapter;
            this.fileName = fileName;
        }

        @Override
        public void onClick(View v) {
            // Stays empty when the file is missing or the lookup throws; openImage is called with
            // this path either way.
            String filePath = "";
            String imgPath = app.core.ui.AppUtils.getInstance().md5(fileName);
            try {
                String ExternalStorageDirectoryPath = Environment
                        .getExternalStorageDirectory()
                        .getAbsolutePath();
                File directory = new File(ExternalStorageDirectoryPath + "/.visiagetBaseUripp");
                File file = new File(directory, imgPath);
                if (file.exists()) {
                   filePath = file.getAbsolutePath();
                }

            } catch (Exception ignored) {
            }
            AppUtils.getInstance().openImage(filePath, adapter.context);
        }
    }
