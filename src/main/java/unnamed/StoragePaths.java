/*
 * Constant storage paths: public thumbnails and banners under an app folder on external storage,
 * and private thumbnails and databases under the app's data folder. As interface fields, they are
 * computed once, when the interface is first used.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public interface StoragePaths
{
    File externalStorageDir = Environment.getExternalStorageDirectory();
    String appDir = externalStorageDir.getAbsolutePath() + File.separator + "menhealth" + File.separator;
    String dataDir = Environment.getDataDirectory() + ("/data/com.belroto.menhealth/");
    String storeThumbnailsDir = appDir + "store_thumbnails/";
    String publisherThumbnailDir = appDir + "publisher_thumbnail/";
    String bannerAdDir = appDir + "banner_ad/";
    String myBookThumbnailsDir = dataDir + "mybook_thumbnails/";
    String databasesDir = dataDir + "databases/";
}
