package de.lorvenix.gba;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A component's screen: componentRef is the component's id from the arguments; the fragment is on
 * the event bus while it lives.
 */
public class GbaFragment extends Fragment {

    public static final String ARG_COMPONENT_REF = "componentRef";

    protected GbaApplication application;
    protected String componentRef;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        application = (GbaApplication) context.getApplicationContext();
        componentRef = getArguments().getString(ARG_COMPONENT_REF);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        application.getEventBus().unregister(this);
        super.onDestroy();
    }
}
