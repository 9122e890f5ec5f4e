/*
 * Value holder for one file a page needs: the server URL, the local path it is stored at and the
 * page number, as built by MediaStruct.getPageFiles.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

/**
 * 紀錄頁面需要下載的檔案
 */
public final class PageFile
{
    /**
     * 指定檔案所在伺服器的網址
     */
    public String url;

    /**
     * 下載後存放的檔案路徑
     */
    public String filePath;

    /**
     * 這個檔案出現的那一頁
     */
    public int page;

    public PageFile(final String url, final String filePath, final int page)
    {
        super();
        this.url = url;
        this.filePath = filePath;
        this.page = page;
    }
    
    /**
     * The hash depends on filePath alone, so the same path listed for two pages hashes equal;
     * filePath must be non-null here and in toString.
     */
    @Override
    public final int hashCode()
    {
    	String message = "-------- PageStructFileObject hashCode" + this.filePath.hashCode();
    	GlobalVariables.logDebug();
        return this.filePath.hashCode();
    }
    
    @Override
    public final String toString()
    {
    	return "PageStructFileObject:{url:" + this.url + ",filePath:" + this.filePath + ",page:" + this.page + "} " + this.filePath.hashCode();
    }
}
