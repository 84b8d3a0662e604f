/*
 * Shows photos full size in a ViewPager, with a title bar and an optional bottom bar for selecting
 * them. EnlargeFigurePresenter is created with this activity as its view, and the
 * IEnlargeFigureView methods fill the pager, counter and finish text. Selection state is kept both
 * on each PhotoViewObj and in the SelectPhotoModel singleton, and a toggle updates both before the
 * adapter and finish text are refreshed. The adapter's OnClick callback toggles an animated
 * full-screen mode that slides the title bar out and hides the bottom bar.
 */
package com.cyvirel.photo.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvirel.photo.R;
import com.cyvirel.photo.adapter.EnlargeAdapter;
import com.cyvirel.photo.base.BaseActivity;
import com.cyvirel.photo.base.EndAnimatorListener;
import com.cyvirel.photo.base.OnPageListener;
import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.model.SelectPhotoModel;
import com.cyvirel.photo.presenter.EnlargeFigurePresenter;
import com.cyvirel.photo.view.IEnlargeFigureView;

import java.util.ArrayList;
import java.util.List;

/**
 * 单张大图预览页面，显示头部和底部
 */
public class EnlargeFigureActivity extends BaseActivity implements IEnlargeFigureView, View.OnClickListener, EnlargeAdapter.OnClick {

    //是否显示底部
    public static final String HIDE_BOTTOM = "hide_button_view";

