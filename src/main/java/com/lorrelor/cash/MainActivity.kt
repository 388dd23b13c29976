package com.lorrelor.cash

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's one host activity: every screen is a Fragment in its container.
 */
class MainActivity : AppCompatActivity()
