package com.pelbevan;

import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainApplicationTest {

  @BeforeClass
  public static void noNativeLibraries() {
    SoLoader.setInTestMode();
  }

  @Test
  public void manifestStartsMainApplicationWhichRegistersWebViewProxy() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(app);
    boolean registered = false;
    for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      for (ViewManager manager : reactPackage.createViewManagers(context)) {
        registered |= manager instanceof WebViewProxyManager && "WebViewProxy".equals(manager.getName());
      }
    }
    assertTrue(registered);
  }
}
