package com.lorrelor.cash

import io.flutter.embedding.android.FlutterActivity

/**
 * With no overrides, FlutterActivity creates its own engine and runs the Dart main entrypoint.
 */
class MainActivity : FlutterActivity()
