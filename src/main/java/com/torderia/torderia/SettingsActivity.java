/*
 * Shows and edits six app preferences: two switches for reading names and vibration, and four text
 * fields for the intro message, speech rate and two Wi-Fi values. onCreate loads the stored values
 * into the views. Switch changes only update the bReadName and bUseVibration fields, and nothing
 * is written until the update button calls add, which saves all six values and closes the screen.
 * Leaving the screen any other way discards the edits.
 */
package com.torderia.torderia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsActivity extends PhotoPicker implements CompoundButton.OnCheckedChangeListener {
    private Switch isReadingName;
    private Switch isVibration;
    private String intro_message;
    Boolean bReadName, bUseVibration;
    private ProgressDialog _progress = null;
    private final ArrayList<String> countries = new ArrayList<String>();
    private JSONObject _profile;
    private CharSequence [] ccountries = null;

    /**
     * Names a file in the app's private files directory, e.g. "profile" gives profile.json there.
     */
    File jsonpath (String name) {
        return new File (getFilesDir (), name + "." + "json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView (R.layout.settings);

        // Create progress dialog
        if (_progress == null) {
            _progress = new ProgressDialog(this);
        }

        isReadingName = findViewById(R.id.read_name);
        isVibration = findViewById(R.id.vibration);
        Button updateLangBtn = findViewById(R.id.update);
        // Loads the button font from the app assets, so that file must exist there.
        Typeface typeFace = Typeface.createFromAsset (getAssets(), "Museo_Slab_700.otf");
        updateLangBtn.setTypeface (typeFace);
        // Clearing the transformation method keeps the button text from being shown in all caps.
        updateLangBtn.setTransformationMethod (null);
        updateLangBtn.setTextSize (24);
        updateLangBtn.setBackgroundResource (R.drawable.greenbutton);

        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });

        SharedPreferences settings = Util.settings (this);
        // These defaults apply on first run: switches off and text fields empty.
        bReadName = settings.getBoolean ("readNames", false);
        bUseVibration = settings.getBoolean ("useVibration", false);
        String introMessage = settings.getString ("introMessage", "");
        String speechRate = settings.getString ("speechRate", "");
        String wifiInside = settings.getString ("wifiInside", "");
        String wifiOutside = settings.getString ("wifiOutside", "");

        if(bReadName) {
            isReadingName.setChecked (true);
        } else {
            isReadingName.setChecked (false);
        }

        if(bUseVibration) {
            isVibration.setChecked (true);
        } else {
            isVibration.setChecked (false);
        }

        TextView tv = findViewById (R.id.intro_message);
        tv.setText (introMessage);
        tv = findViewById (R.id.speechRate);
        tv.setText (speechRate);
        tv = findViewById (R.id.wifiInside);
        tv.setText(wifiInside);
        tv = findViewById (R.id.wifiOutside);
        tv.setText(wifiOutside);

        // Listeners are attached after the first setChecked calls, so loading the stored state
        // does not go through onCheckedChanged.
        isReadingName.setOnCheckedChangeListener(this);
        isVibration.setOnCheckedChangeListener(this);

        // disable auto screen off on settings pane
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only keeps the new state in memory; add is what writes it.
        if (buttonView == isReadingName) {
            // The toggle is enabled
            if (isChecked) {
                bReadName = true;
            } else {
                bReadName = false;
            }
        } else if (buttonView == isVibration) {
            if (isChecked) {
                bUseVibration = true;
            } else {
                bUseVibration = false;
            }
        }
    }

    private void add() {
        TextView tv = findViewById(R.id.intro_message);
        // Text fields are read when saving, so typing into them needs no listeners.
        String introMessage = tv.getText().toString ();
        tv = findViewById (R.id.speechRate);
        String speechRate = tv.getText ().toString ();
        tv = findViewById (R.id.wifiInside);
        String wifiInside = tv.getText().toString ();
        tv = findViewById (R.id.wifiOutside);
        String wifiOutside = tv.getText ().toString ();

        SharedPreferences.Editor pref = Util.settings (this).edit();
        // The switch values come from the fields kept by onCheckedChanged, which onCreate set from
        // the stored settings.
        pref.putBoolean ("readNames", bReadName);
        pref.putBoolean ("useVibration", bUseVibration);
        pref.putString ("introMessage", introMessage);
        pref.putString ("speechRate", speechRate);
        pref.putString ("wifiInside", wifiInside);
        pref.putString ("wifiOutside", wifiOutside);
        pref.apply ();
        // commit writes synchronously, so the settings are stored by the time finish closes the
        // activity.
        pref.commit ();
        finish ();
    }
}
