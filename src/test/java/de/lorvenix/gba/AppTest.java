package de.lorvenix.gba;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity3;

import io.paperdb.Paper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portalstub.PortalStub;

/**
 * The host's part in tests: portal stand-in, empty storage, launching, running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetHost() throws Exception {
        PortalStub.start();
        // Paper's books and FileProvider's roots keep the folders of the first test of a class loader.
        for (Field folders : new Field[]{Paper.class.getDeclaredField("mBookMap"), FileProvider.class.getDeclaredField("sCache")}) {
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        }
    }

    public static GbaApplication app() {
        return (GbaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until condition gives a value other than null or false.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Starts SplashScreen with the launcher intent (and extras) and returns the main screen it opens.
     */
    public static ActivityController<MainActivity3> launch(Intent extras) throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        Intent main = await(() -> shadowOf(app()).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity3.class, main).setup();
    }

    /**
     * Records every event posted on the app's bus.
     */
    public static class Probe {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        public Probe() {
            app().getEventBus().register(this);
        }

        public void onEvent(Object event) {
            events.add(event);
        }

        public <T> T await(Class<T> type) throws Exception {
            return AppTest.await(() -> {
                for (Object event : events) {
                    if (type.isInstance(event)) {
                        return type.cast(event);
                    }
                }
                return null;
            });
        }
    }

    public static Class<?> shown(MainActivity3 main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }
}
