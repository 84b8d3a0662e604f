/*
 * Queries the device's external image store for JPEG and PNG entries, newest first, and turns each
 * row whose file still exists into a PhotoViewObj. While reading rows, getLocalPhotoList hands
 * each such photo to classifyPhoto, which groups it by its parent folder's name into
 * atlasViewObjList. That list lives on the instance, so getAtlasViewObjList is filled only after a
 * load, and a second load on the same instance adds to what the first one built.
 */
package com.cyvirel.photo.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Title: com.cyvirel.photo.model.PhotoLocalModel
 * <p/>
 * Description: 获取本地图片
 */
public class PhotoLocalModel {

    /**
     * Folder groups built by classifyPhoto, one per distinct folder name compared without case.
     */
    private List<AtlasViewObj> atlasViewObjList;

    public PhotoLocalModel() {
        atlasViewObjList = new ArrayList<>();
    }

    public List<PhotoViewObj> getLocalPhotoList(Context context) {
        List<PhotoViewObj> photoViewObjList = new ArrayList<>();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();

//只查询jpeg和png的图片
        Cursor cursor = contentResolver.query(imageUri, null,
                MediaStore.Images.Media.MIME_TYPE + "=\"image/jpeg\" or " +
                        MediaStore.Images.Media.MIME_TYPE + "=\"image/png\"",
                null, MediaStore.Images.Media.DATE_ADDED + " desc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int size = 0;
                    // A missing or unparsable size leaves 0, so that row is still grouped by
                    // folder but is not returned.
                    try {
                        if (!TextUtils.isEmpty(cursor.getString(sizeColumn)))
                            size = Integer.parseInt(cursor.getString(sizeColumn));
                    } catch (NumberFormatException e) {

                    }
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String path = cursor.getString(dataColumn);
                    // Rows whose path is null or whose file is gone are skipped; continue inside a
                    // do-while still runs moveToNext, so reading goes on with the next row.
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    PhotoViewObj photoViewObj = new PhotoViewObj(path, false);
                    // Grouping happens before the size test, so a folder's list can hold photos
                    // that the returned list leaves out.
                    classifyPhoto(path, photoViewObj);
                    // Only files larger than 10240 bytes are returned; a file of exactly 10240
                    // bytes is dropped.
                    if (size > 1024 * 10)
                        photoViewObjList.add(photoViewObj);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return photoViewObjList;
    }

    /**
     * 将图片按照文件夹分类
     *
     * @param photoViewObj
     */
    private void classifyPhoto(String path, PhotoViewObj photoViewObj) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        File parentFile = file.getParentFile();
        String folder = parentFile.getName();
        if (folder == null || "".equals(folder)) {
            return;
        }
        // Only the folder name is compared, ignoring case, so "DCIM/Camera" and "Pictures/camera"
        // end up in one group.
        for (AtlasViewObj atlasViewObj : atlasViewObjList) {
            String name = atlasViewObj.getName();
            if (folder.equalsIgnoreCase(name)) {
                List<PhotoViewObj> list = atlasViewObj.getData();
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(photoViewObj);
                return;
            }
        }
        //如果没找到合适文件夹
        AtlasViewObj atlasViewObj = new AtlasViewObj();
        atlasViewObj.setName(folder);
        List<PhotoViewObj> list = new ArrayList<>();
        list.add(photoViewObj);
        atlasViewObj.setData(list);
        atlasViewObjList.add(atlasViewObj);
    }

    public List<AtlasViewObj> getAtlasViewObjList() {
        return atlasViewObjList;
    }
}
