package org.valrino.trackpay;

import android.content.Context;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * A screen in ScanActivity's style whose two fields go to the server when its button is pressed:
 * the sign-in and change-password screens.
 */
public abstract class FormActivity extends AppCompatActivity implements OnHttpResponseReceived {
    protected Context appContext;
    private EditText editText_1;
    private EditText editText_2;

    /** Shows the layout, with the fields' hints and the button's text from the application context. */
    protected void setupForm(int layoutId, int fieldId1, int hintId1, int fieldId2, int hintId2, int buttonId, int buttonTextId) {
        appContext = getApplicationContext();
        GenericUtils.setTheme(this);
        setContentView(layoutId);
        // The fields' frame, the hint colour and the button's drawable come with the layout's styles.
        editText_1 = findViewById(fieldId1);
        editText_2 = findViewById(fieldId2);
        editText_1.setHint(appContext.getString(hintId1));
        editText_2.setHint(appContext.getString(hintId2));
        ((Button) findViewById(buttonId)).setText(appContext.getString(buttonTextId));
    }

    /** Sends the fields as name1 and name2 with the other args; an empty field is refused instead. */
    protected void send(String apiName, HashMap<String, String> args, String name1, String name2) {
        for (EditText field : new EditText[] {editText_1, editText_2}) {
            if (field.getText().toString().equals("")) {
                field.setError(appContext.getString(R.string.validation_empty));
                return;
            }
        }
        args.put(name1, Uri.encode(editText_1.getText().toString()));
        args.put(name2, Uri.encode(editText_2.getText().toString()));
        HttpApi httpApi = new HttpApi(2, appContext.getString(R.string.app_server_url), apiName, args);
        new SendHttpRequestTask(this, apiName).execute(httpApi);
    }

    @Override
    public void onHttpResponseReceived(String requestType, String response) {
        JsonHandler jsonHandler = new JsonHandler(response);
        String errorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), errorResponseCode,
                jsonHandler.getKeyValue("httpErrorResponseMessage"));
        if (errorResponseCode == null) {
            onAccepted(jsonHandler);
        }
    }

    /** The server's reply when it accepted the form. */
    protected abstract void onAccepted(JsonHandler jsonHandler);
}
