/*
 * A view that draws one red vertical line per byte of the array passed to updateVisulizer, each
 * line as long as the byte's unsigned value. Nothing is drawn until an array has been supplied.
 */
package com.tormetec.smartHome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisulizerView extends View {

    private byte[] mBytes;
    private Paint mPaint = new Paint();

    public VisulizerView(Context context) {
        super(context);
    }

    public VisulizerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public VisulizerView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the array reference as given; postInvalidate() schedules onDraw to repaint with it.
     * The FFT arrives on a worker thread.
     */
    public void updateVisulizer(byte[] bytes){
        mBytes = bytes;
        postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (mBytes != null){
            mPaint.setStrokeWidth(12);
            mPaint.setColor(Color.RED);
            mPaint.setAntiAlias(true);

            for (int t = 0; t < mBytes.length; t++){
                // The mask reads the byte as unsigned: byte -56 gives 200, so index 3 draws from
                // (70, 50) down to (70, 250), and each line sits 20 px to the right of the one
                // before.
                int mCurrentLowerY = 50 + (mBytes[t] & 0Xff);
                canvas.drawLine(t*20+10,50,t*20+10,mCurrentLowerY, mPaint);
            }
        }
    }
}
