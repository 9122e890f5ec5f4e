/*
 * Runnable that hides the activity's download layout and then calls g() on its reader view; it
 * changes views, so it must run on the UI thread.
 */
package unnamed;

import android.view.View;

import com.artifex.mupdf.ASKMuPDFActivity;

public final class HideViewAndRefreshRunnable
  implements Runnable
{
  private ASKMuPDFActivity activity;

  public HideViewAndRefreshRunnable(ASKMuPDFActivity paramASKMuPDFActivity)
  {
    this.activity = paramASKMuPDFActivity;
  }

  @Override
  public final void run()
  {
    ASKMuPDFActivity.getDownloadLayout(this.activity).setVisibility(View.GONE);
    ASKMuPDFActivity.getReaderView(this.activity).g();
  }
}
