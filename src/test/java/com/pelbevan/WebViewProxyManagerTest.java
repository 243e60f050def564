/*
 * Runs under Robolectric with a fake React bridge. Each test builds a WebViewProxyManager view as
 * React Native would, takes out its CustomWebView and RNCWebViewClient, then feeds proxy props,
 * load errors, auth requests and link clicks through them. Sentry's beforeSend records each
 * captured message and drops the event, and the fake bridge records dispatched event names, so the
 * assertions read those two lists. The stub provider keeps the applied override in static fields,
 * so createView clears them, and WebViewProxyManager.mProxySet, before every test.
 */
package com.pelbevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.webview.RNCWebViewClient;
import com.reactnativecommunity.webview.RNCWebViewWrapper;

import io.sentry.Sentry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Drives the WebViewProxy view as React Native does: createView, its props and its client. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
// React Native's native maps, which the webview's events are made of, do nothing here.
@Config(instrumentedPackages = "com.facebook.react.bridge")
public class WebViewProxyManagerTest {

  private static final String PAGE = "https://example.com/";

  /**
   * Messages of exceptions captured by Sentry, in capture order.
   */
  private final List<String> reported = new ArrayList<>();
  /**
   * Names of the events the fake EventDispatcher received, in dispatch order.
   */
  private final List<String> events = new ArrayList<>();
  private ReactApplicationContext reactContext;
  private Activity activity;
  private WebViewProxyManager manager;
  private RNCWebViewWrapper view;
  private WebViewProxyManager.CustomWebView webView;
  private RNCWebViewClient client;

  @BeforeClass
  public static void noNativeLibraries() {
    // Runs once for the class, before any view is built, so SoLoader is already in test mode when
    // React Native code first uses it.
    SoLoader.setInTestMode();
  }

  @Before
  public void createView() {
    Sentry.init(options -> {
      options.setDsn("http://key@localhost/1");
      // Returning null means nothing is sent, and the message is kept for the assertions.
      options.setBeforeSend((event, hint) -> {
        reported.add(event.getThrowable().getMessage());
        return null;
      });
    });
    // Both are static, so an override left by one test would otherwise be seen by the next.
    WebViewProxyManager.mProxySet = false;
    SupportLibReflectionUtil.proxyRules = null;

    reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The instance is a dynamic proxy from fake, so every call the view makes through it gets
    // either another fake or a default value.
    reactContext.initializeWithInstance((CatalystInstance) fake(CatalystInstance.class));
    activity = Robolectric.setupActivity(Activity.class);
    manager = new WebViewProxyManager(reactContext);
    // An even tag is Fabric's, whose UIManager the fake bridge hands out.
    view = manager.createView(2, new ThemedReactContext(reactContext, activity), null, null, null);
    // These casts also check that the manager's view wraps a CustomWebView whose client is an
    // RNCWebViewClient.
    webView = (WebViewProxyManager.CustomWebView) view.getWebView();
    client = (RNCWebViewClient) webView.getWebViewClient();
  }

