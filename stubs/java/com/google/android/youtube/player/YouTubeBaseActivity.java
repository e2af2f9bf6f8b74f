// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the base activity that hosts a
// YouTubePlayerView; the stand-in player needs no extra lifecycle work, so it is a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
