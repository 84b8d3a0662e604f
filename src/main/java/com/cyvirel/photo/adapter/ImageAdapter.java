/*
 * Feeds a square-celled photo grid in a RecyclerView, with optional multi-select. Each bound cell
 * loads its PhotoModel's URL through LocalImageLoader and reports a tap to ClickListener with its
 * position. When max is above 1, the cell also shows a checkbox that adds the model to
 * selectedPhotoList or removes it. The selected flag lives on each PhotoModel, the order of picks
 * lives in selectedPhotoList, and getSelectedPhotoList returns that same list object.
 */
package com.cyvirel.photo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvirel.photo.R;
import com.cyvirel.photo.common.CommonUtil;
import com.cyvirel.photo.model.PhotoModel;
import com.cyvirel.photo.utils.LocalImageLoader;

import java.util.LinkedList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PhotoModel> data;
    private Context context;

    /**
     * Most photos that can be picked; at 1 or less, handleMax neither changes the checkbox image
     * nor sets a click handler.
     */
    private int max;
    private ClickListener clickListener;
    /**
     * Picked models in the order they were picked; its size is what handleMax compares with max.
     */
    private List<PhotoModel> selectedPhotoList;

    //横向展示数量
    private int columnCount = 4;

    /**
     * This is only a starting value; onCreateViewHolder replaces it with the screen width divided
     * by columnCount.
     */
    private int cellWidth = 256;

    public ImageAdapter(List<PhotoModel> data, int max) {
        this.data = data;
        this.max = max;
        this.selectedPhotoList = new LinkedList<>();
    }

    public ImageAdapter(List<PhotoModel> data, int max, int columnCount) {
        this.data = data;
        this.max = max;
        this.columnCount = columnCount;
        this.selectedPhotoList = new LinkedList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here because the limit toast in handleMax needs a context and neither
        // constructor takes one.
        context = parent.getContext();
        View convertView = LayoutInflater.from(context)
                .inflate(R.layout.photo_item_image_select, parent, false);

        int[] values = CommonUtil.getScreenWidthHeight(context);
        // Square cells with integer division: a 1080 px screen with columnCount 4 gives 270 px cells, and
        // any remainder is dropped.
        cellWidth = values[0] / columnCount;
        //动态设置item高度为row分之一
        convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));

        return new VH(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        VH vh = (VH) holder;
        PhotoModel pm = data.get(position);
        // A null model gets no image load and no checkbox setup, but it still gets the click
        // listener below.
        if (null != pm) {
            LocalImageLoader.getInstance().display(pm.getUrl(), vh.src);
            handleMax(pm, vh.select);
        }
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != clickListener) {
                    // Reports the position captured when the cell was bound.
                    clickListener.onItemClickListener(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    private static class VH extends RecyclerView.ViewHolder {
        ImageView src;
        ImageView select;

        public VH(View itemView) {
            super(itemView);
            src = (ImageView) itemView.findViewById(R.id.iv_photo);
            select = (ImageView) itemView.findViewById(R.id.iv_handle);
        }
    }

    /**
     * 处理多图选择
     *
     * @param photoModel PhotoModel
     * @param select     select
     */
    private void handleMax(final PhotoModel photoModel, ImageView select) {
        // The checkbox image is taken from the model's own flag, so it stays correct when a
        // recycled view is bound to another model.
        if (max > 1) {
            select.setImageResource(photoModel.isSelect() ?
                    R.mipmap.photo_cb_select : R.mipmap.photo_cb_normal);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!photoModel.isSelect()) {
                        // Adding is refused once the list holds max entries: with max 9, a tenth
                        // pick shows the limit toast and changes nothing.
                        if (selectedPhotoList.size() < max) {
                            selectedPhotoList.add(photoModel);
                            photoModel.setIsSelect(!photoModel.isSelect());
                            // Rebinds every cell, so each checkbox is redrawn from its model's
                            // flag.
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(context.getApplicationContext(), "您最多可以选取" + max + "张图片", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // List.remove(Object) finds the entry to remove by equals on PhotoModel.
                        selectedPhotoList.remove(photoModel);
                        photoModel.setIsSelect(!photoModel.isSelect());
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * 返回编辑后的列表
     *
     * @return List<PhotoModel>
     */
    public List<PhotoModel> getSelectedPhotoList() {
        return selectedPhotoList;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        /**
         * item点击事件
         *
         * @param position 点击的item
         */
        void onItemClickListener(int position);
    }
}
