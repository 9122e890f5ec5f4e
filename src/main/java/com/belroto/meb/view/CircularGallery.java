package com.belroto.meb.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import unnamed.GalleryImageAdapter;

/**
 * A Gallery of book covers that seems endless: its adapter wraps positions, so it starts in the
 * middle of the range.
 */
public class CircularGallery extends Gallery
{
    private GalleryImageAdapter imageAdapter;

    public CircularGallery(Context context)
    {
        super(context);
    }

    public CircularGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CircularGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setBooks(Activity activity, String[] imagePaths)
    {
        imageAdapter = new GalleryImageAdapter(this, activity, imagePaths, this);
        setAdapter(imageAdapter);
        if (imagePaths.length > 0)
        {
            int middle = Integer.MAX_VALUE / 2;
            setSelection(middle - middle % imagePaths.length);
        }
    }

    /** The width the covers need, up to the first sum past parentWidth. */
    public int getContentWidth(int parentWidth)
    {
        return imageAdapter == null ? 0 : imageAdapter.getTotalImageWidth(parentWidth);
    }
}
