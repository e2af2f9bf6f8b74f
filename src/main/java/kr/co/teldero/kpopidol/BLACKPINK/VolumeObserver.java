/*
 * Keeps the YouTube player's volume in step with the device by reacting to system settings
 * changes. On each change it sets the volume to the percentage reported by DeviceInfo. The owner
 * calls register to start observing and unregister to stop.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;

public class VolumeObserver extends ContentObserver {
    Context context;
    YouTubePlayer youTubePlayer;
    private DeviceInfo volumeHelper;

    public VolumeObserver(Handler handler, Context c, YouTubePlayer player) {
        super(handler);
        context = c;
        youTubePlayer = player;
        volumeHelper = new DeviceInfo(context);

    }

    public void register() {
        // Passing true also reports changes under descendant URIs, so any system setting change
        // triggers onChange, not just volume changes.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // With no player, changes are observed but ignored.
        if (youTubePlayer != null) {
            youTubePlayer.setVolume(volumeHelper.getVolumePercent());
        }
    }

}
