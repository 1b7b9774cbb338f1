package org.valrino.trackpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

/** The sign-in screen that starts the app; a sign-in opens ScanActivity with the reply's session. */
public class LoginActivity extends FormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm(R.layout.activity_login, R.id.login_editText_userId, R.string.hint_user_id,
                R.id.login_editText_password, R.string.hint_password, R.id.login_button_signIn, R.string.action_sign_in);
    }

    public void signIn(View view) {
        send("ap_jsws_sign_in", new HashMap<String, String>(), "userId", "password");
    }

    @Override
    protected void onAccepted(JsonHandler jsonHandler) {
        // This screen stays below ScanActivity, so that sign-out's CLEAR_TOP comes back to it.
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra(ScanActivity.EXTRA_userId, jsonHandler.getKeyValue("userId"));
        intent.putExtra(ScanActivity.EXTRA_sessionId, jsonHandler.getKeyValue("sessionId"));
        intent.putExtra("in.cedmap.skills.roleCode", jsonHandler.getKeyValue("roleCode"));
        startActivity(intent);
    }
}
