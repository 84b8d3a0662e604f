/*
 * Crops a series of images one after another. Each input path is shown in a HighLightView, and
 * confirming saves the crop at outputX by outputY to the output path with the same index. A
 * Handler on this activity drives the sequence: message 1 moves currentPosition on and loads the
 * next input. Message 0, sent once the last save completes, finishes with RESULT_OK. Input and
 * output lists must be present and of equal length, or no listeners are set.
 */
package com.cyvirel.photo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvirel.photo.R;
import com.cyvirel.photo.widget.HighLightView;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * 多张图片剪切的activity，逐张裁剪并保存到对应的输出路径
 */
public class PhotoCropActivity extends AppCompatActivity implements Handler.Callback {

    public final static String OUTPUT_X = "outputX";
    public final static String OUTPUT_Y = "outputY";
    public final static String INPUT_PATH = "inputPath";
    public final static String OUTPUT_PATH = "outputPath";

    private HighLightView highLightView;
    private View cancel;
    private TextView title;
    private View confirm;

    /**
     * Target width and height of each saved crop; both default to 0, and confirm throws if either
     * is not positive.
     */
    private int outputX, outputY;
    private List<String> inputPath;    //输入的文件路径List
    private List<String> outputPath;    //输出的文件路径List

    /**
     * Index of the image on screen; it starts at -1 so the first message 1 moves it to 0.
     */
    private int currentPosition = -1;
    private int imageCount = 0;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_image_crop_activity);
        cancel = findViewById(R.id.tv_crop_give_up);
        title = (TextView) findViewById(R.id.tv_crop_title);
        confirm = findViewById(R.id.tv_crop_over);
        highLightView = (HighLightView) findViewById(R.id.hlv_src);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //输出的图片宽高
            outputX = extras.getInt(OUTPUT_X, 0);
            outputY = extras.getInt(OUTPUT_Y, 0);
            //获得图片的路径列表
            inputPath = extras.getStringArrayList(INPUT_PATH);
            //获取需要保存到哪里
            outputPath = extras.getStringArrayList(OUTPUT_PATH);
        }
        // If the extras are missing or the lists differ in length, the method returns before the
        // handler and button listeners are set up, so no image loads.
        if (inputPath == null || outputPath == null || inputPath.size() != outputPath.size()) {
            return;
        }
        imageCount = inputPath.size();
        //传入需要输出的宽高
        highLightView.init(outputX, outputY);
        //初始化handler
        mHandler = new Handler(this);
        //给 view 绑定的事件
        addEvents();
        //发送message，加载第一张图片
        mHandler.sendEmptyMessage(1);
    }

    private void addEvents() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //放弃裁切，退出，回到上一个页面
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //裁切输出的大小必须大于0
                if (outputX <= 0 || outputY <= 0) {
                    throw new InvalidParameterException("图片输出宽高不能为0");
                }
                // Disabled during a save so a second tap cannot start another one; handleMessage
                // or an empty path enables it again.
                confirm.setEnabled(false);
                // Stays null if currentPosition is past the output list, and the empty check below
                // treats that like an empty path.
                String outputString = null;
                //防止数组下标越界
                if (outputPath.size() > currentPosition) {
                    //通过指针获取输出路径
                    outputString = outputPath.get(currentPosition);
                    //创建父目录，确保目录存在
                    new File(outputString).getParentFile().mkdirs();
                }
                //确定目录是否有效
                if (TextUtils.isEmpty(outputString)) {
                    confirm.setEnabled(true);
                } else {
                    File file = new File(outputString);
                    //保存文件之前，确保文件不存在
                    if (file.exists()) {
                        // An existing file at the path is deleted first, so the new crop replaces
                        // it.
                        file.delete();
                    }
                    highLightView.saveBitmap(outputString, outputX, outputY, new HighLightView.CropListener() {
                        @Override
                        public void complete() {
                            //裁切完成回调
                            if (currentPosition == inputPath.size() - 1) {
                                // After the last index the finish message is sent; otherwise
                                // message 1 loads the next image.
                                mHandler.sendEmptyMessage(0);
                            } else {
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message enables confirm again, including the one that loads the next image after a
        // save.
        confirm.setEnabled(true);
        //更新标题和图片
        int position = currentPosition + 2;
        // position is the 1-based number of the image about to load. With currentPosition -1 and 3
        // images the title reads "1/3". After the last image it exceeds imageCount and the title is left
        // unchanged.
        if (position <= imageCount) {
            title.setText("图片裁剪(" + position + "/" + imageCount + ")");
        }
        switch (msg.what) {
            case 0:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case 1:
                ++currentPosition;
                // The bounds check keeps an extra message 1 from reading past the list.
                if (currentPosition < inputPath.size()) {
                    highLightView.setBitmapPath(inputPath.get(currentPosition));
                }
                break;
        }
        // Returning false lets Handler.handleMessage run as well; the plain Handler built in
        // onCreate adds nothing there.
        return false;
    }
}
