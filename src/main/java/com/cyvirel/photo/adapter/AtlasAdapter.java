package com.cyvirel.photo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvirel.photo.R;
import com.cyvirel.photo.base.BuyerBaseAdapter;
import com.cyvirel.photo.model.AtlasViewObj;
import com.cyvirel.photo.model.PhotoViewObj;
import com.cyvirel.photo.utils.LocalImageLoader;

import java.util.List;

/**
 * Album rows: cover (the first photo), name, photo count; the selected row is marked.
 */
public class AtlasAdapter extends BuyerBaseAdapter<AtlasViewObj> {

    private Context context;
    private int selectedPos = 0;

    public AtlasAdapter(Context context, List<AtlasViewObj> data) {
        super(data);
        this.context = context;
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_item_atlas, parent, false);
        }
        AtlasViewObj atlas = getItem(position);
        List<PhotoViewObj> photos = atlas.getData();
        int count = photos == null ? 0 : photos.size();
        ((TextView) convertView.findViewById(R.id.tv_atlas_name)).setText(atlas.getName());
        ((TextView) convertView.findViewById(R.id.tv_atlas_count)).setText(count + "张");
        ImageView cover = (ImageView) convertView.findViewById(R.id.iv_atlas_cover);
        if (count > 0) {
            LocalImageLoader.getInstance().display(photos.get(0).getPath(), cover);
        } else {
            cover.setImageBitmap(null);
        }
        convertView.findViewById(R.id.iv_atlas_selected)
                .setVisibility(position == selectedPos ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
