/*
 * Keeps the edit-profile date picker from moving past the limit date its activity supplies. It
 * checks the year first, then the month within that year, then the day.
 */
package unnamed;

import android.widget.DatePicker;

import com.belroto.meb.EditProfileActivity;

public final class EditProfileDateListener implements DatePicker.OnDateChangedListener
{
    private EditProfileActivity activity;

    public EditProfileDateListener(EditProfileActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // keep the picked date from going past the limit date
        if (year > EditProfileActivity.getYear(activity))
        {
            // Only the year is pulled back, and the picked month and day stay as they are.
            view.updateDate(EditProfileActivity.getYear(activity), monthOfYear, dayOfMonth);
        }
        else if (year == EditProfileActivity.getYear(activity))
        {
            if (monthOfYear > EditProfileActivity.getMonth(activity))
            {
                view.updateDate(EditProfileActivity.getYear(activity), EditProfileActivity.getMonth(activity), dayOfMonth);
            }
            else if (monthOfYear == EditProfileActivity.getMonth(activity))
            {
                if (dayOfMonth > EditProfileActivity.getDayOfMonth(activity))
                {
                    // Example, with months counted from 0: the limit is 2001-02-10 and the pick is
                    // 2001-02-25. Year and month match and 25 > 10, so the limit date is set.
                    view.updateDate(EditProfileActivity.getYear(activity), EditProfileActivity.getMonth(activity), EditProfileActivity.getDayOfMonth(activity));
                }
            }
        }
    }
}
