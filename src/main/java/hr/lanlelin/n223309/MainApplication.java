/*
 * Android application entry point that hosts a React Native runtime. It builds a single host whose
 * overrides choose the JS bundle source, the native packages, the entry module and the JS engine,
 * then hands that host to the framework through getReactNativeHost.
 */
package hr.lanlelin.n223309;

import androidx.multidex.MultiDexApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.ixlazo.LiveUpdate.LiveUpdate;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        protected String getJSBundleFile() {
            // The bundle location comes from LiveUpdate, given the application context, rather
            // than from a fixed asset name.
            return LiveUpdate.getJSBundleFile(getApplicationContext());
        }

        @Override
        public boolean getUseDeveloperSupport() {

            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // Packages that cannot be autolinked yet can be added manually here, for example:

            packages.add(new FBSDKPackage());

            return packages;
        }

        @Override
        protected String getJSMainModuleName() {

            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {

            // The old architecture is kept, with Hermes as the JS engine.
            return false;
        }

        @Override
        protected Boolean isHermesEnabled() {

            return true;
        }

    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Loads the native library loader once at startup, before React needs its native code.
        SoLoader.init(this, /* native exopackage */ false);
    }
}
