/*
 * Photo picker screen with a grid of photos from the current album, a drop-down list of albums,
 * and preview and finish buttons. The SelectPhotoPresenter, created after the views and listeners
 * are wired, reads the intent and calls back setGridViewData, setAtlasViewData, setFinishText and
 * setPreviewText. Selection state lives in the SelectPhotoModel singleton; the grid callbacks
 * change it and the finish button returns its selected list as RETURN_DATA. In certificate mode a
 * tap picks one photo and either returns it or sends it to RotateCropActivity when an output path
 * was given. Results from other screens either end the picker or refresh the grid and the counts.
 */
package com.cyvirel.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvirel.photo.R;
import com.cyvirel.photo.adapter.AtlasAdapter;
import com.cyvirel.photo.adapter.PhotoAdapter;
import com.cyvirel.photo.base.BaseActivity;
import com.cyvirel.photo.model.AtlasViewObj;
import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.model.SelectPhotoModel;
import com.cyvirel.photo.presenter.SelectPhotoPresenter;
import com.cyvirel.photo.utils.LocalImageLoader;
import com.cyvirel.photo.view.ISelectPhotoView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片
 */
public class SelectPhotoActivity extends BaseActivity implements ISelectPhotoView, View.OnClickListener {
    private TextView tvAllPhoto;
    private TextView tvFinish;
    private TextView tvPreviewPhoto;
    private ImageView ivBack;
    private View background;
    private ImageView arrow;
    private GridView gvPhotoList;
    private ListView listView;
    private SelectPhotoPresenter presenter;
    private AtlasAdapter atlasAdapter;
    private PhotoAdapter photoAdapter;
    /**
     * Read from the intent with a default of 9 and passed to PhotoAdapter when it is first
     * created.
     */
    private int max;//相册可选最大数量
    private boolean isCert;//如果是证书选择，需要拍照以及剪切
    private boolean onlySelect = false;//仅仅是选择图片
    public static final String OUTPUT_PATH = "the_output_path";
    /**
     * Assigned only after presenter.handleIntent returns, so any callback made during that call
     * still sees null.
     */
    private String outputPath;

