// Stand-in for the Flutter engine, which is served nowhere here: only what the app calls.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/** Stand-in: engines kept by id for a FlutterActivity to take. */
public final class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public void put(String engineId, FlutterEngine engine) {
        engines.put(engineId, engine);
    }

    public FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }
}
