/*
 * Wraps a Context to answer device queries: converting dp to pixels from the display density,
 * reading the configured locale's language, country and full code, and reporting the music stream
 * volume as a percentage.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.util.DisplayMetrics;

public class DeviceInfo
{
    private Context context;

    public DeviceInfo(Context context)
    {
        this.context = context;
    }

    public float dpToPx(float dp)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 baseline; at 480 dpi, 10 dp gives 10 × 3 = 30 px.
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public String getLanguage()
    {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public String getCountry()
    {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public String getLocaleCode()
    {
        return context.getResources().getConfiguration().locale.toString();
    }

    public int getVolumePercent()
    {
        // get system audio manager
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int range = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Integer arithmetic truncates: level 7 of a 15-step range gives 700 / 15 = 46.
        return ((level * 100)/range);
    }
}
