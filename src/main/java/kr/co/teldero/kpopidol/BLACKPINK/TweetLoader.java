/*
 * Scrapes a timeline page given as the first execute argument, turns each tweet element into a
 * NewsItem and hands the list to MainActivity's homeFragment. The Handler is created when the
 * loader is constructed, so the posted update runs on that thread's looper. onPostExecute does
 * nothing, and doInBackground always returns null. Any parse failure jumps to the catch before the
 * post, so a partly built list is never delivered.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;

public class TweetLoader extends AsyncTask<String, Void, String> {
	private Context context;
	private ArrayList<NewsItem> tweets;
	private Handler handler = new Handler();
	/**
	 * Supplies the Accept-Language value sent with the request.
	 */
	private DeviceInfo localeHelper;

	public TweetLoader(Context _context) {
		context = _context;
		localeHelper = new DeviceInfo(_context);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			org.jsoup.Connection connection = org.jsoup.Jsoup.connect(params[0]);

			connection.header("Accept-Encoding", "gzip, deflate");
			connection.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
			connection.header("Accept-Language", localeHelper.getLanguage());
			// In jsoup a timeout of 0 means no limit.
			connection.timeout(0);

			ArrayList<org.jsoup.nodes.Element> items = connection.get().getElementsByClass("tweet  ");

			if (items != null) {
				tweets = new ArrayList<NewsItem>();
			}

			// Each element needs both a "dir-ltr" and a "timestamp" child. If either is missing,
			// first() returns null, and the exception ends the whole loop.
			for (org.jsoup.nodes.Element e : items) {
				String content = e.getElementsByClass("dir-ltr").first().html();
				// Only the first "pic" is handled. For example, "hi <a>pic.x</a> bye" gives head
				// "hi <a>" and tail "pic.x</a> bye", with closeTagPos 5, and the result is "hi
				// <a></a> bye".
				int picPos = content.indexOf("pic");

				// cut the picture link text out of the tweet content
				if (picPos != -1) {
					String head = content.substring(0, picPos);
					String tail = content.substring(picPos);
					int closeTagPos = tail.indexOf("</a>");

					if (closeTagPos != -1) {
						head += tail.substring(closeTagPos);
						content = head;
					}
				}

				// link comes from the element's own href, while iconLink comes from the timestamp
				// anchor.
				String link = "https://twitter.com"+ e.attr("href");
				String iconLink ="https://twitter.com"+ e.getElementsByClass("timestamp").first().select("a").attr("href");
				String timestamp = e.getElementsByClass("timestamp").first().select("a").first().text();

				// link survives only if the element's HTML mentions the picture host somewhere;
				// otherwise it becomes null.
				int picHostPos = e.toString().indexOf("pic.twitter.com");
				if(picHostPos == -1) {
					link = null;
				}

				// add tweets
				NewsItem tweet = new NewsItem(content, timestamp, null,iconLink, link);
				tweets.add(tweet);
			}

			// call home to add tweets to view
			if (context instanceof MainActivity) {
				// homeFragment is read when the runnable runs, not when it is posted, and a null
				// fragment at that point skips the update.
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainFragment hFragment = ((MainActivity) context).homeFragment;
						if (hFragment != null) {
							hFragment.setTwitterItems(tweets);
						}
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Empty because results leave through the posted runnable instead.
	 */
	@Override
	protected void onPostExecute(String result) {
		
		
	}
}
