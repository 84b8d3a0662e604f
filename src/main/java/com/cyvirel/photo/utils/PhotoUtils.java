/*
 * Starts photo capture, album picking and cropping for an Activity and turns their results into
 * lists of file paths. takePhoto and pickAlbum first ask for the CAMERA or WRITE_EXTERNAL_STORAGE
 * permission. onPermissionGranted then opens the camera or a picker, and asks again when the
 * permission is denied. Source paths and crop output paths are kept in the shared PhotoCacheUtils
 * lists, which capture and picking fill and the crop methods read. The host must pass its activity
 * results to onActivityResult, which returns the path list for each request code and an empty list
 * otherwise.
 */
package com.cyvirel.photo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyvirel.permission.EAPermissions;
import com.cyvirel.permission.PermissionModel;
import com.cyvirel.photo.activity.PhotoCropActivity;
import com.cyvirel.photo.activity.PhotoSelectActivity;
import com.cyvirel.photo.activity.RotateCropActivity;
import com.cyvirel.photo.activity.SelectPhotoActivity;
import com.cyvirel.photo.cache.PhotoCacheUtils;
import com.cyvirel.photo.model.PhotoViewObj;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUtils implements EAPermissions.PermissionGrant{

    /**
     * Request codes sent with startActivityForResult and matched in onActivityResult.
     */
    public static final int PHOTO_CODE = 2010;
    public static final int CAMERA_CODE = 2011;
    public static final int CROP_CODE = 2012;

    /**
     * Selection limit passed to the select-only picker; onlySelect chooses SelectPhotoActivity
     * over PhotoSelectActivity.
     */
    private int max;
    private Activity activity;
    private boolean onlySelect;
    private EAPermissions eaPermissions;

    public int x = 400,y = 400;

    /**
     * Folder for camera and crop output files.
     */
    private String imgDir;

    public PhotoUtils(Activity activity) {
        // Defaults to one photo and the regular picker.
        this(activity,1,false);
    }

    public PhotoUtils(Activity activity,int max,boolean onlySelect) {
        eaPermissions = new EAPermissions(activity);
        this.activity = activity;
        this.max = max;
        this.onlySelect = onlySelect;
        // Glide's photo cache folder is used when present, else a folder on external storage.
        File photoCacheDir = Glide.getPhotoCacheDir(activity.getApplicationContext());
        if(photoCacheDir != null) {
            imgDir = photoCacheDir.getAbsolutePath();
        }else {
            imgDir = Environment.getExternalStorageDirectory() + File.separator +
                    "ImageLoaderCache" + File.separator + "myPhoto";
        }
    }

    /**
     * Nothing opens until the permission answer reaches onPermissionGranted.
     */
    public void takePhoto() {
        requestCameraPermission();
    }

    public void pickAlbum() {
        requestExternalPermission();
    }

    public void cropImage(int x, int y,ArrayList<String> target) {
        ArrayList<String> imgPathList = PhotoCacheUtils.getInstance().getCacheImageList();
        // A null source list starts nothing; the caller's target list supplies the output paths.
        if(imgPathList == null) {
            return;
        }
        Intent intent = new Intent(activity,PhotoCropActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("inputPath",imgPathList);
        bundle.putInt("outputX",x);
        bundle.putInt("outputY",y);
        bundle.putStringArrayList("outputPath",target);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent,CROP_CODE);
    }

    public void cropImage(int x, int y) {
        ArrayList<String> imgPathList = PhotoCacheUtils.getInstance().getCacheImageList();
        if(imgPathList == null) {
            return;
        }
        // Output paths are rebuilt one per source, with index i matching source i. Three sources
        // give stamp_0.jpg, stamp_1.jpg and stamp_2.jpg, sharing one stamp unless a tenth of a
        // second passes between them.
        PhotoCacheUtils.getInstance().getTargetList().clear();
        int size = imgPathList.size();
        for(int i = 0; i < size; i++) {
            PhotoCacheUtils.getInstance().getTargetList().add(getTempFilePath(i));
        }
        Intent intent = new Intent(activity,PhotoCropActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("inputPath",imgPathList);
        bundle.putInt("outputX",x);
        bundle.putInt("outputY",y);
        bundle.putStringArrayList("outputPath",PhotoCacheUtils.getInstance().getTargetList());
        intent.putExtras(bundle);
        activity.startActivityForResult(intent,CROP_CODE);
    }

    public void cropImageWithRotate(int x,int y) {
        ArrayList<String> imgPathList = PhotoCacheUtils.getInstance().getCacheImageList();
        // Cleared before the empty check, so an empty source list still leaves no crop outputs.
        PhotoCacheUtils.getInstance().getTargetList().clear();
        if(imgPathList == null || imgPathList.isEmpty()) {
            return;
        }
        File file = new File(imgDir);
        if(!file.exists()) {
            new File(imgDir).mkdirs();
        }
        int size = imgPathList.size();
        for(int i = 0; i < size; i++) {
            PhotoCacheUtils.getInstance().getTargetList().add(imgDir + File.separator
                    + System.currentTimeMillis() / 100 + "_" + i + ".jpg");
        }
        Intent intent = new Intent(activity,RotateCropActivity.class);
        // Only the first source and its output path are passed, though an output path is made for
        // every source.
        intent.putExtra("inputPath",imgPathList.get(0));
        intent.putExtra("outputPath",PhotoCacheUtils.getInstance().getTargetList().get(0));
        activity.startActivityForResult(intent,CROP_CODE);
    }

    public ArrayList<String> getImgPath() {
        return PhotoCacheUtils.getInstance().getCacheImageList();
    }

    public ArrayList<String> getCropImgList() {
        return PhotoCacheUtils.getInstance().getTargetList();
    }

    public void deleteAllCropImage() {
        if(imgDir != null) {
            File file = new File(imgDir);
            if(file == null || !file.exists()) {
                return;
            }
            File[] files = file.listFiles();
            for(File item : files) {
                item.delete();
            }
        }
    }

    /**
     * A max of zero or less is ignored.
     */
    public void setMax(int max) {
        if(max > 0) {
            this.max = max;
        }
    }

    public void clearList() {
        // Empties both shared lists, so a later CAMERA_CODE or CROP_CODE result reads them as
        // empty.
        PhotoCacheUtils.getInstance().getCacheImageList().clear();
        PhotoCacheUtils.getInstance().getTargetList().clear();
    }

    public String getCacheDir() {
        return imgDir;
    }

    private void requestCameraPermission() {
        // The answer arrives in onPermissionGranted.
        eaPermissions.requestPermission(this, Manifest.permission.CAMERA);
    }

    private void requestExternalPermission() {
        eaPermissions.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void setCropImageSize(int x,int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void onPermissionGranted(List<PermissionModel> list) {
        // Each model in the list is handled in turn; a denied permission leads to a fresh request.
        if(list == null || list.size() <= 0) {
            return;
        }
        for(int i = 0; i < list.size(); i++) {
            PermissionModel permissionModel = list.get(i);
            if(TextUtils.equals(permissionModel.getPermissionName(),Manifest.permission.CAMERA)) {
                if(permissionModel.isGranted()) {
                    callCamera();
                }else {
                    requestCameraPermission();
                }
            }else if(TextUtils.equals(permissionModel.getPermissionName(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(permissionModel.isGranted()) {
                    // Select-only mode passes the selection limit and uses request code REQUEST_MULTI_CODE.
                    // Otherwise the picker result uses PHOTO_CODE.
                    if(onlySelect) {
                        Intent intent = new Intent(activity,SelectPhotoActivity.class);
                        intent.putExtra("the_max_photos_that_you_can_select",max);
                        intent.putExtra("only_select",true);
                        activity.startActivityForResult(intent,SelectPhotoActivity.REQUEST_MULTI_CODE);
                    }else{
                        activity.startActivityForResult(new Intent(activity,PhotoSelectActivity.class),PHOTO_CODE);
                    }
                }else {
                    requestExternalPermission();
                }
            }
        }
    }

    @Override
    public void onActivityResultSetting() {

    }

    private void callCamera() {
        String status = Environment.getExternalStorageState();
        // Without mounted external storage, a short toast is shown instead of starting the camera.
        if(TextUtils.equals(status,Environment.MEDIA_MOUNTED)) {
            File file = new File(imgDir);
            // mkdirs runs only when the folder is missing; if it fails, nothing is started.
            if(file.exists() || new File(imgDir).mkdirs()) {
                String path = getTempFilePath();
                // The capture path becomes the only source entry, which onActivityResult returns
                // for CAMERA_CODE.
                PhotoCacheUtils.getInstance().getCacheImageList().clear();
                PhotoCacheUtils.getInstance().getCacheImageList().add(path);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority is the package name plus .provider and must match a FileProvider
                // declared for the app.
                String authority = activity.getApplication().getPackageName() + ".provider";
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(),authority,new File(path));
                // Grants read access on the content URI to the app that handles the capture.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                activity.startActivityForResult(intent,CAMERA_CODE);
            }
        }else {
            Toast.makeText(activity,"请确认是否已经插入SD卡",Toast.LENGTH_SHORT).show();
        }
    }

    @NonNull
    private String getTempFilePath() {
        // Milliseconds are divided by 100, so 12345 ms gives 123.jpg, and calls within the same
        // tenth of a second share one name.
        return imgDir + File.separator + System.currentTimeMillis() / 100 + ".jpg";
    }

    @NonNull
    private String getTempFilePath(int i) {
        // The index keeps names apart within one tenth of a second: 12345 ms and index 2 give
        // 123_2.jpg.
        return imgDir + File.separator + System.currentTimeMillis() / 100 + "_" + i + ".jpg";
    }

    public List<String> onActivityResult(int requestCode,int resultCode,Intent data) {
        // Any result other than RESULT_OK gives a new empty list.
        if(resultCode != Activity.RESULT_OK) {
            return new ArrayList<>();
        }
        if(requestCode == CAMERA_CODE) {
            return PhotoCacheUtils.getInstance().getCacheImageList();
        }else if(requestCode == PHOTO_CODE) {
            if(data == null) {
                return new ArrayList<>();
            }
            ArrayList<String> stringList = data.getStringArrayListExtra("data");
            if(stringList != null)  {
                // The picked paths replace the shared source list for later crop calls.
                PhotoCacheUtils.getInstance().setCacheImageList(stringList);
                return stringList;
            }
            return new ArrayList<>();
        }else if(requestCode == SelectPhotoActivity.REQUEST_MULTI_CODE) {
            // Select-only picking returns the chosen items; their paths are stored like PHOTO_CODE's.
            List<PhotoViewObj> photoList = data == null ? null : (List<PhotoViewObj>) data.getSerializableExtra(SelectPhotoActivity.RETURN_DATA);
            if(photoList != null) {
                // Each returned item adds its path, in the order received.
                ArrayList<String> stringList = new ArrayList<>();
                for(PhotoViewObj photo : photoList) {
                    stringList.add(photo.getPath());
                }
                PhotoCacheUtils.getInstance().setCacheImageList(stringList);
                return stringList;
            }
            return new ArrayList<>();
        }else if(requestCode == CROP_CODE){
            // Returns the output paths prepared by the crop method that started the crop screen.
            return PhotoCacheUtils.getInstance().getTargetList();
        }else {
            // Unknown request codes also give an empty list.
            return new ArrayList<>();
        }
    }

}
