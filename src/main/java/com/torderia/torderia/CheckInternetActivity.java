/*
 * Runs a connectivity check each time the screen resumes and shows one colored status row per
 * test. checkInfos first marks every row as waiting. If no network is connected, it fills all rows
 * with "N/A". Otherwise it reads the local MAC address on the UI thread and starts one worker
 * thread. That thread calls getIP and then testConnection for three endpoints in a fixed order.
 * Each of those methods does a blocking request and posts its row update back through
 * runOnUiThread.
 */
package com.torderia.torderia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckInternetActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_internet);

		Button btnOK = findViewById(R.id.btnOk);
		// The font is loaded from assets on every onCreate; if the asset is missing,
		// createFromAsset throws and the screen does not open.
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "Museo_Slab_700.otf");
		btnOK.setTypeface(typeFace);
		// A null transformation method stops the button from showing its label in all caps.
		btnOK.setTransformationMethod(null);
		btnOK.setTextSize(24);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// checkInfos sets the rows' views, so it runs here on the UI thread; its blocking HTTP
		// calls run on a thread of their own.
		checkInfos();
	}

	private void checkInfos() {

		// This reports whether any network is active and connected, not whether that network is
		// Wi-Fi, even though the row is labeled WIFI.
		Boolean available = isNetworkAvailable();
		final TextView txWifi = findViewById(R.id.textViewWIFI);
		final TextView txGoogle = findViewById(R.id.textViewGoogle);
		final TextView txAWS = findViewById(R.id.textViewAWS);
		final TextView txHopHop = findViewById(R.id.textViewHopHop);
		final TextView txHopHopPlus = findViewById(R.id.textViewHopHopPlus);
		final TextView txIP = findViewById(R.id.textViewIP);
		final TextView txMAC = findViewById(R.id.textViewMAC);

		// These rows are reset to the waiting text on every resume, so results from the last visit
		// are replaced; the WIFI row is not reset because it is set right away in both branches.
		txGoogle.setText(getResources().getString(R.string.please_wait));
		txAWS.setText(getResources().getString(R.string.please_wait));
		txHopHop.setText(getResources().getString(R.string.please_wait));
		txHopHopPlus.setText(getResources().getString(R.string.please_wait));
		txIP.setText(getResources().getString(R.string.please_wait));
		txMAC.setText(getResources().getString(R.string.please_wait));

		if ( available ) {
			txWifi.setText("OK");
			txWifi.setBackgroundColor(Color.parseColor("#22A55D"));

			new Thread(new Runnable() {
				public void run() {
					// a potentially  time consuming task
					if (Looper.myLooper() == null) {
						// This gives the worker thread a Looper when it has none; the checks
						// themselves only use blocking calls and runOnUiThread.
						Looper.prepare();
					}

					// The checks run one after another, so each row waits for the ones before it;
					// with 30-second timeouts, one dead endpoint can delay the later rows by a
					// minute or more.
					getIP();
					testConnection("https://www.google.ca", txGoogle);

					try {
						// A short pause separates the requests; if the sleep is interrupted, the
						// trace is printed and the next check still runs.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					testConnection("https://gateway.service.example/webapp/api/", txAWS);

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					testConnection("https://www.service.example/webapp/api/", txHopHop);

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					testConnection("https://admin.service.example/webapp/api/", txHopHopPlus);
				}
			}).start();

			// This runs on the UI thread right after the worker starts, so the MAC row usually
			// fills before any network row.
			String macAddress = getMacAddr();
			// getMacAddr returns an empty string when there is no wlan0 interface, when it has no
			// hardware address, or when the lookup throws, so all three cases show the error row.
			if ( !macAddress.equals("") ) {
				txMAC.setText(macAddress);
				txMAC.setBackgroundColor( Color.parseColor("#22A55D") );
			}
			else {
				txMAC.setText( getResources().getString(R.string.internet_status_error) );
				txMAC.setBackgroundColor(Color.RED);
			}
		}
		else {
			txWifi.setText("OFF");
			txWifi.setBackgroundColor(Color.RED);

			txGoogle.setText("N/A");
			txAWS.setText("N/A");
			txHopHop.setText("N/A");
			txHopHopPlus.setText("N/A");
			txIP.setText("N/A");
			txMAC.setText("N/A");

			txGoogle.setBackgroundColor(Color.DKGRAY);
			txAWS.setBackgroundColor(Color.DKGRAY);
			txHopHop.setBackgroundColor(Color.DKGRAY);
			txHopHopPlus.setBackgroundColor(Color.DKGRAY);
			txIP.setBackgroundColor(Color.DKGRAY);
			txMAC.setBackgroundColor(Color.DKGRAY);
		}
	}

	// check availability of Network
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no default network, and the null check
		// treats that as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// find MAC address of wlan0 device
	private String getMacAddr() {
		String macAddress = "";
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				// Only the first interface named wlan0, matched ignoring case, is used; others are
				// skipped.
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits plus a colon, for example bytes
					// 0x0A and 0x1B give "0A:1B:". The colon after the last byte is removed below,
					// leaving "0A:1B".
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception ex) {
		}
		return macAddress;
	}

	// get the public IP address from an external lookup service
	private void getIP() {

		// The lookup service answers with the address as plain text followed by a line break,
		// which is stripped before display.
		Request request1 = new Request.Builder().url("http://ip-api.com/line/?fields=query").build();

		// A new client with 30-second connect, write and read timeouts is built on every call.
		OkHttpClient client1 = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();

		try {

			final Response response = client1.newCall(request1).execute();

			// Only 200 with a non-empty body counts; anything else shows the error text.
			if (response.code() == 200) {

				final String data = response.body().string();
				if (!data.equals("")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The line break from the plain-text body is removed so the row shows
							// only the address.
							String formattedIP = data.replaceAll("\\n", "");

							final TextView txIP = findViewById(R.id.textViewIP);

							txIP.setText(formattedIP);
							txIP.setBackgroundColor(Color.parseColor("#22A55D"));
						}
					});
					return;
				}
			}
			response.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This is reached for a status other than 200, for an empty body, or for any exception,
		// including a timeout.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView txIP = findViewById(R.id.textViewIP);

				txIP.setText(getResources().getString(R.string.internet_status_error));
				txIP.setBackgroundColor( Color.RED );
			}
		});
	}

	private void testConnection(String strWebsite, final TextView txView) {

		Request request1 = new Request.Builder().url(strWebsite).build();

		OkHttpClient client1 = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();

		try {

			final Response response = client1.newCall(request1).execute();

			// A 401 still counts as reachable, because it means the server answered, only without
			// credentials; the body must also be non-empty.
			if (response.code() == 200 ||  response.code() == 401) {

				final String data = response.body().string();
				if (!data.equals("")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							txView.setText("OK");
							txView.setBackgroundColor(Color.parseColor("#22A55D"));
						}
					});
					return;
				}
			}
			response.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any other status, an empty body or an exception turns the given row red with the error
		// text.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				txView.setText(getResources().getString(R.string.internet_status_error));
				txView.setBackgroundColor( Color.RED );
			}
		});
	}
}
