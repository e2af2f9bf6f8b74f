/*
 * Fetches a web page off the UI thread, finds the image inside its first "media" element,
 * downloads that image and, on success, shows it in the given ImageView and stores it on the
 * NewsItem. Control runs doInBackground, then downloadBitmap on the worker thread, then
 * onPostExecute on the UI thread. Every failure becomes a null bitmap, which onPostExecute
 * ignores.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	private Context context;
	private ImageView imageView;
	private String url;
	private NewsItem tweet;

	public ImageLoader(Context _context, ImageView imageView, String url, NewsItem tweet) {
		context = _context;
		this.imageView = imageView;
		this.url = url;
		this.tweet = tweet;
	}

	/**
	 * Opens a plain URL connection and decodes the stream. It returns null if the URL is malformed
	 * (MalformedURLException is an IOException), if reading fails, or if BitmapFactory cannot
	 * decode the data.
	 */
	private Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;

		try {
			URL myFileUrl = new URL(url);

			InputStream is = myFileUrl.openConnection().getInputStream();

			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			Log.e("IdolNewsCls", "+++ error occurred during get image +++");
			e.printStackTrace();
		}

		return bitmap;
	}

	@Override
	protected Bitmap doInBackground(String... arg0) {
		try {
			Bitmap bitmap = null;

			// The page address comes from the constructor; the execute arguments are never read.
			org.jsoup.Connection connection = org.jsoup.Jsoup.connect(url);

			connection.header("Accept-Encoding", "gzip, deflate");
			connection.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
			// In jsoup a timeout of 0 means waiting without limit.
			connection.timeout(0);

			// With no "media" element, first() returns null and the NullPointerException falls
			// into the catch below, so the task yields null.
			String imgUrl = connection.get().getElementsByClass("media").first().select("img").attr("src");

			if (imgUrl != "") {
				bitmap = downloadBitmap(imgUrl);
			}

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {

		if (result != null) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result);

			// The same drawable goes to both the item and the view.
			tweet.setImage(drawable);

			imageView.setImageDrawable(drawable);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
