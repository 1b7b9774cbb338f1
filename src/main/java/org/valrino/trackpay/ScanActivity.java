/*
 * Runs the scanning screen: the user scans a QR code with the ZXing IntentIntegrator or types its
 * ID, and the ID is sent to the server with the user, session and role values. onCreate reads
 * those three values from the launching Intent and styles the views from theme colors. scanQrCode
 * starts the scanner, whose result returns through onActivityResult, while submitQrCode checks the
 * typed ID. Both paths end in sendHttpRequestSubmitQrCodeId, which hides the previous result and
 * queues a SendHttpRequestTask; onHttpResponseReceived then shows the person's details and a
 * colored payment status, or a toast for the error code. The toolbar menu opens password change,
 * toggles the language by restarting the process, shows the version, or signs out.
 */
package org.valrino.trackpay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * The tags given to each SendHttpRequestTask here, "SubmitQrCodeId" and "SignOut", are the same
 * strings that onHttpResponseReceived switches on.
 */
public class ScanActivity extends AppCompatActivity implements OnHttpResponseReceived {
    /**
     * Intent extra keys under which the user and session IDs enter this screen and are passed on
     * to ChangePasswordActivity and to the restarted ScanActivity. The role code uses its own
     * literal key, which must match in onCreate and in the restart intent.
     */
    public final static String EXTRA_userId = "in.cedmap.skills.studentId";
    public final static String EXTRA_sessionId = "in.cedmap.skills.sessionId";

    /**
     * Identity values read once in onCreate from the launching Intent. Every request to the server
     * sends them, and roleCode goes out under the key facilityCode.
     */
    private String userId;
    private String sessionId;
    private String roleCode;
    /**
     * appContext supplies strings and toast contexts. thisActivity is the activity used to build
     * intents and open preferences in the menu handler.
     */
    private Context appContext;
    private Activity thisActivity;
    private Resources.Theme currentTheme;

    /**
     * Request code for ChangePasswordActivity. Its result is not a scanner result, so
     * parseActivityResult yields null for it and onActivityResult takes the fallback branch.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;

    private Toolbar toolbar_logoTitle;
    private TextView textView_personName;
    private TextView textView_personDetails;
    private TextView textView_paymentStatus;
    private ImageView imageView_photo;
    private Button button_scan;
    private EditText editText_qrCodeId;
    private Button button_submit;

    /**
     * Color resource IDs resolved from theme attributes in onCreate. They depend on the theme
     * applied there, so they are read only after GenericUtils.setTheme.
     */
    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId;
    private int colorAccentResourceId;
    private int colorControlNormalResourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        // The theme is applied before getTheme and setContentView, because views inflated by
        // setContentView take their attributes from the theme in effect at that moment. Moving
        // this call later would leave the layout and the color IDs below on the default theme.
        GenericUtils.setTheme(this);

        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        setContentView(R.layout.activity_scan);

        // The lookups follow setContentView, because before it there is no layout to search and
        // findViewById returns null.
        toolbar_logoTitle = findViewById(R.id.scan_toolbar_logoTitle);
        textView_personName = findViewById(R.id.scan_textView_personName);
        textView_personDetails = findViewById(R.id.scan_textView_personDetails);
        imageView_photo = findViewById(R.id.scan_imageView_photo);
        textView_paymentStatus = findViewById(R.id.scan_textView_paymentStatus);
        button_scan = findViewById(R.id.scan_button_scan);
        editText_qrCodeId = findViewById(R.id.scan_editText_qrCodeId);
        button_submit = findViewById(R.id.scan_button_submit);

        // The three values are not checked here. The launching code must supply them, since every
        // request built later sends them.
        Intent intent = getIntent();
        userId = intent.getStringExtra(ScanActivity.EXTRA_userId);
        sessionId = intent.getStringExtra(ScanActivity.EXTRA_sessionId);
        roleCode = intent.getStringExtra("in.cedmap.skills.roleCode");

