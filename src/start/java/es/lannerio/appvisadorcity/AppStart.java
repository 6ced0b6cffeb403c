package es.lannerio.appvisadorcity;

import android.app.Activity;
import android.content.Intent;

import es.lannerio.appvisadorcity.ui.activities.InitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches InitialActivity under Robolectric, as the launcher does, then follows each screen that
 * the app opens by itself until none comes, printing its name and saving a PNG of it (target/screens/).
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class AppStart {

    @Test
    public void start() {
        Phone phone = new Phone();
        phone.launch(InitialActivity.class, new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class));
        Activity screen;
        while ((screen = phone.next(15000)) != null) {
            // Lets the screen load its data and images, then saves it again as the user sees it.
            phone.idle(3000);
            phone.save(screen);
        }
    }
}
