/*
 * Downloads one image off the UI thread and puts it on screen once the download finishes.
 * doInBackground picks a fetch route: a single URL when fallbackUrl is null, otherwise a primary
 * URL followed by a fallback. onPostExecute wraps the result in a drawable, which may be circular,
 * and shows it in the ImageView, or sets it as the LinearLayout background when there is no
 * ImageView. When fallbackUrl is null and the context is a YouTubeActivity, the same drawable is
 * also handed to it as service art.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/* Either imageView or layout is null */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap>
{
    /**
     * Used for resources and to recognise the hosting activity; when null, onPostExecute shows
     * nothing.
     */
    private Context context;
    private ImageView imageView;
    private LinearLayout layout;

    // both url can be null
    private String url;
    private String fallbackUrl;
    private String primaryUrl;
    private String secondaryUrl;


    /**
     * Set only through the four-argument constructor; when true the ImageView gets a circular
     * drawable instead of a plain one.
     */
    private boolean rounded;
    private boolean showInMain;

    public ImageDownloadTask(Context context, ImageView imageView, String url)
    {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
    }

    public ImageDownloadTask(Context context, ImageView imageView, String url, boolean rounded)
    {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
        this.rounded = rounded;
    }

    public ImageDownloadTask(Context context, LinearLayout background, String url)
    {
        this.context = context;
        this.layout = background;
        this.url = url;
    }

    /**
     * Builds an anti-aliased circular drawable, whose corner radius becomes half the bitmap's
     * shorter side.
     */
    private Drawable toRoundedDrawable(Bitmap from)
    {
        android.support.v4.graphics.drawable.RoundedBitmapDrawable dr = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), from);
        dr.setCircular(true);
        dr.setAntiAlias(true);

        return dr;
    }

    /**
     * Opens the URL, decodes the stream into a bitmap and closes it. A null or malformed URL
     * throws MalformedURLException, an IOException, so it is logged and null comes back;
     * decodeStream also yields null for data it cannot decode.
     */
    private Bitmap fetchBitmap(String url)
    {
        Bitmap bitmap = null;

        URL urlObj = null;
        try
        {
            urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            Log.e("DownloadImageTask", "+++ error occurred during get image +++");
            e.printStackTrace();
        }

        return bitmap;
    }

    private Bitmap fetchBitmapOrNull(String url)
    {
        // The early return keeps a null URL away from new URL, which would otherwise end in the
        // logged-error path.
        if (url == null)
            return null;

        Bitmap bitmap = null;

        URL urlObj = null;
        try
        {
            urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            Log.e("DownloadImageTask", "+++ error occurred during get image +++");
            e.printStackTrace();
        }

        return bitmap;
    }
    private Bitmap fetchBitmapWithFallback(String tryFirst, String fallback)
    {
        // The first URL's bitmap is kept only when the fallback download throws an IOException;
        // otherwise the fallback's decode result replaces it, even when that result is null.
        Bitmap bitmap = fetchBitmap(tryFirst);

        URL urlObj = null;
        try
        {
            urlObj = new URL(fallback);
            URLConnection conn = urlObj.openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            Log.e("DownloadImageTask", "+++ error occurred during get image +++");
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        Bitmap bitmap = null;

        // Both routes read the task's fields, not params, so any arguments passed to execute are
        // ignored.
        if (fallbackUrl == null)
        {
            bitmap = fetchBitmapOrNull(this.url);
        }
        else
        {
            String primary = this.primaryUrl;
            String fallback = this.secondaryUrl;
            bitmap = fetchBitmapWithFallback(primary, fallback);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        if (context == null)
            return;

        // The wrapping happens even for a null bitmap, so a failed download still replaces the
        // view's image or background with an empty drawable.
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        if (imageView != null)
        {
            if (rounded)
            {
                drawable = toRoundedDrawable(bitmap);
            }

            imageView.setImageDrawable(drawable);
            // A view left hidden beforehand appears only once its image is set.
            imageView.setVisibility(View.VISIBLE);
        }
        else if (layout != null)
        {
            layout.setBackground(drawable);
        }

        if (fallbackUrl == null)
        {
            if (context instanceof YouTubeActivity) {
                YouTubeActivity activity = (YouTubeActivity)context;
                activity.setServiceArt(drawable);
            }
        }
        else
        {
            if (context instanceof MainActivity)
            {
                if (showInMain)
                {
                    MainActivity activity = (MainActivity) context;
                    MainFragment fragment = activity.homeFragment;
                }
            }
        }
    }
}
