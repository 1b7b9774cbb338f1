/*
 * End-to-end Robolectric tests that drive the app's screens against a Python server process,
 * started once on the port taken from app_server_url. SendHttpRequestTask does real network I/O
 * off the main thread, so the helpers fill fields and click buttons, then poll the main looper
 * with await until the reply is delivered. Most tests sign in through openScan, then cover lookup,
 * scanning, refusals, password change, the language switch, the version dialog, sign-out and the
 * back key.
 */
package org.valrino.trackpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Each job from the app's start, against the stand-in server (stubs/server.py), started here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackPayTest {
    private static Process server;

    @Before
    public void startHostAndServer() throws IOException {
        // The host's part, which Robolectric leaves out
        Robolectric.setupContentProvider(PicassoProvider.class, "org.valrino.trackpay.com.squareup.picasso");
        if (server == null) {
            // The port is parsed from the same app_server_url string the app posts to, so the app
            // and the server agree on it.
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_server_url)).getPort();
            server = new ProcessBuilder("python3", "stubs/server.py", "" + port)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // read() blocks until the server's first output byte, so no test sends a request
            // before the server listens.
            server.getInputStream().read();  // it prints once it listens
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Runs the main looper, while replies come in, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // At most 500 rounds, each advancing the looper clock 20 ms and sleeping 10 ms, give the
        // background task about 5 s of real time. idleFor also runs any onPostExecute callbacks
        // that have been posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            LockSupport.parkNanos(10_000_000);
        }
        // The condition is checked once more after the loop, so a timeout fails with a message
        // instead of passing silently.
        assertTrue("no reply in time", condition.getAsBoolean());
    }

    static void awaitToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text would satisfy
        // this at once.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return view(activity, id).getText().toString();
    }

    /**
     * performClick runs the button's click handling synchronously; any request it starts finishes
     * only after a later await.
     */
    static void fill(Activity activity, int field1, String value1, int field2, String value2, int button) {
        view(activity, field1).setText(value1);
        view(activity, field2).setText(value2);
        activity.findViewById(button).performClick();
    }

    static void signIn(LoginActivity login, String userId, String password) {
        fill(login, R.id.login_editText_userId, userId, R.id.login_editText_password, password, R.id.login_button_signIn);
    }

    static ScanActivity openScan(String userId, String password) {
        // Built without an intent, since the sign-in screen needs no extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, userId, password);
        // peek leaves the started intent in the queue, so the next line can take it and build
        // ScanActivity with the userId, sessionId and role extras.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ScanActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static void submit(ScanActivity scan, String qrCodeId) {
        view(scan, R.id.scan_editText_qrCodeId).setText(qrCodeId);
        scan.findViewById(R.id.scan_button_submit).performClick();
    }

    static String lookUp(ScanActivity scan, String qrCodeId) {
        submit(scan, qrCodeId);
        await(() -> scan.findViewById(R.id.scan_textView_paymentStatus).getVisibility() == View.VISIBLE);
        return text(scan, R.id.scan_textView_paymentStatus);
    }

    static int background(Activity activity, int id) {
        // Assumes the view's background is a plain ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    static String clickMenu(ScanActivity scan, int position) {
        // Idling before the click settles any pending main-thread work, so the toolbar menu is
        // ready. Idling after the click runs whatever the item's action posted.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) scan.findViewById(R.id.scan_toolbar_logoTitle)).getMenu();
        // Items are addressed by position: 0 change password, 1 the language switch, 2 version, 3
        // sign out, as the tests below confirm through the titles.
        menu.performIdentifierAction(menu.getItem(position).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The title is read after the action, so for the language item it reflects the state the
        // action left.
        return menu.getItem(position).getTitle().toString();
    }

    static AlertDialog press(int button) {
        // Acts on the most recent dialog Robolectric recorded, and returns that dialog so callers
        // can inspect it after the click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launcherOpensSignInThatRefusesAnEmptyFieldAndAWrongPassword() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.valrino.trackpay");
        // The manifest's launcher activity must be LoginActivity.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        // An empty password is caught before any request: the field gets the error and nothing is
        // sent.
        signIn(login, "guard1", "");
        assertEquals("This field cannot be empty", view(login, R.id.login_editText_password).getError());
        signIn(login, "guard1", "wrong");
        // The wrong-password refusal arrives as a toast of the server's message, and no screen is
        // started.
        awaitToast("Wrong user id or password");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInOpensScanScreenWithTheSession() {
        ScanActivity scan = openScan("cook1", "meal123");
        assertEquals("cook1", scan.getIntent().getStringExtra(ScanActivity.EXTRA_userId));
        // The role travels under this literal extra key, copied from the sign-in reply; cook1's
        // role is MESS.
        assertEquals("MESS", scan.getIntent().getStringExtra("in.cedmap.skills.roleCode"));

        assertEquals("TrackPay", ((Toolbar) scan.findViewById(R.id.scan_toolbar_logoTitle)).getTitle());
        assertEquals(R.drawable.button_primary,
                shadowOf(scan.findViewById(R.id.scan_button_scan).getBackground()).getCreatedFromResId());
        // The hint is a Spanned whose first character carries the primary colour, the form
        // GenericUtils.getColoredString produces.
        Spanned hint = (Spanned) view(scan, R.id.scan_editText_qrCodeId).getHint();
        assertEquals(scan.getColor(R.color.primary),
                hint.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // Before any lookup, the person's name is hidden, but the photo view already has a
        // drawable.
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_personName).getVisibility());
        assertNotNull(((ImageView) scan.findViewById(R.id.scan_imageView_photo)).getDrawable());

        assertEquals("Paid", lookUp(scan, "E2001"));
    }

    @Test
    public void typedIdShowsThePersonStatusAndRoundedPhoto() {
        ScanActivity scan = openScan("guard1", "gate123");
        // S1001 is a paid student, shown with a name, institution lines and a status on #339933.
        assertEquals("Paid", lookUp(scan, "S1001"));
        assertEquals("Asha Verma", text(scan, R.id.scan_textView_personName));
        assertEquals(scan.getColor(R.color.primary_dark), background(scan, R.id.scan_textView_personName));
        assertEquals("National Institute of Technology\nRegistration: NIT/2024/117\n"
                + "Computer Science (CSE)\nB.Tech\nYear 2 B", text(scan, R.id.scan_textView_personDetails));
        // The same colour is expected in the photo's ring below.
        int green = Color.parseColor("#339933");
        assertEquals(green, background(scan, R.id.scan_textView_paymentStatus));
        // The photo (purple) cropped round, in a ring of the status colour.
        ImageView photo = scan.findViewById(R.id.scan_imageView_photo);
        // Picasso loads the photo asynchronously, so these checks poll. The corner pixel must be
        // transparent because it lies outside the circle, the inner point (80,80) must be the
        // photo's colour, and (80,1), near the top edge, must lie on the ring.
        await(() -> {
            Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            return Color.alpha(bitmap.getPixel(0, 0)) == 0 && bitmap.getPixel(80, 80) == Color.rgb(0x7B, 0x1F, 0xA2)
                    && bitmap.getPixel(80, 1) == green;
        });

        submit(scan, "   ");  // refused on the field; nothing is sent, so the person stays
        // Input of only spaces gets the same empty-field error as an empty field.
        assertEquals("This field cannot be empty", view(scan, R.id.scan_editText_qrCodeId).getError());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_textView_personName).getVisibility());

        // Lines and status follow the person (an employee, unknown status: the scan test)
        String[][] people = {{"S1002", "NIT/2023/045", "Not paid", "#ffcc00"},
                {"S1003", "NIT/2025/009\nM.Tech", "Denied", "#ff0000"}};
        // Each row holds the id, the details after the registration label, the expected status and
        // the expected status colour. These people show fewer detail lines than S1001.
        for (String[] person : people) {
            assertEquals(person[2], lookUp(scan, person[0]));
            assertEquals("National Institute of Technology\nRegistration: " + person[1],
                    text(scan, R.id.scan_textView_personDetails));
            assertEquals(Color.parseColor(person[3]), background(scan, R.id.scan_textView_paymentStatus));
        }
    }

    @Test
    public void scanResultIsLookedUpAndCancelledScanToasts() {
        ScanActivity scan = openScan("guard1", "gate123");
        ShadowActivity shadow = shadowOf(scan);
        scan.findViewById(R.id.scan_button_scan).performClick();
        // The scan button starts the zxing-android-embedded CaptureActivity for a result.
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // The scanner's result comes back in the SCAN_RESULT extra. E2001 is an employee, so the
        // details end with the employee id and the status reads Unknown on #6666ff.
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "E2001"));
        await(() -> text(scan, R.id.scan_textView_personDetails).endsWith("\nEmployee id: EMP-77"));
        assertEquals("Unknown", text(scan, R.id.scan_textView_paymentStatus));
        assertEquals(Color.parseColor("#6666ff"), background(scan, R.id.scan_textView_paymentStatus));

        scan.findViewById(R.id.scan_button_scan).performClick();
        // A cancelled scan with no data toasts at once, without a request, so no await is needed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsShowTheirToasts() {
        ScanActivity scan = openScan("guard1", "gate123");
        // NOPE and G3001 are refused by the server, each with its own toast text.
        submit(scan, "NOPE");
        awaitToast("Invalid QR code");
        submit(scan, "G3001");
        awaitToast("This person belongs to another institution");
        // The stand-in has no such cases: the replies are fed as the task hands them over.
        String[][] refusals = {{"410", "Student not found"}, {"406", "No bus route assigned"},
                {"405", "Not a student"}, {"500", "Server fault"}};
        for (String[] refusal : refusals) {
            // Every fed message reads Server fault, yet 410, 406 and 405 show other texts, so
            // their toast comes from the code; only 500 shows the message.
            scan.onHttpResponseReceived("SubmitQrCodeId", "{\"httpErrorResponseCode\":\"" + refusal[0]
                    + "\",\"httpErrorResponseMessage\":\"Server fault\"}");
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void changedPasswordAloneSignsIn() {
        ScanActivity scan = openScan("guard2", "gate456");
        assertEquals("Change password", clickMenu(scan, 0));
        Intent intent = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The change screen is built from the intent the scan screen started, so it carries the
        // session extras that changePassword reads.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        int current = R.id.changePassword_editText_currentPassword;
        int next = R.id.changePassword_editText_newPassword;

        fill(change, current, "wrong", next, "gate789", R.id.changePassword_button_submit);
        awaitToast("The current password is wrong");
        fill(change, current, "gate456", next, "gate789", R.id.changePassword_button_submit);
        // A success toasts, sets RESULT_OK and finishes the activity, so isFinishing signals that
        // the reply was accepted.
        await(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The old password is now refused and only the new one opens the scan screen. No other
        // test signs in as guard2, so the change on the server affects nothing else.
        signIn(login, "guard2", "gate456");
        awaitToast("Wrong user id or password");
        assertEquals("guard2", openScan("guard2", "gate789").getIntent().getStringExtra(ScanActivity.EXTRA_userId));
    }

    @Test
    public void switchLanguageRestartsInHindiAndBack() {
        // Robolectric creates the manifest's application class, so calling onCreate on it reruns
        // the locale setup.
        Application application = RuntimeEnvironment.getApplication();  // TrackPayApplication
        ScanActivity scan = openScan("guard1", "gate123");
        clickMenu(scan, 1);
        // Menu item 1 stores hi in the same Settings preferences that TrackPayApplication reads.
        assertEquals("hi", application.getSharedPreferences("Settings", 0).getString("selectedLanguageCode", ""));

        // The restart goes through an activity whose intent lists the intents to relaunch under
        // phoenix_restart_intents; the first of them reopens the scan screen.
        Intent restart = shadowOf(scan).getNextStartedActivity()
                .<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        // Robolectric does not end the process, so the application's onCreate is called by hand to
        // apply the stored language before the new activity is built.
        application.onCreate();  // the new process starts
        ScanActivity reborn = Robolectric.buildActivity(ScanActivity.class, restart).setup().get();
        assertEquals("स्कैन करें", text(reborn, R.id.scan_button_scan));
        // The lookup's status label is also in Hindi after the restart.
        assertEquals("भुगतान हो गया", lookUp(reborn, "S1001"));

        // A second click switches back to English. Rerunning onCreate then makes the application's
        // resources English again, which also keeps later tests in English.
        assertEquals("भाषा: English", clickMenu(reborn, 1));
        application.onCreate();
        assertEquals("Paid", application.getString(R.string.label_paid));
    }

    @Test
    public void versionShowsAppNameAndVersionName() {
        assertEquals("Version", clickMenu(openScan("guard1", "gate123"), 2));
        // Pressing the positive button still leaves the dialog readable; its message is the app
        // name followed by the version name.
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("TrackPay 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void signOutEndsTheSessionAndClearsTheCache() {
        ScanActivity scan = openScan("guard1", "gate123");
        // A directory named like Picasso's disk cache inside the cache dir, so the sign-out
        // cleanup has something to delete.
        File cached = new File(scan.getCacheDir(), "picasso-cache");
        assertTrue(cached.mkdirs());

        assertEquals("Sign out", clickMenu(scan, 3));
        // The negative button only closes the dialog; no screen is started.
        assertFalse(press(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertNull(shadowOf(scan).getNextStartedActivity());

        clickMenu(scan, 3);
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> !cached.exists());
        // Latest first: the sign-in screen opened on the reply, then the one opened at once.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(scan).getNextStartedActivity().getFlags());
        assertEquals(LoginActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

        submit(scan, "S1001");  // the session is gone: refused
        // The count covers every toast since the test began, and the refused lookup is the first.
        await(() -> ShadowToast.shownToastCount() == 1);
        clickMenu(scan, 3);
        // Signing out again with the ended session draws the session-ended toast as the second.
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Your session has ended; please sign in again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backMovesTheTaskToTheBackground() {
        ScanActivity scan = openScan("guard1", "gate123");
        // Back does not finish the activity; it only moves the task behind others, so the scan
        // screen and its session survive.
        scan.onBackPressed();
        assertTrue(shadowOf(scan).isTaskMovedToBack() && !scan.isFinishing());
    }
}
