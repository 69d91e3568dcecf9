package com.selreren.pkpass.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scan of a barcode for a new pass. The decoded text and format are left in the static
 * fields for CreateActivity, which reads them when it resumes.
 */
public class QRActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    public static String barcodeMessage;
    public static BarcodeFormat barcodeFormat;

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        barcodeMessage = result.getText();
        barcodeFormat = result.getBarcodeFormat();
        finish();
    }
}
