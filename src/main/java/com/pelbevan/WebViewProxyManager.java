/*
 * Exposes a WebView to React Native as "WebViewProxy" that can route its traffic through an HTTP,
 * HTTPS or SOCKS proxy given in a "proxy" prop. The prop map is stored on a CustomWebView and
 * turned into an app-wide androidx proxy override. The static flag mProxySet records whether an
 * override is known to be active, and CustomWebViewClient reads it. On a load error the client
 * reports the failure, drops the override and reloads the page directly. While an override is
 * active, it answers auth requests from the proxy host with the stored credentials.
 */
package com.pelbevan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.reactnativecommunity.webview.RNCWebView;
import com.reactnativecommunity.webview.RNCWebViewClient;
import com.reactnativecommunity.webview.RNCWebViewManager;
import com.reactnativecommunity.webview.RNCWebViewWrapper;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

@ReactModule(name = WebViewProxyManager.REACT_CLASS)
public class WebViewProxyManager extends RNCWebViewManager {

    protected static final String REACT_CLASS = "WebViewProxy";

    /**
     * Static, so one flag serves every view and client instance, matching the process-wide scope
     * of ProxyController. It turns true only in the completion callback of setProxyOverride, not
     * when the override is requested.
     */
    protected static Boolean mProxySet = false;

    protected ReactApplicationContext mCallerContext;

    public WebViewProxyManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    /**
     * The wrapper must hold a CustomWebView, because setProxy and the client cast getWebView() to
     * that type.
     */
    @Override
    public RNCWebViewWrapper createViewInstance(ThemedReactContext reactContext) {
        CustomWebView customWebView = new CustomWebView(reactContext);
        return new RNCWebViewWrapper(reactContext, customWebView);
    }

