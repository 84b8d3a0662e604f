package com.cyvirel.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.cyvirel.photo.R;
import com.cyvirel.photo.widget.HighLightView;

/**
 * Crops the one image "inputPath" into "outputPath" (without one, the input is replaced), with a
 * control that turns the image a quarter. Returns RESULT_OK with "outputPath", or RESULT_CANCELED.
 */
public class RotateCropActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String INPUT_PATH = "inputPath";
    public static final String OUTPUT_PATH = "outputPath";
    /** Output size: PhotoUtils' default crop size, square. */
    private static final int SIZE = 400;

    private HighLightView highLightView;
    private String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_rotate_crop_activity);
        String inputPath = getIntent().getStringExtra(INPUT_PATH);
        outputPath = getIntent().getStringExtra(OUTPUT_PATH);
        if (TextUtils.isEmpty(outputPath)) {
            outputPath = inputPath;
        }
        highLightView = (HighLightView) findViewById(R.id.hlv_rotate);
        highLightView.init(SIZE, SIZE);
        highLightView.setBitmapPath(inputPath);
        findViewById(R.id.tv_rotate_give_up).setOnClickListener(this);
        findViewById(R.id.tv_rotate).setOnClickListener(this);
        findViewById(R.id.tv_rotate_over).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_rotate_give_up) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.tv_rotate) {
            highLightView.rotate();
        } else if (id == R.id.tv_rotate_over) {
            highLightView.saveBitmap(outputPath, SIZE, SIZE, new HighLightView.CropListener() {
                @Override
                public void complete() {
                    setResult(Activity.RESULT_OK, new Intent().putExtra(OUTPUT_PATH, outputPath));
                    finish();
                }
            });
        }
    }
}
