/*
 * Runs the photo grid screen on top of the shared SelectPhotoModel. Construction resets the model,
 * loads the local photos and shows them, and handleIntent then applies the caller's selection
 * limit. From the grid the presenter opens EnlargeFigureActivity for one photo, for the selected
 * photos or for a newly taken photo, each under its own request code. For the last two it parks
 * the grid's list in tmpList and makes another list current, and onActivityResult puts the grid's
 * list back and refreshes the counts. It also slides the folder list in and out by animating its
 * bottom margin.
 */
package com.cyvirel.photo.presenter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvirel.photo.activity.EnlargeFigureActivity;
import com.cyvirel.photo.model.AtlasViewObj;
import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.model.SelectPhotoModel;
import com.cyvirel.photo.utils.PhotoUtils;
import com.cyvirel.photo.view.ISelectPhotoView;

import java.util.ArrayList;
import java.util.List;

public class SelectPhotoPresenter {

    private ISelectPhotoView view;
    private SelectPhotoModel model;
    private Activity activity;
    private PhotoUtils photoUtils;

    private List<PhotoViewObj> photoViewObjList;
    private List<AtlasViewObj> atlasViewObjList;
    /**
     * Holds the grid's list while a preview has replaced the model's current list; it is restored
     * and set to null on JUMP_PREVIEW_CODE and JUMP_TAKE_PREVIEW.
     */
    private List<PhotoViewObj> tmpList;

    /**
     * Request codes for the screens started here. PhotoUtils.CAMERA_CODE is handled the same way as
     * JUMP_TAKE_REQUEST below.
     */
    private final int JUMP_TAKE_REQUEST = 1;
    private final int JUMP_ENLARGE_CODE = 2;
    private final int JUMP_PREVIEW_CODE = 3;
    private final int JUMP_TAKE_PREVIEW = 4;

    public static final String CERT = "is_the_cert";//是否证件照>>>true or false
    public static final String MAX = "the_max_photos_that_you_can_select";//可选数量>>>
    public static final String ONLY_SELECT = "only_select";

    private boolean isAtlasShow = false;

    public SelectPhotoPresenter(ISelectPhotoView view) {
        this.view = view;
        activity = view.getActivity();
        photoUtils = new PhotoUtils(activity);
        model = SelectPhotoModel.getInstance();
        // Clearing before the load gives a fresh PhotoLocalModel, so folder groups and the "所有图片"
        // entry are not stacked on top of those from an earlier screen.
        model.clear();
        photoViewObjList = model.getLocalPhotoList(activity);
        model.setCurrentList(photoViewObjList);
        if (view != null) {
            view.setGridViewData(photoViewObjList);
        }
    }

    public void handleIntent(Intent intent) {
        if (intent != null) {//获取输入参数
            // Without the MAX extra the limit stays 9, and setMax ignores values of 0 or less.
            int max = intent.getIntExtra(MAX, 9);
            model.setMax(max);
        }
        updateSelectedImageInfo();
    }

    public void clickAllPhoto(final ListView lv) {
        // The folder list is fetched and handed to the view only on the first tap; later taps just
        // toggle it.
        if (atlasViewObjList == null) {
            atlasViewObjList = model.getAllAtlasList();
            if (view != null) {
                view.setAtlasViewData(atlasViewObjList);
            }
        }
        playAnim(lv);
    }

    private void playAnim(final ListView lv) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;

        // A bottom margin of 0 means the folder list is showing, so this call hides it; any other
        // margin means the list is hidden and will slide in.
        isAtlasShow = lp.bottomMargin == 0;
        if (view != null) {
            view.setShowStatus(!isAtlasShow);
        }

        int start;
        int end;
        if (isAtlasShow) {
            start = 0;
            // At density 2.0 this moves the margin from 0 to -602 px over 300 ms while the
            // backdrop fades from 0.8 to 0.
            end = -Math.round(301 * density);
            view.bgPlayAnim(0.8f, 0f);
        } else {
            start = -Math.round(301 * density);
            end = 0;
            view.bgPlayAnim(0f, 0.8f);
        }

