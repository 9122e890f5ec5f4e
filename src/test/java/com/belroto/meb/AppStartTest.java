/*
 * Starts the stub server and clears global state, then asks the package manager which activity
 * answers a MAIN/LAUNCHER intent for this package. It launches that class with the same explicit
 * intent a home screen sends. The activity goes through setup() and visible() so its window is
 * attached and laid out, which writeScreen needs before it can size a bitmap. NATIVE graphics mode
 * makes the draw produce real pixels rather than an empty image.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stub server, then the manifest's MAIN/LAUNCHER activity opened as the
 * phone's launcher opens it, its screen written to target/launcher.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        TestSupport.startServer();
        TestSupport.resetGlobals();
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the intent, instead of naming a class, ties the test to whatever activity the
        // manifest marks as the launcher.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        main.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // visible() attaches the decor view to a window, so it gets a non-zero width and height
        // before writeScreen runs.
        Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();

        View login = activity.findViewById(R.id.loginButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertTrue(writeScreen(activity, new File("target/launcher.png")).length() > 0);
    }

    /** Draws the activity's window into a PNG file. */
    static File writeScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this only works once the window has been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
