/*
 * Robolectric tests of the account and QR card screens. They drive real activities against a
 * backend that is reset before each test, then check both what the screens show and what the
 * backend now holds. Each test signs a user in through AppFlow and opens a module screen, and it
 * waits for asynchronous work with waitFor polling a condition. The helper standIn signs in again
 * over HTTP and returns the backend's current user object, so a saved change is checked apart from
 * what the app displays.
 */
package beldedor.solutions.teva;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.activities.MyAccountActivity;
import beldedor.solutions.teva.activities.SplashActivity;
import beldedor.solutions.teva.activities.modules.ScanCardActivity;
import beldedor.solutions.teva.activities.modules.ScanUserActivity;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.backend.BackendServer;

import static beldedor.solutions.teva.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode gives bitmaps real pixels and gives text real measured layouts. The QR
 * decoding and the title-height check rely on both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    @Before
    public void setUp() {
        // A fresh backend for each test keeps the share setting, the changed password and the
        // uploaded photo from carrying over into the next test.
        AppFlow.freshBackend();
    }

    /**
     * Signs in as the test user and opens the account module, returning the running
     * MyAccountActivity.
     */
    private static MyAccountActivity account() {
        return AppFlow.openModule(AppFlow.signInAna(), AppFlow.ACCOUNT, MyAccountActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the empty string rather than null when no dialog exists or the latest one is closed,
     * so waitFor conditions can compare it with equals.
     */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Ana as the stand-in now has her, read by signing in over HTTP. */
    private static JSONObject standIn() throws Exception {
        // BigInteger drops leading zero bytes, so %0128x pads back to 128 hex digits, the full 64
        // bytes of a SHA-512 digest. The sign-in form carries the password as this hex string.
        String hash = String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest("ana123".getBytes())));
        MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", "ana").addFormDataPart("pass", hash).build();
        // try-with-resources closes the response, and the connection it holds, once the body has
        // been read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(BackendServer.BASE + "/loginurl").post(form).build()).execute()) {
            // Only the "user" object is returned. A sign-in answer without it throws JSONException
            // and fails the calling test.
            return new JSONObject(r.body().string()).getJSONObject("user");
        }
    }

    @Test
    public void accountShowsTheSignedInUser() {
        MyAccountActivity acc = account();
        assertEquals("Ana García", text(acc, R.id.nameet));
        assertEquals("ana@example.com", text(acc, R.id.emailtv));
        // With no photo the screen shows a TextDrawable rather than a bitmap, unlike after the
        // upload in pickedPhotoIsSentAsPngAndShown.
        assertTrue(((ImageView) acc.findViewById(R.id.profile_image)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void shareSwitchShowsTheSettingAndTellsEachUserChange() throws Exception {
        MyAccountActivity acc = account();
        Switch share = acc.findViewById(R.id.sharecontactswitch);
        // The switch starts on, matching the value the backend holds.
        assertTrue(share.isChecked());
        // Sleeping, then passing once through waitFor, gives any request sent on opening time to
        // reach the backend. A change made just by opening the screen is then caught by the next
        // check.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertTrue("opening the screen changed the setting", standIn().getBoolean("share"));
        share.performClick();
        // Each click must reach the backend by itself: the first turns sharing off, the second
        // turns it back on, and waitFor polls standIn until each shows.
        waitFor(() -> !standIn().getBoolean("share"));
        share.performClick();
        waitFor(() -> standIn().getBoolean("share"));
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() {
        MyAccountActivity acc = account();
        View accept = acc.findViewById(R.id.acceptnewpass);
        EditText oldPass = acc.findViewById(R.id.oldpasset);
        // A wrong old password is typed first so the test can show that the change is refused.
        oldPass.setText("mala");
        // With only the old password filled the button is still hidden. Filling the new one shows
        // it.
        assertEquals(View.INVISIBLE, accept.getVisibility());
        ((EditText) acc.findViewById(R.id.newpasset)).setText("nueva456");
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        // A wrong old password must bring the generic request-error alert, not the success one.
        waitFor(() -> alert().equals(acc.getString(R.string.errorinrequest)));
        // Dismissed so that alert() reports the next dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss();
        oldPass.setText("ana123");
        accept.performClick();
        waitFor(() -> alert().equals(acc.getString(R.string.passchanged)));
        Context app = RuntimeEnvironment.getApplication();
        // The app keeps the new password in the "prefs" file. Starting SplashActivity again must
        // then reach EventActivity, which shows the stored password still signs in.
        assertEquals("nueva456", app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("pass", ""));
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppFlow.next(EventActivity.class);
    }

    @Test
    public void pickedPhotoIsSentAsPngAndShown() throws Exception {
        MyAccountActivity acc = account();
        // Granted beforehand so the picker opens without a runtime permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The edit icon shows a chooser dialog whose title must fit its view. The title's layout
        // is made asynchronously, so waitFor holds the check until it exists.
        acc.findViewById(R.id.editimage).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        TextView title = chooser.findViewById(R.id.titulo);
        waitFor(() -> title.getLayout() != null);
        assertTrue(title.getLayout().getHeight() <= title.getHeight()); // the whole title shows
        chooser.findViewById(R.id.closebutton).performClick();
        assertFalse(chooser.isShowing());
        ImageView photo = acc.findViewById(R.id.profile_image);
        // Tapping the photo opens a list instead. Its item 0 starts a system chooser around an
        // ACTION_GET_CONTENT request.
        photo.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        Intent pick = shadowOf(acc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG written in memory is served for a test content URI, so the activity reads
        // real image bytes when the pick result arrives.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://beldedor.test/photo");
        shadowOf(acc.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivering RESULT_OK with that URI makes the activity read and send the image. The photo
        // view holds a BitmapDrawable once that is done.
        shadowOf(acc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // signed in again, the user has the photo the stand-in now serves
        ImageView again = account().findViewById(R.id.profile_image);
        // A second sign-in loads the account again, so a bitmap here shows the backend kept the
        // uploaded photo.
        waitFor(() -> again.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void qrCardShowsTheUsersCodeAndScansAnother() throws Exception {
        // Picasso gets its context from this content provider, so the provider must be registered
        // under the app's authority before the card loads the QR image.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "beldedor.solutions.teva.com.squareup.picasso");
        ScanCardActivity card = AppFlow.openModule(AppFlow.signInAna(), AppFlow.QR, ScanCardActivity.class);
        assertEquals("Ana García", text(card, R.id.username));
        ImageView qr = card.findViewById(R.id.qrimageview);
        // Picasso's dispatcher delivers in timed batches: let the clock run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return qr.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The pixels are copied into an ARGB int array, the form RGBLuminanceSource expects. zxing
        // then decodes them to prove the QR holds the user's name.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // Passing code as the message shows the decoded text when the check fails.
        assertTrue(code, code.contains("Ana García"));
        card.findViewById(R.id.infobutton).performClick();
        // The info button explains scanning with a toast.
        assertEquals(card.getString(R.string.scanlongtext), ShadowToast.getTextOfLatestToast());

        card.findViewById(R.id.scanbutton).performClick();
        // ScanUserActivity at once asks an outside scanner app through the SCAN intent action.
        ScanUserActivity scan = AppFlow.next(ScanUserActivity.class);
        Intent ask = shadowOf(scan).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", ask.getAction());
        // The scanner's answer comes back in the SCAN_RESULT extra and must be shown unchanged.
        shadowOf(scan).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MECARD:N:Luis Martín;;"));
        assertEquals("MECARD:N:Luis Martín;;", text(scan, R.id.scanresult));

        // checkActivities(true) makes starting an intent with no matching activity throw, as on a
        // device without a scanner, so the screen must report it with the noscanner toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildActivity(ScanUserActivity.class).setup();
        assertEquals(card.getString(R.string.noscanner), ShadowToast.getTextOfLatestToast());
    }
}
