/*
 * Exercises BitmapUtils' mosaic layouts and image thumbnails with Robolectric's native graphics,
 * so real bitmaps are decoded and scaled. buildMosaicLayout fills a FrameLayout with one vertical
 * LinearLayout whose children are horizontal rows of ImageViews. rowsOf reads that shape back as a
 * count of images per row. getMosaicHeight is checked against the same row splits, and
 * loadThumbnail against a PNG written with ImageIO into the cache directory.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrafen.jarofawesome.media.ThumbnailState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    /** The number of images in each row of the mosaic built for the style. */
    private static int[] rowsOf(FrameLayout frame) {
        // Assumes the frame's first child is the column and that every child of the column is a
        // row LinearLayout; a mosaic of any other shape makes these casts throw
        // ClassCastException.
        LinearLayout column = (LinearLayout) frame.getChildAt(0);
        int[] rows = new int[column.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((LinearLayout) column.getChildAt(i)).getChildCount();
        }
        return rows;
    }

    @Test
    public void theStyleLetterPicksHowTheImagesFallIntoRows() {
        Context c = RuntimeEnvironment.getApplication();

        // "b" is the even split: five images make a row of two over a row of three
        FrameLayout frame = new FrameLayout(c);
        // When a mosaic is built, the method returns the same frame it was given.
        assertSame(frame, BitmapUtils.buildMosaicLayout(c, frame, 5, "b"));
        assertEquals(2, rowsOf(frame).length);
        assertEquals(2, rowsOf(frame)[0]);
        assertEquals(3, rowsOf(frame)[1]);
        // images are tagged in reading order
        LinearLayout secondRow = (LinearLayout) ((LinearLayout) frame.getChildAt(0)).getChildAt(1);
        // Tags count from img0, so img2 is the third image: row one holds img0 and img1, and img2
        // opens the second row.
        assertSame(secondRow.getChildAt(0), frame.findViewWithTag("img2"));
        assertTrue(frame.findViewWithTag("img4") instanceof ImageView);

        // the next letters take the other splits: two images side by side, then stacked
        FrameLayout two = new FrameLayout(c);
        BitmapUtils.buildMosaicLayout(c, two, 2, "b");
        assertEquals(1, rowsOf(two).length);
        // rowsOf reads only the frame's first child, so this count holds only if the new "c"
        // layout took the place of the earlier one.
        BitmapUtils.buildMosaicLayout(c, two, 2, "c");
        assertEquals(2, rowsOf(two).length);
        assertEquals(1, rowsOf(two)[0]);
        assertEquals(1, rowsOf(two)[1]);
    }

    @Test
    public void theOffStyleBuildsNoMosaic() {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout frame = new FrameLayout(c);
        frame.addView(new ImageView(c));
        // The base style character means off: the call returns null and leaves the frame's
        // existing child untouched.
        assertNull(BitmapUtils.buildMosaicLayout(c, frame, 4, String.valueOf(AppSettings.styleKeyBaseChar)));
        assertEquals(1, frame.getChildCount());
        // A single image also gives no mosaic, even in style "b".
        assertNull(BitmapUtils.buildMosaicLayout(c, frame, 1, "b"));
    }

    @Test
    public void placeholderHeightStacksSquareCellsOfTheEvenRows() {
        // Each row's cells are squares of width divided by the row's image count, so five images
        // give 600/2 + 600/3 = 300 + 200 = 500.
        assertEquals(500, BitmapUtils.getMosaicHeight(600, 5)); // 2 + 3: 300 + 200
        assertEquals(600, BitmapUtils.getMosaicHeight(600, 4)); // 2 + 2
        assertEquals(400, BitmapUtils.getMosaicHeight(600, 6)); // 3 + 3
        // Two images share one row of two 300-pixel squares.
        assertEquals(300, BitmapUtils.getMosaicHeight(600, 2));
        assertEquals(0, BitmapUtils.getMosaicHeight(600, 0));
    }

    @Test
    public void imageThumbnailsAreSquaredOrScaledByTheirShorterSide() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        File png = new File(c.getCacheDir(), "wide.png");
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "png", png);

        // The target size is 50; with the last flag true the 300x100 image comes back as a 50x50
        // square.
        ThumbnailState square = BitmapUtils.loadThumbnail(c, png.getPath(), 50, false, true, true);
        assertTrue(square.isStateDone());
        assertEquals(50, square.getBitmap().getWidth());
        assertEquals(50, square.getBitmap().getHeight());

        ThumbnailState wide = BitmapUtils.loadThumbnail(c, png.getPath(), 50, false, true, false);
        // Without squaring, the shorter side of 100 is scaled to 50 and the width keeps the 3:1
        // ratio: 300 * 50 / 100 = 150.
        assertEquals(150, wide.getBitmap().getWidth());
        assertEquals(50, wide.getBitmap().getHeight());

        ThumbnailState missing = BitmapUtils.loadThumbnail(c, new File(c.getCacheDir(), "none.png").getPath(), 50, false, true, true);
        // A missing file gives a state of none with no bitmap instead of an exception.
        assertTrue(missing.isStateNone());
        assertNull(missing.getBitmap());
    }
}
