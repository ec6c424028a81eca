/*
 * A ViewFlipper with only the XML constructor, so it is created by layout inflation.
 */
package beldedor.solutions.teva.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The page flipper of the agenda and travel screens, declared in their layouts.
 */
public class DecentViewFlipper extends ViewFlipper {

    public DecentViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
