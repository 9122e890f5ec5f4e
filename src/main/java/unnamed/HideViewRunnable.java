/*
 * Runnable that hides the activity's download layout with GONE, so the layout takes no space; it
 * changes a view, so it must run on the UI thread.
 */
package unnamed;

import android.view.View;

import com.artifex.mupdf.ASKMuPDFActivity;

public final class HideViewRunnable
  implements Runnable
{
  private ASKMuPDFActivity activity;

  public HideViewRunnable(ASKMuPDFActivity paramASKMuPDFActivity)
  {
    this.activity = paramASKMuPDFActivity;
  }

  @Override
  public final void run()
  {
    ASKMuPDFActivity.getDownloadLayout(this.activity).setVisibility(View.GONE);
  }
}
