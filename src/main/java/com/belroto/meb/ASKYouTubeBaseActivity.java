/*
 * Base for YouTube player screens that restores the shared globals before resuming whenever
 * currentUser has been cleared; its static log and download hooks have empty bodies.
 */
package com.belroto.meb;

import com.google.android.youtube.player.YouTubeBaseActivity;

public class ASKYouTubeBaseActivity extends YouTubeBaseActivity {
  
  public static void logDebug(){}
  public static void logInfo(){}
  public static void logError(){}

  // DownloadTask reports to these; no player screen of this app listens.
  public static void onDownloadProgress(){}
  public static void onDownloadFinished(){}
  public static void onDownloadCancelled(){}
  
  @Override
  protected void onResume() {

    if (GlobalVariables.currentUser == null) {
      GlobalVariables.initialize(this);
    }

    super.onResume();
  }
  
}
