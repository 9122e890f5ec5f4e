/*
 * Logs an info entry through GlobalVariables each time the section tab changes. The activity
 * passed to the constructor is not kept.
 */
package unnamed;

import android.widget.TabHost;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreTabSectionViewActivity;

public final class SectionTabChangeListener implements
    TabHost.OnTabChangeListener {

  public SectionTabChangeListener(StoreTabSectionViewActivity storetabsectionviewactivity) {
  }

  public void onTabChanged(String s) {
    String message = (new StringBuilder("tabId = ")).append(s).toString();
    GlobalVariables.logInfo();
  }
}
