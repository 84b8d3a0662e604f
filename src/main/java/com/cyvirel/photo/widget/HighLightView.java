package com.cyvirel.photo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image fitted into the view under a crop frame of the outputX:outputY aspect, as large
 * as the image allows and moved by dragging. saveBitmap writes the framed region.
 */
public class HighLightView extends View {

    public interface CropListener {
        void complete();
    }

    /** Longest side an image is decoded at. */
    private static final int MAX_SIDE = 2048;

    private int outputX = 1, outputY = 1;
    private Bitmap bitmap;
    /** The crop frame, in bitmap pixels. */
    private final RectF frame = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint dim = new Paint();
    private final Paint border = new Paint();
    private float lastX, lastY;

    public HighLightView(Context context) {
        this(context, null);
    }

    public HighLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dim.setColor(0x99000000);
        border.setColor(0xFFFFFFFF);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void init(int outputX, int outputY) {
        if (outputX > 0 && outputY > 0) {
            this.outputX = outputX;
            this.outputY = outputY;
        }
    }

    public void setBitmapPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        setBitmap(BitmapFactory.decodeFile(path, options));
    }

    /** Turns the image a quarter clockwise; the frame is laid out anew. */
    public void rotate() {
        if (bitmap != null) {
            Matrix m = new Matrix();
            m.postRotate(90);
            setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
        }
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float fw = Math.min(w, h * outputX / outputY);
            float fh = fw * outputY / outputX;
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        }
        invalidate();
    }

    /** Writes the framed region as a JPEG of outputX by outputY to path, then calls complete(). */
    public void saveBitmap(String path, int outputX, int outputY, CropListener listener) {
        if (bitmap == null) {
            return;
        }
        int left = (int) frame.left, top = (int) frame.top;
        Bitmap region = Bitmap.createBitmap(bitmap, left, top,
                Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(frame.width()))),
                Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(frame.height()))));
        Bitmap out = Bitmap.createScaledBitmap(region, outputX, outputY, true);
        try (FileOutputStream fos = new FileOutputStream(path)) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (listener != null) {
            listener.complete();
        }
    }

    /** Fits the bitmap into the view, centred. */
    private float layoutMatrix() {
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        layoutMatrix();
        canvas.drawBitmap(bitmap, matrix, null);
        RectF f = new RectF();
        matrix.mapRect(f, frame);
        canvas.drawRect(0, 0, getWidth(), f.top, dim);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, f.top, f.left, f.bottom, dim);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, dim);
        canvas.drawRect(f, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float scale = layoutMatrix();
            float dx = (event.getX() - lastX) / scale, dy = (event.getY() - lastY) / scale;
            dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
            dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
            frame.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
