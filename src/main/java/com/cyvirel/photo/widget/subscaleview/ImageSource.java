package com.cyvirel.photo.widget.subscaleview;

import android.net.Uri;

/**
 * Hands out the served view's ImageSource.
 */
public final class ImageSource {

    private ImageSource() {
    }

    public static com.davemorrissey.labs.subscaleview.ImageSource uri(Uri uri) {
        return com.davemorrissey.labs.subscaleview.ImageSource.uri(uri);
    }
}
