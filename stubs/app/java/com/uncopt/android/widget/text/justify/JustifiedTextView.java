// Stand-in for JustifiedTextView (com.uncopt.android.widget.text.justify), written from the app's
// calls: a TextView for layouts whose lines are justified where the platform can (API 26+).
// No registry here serves the library.
package com.uncopt.android.widget.text.justify;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifiedTextView extends TextView {

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Below API 26 lines stay ragged; the library justifies there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
