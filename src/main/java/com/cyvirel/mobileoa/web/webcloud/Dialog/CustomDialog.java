/*
 * Builds a BoxDialog with a title and one or two buttons. Each button press becomes a call to a
 * DialogInterface.OnClickListener with the dialog and a code for the button that was pressed.
 */
package com.cyvirel.mobileoa.web.webcloud.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calrezo.commonframework.common.view.BoxDialog;
import com.cyvirel.mobileoa.web.webcloud.R;

/**
 * A message dialog with a title, a content and one or two buttons (a BoxDialog). The left button
 * reports DialogInterface.BUTTON_NEGATIVE to the listener, the right one CONFIRM.
 */
public class CustomDialog {
    /**
     * The code sent for the right button, set apart from the negative code used for the left one.
     */
    public static final int CONFIRM = 54321;

    public static Dialog createCommonCustomDialog(Context context, String title, String leftText, String rightText,
                                                  final DialogInterface.OnClickListener listener) {
        // A one-element array lets the click listeners, which are made before the dialog exists,
        // reach it later. They read it only on a click, after it has been set.
        final Dialog[] dialog = new Dialog[1];
        // An empty or null rightText gives a single button.
        String[] buttons = TextUtils.isEmpty(rightText) ? new String[]{leftText} : new String[]{leftText, rightText};
        BoxDialog.OnClickListener[] listeners = new BoxDialog.OnClickListener[2];
        for (int i = 0; i < 2; i++) {
            // Index 0, the left button, maps to BUTTON_NEGATIVE, and index 1 maps to CONFIRM. Both
            // listeners are made even when there is only one button.
            final int which = i == 0 ? DialogInterface.BUTTON_NEGATIVE : CONFIRM;
            listeners[i] = new BoxDialog.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // With a null listener a press does nothing here. Whether the dialog
                        // closes is left to BoxDialog.
                        listener.onClick(dialog[0], which);
                    }
                }
            };
        }
        dialog[0] = new BoxDialog.Builder(context).withTitle(true).title(title).buttons(buttons)
                .buttonsListener(listeners).build();
        return dialog[0];
    }

    /**
     * Expects a dialog whose layout holds the box_dialog_content text view, such as one made by
     * createCommonCustomDialog.
     */
    public static void setDialogContent(Dialog dialog, String content) {
        ((TextView) dialog.findViewById(R.id.box_dialog_content)).setText(content);
    }
}
