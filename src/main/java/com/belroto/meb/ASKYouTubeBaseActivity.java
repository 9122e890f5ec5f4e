package com.belroto.meb;

import com.google.android.youtube.player.YouTubeBaseActivity;

public class ASKYouTubeBaseActivity extends YouTubeBaseActivity {
  
  public static void logDebug(){}
  public static void logInfo(){}
  public static void logError(){}
  
  @Override
  protected void onResume() {

    // Load the globals before super.onResume when no user is loaded.
    if (GlobalVariables.user == null) {
      GlobalVariables.init(this);
    }

    super.onResume();
  }
  
}
