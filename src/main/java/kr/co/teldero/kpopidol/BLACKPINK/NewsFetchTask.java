/*
 * Scrapes a news results page with jsoup in the background, turns each news card into a NewsItem,
 * and hands the list to the main screen's home fragment. The parse runs on the worker thread, and
 * the finished list is posted through a Handler so that setNewsItems runs on the thread that
 * created the task. Nothing is returned through onPostExecute.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;

public class NewsFetchTask extends AsyncTask<String, Void, String>
{
    private Context context;
    private Handler handler;
    private ArrayList<NewsItem> newsItems;

    public NewsFetchTask(Context context)
    {
        // Handler() binds to the looper of the constructing thread, so the task must be created on
        // a thread that has one, normally the UI thread.
        handler = new Handler();
        this.context = context;
    }

    @Override
    protected String doInBackground(String... param)
    {
        try
        {
            // 인터넷 Connection
            org.jsoup.Connection connection = org.jsoup.Jsoup.connect(param[0]);
            connection.header("Accept-Encoding", "gzip, deflate");
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
            // In jsoup a timeout of 0 means no timeout, so a stalled server blocks this worker
            // indefinitely.
            connection.timeout(0);

            // 뉴스 element 모두 선택
            org.jsoup.nodes.Document doc = connection.get();
            ArrayList<org.jsoup.nodes.Element> elements = doc.getElementsByClass("news-card newsitem cardcommon b_cards2");

            if (elements != null)
                newsItems = new ArrayList<NewsItem>();

            for (org.jsoup.nodes.Element child : elements)
            {
                String bg = null;
                String title;
                String desc;
                String src;
                String url;

                org.jsoup.nodes.Element caption;

                // first() returns null for a missing element, so a card lacking a caption, title
                // link, snippet or source throws. The outer catch swallows that, and no items are
                // delivered for the whole page.
                caption = child.getElementsByClass("caption").first();
                title = caption.getElementsByClass("t_t").first().select("a").first().text();
                url = caption.getElementsByClass("t_t").first().select("a").attr("href");

                desc = caption.getElementsByClass("snippet").first().text();
                src = caption.getElementsByClass("source").first().select("a").first().text();
                // The third span of the source; a card with fewer adds an empty text.
                src += " - " + caption.getElementsByClass("source").first().select("span").eq(2).text();
                src += " " + context.getString(R.string.before);

                NewsItem newsItem = new NewsItem(title, desc, src, url, bg);
                newsItems.add(newsItem);
            }

            if (context instanceof MainActivity)
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainActivity activity = (MainActivity)context;
                        MainFragment fragment = activity.homeFragment;

                        // homeFragment is read when the runnable runs, not when it is posted; if
                        // it is still null the items are dropped.
                        if (fragment != null)
                        {
                            fragment.setNewsItems(newsItems);
                        }
                    }
                };
                handler.post(runnable);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
    }
}
