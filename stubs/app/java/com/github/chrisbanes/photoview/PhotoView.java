// Stand-in for PhotoView (com.github.chrisbanes.photoview), written from the app's calls: an
// ImageView that layouts can name and Picasso can load into. No registry here serves the library;
// the app shows the picture fitted to the screen, without zoom gestures.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
