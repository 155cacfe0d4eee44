/*
 * Checks the app's React Native host under Robolectric: which bundle its instance manager loads
 * and which packages it registers. It also provides static helpers that LiveUpdateTest calls. The
 * loaded bundle is observed by reading the manager's private bundle loader by reflection and
 * replaying it against a recording delegate. The installed version is 1.0.0, so only updates named
 * 1.0.0-N count, and the highest N wins.
 */
package hr.lanlelin.n223309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.ixlazo.LiveUpdate.LiveUpdatePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the app's ReactInstanceManager hands to the JS engine when it loads its bundle. */
    static String loadedBundle(ReactInstanceManager manager) throws Exception {
        // Reads the private loader field by reflection; the lookup throws if the field is renamed.
        Field field = ReactInstanceManager.class.getDeclaredField("mBundleLoader");
        field.setAccessible(true);
        StringBuilder loaded = new StringBuilder();
        ((JSBundleLoader) field.get(manager)).loadScript(proxy(JSBundleLoaderDelegate.class, (p, method, args) -> {
            // Any other delegate call returns null and is not recorded.
            if (method.getName().startsWith("loadScript")) {
                loaded.append(args[1]);
            }
            return null;
        }));
        return loaded.toString();
    }

    /** Stands in for an interface that React Native's native half implements. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A JDK dynamic proxy sends every method to the handler. The handler must return a value
        // fitting the return type, because null for a primitive return throws
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    static ReactInstanceManager instanceManager(Application app) {
        // Throws ClassCastException unless the application is a ReactApplication.
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void startsOnTheAssetsBundleWithoutUpdates() throws Exception {
        assertTrue(app instanceof MainApplication);
        // The tests' update folder names depend on this version.
        assertEquals("1.0.0", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        assertEquals("assets://index.android.bundle", loadedBundle(instanceManager(app)));
    }

    @Test
    public void startsOnTheNewestUpdateOfTheInstalledVersion() throws Exception {
        // Build 10 must beat build 3, so builds are compared as numbers, not as text. 0.9.0-9 and
        // 2.0.0-20 are ignored despite their higher builds.
        for (String name : new String[]{"0.9.0-9", "1.0.0-2", "1.0.0-10", "1.0.0-3", "2.0.0-20"}) {
            File dir = new File(app.getFilesDir(), "updates/" + name);
            assertTrue(dir.mkdirs());
        }
        // The expected path is computed only; the folders hold no bundle file.
        String expected = new File(app.getFilesDir(), "updates/1.0.0-10/index.android.bundle").getAbsolutePath();
        assertEquals(expected, loadedBundle(instanceManager(app)));
    }

    /**
     * Registers the app's packages as React does when it builds its context; React Native's own
     * main package (a TurboReactPackage) is left out: its eager modules start Fresco's native image pipeline.
     */
    static NativeModuleRegistry registerModules(Application app, ReactApplicationContext reactContext) {
        ReactInstanceManager manager = instanceManager(app);
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(reactContext, manager);
        for (ReactPackage reactPackage : manager.getPackages()) {
            // TurboReactPackage instances are skipped, so the main package's modules never reach
            // the registry.
            if (!(reactPackage instanceof TurboReactPackage)) {
                builder.processPackage(reactPackage);
            }
        }
        // The registry resolves modules by their reported name.
        return builder.build();
    }

    @Test
    public void registersTheLiveUpdateModule() {
        List<Class<?>> packages = new ArrayList<>();
        for (ReactPackage reactPackage : instanceManager(app).getPackages()) {
            packages.add(reactPackage.getClass());
        }
        // containsAll ignores order and any extra packages.
        assertTrue(packages.containsAll(Arrays.asList(MainReactPackage.class, LiveUpdatePackage.class, FBSDKPackage.class)));
        NativeModuleRegistry registry = registerModules(app, new ReactApplicationContext(app));
        // The module must be found under the name "LiveUpdate" in a registry built on a fresh
        // context.
        assertEquals("LiveUpdate", registry.getModule("LiveUpdate").getName());
    }
}