    private ViewPager vpContent;
    private ImageView ivBack;
    private TextView tvCurrentPosition;
    private TextView tvFinish;
    private ImageView select;
    private RelativeLayout topRoot;
    private RelativeLayout bottomRoot;
    /**
     * Flipped at the start of each bar animation, so the end listener sees the new mode.
     */
    private boolean isFullScreen = false;
    private EnlargeFigurePresenter presenter;
    private EnlargeAdapter adapter;
    /**
     * Read from the HIDE_BOTTOM extra; when true the bottom bar stays gone in every mode.
     */
    private boolean hideBottom;
    /**
     * Title bar height in pixels, which is 43.7dp rounded: at density 3 that is 131, the distance
     * the bar slides.
     */
    private int titleHeight;
    /**
     * The list last passed to setViewPagerData; pager positions index into it.
     */
    private List<PhotoViewObj> data;
    /**
     * Page views inflated up front and handed to EnlargeAdapter together with the data.
     */
    private List<View> viewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_enlarge_figure_activity);
        // Must be read before findViews, which hides the bottom bar based on it.
        hideBottom = getIntent().getBooleanExtra(HIDE_BOTTOM, false);
        findViews();
        addEvents();
        initViewList();
        //初始化顶部的数据
        float density = getResources().getDisplayMetrics().density;
        titleHeight = Math.round(43.7f * density);
    }

    private void initViewList() {
        viewList = new ArrayList<>();
        // Exactly five page views are inflated, however many photos there are.
        for (int i = 0; i < 5; i++) {
            viewList.add(getLayoutInflater().inflate(R.layout.photo_item_viewpage_image, null));
        }
        presenter = new EnlargeFigurePresenter(this);
        presenter.init();
    }

    private void findViews() {
        topRoot = (RelativeLayout) findViewById(R.id.rl_enlarge_photo_title);
        bottomRoot = (RelativeLayout) findViewById(R.id.rl_enlarge_photo_controller);
        vpContent = (ViewPager) findViewById(R.id.vp_content);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvCurrentPosition = (TextView) findViewById(R.id.tv_current_position);
        tvFinish = (TextView) findViewById(R.id.tv_preview_finish);
        select = (ImageView) findViewById(R.id.iv_select_or_not);
        if (hideBottom) {
            bottomRoot.setVisibility(View.GONE);
        }
    }

    private void addEvents() {
        ivBack.setOnClickListener(this);
        tvFinish.setOnClickListener(this);
        select.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvFinish) {
            // If nothing is selected yet, the photo on screen is added so that finishing still
            // carries a choice. The CLOSE result and finish only happen when the model instance
            // exists.
            SelectPhotoModel model = SelectPhotoModel.getInstance();
            if (model != null) {
                List<PhotoViewObj> selectedList = model.getSelectedList();
                if (selectedList == null || selectedList.size() == 0) {
                    int position = vpContent.getCurrentItem();
                    PhotoViewObj photoViewObj = data.get(position);
                    if (photoViewObj != null) {
                        photoViewObj.setSelected(true);
                        model.addSelectedItem(this, photoViewObj);
                    }
                }
                setResult(SelectPhotoActivity.CLOSE);
                finish();
            }
        } else if (v == select) {
            //获取当前item的数据
            int position = vpContent.getCurrentItem();
            // Relies on setViewPagerData having filled data; the pager's current index picks the
            // photo.
            PhotoViewObj photoViewObj = data.get(position);
            if (photoViewObj != null) {
                //获取当前item的选择状态
                boolean isSelected = photoViewObj.isSelected();
                SelectPhotoModel model = SelectPhotoModel.getInstance();
                if (model != null) {
                    // Deselecting always goes through. Selecting flips the flag and icon only when
                    // addSelectedItem returns true; on false the photo stays unselected and the
                    // icon is unchanged.
                    if (isSelected) {
                        model.removeSelectedItem(photoViewObj);
                        photoViewObj.setSelected(!isSelected);
                        //点击后刷新数据
                        setSelected(!isSelected);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (model.addSelectedItem(this, photoViewObj)) {
                            photoViewObj.setSelected(!isSelected);
                            //点击后刷新数据
                            setSelected(!isSelected);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // The finish text is refreshed after every tap on the select icon, whether or not
                // the selection changed.
                if (presenter != null) {
                    presenter.updateFinishInfo();
                }
            }
        }
    }

    /**
     * 设置大图组件的数据
     *
     * @param data           大图数据模型的list
     * @param currentPosition item位置
     */
    @Override
    public void setViewPagerData(List<PhotoViewObj> data, int currentPosition) {
        this.data = data;
        // Only the first call builds the adapter, sets the start page and registers the page
        // listener. Later calls just replace the data field that clicks and page changes read.
        if (adapter == null) {
            adapter = new EnlargeAdapter(viewList, data, this);
            // The adapter is assigned before setCurrentPosition runs below, because that method
            // needs it to build the counter text.
            vpContent.setAdapter(adapter);
            //设置当前页面
            vpContent.setCurrentItem(currentPosition);
            //更新当前位置
            setCurrentPosition(currentPosition);
            //监听页面改变
            vpContent.addOnPageChangeListener(new OnPageListener() {
                @Override
                public void onPageSelected(int position) {
                    // Each page change updates the counter and the presenter, then sets the icon
                    // from that photo's own flag.
                    setCurrentPosition(position);
                    setSelected(EnlargeFigureActivity.this.data.get(position).isSelected());
                }
            });
        }
    }

    @Override
    public void setCurrentPosition(int currentPosition) {
        // Before an adapter exists the call is ignored. Otherwise the text is 1-based: position 0
        // of 5 pages reads 1/5.
        if (adapter != null) {
            tvCurrentPosition.setText((currentPosition + 1) + "/" + adapter.getCount());
            if (presenter != null) {
                presenter.setCurrentPosition(currentPosition);
            }
        }
    }

    @Override
    public void setFinishText(String progress) {
        tvFinish.setText(progress);
    }

    /**
     * 设置照片选择状态
     */
    @Override
    public void setSelected(boolean isSelected) {
        // Changes only the icon; the caller updates the PhotoViewObj flag and the model.
        select.setImageResource(isSelected ? R.mipmap.photo_cb_select : R.mipmap.photo_cb_normal);
    }

    /**
     * 头部显示与隐藏的属性动画
     */
    @Override
    public void onClick() {
        // When isFullScreen is true the bar is shown again (topMargin goes from -titleHeight to 0).
        // Otherwise it is hidden (topMargin goes from 0 to -titleHeight).
        int start;
        if (isFullScreen) {
            start = -titleHeight;
        } else {
            start = 0;
        }
        // With titleHeight 131: showing gives -(-131) - 131 = 0, and hiding gives -0 - 131 = -131.
        int end = -start - titleHeight;
        // Leaving full screen clears the window flags before the bar slides back. Entering sets
        // them only in the end listener, after the bar has slid out.
        if (isFullScreen) {
            showFullScreen(false);
        }
        isFullScreen = !isFullScreen;
        // The update listener below applies the animated int as the title bar's top margin, moving
        // it from start to end over 300 ms.
        ObjectAnimator anim = ObjectAnimator.ofInt(topRoot, "margin", start, end).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topRoot.getLayoutParams();
                lp.topMargin = value;
                topRoot.setLayoutParams(lp);
            }
        });
        anim.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // isFullScreen already holds the new mode here, since it was flipped before
                // start().
                bottomRoot.setVisibility(isFullScreen || hideBottom ? View.GONE : View.VISIBLE);
                if (isFullScreen) {
                    showFullScreen(isFullScreen);
                }
            }
        });
        anim.start();
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the window attributes together with FLAG_LAYOUT_NO_LIMITS,
     * so the two always switch as a pair.
     */
    private void showFullScreen(boolean show) {
        if (show) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
