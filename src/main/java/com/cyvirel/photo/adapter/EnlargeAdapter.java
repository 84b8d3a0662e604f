/*
 * Pages through local photos by reusing a small fixed set of views in turn, so that page n uses
 * view n mod the number of views. Each page loads its photo's original image through
 * LocalImageLoader into that view's large image view, and taps go to the optional OnClick. The
 * view's tag records which page holds it, which lets destroyItem tell whether removing the view
 * would take it away from a newer page.
 */
package com.cyvirel.photo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvirel.photo.R;
import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.utils.LocalImageLoader;

import java.util.List;

public class EnlargeAdapter extends PagerAdapter {

    private List<PhotoViewObj> photoViewObjList;
    private List<View> viewList;

    /**
     * Number of reusable views, fixed at construction; it must be at least 1, since the modulo in
     * instantiateItem and destroyItem divides by it.
     */
    private int size;

    /*点击*/
    private OnClick onClick;
    public interface OnClick {
        void onClick();
    }

    public EnlargeAdapter(List<View> viewList, List<PhotoViewObj> photoViewObjList) {
        this(viewList, photoViewObjList, null);
    }

    public EnlargeAdapter(List<View> viewList, List<PhotoViewObj> photoViewObjList, OnClick onClick) {
        this.viewList = viewList;
        this.photoViewObjList = photoViewObjList;
        this.onClick = onClick;

        size = viewList.size();
    }

    @Override
    public int getCount() {
        return photoViewObjList == null ? 0 : photoViewObjList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (viewList != null) {
            // With three views, pages 1 and 4 share view 1; once page 4 has taken it, destroying
            // page 1 finds tag 4 and leaves the view in place.
            View root = viewList.get(position % size);
            // A view that a nearer page has taken over stays.
            if (Integer.valueOf(position).equals(root.getTag())) {
                container.removeView(root);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View root = viewList.get(position % size);
        // A view still attached for a page further away is taken over; the tag marks its page.
        container.removeView(root);
        root.setTag(position);
        ImageView iv = (ImageView) root.findViewById(R.id.iv_large_image);
        PhotoViewObj photoViewObj = photoViewObjList.get(position);
        if (photoViewObj != null) {
            LocalImageLoader.getInstance().displayOriginal(photoViewObjList.get(position).getPath(), iv);
        }

        //点击
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OnClick is read at tap time; with the two-argument constructor it is null, and
                // taps do nothing.
                if (onClick != null) {
                    onClick.onClick();
                }
            }
        });

        container.addView(root);
        return root;
    }
}
