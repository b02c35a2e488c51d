/*
 * Lets a user request a password reset by email. The screen prefills the address saved under
 * "email" in Util.settings, and reset() validates it before posting it to the password-recovery
 * endpoint behind a progress dialog. Success and failure are handled the same way: the same alert
 * is shown, the cached profile and children JSON files are deleted and the saved password is
 * cleared. OK on that alert returns to LoginActivity and closes this screen.
 */
package com.torderia.torderia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class PasswordRecovery extends AppCompatActivity {

    /**
     * Created anew by each call to reset() and dismissed by whichever response callback runs.
     */
    private ProgressDialog _progress;

    /**
     * Resolves to the app's internal storage; for example, "profile" becomes profile.json inside
     * getFilesDir().
     */
    File jsonpath(String file) {
        return new File(getFilesDir(), file + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_recovery);

        Button signin = findViewById(R.id.reset);
        // The font file is read from the app's assets folder each time the screen is created.
        Typeface museo = Typeface.createFromAsset(PasswordRecovery.this.getAssets(), "Museo_Slab_700.otf");

        signin.setTypeface(museo);
        // Removing the transformation shows the label exactly as written instead of in capitals.
        signin.setTransformationMethod(null);
        signin.setTextSize(20);
        signin.setBackgroundResource(R.drawable.greenbutton);

        // Empty when no email has been saved, and in that case the field keeps its layout default.
        String savedEmail = Util.settings(this).getString("email", "");

        if(!savedEmail.equals("")) {
            EditText email = findViewById(R.id.email);
            email.setText(savedEmail);
        }

        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
    }

    private void reset() {
        // Mixed-case input is lowercased before it is checked, and again before it is sent.
        String inputEmail = ((EditText) findViewById(R.id.email)).getText().toString().toLowerCase();

        // Display warning message if text entered by user is not in email format
        if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()) {
            // Invalid input stops here, with an alert whose OK only closes it; no request is made
            // and no local data is touched.
            AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecovery.this);
            builder.setTitle(getResources().getString(R.string.password_not_valid_title));
            builder.setMessage(getResources().getString(R.string.password_not_valid_msg));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        // The indeterminate spinner stays up until one of the response callbacks dismisses it.
        _progress = new ProgressDialog(this);
        _progress.setIndeterminate(true);
        _progress.setMessage(getResources().getString(R.string.please_wait));
        _progress.show();

        RequestParams params = new RequestParams();
        // The field is read again here, so the address sent is whatever it holds at this moment,
        // lowercased the same way.
        params.put("email", ((EditText) findViewById(R.id.email)).getText().toString().toLowerCase());
        Server.post("password-recovery/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecovery.this);
                builder.setTitle(PasswordRecovery.this.getResources().getString(R.string.password_recovery_alert_title));
                builder.setMessage(PasswordRecovery.this.getResources().getString(R.string.password_recovery_alert_msg));

                // OK goes back to the sign-in screen; until then the alert stays up.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent reg = new Intent(PasswordRecovery.this, LoginActivity.class);
                        startActivityForResult(reg, 1);
                        finish();
                    }
                });

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Removes the locally cached profile and children data; File.delete returns false
                // without error if a file is absent.
                jsonpath("profile").delete();
                jsonpath("children").delete();

                // The password key is kept but set to an empty string, not removed.
                SharedPreferences.Editor newedit = Util.settings(PasswordRecovery.this).edit();
                newedit.putString("password", "");

                newedit.apply();
                // apply has already queued the write; commit then writes synchronously and returns
                // once the value is stored.
                newedit.commit();

                _progress.dismiss();
            }

            // Repeats every step of onSuccess, with the same title and message, so the screen
            // looks the same whether or not the server accepted the request.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecovery.this);
                builder.setTitle(PasswordRecovery.this.getResources().getString(R.string.password_recovery_alert_title));
                builder.setMessage(PasswordRecovery.this.getResources().getString(R.string.password_recovery_alert_msg));

                // OK goes back to the sign-in screen; until then the alert stays up.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent reg = new Intent(PasswordRecovery.this, LoginActivity.class);
                        startActivityForResult(reg, 1);
                        finish();
                    }
                });

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                jsonpath("profile").delete();
                jsonpath("children").delete();

                SharedPreferences.Editor newedit = Util.settings(PasswordRecovery.this).edit();
                newedit.putString("password", "");

                newedit.apply();
                newedit.commit();

                _progress.dismiss();
            }
        });
    }
}
