package com.cyvirel.photo.base;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter over a list; subclasses supply getView.
 */
public abstract class BuyerBaseAdapter<T> extends BaseAdapter {

    protected List<T> data;

    public BuyerBaseAdapter(List<T> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }
}
