/*
 * Prepares a WebView for the app's pages. Using the stored project specification and device info,
 * it first sets cookies for the server host, and also for the trusted server when one is
 * configured. It then applies WebView settings and installs a chrome client for geolocation and
 * file choosing. It also installs a view client that handles special URLs, serves bundled jQuery
 * files, shows a local error page and hides global progress. Last, it binds the shared JavaScript
 * bridge under the name "App" and picks the cache mode from connectivity.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewCofigurer {


    /**
     * shouldInterceptRequest matches each request URL by suffix against these names and serves the
     * asset file of the same name. Each entry must therefore match an asset file name exactly. A
     * name ending in "css" is served as text/css and every other name as application/javascript.
     */
    static List<String> embeddedAssets = Arrays.asList("jquery.mobile-1.4.5.min.css","jquery.mobile-1.4.5.min.js","jquery.ui.touch-punch.min.js","jquery-2.2.0.min.js");


    /**
     * getActiveNetworkInfo can return null when no network is active, and configureWebView then
     * treats the device as not connected. The application context must be a GbaApplication or the
     * cast throws. Zoom controls and wide viewport are both turned off, and the settings are
     * returned after configuration.
     */
    public static WebSettings configureWebViewWithDefaults(Activity activity, WebViewContainer webViewContainer) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        configureWebView(activeNetwork,(GbaApplication)activity.getApplicationContext(),activity,webViewContainer,false,false);
        return webViewContainer.getWebView().getSettings();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(NetworkInfo activeNetwork,final GbaApplication application,final Activity activity,final WebViewContainer webViewContainer,boolean zoom,boolean useWideViewport) {
        WebView webView = webViewContainer.getWebView();

        // Cookies are only set when a specification is stored under its class's simple name in the
        // "global" book. With the null default and nothing stored, all cookie work is skipped but
        // the settings below still apply.
        ProjectSpecification specification =  Paper.book("global").read(ProjectSpecification.class.getSimpleName(),null);

        if (specification != null) {
            URL url = null;
            try {
                // If this URL or the trusted server URL is malformed, the exception is caught
                // here. Every cookie step after the failing parse is then skipped, including the
                // sync, but configuration of the WebView continues.
                url = new URL(application.getServerUrl());
                String deviceId = application.getDeviceId_2();

                String cookieStringAppId = new StringBuilder()
                        .append("appId=" + specification.getName())
                        .append("; domain=" + url.getHost())
                        .append("; path=" + "/").toString();

                String cookieStringDeviceId = new StringBuilder()
                        .append("deviceId=" + deviceId)
                        .append("; domain=" + url.getHost())
                        .append("; path=" + "/").toString();

                // createInstance must run before CookieSyncManager.getInstance() is used for the
                // sync below, which otherwise throws IllegalStateException.
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                // The cookie is set against the full server URL, but its domain and path
                // attributes make it apply to every path on that host.
                cookieManager.setCookie(url.toString(),cookieStringAppId);
                cookieManager.setCookie(url.toString(),cookieStringDeviceId);

                // The connect token comes from the default book under "deviceInfo". Its cookie is
                // added only when both the info and the token exist.
                DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
                if (deviceInfo!=null && deviceInfo.getConnectToken()!=null)
                {
                    String cookieStringConnectToken = new StringBuilder()
                            .append("connectToken=" + deviceInfo.getConnectToken())
                            .append("; domain=" + url.getHost())
                            .append("; path=" + "/").toString();
                    cookieManager.setCookie(url.toString(), cookieStringConnectToken);
                }

                // A trusted server gets its own deviceId and appId cookies scoped to its host. It
                // also gets a webToken cookie when the device info holds one.
                if (application.getTrustedServer()!=null) {
                    URL secureUrl = new URL(application.getTrustedServer());
                    String cookieStringAdminDeviceId = new StringBuilder()
                            .append("deviceId=" + deviceId)
                            .append("; domain=" + secureUrl.getHost())
                            .append("; path=" + "/").toString();
                    cookieManager.setCookie(application.getTrustedServer(), cookieStringAdminDeviceId);

                    String cookieStringAppIdSecure = new StringBuilder()
                            .append("appId=" + specification.getName())
                            .append("; domain=" + secureUrl.getHost())
                            .append("; path=" + "/").toString();
                    cookieManager.setCookie(application.getTrustedServer(), cookieStringAppIdSecure);

                    if (deviceInfo!=null && deviceInfo.getWebToken()!=null) {
                        String cookieStringAdminToken = new StringBuilder()
                                .append("webToken=" + deviceInfo.getWebToken().getTokenValue())
                                .append("; domain=" + secureUrl.getHost())
                                .append("; path=" + "/").toString();
                        cookieManager.setCookie(application.getTrustedServer(), cookieStringAdminToken);
                    }
                }

                // Each context cookie is expected as "name=value" and gets the server host and
                // root path appended. A null list adds nothing.
                if (webViewContainer.getContextCookies()!=null) {
                    for (String cookie : webViewContainer.getContextCookies()) {
                        String cookieString = new StringBuilder()
                                .append(cookie)
                                .append("; domain=" + url.getHost())
                                .append("; path=" + "/").toString();

                        cookieManager.setCookie(url.toString(),cookieString);
                    }
                }

                CookieSyncManager.getInstance().sync();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(zoom);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(application.getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Falls back to cached content when the application reports being offline. This mode may
        // be overridden again at the end of the method from the passed network info.
        if (!application.weAreOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(true);


        webView.getSettings().setUseWideViewPort(useWideViewport);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // When the permission is already held, the origin is allowed and retained, so the
                // page is not asked again for it.
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    callback.invoke(origin, true, true);
                } else {
                    // The callback and origin are parked in static fields so the permission
                    // result, which arrives later under request code 9865, can still complete the
                    // page's request.
                    MainActivity3.activeLocationPermissionsCallback = callback;
                    MainActivity3.activeLocationOrigin = origin;
                    EasyPermissions.requestPermissions(
                            activity,
                            "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt",
                            9865,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Relies on the bridge singleton, which getInstance creates further down in this
                // method. Returning true tells the WebView that filePathCallback will be answered
                // later, once the picked file comes back.
                WebViewJavascriptInterface.instance.showFileChooser(filePathCallback);
                application.setActivityStarted(true);
                return  true;
            }

        });

        // Remote debugging of web contents is a process-wide static switch. It is enabled only on
        // KitKat and later and only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                application.showGlobalProgress(false);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                webViewContainer.onReceivedHttpAuthRequest(view,handler,host,realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)  {

                // Special URLs are consumed by returning true, and the page is reloaded when the
                // handler asks for it. Every other URL returns false so the WebView loads it
                // itself.
                if (SpecialUrlHandler.canHandle(url)) {

                    boolean reloadContent = SpecialUrlHandler.handle(url,view.getTitle(),activity,view);
                    if (reloadContent) {
                        view.reload();
                    }

                    return true;
                }

                return false;
            }

            // Example: ".../js/jquery-2.2.0.min.js" ends with "jquery-2.2.0.min.js" and is
            // answered from assets as application/javascript. The opened asset stream is handed to
            // the response for the WebView to read. Returning null, including after a failed asset
            // open, lets the request go to the network.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("WebView", "checking if url is known: " + url);

                try{
                    for (String asset : embeddedAssets) {
                        if (url.endsWith(asset)) {
                            Log.d("WebView", "using embedded version: " + asset);
                            String mimetype = "application/javascript";
                            if (asset.endsWith("css")) {
                                mimetype = "text/css";
                            }
                            return new WebResourceResponse(mimetype, "utf-8", application.getAssets().open(asset));
                        }
                    }
                } catch (Exception e)
                {
                    Log.e("WebView","problem loading embedded resource",e);
                }

                return null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported through this callback replaces the current page with the
                // bundled connection-problem page.
                view.loadUrl("file:///android_asset/Verbindungsprobleme.html");
            }
        });


        // The old "App" binding is removed before adding, so repeated configuration leaves only
        // one binding. getInstance rebinds the singleton to this activity and WebView.
        webView.removeJavascriptInterface("App");
        webView.addJavascriptInterface(WebViewJavascriptInterface.getInstance(application, activity, webView), "App");


        // Offline, the cache mode set above (cache else network) stays.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // A connected network overrides both earlier cache modes and always loads fresh
            // content. Together with the offline check above: connected gives no cache, while not
            // connected and offline gives cache-else-network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8 MiB
        }
    }

}
