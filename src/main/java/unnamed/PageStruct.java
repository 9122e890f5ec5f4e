/*
 * Parses one page object from JSON: the rect object gives its position and size. The uri object's
 * type (img, aud, vdo, click, gal or web, in any case) decides which further keys are read into
 * the public fields. Each instance can hold a Bitmap, which setBitmap swaps while recycling the
 * previous one and which recycleBitmap frees. getDisplayRect scales a rect from page units to a
 * display by the height ratio, and toString returns the JSON text the object was built from.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belroto.meb.GlobalVariables;

import org.json.JSONObject;

public final class PageStruct
{
    /**
     * Set only for click objects; the constructor fixes the priority order among targets.
     */
    public int clickAction;
    public String direction;
    public String filename;
    public String filenamesText;
    /**
     * Defaults to an empty array so non-gallery objects yield no names; only gal objects fill it.
     */
    public String[] filenames = new String[0];
    public String name;
    public String openPage;
    public String openWeb;
    public String openGal;
    public String scale;

    public String toAudio;
    public String toImage;
    public String toVideo;
    public String toWeb;
    public String type;
    public String url;
    public boolean autoplay;
    public boolean clickable;
    public boolean close;
    public boolean repeat;
    public boolean scrollable;

    public boolean show;
    /**
     * False while a click object hides this one (PageData.disableLinkedObjects).
     */
    public boolean onScreen = true;
    public int galIndex;
    public int paging;
    public int ratio;

    public int rectX;
    public int rectY;
    public int rectWidth;
    public int rectHeight;

    
    /**
     * 存放这个PageStruct所指定的目标文件的Bitmap
     */
    public Bitmap bitmap;

    /**
     * Original JSON text captured in the constructor and returned by toString, which MediaStruct
     * logs.
     */
    private String json;
    
    
    
    /**
     * 把在目标容器上标出PageStruct的绘制范围，webBitmap和phoneBitmap都是理论上的目标值，实际上的绘制会根据容器和屏幕分辨的缩放率调整
     */
    public static Rect getDisplayRect(final int pdfBitmapWidth, final int pdfBitmapHeight, final int displayWidth, final int displayHeight, final int webBitmapWidth, final int webBitmapHeight, final Rect ob)
    {
        Rect ret;

        {
            // 依容器高度与页面高度的比例缩放
            double scale = (double) displayHeight / webBitmapHeight;

            int roundFactor = 0;

            // ob.right and ob.bottom are treated as width and height added to the scaled origin.
            // Example: displayHeight 1000 over webBitmapHeight 500 gives scale 2, and ob
            // (10,20,100,50) becomes (20,40,220,140). The int casts truncate, since roundFactor
            // adds 0.
            int offsetLeft = (int) ((ob.left * scale) + roundFactor);
            int offsetTop = (int) ((ob.top * scale) + roundFactor);
            int offsetRight = (int) (offsetLeft + (ob.right * scale) + roundFactor);
            int offsetBottom = (int) (offsetTop + (ob.bottom * scale) + roundFactor);

            ret = new Rect(offsetLeft, offsetTop, offsetRight, offsetBottom);

            String message = "getDisplayRect left" + offsetLeft + ", right" + offsetRight + ", top" + offsetTop + ", bottom" + offsetBottom
                    + " display w:" + displayWidth + " h:" + displayHeight + " page w:" + webBitmapWidth + " h:" + webBitmapHeight
                    + " actaul page w:" + webBitmapWidth + " h:" + webBitmapHeight + " pdf w:" + pdfBitmapWidth + " h:" + pdfBitmapHeight
                    + " scale " + scale;
            GlobalVariables.logInfo();
        }

        return ret;
    }

    /**
     * Recycles the bitmap and nulls the field, so a second call does nothing.
     */
    public final void recycleBitmap()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The new bitmap is stored before the old one is recycled; a null argument just releases the
     * current bitmap.
     */
    public final void setBitmap(Bitmap bitmap)
    {
        final Bitmap tmp = this.bitmap;
        this.bitmap = bitmap;

        if (tmp != null)
        {
            tmp.recycle();
        }
    }

    /**
     * Expects both rect and uri objects to be present; missing numeric rect keys read as 0 through
     * optInt.
     */
    public PageStruct(final JSONObject po)
    {

        json = po.toString();

        JSONObject rect = po.optJSONObject("rect");
        rectX = rect.optInt("x");
        rectY = rect.optInt("y");
        rectWidth = rect.optInt("width");
        rectHeight = rect.optInt("height");

        JSONObject uri = po.optJSONObject("uri");
        type = uri.optString("type");
        name = uri.optString("name");
        uri.optInt("zindex", 1000);

        // An unrecognised type leaves only rect, type and name set.
        if ("img".equalsIgnoreCase(type))
        {
            filename = uri.optString("filename");
            // Flags are true only for the integer 1; missing keys count as 0.
            autoplay = (uri.optInt("autoplay", 0) == 1);
            clickable = (uri.optInt("clickable", 0) == 1);
            close = (uri.optInt("close", 0) == 1);
            scrollable = (uri.optInt("scrollable", 0) == 1);
            uri.optInt("paging", 0); // not used
            uri.optInt("ratio", 0); // not used
            if (scrollable)
            {
                // Direction is read only for scrollable images and defaults to horizontal.
                direction = uri.optString("direction", "horizontal");
            }
            uri.optString("transition", null); // not used
            // Images default to the fit scale; video, gallery and web objects leave scale null
            // when the key is absent.
            scale = uri.optString("scale", "fit");
        }
        else if ("aud".equalsIgnoreCase(type))
        {
            filename = uri.optString("filename");
            autoplay = (uri.optInt("autoplay", 0) == 1);
            clickable = (uri.optInt("clickable", 0) == 1);
            repeat = (uri.optInt("repeat", 0) == 1);
            show = (uri.optInt("show", 0) == 1);
        }
        else if ("vdo".equalsIgnoreCase(type))
        {
            filename = uri.optString("filename");
            autoplay = (uri.optInt("autoplay", 0) == 1);
            clickable = (uri.optInt("clickable", 0) == 1);
            repeat = (uri.optInt("repeat", 0) == 1);
            uri.optInt("fullscreen", 0); // not used
            show = (uri.optInt("show", 0) == 1);
            close = (uri.optInt("close", 0) == 1);
            direction = uri.optString("direction", null);
            uri.optString("transition", null); // not used
            scale = uri.optString("scale", null);
            uri.optInt("ratio", 0); // not used
        }
        else if ("click".equalsIgnoreCase(type))
        {
            galIndex = uri.optInt("galindex", 0);
            toAudio = uri.optString("togaud", null);
            toVideo = uri.optString("togvdo", null);
            toImage = uri.optString("togimg", null);
            openPage = uri.optString("openpage", null);
            openWeb = uri.optString("openweb", null);
            openGal = uri.optString("opengal", null);
            toWeb = uri.optString("togweb", null);

            // The first non-null target wins in this order: togaud 4, togvdo 5, togimg 3, openpage
            // 2, openweb 1, opengal 6, togweb 7, otherwise 0.
            if (toAudio != null)
            {
                clickAction = 4;
            }
            else if (toVideo != null)
            {
                clickAction = 5;
            }
            else if (toImage != null)
            {
                clickAction = 3;
            }
            else if (openPage != null)
            {
                clickAction = 2;
            }
            else if (openWeb != null)
            {
                clickAction = 1;
            }
            else if (openGal != null)
            {
                clickAction = 6;
            }
            else if (toWeb != null)
            {
                clickAction = 7;
            }
            else
            {
                clickAction = 0;
            }
        }
        else if ("gal".equalsIgnoreCase(type))
        {
            uri.optString("filetype"); // not used
            filenamesText = uri.optString("filenames");
            // Names are split on colons, so "a.jpg:b.jpg" gives two entries; an empty or missing
            // text gives one empty string, which MediaStruct skips.
            filenames = filenamesText.split(":");
            uri.optInt("fullscreen", 0); // not used
            close = ((uri.optInt("close", 0)) == 1);
            direction = uri.optString("direction", null);
            uri.optInt("pagingenable", 0); // not used
            scale = uri.optString("scale", null);
            // Gallery objects always start at the first image.
            galIndex = 0;
        }
        else if ("web".equalsIgnoreCase(type))
        {
            uri.optInt("offlineview", 0); // not used
            url = uri.optString("url");
            uri.optString("startpage", null); // not used
            autoplay = ((uri.optInt("autoplay", 0)) == 1);
            clickable = ((uri.optInt("clickable", 0)) == 1);
            close = ((uri.optInt("close", 0)) == 1);
            uri.optString("transition", null); // not used
            scale = uri.optString("scale", null);
        }
    }

    @Override
    public final String toString()
    {
        return json;
    }

}
