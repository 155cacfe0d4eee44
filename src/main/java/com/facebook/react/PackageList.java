package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.ixlazo.LiveUpdate.LiveUpdatePackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The autolinking list that React Native's CLI generates for the app.
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        // A new mutable list each call, so callers can add packages without changing later
        // results.
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new LiveUpdatePackage()
        ));
    }
}
