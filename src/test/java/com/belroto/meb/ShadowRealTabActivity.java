package com.belroto.meb;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * TabActivity's own tab host (the layout's @android:id/tabhost), not Robolectric's stand-in. Being
 * a ShadowEmbeddedActivity, a TabActivity inside another one finds its parent too; call
 * shadowOf((Activity) tabActivity) in tests.
 */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowRealActivityGroup {
    @RealObject private TabActivity real;

    @Implementation
    protected TabHost getTabHost() {
        ReflectionHelpers.callInstanceMethod(TabActivity.class, real, "ensureTabHost");
        return ReflectionHelpers.getField(real, "mTabHost");
    }

    @Implementation
    protected TabWidget getTabWidget() {
        return getTabHost().getTabWidget();
    }
}
