// Stand-in: Flutter's FlutterActivity (the Flutter engine is not served here). It makes an engine
// in onCreate and hands it to the hooks its subclasses override, and takes it back in onDestroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine mFlutterEngine = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlutterEngine = new FlutterEngine();
        configureFlutterEngine(mFlutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(mFlutterEngine);
        mFlutterEngine = null;
        super.onDestroy();
    }

    /**
     * The engine made in onCreate; null before it and after onDestroy.
     */
    public FlutterEngine getFlutterEngine() {
        return mFlutterEngine;
    }

    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(final FlutterEngine flutterEngine) {
    }
}
