package unnamed;

import android.content.Context;
import android.view.MotionEvent;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.ReaderView;

import java.util.Iterator;

/**
 * The pack reader's page view. A tap on the outer fifth of the screen turns the page (forward on the
 * reader's hand side, in reading direction); other taps show or hide the controls. A page change
 * updates the label, the seek bar, the saved page, the current core and the media downloads.
 */
public final class PdfReaderView extends ReaderView
{
    private final ASKMuPDFActivity activity;

    public PdfReaderView(Context context, ASKMuPDFActivity activity)
    {
        super(context);
        this.activity = activity;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e)
    {
        float width = getWidth();
        boolean rightEdge = e.getX() > width * 4 / 5;
        if (width > 0 && (rightEdge || e.getX() < width / 5))
        {
            int step = (rightEdge == ASKMuPDFActivity.isRightHand(activity)) ? 1 : -1;
            if (ASKMuPDFActivity.isInvertReadDirection(activity))
            {
                step = -step;
            }
            setDisplayedViewIndex(getDisplayedViewIndex() + step);
        }
        else if (ASKMuPDFActivity.isControlsVisible(activity))
        {
            activity.hideControls();
        }
        else
        {
            activity.showControls();
        }
        return true;
    }

    @Override
    protected final void onMoveToChild(int i)
    {
        ASKMuPDFActivity.setCurrentPage(activity, i);
        activity.updatePageLabel(i);
        ASKMuPDFActivity.getPageSeekBar(activity).setProgress(i);
        activity.saveCurrentPage();
        activity.restoreCore();
        // The struct numbers pages from 1: this page's media first, then the next page's.
        for (int page = i + 1; page <= i + 2; page++)
        {
            if (struct != null && struct.pages != null && struct.getPage(page) != null)
            {
                for (Iterator iterator = struct.getPageFiles(page).iterator(); iterator.hasNext();)
                {
                    activity.enqueueMediaDownload((PageFile) iterator.next());
                }
            }
        }
    }
}
