/*
 * Opens the start screen under Robolectric, checks that each of its five buttons starts the
 * matching activity, and draws the screen into a PNG file.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import radio_service.ru.OpenFile.OpenFileActivity;
import radio_service.ru.Tracker.WriteActivity;
import radio_service.ru.ViewTrack.DB.DataBaseActivity;
import radio_service.ru.ViewTrack.Reader.ReadActivity;

/** The start screen opens every other screen; it also leaves a picture of itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved lang preference the static language is the default ru.
        assertEquals("ru", MainActivity.lang);

        int[] buttons = {R.id.buttonWrite, R.id.buttonRead, R.id.buttonDataBase, R.id.buttonOpenFile, R.id.buttonSettings};
        // Same order as buttons, so index i pairs each button with the screen it should open.
        Class<?>[] screens = {WriteActivity.class, ReadActivity.class, DataBaseActivity.class, OpenFileActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        View screen = main.getWindow().getDecorView();
        // Native graphics mode makes the draw below render real pixels into this bitmap sized to
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // Resolved against the working directory the tests run in.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
