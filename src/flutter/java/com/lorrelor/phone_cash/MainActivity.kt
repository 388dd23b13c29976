package com.lorrelor.phone_cash

import io.flutter.embedding.android.FlutterActivity

/**
 * Shares its name with com.lorrelor.cash.MainActivity, so references must use the full package.
 */
class MainActivity : FlutterActivity()
