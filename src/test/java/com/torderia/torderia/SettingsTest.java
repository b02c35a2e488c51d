/*
 * Opens the settings screen from the menu, edits its fields and saves them. It then checks the
 * stored preferences and that a freshly built settings screen shows the same values again.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppCase {

    @Test
    public void storesTheSixValuesAndShowsThemAgain() throws Exception {
        SettingsActivity settings = fromMenu(R.id.settings, SettingsActivity.class);
        ((Switch) settings.findViewById(R.id.read_name)).setChecked(true);
        ((TextView) settings.findViewById(R.id.intro_message)).setText("Bonjour");
        ((TextView) settings.findViewById(R.id.speechRate)).setText("1.5");
        ((TextView) settings.findViewById(R.id.wifiInside)).setText("Daycare-In");
        ((TextView) settings.findViewById(R.id.wifiOutside)).setText("Daycare-Out");
        settings.findViewById(R.id.update).performClick();
        // Update both saves and closes the screen.
        assertTrue(settings.isFinishing());
        assertTrue(Util.settings(app).getBoolean("readNames", false));
        // The default of true passed here makes the check fail if useVibration was not stored at
        // all; the untouched switch is saved as false.
        assertFalse(Util.settings(app).getBoolean("useVibration", true));
        assertEquals("1.5", Util.settings(app).getString("speechRate", ""));

        // A new screen reads the stored values back into its switches and text fields.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.read_name)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.vibration)).isChecked());
        assertEquals("Bonjour", ((TextView) again.findViewById(R.id.intro_message)).getText().toString());
        assertEquals("Daycare-In", ((TextView) again.findViewById(R.id.wifiInside)).getText().toString());
        assertEquals("Daycare-Out", ((TextView) again.findViewById(R.id.wifiOutside)).getText().toString());
    }
}
