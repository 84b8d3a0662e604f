/*
 * Drives the full-size photo pager. init takes the list to page through from SelectPhotoModel's
 * current list and the starting page from the intent's EXTRA_POSITION, then shows the selection
 * count. setCurrentPosition copies the shown photo's selected flag into the view as pages change,
 * and updateFinishInfo rebuilds the "完成(n/max)" label from the shared selected list.
 */
package com.cyvirel.photo.presenter;

import android.app.Activity;

import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.model.SelectPhotoModel;
import com.cyvirel.photo.view.IEnlargeFigureView;

import java.util.ArrayList;
import java.util.List;

public class EnlargeFigurePresenter {

    private IEnlargeFigureView view;
    private Activity activity;
    private List<PhotoViewObj> photoViewObjList;
    private int currentPosition;
    public static final String EXTRA_POSITION = "extra_position";

    public EnlargeFigurePresenter(IEnlargeFigureView view) {
        this.view = view;
        activity = view.getActivity();
    }

    public void init() {
        photoViewObjList = SelectPhotoModel.getInstance().getCurrentList();
        //如果当前显示图片列表为已选图片列表，防止点击check时修改列表，将当前列表复制
        if (photoViewObjList == SelectPhotoModel.getInstance().getSelectedList()) {
            // The copy holds the same PhotoViewObj instances as the selected list; only the list
            // object itself differs.
            photoViewObjList = new ArrayList<>();
            List<PhotoViewObj> list = SelectPhotoModel.getInstance().getSelectedList();
            if (list != null) {
                for (int i = 0, size = list.size(); i < size; i++) {
                    photoViewObjList.add(list.get(i));
                }
            }
        }
        // Defaults to page 0 when the starting screen put no position extra.
        currentPosition = activity.getIntent().getIntExtra(EXTRA_POSITION, 0);
        view.setViewPagerData(photoViewObjList, currentPosition);
        updateFinishInfo();
    }

    public void setCurrentPosition(int currentPosition) {
        //设置当前图片是否选中
        if (photoViewObjList != null && currentPosition < photoViewObjList.size()) {
            PhotoViewObj viewObj = photoViewObjList.get(currentPosition);
            if (viewObj != null && view != null) {
                view.setSelected(viewObj.isSelected());
            }

        }
    }

    public void updateFinishInfo() {//更新已选图片信息
        SelectPhotoModel model = SelectPhotoModel.getInstance();
        if (view != null && model != null) {
            List<PhotoViewObj> list = model.getSelectedList();
            // With 3 photos selected and a limit of 9 the label reads "完成(3/9)"; a null list and
            // an empty list both show 0.
            if (list == null || list.size() == 0) {
                view.setFinishText("完成" + "(0/" + model.getMax() + ")");
            } else {
                int size = list.size();
                view.setFinishText("完成" + "(" + size + "/" + model.getMax() + ")");
            }
        }
    }

}
