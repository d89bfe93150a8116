/*
 * A TextView that, from each constructor, sets the typeface RobotoTypefaces.obtainTypeface returns
 * for the integer typeface attribute.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lordalia.mangahere.R;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context) {
        super(context);
        applyAttributes(context, null, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        int typeFace = 0;
        // In the layout editor no typeface is set, so the preview keeps the default one.
        if (isInEditMode()) {
            return;
        }
        if (attrs != null) {
            // The defStyle from the three-argument constructor is passed as the default style
            // attribute for this lookup.
            TypedArray attributes =
                    context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView, defStyle, 0);
            // The regular face, 0, is used when the attribute is absent or attrs is null.
            typeFace = attributes.getInt(R.styleable.RobotoTextView_typeface, 0);
            attributes.recycle();
        }
        Typeface roboto = RobotoTypefaces.obtainTypeface(context, typeFace);
        setTypeface(roboto);
    }
}
