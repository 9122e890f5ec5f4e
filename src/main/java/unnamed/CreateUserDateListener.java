/*
 * Keeps the create-user date picker from showing a date later than the limit date the activity
 * supplies. It compares the year first, then the month within that year, then the day within that
 * month.
 */
package unnamed;

import android.widget.DatePicker;

import com.belroto.meb.CreateUserActivity;

public final class CreateUserDateListener implements DatePicker.OnDateChangedListener
{
    private CreateUserActivity activity;

    public CreateUserDateListener(CreateUserActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int monthOfYear,
            int dayOfMonth)
    {
        // keep the picked date from going past the limit date
        if (year > CreateUserActivity.getYear(activity))
        {
            // Only the year is reset here. The picked month and day stay as they are, even if they
            // are later than the limit's.
            view.updateDate(CreateUserActivity.getYear(activity), monthOfYear, dayOfMonth);
        }
        else if (year == CreateUserActivity.getYear(activity))
        {
            if (monthOfYear > CreateUserActivity.getMonth(activity))
            {
                view.updateDate(CreateUserActivity.getYear(activity), CreateUserActivity.getMonth(activity),
                        dayOfMonth);
            }
            else if (monthOfYear == CreateUserActivity.getMonth(activity))
            {
                if (dayOfMonth > CreateUserActivity.getDayOfMonth(activity))
                {
                    // Example, with months counted from 0: the limit is 2000-05-15 and the pick is
                    // 2000-05-20. Year and month match and 20 > 15, so the picker is set back to
                    // the limit date.
                    view.updateDate(CreateUserActivity.getYear(activity), CreateUserActivity.getMonth(activity), CreateUserActivity.getDayOfMonth(activity));
                }
            }
        }
    }
}
