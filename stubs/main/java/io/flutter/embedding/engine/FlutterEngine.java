// Stand-in: Flutter's engine (not served here): only its Dart executor, whose messenger joins the
// app's method channels with whoever plays the Dart side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor mDartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return mDartExecutor;
    }
}
