/*
 * Reads a serialized list of PreviewViewObj under DATA and a start index under POS (default 0)
 * from a Bundle, and passes both to the preview view only when the list is present.
 */
package com.cyvirel.photo.presenter;

import android.os.Bundle;

import com.cyvirel.photo.model.PreviewViewObj;
import com.cyvirel.photo.view.IPreviewPhotoView;

import java.util.List;

public class PreviewPhotoPresenter {

    private IPreviewPhotoView view;
    public static final String DATA = "urls_data";
    public static final String POS = "position";
    private List<PreviewViewObj> urls;
    private int position = 0;

    public PreviewPhotoPresenter(IPreviewPhotoView view) {
        this.view = view;
    }

    public void handleBundle(Bundle bundle) {
        if (bundle != null) {
            // Unchecked cast: whatever Serializable was stored under DATA is taken as a list of
            // PreviewViewObj.
            urls = (List<PreviewViewObj>) bundle.getSerializable(DATA);
            position = bundle.getInt(POS, 0);
            if (urls != null) {
                view.setDataList(urls);
                view.setCurrentPosition(position);
            }
        }
    }
}