        ObjectAnimator animator = ObjectAnimator.ofInt(lv, "margin", start, end).setDuration(300);
        // Each frame writes the animated value into bottomMargin and reassigns the layout params,
        // which is what actually moves the list.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) lv.getLayoutParams();
                lp.bottomMargin = value;
                lv.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    public void clickPreview() {
        List<PhotoViewObj> selectedList = model.getSelectedList();
        if (selectedList != null && view != null) {
            //跳转预览界面
            tmpList = model.getCurrentList();
            // Makes the selected list current, so EnlargeFigurePresenter sees the same instance
            // and pages through a copy; nothing opens while the selected list is null.
            model.setCurrentList(selectedList);
            Activity activity = view.getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, EnlargeFigureActivity.class);
                activity.startActivityForResult(intent, JUMP_PREVIEW_CODE);
            }
        }
    }

    public void takePhoto() {
        photoUtils.takePhoto();
    }

    public void enlargeFigure(int position) {
        Intent intent = new Intent(activity, EnlargeFigureActivity.class);
        // EnlargeFigurePresenter reads this as its start page; the current list stays the grid's
        // own list, so positions match the grid.
        intent.putExtra(EnlargeFigurePresenter.EXTRA_POSITION, position);
        activity.startActivityForResult(intent, JUMP_ENLARGE_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes through PhotoUtils first, whatever the request code, but its list is
        // read only for the two camera codes.
        List<String> resultList = photoUtils.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case JUMP_TAKE_REQUEST:
            case PhotoUtils.CAMERA_CODE://拍照所得
                if (!resultList.isEmpty()) {
                    String url = resultList.get(0);
                    List<PhotoViewObj> takenPhotoList = new ArrayList<>();
                    takenPhotoList.add(new PhotoViewObj(url, true));
                    // A taken photo replaces any earlier selection with a one-item list that is
                    // already marked selected.
                    SelectPhotoModel.getInstance().setSelectedList(takenPhotoList);
                    if (!view.needToGoCrop(url)) {
                        // The preview shows the taken photo alone, and the grid's list comes back
                        // when it returns. The same list instance is then both current and
                        // selected, so EnlargeFigurePresenter works on a copy of it.
                        tmpList = model.getCurrentList();
                        SelectPhotoModel.getInstance().setCurrentList(takenPhotoList);
                        Intent intent = new Intent(activity, EnlargeFigureActivity.class);
                        intent.putExtra("hide_button_view", true);
                        activity.startActivityForResult(intent, JUMP_TAKE_PREVIEW);
                    }
                }
                break;
            case JUMP_ENLARGE_CODE://放大后返回
                // Only the counts need refreshing, because the current list was never swapped for
                // this screen.
                updateSelectedImageInfo();
                break;
            case JUMP_PREVIEW_CODE://预览
                model.setCurrentList(tmpList);
                updateSelectedImageInfo();
                tmpList = null;
                break;
            case JUMP_TAKE_PREVIEW:
                model.setCurrentList(tmpList);
                tmpList = null;
                // Cancelling the taken-photo preview empties the selection; any other result keeps
                // the taken photo selected.
                if (resultCode == Activity.RESULT_CANCELED) {//未选图片
                    SelectPhotoModel.getInstance().setSelectedList(new ArrayList<PhotoViewObj>());
                    updateSelectedImageInfo();
                }
                break;
        }
    }

    public void updateSelectedImageInfo() {//更新已选图片信息
        List<PhotoViewObj> list = model.getSelectedList();
        // With a limit of 1 the finish label is cleared and the preview count is left as it is;
        // with a limit of 9 and 2 selected, the label shows "完成(2/9)" and the preview count is 2.
        if (model.getMax() < 2){//如果最多只能选1张
            view.setFinishText(null);
        } else if (list == null || list.size() == 0) {
            view.setFinishText("完成" + "(0/" + model.getMax() + ")");
            view.setPreviewText(0);
        } else {
            int size = list.size();
            if (view != null) {
                view.setFinishText("完成" + "(" + size + "/" + model.getMax() + ")");
                view.setPreviewText(size);
            }
        }
    }
}
