/*
 * Shows the terms page in a WebView and makes the user either agree or disagree, with back
 * navigation blocked. Agreeing sends a PATCH to the profile endpoint with an agreement flag and a
 * local timestamp. On success it shows a thank-you toast, broadcasts the updateData action and
 * closes. Disagreeing clears the saved email, password and regid, sets the logout flag to "true"
 * and closes, so leaving the screen means one of these two paths.
 */
package com.torderia.torderia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConfirmTCActivity extends AppCompatActivity {

	private WebView webView;
	private ProgressDialog _progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tc_agreement);

		webView = findViewById(R.id.terms_conditions_view);
		// JavaScript is enabled so the remote terms page can run its scripts inside the view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.service.example/terms");
		webView.setWebViewClient(new MyWebViewClient(this));

		Button btnAgree = findViewById(R.id.agree);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "Museo_Slab_700.otf");
		btnAgree.setTypeface(typeFace);
		btnAgree.setTransformationMethod(null);
		btnAgree.setTextSize(24);
		btnAgree.setBackgroundResource(R.drawable.greenbutton);

		Button btnDisagree = findViewById(R.id.disagree);
		typeFace = Typeface.createFromAsset(getAssets(), "Museo_Slab_700.otf");
		btnDisagree.setTypeface(typeFace);
		btnDisagree.setTransformationMethod(null);
		btnDisagree.setTextSize(24);
		btnDisagree.setBackgroundResource(R.drawable.red_button);

		findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				agreeTerms();
			}
		});

		findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences settings = Util.settings(ConfirmTCActivity.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("email", "");
				editor.putString("password", "");
				editor.putString("regid", "");
				editor.putString("logout", "true");

				// apply writes the cleared credentials in the background; finish does not wait for
				// the write.
				editor.apply();

				finish();
			}
		});
	}

	// back navigation is disabled until the terms are answered
	@Override
	public void onBackPressed() {
	}

	private void agreeTerms()
	{
		RequestParams params = new RequestParams();

		params.put("tc_agree", "true");

		Calendar calendar = Calendar.getInstance();
		// The timestamp uses the device's local time with no zone, in the form year-month-day, a
		// literal T, then hours, minutes and seconds.
		String strDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(calendar.getTime());
		params.put("tc_time", strDate);

		// update tc confirmation to the webapp api
		Server.patch(ConfirmTCActivity.this, "profile/", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] response) {

				Util.toast(ConfirmTCActivity.this, getResources().getString(R.string.tc_thank_you));

				// Any receiver registered for this action is told that the profile changed before
				// the screen closes.
				Intent intent = new Intent("com.torderia.torderia.updateData");
				sendBroadcast(intent);

				finish();
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] errorResponse, Throwable e) {
				// On failure the screen stays open and back is blocked, so the user can only tap
				// agree again or disagree.
				Util.toast(ConfirmTCActivity.this, "Failed to update your informations:" + e.getLocalizedMessage());
			}
		});
	}
}
