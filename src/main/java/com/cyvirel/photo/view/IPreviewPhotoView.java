package com.cyvirel.photo.view;

import com.cyvirel.photo.model.PreviewViewObj;

import java.util.List;

public interface IPreviewPhotoView {

    void setDataList(List<PreviewViewObj> urls);

    void setCurrentPosition(int position);
}
