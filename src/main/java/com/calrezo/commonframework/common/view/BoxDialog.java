/*
 * Builder collects settings, and build() creates a BoxDialog: it inflates common_box_dialog, fills
 * the title and content, adds one button per label, and applies the cancel and dismiss settings.
 * The constructor is private, so dialogs come only from build(). Buttons and listeners are paired
 * by index. Each build() call makes a new dialog from the Builder's current settings.
 */
package com.calrezo.commonframework.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrezo.commonframework.R;

/**
 * A message dialog: optional title, content and a row of buttons; a button runs its listener and
 * closes the dialog.
 */
public class BoxDialog extends Dialog {

    public interface OnClickListener {
        void onClick(View v);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private BoxDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults are side-by-side buttons, no title, closable by outside touch and by back, and
         * no buttons.
         */
        private int style = 2;
        private boolean withTitle;
        private String title;
        private String content;
        private boolean touchCancel = true;
        private boolean backDismiss = true;
        private String[] buttons = new String[0];
        private OnClickListener[] listeners = new OnClickListener[0];
        private OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 1: buttons stacked; 2: buttons side by side.
         */
        public Builder style(int style) {
            this.style = style;
            return this;
        }

        public Builder withTitle(boolean withTitle) {
            this.withTitle = withTitle;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder touchCancel(boolean touchCancel) {
            this.touchCancel = touchCancel;
            return this;
        }

        /**
         * Maps to setCancelable, so false keeps the back key from closing the dialog.
         */
        public Builder backDissmiss(boolean backDismiss) {
            this.backDismiss = backDismiss;
            return this;
        }

        public Builder buttons(String[] buttons) {
            this.buttons = buttons;
            return this;
        }

        public Builder buttonsListener(OnClickListener[] listeners) {
            this.listeners = listeners;
            return this;
        }

        public Builder addDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public BoxDialog build() {
            final BoxDialog dialog = new BoxDialog(context);
            // Must come before setContentView, or the platform throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.common_box_dialog);
            TextView titleView = (TextView) dialog.findViewById(R.id.box_dialog_title);
            titleView.setText(title);
            // The title text is set even when hidden; withTitle alone decides whether it shows.
            titleView.setVisibility(withTitle ? View.VISIBLE : View.GONE);
            ((TextView) dialog.findViewById(R.id.box_dialog_content)).setText(content);
            LinearLayout row = (LinearLayout) dialog.findViewById(R.id.box_dialog_buttons);
            // Any style other than 1 gives a horizontal row.
            row.setOrientation(style == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int i = 0; i < buttons.length; i++) {
                // When there are fewer listeners than buttons, the extra buttons only close the
                // dialog. For example, buttons {"No", "Yes"} with one listener make "Yes" only
                // dismiss.
                final OnClickListener listener = i < listeners.length ? listeners[i] : null;
                Button button = new Button(context);
                button.setText(buttons[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing comes first, so every button click also leads to the dismiss
                        // listener.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
                // In a horizontal row, width 0 with weight 1 shares the row evenly. In a vertical
                // row, each button fills the width.
                row.addView(button, new LinearLayout.LayoutParams(style == 1 ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            dialog.setCanceledOnTouchOutside(touchCancel);
            dialog.setCancelable(backDismiss);
            if (dismissListener != null) {
                // Fires on every close, whether by button, outside touch or back.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dismissListener.onDismiss();
                    }
                });
            }
            return dialog;
        }
    }
}
