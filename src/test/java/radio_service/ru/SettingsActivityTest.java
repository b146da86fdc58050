/*
 * Changes settings through the real preference screen and checks that the screens built afterwards
 * read them. MainActivity picks up the language, and the record, reader and track screens show
 * Google's map and English texts. The steps run in order within one test, because each screen is
 * built only after the preferences it reads have been written.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio_service.ru.TestSupport.*;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import radio_service.ru.Maps.GoogleFragment;
import radio_service.ru.Tracker.WriteActivity;
import radio_service.ru.ViewTrack.Reader.ReadActivity;
import radio_service.ru.ViewTrack.TrackActivity;

/** The settings, and what the screens read from them next. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void changedSettingsAreWhatTheScreensReadNext() {
        grantPermissions();
        // Permissions are granted first, so the screens built later find location and Bluetooth
        // access.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat online = fragment.findPreference("online");
        ListPreference typeMap = fragment.findPreference("type_map");
        ListPreference lang = fragment.findPreference("lang");
        // The defaults the screens start from: online display on, Yandex maps, Russian.
        assertTrue(online.isChecked());
        assertEquals("Yandex", typeMap.getValue());
        assertEquals("ru", lang.getValue());
        lang.setValue("en");
        typeMap.setValue("Google");

        // Starting MainActivity copies the chosen language into its static field.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("en", MainActivity.lang);

        // The record screen hosts Google's map, whose map-type spinner works though the map is never ready.
        org.robolectric.android.controller.ActivityController<WriteActivity> record =
                Robolectric.buildActivity(WriteActivity.class).setup();
        WriteActivity write = record.get();
        assertTrue(write.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerViewMap) instanceof GoogleFragment);
        Spinner mapType = write.findViewById(R.id.spinerTypeMap);
        // Idling delivers the spinner's selection to its listener.
        mapType.setSelection(1);
        idle();
        write.findViewById(R.id.buttonConnect).performClick();
        // The instruction comes in English because of the language chosen above.
        assertTrue(latestMessage().toString().startsWith("Attention! Ensure that"));
        record.pause().stop().destroy();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class).setup().get();
        read.findViewById(R.id.buttonConnect).performClick();
        assertTrue(latestMessage().toString().startsWith("On the locator, enter the Menu"));
        press(DialogInterface.BUTTON_NEGATIVE);

        // One stored track with a single fixed point, passed by id in the ArrayList the track
        // screen reads as ID_TRACK.
        ArrayList<Integer> ids = new ArrayList<>(List.of((int) storeTrack("Line", line(1, 0, 40, "1.2", RMC_1))));
        TrackActivity view = Robolectric.buildActivity(TrackActivity.class,
                new Intent(app(), TrackActivity.class).putExtra("ID_TRACK", ids)).setup().get();
        // The track screen also hosts Google's map along with its map-type spinner.
        assertTrue(view.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerViewMap) instanceof GoogleFragment);
        assertNotNull(view.findViewById(R.id.spinerTypeMap));
    }
}
