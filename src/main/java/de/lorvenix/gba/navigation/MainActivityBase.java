/*
 * Main screen that keeps the drawer and the content frame in step with the cached project
 * specification and device info. The drawer lists visibleComponents as filtered by
 * adjustMenuVisibility. A tap posts a SelectComponentEvent, which comes back to this activity
 * through the bus and swaps the content fragment. Component ids from launch or notification
 * intents wait in selectComponentIdOnResume until onResume, which falls back to the first visible
 * component when nothing is shown yet. Beacons named in an intent or posted on the bus appear as
 * dialogs, and the restart flag follows onResume and onStop.
 */
package de.lorvenix.gba.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.WebComponentFragment;
import de.lorvenix.gba.component.itemtracker.ItemTrackerFragment;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.Component;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main screen: a drawer with the specification's components, the selected component's screen
 * and the global progress bar.
 */
public class MainActivityBase extends AppCompatActivity {

    protected GbaApplication appContext;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set from intent extras and used once by the next onResume.
     */
    protected String selectComponentIdOnResume;

    private DrawerLayout drawerLayout;
    private ArrayAdapter<String> drawerAdapter;
    /**
     * Kept in the same order as the adapter's titles, so a list position indexes both.
     */
    private final List<Component> visibleComponents = new ArrayList<>();
    /**
     * Id of the component whose fragment fills content_frame; null until the first selection.
     */
    private String shownComponentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (GbaApplication) getApplication();
        setContentView(R.layout.main_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // onDestroy clears this reference again.
        appContext.setGlobalProgress(findViewById(R.id.global_progress));

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // Posted rather than handled directly; this activity's own handler then swaps the
                // fragment, and other subscribers see the selection too.
                appContext.getEventBus().post(new SelectComponentEvent(visibleComponents.get(position).getId()));
            }
        });
        // Uses the device info last stored by activation or token assignment; with none, only
        // components that need no activation appear.
        adjustMenuVisibility(Paper.book().<DeviceInfo>read("deviceInfo", null));
        // Registered after the drawer is filled and before takeExtras, which may show a beacon
        // dialog directly.
        appContext.getEventBus().register(this);
        takeExtras(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newest intent instead of the one that created the activity.
        setIntent(intent);
        takeExtras(intent);
    }

    /**
     * The extras of a notification: componentId selects that component, beaconId shows that beacon.
     */
    private void takeExtras(Intent intent) {
        // An intent without componentId keeps any pending selection.
        if (intent.getStringExtra("componentId") != null) {
            selectComponentIdOnResume = intent.getStringExtra("componentId");
        }
        String beaconId = intent.getStringExtra("beaconId");
        Beacons config = Paper.book("beacons").read("config", null);
        // Only ids present in the config cached by SplashScreen show a dialog; unknown ids are
        // ignored.
        if (beaconId != null && config != null && config.map.containsKey(beaconId)) {
            onEventMainThread(config.map.get(beaconId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the main screen as shown; paired with setRestart(true) in onStop.
        appContext.setRestart(false);
        String componentId = selectComponentIdOnResume;
        // Cleared first so a later resume does not select it again.
        selectComponentIdOnResume = null;
        // Example: launched without extras with nothing shown, the first drawer entry is selected;
        // on later resumes shownComponentId is set and the current screen stays.
        if (componentId == null && shownComponentId == null && !visibleComponents.isEmpty()) {
            componentId = visibleComponents.get(0).getId();
        }
        if (componentId != null) {
            // Handled at once on this thread instead of through the bus.
            onEventMainThread(new SelectComponentEvent(componentId));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // GbaApplication ignores this while an activity the app started is in front.
        appContext.setRestart(true);
    }

    @Override
    protected void onDestroy() {
        appContext.getEventBus().unregister(this);
        // Drops the view so showGlobalProgress no longer touches this activity's layout.
        appContext.setGlobalProgress(null);
        super.onDestroy();
    }

    /**
     * Lists the components in the drawer; those that need activation only when the device info
     * lists them.
     */
    public void adjustMenuVisibility(DeviceInfo deviceInfo) {
        // Both lists are rebuilt together to stay index-aligned.
        visibleComponents.clear();
        drawerAdapter.clear();
        for (Component component : components()) {
            // Example: a component with id "c7" that needs activation shows only if
            // deviceInfo.getComponents() contains "c7"; with null device info or a null list it is
            // hidden.
            if (!component.isActivationRequired()
                    || (deviceInfo != null && deviceInfo.getComponents() != null && deviceInfo.getComponents().contains(component.getId()))) {
                visibleComponents.add(component);
                drawerAdapter.add(component.getTitle());
            }
        }
    }

    /**
     * Shows the component's screen: the item tracker for type itemtracker, else its web page.
     */
    public void onEventMainThread(SelectComponentEvent event) {
        // Looks the id up in the stored specification; an unknown id changes nothing.
        for (Component component : components()) {
            if (component.getId().equals(event.componentId)) {
                // Any type other than "itemtracker", null included, gets the web fragment.
                GbaFragment fragment = "itemtracker".equals(component.getType()) ? new ItemTrackerFragment() : new WebComponentFragment();
                Bundle args = new Bundle();
                args.putString(GbaFragment.ARG_COMPONENT_REF, component.getId());
                args.putString(WebComponentFragment.ARG_URL, component.getUrl());
                fragment.setArguments(args);
                // commitAllowingStateLoss lets the swap go ahead even after the activity's state
                // was saved, such as for an event arriving while it is stopped; that change may
                // then be lost on restore.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                shownComponentId = component.getId();
                setTitle(component.getTitle());
                return;
            }
        }
    }

    /**
     * A beacon that the user came near: its message is shown once and the beacon is marked as
     * activated.
     */
    public void onEventMainThread(Beacon beacon) {
        // Stores the time shown under the beacon's id in the same "beacons" book that holds
        // "config".
        Paper.book("beacons").write(beacon.getId(), new Date());
        new AlertDialog.Builder(this).setTitle(beacon.getName()).setMessage(beacon.getMessage())
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private List<Component> components() {
        ProjectSpecification specification = Paper.book("global").read(ProjectSpecification.class.getSimpleName(), null);
        // A missing specification or component list yields an empty list, so callers never get
        // null.
        return specification != null && specification.getComponents() != null ? specification.getComponents() : new ArrayList<Component>();
    }
}
