/*
 * Checks the app's start against the portal served by PortalStub: the drawer titles from its
 * specification, the component shown first, selection by drawer click, bus event or launch extra,
 * the stored specification used when offline, and components that appear only once stored device
 * info lists them as activated.
 */
package de.lorvenix.gba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ArrayNode;

import de.lorvenix.R;
import de.lorvenix.gba.component.WebComponentFragment;
import de.lorvenix.gba.component.itemtracker.ItemTrackerFragment;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.DeviceInfo;

import io.paperdb.Paper;

import org.junit.Test;

import portalstub.PortalStub;

public class StartTest extends AppTest {

    /**
     * Joins the drawer's items in order, each followed by a semicolon, for example
     * "Neuigkeiten;Fahrzeuge;".
     */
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
        assertEquals(WebComponentFragment.class, shown(main));
    }

    @Test
    public void offlineStartListsTheCachedSpecification() throws Exception {
        launch(null);
        // The first launch stores the specification; then the network is cut and the portal's
        // first component removed, so an unchanged drawer shows that the stored copy was used, not
        // the portal.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((ArrayNode) PortalStub.data.with("specifications").with("forum_vergabe").get("components")).remove(0);

        MainActivity3 main = launch(null).get();

        assertEquals("Neuigkeiten;Fahrzeuge;", drawer(main));
    }

    @Test
    public void drawerAndSelectComponentEventShowTheComponentsScreen() throws Exception {
        MainActivity3 main = launch(null).get();

        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 0);
        // Position 1 is Fahrzeuge, whose screen is the item tracker.
        assertEquals(ItemTrackerFragment.class, shown(main));
        app().getEventBus().post(new SelectComponentEvent("news"));
        assertEquals(WebComponentFragment.class, shown(main));
    }

    @Test
    public void componentIdExtraSelectsThatComponent() throws Exception {
        MainActivity3 main = launch(new Intent().putExtra("componentId", "tracker")).get();

        assertEquals(ItemTrackerFragment.class, shown(main));
    }

    @Test
    public void componentNeedingActivationShowsOnceTheDeviceInfoListsIt() throws Exception {
        launch(null);
        // Written between two launches so that the second one reads it and adds VIP-Bereich to the
        // drawer.
        Paper.book().write("deviceInfo", GbaApplication.OBJECT_MAPPER.readValue("{\"components\":[\"vip\"]}", DeviceInfo.class));

        assertEquals("Neuigkeiten;Fahrzeuge;VIP-Bereich;", drawer(launch(null).get()));
    }
}
