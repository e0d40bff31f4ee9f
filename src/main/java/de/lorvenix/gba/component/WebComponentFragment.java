/*
 * Shows a component's web page in a WebView built in code. WebViewCofigurer sets it up with this
 * fragment as the container, which supplies the componentId cookie and answers HTTP auth with the
 * app's credentials. The page is reloaded on each ResumeEvent delivered while GbaFragment keeps
 * the fragment registered.
 */
package de.lorvenix.gba.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.WebViewCofigurer;
import de.lorvenix.gba.event.ResumeEvent;

import java.util.Collections;
import java.util.List;

/**
 * The screen of a web component: its page in a WebView.
 */
public class WebComponentFragment extends GbaFragment implements WebViewContainer {

    public static final String ARG_URL = "url";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebViewCofigurer.configureWebViewWithDefaults(getActivity(), this);
        application.showGlobalProgress(true);
        webView.loadUrl(getArguments().getString(ARG_URL));
    }

    /**
     * Delivered on the main thread, where WebView calls must run.
     */
    public void onEventMainThread(ResumeEvent event) {
        webView.reload();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public List<String> getContextCookies() {
        // With componentRef "news" the list is ["componentId=news"].
        return Collections.singletonList("componentId=" + componentRef);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Any host and realm get the same app user and password.
        handler.proceed(application.getAppUser(), application.getAppPassword());
    }
}
