package hr.lanlelin.n223309;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only stand-in for the bridge's native map: React Native's pure-Java JavaOnlyMap serves. */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        // Replaces the JNI-backed map, so progress events can be built and read on the JVM.
        return new JavaOnlyMap();
    }
}
