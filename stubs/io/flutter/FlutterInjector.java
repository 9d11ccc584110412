// Stand-in for the Flutter engine, which is served nowhere here: only what the app calls.
package io.flutter;

/** Stand-in: hands out the loader of the app's Flutter bundle. */
public final class FlutterInjector {
    private static final FlutterInjector instance = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }

    /** Stand-in: the bundle lies in the assets' flutter_assets folder. */
    public static final class FlutterLoader {
        public String findAppBundlePath() {
            // Fixed here, whereas Flutter's loader reads this value from its initialization.
            return "flutter_assets";
        }
    }
}
