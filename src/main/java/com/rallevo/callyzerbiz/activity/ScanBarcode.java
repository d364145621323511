/*
 * Scans a code with the camera through the CodeScanner library and hands its text back to the
 * caller. onCreate finds the views and creates the scanner. onResume starts the preview when
 * camera permission is held, or requests it under code 202, and onPause releases the camera. A
 * successful decode returns the trimmed text under barcode_content with RESULT_OK, and a denied
 * permission returns RESULT_CANCELED.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.rallevo.callyzerbiz.R;

import app.call.util.BaseActivity;

public class ScanBarcode extends BaseActivity
{
    //region private variable
    private Toolbar toolbar = null;

    /**
     * Released in onPause and started again by onResume or by a tap on the scanner view.
     */
    private CodeScanner codeScanner = null;

    CodeScannerView scannerView;

    private final String logTag = ScanBarcode.class.getSimpleName();
    //endregion

    //region private method
    private void setupToolbar()
    {
        // Also looks up the scanner view that setupScanner needs, so onCreate must call this
        // method first.
        scannerView = findViewById(R.id.scanner_view);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.scan_qr_code);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    private void setupScanner()
    {
        codeScanner = new CodeScanner(this, scannerView);

        codeScanner.setDecodeCallback(new DecodeCallback()
        {
            @Override
            public void onDecoded(final Result result)
            {
                // Setting the result and finishing happen on the UI thread through runOnUiThread;
                // empty decoded text is ignored and the screen stays open.
                ScanBarcode.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (result.getText().length() > 0)
                        {
                            try
                            {
                                String tag = logTag;

                                String message = "receiveDetections: " + result.getText().trim();

                                Intent intent = new Intent();

                                intent.putExtra("barcode_content", result.getText().trim());

                                setResult(RESULT_OK, intent);

                                ScanBarcode.this.finish();
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        // Tapping the view calls startPreview again, so the user can resume scanning without
        // leaving the screen.
        scannerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                codeScanner.startPreview();
            }
        });

        codeScanner.startPreview();
    }
    //endregion

    //region overrides
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_barcode);

        setupToolbar();

        setupScanner();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (codeScanner != null) codeScanner.releaseResources();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 202 matches the camera request made in onResume. An empty result array, as when the
        // request is interrupted, leaves the screen as it is, while a denial closes it with
        // RESULT_CANCELED.
        if (requestCode == 202)
        {
            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    try
                    {
                        // Starts the preview once permission is granted, so the scanner runs
                        // with camera access.
                        if (codeScanner != null) codeScanner.startPreview();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    setResult(RESULT_CANCELED);

                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume: the preview starts again after onPause released it, and without
        // camera permission the system dialog is shown, with its answer arriving in
        // onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            if (codeScanner != null) codeScanner.startPreview();
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 202);
        }
    }
    //endregion
}
