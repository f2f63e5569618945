/*
 * Stand-in for the HTML text view library, which no registry here serves: the project only
 * names the type, so it is a plain TextView.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
