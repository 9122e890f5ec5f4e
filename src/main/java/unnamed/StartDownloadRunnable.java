/*
 * Runnable that runs a new DownloadTask on the activity's current download URL. It passes the
 * stored url and a string made of downloadMediaFileFromUrl/ followed by the JSON parameters'
 * toString text. AsyncTask.execute must be called on the UI thread.
 */
package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

import org.json.JSONObject;

public final class StartDownloadRunnable
  implements Runnable
{
  private ASKMuPDFActivity activity;
  private final JSONObject params;
  private final String url;

  public StartDownloadRunnable(ASKMuPDFActivity paramASKMuPDFActivity, JSONObject paramJSONObject, String paramString)
  {
    this.activity = paramASKMuPDFActivity;
    this.params = paramJSONObject;
    this.url = paramString;
  }

  @Override
  public final void run()
  {
    new DownloadTask("downloadMediaFileFromUrl/" + this.params.toString(), this.url, this.activity).execute(new String[] { ASKMuPDFActivity.getCurrentDownloadUrl(this.activity) });
  }
}
