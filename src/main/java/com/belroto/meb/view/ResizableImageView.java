package com.belroto.meb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps its picture's aspect ratio when it is resized.
 */
public class ResizableImageView extends ImageView
{
    public ResizableImageView(Context context)
    {
        super(context);
        setAdjustViewBounds(true);
    }

    public ResizableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setAdjustViewBounds(true);
    }
}
