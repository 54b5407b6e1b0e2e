package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvivio.aps.onsite.activities.CheckInActivity;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 17–19 and 23: check-in from the dashboard of an event whose registrations are downloaded. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void freshProcess() {
        Screens.freshProcess();
        ShadowAlertDialog.reset();
    }

    private static CheckInActivity openCheckIn() {
        EventHomeActivity home = Screens.openSyncedDashboard("Harbor Triathlon Series", null, null);
        home.findViewById(R.id.eventHomeCheckinButton).performClick();
        return Screens.nextScreen(CheckInActivity.class);
    }

    /** Types the text into the search box and presses the keyboard's search key; returns the rows then listed. */
    private static int search(CheckInActivity screen, String text) {
        EditText box = screen.findViewById(R.id.checkInSearchEditText);
        ListView list = screen.findViewById(R.id.checkInRegListView);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                || (list.getAdapter() != null && list.getAdapter().getCount() > 0 && Screens.rowOf(list, "x") < 0 && false));
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void searchByNameOrBibListsTheMatches() {
        CheckInActivity screen = openCheckIn();
        ListView list = screen.findViewById(R.id.checkInRegListView);
        System.out.println("ROWS " + search(screen, "Pier"));
        System.out.println(Screens.describe(screen));
        System.out.println("ROWS " + search(screen, "1005"));
        System.out.println(Screens.describe(screen));
        System.out.println("ROWS " + search(screen, "Nobody"));
        System.out.println("DIALOG " + dialogMessage());
        ShadowAlertDialog.reset();
        System.out.println("ROWS " + search(screen, ""));
        System.out.println("DIALOG " + dialogMessage());
        ShadowAlertDialog.reset();
        EditText box = screen.findViewById(R.id.checkInSearchEditText);
        box.setText("Nobody");
        box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        Screens.waitFor(3000, () -> false);
        System.out.println("SHOWN " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void scan() throws Exception {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CheckInActivity screen = openCheckIn();
        android.widget.LinearLayout box = screen.findViewById(R.id.checkInQrCodeScan);
        System.out.println(Screens.describe(screen));
        android.view.SurfaceView surface = (android.view.SurfaceView) ((android.view.ViewGroup) box.getChildAt(0)).getChildAt(0);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        Screens.idle();
        java.lang.reflect.Field f = com.pelvivio.aps.onsite.activities.QrCodeScanActivity.class.getDeclaredField("cameraManager");
        f.setAccessible(true);
        Object manager = f.get(screen);
        java.lang.reflect.Field c = manager.getClass().getDeclaredField("camera");
        c.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) c.get(manager);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("SIZE " + size.width + "x" + size.height);
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode("70005", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        android.app.Activity next = Screens.next(10000);
        System.out.println(next == null ? "NONE" : Screens.describe(next));
    }
}