    public static final int REQUEST_MULTI_CODE = 0x441;
    public static final String RETURN_DATA = "return_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        max = getIntent().getIntExtra("the_max_photos_that_you_can_select", 9);
        isCert = getIntent().getBooleanExtra("is_the_cert", false);
        onlySelect = getIntent().getBooleanExtra("only_select",false);
        // The Glide memory cache is cleared before the grid starts loading thumbnails.
        Glide.get(this).clearMemory();//清理内存
        setContentView(R.layout.photo_select_activity);
        findViews();
        addEvents();
        // The presenter is created after findViews and addEvents so that its callbacks find the
        // views and listeners in place.
        presenter = new SelectPhotoPresenter(this);
        presenter.handleIntent(getIntent());
        outputPath = getIntent().getStringExtra(OUTPUT_PATH);
    }


    private void findViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvFinish = (TextView) findViewById(R.id.tv_finish);
        tvAllPhoto = (TextView) findViewById(R.id.tv_all_photo);
        arrow = (ImageView) findViewById(R.id.iv_open_arrow);
        tvPreviewPhoto = (TextView) findViewById(R.id.tv_preview_photo);
        background = findViewById(R.id.v_atlas_bg);
        gvPhotoList = (GridView) findViewById(R.id.gv_photo_list);
        listView = (ListView) findViewById(R.id.lv_all_photo);
    }

    private void addEvents() {
        gvPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select-only mode the grid has no camera cell, so the position maps straight
                // to a photo. Otherwise position 0 is the camera and photos are shifted by one,
                // e.g. tapping position 3 previews photo index 2.
                if(onlySelect){
                    presenter.enlargeFigure(position);
                }else {
                    if (position == 0)
                        presenter.takePhoto();
                    else
                        presenter.enlargeFigure(position - 1);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped album is highlighted, and the background click closes the album list
                // by routing to tvAllPhoto, before the grid and the model's current list switch to
                // that album.
                atlasAdapter.setSelectedPos(position);
                atlasAdapter.notifyDataSetChanged();
                background.performClick();
                List<AtlasViewObj> atlasViewObjList = SelectPhotoModel.getInstance().getAllAtlasList();
                if (atlasViewObjList != null) {
                    // This relies on the list in the adapter having the same order as the model's
                    // album list.
                    AtlasViewObj vo = atlasViewObjList.get(position);
                    if (vo != null) {
                        setGridViewData(vo.getData());
                        SelectPhotoModel.getInstance().setCurrentList(vo.getData());
                    }
                }
            }
        });

        ivBack.setOnClickListener(this);
        tvFinish.setOnClickListener(this);
        tvAllPhoto.setOnClickListener(this);
        tvPreviewPhoto.setOnClickListener(this);
        background.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvAllPhoto) {
            presenter.clickAllPhoto(listView);
        } else if (v == tvPreviewPhoto) {
            presenter.clickPreview();
        } else if (v == background) {
            // Tapping the dim background toggles the album list the same way the header does.
            tvAllPhoto.performClick();
        } else if (v == tvFinish) {
            Intent intent = new Intent();
            // The cast requires the model's selected list to be Serializable, e.g. an ArrayList,
            // before it can be returned as the result.
            intent.putExtra(RETURN_DATA, (Serializable) SelectPhotoModel.getInstance().getSelectedList());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void setGridViewData(final List<PhotoViewObj> data) {
        // The adapter is built once; later album switches only replace its data and reapply the
        // select-only flag.
        if (photoAdapter == null) {
            photoAdapter = new PhotoAdapter(this, data, max);
            photoAdapter.setOnlySelect(onlySelect);
            gvPhotoList.setAdapter(photoAdapter);
        } else {
            photoAdapter.setOnlySelect(onlySelect);
            photoAdapter.setData(data);
        }
        //证书选择功能
        if(isCert){
            // Each call replaces the item listener set in addEvents with one bound to this album's
            // data; position 0 is the camera, and position p returns photo p−1, e.g. position 1
            // picks data[0].
            gvPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int pos = position - 1;
                    if (pos > -1 && pos < data.size()) {
                        List<PhotoViewObj> list = new ArrayList<>();
                        list.add(data.get(pos));
                        // Without an output path the single photo is returned at once; otherwise
                        // the crop result comes back through onActivityResult with request code 2.
                        if(TextUtils.isEmpty(outputPath)) {
                            Intent intent = new Intent();
                            intent.putExtra(RETURN_DATA, (Serializable) list);
                            setResult(RESULT_OK, intent);
                            finish();
                        }else {
                            //跳转到裁剪界面进行裁剪
                            cropTheImage(list.get(0).getPath());
                        }
                    }else if(position == 0){
                        //证书的话，应该拍照
                        presenter.takePhoto();
                    }

                }
            });
        } else {
            // Here the adapter passes an index into data directly, with no camera offset.
            photoAdapter.setPhotoSelectClick(new PhotoAdapter.PhotoSelectClick() {
                @Override
                public void click(int position) {
                    PhotoViewObj photoViewObj = data.get(position);
                    boolean wasSelected = photoViewObj.isSelected();
                    if (!wasSelected) {
                        // If the model refuses the item, it stays unselected and nothing is
                        // refreshed.
                        if (SelectPhotoModel.getInstance().addSelectedItem(getApplicationContext(), photoViewObj)) {
                            photoViewObj.setSelected(!wasSelected);
                            photoAdapter.notifyDataSetChanged();
                            if (presenter != null)
                                presenter.updateSelectedImageInfo();
                        }
                    } else {
                        // Deselecting always updates the model, the flag, the grid and the counts.
                        SelectPhotoModel.getInstance().removeSelectedItem(photoViewObj);
                        photoViewObj.setSelected(!wasSelected);
                        photoAdapter.notifyDataSetChanged();
                        if (presenter != null)
                            presenter.updateSelectedImageInfo();
                    }
                }
            });
        }
    }

    private void cropTheImage(String sourceFilePath){
        Intent intent = new Intent(this, RotateCropActivity.class);
        intent.putExtra("inputPath",sourceFilePath);
        intent.putExtra("outputPath",outputPath);
        // Request code 2 is the code onActivityResult checks to return the crop result.
        startActivityForResult(intent,2);
    }

    @Override
    public boolean needToGoCrop(String cropFile) {
        if (isCert) {
            cropTheImage(cropFile);
            return true;
        } else return false;
    }

    @Override
    public void setAtlasViewData(List<AtlasViewObj> data) {
        if (atlasAdapter == null) {
            atlasAdapter = new AtlasAdapter(this, data);
            listView.setAdapter(atlasAdapter);
        } else {
            atlasAdapter.setData(data);
        }

    }

    @Override
    public void setShowStatus(boolean isShow) {
        // The arrow points up while the album list is hidden and down while it is shown.
        arrow.setImageResource(!isShow ? R.mipmap.photo_arrow_up : R.mipmap.photo_arrow_down);
    }

    @Override
    public void setFinishText(String text) {
        tvFinish.setText(text);
    }

    @Override
    public void setPreviewText(int num) {
        // A count of zero or less shows the plain label and disables preview, so an empty
        // selection cannot be previewed.
        if (num <= 0) {
            tvPreviewPhoto.setText("预览");
            tvPreviewPhoto.setEnabled(false);
        } else {
            tvPreviewPhoto.setText(String.format("预览(%s)", String.valueOf(num)));
            tvPreviewPhoto.setEnabled(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful crop passes the crop screen's result intent straight through as this
        // screen's result.
        if(requestCode == 2 && resultCode == RESULT_OK){
            //裁剪返回之后直接退出
            setResult(RESULT_OK,data);
            finish();
        }else {
            // The grid and counts are refreshed first because the selection in the model may have
            // changed on the screen that just returned.
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
                if (presenter != null)
                    presenter.updateSelectedImageInfo();
            }
            if (presenter != null) {
                presenter.onActivityResult(requestCode, resultCode, data);
                // A CLOSE result from a child screen finishes through tvFinish, so the current
                // selection is still returned.
                if (resultCode == CLOSE) {//触发完成
                    tvFinish.performClick();
                }
            }
        }

    }

    /**
     * The negative value keeps it apart from RESULT_OK (−1) and RESULT_CANCELED (0).
     */
    public static final int CLOSE = -0x1001;//关闭整个界面

    @Override
    public void bgPlayAnim(final float from, final float to) {
        // The fade lasts 300 ms and fillAfter keeps the final alpha. The view is made visible when
        // the fade starts; a target below 0.1 clears the animation and hides it, so the faded
        // background stops taking taps.
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                background.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (to < 0.1) {
                    background.clearAnimation();
                    background.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        background.startAnimation(animation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears LocalImageLoader's memory cache when the picker is destroyed.
        LocalImageLoader.getInstance().clearCacheMemory();
    }
}
