/*
 * Tests the head-picture flow that the page starts through the forJS bridge with getUserID("u7").
 * That call asks for the camera permissions, then shows a popup with camera, gallery and default
 * buttons. Camera and gallery pictures go out as a 300x300 crop request; the crop result, or a
 * default picture, is uploaded to the server as head/u7.jpg, after which a toast shows and the
 * WebView reloads once. choose chains permission, start, popup and click; started takes the next
 * activity started for a result; picture writes a JPEG; uploaded waits for success and checks what
 * the server stored.
 */
package com.example.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.example.record.activity.MainActivity;
import com.fenvatec.yixuedabian.Activity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class HeadPictureTest extends AppTest {

    /**
     * Passed both as the permissions to grant and as the permissions answered in
     * onRequestPermissionsResult, so result arrays have two entries.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private PopupWindow askForHead() throws Exception {
        // Reached by reflection under the name "forJS", as the page's JavaScript would call it.
        Object bridge = shadowOf(webView).getJavascriptInterface("forJS");
        Method m = bridge.getClass().getMethod("getUserID", String.class);
        m.setAccessible(true);
        m.invoke(bridge, "u7");
        idle();
        // Null if no popup has been shown yet, as while permissions are still being asked.
        return popup();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private PopupWindow choose(int button) throws Exception {
        grant(CAMERA);
        startMain();
        askForHead().getContentView().findViewById(button).performClick();
        idle();
        return popup();
    }

    private Intent started() {
        // Each call takes one queued intent; with none queued this throws a NullPointerException,
        // so tests expecting none ask the shadow directly.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Uri picture(Uri uri, int side) throws Exception {
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            // A blank side x side bitmap written as a JPEG at quality 100 to the file the URI's
            // path names, so only file URIs work.
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return uri;
    }

    private Bitmap uploaded() {
        waitFor("upload", () -> ShadowToast.showedToast("上传成功！"));
        // Exactly one reload: the page is refreshed once after a successful upload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        byte[] jpeg = server.object("head/u7.jpg");
        // At most 100 KB and beginning with FF D8, the JPEG start-of-image marker.
        assertTrue(jpeg.length <= 100 * 1024 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Answers as the crop app would; the upload keeps the config's limits. */
    private void cropAndUpload(Uri source) throws Exception {
        Intent crop = started();
        // The crop must start from the picture just taken or picked and ask for a 300x300 result.
        assertEquals(source, crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        assertEquals(300, crop.getIntExtra("outputY", 0));
        // Plays the crop app: writes its output where the app asked, then reports success.
        picture(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        Bitmap head = uploaded();
        // The 300-pixel crop must come back scaled so its longer side is at most 100 pixels.
        assertTrue(Math.max(head.getWidth(), head.getHeight()) <= 100);
    }

    @Test
    public void grantedCameraPermissionShowsHeadPopupAtBottom() throws Exception {
        startMain();
        // Without the camera permission no popup shows; the permission request uses code 1, which
        // the result below answers.
        assertNull(askForHead());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(CAMERA);
        // new int[2] is two zeros, PERMISSION_GRANTED for both.
        activity.onRequestPermissionsResult(1, CAMERA, new int[2]);
        idle();
        assertTrue(popup().isShowing());
        // The popup's root view holds WindowManager.LayoutParams whose gravity shows where it was
        // placed.
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams()).gravity);
    }

    @Test
    public void deniedCameraPermissionShowsNoPopup() throws Exception {
        startMain();
        askForHead();
        // -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{-1, -1});
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("权限不足"));
        assertNull(popup());
    }

    @Test
    public void cameraPictureIsCroppedCompressedAndUploaded() throws Exception {
        choose(R.id.btn_head_camera);
        Intent camera = started();
        // An 800x800 shot written where the camera intent's EXTRA_OUTPUT points; the crop must
        // start from that same URI.
        Uri shot = picture(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 800);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndUpload(shot);
    }

    @Test
    public void galleryPictureIsCroppedCompressedAndUploaded() throws Exception {
        choose(R.id.btn_head_gallery);
        Intent pick = started();
        // The gallery answer carries the picked file's URI as data, while the camera answer above
        // carries none.
        Uri picked = picture(Uri.fromFile(new File(activity.getCacheDir(), "picked.jpg")), 800);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        cropAndUpload(picked);
    }

    @Test
    public void defaultPictureItemUploadsThatHead() throws Exception {
        GridView grid = (GridView) choose(R.id.btn_head_default).getContentView();
        assertEquals(9, grid.getAdapter().getCount());
        // Position 4 is the fifth item, checked against head5 below; the view comes from the
        // adapter itself, as a real tap would give.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        Bitmap head = uploaded();
        Bitmap head5 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.head5);
        // Compares one pixel channel by channel over the low 24 bits, shifts 0, 8 and 16 (blue,
        // green, red); a summed difference under 24 allows for JPEG loss, e.g. 5 + 10 + 8 = 23
        // passes.
        int want = head5.getPixel(48, 48), got = head.getPixel(48, 48), off = 0;
        for (int shift = 0; shift < 24; shift += 8) off += Math.abs((want >> shift & 255) - (got >> shift & 255));
        assertTrue(off < 24);
    }

    @Test
    public void cancelledCameraIsLoggedAndNoCropFollows() throws Exception {
        choose(R.id.btn_head_camera);
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        String canceled = activity.getString(R.string.msg_operation_canceled);
        // The cancel only reaches the log, tagged with the activity's class name, and no crop
        // request may follow.
        assertTrue(ShadowLog.getLogsForTag(MainActivity.class.getName()).stream().anyMatch(l -> canceled.equals(l.msg)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void failedUploadIsShownAndPageStays() throws Exception {
        // From here every upload to the server fails.
        server.failUploads(true);
        ((GridView) choose(R.id.btn_head_default).getContentView()).performItemClick(null, 0, 0);
        // Item 0 was clicked with no view; a failure must toast, skip the reload and store
        // nothing.
        waitFor("failure", () -> ShadowToast.showedToast("上传失败"));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertTrue(server.objectKeys().isEmpty());
    }

    @Test
    public void waitingTakePhotoCallRunsOnceGranted() throws Exception {
        grant(CAMERA);
        startMain();
        PopupWindow popup = askForHead();
        // Camera permission is revoked after the popup opened, so the camera button has to ask
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        popup.getContentView().findViewById(R.id.btn_head_camera).performClick();
        // Robolectric records a permission request as a started activity with the
        // request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        var asked = shadowOf(activity).getLastRequestedPermission();
        grant(CAMERA);
        // new int[1] grants the one permission asked; answering with the same request code must
        // run the waiting photo call, which starts the camera.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().getAction());
    }
}
