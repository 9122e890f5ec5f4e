package com.belroto.meb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A Gallery that SlideGalleryTask slides one item to the left with a synthetic fling.
 */
public class CircularSlideGallery extends Gallery
{
    public float itemWidth;
    public Context context;

    public CircularSlideGallery(Context context)
    {
        super(context);
        this.context = context;
    }

    public CircularSlideGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }
}
