/*
 * ScrollView that forwards each scroll change to one optional listener. A new listener replaces
 * the old one, and null stops the calls.
 */
package beldedor.solutions.teva.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener every time it scrolls.
 */
public class MyScrollView extends ScrollView {

    private OnScrollViewListener listener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called after the base class has handled the change, with the listener itself as the
        // argument. The offsets l, t, oldl and oldt are not passed on.
        if (listener != null) listener.onScrollChanged(listener);
    }

    public interface OnScrollViewListener {
        void onScrollChanged(MyScrollView.OnScrollViewListener listener);
    }
}
