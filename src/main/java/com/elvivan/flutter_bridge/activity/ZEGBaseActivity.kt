/*
 * Base Flutter fragment activity: engine setup runs the default configuration first, then passes
 * the engine and this activity to FlutterEngineConfigurator.configure.
 */
package com.elvivan.flutter_bridge.activity

import app.flutter.bridge.FlutterEngineConfigurator

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

abstract class ZEGBaseActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterEngineConfigurator.configure(flutterEngine, this)
    }
}
