/*
 * Stand-in for the device's WebView provider, which Robolectric lacks; compiled for the tests
 * only. As Robolectric's shadow of WebView (robolectric.properties) it hands androidx.webkit its
 * own class loader, through which androidx.webkit finds this class and asks it for the provider.
 * The provider reports the proxy-override features and keeps the override that it is given.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SupportLibReflectionUtil extends ShadowWebView {

  /** The override in force, as {scheme filter, proxy URL} pairs; null when there is none. */
  public static String[][] proxyRules;
  public static String[] bypassRules;
  public static boolean reverseBypass;

  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return SupportLibReflectionUtil.class.getClassLoader();
  }

  public static InvocationHandler createWebViewProviderFactory() {
    // Unlike a real WebView provider, this controller routes no traffic. It only stores the rules,
    // clears them on any call other than setProxyOverride, and hands the listener straight to the
    // given executor.
    InvocationHandler proxyController = (proxy, method, args) -> {
      if (method.getName().equals("setProxyOverride")) {
        proxyRules = (String[][]) args[0];
        bypassRules = (String[]) args[1];
        reverseBypass = args.length > 4 && (Boolean) args[4];
      } else {
        proxyRules = null;
        bypassRules = null;
        reverseBypass = false;
      }
      int listener = args.length == 2 ? 0 : 2;
      ((Executor) args[listener + 1]).execute((Runnable) args[listener]);
      return null;
    };
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSupportedFeatures":
          return new String[] {"PROXY_OVERRIDE:3", "PROXY_OVERRIDE_REVERSE_BYPASS"};
        case "getProxyController":
          return proxyController;
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    };
  }
}
