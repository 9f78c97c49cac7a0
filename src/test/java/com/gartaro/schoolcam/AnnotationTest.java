/*
 * Robolectric tests, built on AppTestCase, that drive the annotation settings screen and check
 * what it stores in SharedPrefsManager and draws in its preview, then check the watermark's
 * pixels: which year it shows, how many text lines it has and which corner it sits in. Others
 * write GPS tags into a JPEG and check the signed position a SchoolCamFile reads from them, and
 * run FileHandler on pictures to check the size and orientation of the medium and thumbnail copies
 * it writes. Pixel checks compare CameraTest.brightPixels over rectangles against zero.
 */
package com.gartaro.schoolcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.schoolcam.activities.AnnotationSettingsActivity;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.tasks.FileHandler;
import com.gartaro.schoolcam.utils.Corner;
import com.gartaro.schoolcam.utils.Watermark;
import com.gartaro.schoolcam.utils.WatermarkOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static com.gartaro.schoolcam.CameraTest.brightPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Annotation settings; the watermark's text and corner; GPS signs; the resized copies' bounds. */
public class AnnotationTest extends AppTestCase {

    /**
     * Read anew on each call, because a redraw puts a new bitmap behind ivPhoto and recycles the
     * old one.
     */
    private static Bitmap preview (AnnotationSettingsActivity screen) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
    }

    @Test
    public void annotationSettingsAreSavedAndThePreviewRedrawn () {
        SharedPrefsManager prefs = app.getPrefs();
        AnnotationSettingsActivity screen = Robolectric.buildActivity(AnnotationSettingsActivity.class,
                AnnotationSettingsActivity.getIntent(app, null, null)).setup().get();
        Bitmap first = preview(screen);
        // The rectangles split a 320 x 240 area into quarters: (160, 120) to (320, 240) is the
        // bottom-right one, where text shows before any corner is picked.
        assertTrue(brightPixels(first, 160, 120, 320, 240) > 0);

        // A corner click stores the corner's ordinal, selects the icon, recycles the old preview
        // and moves the text to the top-left quarter.
        screen.findViewById(R.id.ivTopLeft).performClick();
        assertEquals(Corner.TOP_LEFT.ordinal(), prefs.getAnnotationsTextPosition());
        assertTrue(screen.findViewById(R.id.ivTopLeft).isSelected());
        assertTrue(first.isRecycled());
        assertTrue(brightPixels(preview(screen), 0, 0, 160, 120) > 0);
        assertEquals(0, brightPixels(preview(screen), 160, 120, 320, 240));

        screen.findViewById(R.id.ivRed).performClick();
        assertEquals(ContextCompat.getColor(screen, R.color.theme_red), prefs.getAnnotationsTextColor());
        assertTrue(screen.findViewById(R.id.ivRed).isSelected());

        SeekBar size = screen.findViewById(R.id.sbTextSize);
        // setProgress alone does not save; calling the bar's listener, read by reflection, with
        // onStopTrackingTouch acts as the end of a drag, after which progress 80 is stored as
        // 0.06.
        size.setProgress(80);
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(size, "mOnSeekBarChangeListener")
                .onStopTrackingTouch(size);
        assertEquals(0.06f, prefs.getAnnotationsTextSize(), 1e-6f);

        // Each click flips its switch: the first four end on and time and date end off, so they
        // start the other way round.
        for (int id : new int[]{R.id.swFilename, R.id.swAuthor, R.id.swCopyright, R.id.swExifAnnotations,
                R.id.swTime, R.id.swDate}) {
            screen.findViewById(id).performClick();
        }
        assertTrue(prefs.getAnnotationsFilename() && prefs.getAnnotationsAuthor() && prefs.getAnnotationsCopyright());
        assertTrue(prefs.getMetadataAnnotations());
        assertFalse(prefs.getAnnotationsTime() || prefs.getAnnotationsDate());
        ((EditText) screen.findViewById(R.id.etAuthor)).setText("Mr Hill");
        ((EditText) screen.findViewById(R.id.etCopyright)).setText("Hill School");
        // Setting the text is enough to store it; no further action is needed.
        assertEquals("Mr Hill", prefs.getAnnotationsAuthorText());
        assertEquals("Hill School", prefs.getAnnotationsCopyrightText());
        // Turning in-picture annotations off hides their settings and leaves no text anywhere in
        // the preview.
        screen.findViewById(R.id.swInPictureAnnotations).performClick();
        assertFalse(prefs.getInPictureAnnotations());
        assertEquals(View.GONE, screen.findViewById(R.id.lyInPictureSettings).getVisibility());
        assertEquals(0, brightPixels(preview(screen), 0, 0, 320, 240));
    }

    /** The text size bar comes back where it was left. */
    @Test
    public void textSizeBarComesBackWhereItWasLeft () {
        SeekBar size = Robolectric.buildActivity(AnnotationSettingsActivity.class,
                AnnotationSettingsActivity.getIntent(app, null, null)).setup().get().findViewById(R.id.sbTextSize);
        size.setProgress(95);
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(size, "mOnSeekBarChangeListener")
                .onStopTrackingTouch(size);
        // A second screen reads the saved size back into its bar.
        size = Robolectric.buildActivity(AnnotationSettingsActivity.class,
                AnnotationSettingsActivity.getIntent(app, null, null)).setup().get().findViewById(R.id.sbTextSize);
        assertEquals(95, size.getProgress());
    }

    /** The watermark drawn by the app on a black 800 x 600 picture. */
    private static Bitmap watermark () {
        // A fixed time, so every call draws the same date and time text.
        return watermark(new GregorianCalendar(2020, Calendar.MAY, 20, 20, 20).getTime());
    }

    private static Bitmap watermark (Date taken) {
        // On black, any bright pixel is drawn text.
        Bitmap black = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        return Watermark.addWatermark(black, "lab", taken, new WatermarkOptions());
    }

    /** The copyright line carries the year the picture was taken, and only that changes it. */
    @Test
    public void copyrightCarriesTheYearTaken () {
        SharedPrefsManager prefs = app.getPrefs();
        prefs.setAnnotationsDate(false);
        prefs.setAnnotationsTime(false);
        prefs.setAnnotationsCopyright(true);
        prefs.setAnnotationsCopyrightText("Hill School");
        Bitmap may2020 = watermark();
        assertTrue(may2020.sameAs(watermark(new GregorianCalendar(2020, Calendar.DECEMBER, 17).getTime())));
        assertFalse(may2020.sameAs(watermark(new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTime())));
    }

    /** Rows holding text pixels, as bands: the lines of text. */
    private static int lines (Bitmap bitmap) {
        // A run of rows with text counts once: text in rows 10 to 20 and 30 to 40 gives 2.
        int lines = 0;
        boolean inText = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            boolean text = brightPixels(bitmap, 0, y, bitmap.getWidth(), y + 1) > 0;
            if (text && !inText) {
                lines++;
            }
            inText = text;
        }
        return lines;
    }

    @Test
    public void watermarkTextLines () {
        SharedPrefsManager prefs = app.getPrefs();
        // By default the date and the time, on one line.
        assertEquals(1, lines(watermark()));
        // The file name on a line of its own, above them.
        prefs.setAnnotationsFilename(true);
        assertEquals(2, lines(watermark()));
        // The date alone still gets its line.
        prefs.setAnnotationsTime(false);
        assertEquals(2, lines(watermark()));
        // The author and the copyright each on its own line.
        prefs.setAnnotationsAuthor(true);
        prefs.setAnnotationsAuthorText("Mr Hill");
        prefs.setAnnotationsCopyright(true);
        prefs.setAnnotationsCopyrightText("Hill School");
        assertEquals(4, lines(watermark()));
        // Nothing chosen: the picture is left as it was.
        prefs.setAnnotationsFilename(false);
        prefs.setAnnotationsDate(false);
        prefs.setAnnotationsAuthor(false);
        prefs.setAnnotationsCopyright(false);
        assertEquals(0, lines(watermark()));
    }

    @Test
    public void watermarkSitsInItsCorner () {
        // Each pass stores another corner before drawing, so each bitmap reflects that corner
        // alone.
        for (Corner corner : Corner.values()) {
            app.getPrefs().setAnnotationsTextPosition(corner.ordinal());
            Bitmap bitmap = watermark();
            // Pixel i lies at column i % 800 and row i / 800.
            int[] pixels = new int[800 * 600];
            bitmap.getPixels(pixels, 0, 800, 0, 0, 800, 600);
            Rect text = new Rect(800, 600, 0, 0);
            for (int i = 0; i < pixels.length; i++) {
                // The background is black, so a red channel above 180 marks drawn text; union
                // widens the box to take in such pixels.
                if (Color.red(pixels[i]) > 180) {
                    text.union(i % 800, i / 800);
                }
            }
            // 3% of the width (24 px) from its side, inside the picture and in its own half.
            if (corner == Corner.TOP_LEFT || corner == Corner.BOTTOM_LEFT) {
                assertTrue(corner + " " + text, text.left >= 24 && text.left < 30 && text.right < 400);
            } else {
                assertTrue(corner + " " + text, text.right <= 776 && text.right > 770 && text.left > 400);
            }
            if (corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT) {
                assertTrue(corner + " " + text, text.top > 0 && text.bottom < 300);
            } else {
                // 576 is 600 minus the same 24 px margin, measured from the bottom edge.
                assertTrue(corner + " " + text, text.top > 300 && text.bottom < 576);
            }
        }
    }

    @Test
    public void gpsPositionKeepsItsSigns () throws IOException {
        // A small 16 x 16 JPEG is enough; only its tags matter here.
        File photo = CameraTest.queuedJpeg("geo.jpg", 16, 16);
        String[][] refs = {{"N", "E"}, {"S", "W"}};
        float[][] position = {{40.5f, 3.75f}, {-40.5f, -3.75f}};
        for (int i = 0; i < refs.length; i++) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            // The rationals read 40 degrees, 30 minutes, 0 seconds, i.e. 40 + 30/60 = 40.5; the
            // longitude 3/1,45/1 gives 3 + 45/60 = 3.75. S and W turn them to -40.5 and -3.75.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "40/1,30/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, refs[i][0]);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "3/1,45/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, refs[i][1]);
            exif.saveAttributes();
            // As the assertions show, the constructor fills latitude and longitude from the file's
            // tags.
            SchoolCamFile row = new SchoolCamFile(Uri.fromFile(photo), null, null, CommonFile.FileType.PHOTO, "root");
            assertEquals(position[i][0], row.latitude, 1e-4f);
            assertEquals(position[i][1], row.longitude, 1e-4f);
        }
    }

    private File[] resize (File source) {
        final File[] copies = new File[2];
        // The callback receives the medium and thumbnail Uris; copies[1] is set last, so once it
        // is non-null both are there.
        new FileHandler(source.getPath(), source.getParent(), (success, medium, thumb) -> {
            copies[0] = new File(medium.getPath());
            copies[1] = new File(thumb.getPath());
        }).execute();
        waitFor(() -> copies[1] != null);
        return copies;
    }

    private static void assertSize (int width, int height, Bitmap bitmap) {
        assertEquals(width + " x " + height, bitmap.getWidth() + " x " + bitmap.getHeight());
    }

    @Test
    public void resizedCopiesFitTheirBoundsKeepingShapeAndOrientation () throws IOException {
        // 1600 x 1200 scaled by 0.625 gives 1000 x 750, and by 0.125 gives 200 x 150: the shape
        // holds in both copies.
        File[] copies = resize(CameraTest.queuedJpeg("wide.jpg", 1600, 1200));
        assertSize(1000, 750, BitmapFactory.decodeFile(copies[0].getPath()));
        assertSize(200, 150, BitmapFactory.decodeFile(copies[1].getPath()));

        // Stored on its side, left half red, with the tag that turns it a quarter clockwise.
        Bitmap side = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        side.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(side).drawRect(0, 0, 800, 1200, red);
        File turned = new File(copies[0].getParentFile(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(turned)) {
            side.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(turned.getPath());
        // The tag turns the picture a quarter clockwise, so the stored left half comes out on top
        // and the copies are portrait, 750 x 1000 and 150 x 200.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        copies = resize(turned);
        assertSize(750, 1000, BitmapFactory.decodeFile(copies[0].getPath()));
        Bitmap thumb = BitmapFactory.decodeFile(copies[1].getPath());
        assertSize(150, 200, thumb);
        // In the 150 x 200 thumbnail, (75, 20) lies in the top half, red after the turn, and (75,
        // 180) in the bottom half, which stays blue.
        assertTrue(Color.red(thumb.getPixel(75, 20)) > 200 && Color.blue(thumb.getPixel(75, 20)) < 60);
        assertTrue(Color.blue(thumb.getPixel(75, 180)) > 200 && Color.red(thumb.getPixel(75, 180)) < 60);

        // Smaller pictures keep their size; what is not a picture gets no copies.
        copies = resize(CameraTest.queuedJpeg("small.jpg", 150, 100));
        // Smaller than both bounds, so both copies keep 150 x 100.
        assertSize(150, 100, BitmapFactory.decodeFile(copies[0].getPath()));
        assertSize(150, 100, BitmapFactory.decodeFile(copies[1].getPath()));
        File notes = new File(turned.getParentFile(), "notes.txt");
        // Two bytes of text do not decode as an image; the callback still fires, or the wait would
        // not end, but no copy file exists.
        Files.write(notes.toPath(), new byte[]{'h', 'i'});
        copies = resize(notes);
        assertFalse(copies[0].exists() || copies[1].exists());
    }

    /** A watermark that wraps is raised by all its lines in a bottom corner. */
    @Test
    public void aWrappedWatermarkEndsAboveTheBottomEdge () {
        WatermarkOptions options = new WatermarkOptions();
        // In a bottom corner the whole wrapped block has to rise, not just its first line.
        options.setCorner(Corner.BOTTOM_LEFT);
        Bitmap black = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap marked = Watermark.addWatermarkText(black,
                "Field trip to the science museum with class 4B, the whole afternoon in the hall", null, options);
        // The margin is 3% of 300, i.e. 9 px: text reaches down to row 291 but stays out of rows
        // 295 to 299, so the wrapped block ends above the bottom edge.
        assertTrue(brightPixels(marked, 0, 200, 300, 291) > 0);
        assertEquals(0, brightPixels(marked, 0, 295, 300, 300));
    }
}
