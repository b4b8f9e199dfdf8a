/*
 * Draws a faint dark-gray grid of vertical and horizontal lines spaced 25 pixels apart across the
 * whole view.
 */
package com.valranex.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BorderView extends View {
    Paint gridPaint = new Paint();

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.DKGRAY);
        // Alpha 96 of 255 keeps the grid translucent over whatever lies beneath it.
        gridPaint.setAlpha(96);
    }
    @Override
    protected void onDraw(Canvas canvas){
        int w,h,cx,cy;
        w = this.getWidth();
        h = this.getHeight();
        // Line counts are floored: a width of 110 gives cx = 4, so vertical lines are drawn at 0,
        // 25, 50 and 75 and none at 100.
        cx = w / 25;
        cy = h / 25;
        for(int i = 0; i < cx; i++){
            canvas.drawLine(25*i, 0, 25*i, h, gridPaint);
        }
        for(int i = 0; i < cy; i++){
            canvas.drawLine(0, 25*i, w, 25*i, gridPaint);
        }
    }
}
