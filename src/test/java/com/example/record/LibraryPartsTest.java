/*
 * Robolectric tests, with no server, for parts the app builds on: ViewPagerAdapter's adding and
 * removing of pages, the crop library's sample-size choice and EXIF-aware decoding, its cubic
 * easing and rotation gesture detector, and the video cache's SQLite storage of source info. ev
 * builds multi-pointer MotionEvents for the gesture test from x,y pairs.
 */
package com.example.record;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.sqlite.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;

import com.danikula.videocache.SourceInfo;
import com.danikula.videocache.sourcestorage.SourceInfoStorage;
import com.danikula.videocache.sourcestorage.SourceInfoStorageFactory;
import com.example.record.b.ViewPagerAdapter;
import com.yalantis.ucrop.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * A fresh folder per test for the JPEG files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final android.content.Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pagerAddsNearPagesAndRemovesFarOnes() {
        List<View> v = Arrays.asList(new View(ctx), new View(ctx), new View(ctx));
        Activity a = Robolectric.setupActivity(Activity.class);
        ViewPager p = new ViewPager(a);
        p.setAdapter(new ViewPagerAdapter(v));
        a.setContentView(p);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, p.getAdapter().getCount());
        // ViewPager keeps the current page and one neighbour on each side by default, so at page 0
        // only pages 0 and 1 are attached.
        assertEquals(2, p.getChildCount()); // page 0 and its neighbour
        assertSame(p, v.get(1).getParent());
        // Jumping to page 2 without animation must detach page 0 and attach page 2, leaving pages
        // 1 and 2.
        p.setCurrentItem(2, false);
        assertNull(v.get(0).getParent());
        assertSame(p, v.get(2).getParent());
        assertEquals(2, p.getChildCount());
        // A null list counts as no pages rather than failing.
        assertEquals(0, new ViewPagerAdapter(null).getCount());
    }

    @Test
    public void sampleSizeDoublesUntilBothSidesFit() {
        // Rows are width, height, expected sample for a 200x200 target; the sample doubles until
        // both scaled sides are at most 200. 1000x500 goes 500x250, 250x125, 125x62, so 8; 400x400
        // reaches 200x200 at 2; 100x50 fits at 1.
        int[][] cases = {{1000, 500, 8}, {100, 900, 8}, {400, 400, 2}, {100, 50, 1}};
        for (int[] k : cases) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.outWidth = k[0];
            o.outHeight = k[1];
            assertEquals(k[2], BitmapLoadUtils.calculateInSampleSize(o, 200, 200));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void decodeSamplesAndTurnsByExifAngle() throws Exception {
        // 400x200, left half red; asked 100x100 -> sample 4 -> 100x50
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(src);
        cv.drawColor(Color.BLUE);
        // Limits drawing to the left 200 columns, so only that half turns red.
        cv.clipRect(0, 0, 200, 200);
        cv.drawColor(Color.RED);
        // orientation (normal, 90, 180, 270) and a point inside the red half afterwards
        int[][] k = {{1, 25, 25}, {6, 25, 25}, {3, 75, 25}, {8, 25, 75}};
        // Sample 4 decodes to 100x50; odd i (orientations 6 and 8) swap it to 50x100. A 90° turn
        // moves the red left half to the top, 180° to the right, 270° to the bottom, where each
        // check point lies.
        for (int i = 0; i < 4; i++) {
            File f = tmp.newFile(i + ".jpg");
            try (OutputStream out = new FileOutputStream(f)) {
                src.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            ExifInterface e = new ExifInterface(f.getPath());
            // Rewrites only the orientation tag of the saved JPEG.
            e.setAttribute(ExifInterface.TAG_ORIENTATION, "" + k[i][0]);
            e.saveAttributes();
            Bitmap b = BitmapLoadUtils.decodeSampledBitmap(ctx, Uri.fromFile(f), 100, 100);
            assertEquals(i % 2 == 1 ? 50 : 100, b.getWidth());
            assertEquals(i % 2 == 1 ? 100 : 50, b.getHeight());
            int c = b.getPixel(k[i][1], k[i][2]);
            assertTrue("angle " + i, Color.red(c) > 200 && Color.blue(c) < 60);
        }
    }

    @Test
    public void cubicEasingHitsEndsAndBothHalves() {
        // Arguments are time, start, change, duration. At t=2 of 4, easeOut gives 10 + 80 × (1 −
        // 0.125) = 80; easeInOut gives 10 + 40 × 0.5³ = 15 at t=1 and 10 + 40 × (2 − 0.125) = 85
        // at t=3.
        assertEquals(10f, CubicEasing.easeOut(0, 10, 80, 4), 1e-4);
        assertEquals(80f, CubicEasing.easeOut(2, 10, 80, 4), 1e-4);
        assertEquals(90f, CubicEasing.easeOut(4, 10, 80, 4), 1e-4);
        assertEquals(15f, CubicEasing.easeInOut(1, 10, 80, 4), 1e-4);
        assertEquals(85f, CubicEasing.easeInOut(3, 10, 80, 4), 1e-4);
        assertEquals(90f, CubicEasing.easeInOut(4, 10, 80, 4), 1e-4);
    }

    private static MotionEvent ev(int action, float... xy) {
        // xy holds one x,y pair per pointer; pointer i gets id i.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Arguments: down time, event time, action, pointer count, properties, coords, meta state,
        // button state, x and y precision, device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingersTurningReportAngleUntilOneLifts() {
        List<Float> got = new ArrayList<>();
        RotationGestureDetector g = new RotationGestureDetector(r -> got.add(r.getAngle()));
        // The pointer index sits in the action's index bits, so this marks index 1, the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        g.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
        g.onTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | second, 0, 0, 100, 0));
        // Each angle is measured against the previous event's line: (100,0) to (100,0) is 0, to
        // (0,100) is 90, to (-100,0) another 90. After POINTER_UP the last move reports nothing.
        g.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 0, 0, 100, 0));
        g.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 0, 0, 0, 100));
        g.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 0, 0, -100, 0));
        g.onTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | second, 0, 0, -100, 0));
        g.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 0, 0, 0, -100));
        assertEquals(Arrays.asList(0f, 90f, 90f), got);
    }

    @Test
    public void sqliteStorageReadsBackInNewInstanceAndReleases() {
        String u = "http://x/v.mp4";
        SourceInfoStorage s = SourceInfoStorageFactory.newSourceInfoStorage(ctx);
        s.put(u, new SourceInfo(u, 1234, "video/mp4"));
        assertEquals("video/mp4", s.get(u).mime);
        // The cast holds because the storage is an SQLiteOpenHelper; release must close its
        // database.
        SQLiteDatabase db = ((SQLiteOpenHelper) s).getReadableDatabase();
        s.release();
        assertFalse(db.isOpen());
        // A second instance reads the same row back, so the data lives in the database file, not
        // in the object.
        SourceInfoStorage t = SourceInfoStorageFactory.newSourceInfoStorage(ctx);
        SourceInfo back = t.get(u);
        assertEquals(u, back.url);
        assertEquals(1234, back.length);
        // An unknown URL gives null.
        assertNull(t.get("http://x/never.mp4"));
        t.release();
    }
}
