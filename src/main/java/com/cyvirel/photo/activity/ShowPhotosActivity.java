/*
 * Shows a full-screen pager of images whose URLs come from the launching intent, with a page
 * counter, a save button and a pull-down gesture that fades the background and closes the screen.
 * onCreate reads the extras first, then builds one fragment per URL, then attaches listeners,
 * because initData needs the list and the start index that getIntentParams fills. currentItem is
 * the shared state: the page listener updates it, and both the save button and the pull-down check
 * read it to act on the visible page. The pager adapter serves fragments straight from mFragments,
 * which onDestroy clears and nulls.
 */
package com.cyvirel.photo.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyvirel.photo.R;
import com.cyvirel.photo.widget.FixViewPager;
import com.cyvirel.photo.widget.NestedPullDownView;
import com.cyvirel.photo.widget.photoview.PhotoView;
import com.cyvirel.photo.widget.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:预览大图
 */

public class ShowPhotosActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private NestedPullDownView mNestedPullDownView;
    private FixViewPager mViewPager;
    private LinearLayout mLlIndicatorContainer;
    //图片下载
    private ImageView mIvDownload;
    private TextView mTvImageIndex;
    /**
     * Mutated copy of the root layout's background, so the alpha changes made during a pull-down
     * stay on this drawable instead of its shared constant state.
     */
    private Drawable backgroundDrawable;
    /**
     * Index of the page on screen; getIntentParams resets an out-of-range start value to 0, and
     * onPageSelected keeps it current afterwards.
     */
    private int currentItem;

    /**
     * Image URLs in page order; each one becomes the PrePhotoFragment at the same index in
     * mFragments.
     */
    private ArrayList<String> mImageDatas = new ArrayList<>();
    private ArrayList<PrePhotoFragment> mFragments = new ArrayList<>();
    private PreViewAdapter mPreViewAdapter;
    public static final int RETURN_IMG = 4433;
    /**
     * Extra keys read by getIntentParams: CURRENT_ITEM holds the starting page index and IMG_LIST
     * an ArrayList of image URL strings.
     */
    public static String CURRENT_ITEM = "currentItem";
    public static String IMG_LIST = "imgList";
    public static String IS_NEED_DELETE = "is_need_delete";
    //可以长按保存
    public static String IS_ENABLE_LONG_CLICK = "is_enable_long_click";
    /**
     * Read from IS_ENABLE_LONG_CLICK with false as the default, and handed to every page fragment
     * in initData.
     */
    private boolean enableLongClickSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built again below from the intent, so saved fragments are not restored;
        // the pager restores only its page.
        super.onCreate(null);
        // Full screen is set before the layout is inflated; finishBrowser clears the flag again
        // before closing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getIntentParams();
        setContentView(R.layout.photo_show_preview_photos_activity);
        initView();
        initData();
        initEvents();
    }

    /**
     * 获取传递的数据
     */
    private void getIntentParams() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing or empty list leaves mImageDatas empty, so the pager then has no pages.
            List<String> imageUrls = bundle.getStringArrayList(IMG_LIST);
            if (imageUrls != null && imageUrls.size() > 0) {
                mImageDatas.addAll(imageUrls);
            }
            enableLongClickSave = bundle.getBoolean(IS_ENABLE_LONG_CLICK, false);
            // A missing index reads as 0, and out-of-range values fall back to the first page: an
            // index of 5 with three URLs becomes 0.
            currentItem = bundle.getInt(CURRENT_ITEM);
            if (currentItem < 0 || currentItem >= mImageDatas.size()) {
                currentItem = 0;
            }
        }
    }

    private void initView() {
        RelativeLayout rootContainer = (RelativeLayout) findViewById(R.id.root_container);
        mNestedPullDownView = (NestedPullDownView) findViewById(R.id.rl_nested_container);
        mLlIndicatorContainer = (LinearLayout) findViewById(R.id.ll_indicator_container);
        mViewPager = (FixViewPager) findViewById(R.id.vp_preview_container);
        mIvDownload = (ImageView) findViewById(R.id.iv_download);
        mTvImageIndex = (TextView) findViewById(R.id.tv_image_index);
        backgroundDrawable = rootContainer.getBackground().mutate();
    }

    private void initData() {
        // All fragments are created up front and kept in mFragments, so canPullDown and the
        // adapter can reach the fragment for any page by its index.
        int size = mImageDatas.size();
        for (int i = 0; i < size; i++) {
            PrePhotoFragment prePhotoFragment = new PrePhotoFragment();
            prePhotoFragment.setImageUrl(mImageDatas.get(i));
            prePhotoFragment.setEnableLongClick(enableLongClickSave);
            mFragments.add(prePhotoFragment);
        }
        mPreViewAdapter = new PreViewAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPreViewAdapter);
        // The page listener is only added in initEvents, so the counter for the start page is
        // written here; it takes the 1-based page and the total, for example 2 and 5 for index 1
        // of five images.
        mViewPager.setCurrentItem(currentItem);
        mTvImageIndex.setText(getString(R.string.pre_show_image_index, currentItem + 1, size));
    }

    private void initEvents() {
        mViewPager.addOnPageChangeListener(this);
        mIvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadImage();
            }
        });
        mNestedPullDownView.setOnPullDownListener(new NestedPullDownView.OnPullDownListener() {
            @Override
            public void closeCurrentPage() {
                finishBrowser();
            }

            @Override
            public void onPullDown(float deltaY) {
                mLlIndicatorContainer.setVisibility(View.GONE);
                // Alpha drops by 0.1 for every 100 px pulled and is clamped to 0.3..1.0: a 400 px
                // pull gives 0.6, or 153 of 255, and pulls of 700 px or more stay at 0.3, or 77.
                float alpha = 1.0f - (deltaY / 1000);
                if (alpha < 0.3) {
                    alpha = 0.3f;
                }
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                backgroundDrawable.setAlpha(Math.round(255 * alpha));
            }

            @Override
            public void stopPullDown() {
                mLlIndicatorContainer.setVisibility(View.VISIBLE);
                // Letting go without closing brings back the indicator and full opacity.
                backgroundDrawable.setAlpha(255);
            }

            @Override
            public boolean canPullDown() {
                // A pull is allowed only after the current page's image has loaded and while it is
                // not zoomed: the regular view must be at scale 1.0, or, when that view is hidden,
                // the large-image view must report its original scale. Before loading, or while
                // the fragment has no view, the answer is false.
                if (mFragments.size() > currentItem) {
                    PrePhotoFragment item = mFragments.get(currentItem);
                    View view = item.getView();
                    boolean loadFinish = item.isLoadFinish();
                    if (loadFinish && view != null) {
                        PhotoView imageView = (PhotoView) view.findViewById(R.id.imagesView);
                        int visibility = imageView.getVisibility();
                        if (visibility == View.VISIBLE) {
                            return imageView.getScale() == 1.0;
                        } else {
                            SubsamplingScaleImageView scaleImageView = (SubsamplingScaleImageView) view.findViewById(R.id.largeImageView);
                            return scaleImageView.isOriginalScaleSize();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * 保存图片
     */
    private void downloadImage() {
        // Saves the image on the current page: Glide downloads it to a file, which is inserted
        // into the MediaStore images and then announced with a media scan broadcast.
        if (mImageDatas != null && mImageDatas.size() > currentItem) {
            String imgUrl = mImageDatas.get(currentItem);
            Glide.with(this)
                    .downloadOnly()
                    .load(imgUrl)
                    .into(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull File imageFile, @Nullable Transition<? super File> transition) {
                            try {
                                MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), null);
                            } catch (FileNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            String path = imageFile.getPath();
                            ShowPhotosActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                            Toast.makeText(ShowPhotosActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            Toast.makeText(ShowPhotosActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    });
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps currentItem in step with the pager, because downloadImage and canPullDown both act
        // on that index.
        currentItem = position;
        mTvImageIndex.setText(getString(R.string.pre_show_image_index, position + 1, mImageDatas.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Every finish sets the scale-out exit animation; finishBrowser calls
     * overridePendingTransition again right after this with its own exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.photo_activity_scale_out);
    }

    private void finishBrowser() {
        // Reached when the pull-down view asks to close the page.
        backgroundDrawable.setAlpha(0);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        finish();
        overridePendingTransition(0, R.anim.preview_exit_anim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the URL and fragment references; the adapter's getCount reports 0 once mFragments
        // is null.
        if (mImageDatas != null) {
            mImageDatas.clear();
            mImageDatas = null;
        }
        if (mFragments != null) {
            mFragments.clear();
            mFragments = null;
        }
    }

    /**
     * Serves the pre-built fragments by index, while FragmentStatePagerAdapter adds and removes
     * them in the fragment manager as pages come and go.
     */
    private class PreViewAdapter extends FragmentStatePagerAdapter {

        PreViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments != null ? mFragments.size() : 0;
        }

        /**
         * Nothing is saved, so after recreation getItem hands out the new fragments.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Because getItemPosition always returns POSITION_NONE, notifyDataSetChanged makes the
         * pager treat every current page as gone and rebuild it from mFragments.
         */
        void deleteFragment(int index) {
            mFragments.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }
}
