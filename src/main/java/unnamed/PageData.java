/*
 * Reads one page's description from JSON: the page number, width and height, and a PageStruct for
 * each element of "page_obj". The per-type counts and the background are read but not kept.
 * disableLinkedObjects then takes each media object that a click object on the same page names as
 * its target and marks it as not on screen.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PageData
{

    int pageNo;
    public int pageWidth;
    public int pageHeight;
    public PageStruct pageObjects[];

    public PageData(JSONObject jsonobject)
    {
        // optInt yields 0 for a missing or non-numeric key, so a page without sizes gets a width
        // and height of 0.
        pageNo = jsonobject.optInt("page_no");
        jsonobject.optInt("img_count");
        jsonobject.optInt("vdo_count");
        jsonobject.optInt("aud_count");
        jsonobject.optInt("gal_count");
        jsonobject.optInt("zoom_count");
        jsonobject.optInt("web_count");
        jsonobject.optInt("click_count");
        jsonobject.optInt("gadget_count");
        pageWidth = jsonobject.optInt("page_width");
        pageHeight = jsonobject.optInt("page_height");
        JSONArray jsonarray = jsonobject.optJSONArray("page_obj");
        // Without "page_obj", pageObjects stays null.
        if(jsonarray != null)
        {
            pageObjects = new PageStruct[jsonarray.length()];
            for(int i = 0; i < pageObjects.length; i++)
                pageObjects[i] = new PageStruct(jsonarray.optJSONObject(i));

        }
        jsonobject.optString("background");
    }

    public final void disableLinkedObjects()
    {
        if(pageObjects == null)
            return;
        // Only objects whose type is exactly "click" (case-sensitive) act as triggers, while
        // target types are matched ignoring case. The action number selects the target type and
        // the name field to use: 5 pairs "vdo" with toVideo, 4 "aud" with toAudio, 7 "web" with
        // toWeb, and 3 "img" with toImage.
        for(int i = 0; i < pageObjects.length; i++)
            if("click".equals(pageObjects[i].type))
            {
                PageStruct pagestruct = pageObjects[i];
                if("click".equals(pagestruct.type))
                {
                    if(5 == pagestruct.clickAction)
                    {
                        // Every matching object is hidden, not just the first, and the trigger's
                        // target name must be non-null because equals is called on it. Example:
                        // clickAction 4 with toAudio "a1" hides each "aud" or "AUD" object named
                        // "a1" but leaves an "img" named "a1" visible.
                        for(int k = 0; k < pageObjects.length; k++)
                            if("vdo".equalsIgnoreCase(pageObjects[k].type) && pagestruct.toVideo.equals(pageObjects[k].name))
                                pageObjects[k].onScreen = false;

                    }
                    if(4 == pagestruct.clickAction)
                    {
                        for(int j = 0; j < pageObjects.length; j++)
                            if("aud".equalsIgnoreCase(pageObjects[j].type) && pagestruct.toAudio.equals(pageObjects[j].name))
                                pageObjects[j].onScreen = false;

                    }
                    if(7 == pagestruct.clickAction)
                    {
                        for(int l = 0; l < pageObjects.length; l++)
                            if("web".equalsIgnoreCase(pageObjects[l].type) && pagestruct.toWeb.equals(pageObjects[l].name))
                                pageObjects[l].onScreen = false;

                    }
                    if(3 == pagestruct.clickAction)
                    {
                        for(int n = 0; n < pageObjects.length; n++)
                            if("img".equalsIgnoreCase(pageObjects[n].type) && pagestruct.toImage.equals(pageObjects[n].name))
                            {
                                pageObjects[n].onScreen = false;
                                (new StringBuilder()).append(pageObjects[n].name).append(" setOnScreen ").append(false).toString();
                                GlobalVariables.logDebug();
                            }

                    }
                }
            }

    }
}
