/*
 * Hosts the ZXing embedded barcode scanner. Once a network is reported, onCreate builds the
 * scanner view, wraps it in a CaptureManager configured from the launching intent and saved state,
 * and starts decoding. Every lifecycle, key and permission callback after that is handed on to the
 * manager or the view.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.core.ui.AppUtils;

/**
 * The scanner is built only when AppUtils reports a network. Otherwise no layout is set and
 * captureManager and barcodeView stay null, which every callback below checks.
 */
public class QrCaptureActivity extends Activity {

    public CaptureManager captureManager;
    public DecoratedBarcodeView barcodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the camera preview out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Reads the stored flag on the shared instance instead of probing the network here.
        if(!AppUtils.getInstance().hasNetwork){
            app.core.AppUtils.isNetworkConnected(QrCaptureActivity.this);
        }
        else {
            barcodeView = initBarcodeView();

            captureManager = new CaptureManager(this, barcodeView);
            // The intent supplies the scan options, and savedInstanceState restores state after
            // recreation. decode then starts a single scan.
            captureManager.initializeFromIntent(getIntent(), savedInstanceState);
            captureManager.decode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scanner is not set up when there was no network in onCreate
        if (captureManager != null) {
            captureManager.onSaveInstanceState(outState);
        }

    }

    /**
     * Must run before the CaptureManager is built, because the view is taken from the layout this
     * method sets.
     */
    public DecoratedBarcodeView initBarcodeView() {
        setContentView(R.layout.capture_activity);
        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The barcode view sees the key first and may consume it; only keys it declines reach the
        // default handling.
        return (barcodeView != null && barcodeView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {

        super.onPause();
        if (captureManager != null) {
            captureManager.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (captureManager != null) {
            captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (captureManager != null) {
            captureManager.onResume();
        }
    }




}
