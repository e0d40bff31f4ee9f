package de.lorvenix.gba.component;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.util.List;

/**
 * A screen that shows a WebView configured by WebViewCofigurer.
 */
public interface WebViewContainer {

    WebView getWebView();

    /**
     * Cookies ("name=value") of the container's context for the server url.
     */
    List<String> getContextCookies();

    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
}
