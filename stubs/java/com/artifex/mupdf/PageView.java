// Stand-in for MuPDF's com.artifex.mupdf.PageView (one page of the MuPDF renderer library, which
// cannot be had here): a plain stand-in with only the members the app calls. It shows the page
// picture it is given, the search hit boxes over it, and the page's media objects (pictures,
// galleries, audio, videos, web pages) at their places. A gallery steps through its pictures on
// the app's PageTurner.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.PageData;
import unnamed.PageStruct;
import unnamed.PageTurner;

public class PageView extends FrameLayout {
    private final ImageView picture;
    private Bitmap bitmap;
    private final Paint hitPaint = new Paint();
    private float scale = 1;
    private RectF[] hits;
    private final ArrayList<View> media = new ArrayList<View>();
    private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private final PageTurner galleryTurner = new PageTurner(this, false);
    private ImageView gallery;
    private String[] galleryFiles;
    private int galleryIndex;
    private final Runnable galleryStep = new Runnable() {
        public void run() {
            galleryIndex = (galleryIndex + 1) % galleryFiles.length;
            gallery.setImageBitmap(decode(galleryFiles[galleryIndex]));
            galleryTurner.startScrollDelayed();
        }
    };

    public PageView(Context context) {
        super(context);
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.MATRIX);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hitPaint.setColor(0x8000A0FF);
        setWillNotDraw(false);
    }

    /** The page picture, the page width in PDF points, and the search hits in PDF points. */
    public void setPage(Bitmap bitmap, float pageWidth, RectF[] hits) {
        // In this stub the view is handed a finished page picture and only shows it, scaled by the
        // ratio of bitmap width to page width so that hit boxes given in PDF points line up;
        // MuPDF's PageView renders its page from the core itself.
        this.bitmap = bitmap;
        picture.setImageBitmap(bitmap);
        this.scale = (bitmap == null || pageWidth <= 0) ? 1 : bitmap.getWidth() / pageWidth;
        this.hits = hits;
        invalidate();
    }

    public void setColorFilter(ColorFilter filter) {
        picture.setColorFilter(filter);
    }

    public Bitmap getPicture() {
        return bitmap;
    }

    public RectF[] getHits() {
        return hits;
    }

    /** Places the page's media objects that are on screen and whose files are in mediaDir. */
    public void setMedia(PageData page, String mediaDir) {
        for (View v : media) removeView(v);
        media.clear();
        b(-1);
        for (MediaPlayer player : players) player.release();
        players.clear();
        gallery = null;
        if (page == null || page.pageObjects == null || bitmap == null) return;
        for (PageStruct object : page.pageObjects) {
            if (!object.onScreen) continue;
            Rect r = PageStruct.getDisplayRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(),
                    page.pageWidth, page.pageHeight > 0 ? page.pageHeight : bitmap.getHeight(),
                    new Rect(object.rectX, object.rectY, object.rectWidth, object.rectHeight));
            View view = null;
            if ("img".equalsIgnoreCase(object.type) && new File(mediaDir + object.filename).exists()) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(decode(mediaDir + object.filename));
                view = image;
            } else if ("gal".equalsIgnoreCase(object.type) && object.filenames.length > 0
                    && new File(mediaDir + object.filenames[0]).exists()) {
                galleryFiles = new String[object.filenames.length];
                for (int i = 0; i < galleryFiles.length; i++) galleryFiles[i] = mediaDir + object.filenames[i];
                galleryIndex = 0;
                gallery = new ImageView(getContext());
                gallery.setImageBitmap(decode(galleryFiles[0]));
                view = gallery;
            } else if ("aud".equalsIgnoreCase(object.type) && new File(mediaDir + object.filename).exists()) {
                view = audio(mediaDir + object.filename, object);
            } else if ("vdo".equalsIgnoreCase(object.type) && new File(mediaDir + object.filename).exists()) {
                VideoView video = new VideoView(getContext());
                video.setVideoPath(mediaDir + object.filename);
                if (object.autoplay) video.start();
                view = video;
            } else if ("web".equalsIgnoreCase(object.type) && object.url != null && object.url.length() > 0) {
                WebView web = new WebView(getContext());
                web.loadUrl(object.url);
                view = web;
            }
            if (view != null) {
                LayoutParams params = new LayoutParams(r.width(), r.height());
                params.leftMargin = r.left;
                params.topMargin = r.top;
                addView(view, params);
                media.add(view);
            }
        }
        if (gallery != null) galleryTurner.startScroll();
    }

    /** Plays the file (at once when autoplay, looping when repeat); its play control when show or clickable. */
    private View audio(String path, PageStruct object) {
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setLooping(object.repeat);
            player.prepare();
        } catch (IOException ex) {
            player.release();
            return null;
        }
        players.add(player);
        if (object.autoplay) player.start();
        if (!object.show && !object.clickable) return null;
        final Button play = new Button(getContext());
        play.setText(player.isPlaying() ? "Pause" : "Play");
        play.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (player.isPlaying()) player.pause(); else player.start();
                play.setText(player.isPlaying() ? "Pause" : "Play");
            }
        });
        return play;
    }

    /** Shows the gallery's next picture after delayMs; a negative delay stops the gallery, audio and videos. */
    public void b(int delayMs) {
        removeCallbacks(galleryStep);
        if (delayMs < 0) {
            for (View v : media) if (v instanceof VideoView) ((VideoView) v).pause();
            for (MediaPlayer player : players) if (player.isPlaying()) player.pause();
            for (View v : media) if (v instanceof Button) ((Button) v).setText("Play");
        } else if (gallery != null) {
            postDelayed(galleryStep, delayMs);
        }
    }

    private static Bitmap decode(String path) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (java.io.IOException ex) {
            return null;
        }
    }

    public ArrayList webViews() {
        ArrayList list = new ArrayList();
        for (View v : media) if (v instanceof WebView) list.add(v);
        return list;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hits != null) {
            for (RectF hit : hits) {
                canvas.drawRect(hit.left * scale, hit.top * scale, hit.right * scale, hit.bottom * scale, hitPaint);
            }
        }
    }
}
