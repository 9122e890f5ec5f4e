package com.belroto.meb;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets ActivityGroup run its own code (its current activity is the LocalActivityManager's). */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowEmbeddedActivity {
}
