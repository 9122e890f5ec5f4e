/*
 * Logs an info entry through GlobalVariables each time a store tab changes. The activity passed to
 * the constructor is not kept.
 */
package unnamed;

import android.widget.TabHost;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreTabViewActivity;

public final class StoreTabChangeListener implements
    TabHost.OnTabChangeListener {

  public StoreTabChangeListener(StoreTabViewActivity storetabviewactivity) {
  }

  public void onTabChanged(String s) {
    String message = (new StringBuilder("tabId = ")).append(s).toString();
    GlobalVariables.logInfo();
  }
}
