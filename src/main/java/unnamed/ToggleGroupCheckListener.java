/*
 * Makes a RadioGroup of ToggleButtons behave as a single choice.
 */
package unnamed;

import android.widget.RadioGroup;
import android.widget.ToggleButton;

public final class ToggleGroupCheckListener implements RadioGroup.OnCheckedChangeListener {

  /**
   * Checks only the child whose id matches the newly checked id and unchecks all the others. When
   * the group is cleared, i is -1, so all are unchecked. Every child must be a ToggleButton, or
   * the cast throws.
   */
  public void onCheckedChanged(RadioGroup radiogroup, int i) {
    for (int j = 0; j < radiogroup.getChildCount(); j++) {
      ToggleButton togglebutton = (ToggleButton) radiogroup.getChildAt(j);
      togglebutton.setChecked(togglebutton.getId() == i);
    }

  }
}
