package com.pririrex.piptec.core.wallpaper.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image with a crop frame of a fixed aspect, as large as the image allows; dragging moves
 * the frame over the image.
 */
public class CropImageView extends View {

    private final Paint mShade = new Paint();
    private final Paint mFrame = new Paint();
    private Bitmap mBitmap;
    /** The frame, in the bitmap's pixels. */
    private final Rect mCrop = new Rect();
    private final RectF mShown = new RectF();
    private float mScale = 1, mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShade.setColor(0x99000000);
        mFrame.setColor(Color.WHITE);
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setStrokeWidth(3);
    }

    /**
     * Shows {@code bitmap} with a centred frame of the aspect {@code aspectX}:{@code aspectY} (the
     * whole image when either is 0).
     */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
        mBitmap = bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX)
                w = Math.max(1, (int) ((long) h * aspectX / aspectY));
            else
                h = Math.max(1, (int) ((long) w * aspectY / aspectX));
        }
        int left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
        mCrop.set(left, top, left + w, top + h);
        invalidate();
    }

    /** The part of the image inside the frame. */
    public Bitmap getCroppedBitmap() {
        return Bitmap.createBitmap(mBitmap, mCrop.left, mCrop.top, mCrop.width(), mCrop.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null)
            return;
        mScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float left = (getWidth() - mBitmap.getWidth() * mScale) / 2;
        float top = (getHeight() - mBitmap.getHeight() * mScale) / 2;
        mShown.set(left, top, left + mBitmap.getWidth() * mScale, top + mBitmap.getHeight() * mScale);
        canvas.drawBitmap(mBitmap, null, mShown, null);

        RectF frame = new RectF(left + mCrop.left * mScale, top + mCrop.top * mScale,
                left + mCrop.right * mScale, top + mCrop.bottom * mScale);
        canvas.drawRect(mShown.left, mShown.top, mShown.right, frame.top, mShade);
        canvas.drawRect(mShown.left, frame.bottom, mShown.right, mShown.bottom, mShade);
        canvas.drawRect(mShown.left, frame.top, frame.left, frame.bottom, mShade);
        canvas.drawRect(frame.right, frame.top, mShown.right, frame.bottom, mShade);
        canvas.drawRect(frame, mFrame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round((event.getX() - mLastX) / mScale);
                int dy = Math.round((event.getY() - mLastY) / mScale);
                dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
                dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
                mCrop.offset(dx, dy);
                invalidate();
                // fall through: the next move starts from here
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
