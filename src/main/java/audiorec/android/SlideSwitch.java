/*
 * Draws a two-state slider and turns a horizontal drag into open or close events. The press
 * records where the finger went down, and only the release decides, by how far it moved, whether
 * the state flips and the listener is told. setState() changes only the drawing and never calls
 * the listener.
 */
package audiorec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-stop control: sliding the knob across more than half the width opens it and calls
 * open(), sliding it back calls close(). While not slideable it ignores touches.
 */
public class SlideSwitch extends View {
    private boolean mOpen = false;
    private boolean mSlideable = true;
    private SlideListener mListener;
    private float mDownX;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface SlideListener {
        void open();

        void close();
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setState(boolean open) {
        mOpen = open;
        invalidate();
    }

    public void setSlideable(boolean slideable) {
        mSlideable = slideable;
    }

    public void setSlideListener(SlideListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        mPaint.setColor(mOpen ? 0xFF388E3C : 0xFF757575);
        canvas.drawRect(0, 0, width, height, mPaint);
        // The knob is a square as tall as the view, at the left edge when closed and flush right
        // when open; on a 600 by 100 px view it spans 500 to 600 once open.
        float knob = mOpen ? width - height : 0;
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(knob, 0, knob + height, height, mPaint);
        mPaint.setTextSize(height / 3f);
        canvas.drawText(mOpen ? "Stopped" : "Slide to stop", width / 2f, height * 0.6f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSlideable) {
            return false;
        }
        // Moves are ignored, so the knob jumps only on release. On a 600 px wide switch, a release
        // more than 300 px right of the press opens it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float moved = event.getX() - mDownX;
            if (!mOpen && moved > getWidth() / 2f) {
                setState(true);
                if (mListener != null) {
                    mListener.open();
                }
            } else if (mOpen && -moved > getWidth() / 2f) {
                setState(false);
                if (mListener != null) {
                    mListener.close();
                }
            }
        }
        // Claiming the press is what lets the release reach this view.
        return true;
    }
}
