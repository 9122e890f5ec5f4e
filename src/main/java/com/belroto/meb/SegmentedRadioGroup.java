/*
 * Radio group that, once its children are inflated from XML, gives each child a background by
 * position so the buttons read as one segmented control; children added later in code are not
 * restyled.
 */
package com.belroto.meb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = super.getChildCount();
        // First, middle and last segments get their own backgrounds; a single child gets a plain one.
        if (count > 1) {
            // With three buttons this gives left, middle, right; with two the loop is skipped and
            // only left and right are set.
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
            for (int i = 1; i < count - 1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
            }
            super.getChildAt(count - 1).setBackgroundResource(R.drawable.segment_radio_right);
        } else if (count == 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_button);
        }
    }
}
