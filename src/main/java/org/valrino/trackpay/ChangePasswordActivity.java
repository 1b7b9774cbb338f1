/*
 * Takes the current and a new password in FormActivity's two fields and posts them, with the
 * session ids from the starting intent, to ap_jsws_change_password. onAccepted runs only when the
 * reply has no httpErrorResponseCode; it then toasts, returns RESULT_OK to the caller and closes.
 */
package org.valrino.trackpay;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

/** Changes the user's password; started for a result from ScanActivity's menu. */
public class ChangePasswordActivity extends FormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm(R.layout.activity_change_password, R.id.changePassword_editText_currentPassword,
                R.string.hint_current_password, R.id.changePassword_editText_newPassword, R.string.hint_new_password,
                R.id.changePassword_button_submit, R.string.action_submit);
    }

    public void changePassword(View view) {
        HashMap<String, String> args = new HashMap<>();
        // Both ids come from the extras ScanActivity put on the intent. They are URL-encoded here
        // because send encodes only the two field values, and the request body joins every value
        // as given.
        args.put("userId", Uri.encode(getIntent().getStringExtra(ScanActivity.EXTRA_userId)));
        args.put("sessionId", Uri.encode(getIntent().getStringExtra(ScanActivity.EXTRA_sessionId)));
        send("ap_jsws_change_password", args, "currentPassword", "newPassword");
    }

    @Override
    protected void onAccepted(JsonHandler jsonHandler) {
        Toast.makeText(appContext, appContext.getString(R.string.toast_password_changed), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }
}
