/*
 * Turns a media JSON into download bookkeeping: media_path gives the server base URL, and each
 * media_struct entry becomes a PageData keyed by its page number. Files are kept locally under
 * dest plus media/. getPageFiles lists one page's files as URL and local path pairs. downloadAll
 * starts a download for the first file not yet on disk and then returns, so each call starts at
 * most one download. Every name those two methods use is checked by isInMediaDir, and
 * recycleDistantPages frees bitmaps of pages away from the current one.
 */
package unnamed;

import android.app.Activity;

import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaStruct
{
	/**
	 * Passed to each DownloadTask that downloadAll starts.
	 */
	private Activity activity;
	
    /**
     * Server base URL with a trailing slash; null after a JSON error.
     */
    public String mediaPath;
    /**
     * Local directory ending in media/ as set by the constructor; file names are appended to it
     * directly.
     */
    public String mediaDir;
    /**
     * Maps page number as Integer to PageData; null when the JSON fails to parse.
     */
    public HashMap pages;
    /**
     * When positive, only pages numbered up to this value are read.
     */
    public int sampleSize;

    public MediaStruct(final String jsonString, final String dest, final Activity activity, final int sampleSize)
    {
        String sampleMessage = "StructMeb ---- sampleSize: " + sampleSize;
        GlobalVariables.logVerbose();
        this.sampleSize = sampleSize;

        // Adds a missing trailing slash, so dest "books/a" gives mediaDir "books/a/media/".
        String currentDir = dest;
        if (currentDir != null)
        {
            if (!currentDir.endsWith("/"))
            {
                currentDir += "/";
            }
        }
        this.mediaDir = currentDir + "media/";
        File mediaPath = new File(this.mediaDir);
        // The mkdirs result is only logged; construction goes on even if the directory could not
        // be made.
        if (!mediaPath.isDirectory())
        {
        	Boolean hasDirCreated = mediaPath.mkdirs();
        	String createdMessage = mediaPath + " hasDirCreated = " + hasDirCreated;
        	GlobalVariables.logDebug();
        }
        this.activity = activity;
        try
        {
            final JSONObject millObject = new JSONObject(jsonString);
            this.mediaPath = millObject.getString("media_path");
            if (this.mediaPath != null)
            {
                if (!this.mediaPath.endsWith("/"))
                {
                    this.mediaPath += "/";
                }
            }
            final JSONArray mediaStruct = millObject.getJSONArray("media_struct");
            if (this.mediaPath == null || mediaStruct == null)
            {
                return;
            }

            this.pages = new HashMap();

            int loop = mediaStruct.length();
            if (sampleSize > 0)
            {
                loop = sampleSize;
            }

            for (int x = 0; x < mediaStruct.length(); x++)
            {
                final PageData pageData = new PageData(mediaStruct.getJSONObject(x));
                // loop is the page-number limit, so sampleSize 3 keeps pages 1 to 3. The scan
                // stops at the first entry numbered above the limit, so later entries are skipped
                // even if their numbers are lower.
                if (sampleSize > 0 && pageData.pageNo > loop)
                {
                    String stopMessage = "**** media struct stop reading at page " + pageData.pageNo;
                    GlobalVariables.logError();
                    break;
                }

                // A repeated page number replaces the earlier PageData.
                this.pages.put(Integer.valueOf(pageData.pageNo), pageData);
            }
        }
        catch (final JSONException e)
        {
            String errorMessage = "structmeb: '" + jsonString + "'";
            GlobalVariables.logError();
            e.printStackTrace();
            this.mediaPath = null;
            this.pages = null;
        }
    }

    /**
     * Builds the download list for one page: for each object, its single filename comes first and
     * then each gallery filename. Null or empty names and names that resolve outside mediaDir are
     * skipped. Each kept name becomes a PageFile with mediaPath + name as URL and mediaDir + name
     * as local path; duplicates are kept.
     */
    @SuppressWarnings("unchecked")
	public final ArrayList getPageFiles(final int pageNo)
    {
        if (this.mediaPath == null)
        {
            String nullMessage = this.getClass().getName() + " mediaPath is null";
            GlobalVariables.logError();
            return new ArrayList();
        }
        else
        {
            final ArrayList ret = new ArrayList();
            if((new StringBuilder("downloadMediaFilePage ")).append(pageNo).toString() != null)
            {
            	 GlobalVariables.logDebug();
            }
            // The int is boxed to Integer, matching the keys written in the constructor.
            PageData pageData = (PageData) this.pages.get(pageNo);

            PageStruct[] pageObjects = pageData.pageObjects;

            // A page without objects gives an empty list.
            if (pageObjects == null)
            {
            	return ret;
            }

            for (int popLoop = 0; popLoop < pageObjects.length; popLoop++)
            {
                String structMessage = "page " + pageNo + " ---- pagestruct " + popLoop + ": '" + pageObjects[popLoop] + "'";
                GlobalVariables.logInfo();
                String filename = pageObjects[popLoop].filename;

                if (filename != null && !filename.equals("") && isInMediaDir(filename))
                {
                    String path = this.mediaDir + filename;
                    String mUrl = this.mediaPath + filename;
                    // 紀錄頁面需要下載的檔案
                    final PageFile pageFileTmpObject = new PageFile(mUrl, path, pageNo);
                    ret.add(pageFileTmpObject);
                }

                String[] filenames = pageObjects[popLoop].filenames;
                if (filenames != null && filenames.length > 0)
                {
                    for (int i = 0; i < filenames.length; i++)
                    {
                        if (filenames[i] != null && !filenames[i].equals("") && isInMediaDir(filenames[i]))
                        {
                            String path = this.mediaDir + filenames[i];
                            String mUrl = this.mediaPath + filenames[i];
                            // 紀錄頁面需要下載的檔案
                            final PageFile pageFileTmpObject = new PageFile(mUrl, path, pageNo);
                            ret.add(pageFileTmpObject);

                        }
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Visits pages in HashMap order, which is unspecified, and within each object checks gallery
     * filenames before its single filename. The first valid name with no file on disk starts a
     * DownloadTask and ends the call. Files already present count as done whatever their size.
     */
    public final void downloadAll(boolean hasScreenChanging)
    {
    	String startMessage = "downloadAllMediaFile " + this.mediaDir;
    	GlobalVariables.logDebug();
        // mediaDir from the constructor already ends with a slash, so this only matters if the
        // field was reassigned.
        if (this.mediaDir != null)
        {
            if (!this.mediaDir.endsWith("/"))
            {
                this.mediaDir += "/";
            }
        }

        
        File mediaPath = new File(this.mediaDir);
        // Creates the directory only when nothing exists at that path; otherwise its state is just
        // logged.
        if ( mediaPath.isDirectory() == false && mediaPath.exists() == false )
        {
            Boolean hasDirCreated = mediaPath.mkdirs();
            String createdMessage = mediaPath + " hasDirCreated = " + hasDirCreated;
            GlobalVariables.logDebug();
        }
        else
        {
        	String existsMessage = mediaPath + " exists = " + mediaPath.exists();
        	GlobalVariables.logDebug();
        	String directoryMessage = mediaPath + " isDirectory = " + mediaPath.isDirectory();
        	GlobalVariables.logDebug();
        }

        if (this.pages == null)
        {
            return;
        }

        for (Iterator iterator = this.pages.values().iterator(); iterator.hasNext();)
        {
            PageData pw = (PageData) iterator.next();
            
            PageStruct[] pageObjects = pw.pageObjects;
            
            if (pageObjects == null)
            {
                // A page with no objects is skipped; the scan goes on with the next page.
                continue;
            }
            for (int i = 0; i < pageObjects.length; i++)
            {
                String filename = pageObjects[i].filename;
                String[] filenames = pageObjects[i].filenames;
                
                if (filenames != null && filenames.length > 0)
                {
                    for (int j = 0; j < filenames.length; j++)
                    {
                        if (filenames[j] != null && !filenames[j].equals("") && isInMediaDir(filenames[j]))
                        {
                            File f = new File(this.mediaDir + filenames[j]);
                            if (!f.exists())
                            {
                                String url = this.mediaPath + filenames[j];
                                String msg = "download file " + this.mediaDir + filenames[j] + " for page " + pw.pageNo + " url(" + url + ")";
                                GlobalVariables.logInfo();
                                // The task gets a label built from the name and the local target
                                // path, and is executed with the server URL.
                                new DownloadTask("downloadMediaByUrl/" + filenames[j], this.mediaDir + filenames[j], this.activity).execute(new String[]{url});
                                return;
                            }
                            else
                            {
                            	GlobalVariables.logWarning();
                            }
                        }
                    }
                }
                else
                {
                	String missingMessage = "downloadAllMediaFile filenames is null on page " + pw.pageNo;
                	GlobalVariables.logWarning();
                }

                if (filename != null && !filename.equals("") && isInMediaDir(filename))
                {
                    File f = new File(this.mediaDir + filename);
                    if (!f.exists())
                    {
                        String url = this.mediaPath + filename;
                        String msg = "download file " + this.mediaDir + filename + " for page " + pw.pageNo + " url(" + url + ")";
                        GlobalVariables.logInfo();
                        new DownloadTask("downloadMediaByUrl/" + filename, this.mediaDir + filename, this.activity).execute(new String[]{url});
                        return;
                    }
                    else
                    {
                    	GlobalVariables.logWarning();
                    }
                }
                else
                {
                	String missingMessage = "downloadAllMediaFile filename is null on page " + pw.pageNo;
                	GlobalVariables.logWarning();
                }
            }
        }
    }
    
    /**
     * Resolves mediaDir and mediaDir + filename to canonical paths and accepts the name only if
     * the target lies strictly inside mediaDir, e.g. "img/a.png" passes and "../a.png" fails.
     * Adding the separator to base stops a sibling such as media2 from matching by prefix; an
     * IOException rejects the name.
     */
    private boolean isInMediaDir(final String filename)
    {
        try
        {
            String base = new File(this.mediaDir).getCanonicalPath() + File.separator;
            String target = new File(this.mediaDir + filename).getCanonicalPath();
            return target.startsWith(base);
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /**
     * Returns null for a page number not in the map.
     */
    public final PageData getPage(int pageNo)
    {
        return (PageData)this.pages.get(pageNo);
    }

    /**
     * Releases bitmaps through PageStruct.recycleBitmap for pages outside the window. PageData
     * entries stay in the map, and a repeat call finds those bitmaps already null.
     */
    public final void recycleDistantPages(final int currentPage)
    {
        PageData pw;
        
        for (Iterator iterator = this.pages.values().iterator(); iterator.hasNext();)
        {
        	pw = (PageData)iterator.next();
        	
        	// Keeps the current page and one page on each side; current 5 keeps 4, 5 and 6.
        	// Pages without objects are skipped.
        	if(pw.pageObjects != null && ((pw.pageNo < currentPage - 1) || (pw.pageNo > currentPage + 1)))
        	{
                final int k = pw.pageObjects.length;
                for (int j = 0; j < k; j++)
                {
                    PageStruct page = pw.pageObjects[j];
                    page.recycleBitmap();
                }        		
        	}
        }
    }
}
