package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belrafen.jarofawesome.media.ColorItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: ActivityLauncher from the launcher intent, its background task, then the home page.
 * {@link #startsOnTheHomePage()} is also the README's start command: it prints the screen it reached and saves
 * its picture as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    @Test
    public void startsOnTheHomePage() throws Exception {
        Activity screen = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        System.out.println("START: the app opened " + screen.getClass().getSimpleName());
        savePicture(screen, new File("target/start.png"));

        assertTrue(screen instanceof ActivityJar);
        List<ColorItem> categories = NotesDatabase.getInstance(screen).getCategories(null, false);
        assertFalse(categories.isEmpty());
    }

    static void savePicture(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