  /** A React Native part that does nothing but keep the names of the events it dispatches. */
  private Object fake(Class<?> type) {
    // Every method answers by its return type. An interface gets another fake, so chains such as
    // getJSIModule followed by getEventDispatcher resolve, and any other type gets its default:
    // null, zero or false. Those two names are forced to UIManager and EventDispatcher so that
    // callers get a fake they can cast to those types.
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      Class<?> returned = name.equals("getJSIModule") ? UIManager.class
          : name.equals("getEventDispatcher") ? EventDispatcher.class : method.getReturnType();
      // args[0] is the Event being dispatched, and only its name is kept.
      if (name.equals("dispatchEvent")) {
        events.add(((Event<?>) args[0]).getEventName());
      }
      // No JavaScript runtime: the webview's client falls back on events.
      return returned == JavaScriptContextHolder.class ? new JavaScriptContextHolder(0)
          : returned.isInterface() ? fake(returned) : ReflectionHelpers.defaultValueForType(returned.getName());
    });
  }

  /**
   * Sends a single prop update as React Native would, with the proxy prop built from alternating
   * keys and values. For example, setProxy("host", "h", "port", 1) gives {host: h, port: 1}.
   */
  private void setProxy(Object... keysAndValues) {
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("proxy", JavaOnlyMap.of(keysAndValues))));
  }

  /**
   * Runs everything posted to the main looper until it is empty, which is where the first proxy
   * change completes.
   */
  private static void runMainLooper() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void mainApplicationFromTheManifestRegistersWebViewProxy() {
    // Under Robolectric the application is the one the manifest names, so this reads the real
    // package list.
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    List<String> registered = new ArrayList<>();
    for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
        if (viewManager instanceof WebViewProxyManager) {
          registered.add(viewManager.getName());
        }
      }
    }
    // Exactly one manager of this type is registered, and its name is "WebViewProxy".
    assertEquals(List.of("WebViewProxy"), registered);
  }

  @Test
  public void proxyPropOverridesTheProxyOnceTheProviderHasAppliedIt() {
    setProxy("host", "proxy.local", "port", 3128, "protocol", "http");
    assertFalse(WebViewProxyManager.mProxySet);
    runMainLooper();
    assertTrue(WebViewProxyManager.mProxySet);
    assertArrayEquals(new String[][] {{"*", "http://proxy.local:3128"}}, SupportLibReflectionUtil.proxyRules);
    assertArrayEquals(new String[] {"<local>"}, SupportLibReflectionUtil.bypassRules);
    assertFalse(SupportLibReflectionUtil.reverseBypass);

    setProxy("host", "proxy.local", "port", "1080", "protocol", "socks");
    assertArrayEquals(new String[][] {{"*", "socks://proxy.local:1080"}}, SupportLibReflectionUtil.proxyRules);

    // onlyForHosts turns the bypass list into reverse bypass, so only example.com goes through the
    // proxy.
    setProxy("host", "proxy.local", "port", 3128, "protocol", "http", "onlyForHosts", "example.com");
    assertArrayEquals(new String[] {"example.com"}, SupportLibReflectionUtil.bypassRules);
    assertTrue(SupportLibReflectionUtil.reverseBypass);
  }

  @Test
  public void badProxyPropIsReportedAndAppliesNothing() {
    // Both bad props are reported in order, first the unknown protocol and then the config without
    // a host, and neither reaches the provider even after the looper runs.
    setProxy("host", "proxy.local", "port", 3128, "protocol", "ftp");
    setProxy("port", 3128, "protocol", "http");
    runMainLooper();
    assertEquals(List.of("Invalid proxy protocol", "Invalid proxy config"), reported);
    assertNull(SupportLibReflectionUtil.proxyRules);
  }

  @Test
  public void loadErrorThroughTheProxyIsReportedAndRetriedWithoutIt() {
    setProxy("host", "proxy.local", "port", 3128, "protocol", "http");
    runMainLooper();
    // Both calls use code -2 and differ only in the description, so the description is what sends
    // this one down the proxy-failure path.
    client.onReceivedError(webView, -2, "net::ERR_PROXY_CONNECTION_FAILED", PAGE);
    assertEquals(List.of("Error when connecting to proxy"), reported);
    // The page is reloaded once, the view stays visible and no load event reaches JavaScript. The
    // override itself is cleared only when the looper runs.
    assertEquals(1, shadowOf(webView).getReloadInvocations());
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertTrue(events.isEmpty());
    runMainLooper();
    assertNull(SupportLibReflectionUtil.proxyRules);
    assertFalse(WebViewProxyManager.mProxySet);

    // With the proxy gone, an ordinary error takes the webview's own path: a loading-finish event,
    // then a loading-error event.
    client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
    assertEquals(List.of("topLoadingFinish", "topLoadingError"), events);
    assertEquals(View.VISIBLE, webView.getVisibility());
  }

  @Test
  public void proxyAuthAnswersTheProxyHostAlone() {
    // Credentials go only to a host equal to proxy.local ignoring case, with or without the port.
    // Other hosts, including one that merely starts with proxy.local, are cancelled.
    setProxy("host", "proxy.local", "port", 3128, "protocol", "http", "username", "user", "password", "secret");
    runMainLooper();
    List<String> answered = new ArrayList<>();
    for (String host : new String[] {"Proxy.Local", "proxy.local:3128", "example.com", "proxy.local.example.com"}) {
      client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
        @Override
        public void proceed(String username, String password) {
          answered.add(host + " " + username + " " + password);
        }

        @Override
        public void cancel() {
          answered.add(host + " cancel");
        }
      }, host, "realm");
    }
    assertEquals(List.of("Proxy.Local user secret", "proxy.local:3128 user secret", "example.com cancel", "proxy.local.example.com cancel"), answered);
  }

  @Test
  public void nonWebLinksGoToOtherAppsAndWebLinksToTheWebViewClient() {
    // Non-web schemes are handled by the client, which returns true and starts an ACTION_VIEW
    // intent for the URL from the activity.
    for (String url : new String[] {"mailto:someone@example.com", "tel:123"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView, url));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(url, intent.getDataString());
    }

    // With checkActivities on, startActivity fails when no activity matches, as none handles geo:
    // here. The failure is logged under WebViewProxyManager and the call still returns true.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0"));
    assertEquals("Error when trying to open URL: geo:0,0", ShadowLog.getLogsForTag("WebViewProxyManager").get(0).msg);

    // A web URL also returns true, but it goes to JavaScript as topShouldStartLoadWithRequest and
    // opens no other app.
    assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
    assertEquals(List.of("topShouldStartLoadWithRequest"), events);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
