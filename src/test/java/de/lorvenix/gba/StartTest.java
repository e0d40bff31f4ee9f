package de.lorvenix.gba;

import static de.lorvenix.gba.TestSupport.app;
import static de.lorvenix.gba.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ArrayNode;

import de.lorvenix.R;
import de.lorvenix.gba.component.WebComponentFragment;
import de.lorvenix.gba.navigation.MainActivity3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startPortal() throws Exception {
        PortalStub.start();
    }

    private static String drawer(MainActivity3 main) {
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            titles.append(list.getItemAtPosition(i)).append(';');
        }
        return titles.toString();
    }

    @Test
    public void launcherOpensMainScreenWithThePortalsComponents() throws Exception {
        MainActivity3 main = launch(null).get();

        assertEquals("Neuigkeiten;Fahrzeuge;", drawer(main));
        assertEquals(WebComponentFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void offlineStartListsTheCachedSpecification() throws Exception {
        launch(null);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((ArrayNode) PortalStub.data.with("specifications").with("forum_vergabe").get("components")).remove(0);

        MainActivity3 main = launch(null).get();

        assertEquals("Neuigkeiten;Fahrzeuge;", drawer(main));
    }
}
