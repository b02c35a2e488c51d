package com.torderia.torderia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Response;

import org.apache.commons.io.IOUtils;

/**
 * The launcher. The operator's email and password go to the settings, and the profile they open is
 * kept as profile.json before the main screen opens. A stored password skips the form.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LOGIN_ACTIVITY";

    File jsonpath(String name) {
        return new File(getFilesDir(), name + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Util.passwd(this).equals("")) {
            openOperator();
            return;
        }

        setContentView(R.layout.login);
        ((EditText) findViewById(R.id.email)).setText(Util.email(this));

        Button signin = findViewById(R.id.signin);
        signin.setTypeface(Typeface.createFromAsset(getAssets(), "Museo_Slab_700.otf"));
        signin.setTransformationMethod(null);
        signin.setTextSize(24);
        signin.setBackgroundResource(R.drawable.greenbutton);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PasswordRecovery.class));
            }
        });
    }

    private void signIn() {
        // Server reads the login from the settings.
        SharedPreferences.Editor editor = Util.settings(this).edit();
        editor.putString("email", ((EditText) findViewById(R.id.email)).getText().toString().toLowerCase());
        editor.putString("password", ((EditText) findViewById(R.id.password)).getText().toString());
        editor.commit();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = Server.get(LoginActivity.this, "profile/");
                    FileOutputStream outputStream = new FileOutputStream(jsonpath("profile"));
                    IOUtils.write(response.body().bytes(), outputStream);
                    outputStream.close();
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openOperator();
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "Sign-in failed: " + ex.getLocalizedMessage());
                    // A wrong password must not skip the form next time.
                    Util.settings(LoginActivity.this).edit().putString("password", "").commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.toast(LoginActivity.this, getResources().getString(R.string.login_failed));
                        }
                    });
                }
            }
        }).start();
    }

    private void openOperator() {
        startActivity(new Intent(this, OperatorActivity.class));
        finish();
    }
}
