/*
 * Adapter that shows a fixed set of image files as an endless row for a circular gallery: getCount
 * reports Integer.MAX_VALUE and every position wraps onto an index of imagePaths. getView decodes
 * each file into a new ImageView. The view is sized to fit a per-device box in dp (130x130 on
 * extra-large tablets, 96x96 on other tablets, 80x96 on phones) while keeping the image's aspect
 * ratio. totalWidth holds a running estimate of the row width: the constructor seeds it,
 * getTotalImageWidth recomputes it from image bounds and getView adjusts it per item.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.view.CircularGallery;

import java.io.File;

public final class GalleryImageAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Estimated row width; it starts as count times the box width, e.g. 5 images on a phone give
     * 5*80 = 400.
     */
    private int totalWidth      = 0;
    private String[] imagePaths;

    /**
     * Keeps context and imagePaths; imagePaths must be non-null because its length seeds
     * totalWidth.
     */
    public GalleryImageAdapter(final CircularGallery gallery, Context context, String[] imagePaths, CircularGallery galleryView)
    {
        this.context = context;

        this.imagePaths = imagePaths;
        
		
		if(GlobalVariables.isTablet(this.context) == true)
		{
			if ((this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				this.totalWidth = imagePaths.length * 130;
			}
			else
			{
				this.totalWidth = imagePaths.length * 96;
			}
		}
		else
		{
				this.totalWidth = imagePaths.length * 80;
		}
    }

    /**
     * Maps a virtual gallery position onto an array index by remainder, so with 5 images position
     * 12 becomes 2; positions below the length pass through unchanged.
     */
    private int wrapPosition(int pos)
    {
        if (pos >= imagePaths.length)
        {
            pos = pos % imagePaths.length;
        }

        return pos;
    }
    
    /**
     * Recomputes totalWidth from each image's fitted width in dp and returns it. It stops as soon
     * as the sum passes width, so the result is exact only when it stays at or below width. With
     * null imagePaths the previous estimate is returned untouched.
     */
    public final int getTotalImageWidth(int width)
    {  
    	String startMessage = "getTotalImageWidth " + this.totalWidth;
    	GlobalVariables.logInfo();
    	if( this.imagePaths  != null)
    	{                 
            this.totalWidth = 0;

        	for(int i=0; i<this.imagePaths.length; i++)
        	{
        	    String imgSrc = this.imagePaths[i];

                String srcMessage = "imgSrc: " + imgSrc;
                GlobalVariables.logInfo();
                BitmapFactory.Options option = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // measuring every image does not load whole bitmaps.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgSrc, option);
                int height = option.outHeight;
                int w = option.outWidth;

                int galleryMaxWidth;
                int galleryMaxHeight;
                if(GlobalVariables.isTablet(context) == true)
                {
                    if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    {
                        galleryMaxWidth = 130;
                        galleryMaxHeight = 130;
                    }
                    else
                    {
                        galleryMaxWidth = 96;
                        galleryMaxHeight = 96;
                    }
                }
                else
                {
                    // The limits are in dp on phones and tablets alike; the caller converts the
                    // sum to pixels.
                    galleryMaxHeight = 96;
                    galleryMaxWidth = 80;
                }

                // Ratios are compared by cross-multiplying, so only images relatively narrower
                // than the box are narrowed: a 300x400 image gets maxHeight*300/400.
                if (height != 0 && galleryMaxHeight != 0 && w != 0)
                {
                    // 單圖比率
                    if ((long) w * galleryMaxHeight <= (long) galleryMaxWidth * height)
                    {
                        galleryMaxWidth = galleryMaxHeight * w / height;
                    }
                }
                else if(GlobalVariables.isTablet(context) == true)
                {
                    if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    {
                        galleryMaxWidth = 130;
                    }
                    else
                    {
                        galleryMaxWidth = 96;
                    }
                }
                else
                {
                    galleryMaxWidth = 80;
                }
                
        		this.totalWidth +=  galleryMaxWidth;

        		// Once the sum passes width, the remaining images are not measured.
        		if ( this.totalWidth > width){
            		break;
        		}
        	}
    	
    	}
        
		
        String totalMessage = "\t\t\t\t\t\t\t >> " + totalWidth;
        GlobalVariables.logInfo();

        return this.totalWidth;
    }

    public final String[] getImagePaths()
    {
        return this.imagePaths;
    }
    
    @Override
    public final int getCount()
    {        	
        // An empty array gives 0 so nothing is shown; otherwise the count is effectively unbounded
        // and wrapPosition folds positions back.
        return imagePaths.length == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public final Object getItem(final int position)
    {
        // Returns the wrapped index boxed as an Integer, not the path; getImagePaths gives the
        // paths.
        return wrapPosition(position);
    }

    @Override
    public final long getItemId(final int position)
    {
        return wrapPosition(position);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // A fresh ImageView is built and the full-size bitmap decoded on every call; convertView
        // is not reused.
        ImageView imageView = new ImageView(context);

        int index = wrapPosition(position);

        String path = this.imagePaths[index];
        File file = new File(path);
        if (file.exists())
        {
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(bm);

            int h, w;
            // 單圖比率
            int height = imageView.getDrawable().getIntrinsicHeight();
            int width = imageView.getDrawable().getIntrinsicWidth();

            // Phone box by default; the tablet branch below overrides both limits.
            int galleryMaxWidth = 80;
            int galleryMaxHeight = 96;

            if(GlobalVariables.isTablet(context) == true)
            {
                if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                {
                    galleryMaxWidth = 130;
                    galleryMaxHeight = 130;
                }
                else
                {
                    galleryMaxWidth = 96;
                    galleryMaxHeight = 96;
                }
            }
            
            // Example on a phone: a 400x300 image is wider than the 80x96 box, so the height limit
            // becomes 80*300/400 = 60.
            if (height != 0 && galleryMaxHeight != 0 && width != 0)
            {
                // Cross-multiplying compares aspect ratios without dividing; the else branch
                // narrows tall images, e.g. 300x400 on a phone keeps height 96 and gets width
                // 96*300/400 = 72.
                if ((long) width * galleryMaxHeight > (long) galleryMaxWidth * height)
                {
                    galleryMaxHeight = galleryMaxWidth * height / width;
                }
                else
                {
                    galleryMaxWidth = galleryMaxHeight * width / height;
                }

                // Fitting is done in dp with integer division, then both sides are converted to
                // pixels for the layout params.
                h = (int) GlobalVariables.dpToPx(galleryMaxHeight, context);
                w = (int) GlobalVariables.dpToPx(galleryMaxWidth, context);
            }
            else if(GlobalVariables.isTablet(context) == true)
            {
                if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                {
                    h = (int) GlobalVariables.dpToPx(130f, context);
                    w = (int) GlobalVariables.dpToPx(130f, context);
                }
                else
                {
                    h = (int) GlobalVariables.dpToPx(96f, context);
                    w = (int) GlobalVariables.dpToPx(96f, context);
                }
            }
            else
            {
                h = (int) GlobalVariables.dpToPx(96f, context);
                w = (int) GlobalVariables.dpToPx(80f, context);
            }
            
            // Swaps this item's default box width in totalWidth for its width w; each call for the
            // same position applies the adjustment again.
            if(GlobalVariables.isTablet(context) == true)
            {
                if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                {
                    totalWidth = totalWidth - 130 + w;
                }
                else
                {
                    totalWidth = totalWidth - 96 + w;
                }
            }
            else
            {
                totalWidth = totalWidth - 80 + w;
            }
            imageView.setLayoutParams(new Gallery.LayoutParams(w, h));

        }
        else
        {
        	// A missing file still yields an empty ImageView with the full box size, so the row
        	// keeps a slot for it.
        	if(GlobalVariables.isTablet(context) == true)
        	{
        	    if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        	    {
        	        imageView.setLayoutParams(new Gallery.LayoutParams((int)GlobalVariables.dpToPx(130f, context), 
                            (int)GlobalVariables.dpToPx(130f, context)));
        	    }
        	    else
        	    {
        	        imageView.setLayoutParams(new Gallery.LayoutParams((int)GlobalVariables.dpToPx(96f, context), 
                            (int)GlobalVariables.dpToPx(96f, context)));
        	    }
        	}
        	else
        	{
        	    imageView.setLayoutParams(new Gallery.LayoutParams((int)GlobalVariables.dpToPx(80f, context), 
                    (int)GlobalVariables.dpToPx(96f, context)));    	        	
        	}
        }

        // FIT_XY stretches the bitmap to exactly w by h, which already match its aspect ratio up
        // to rounding.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(R.drawable.drop_shadow2);
        return imageView;
    }
}
