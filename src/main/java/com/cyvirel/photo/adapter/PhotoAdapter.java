/*
 * Feeds a three-column photo grid that, unless onlySelect is set, puts a take-photo cell at
 * position 0 and shifts every photo one place down. getView inflates the matching layout, replaces
 * a recycled view of the wrong kind, and passes photo cells to handle. handle loads the image and,
 * when max is above 1, shows a select mark whose click reports the data index through
 * PhotoSelectClick. The selected state is read from each PhotoViewObj; this adapter only displays
 * it and never changes it.
 */
package com.cyvirel.photo.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.cyvirel.photo.R;
import com.cyvirel.photo.base.BuyerBaseAdapter;
import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.utils.LocalImageLoader;

import java.util.List;

/**
 * Description:照片选择适配器
 */

public class PhotoAdapter extends BuyerBaseAdapter<PhotoViewObj> {

    private LocalImageLoader imageLoader;
    private Context context;
    private int max;
    private PhotoSelectClick photoSelectClick;
    /**
     * 只选取图片时
     */
    private boolean onlySelect = false;
    /**
     * The take-photo view inflated for position 0, reused there when the recycled view handed in
     * is a photo cell.
     */
    private View takePhotoView;

    /**
     * Set this before the grid asks for views, since getCount and the mapping from position to
     * data index both depend on it.
     */
    public void setOnlySelect(boolean onlySelect) {
        this.onlySelect = onlySelect;
    }

    public PhotoAdapter(Context context, List<PhotoViewObj> data, int max) {
        super(data);
        this.context = context;
        imageLoader = LocalImageLoader.getInstance();
        this.max = max;
    }

    @Override
    public int getCount() {
        // The extra slot is the take-photo cell: 10 photos make 11 cells.
        return onlySelect ? super.getCount() : (super.getCount() + 1);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (!onlySelect && position == 0) {
                convertView = getView(R.layout.photo_item_take_photo);
                takePhotoView = convertView;
            } else {
                convertView = getView(R.layout.photo_item_select_photo);
            }
        }

        if (onlySelect) {
            ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
            ImageView ivSelectOrNot = (ImageView) convertView.findViewById(R.id.iv_select_or_not);
            handle(position, ivPhoto, ivSelectOrNot);
        } else {
            if (position != 0) {
                // A recycled take-photo view has no photo layout, so a fresh photo cell is
                // inflated for this position.
                if (isTakePhoto(convertView)) {
                    convertView = getView(R.layout.photo_item_select_photo);
                }
                ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
                ImageView ivSelectOrNot = (ImageView) convertView.findViewById(R.id.iv_select_or_not);
                handle(position, ivPhoto, ivSelectOrNot);
            } else {
                // If position 0 is handed a recycled photo cell, the stored take-photo view is
                // returned instead.
                if (!isTakePhoto(convertView)) {
                    convertView = takePhotoView;
                }
            }
        }

        return convertView;
    }

    /**
     * @param layoutId 布局id
     * @return 添加父容器布局
     */
    private View getView(int layoutId) {
        // Cells are square and three fit across: with density 3 the 3 dp margin becomes 9 px, so a
        // 1080 px wide screen gives (1080 - 18) / 3 = 354 px per side.
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int margin = 3;
        int padding = Math.round(dm.density * margin);
        int width = (dm.widthPixels - 2 * padding) / 3;
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, width); //因为GridView的高宽是一样的
        layout.setLayoutParams(lp);
        return layout;
    }

    /**
     * 判断当前view是不是拍照view
     *
     * @param view view
     * @return true 拍照布局 false选择照片的布局
     */
    private boolean isTakePhoto(View view) {
        return view.findViewById(R.id.iv_take_photo_icon) != null;
    }

    /**
     * 控制选择和未选择的显示
     *
     * @param position 当前位置
     * @param photo    显示照片的控件
     * @param select   显示选择状态的控件
     */
    private void handle(final int position, ImageView photo, ImageView select) {
        // When the take-photo cell occupies position 0, grid position 5 maps to data index 4.
        int dataIndex = onlySelect ? position : (position - 1);
        if (dataIndex >= 0 && dataIndex < this.getCount()) {
            PhotoViewObj photoViewObj = this.getItem(dataIndex);
            if (photoViewObj != null) {
                imageLoader.display(photoViewObj.getPath(), photo);
                if (max > 1) {
                    select.setVisibility(View.VISIBLE);
                    select.setImageResource(photoViewObj.isSelected() ? R.mipmap.photo_cb_select : R.mipmap.photo_cb_normal);

                    // The listener reports the data index, not the grid position.
                    select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (photoSelectClick != null) {
                                photoSelectClick.click(dataIndex);
                            }
                        }
                    });
                } else {
                    // With max at 1 or less, the select mark is hidden and no click handler is set
                    // on it.
                    select.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setPhotoSelectClick(PhotoSelectClick photoSelectClick) {
        this.photoSelectClick = photoSelectClick;
    }

    public interface PhotoSelectClick {
        /**
         * 点击
         *
         * @param position 照片位置
         */
        void click(int position);
    }
}
