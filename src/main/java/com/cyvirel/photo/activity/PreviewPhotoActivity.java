/*
 * Pager screen for previewing a list of images. onCreate finds the views and inflates a fixed pool
 * of page views before creating the presenter, because handleBundle reads the intent extras and
 * calls back through IPreviewPhotoView. setDataList builds the adapter and indicator, and
 * setCurrentPosition moves the pager.
 */
package com.cyvirel.photo.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cyvirel.photo.R;
import com.cyvirel.photo.adapter.PreviewAdapter;
import com.cyvirel.photo.base.BaseActivity;
import com.cyvirel.photo.model.PreviewViewObj;
import com.cyvirel.photo.presenter.PreviewPhotoPresenter;
import com.cyvirel.photo.view.IPreviewPhotoView;
import com.cyvirel.photo.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览图片
 */
public class PreviewPhotoActivity extends BaseActivity implements IPreviewPhotoView {
    private ViewPager vpContent;
    private CirclePageIndicator cpiIndicator;
    private PreviewAdapter adapter;
    private PreviewPhotoPresenter presenter;
    private List<View> viewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_preview_activity);
        findViews();
        initViewList();
        presenter = new PreviewPhotoPresenter(this);
        presenter.handleBundle(getIntent().getExtras());
    }

    private void findViews() {
        vpContent = (ViewPager) findViewById(R.id.vp_content);
        cpiIndicator = (CirclePageIndicator) findViewById(R.id.cpi_indicator);
    }

    private void initViewList() {
        viewList = new ArrayList<>();
        // Exactly five page views are inflated up front and passed to PreviewAdapter together with
        // the URL list.
        for (int i = 0; i < 5;i++) {
            viewList.add(getLayoutInflater().inflate(R.layout.photo_item_viewpage_image, null));
        }
    }

    @Override
    public void setDataList(List<PreviewViewObj> urls) {
        // Only the first list builds the adapter; later calls are ignored, so the data cannot be
        // replaced once set.
        if (adapter == null) {
            adapter = new PreviewAdapter(this, viewList, urls);
            adapter.setListener(new PreviewAdapter.ClickListener() {
                @Override
                public void click() {
                    // A click reported by the adapter closes the preview.
                    finish();
                }
            });
            vpContent.setAdapter(adapter);
            // The indicator is bound after the adapter is set so it reads the page count from a
            // populated pager.
            cpiIndicator.setViewPager(vpContent);
        }
    }

    @Override
    public void setCurrentPosition(int position) {
        vpContent.setCurrentItem(position);
    }

}
