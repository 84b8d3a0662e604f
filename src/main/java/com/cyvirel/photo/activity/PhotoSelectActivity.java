/*
 * Lists local JPEG and PNG images in a four-column grid and returns the chosen file paths to the
 * caller as a string ArrayList under the "data" extra. The "max" extra, 1 by default, picks the
 * mode. With 1, the confirm button is hidden and tapping an item returns that single path at once.
 * With more, ImageAdapter tracks the selection and the confirm button returns its selected list.
 * Back cancels, and onDestroy clears LocalImageLoader's memory cache.
 */
package com.cyvirel.photo.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvirel.photo.R;
import com.cyvirel.photo.adapter.ImageAdapter;
import com.cyvirel.photo.common.CommonUtil;
import com.cyvirel.photo.model.PhotoModel;
import com.cyvirel.photo.utils.LocalImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择窗口的主界面
 */
public class PhotoSelectActivity extends AppCompatActivity {
    private View back;
    private View confirm;         //确定按钮
    private RecyclerView photoGridView;   //照片列表的recyclerView

    /**
     * Built once by getLocalPhotos, newest first. Item click positions index into it, since the
     * adapter receives this same list.
     */
    private List<PhotoModel> pathList;   //图片列表的信息，包括路径和选择状态
    private ImageAdapter adapter;   //图片列表的适配器
    /**
     * A value of 1 means single-tap selection; it is also the value used when the extra is absent.
     */
    private int max;              //界面最大图片选择个数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_select_image_new);
        //获取组件最大可以选择个数
        max = getIntent().getIntExtra("max", 1);
        findViews();
        initData();
        addEvents();
    }

    /**
     * 找到并且实例化各个控件
     */
    private void findViews() {
        back = findViewById(R.id.left);
        confirm = findViewById(R.id.tv_select_ok);
        photoGridView = (RecyclerView) findViewById(R.id.rv_photos);
        if (max == 1) {
            confirm.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化数据，加载列表
     */
    private void initData() {
        //获取本地相册的数据
        pathList = getLocalPhotos();
        // The same column count goes to the adapter and to the grid layout manager, so the two
        // agree.
        int columnCount = 4;
        adapter = new ImageAdapter(pathList, max, columnCount);
        photoGridView.setLayoutManager(new GridLayoutManager(this, columnCount));
        photoGridView.setAdapter(adapter);
    }

    /**
     * 绑定点击事件
     */
    private void addEvents() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PhotoModel> photoModelList = adapter.getSelectedPhotoList();
                // Nothing happens when no photo is selected, so confirm never returns an empty
                // result.
                if (photoModelList != null && photoModelList.size() > 0) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("data", toArrayList(photoModelList));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        adapter.setClickListener(new ImageAdapter.ClickListener() {
            @Override
            public void onItemClickListener(int position) {
                // In multi-select mode the item click is ignored here.
                if (max == 1) {
                    List<PhotoModel> photoModelList = new ArrayList<>();
                    photoModelList.add(pathList.get(position));
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("data", toArrayList(photoModelList));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //取消操作
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 获取本地相册的图片数据
     */
    private List<PhotoModel> getLocalPhotos() {
        List<PhotoModel> photoList = new ArrayList<>();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        // The query keeps both mime types and sorts by date_added descending, so the newest images
        // come first.
        Cursor cursor = contentResolver.query(imageUri, null,
                "mime_type=\"image/jpeg\" or mime_type=\"image/png\"",
                null, "date_added desc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // 只保留大于10KB的图片
                    int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    String size = cursor.getString(sizeIndex);
                    if (CommonUtil.string2Int(size) > 10 * 1024) {
                        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        String path = cursor.getString(dataIndex);
                        // Rows whose DATA path is null or whose file no longer exists are skipped.
                        if (path != null && new File(path).exists()) {
                            PhotoModel model = new PhotoModel();
                            model.setUrl(path);
                            model.setIsSelect(false);
                            photoList.add(model);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Closed after the loop ends; a null cursor gives an empty list.
            cursor.close();
        }
        return photoList;
    }

    /**
     * 将照片数据集合转换成照片路径列表
     */
    private ArrayList<String> toArrayList(List<PhotoModel> source) {
        // Maps each model to its URL in order; a null source gives an empty list.
        ArrayList<String> data = new ArrayList<>();
        if (source != null) {
            for (int i = 0, size = source.size(); i < size; i++) {
                data.add(source.get(i).getUrl());
            }
        }
        return data;
    }

    /**
     * Clears the memory cache of the LocalImageLoader instance when this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        //回收相册释放内存
        LocalImageLoader.getInstance().clearCacheMemory();
        super.onDestroy();
    }
}
