package de.lorvenix.gba.component.loaders;

import android.util.Log;

import com.google.zxing.integration.android.IntentResult;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;

import io.paperdb.Paper;

import java.util.List;

/**
 * Activates components by code, from a QR code scanned for activation or from a gba:activate link
 * that carries the code, and posts a {@link ComponentActivatorResponse}.
 */
public class ComponentActivator {

    private final GbaApplication application;

    public ComponentActivator(GbaApplication application) {
        this.application = application;
        application.getEventBus().register(this);
    }

    /**
     * A scan result counts only while a scan for activation is pending.
     */
    public void onEventAsync(IntentResult result) {
        if (SpecialUrlHandler.lastQRActivator == null) {
            return;
        }
        SpecialUrlHandler.lastQRActivator = null;
        activate(result.getContents(), false);
    }

    public void onEventAsync(ActivationCode code) {
        activate(code.code, true);
    }

    private void activate(String code, boolean quiet) {
        ComponentActivatorResponse response = null;
        try {
            response = Tellavio.getTellavioAPI().activate(code).execute().body();
        } catch (Exception e) {
            Log.e(ComponentActivator.class.getSimpleName(), "activation failed", e);
        }
        if (response == null) {
            response = new ComponentActivatorResponse();
        } else {
            response.success = true;
            Paper.book().write("deviceInfo", response.deviceInfo);
        }
        response.quiet = quiet;
        application.getEventBus().post(response);
    }

    /**
     * An activation code of a link, activated without asking.
     */
    public static class ActivationCode {
        public final String code;

        public ActivationCode(String code) {
            this.code = code;
        }
    }

    public static class ComponentActivatorResponse {
        public boolean success;
        public boolean quiet;
        public DeviceInfo deviceInfo;
        public List<String> activatedComponents;
    }
}
