/*
 * Dialog offering save and cancel after a long press. It fills the screen width, sits at the
 * bottom and uses DialogStyle_BottomAnimation as both its theme and its window animation. Save
 * runs the optional OnClickSaveListener and then dismisses, while cancel and a touch outside only
 * dismiss.
 */
package com.cyvirel.photo.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyvirel.photo.R;

/**
 * 长按图片弹出的保存对话框
 */
public class LongClickDialog extends Dialog {


    public interface OnClickSaveListener {
        void onClickSave();
    }

    /**
     * May be null, in which case the save button only dismisses.
     */
    private OnClickSaveListener mListener;

    public LongClickDialog(@NonNull Context context, OnClickSaveListener listener) {
        super(context, R.style.DialogStyle_BottomAnimation);
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_long_click);
        setCanceledOnTouchOutside(true);
        initAttribute();
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickSave();
                }
                // Dismisses after the listener returns, so the listener runs while the dialog is
                // still showing.
                LongClickDialog.this.dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LongClickDialog.this.dismiss();
            }
        });

    }

    private void initAttribute() {
        Window win = this.getWindow();
        // When getWindow() returns null, the window keeps its default size, gravity and animation.
        if (win != null) {
            win.setWindowAnimations(R.style.DialogStyle_BottomAnimation);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            win.setAttributes(lp);
        }
    }
}
