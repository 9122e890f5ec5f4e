/*
 * Runnable that sets the download progress bar to the given value out of a fixed maximum of 100
 * and makes the download layout visible, so the value is read as a percentage from 0 to 100.
 */
package unnamed;

import android.view.View;

import com.artifex.mupdf.ASKMuPDFActivity;

public final class ShowProgressRunnable
  implements Runnable
{
  private ASKMuPDFActivity activity;
  private final int progress;

  public ShowProgressRunnable(ASKMuPDFActivity paramASKMuPDFActivity, int paramInt)
  {
    this.activity = paramASKMuPDFActivity;
    this.progress = paramInt;
  }

  @Override
  public final void run()
  {
    ASKMuPDFActivity.getDownloadProgress(this.activity).setMax(100);
    ASKMuPDFActivity.getDownloadProgress(this.activity).setProgress(this.progress);
    ASKMuPDFActivity.getDownloadLayout(this.activity).setVisibility(View.VISIBLE);
  }
}
