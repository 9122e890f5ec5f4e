package unnamed;

import com.belroto.meb.ASKEpubViewerActivity;

/**
 * Posted by ASKEpubViewerActivity when the .mpub is not on disk: asks the server for the book's
 * key and folder, and the answer starts the file download.
 */
public final class DownloadStartRunnable implements Runnable {
	private ASKEpubViewerActivity activity;

	public DownloadStartRunnable(ASKEpubViewerActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.startBookDownloadTask();
	}
}
