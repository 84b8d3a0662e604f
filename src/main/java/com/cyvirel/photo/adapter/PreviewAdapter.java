/*
 * Previews images by URL in a pager, reusing a fixed set of views in turn so that page n uses view
 * n mod the number of views. Each page shows its thumbnail through Glide and, when a different
 * source URL exists, loads the full image into the same view 300 ms later. A tap on the image
 * calls the optional ClickListener. The view's tag holds the page that currently owns it, so
 * destroying an older page leaves a reused view alone.
 */
package com.cyvirel.photo.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyvirel.photo.R;
import com.cyvirel.photo.model.PreviewViewObj;

import java.util.List;

public class PreviewAdapter extends PagerAdapter {

    private Context context;
    private List<PreviewViewObj> previewViewObjList;
    private List<View> viewList;
    private ClickListener listener;

    /**
     * Count of reusable views, taken once from viewList; it must be at least 1 for the modulo in
     * instantiateItem and destroyItem.
     */
    private int size;

    public PreviewAdapter(Context context, List<View> viewList, List<PreviewViewObj> previewViewObjList) {
        this.context = context;
        this.viewList = viewList;
        this.previewViewObjList = previewViewObjList;

        size = viewList.size();
    }

    @Override
    public int getCount() {
        return previewViewObjList == null ? 0 : previewViewObjList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (viewList != null) {
            // With two views, page 3 reuses view 1 after page 1; destroying page 1 then finds tag
            // 3 and keeps the view.
            View root = viewList.get(position % size);
            // A view that a nearer page has taken over stays.
            if (Integer.valueOf(position).equals(root.getTag())) {
                container.removeView(root);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = viewList.get(position % size);
        // A view still attached for a page further away is taken over; the tag marks its page.
        container.removeView(root);
        root.setTag(position);
        final ImageView iv = (ImageView) root.findViewById(R.id.iv_large_image);
        PreviewViewObj previewViewObj = previewViewObjList.get(position);
        if (previewViewObj != null) {
            final String bigUrl = previewViewObj.getSourceUrl();
            String smallUrl = previewViewObj.getThumbnailUrl();
            // When the thumbnail URL is null, nothing is loaded, even if a source URL exists.
            if (smallUrl != null) {
                //缩略图就是原图时没有必要再加载一次
                if (smallUrl.equals(bigUrl)) {
                    Glide.with(context).load(bigUrl).into(iv);
                } else {
                    Glide.with(context).load(smallUrl).into(iv);
                    // The delayed load goes into the same ImageView, so the full image replaces
                    // the thumbnail once Glide delivers it.
                    if (bigUrl != null) {
                        //延时加载大图
                        iv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(context).load(bigUrl).into(iv);
                            }
                        }, 300);
                    }
                }
            }
        }

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.click();
                }
            }
        });
        container.addView(root);
        return root;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public interface ClickListener {
        /**
         * 图片点击事件
         */
        void click();
    }
}
