/*
 * Shows a person's name and photo so an operator can approve or reject the photo ID, then reports
 * the decision to the server. The person arrives as a JSON string in the launching intent's
 * "pickerInfos" extra. Each onResume parses it into the pickerInfos field, and its "id" later
 * addresses the PATCH to authorized-people/<id>/. Yes sends an approval with an empty reason,
 * while No first asks for a reason in a dialog. The back button is disabled, so the screen closes
 * only through changePhotoIDStatus, which finishes the activity after the request or after a local
 * error.
 */
package com.torderia.torderia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoValidationActivity extends AppCompatActivity {

    /**
     * Null until onResume parses the extra, and set back to null when that parse fails.
     */
    JSONObject pickerInfos = null;

    File jsonpath(String file) {
        return new File(getFilesDir(), file + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_validation);

        Button btnYes = findViewById(R.id.btnYes);
        Typeface museo = Typeface.createFromAsset(PhotoValidationActivity.this.getAssets(), "Museo_Slab_700.otf");
        btnYes.setTypeface(museo);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhotoIDStatus(true, "");
            }
        });

        Button btnNo = findViewById(R.id.btnNo);
        btnNo.setTypeface(museo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only OK sends the rejection; dismissing the dialog any other way sends nothing
                // and keeps the screen open.
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoValidationActivity.this);
                builder.setTitle("Please give a reason for the rejection");

                final EditText input = new EditText(PhotoValidationActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changePhotoIDStatus(false, input.getText().toString());
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Yes and No become the only ways off this screen.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            String pickerInfosJSONString = getIntent().getStringExtra("pickerInfos");
            pickerInfos = new JSONObject(pickerInfosJSONString);

            TextView pickerName = findViewById(R.id.picker_name);
            pickerName.setText(pickerInfos.getString("first_name") + " " + pickerInfos.getString("last_name"));

            Uri pickerPhotoURI = Uri.parse("android.resource://" + getPackageName() + "/drawable/image_placeholder");

            ImageView pickerPhoto = findViewById(R.id.picker_photo);
            if(pickerPhoto != null) {
                // isNull is true both for a missing key and for an explicit JSON null; without a
                // URL the placeholder resource is shown.
                if (!pickerInfos.isNull("photourl")) {
                    // A local copy under Util.imgpath is used when present; otherwise the download
                    // is started with this ImageView and the placeholder is shown meanwhile.
                    if (Util.imgpath(this, pickerInfos.getString("photourl")).exists()) {
                        Uri photoUri = Uri.fromFile(Util.imgpath(this, pickerInfos.getString("photourl")));
                        pickerPhoto.setImageURI(photoUri);
                    } else {
                        new FetchPhotoTask(PhotoValidationActivity.this, pickerPhoto).execute(pickerInfos.getString("photourl"));
                        pickerPhoto.setImageURI(pickerPhotoURI);
                    }
                } else {
                    pickerPhoto.setImageURI(pickerPhotoURI);
                }

                // The current drawable is cast to BitmapDrawable, and its bitmap is wrapped in
                // RoundImage to replace the square image.
                if(pickerPhoto.getDrawable() != null) {
                    // convert imageview to a bitmap
                    Bitmap bitmap = ((BitmapDrawable) pickerPhoto.getDrawable()).getBitmap();
                    pickerPhoto.setImageDrawable( new RoundImage( bitmap ) );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pickerInfos = null;
        }
    }

    /**
     * Builds the PATCH body: photo_valid "1" or "0", a UTC timestamp, the reason (empty for
     * approvals) and the center recorded as the validator.
     */
    void changePhotoIDStatus(boolean bState, String zMessage) {

        RequestParams params = new RequestParams();

        if(bState)
            params.put("photo_valid", "1");
        else
            params.put("photo_valid", "0");

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The formatter works in UTC to whole seconds, so the appended "Z" matches the zone it
        // uses; milliseconds are dropped.
        String nowAsISO = df.format(Calendar.getInstance().getTime()) + "Z";
        params.put("photo_valid_time", nowAsISO);
        params.put("photo_valid_reason", zMessage);

        try {
            // Requires profile.json with an integer "center". A missing file or key logs, sends
            // nothing and closes the screen, whose back button is disabled.
            JSONObject profile = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8"));
            // The integer center is sent as its decimal string; a non-numeric value throws
            // JSONException and ends in finish().
            String center = String.valueOf(profile.getInt("center"));
            params.put("photo_valid_by", center);

            Server.patch(this, "authorized-people/" + pickerInfos.getInt("id") + "/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        try {
                            // This local object shadows the field and holds the server's updated
                            // record, which is what the broadcast carries.
                            JSONObject pickerInfos = new JSONObject(new String(responseBody));
                            // Send broadcast to refresh picker infos list
                            Intent iNotify = new Intent("com.torderia.torderia.gotPhotoValidation");
                            iNotify.setPackage(getPackageName());
                            iNotify.putExtra("pickerInfos", pickerInfos.toString());

                            PhotoValidationActivity.this.sendBroadcast(iNotify);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs whether or not the body was present or parsed, so any successful
                    // response closes the screen.
                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On failure nothing is broadcast, so receivers keep their old data, but the
                    // screen still closes.
                    finish();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }
}
