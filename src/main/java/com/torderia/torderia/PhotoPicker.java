package com.torderia.torderia;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of SettingsActivity, which calls nothing of it.
 */
public class PhotoPicker extends AppCompatActivity {
}
