// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the outcome an
// initialization reports (this stand-in only ever reports success, so the failure values are left out).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
