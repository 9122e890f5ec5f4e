// Stand-in for MuPDF's com.artifex.mupdf.ReaderView (the page view of the MuPDF renderer library,
// which cannot be had here): a plain stand-in with only the members the app calls. It shows the
// adapter's view for one page at a time; a sideways fling moves one page, and taps go to
// onSingleTapUp for the subclass. No zoom.
package com.artifex.mupdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.MediaStruct;

public class ReaderView extends FrameLayout implements GestureDetector.OnGestureListener {
    private final GestureDetector gestureDetector;
    private Adapter adapter;
    private int current;
    private View shown;
    protected MediaStruct struct;

    public ReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void setStruct(MediaStruct struct) {
        this.struct = struct;
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /** Shows page i (ignored outside the adapter's range) and reports it to onMoveToChild. */
    public void setDisplayedViewIndex(int i) {
        if (adapter == null || i < 0 || i >= adapter.getCount()) return;
        current = i;
        f();
        onMoveToChild(i);
    }

    /** The displayed page. */
    public int a() {
        return current;
    }

    /** Redraws the displayed page (search highlights). */
    public void d() {
        f();
    }

    /** Builds the displayed page again from the adapter (after a pack or core changed); the old page's media stop. */
    public void f() {
        if (adapter == null) return;
        h();
        removeAllViews();
        shown = adapter.getView(current, null, this);
        addView(shown);
        g();
    }

    /** Puts the media of the struct's page (numbered from 1) on the displayed page. */
    public void g() {
        if (shown instanceof PageView && struct != null && struct.pages != null) {
            ((PageView) shown).setMedia(struct.getPage(current + 1), struct.mediaDir);
        }
    }

    /** Stops the displayed page's timed media. */
    public void h() {
        if (shown instanceof PageView) ((PageView) shown).b(-1);
    }

    /** The web views on the displayed page. */
    public ArrayList i() {
        return (shown instanceof PageView) ? ((PageView) shown).webViews() : new ArrayList();
    }

    protected void onMoveToChild(int i) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    /** A sideways fling to the left shows the next page, to the right the previous one. */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
        setDisplayedViewIndex(current + (velocityX < 0 ? 1 : -1));
        return true;
    }
}
