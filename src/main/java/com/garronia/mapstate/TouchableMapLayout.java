package com.garronia.mapstate;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame around a map view that tells its listener when a finger goes down on the map and when
 * it is lifted.
 */
public class TouchableMapLayout extends FrameLayout {

    public interface TouchListener {
        void onTouchDown();

        void onTouchUp();
    }

    private TouchListener touchListener;

    public TouchableMapLayout(Context context) {
        super(context);
    }

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchListener.onTouchUp();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
