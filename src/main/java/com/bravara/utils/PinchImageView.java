package com.bravara.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An image that fits the view's width and can be zoomed with two fingers (up to maxZoom times the
 * fitted size) and dragged. The image matrix maps image pixels to view pixels as
 * view = image * scale + translate, so getScaleX/Y and getTranslateX/Y describe the zoom, not the
 * view's own transform. A tap (no drag, no pinch) is handed to the other touch listener.
 */
public class PinchImageView extends ImageView implements View.OnTouchListener {

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final int mMaxZoom;
    private final int mTouchSlop;
    private final ScaleGestureDetector mScaleDetector;

    private float mMinScale = 1f;
    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;
    private boolean mIsTap;
    private View.OnTouchListener mAnotherTouchListener;

    public PinchImageView(Context context, int maxZoom) {
        super(context);
        mMaxZoom = maxZoom;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(mMatrix);
        setOnTouchListener(this);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScaleX();
                float factor = detector.getScaleFactor();
                // Keeps the zoom between the fitted size and maxZoom times it.
                factor = Math.max(mMinScale / scale, Math.min(factor, mMinScale * mMaxZoom / scale));
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateMatrix();
                return true;
            }
        });
    }

    public void setAnotherTouchListener(View.OnTouchListener listener) {
        mAnotherTouchListener = listener;
    }

    @Override
    public float getScaleX() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public float getScaleY() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_Y];
    }

    public float getTranslateX() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MTRANS_X];
    }

    public float getTranslateY() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MTRANS_Y];
    }

    /**
     * Fits the image to the new width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && w > 0) {
            mMinScale = (float) w / d.getIntrinsicWidth();
            mMatrix.setScale(mMinScale, mMinScale);
            updateMatrix();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mIsTap = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mIsTap = false;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mIsTap = false;
                }
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    updateMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTap && mAnotherTouchListener != null) {
                    mAnotherTouchListener.onTouch(v, event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Keeps the image over the view: it can't be dragged past its edges, and a side smaller than
     * the view stays at the top or left.
     */
    protected void updateMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            float scale = getScaleX();
            float minX = Math.min(0, getWidth() - d.getIntrinsicWidth() * scale);
            float minY = Math.min(0, getHeight() - d.getIntrinsicHeight() * scale);
            float x = getTranslateX();
            float y = getTranslateY();
            mMatrix.postTranslate(Math.max(minX, Math.min(0, x)) - x, Math.max(minY, Math.min(0, y)) - y);
        }
        setImageMatrix(mMatrix);
    }
}