        // The toolbar gets its color, logo and title before setSupportActionBar, so the action bar
        // starts from an already configured toolbar.
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));

        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, hence the check. The Up arrow is hidden here, so
        // the home branch in onOptionsItemSelected is reached only if something else enables it.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        textView_personName.setBackgroundColor(getResources().getColor(colorPrimaryDarkResourceId));
        textView_personName.setTextColor(Color.WHITE);

        button_scan.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        editText_qrCodeId.setBackgroundResource(GenericUtils.getEditTextDrawable());

        button_submit.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        button_scan.setText(appContext.getString(R.string.action_scan));

        // The hint text is tinted with the theme's primary color through
        // GenericUtils.getColoredString.
        editText_qrCodeId.setHint(
                GenericUtils.getColoredString(this, appContext.getString(R.string.hint_qr_code_id), colorPrimaryResourceId));

        button_submit.setText(appContext.getString(R.string.action_submit));

        // Initially hide the labels
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_paymentStatus.setVisibility(View.GONE);

        // Show the app logo in place of the photo
        Picasso picasso = Picasso.get();
        // The app logo fills the photo slot until a lookup returns a person;
        // sendHttpRequestSubmitQrCodeId resets it the same way before each lookup.
        picasso.load(R.mipmap.app_logo_foreground)
                .fit()
                .centerInside()
                .placeholder(R.mipmap.app_logo_foreground)
                .into(imageView_photo);

        setupUserActionListeners();
    }

    /**
     * Back moves the whole task to the background, so this screen is not finished by back; the
     * home menu branch reuses this behaviour.
     */
    @Override
    public void onBackPressed() {
        // Send the app to the background instead of leaving this screen
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Items are taken by position, so toolbar_menu must hold at least four items in the order
        // change password, set language, version, sign out. With fewer items getItem fails, and a
        // reordered menu gets the wrong titles.
        MenuItem menuItem_changePassword = menu.getItem(0);
        MenuItem menuItem_setLanguage = menu.getItem(1);
        MenuItem menuItem_version = menu.getItem(2);
        MenuItem menuItem_signOut = menu.getItem(3);

        menuItem_changePassword.setTitle(appContext.getString(R.string.action_changePassword));
        menuItem_setLanguage.setTitle(appContext.getString(R.string.action_setLanguage));
        menuItem_version.setTitle(appContext.getString(R.string.action_version));
        menuItem_signOut.setTitle(appContext.getString(R.string.action_signOut));

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (id == R.id.action_changePassword) {
            // The user and session IDs go along so ChangePasswordActivity receives the same
            // identity values; the role code is not passed.
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            intent.putExtra(ScanActivity.EXTRA_userId, userId);
            intent.putExtra(ScanActivity.EXTRA_sessionId, sessionId);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
            return true;
        } else if (id == R.id.action_setLanguage) {
            SharedPreferences preferences = thisActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            String selectedLanguageCode = preferences.getString("selectedLanguageCode", "en");
            Log.d(this.getClass().getSimpleName(), "onOptionsItemSelected: selectedLanguageCode=" + selectedLanguageCode);
            // The language toggles between "en" and "hi"; with none stored it is "en", and any other
            // stored value switches to "en".
            String newLanguageCode = (selectedLanguageCode.equals("en")? "hi": "en");

            // commit writes synchronously, so the new code is stored before the restart below. An
            // asynchronous apply could be lost when ProcessPhoenix ends the process.
            SharedPreferences.Editor editor = thisActivity.getSharedPreferences("Settings", MODE_PRIVATE).edit();
            editor.putString("selectedLanguageCode", newLanguageCode);
            boolean commitStatus = editor.commit();
            Log.d(this.getClass().getSimpleName(), "onCheckedChanged: commitStatus=" + commitStatus);

            // ProcessPhoenix restarts the app process and opens this intent. It carries user,
            // session and role so the rebuilt ScanActivity finds the extras that onCreate reads,
            // with the new language code already stored.
            Intent intent = new Intent(thisActivity, ScanActivity.class);
            intent.putExtra(ScanActivity.EXTRA_userId, userId);
            intent.putExtra(ScanActivity.EXTRA_sessionId, sessionId);
            intent.putExtra("in.cedmap.skills.roleCode", roleCode);
            ProcessPhoenix.triggerRebirth(thisActivity, intent);

            return true;
        } else if (id == R.id.action_version) {
            try {
                // versionName comes from the installed package info. getPackageInfo declares
                // NameNotFoundException, and the catch below logs any exception from this block.
                String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

                AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
                builder.setMessage(appContext.getString(R.string.app_name) + " " + versionName);
                // The OK listener is empty, because an AlertDialog button closes the dialog on
                // click by itself.
                builder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                // The window and buttons are styled after show, because the dialog's buttons are
                // built when it is first shown and getButton returns null before then. A
                // resourceId of -1 from getThemeDrawable keeps the default background.
                Window window = dialog.getWindow();
                int resourceId = GenericUtils.getThemeDrawable();
                if (window != null && resourceId != -1) {
                    window.setBackgroundDrawableResource(resourceId);
                }

                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setAllCaps(false);
                button.setTextColor(getResources().getColor(colorControlNormalResourceId));
            } catch (Exception ex) {
                Log.d(this.getClass().getSimpleName(), ex.getMessage());
            }

            return true;
        } else if (id == R.id.action_signOut) {
            // The confirmation message reuses the sign-out action text.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
            builder.setMessage(appContext.getString(R.string.action_signOut));
            builder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(this.getClass().getSimpleName(), "Confirmed signing out");

                    // Only Yes sends the sign-out request; No just logs, and the dialog closes.
                    sendHttpRequestSignOut();
                }
            });

            builder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(this.getClass().getSimpleName(), "Cancelling signing out");
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // Same post-show styling as the version dialog, applied to both buttons.
            Window window = dialog.getWindow();
            int resourceId = GenericUtils.getThemeDrawable();
            if (window != null && resourceId != -1) {
                window.setBackgroundDrawableResource(resourceId);
            }

            Button button_yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button button_no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button_yes.setAllCaps(false);
            button_yes.setTextColor(getResources().getColor(colorControlNormalResourceId));
            button_no.setAllCaps(false);
            button_no.setTextColor(getResources().getColor(colorControlNormalResourceId));

            return true;
        }

        // Item IDs not handled above fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(this.getClass().getSimpleName(), "Came to onActivityResult");

        Log.d(this.getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // parseActivityResult returns null unless requestCode is the ZXing scan request code, so
        // results from ChangePasswordActivity reach the else branch. For a scan, null contents
        // means the scanner closed without a code.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast toast = Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // The typed field is cleared first. The scanned text is sent as it is, without the
                // trim and empty check that submitQrCode applies.
                editText_qrCodeId.setText("");
                sendHttpRequestSubmitQrCodeId(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onHttpResponseReceived(String requestType, String response) {
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

        // A null httpErrorResponseCode is treated as success. A non-null one is parsed below as an
        // integer status.
        JsonHandler jsonHandler = new JsonHandler(response);
        String errorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String errorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "SignOut":
                // Sign-out ends the session locally whatever the server answered. Only a 401 shows
                // a toast with the server's message, but the cache is deleted and the login screen
                // is opened in every case.
                if (errorResponseCode != null) {
                    int errorResponseCodeInt = Integer.parseInt(errorResponseCode);
                    if (errorResponseCodeInt == 401) {
                        Log.d(this.getClass().getSimpleName(), "Generic error");
                        Toast toast = Toast.makeText(appContext, errorResponseMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                // Delete the cache
                GenericUtils.deleteSessionCacheFile(this, this.getClass().getSimpleName());

                // Return to the login screen
                Intent intent = new Intent(this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity
                // in the task. sendHttpRequestSignOut already started a LoginActivity when it sent
                // the request.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case "SubmitQrCodeId":
                // employeeFlag, paymentStatus, photoPathname and the optional detail fields are
                // compared with equals, so a success reply must hold each of them, with an empty
                // string meaning absent.
                if (errorResponseCode == null) {
                    String employeeFlag = jsonHandler.getKeyValue("employeeFlag");
                    String employeeEmployeeId = jsonHandler.getKeyValue("employeeEmployeeId");
                    String personName = jsonHandler.getKeyValue("personName");
                    String instituteName = jsonHandler.getKeyValue("instituteName");
                    String photoPathname = jsonHandler.getKeyValue("photoPathname");

                    String instituteBranchName = jsonHandler.getKeyValue("instituteBranchName");
                    String instituteBranchShortName = jsonHandler.getKeyValue("instituteBranchShortName");
                    String instituteCourseName = jsonHandler.getKeyValue("instituteCourseName");
                    String registrationNum = jsonHandler.getKeyValue("registrationNum");
                    String instituteLevelName = jsonHandler.getKeyValue("instituteLevelName");
                    String instituteLevelSectionName = jsonHandler.getKeyValue("instituteLevelSectionName");
                    String paymentStatus = jsonHandler.getKeyValue("paymentStatus");

                    editText_qrCodeId.setText("");

                    textView_personName.setVisibility(View.VISIBLE);
                    textView_personDetails.setVisibility(View.VISIBLE);
                    textView_paymentStatus.setVisibility(View.VISIBLE);

                    textView_personName.setText(personName);

                    // The details form one newline-separated text that starts with the institute
                    // name. An employee (employeeFlag "Y") gets only a non-empty employee ID line.
                    // Anyone else gets a registration line, then branch, course and level lines,
                    // each skipped when empty.
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append(instituteName);
                    if (employeeFlag.equals("Y")) {
                        if (!employeeEmployeeId.equals("")) {
                            strBuilder.append("\n");
                            strBuilder.append(appContext.getString(R.string.generic_employee_id_specifier, employeeEmployeeId));
                        }
                    } else {
                        strBuilder.append("\n");
                        strBuilder.append(appContext.getString(R.string.generic_registration_specifier, registrationNum));

                        if (!instituteBranchName.equals("")) {
                            strBuilder.append("\n");
                            // For example, branch "Mechanical" with short name "ME" gives the line
                            // "Mechanical (ME)"; with an empty short name the line is just
                            // "Mechanical".
                            if (!instituteBranchShortName.equals("")) {
                                strBuilder.append(instituteBranchName);
                                strBuilder.append(" (");
                                strBuilder.append(instituteBranchShortName);
                                strBuilder.append(")");
                            } else {
                                strBuilder.append(instituteBranchName);
                            }
                        }
                        if (!instituteCourseName.equals("")) {
                            strBuilder.append("\n");
                            strBuilder.append(instituteCourseName);
                        }
                        // The section is appended only after a level. Level "Year 2" with section
                        // "B" gives "Year 2 B", while a section with an empty level adds nothing.
                        if (!instituteLevelName.equals("")) {
                            strBuilder.append("\n");
                            strBuilder.append(instituteLevelName);
                            if (!instituteLevelSectionName.equals("")) {
                                strBuilder.append(" ");
                                strBuilder.append(instituteLevelSectionName);
                            }
                        }
                    }

                    textView_personDetails.setText(strBuilder.toString());

                    // The chosen color fills the status label and is also passed to
                    // RoundedTransformation for the photo. "Y" shows paid, "U" unknown and "N" not
                    // paid; any other value, including an empty one, shows denied on red.
                    int backgroundColor;
                    String paymentStatusText;
                    if (paymentStatus.equals("Y")) {
                        paymentStatusText = appContext.getString(R.string.label_paid);
                        backgroundColor = Color.parseColor("#339933");
                        textView_paymentStatus.setBackgroundColor(backgroundColor);
                        textView_paymentStatus.setTextColor(Color.WHITE);
                    } else if (paymentStatus.equals("U")) {
                        paymentStatusText = appContext.getString(R.string.label_unknown);
                        backgroundColor = Color.parseColor("#6666ff");
                        textView_paymentStatus.setBackgroundColor(backgroundColor);
                        textView_paymentStatus.setTextColor(Color.BLACK);
                    } else if (paymentStatus.equals("N")) {
                        paymentStatusText = appContext.getString(R.string.label_not_paid);
                        backgroundColor = Color.parseColor("#ffcc00");
                        textView_paymentStatus.setBackgroundColor(backgroundColor);
                        textView_paymentStatus.setTextColor(Color.BLACK);
                    } else {
                        paymentStatusText = appContext.getString(R.string.label_denied);
                        backgroundColor = Color.RED;
                        textView_paymentStatus.setBackgroundColor(backgroundColor);
                        textView_paymentStatus.setTextColor(Color.WHITE);
                    }
                    textView_paymentStatus.setText(paymentStatusText);

                    // Set the photo
                    if (! photoPathname.equals("")) {
                        Picasso picasso = Picasso.get();
                        picasso.load(photoPathname)
                                .fit()
                                .centerInside()
                                .transform(new RoundedTransformation(backgroundColor))
                                .placeholder(R.mipmap.app_logo_foreground)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imageView_photo);
                    } else {
                        // Show the person icon
                        Picasso picasso = Picasso.get();
                        picasso.load(R.mipmap.person_logo_foreground)
                                .fit()
                                .centerCrop()
                                .transform(new RoundedTransformation(backgroundColor))
                                .placeholder(R.mipmap.person_logo_foreground)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imageView_photo);
                    }
                } else if (Integer.parseInt(errorResponseCode) == 412) {
                    Log.d(this.getClass().getSimpleName(), "Invalid QR code");
                    Toast toast = Toast.makeText(appContext, appContext.getString(R.string.toast_invalid_qr_code), Toast.LENGTH_LONG);
                    toast.show();
                } else if (Integer.parseInt(errorResponseCode) == 409) {
                    Log.d(this.getClass().getSimpleName(), "Incorrect institution");
                    Toast toast = Toast.makeText(appContext, appContext.getString(R.string.toast_incorrect_institution), Toast.LENGTH_LONG);
                    toast.show();
                } else if (Integer.parseInt(errorResponseCode) == 410) {
                    Log.d(this.getClass().getSimpleName(), "Student not found");
                    Toast toast = Toast.makeText(appContext, appContext.getString(R.string.toast_student_not_found), Toast.LENGTH_LONG);
                    toast.show();
                } else if (Integer.parseInt(errorResponseCode) == 406) {
                    Log.d(this.getClass().getSimpleName(), "No bus route assigned");
                    Toast toast = Toast.makeText(appContext, appContext.getString(R.string.toast_no_bus_route_assigned), Toast.LENGTH_LONG);
                    toast.show();
                } else if (Integer.parseInt(errorResponseCode) == 405) {
                    Log.d(this.getClass().getSimpleName(), "Not a student");
                    Toast toast = Toast.makeText(appContext, appContext.getString(R.string.toast_not_a_student), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Generic error
                    GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), errorResponseCode, errorResponseMessage);
                }
                break;

            default:
                // Any other request type goes straight to the shared handler, with whatever error
                // fields the reply held.
                GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), errorResponseCode, errorResponseMessage);
                break;
        }
    }

    /**
     * Starts the ZXing scanner with the orientation locked; the scanned content arrives in
     * onActivityResult, not here. The View parameter gives this method the signature of a click
     * handler.
     */
    public void scanQrCode(View view) {
        IntentIntegrator qrScan = new IntentIntegrator(this);
        qrScan.setPrompt("Scan a barcode or QR Code");
        qrScan.setOrientationLocked(true);
        qrScan.initiateScan();
    }

    public void submitQrCode(View view) {
        // Whitespace around the ID is trimmed, so an entry of only spaces counts as empty: it sets
        // an error on the field and sends nothing.
        String qrCodeId = editText_qrCodeId.getText().toString().trim();
        if (qrCodeId.equals("")) {
            editText_qrCodeId.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        sendHttpRequestSubmitQrCodeId(qrCodeId);
    }

    private void setupUserActionListeners() {
    }

    /**
     * The previous person is cleared before the request, so an error reply leaves the details
     * hidden and the logo shown; only a success reply makes them visible again.
     */
    private void sendHttpRequestSubmitQrCodeId(String qrCodeId) {
        // Initially hide the labels
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_paymentStatus.setVisibility(View.GONE);

        // Reset the photo to the app logo
        Picasso picasso = Picasso.get();
        picasso.load(R.mipmap.app_logo_foreground)
                .fit()
                .centerInside()
                .placeholder(R.mipmap.app_logo_foreground)
                .into(imageView_photo);

        // Each value is percent-encoded with Uri.encode before going into the argument map for
        // HttpApi. roleCode is sent under the key facilityCode.
        HashMap<String, String> args = new HashMap<>();
        args.put("userId", Uri.encode(userId));
        args.put("sessionId", Uri.encode(sessionId));
        args.put("qrCodeId", Uri.encode(qrCodeId));
        args.put("facilityCode", Uri.encode(roleCode));

        // The server URL comes from a string resource. The tag "SubmitQrCodeId" selects the
        // matching case in onHttpResponseReceived.
        String serverUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(2, serverUrl, "ap_jsws_qr_code_id_submit", args);
        new SendHttpRequestTask(this, "SubmitQrCodeId").execute(httpApi);
    }

    /**
     * Sends only the user and session IDs. LoginActivity starts right after the task is queued,
     * without waiting for the reply; the reply handler then deletes the session cache and starts
     * LoginActivity again with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void sendHttpRequestSignOut() {
        HashMap<String, String> args = new HashMap<>();
        args.put("userId", Uri.encode(userId));
        args.put("sessionId", Uri.encode(sessionId));

        String serverUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(2, serverUrl, "ap_jsws_sign_out", args);
        new SendHttpRequestTask(this, "SignOut").execute(httpApi);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
