/*
 * Searches page by page in the background. doInBackground walks pages from a start point, moving
 * by the step given as its one argument, and publishes each page index so the busy dialog can show
 * progress. It returns the first page that has hit rectangles. The busy dialog is scheduled 200 ms
 * after the start and is cancelled when the search finishes or is cancelled, so a short search may
 * never show it. A hit is stored in the shared static SearchResult.lastResult, which sets where
 * the next search starts.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.R;

public final class SearchTask
  extends AsyncTask<Integer, Integer, SearchResult>
{
  private ASKMuPDFActivity activity;
  private final BusyDialog dialog;

  public SearchTask(ASKMuPDFActivity paramASKMuPDFActivity, BusyDialog paramBusyDialog)
  {
    this.activity = paramASKMuPDFActivity;
    this.dialog = paramBusyDialog;
  }

  @Override
  protected final SearchResult doInBackground(Integer[] paramArrayOfInteger)
  {
    // Start next to the previous hit in the search direction, or at the displayed page
    int i;
    if (SearchResult.lastResult == null)
    {
      i = ASKMuPDFActivity.getReaderView(this.activity).a();
    }
    else
    {
      // Example: if the last hit was on page 4 and the step is -1, the search begins at page 3, so
      // the same hit is not found again.
      i = SearchResult.lastResult.page + paramArrayOfInteger[0].intValue();
    }
    // The loop stops past either end of the document or once the task is cancelled; in both cases
    // null is returned.
    while ((i >= 0) && (i < ASKMuPDFActivity.getPageCount(this.activity)) && (!isCancelled()))
    {
      publishProgress(new Integer[] { Integer.valueOf(i) });
      RectF[] arrayOfRectF = ASKMuPDFActivity.getMuPdfCore(this.activity).a(i, ASKMuPDFActivity.getSearchField(this.activity).getText().toString());
      if ((arrayOfRectF != null) && (arrayOfRectF.length > 0))
      {
        return new SearchResult(ASKMuPDFActivity.getSearchField(this.activity).getText().toString(), i, arrayOfRectF);
      }
      i += paramArrayOfInteger[0].intValue();
    }
    return null;
  }

  @Override
  protected final void onCancelled()
  {
    super.onCancelled();
    this.dialog.cancel();
  }

  @Override
  protected final void onPostExecute(SearchResult paramSearchResult)
  {
    this.dialog.cancel();
    if (paramSearchResult != null)
    {
      ASKMuPDFActivity.getReaderView(this.activity).setDisplayedViewIndex(paramSearchResult.page);
      SearchResult.lastResult = paramSearchResult;
      ASKMuPDFActivity.getReaderView(this.activity).d();
      return;
    }
    ASKMuPDFActivity.getDialogBuilder(this.activity).setTitle(R.string.text_not_found);
    AlertDialog localAlertDialog = ASKMuPDFActivity.getDialogBuilder(this.activity).create();
    // A null listener only dismisses the dialog.
    localAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss", (DialogInterface.OnClickListener) null);
    localAlertDialog.show();
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
    // The dialog appears only if it has not been cancelled within 200 ms.
    ASKMuPDFActivity.getMainHandler(this.activity).postDelayed(new DelayedDialogShower(this, dialog), 200L);
  }

  @Override
  protected final void onProgressUpdate(Integer[] paramArrayOfInteger)
  {
    super.onProgressUpdate(paramArrayOfInteger);
    this.dialog.setProgress(paramArrayOfInteger[0].intValue());
  }
}
