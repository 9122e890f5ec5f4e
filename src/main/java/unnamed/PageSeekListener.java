/*
 * Seek bar listener that updates the page label on every progress change while the bar moves, but
 * moves the reader view only when the touch ends.
 */
package unnamed;

import android.widget.SeekBar;

import com.artifex.mupdf.ASKMuPDFActivity;

public final class PageSeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  private ASKMuPDFActivity activity;

  public PageSeekListener(ASKMuPDFActivity paramASKMuPDFActivity)
  {
    this.activity = paramASKMuPDFActivity;
  }

  @Override
  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    this.activity.updatePageLabel(paramInt);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
    // Jumping only on release means the reader does not switch pages for every intermediate
    // position during a drag.
    ASKMuPDFActivity.getReaderView(this.activity).setDisplayedViewIndex(paramSeekBar.getProgress());
  }
}
