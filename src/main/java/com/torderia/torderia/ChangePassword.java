/*
 * Lets the user change their account password. A text watcher on the new-password field re-checks
 * it after every edit, hides each hint view whose rule is met, and updates strongPassword. The
 * button calls updatePassword, which checks that flag, compares the old password with Util.passwd,
 * checks that the confirmation matches, and then sends a PATCH to "profile/" through Server. On
 * success the new password is stored in the settings and the activity closes. onCreate also loads
 * profile.json into _profile.
 */
package com.torderia.torderia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {

	
	/**
	 * Set only by the watcher: true once the new password has at least 6 characters.
	 */
	private boolean hasGoodlength;
	/**
	 * Checked by updatePassword; it starts false, so pressing the button before typing anything
	 * shows the minimum-requirements toast.
	 */
	private boolean strongPassword;
	private ProgressDialog _progress;
	private JSONObject _profile;
	
	/**
	 * Resolves a name inside the app's private files directory, e.g. "profile" gives
	 * <filesDir>/profile.json.
	 */
	File jsonpath(String name) {
		return new File(this.getFilesDir(), name + ".json"); 
	}
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.change_password);
		strongPassword = false;
		Button bouton;
		bouton = findViewById(R.id.add);
		bouton.setTypeface(Typeface.createFromAsset(this.getAssets(), "Museo_Slab_700.otf"));
		bouton.setTransformationMethod(null);
		bouton.setTextSize(24);
		bouton.setBackgroundResource(R.drawable.blue_button);
		
		
		findViewById(R.id.add)
		.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
				updatePassword();
			}
		});
		
		((EditText) findViewById(R.id.password2)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each rule is tested against the field's full current text; this pattern matches
				// when at least one capital appears anywhere, e.g. "abC1!x".
				boolean hasCap = ((EditText) findViewById(R.id.password2)).getText().toString()
					.matches("^(.*?[A-Z]){1,}.*$");
				int pwd_length = ((EditText) findViewById(R.id.password2)).getText().toString().length();
				// A symbol is any character that is not an ASCII letter, a digit or a space, so
				// "ab c" has none and "ab-c" has one.
				boolean hasSymbol = ((EditText) findViewById(R.id.password2)).getText().toString()
					.matches("^.*[^a-zA-Z0-9 ].*$");
				boolean hasLower = ((EditText) findViewById(R.id.password2)).getText().toString()
					.matches("^(.*?[a-z]){1,}.*$");
				boolean hasNumber = ((EditText) findViewById(R.id.password2)).getText().toString().
					matches("^.*[0-9]{1,}.*$");
				if (hasCap)
					findViewById(R.id.has_cap).setVisibility(View.GONE);
				else findViewById(R.id.has_cap).setVisibility(View.VISIBLE);
				if (hasLower)
					findViewById(R.id.has_lower).setVisibility(View.GONE);
				else findViewById(R.id.has_lower).setVisibility(View.VISIBLE);
				if (hasNumber)
					findViewById(R.id.has_number).setVisibility(View.GONE);
				else findViewById(R.id.has_number).setVisibility(View.VISIBLE);
				// Length counts characters, so "abc12!" (6) passes and "abc1!" (5) keeps the range
				// hint visible.
				if (pwd_length >= 6) {
					findViewById(R.id.pwd_range).setVisibility(View.GONE);
					hasGoodlength = true;
				}
				else {
					findViewById(R.id.pwd_range).setVisibility(View.VISIBLE);
					hasGoodlength = false;
				}
				if (hasSymbol)
					findViewById(R.id.has_symbol).setVisibility(View.GONE);
				else findViewById(R.id.has_symbol).setVisibility(View.VISIBLE);
				

				// Only symbol, capital and length decide strength; e.g. "ABCDE!" sets it true even
				// though the lower-case and number hints stay visible.
				strongPassword = hasSymbol && hasCap && hasGoodlength;
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// If the file is missing or is not valid JSON, the error is printed and _profile stays
		// null.
		try {
			_profile = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8"));
		} 
		catch (JSONException e) { e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Captured before the async call so the success callback saves exactly the value that was
	 * sent.
	 */
	public String newPassword;
	
	public void updatePassword() {

		String old_password = ((EditText) findViewById(R.id.password1)).getText().toString();
		String typed_password = ((EditText) findViewById(R.id.password2)).getText().toString();
		String double_password = ((EditText) findViewById(R.id.password3)).getText().toString();
		
		// Checks run in order (strength, old password, confirmation), and the first one that fails
		// picks the toast; in that case no request is sent.
		if (strongPassword) {

			if (old_password.equals(Util.passwd(this))) {

				if (typed_password.equals(double_password)) {
					RequestParams params = new RequestParams();
					// Read from the field again; at this point it is the same text as
					// typed_password.
					params.put("password", ((EditText) findViewById(R.id.password2)).getText().toString());

					_progress = new ProgressDialog(this);
					_progress.setIndeterminate(true);
					_progress.setMessage(getResources().getString(R.string.update_password));
					_progress.show();
					newPassword = typed_password;
					Server.patch(this, "profile/", params, new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							Util.toast(ChangePassword.this, getResources()
									.getString(R.string.update_password_completed));
							// commit writes the setting synchronously, before the activity
							// finishes.
							SharedPreferences.Editor editor = Util.settings(ChangePassword.this).edit();
							editor.putString("password", newPassword);
							editor.commit();
							_progress.dismiss();
							ChangePassword.this.finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								Throwable exception) {
							// The dialog is dismissed but the activity stays open, so the user can
							// try again.
							Util.toast(ChangePassword.this, getResources()
									.getString(R.string.update_password_failure));
							_progress.dismiss();
						}
					});
				} else
						Util.toast(this, getResources().getString(R.string.update_password_match));
				
			} else
					Util.toast(this, getResources().getString(R.string.update_password_old));
		} else
				Util.toast(this, getResources().getString(R.string.update_password_minimum));
		
		
	}
}
