package wyse.cis.visi;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import c.d.a.f_2;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.core.AppHelper;
import app.core.ui.AppManager;

/**
 * The scanner is built only when AppManager reports a network. Otherwise no layout is set and
 * captureManager and barcodeView stay null, which every callback below checks.
 */
public class QrCaptureActivity extends Activity {

    public f_2 captureManager;
    public DecoratedBarcodeView barcodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the camera preview out of screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if(!AppManager.getInstance().hasNetwork){
            new AppHelper().isNetworkConnected(QrCaptureActivity.this);
        }
        else {
            barcodeView = initBarcodeView();

            captureManager = new f_2(this, barcodeView);
            captureManager.a(getIntent(), savedInstanceState);
            captureManager.b_4.a(captureManager.i);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scanner is not set up when there was no network in onCreate
        if (captureManager != null) {
            outState.putInt("SAVED_ORIENTATION_LOCK", captureManager.c_4);
        }

    }

    public DecoratedBarcodeView initBarcodeView() {
        setContentView(R.layout.capture_activity);
        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (captureManager != null) {
            captureManager.b();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // barcodeView gets key events first; the default handling runs only if it does not consume
        // them.
        return (barcodeView != null && barcodeView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {

        super.onPause();
        if (captureManager != null) {
            captureManager.c();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (captureManager != null) {
            captureManager.a(requestCode, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (captureManager != null) {
            captureManager.d();
        }
    }




}
