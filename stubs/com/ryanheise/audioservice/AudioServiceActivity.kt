// Stand-in for the audio_service Flutter plugin's activity; the Flutter engine is not rebuilt.
package com.ryanheise.audioservice

/**
 * Empty subclass of Activity, unlike the plugin's class, which extends FlutterActivity.
 */
open class AudioServiceActivity : android.app.Activity()
