// Stand-in: Flutter's Dart executor (the engine is not served here): holds the engine's messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {

    private final BinaryMessenger mBinaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return mBinaryMessenger;
    }
}
