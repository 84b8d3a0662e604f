/*
 * Shows one image and picks a viewer by its shape: a zoomable PhotoView for ordinary images, or a
 * SubsamplingScaleImageView that starts at the top for images taller than the screen. setImageUrl
 * and setEnableLongClick must be called before the view is created, because onCreateView reads
 * enableLongClick and onViewCreated reads imageUrl. An existing local file is measured directly;
 * anything else is first fetched by Glide into a cached file. loadFile then reads the image bounds
 * and chooses a viewer. Taps, long presses and loading act only while the host is a
 * ShowPhotosActivity.
 */
package com.cyvirel.photo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.cyvirel.photo.R;
import com.cyvirel.photo.widget.photoview.PhotoView;
import com.cyvirel.photo.widget.subscaleview.ImageSource;
import com.cyvirel.photo.widget.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;

public class PrePhotoFragment extends Fragment {
    private PhotoView photoView;
    private String imageUrl;
    private SubsamplingScaleImageView largeImageView;
    /**
     * Set to true only at the end of loadFile, once a viewer has been chosen, and never reset; it
     * stays false when imageUrl is null or the download fails.
     */
    private boolean isLoadFinish;
    /**
     * Read only in onCreateView, so changing it after the view exists does not add or remove the
     * long-press listeners.
     */
    private boolean enableLongClick;
    /**
     * Created on the first long press and reused for every later one.
     */
    private LongClickDialog longClickDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.photo_preview_photoinfo_fragment, container, false);
        photoView = (PhotoView) rootView.findViewById(R.id.imagesView);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap at exactly scale 1.0 closes the host; at any other zoom it animates back
                // to 1.0 first, so a zoomed image needs two taps to close.
                float scale = photoView.getScale();
                if(scale == 1.0f){
                    finishActivity();
                }else {
                    photoView.setScale(1.0f, true);
                }
            }
        });
        largeImageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.largeImageView);
        // Unlike the PhotoView, the tall-image view closes on a single tap at any zoom level.
        largeImageView.setOnSingleClickListener(new SubsamplingScaleImageView.OnSingleClickListener() {
            @Override
            public void onSingleClick() {
                finishActivity();
            }
        });
        if(enableLongClick) {
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSaveDialog();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
            largeImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSaveDialog();
                    return true;
                }
            });
        }

        return rootView;
    }

    private void showSaveDialog() {
        final Activity currentActivity = getActivity();
        // With any other host the long press is still consumed but no dialog appears.
        if (currentActivity instanceof ShowPhotosActivity) {
            if(longClickDialog==null) {
                longClickDialog = new LongClickDialog(currentActivity, new LongClickDialog.OnClickSaveListener() {
                    @Override
                    public void onClickSave() {
                        // downloadOnly fetches the image into a local File, or reuses Glide's
                        // cached copy, and that file is then inserted into the MediaStore image
                        // collection with its file name as the title.
                        Glide.with(currentActivity).downloadOnly().load(imageUrl).into(new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                                try {
                                    MediaStore.Images.Media.insertImage(currentActivity.getContentResolver(),
                                            resource.getAbsolutePath(), resource.getName(), null);
                                } catch (FileNotFoundException e) {
                                    // If the insert throws, only the stack trace is printed; the
                                    // scan broadcast and the success toast below still run.
                                    e.printStackTrace();
                                }
                                //最后通知图库更新
                                currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(resource.getPath()))));
                                Toast.makeText(currentActivity, "保存成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // This toast is the only feedback when the download fails.
                                Toast.makeText(currentActivity, "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
            longClickDialog.show();
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setEnableLongClick(boolean enableLongClick) {
        this.enableLongClick = enableLongClick;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With a null URL nothing loads and the fragment stays blank.
        if (imageUrl != null) {
            // 从本地获取图片
            File file = new File(imageUrl);
            if(file.exists()) {
                loadFile(file);
                return ;
            }
            displayImg();
        }
    }

    private void displayImg() {
        // asFile().preload() downloads into Glide's file cache without a view target, and the
        // listener hands the file to loadFile; returning false keeps Glide's default handling, and
        // on failure nothing is shown.
        Glide.with(this).asFile().load(imageUrl).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                loadFile(resource);
                return false;
            }
        }).preload();
    }

    private void loadFile(File resource) {
        Activity currentActivity = getActivity();
        if (currentActivity instanceof ShowPhotosActivity) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Only the dimensions are decoded into outWidth and outHeight, so no pixel memory is
            // allocated for the measurement.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(resource.getAbsolutePath(), opt);
            int screenHeight = getScreenHeight(currentActivity);
            int screenWidth = getScreenWidth(currentActivity);
            int imgWidth = opt.outWidth;
            int imgHeight = opt.outHeight;
            // The image is scaled to the screen width. With a 1080x1920 screen, a 1000x3000 image
            // gives scale 1.08 and endHeight 3240, above 1930, so the tall-image view is used; a
            // 1000x1500 image gives 1620 and stays in the PhotoView. The extra 10 pixels is a
            // tolerance.
            float scale = ((float) screenWidth) / ((float) imgWidth);
            int endHeight = Math.round(scale * imgHeight);
            if (endHeight > screenHeight + 10) {
                photoView.setVisibility(View.GONE);
                largeImageView.setVisibility(View.VISIBLE);
                // 长图从顶部开始显示
                largeImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                largeImageView.setImage(ImageSource.uri(Uri.fromFile(resource)));
            } else {
                largeImageView.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                // Glide decodes the same file into the PhotoView, which handles ordinary-sized
                // images.
                Glide.with(this).load(resource).into(photoView);
            }
            isLoadFinish = true;
        }
    }

    public boolean isLoadFinish() {
        return isLoadFinish;
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException; the
     * width comes from the default display's metrics.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
    /**
     * Only a ShowPhotosActivity host is finished; in any other host, taps do nothing.
     */
    private void finishActivity() {
        Activity currentActivity = getActivity();
        if (currentActivity instanceof ShowPhotosActivity) {
            currentActivity.finish();
        }
    }

}
