package radio_service.ru;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import radio_service.ru.OpenFile.OpenFileActivity;
import radio_service.ru.Tracker.WriteActivity;
import radio_service.ru.ViewTrack.DB.DataBaseActivity;
import radio_service.ru.ViewTrack.Reader.ReadActivity;

/**
 * Start screen: opens recording, reading from the locator, the database, a file and the settings.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    /**
     * Language code from the settings, "ru" when unset; the record and read screens pick their
     * instruction text by it.
     */
    public static String lang = "ru";
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        lang = sharedPreferences.getString("lang", "ru");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Applied before setContentView, as DataBaseActivity does.
        getBaseContext().getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_main);
        // The screens check these but do not ask for them.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_PERMISSIONS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the settings, the next screen reads the language just chosen.
        lang = sharedPreferences.getString("lang", "ru");
    }

    public void clickBtnWrite(View view) {
        startActivity(new Intent(this, WriteActivity.class));
    }

    public void clickBtnRead(View view) {
        startActivity(new Intent(this, ReadActivity.class));
    }

    public void clickBtnDataBase(View view) {
        startActivity(new Intent(this, DataBaseActivity.class));
    }

    public void clickBtnOpenFile(View view) {
        startActivity(new Intent(this, OpenFileActivity.class));
    }

    public void clickBtnSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
