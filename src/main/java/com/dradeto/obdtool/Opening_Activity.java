/*
 * Splash screen that gates start-up on runtime permissions. After creation it checks the four
 * location and storage permissions on API 23 and up, asking for them with code 101 if any is
 * missing. Once the check passes, or the result handler lets it through, RunAPP initialises the
 * engine variable controller. It then opens the main screen after 1000 ms and finishes itself.
 */
package com.dradeto.obdtool;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.dradeto.obdtool.communication.EngVariableController;

public class Opening_Activity extends Activity {

    private ImageView _openingImgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_layout);
        _openingImgView = findViewById(R.id.image_opening);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // RunAPP posts its delayed start on the image view, so it is called only while that view
        // is set.
        if (_openingImgView != null)
            if (runtime_permissions()) RunAPP();
    }

    /**
     * Returns true when start-up can go on, and false after sending a request whose answer comes
     * to onRequestPermissionsResult.
     */
    private boolean runtime_permissions() {
        // The request is made only on API 23 and up, and when any of the four permissions is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);

            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 101:
                // Passed starts as true only for an empty result array.
                boolean Passed = grantResults.length == 0;
                for (int res : grantResults) {
                    if (res == PackageManager.PERMISSION_GRANTED)
                    {
                        // One granted permission (or a cancelled request, with no results) is
                        // enough to start; when every one is denied, the check runs again and
                        // asks once more.
                        Passed = true;
                        break;
                    }
                }
                // Example: with four denials Passed stays false, so the check asks again and
                // returns false, and RunAPP waits for the next result.
                if (Passed || runtime_permissions()) RunAPP();
                break;
        }
    }

    private void RunAPP() {
        EngVariableController.initial(this);
        // After a 1000 ms pause the main screen opens and this one finishes, so back does not
        // return to it.
        _openingImgView.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.showActivity(Opening_Activity.this);
                Opening_Activity.this.finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _openingImgView = null;
    }
}
