/*
 * Process-wide holder of the photo picker's state: all loaded photos, folder groups, the selected
 * photos, the list being shown and the selection limit. getLocalPhotoList loads through a
 * PhotoLocalModel and puts an "所有图片" group, which shares the loaded list, in front of the folder
 * groups. Presenters read and swap the current and selected lists between screens, and clear()
 * resets everything, including a fresh PhotoLocalModel, before a new load.
 */
package com.cyvirel.photo.model;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SelectPhotoModel {

    private PhotoLocalModel helper;
    private List<PhotoViewObj> allPhotoList;//所有照片
    private List<AtlasViewObj> allAtlasList;//相册列表
    private List<PhotoViewObj> selectedList;//已选照片列表
    private int max = 9;//最大可选数量
    //当前展示的图片列表
    private List<PhotoViewObj> currentList;
    private static SelectPhotoModel selectPhotoModel;//单例模式

    private SelectPhotoModel() {
        helper = new PhotoLocalModel();
    }

    /**
     * Creates the single instance lazily, checking again inside the class lock so that two threads
     * racing on the first call construct only one.
     */
    public static SelectPhotoModel getInstance() {
        if (selectPhotoModel == null) {
            synchronized (SelectPhotoModel.class) {
                if (selectPhotoModel == null) {
                    selectPhotoModel = new SelectPhotoModel();
                }
            }
        }
        return selectPhotoModel;
    }

    public void clear() {
        helper = new PhotoLocalModel();
        allPhotoList = null;
        allAtlasList = null;
        selectedList = null;
        currentList = null;
        max = 9;
    }

    public void setCurrentList(List<PhotoViewObj> currentList) {
        this.currentList = currentList;
    }

    public List<PhotoViewObj> getCurrentList() {
        return currentList;
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, which keeps the previous limit (9 after
        // construction or clear()).
        if (max > 0) {
            this.max = max;
        }
    }

    public List<PhotoViewObj> getAllPhotoList() {
        return allPhotoList;
    }

    public static SelectPhotoModel getSelectPhotoModel() {
        return selectPhotoModel;
    }

    public List<PhotoViewObj> getLocalPhotoList(Context context) {
        if (allPhotoList == null) {
            allPhotoList = new ArrayList<>();
        } else {
            allPhotoList.clear();
        }
        // The list returned by the helper replaces the one prepared above.
        allPhotoList = helper.getLocalPhotoList(context);
        // allAtlasList is the helper's own list, so the insert below changes it too; loading twice
        // without clear() leaves two "所有图片" groups at the front.
        allAtlasList = helper.getAtlasViewObjList();
        AtlasViewObj atlasViewObj = new AtlasViewObj();//所有图片
        atlasViewObj.setName("所有图片");
        atlasViewObj.setData(allPhotoList);
        allAtlasList.add(0, atlasViewObj);
        return allPhotoList;
    }

    public List<AtlasViewObj> getAllAtlasList() {
        return allAtlasList;
    }

    public List<PhotoViewObj> getSelectedList() {
        return selectedList;
    }

    public void setSelectedList(List<PhotoViewObj> selectedList) {
        this.selectedList = selectedList;
    }

    public int getMax() {
        return max;
    }

    public boolean addSelectedItem(Context context, PhotoViewObj item) {
        if (selectedList == null) {
            selectedList = new ArrayList<>();
        }
        // With the default limit of 9, the tenth add fails: a size of 9 is not below 9, so a toast
        // is shown and false is returned.
        if (selectedList.size() < max) {
            selectedList.add(item);
            return true;
        } else {
            Toast.makeText(context,
                    "最多只能选取" + max + "张图片", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    public void removeSelectedItem(PhotoViewObj item) {
        if (selectedList != null) {
            // Matches by identity. The break right after the removal is required, because
            // continuing a for-each over a list that was just modified throws
            // ConcurrentModificationException.
            for (PhotoViewObj viewObj : selectedList) {
                if (viewObj == item) {
                    selectedList.remove(item);
                    break;
                }
            }

        }
    }
}
