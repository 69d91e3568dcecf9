package com.selreren.pkpass.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.selreren.pkpass.R;
import com.selreren.pkpass.utils.helper.DimensionHelper;
import com.selreren.pkpass.utils.scanner.ZXingHelper;

/**
 * The barcode of a pass full screen, from the "format" and "message" extras. Linear formats get a
 * 4:1 image and 2D codes a square one, as on the pass's front.
 */
public class QRPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_preview);
        String format = getIntent().getStringExtra("format");
        String message = getIntent().getStringExtra("message");
        int width = DimensionHelper.getScreenWidth(this);
        int height = format.contains("PDF") || format.contains("CODE") ? width / 4 : width;
        ImageView ivBarcode = (ImageView) findViewById(R.id.ivBarcode);
        ivBarcode.setImageBitmap(ZXingHelper.generate(format, message, width, height));
    }
}
