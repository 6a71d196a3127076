package com.bravara.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * Draws a code as a Code 128 barcode, black bars on white, at the given size in pixels. A
 * missing, empty or unencodable code draws only the white background.
 */
public class BarCodeGenerator extends View {

    private final int mWidth;
    private final int mHeight;
    private final Paint mBarPaint = new Paint();
    private BitMatrix mMatrix;

    public BarCodeGenerator(Context context, String code, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        mBarPaint.setColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);

        if (code != null) {
            try {
                // The writer spreads the modules over the width, with a quiet zone on both sides.
                mMatrix = new Code128Writer().encode(code, BarcodeFormat.CODE_128, width, height);
            } catch (IllegalArgumentException e) {
                // thrown for empty contents or characters Code 128 can't hold
                mMatrix = null;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
    }

    /**
     * Each dark column of the matrix is one bar pixel wide, over the whole height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMatrix == null) {
            return;
        }
        for (int x = 0; x < mMatrix.getWidth(); x++) {
            if (mMatrix.get(x, 0)) {
                canvas.drawRect(x, 0, x + 1, getHeight(), mBarPaint);
            }
        }
    }
}
