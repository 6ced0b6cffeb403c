package es.lannerio.appvisadorcity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's part under Robolectric, and no more: it creates the content providers that the manifest
 * declares, runs the main looper in step with real time (Volley answers on it), creates each service and
 * activity that the app starts, in turn, and saves a PNG of each screen under target/screens/.
 */
public class Phone {

    private static final long STEP = 50;

    private final Application application = RuntimeEnvironment.getApplication();
    private Activity current;
    private int screens = 0;

    public Phone() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Launches an activity as the launcher (or the phone, for a started intent) does. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        current = controller.get();
        System.out.println("Screen: " + activityClass.getSimpleName());
        save(current);
        return controller.get();
    }

    public Activity current() {
        return current;
    }

    /**
     * Runs the phone until the app starts its next activity, creating the services it starts meanwhile.
     * Intents for other apps (the browser, the permission dialog...) are passed over.
     */
    public Activity next(long timeoutMillis) {
        waitFor(() -> {
            Intent started;
            while ((started = shadowOf(application).peekNextStartedActivity()) != null && started.getComponent() == null) {
                shadowOf(application).getNextStartedActivity();
            }
            return started != null;
        }, timeoutMillis);
        Intent intent = shadowOf(application).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(activityClass, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, and the services that the app starts, until the condition holds or the time is up. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(STEP);
        }
        return true;
    }

    /** Lets the given time pass on the main looper, and on the clock of its delayed tasks. */
    public void idle(long millis) {
        for (long passed = 0; passed < millis; passed += STEP) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                System.out.println("Service: " + serviceClass.getSimpleName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().startCommand(0, 1);
                } else {
                    Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Saves what the activity's window shows as target/screens/NN-Name.png. */
    public File save(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