    /**
     * Installs the proxy-aware client, so load errors and HTTP auth requests on this view pass
     * through CustomWebViewClient.
     */
    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, RNCWebViewWrapper webViewWrapper) {
        webViewWrapper.getWebView().setWebViewClient(new CustomWebViewClient());
    }

    /**
     * React Native calls this when the "proxy" prop changes; a null prop leaves any current
     * override in place.
     */
    @ReactProp(name = "proxy")
    public void setProxy(RNCWebViewWrapper wrapper, ReadableMap proxy) {
        if(proxy != null) {
            CustomWebView customWebView = (CustomWebView) wrapper.getWebView();
            customWebView.setProxy(proxy);
        }
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }


    protected static class CustomWebView extends RNCWebView {

        /**
         * Evaluated once when the class loads; both feature checks and the API level must pass
         * before any override is set or cleared.
         */
        private static final boolean proxyFeatureSupported = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
        private static final boolean reverseBypassSupported = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS);
        /**
         * Android P (API 28) is the first level with Context.getMainExecutor, which both override
         * calls use for their callbacks.
         */
        private static final boolean proxySupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

        public CustomWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }

        protected ReadableMap mProxyConfig;

        public void setProxy(ReadableMap proxyConfig) {
            if(proxyConfig == null) {
                return;
            }
            mProxyConfig = proxyConfig;

            // setupProxy has already sent any failure to Sentry, so the exception is dropped here
            // and the config stays stored.
            try {
                setupProxy();
            } catch (Exception ignored) {
            }
        }

        public ReadableMap getProxy() {
            return mProxyConfig;
        }


        private void setupProxy() throws Exception {
            try {
                if ((mProxyConfig != null) && proxyFeatureSupported && proxySupported) {
                    String proxyHost = mProxyConfig.getString("host");
                    String proxyPort;
                    // "port" may come from JavaScript as a number or a string; both become a
                    // string, so 8080 and "8080" give the same URL.
                    if (mProxyConfig.getType("port") == ReadableType.Number) {
                        int port = mProxyConfig.getInt("port");
                        proxyPort = String.valueOf(port);
                    } else {
                        proxyPort = mProxyConfig.getString("port");
                    }
                    String proxyProtocol = mProxyConfig.getString("protocol");
                    String bypassHost = mProxyConfig.getString("onlyForHosts");

                    if (proxyHost == null || proxyPort == null || proxyProtocol == null) {
                        throw new Exception("Invalid proxy config");
                    }

                    String proxyUrl = null;

                    switch (proxyProtocol) {
                        case "http":
                            proxyUrl = "http://" + proxyHost + ":" + proxyPort;
                            break;
                        case "https":
                            proxyUrl = "https://" + proxyHost + ":" + proxyPort;
                            break;
                        case "socks":
                            proxyUrl = "socks://" + proxyHost + ":" + proxyPort;
                            break;
                        default: throw new Exception("Invalid proxy protocol");
                    }

                    if (proxyUrl != null) {
                        ProxyConfig.Builder proxyConfigBuilder = new ProxyConfig.Builder();
                        proxyConfigBuilder.addProxyRule(proxyUrl);

                        ProxyConfig proxyConfig;
                        // With reverse bypass, only requests to bypassHost use the proxy. Without
                        // it, every request uses the proxy except simple hostnames (those without
                        // a dot), which connect directly.
                        if (reverseBypassSupported && bypassHost != null) {
                            // Reverse bypass: only the given hosts go through the proxy
                            proxyConfig = proxyConfigBuilder
                                    .addBypassRule(bypassHost)
                                    .setReverseBypassEnabled(true)
                                    .build();
                        }
                        else {
                            proxyConfigBuilder.bypassSimpleHostnames();
                            proxyConfig = proxyConfigBuilder.build();
                        }


                        // The override applies to all WebViews in the app, not just this one; the
                        // flag is set on the main thread once it takes effect.
                        ProxyController.getInstance().setProxyOverride(proxyConfig, getThemedReactContext().getMainExecutor(), () -> {
                            mProxySet = true;
                        });

                    }
                }
            }
            catch (Exception e) {
                // Reports the failure, then rethrows so the caller learns that setup failed.
                Sentry.captureException(e);
                throw e;
            }
        }

        /**
         * Does nothing unless an override was confirmed. mProxySet becomes false only after the
         * clear completes asynchronously.
         */
        private void clearProxy() {
            if(!mProxySet) {
                return;
            }

            if (proxyFeatureSupported && proxySupported) {
                ProxyController.getInstance().clearProxyOverride(getThemedReactContext().getMainExecutor(), () -> {
                    mProxySet = false;
                });
            }
        }
    }

    protected static class CustomWebViewClient extends RNCWebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The view is hidden while the error is handled, so the error page is not briefly
            // shown before the reload.
            view.setVisibility(View.GONE);
            if(mProxySet) {
                // Report the proxy failure and retry the page without the proxy
                CustomWebView customWebView = (CustomWebView) view;
                // The cause carries the error code, description, failing URL and the stored prop
                // map, so the Sentry report shows which proxy config failed.
                Throwable exception = new Throwable("Error when connecting to proxy", new Throwable("Error code: " + errorCode + "\nDescription: " + description + "\nFailing URL: " + failingUrl + "\nProxy config: " + customWebView.getProxy()));
                Sentry.captureException(exception);

                // The page is reloaded after the override is cleared, so the same URL is retried
                // without the proxy.
                customWebView.clearProxy();
                view.reload();
                view.setVisibility(View.VISIBLE);
            }
            else {
                view.setVisibility(View.VISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Stored credentials are offered only while an override is active, and only to the
            // proxy host. Any other auth challenge, or a config without username or password, goes
            // to the default handler.
            if(mProxySet) {
                CustomWebView customWebView = (CustomWebView) view;
                ReadableMap proxyConfig = customWebView.getProxy();
                if(proxyConfig != null) {
                    String username = proxyConfig.getString("username");
                    String password = proxyConfig.getString("password");
                    String proxyHost = proxyConfig.getString("host");

                    if(username != null && password != null && isProxyHost(host, proxyHost)) {
                        handler.proceed(username, password);
                        return;
                    }
                }
            }
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        /**
         * Matches the bare host or a "host:port" form, ignoring case; e.g. proxyHost "h" matches
         * "H" and "h:8080" but not "h2". A null on either side never matches.
         */
        private static boolean isProxyHost(String host, String proxyHost) {
            if (host == null || proxyHost == null) {
                return false;
            }
            return host.equalsIgnoreCase(proxyHost)
                    || host.toLowerCase().startsWith(proxyHost.toLowerCase() + ":");
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Schemes other than http and https, such as mailto: or intent links, are handed to the
         * system through ACTION_VIEW instead of being loaded in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    SentryLogcatAdapter.e("WebViewProxyManager", "Error when trying to open URL: " + url, e);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
