package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Fetches the page at param[0] and builds one NewsItem per news card found.
 */
public class NewsFetchTask extends AsyncTask<String, Void, String>
{
    private Context context;
    private Handler handler;
    private ArrayList<NewsItem> newsItems;

    public NewsFetchTask(Context context)
    {
        // A Handler built with no Looper binds to the constructing thread, so the task must be
        // created on the UI thread for the post below to reach it.
        handler = new Handler();
        this.context = context;
    }

    @Override
    protected String doInBackground(String... param)
    {
        try
        {
            // 인터넷 Connection
            c.b.a_2 connection = c.b.c_2.a(param[0]);
            connection.a("Accept-Encoding", "gzip, deflate");
            connection.c("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
            connection.b(0);

            // 뉴스 element 모두 선택
            c.b.i.i doc = connection.get();
            ArrayList<c.b.i.i> elements = doc.n0("news-card newsitem cardcommon b_cards2");

            if (elements != null)
                newsItems = new ArrayList<NewsItem>();

            for (c.b.i.i child : elements)
            {
                String bg = null;
                String title;
                String desc;
                String src;
                String url;

                c.b.i.i caption;

                caption = child.n0("caption").x();
                title = caption.n0("t_t").x().A0("a").x().v0();
                url = caption.n0("t_t").x().A0("a").v("href");

                desc = caption.n0("snippet").x().v0();
                src = caption.n0("source").x().A0("a").x().v0();
                // Needs at least three matching span elements in the source; otherwise the
                // exception ends the whole fetch in the catch below.
                src += " - " + caption.n0("source").x().A0("span").get(2).v0();
                src += " " + context.getString(R.string.before);

                NewsItem newsItem = new NewsItem(title, desc, src, url, bg);
                newsItems.add(newsItem);
            }

            // Only MainActivity gets the items, and they are dropped if homeFragment is null when
            // the runnable runs.
            if (context instanceof MainActivity)
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainActivity activity = (MainActivity)context;
                        MainFragment fragment = activity.homeFragment;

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

        // Results go out through the handler, so the return value is unused and onPostExecute does
        // nothing.
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
    }
}
