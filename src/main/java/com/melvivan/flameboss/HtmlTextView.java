/*
 * Renders the text of a custom htmlText XML attribute as styled text when the view is inflated.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray must be recycled, which the finally block does even when reading fails.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HtmlTextView, 0, 0);
        try {
            String htmlText = a.getString(R.styleable.HtmlTextView_htmlText);
            // If the attribute is absent, the text set by the standard attributes stays.
            if (htmlText != null) {
                setText(MyUtilities.stringToSpanned(htmlText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }
}
