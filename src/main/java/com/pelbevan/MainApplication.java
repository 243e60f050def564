/*
 * Starts the React Native app. On creation it sets up SoLoader, then passes the host's instance
 * manager to ReactNativeFlipper.initializeFlipper. The application owns a single host, built with
 * the application itself. That host turns developer support off, lists the packages to load (this
 * project's WebViewProxyPackage among them) and names "index" as the JavaScript entry module.
 */
package com.pelbevan;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The packages autolinking would list, and this project's own.
      return Arrays.asList(new MainReactPackage(), new RNCWebViewPackage(), new WebViewProxyPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader.init comes before the instance manager is asked for on the next line, so native
    // libraries can be loaded by the React code that follows.
    SoLoader.init(this, /* native exopackage */ false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
