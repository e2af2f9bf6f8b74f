/*
 * Fetches a chart page from the chart endpoint and parses the rows of its chart_list table into
 * artist, album, curated playlist or video item lists. It then hands the list to the screen that
 * asked for it. A caller builds a URL with buildChartUrl, then starts a background DataFetchTask
 * through fetchChart or fetchWithView. The task's integer mode picks both how each row is parsed
 * and which activity or fragment setter receives the list. Results reach the UI only through
 * runnables posted on the loader's Handler. fetchWithView shares a text view, a list and an index
 * with the task through fields, for a per-row info line.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The context also decides where results go: every dispatch case checks whether it is a
 * MainActivity or a YouTubeActivity before casting it.
 */
public class CloudChartLoader {
    private Context context;
    /**
     * A Handler built with no argument binds to the Looper of the thread running the constructor,
     * so every posted runnable runs on that thread. The loader must therefore be built on the main
     * thread for its view and fragment calls to happen there. Building it on a thread with no
     * Looper throws.
     */
    private Handler handler = new Handler();
    /**
     * Supplies the locale code for mode 3 URLs and the Accept-Language header of every request.
     */
    private DeviceInfo localeHelper;
    /**
     * infoView, itemIndex and items are set only by fetchWithView and are read only by the mode
     * 100-and-above row path, inside runnables on the handler's thread. Each call replaces them,
     * so a runnable uses whatever the latest call stored at the moment it runs.
     */
    private TextView infoView;
    private int itemIndex;
    private ArrayList<PlaylistItem> items;

    public CloudChartLoader(Context context) {
        this.context = context;
        this.localeHelper = new DeviceInfo(context);
    }

    /**
     * Picks the largest unit that the elapsed seconds strictly exceed: a 365-day year, a 30-day
     * month, a week, a day, an hour or a minute. It prints the whole number of those units,
     * rounded down, followed by the unit's text. For 90000 seconds, 90000 > 86400 gives 1 with the
     * days_ago text. Exactly 86400 is not over a day, so it gives 24 with hours_ago. Sixty seconds
     * or less gives just_before, and so does a negative span from a date in the future.
     */
    private String formatTimeAgo(Date postDate) {
        String result;
        long now = System.currentTimeMillis();
        int time = secondsBetween(postDate, new Date(now));
        if (time > 31536000) {
            result = (time / 31536000) + context.getString(R.string.years_ago);
        } else if (time > 2592000) {
            result = (time / 2592000) + context.getString(R.string.months_ago);
        } else if (time > 604800) {
            result = (time / 604800) + context.getString(R.string.weeks_ago);
        } else if (time > 86400) {
            result = (time / 86400) + context.getString(R.string.days_ago);
        } else if (time > 3600) {
            result = (time / 3600) + context.getString(R.string.hours_ago);
        } else if (time > 60) {
            result = (time / 60) + context.getString(R.string.minutes_ago);
        } else {
            result = context.getString(R.string.just_before);
        }

        return result;
    }

    /**
     * Shortens a count to the largest step it strictly exceeds, dividing with truncation and
     * appending that step's text. In the Korean locale the steps go by powers of ten from a
     * thousand up, so 25000 gives 2 with ten_thousand and 150000 gives 1 with hundred_thousand.
     * Elsewhere only thousand, million and billion are used, so 2500000 gives 2 with million. A
     * count of 1000 or less, negatives included, is shown in full with the views text.
     */
    private String formatCount(int count) {
        String result;
        Locale current = Locale.getDefault();
        // equals needs both the language and the country to match Korea's, so a default locale of
        // Korean with no country takes the other branch.
        if (current.equals(Locale.KOREA)) {
            if (count > 1000000000) {
                result = (count / 1000000000) + context.getString(R.string.billion);
            } else if (count > 100000000) {
                result = (count / 100000000) + context.getString(R.string.hundred_million);
            } else if (count > 10000000) {
                result = (count / 10000000) + context.getString(R.string.ten_million);
            } else if (count > 1000000) {
                result = (count / 1000000) + context.getString(R.string.million);
            } else if (count > 100000) {
                result = (count / 100000) + context.getString(R.string.hundred_thousand);
            } else if (count > 10000) {
                result = (count / 10000) + context.getString(R.string.ten_thousand);
            } else if (count > 1000) {
                result = (count / 1000) + context.getString(R.string.thousand);
            } else {
                result = count + context.getString(R.string.views);
            }
        } else {
            if (count > 1000000000) {
                result = (count / 1000000000) + context.getString(R.string.billion);
            } else if (count > 1000000) {
                result = (count / 1000000) + context.getString(R.string.million);
            } else if (count > 1000) {
                result = (count / 1000) + context.getString(R.string.thousand);
            } else {
                result = count + context.getString(R.string.views);
            }
        }

        return result;
    }

    // The date's day and time of day taken as UTC, in milliseconds.
    private static long toUtcDayMillis(Date d) {
        // The fields are read in the default time zone, then taken as a UTC time. The year offset
        // from 1900 that getYear returns is what Date.UTC expects.
        return Date.UTC(d.getYear(), d.getMonth(), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
    }

    /**
     * Whole seconds between the two dates, so a post from three hours ago gives 10800. The result
     * is negative when date1 is the later one, and the int cast holds spans up to about 68 years.
     */
    public static int secondsBetween(Date date1, Date date2) {
        // Both ends pass through the same conversion, so only their field values decide the
        // difference.
        long dt1 = toUtcDayMillis(date1);
        long dt2 = toUtcDayMillis(date2);

        // Integer division truncates toward zero: a gap of 1999 ms gives 1 second and a gap of
        // -1500 ms gives -1.
        return (int) ((dt2 - dt1) / 1000);
    }

    /**
     * Converts album rows to playlist rows for the mode 3, id 1000 delivery. The total count goes
     * into the first slot, which the video-row path fills with the row id. The title fills both
     * the title slot and the last slot, which the video-row path fills from the album column.
     */
    private ArrayList<PlaylistItem> toVideoItems(ArrayList<AlbumItem> list) {
        ArrayList<PlaylistItem> items = new ArrayList<>();
        for (AlbumItem album : list) {
            items.add(new PlaylistItem(album.getTotalCount(), album.getVideoId(), album.getListId(), album.getThumbDefault(), album.getThumbStandard(), album.getTitle(), album.getArtist(), album.getTitle()));
        }

        return items;
    }

    /**
     * Maps a URL mode to one query on the chart endpoint. Modes 0 to 5 name the idol from the
     * idol_uniqe_name string resource, mode 6 sends only the category, mode 7 sends both, and mode
     * 3 also adds the device locale code. The category is appended as it is. Any other mode
     * returns null.
     */
    public String buildChartUrl(int mode, String category) {
        switch (mode) {
            case 1:
                return "https://chart-api.example/kpop_idol?albumAll=" + context.getString(R.string.idol_uniqe_name);
            case 2:
                return "https://chart-api.example/kpop_idol?mvAll=" + context.getString(R.string.idol_uniqe_name);
            case 4:
                return "https://chart-api.example/kpop_idol?tvAll=" + context.getString(R.string.idol_uniqe_name);
            case 0:
                return "https://chart-api.example/kpop_idol?songAll=" + context.getString(R.string.idol_uniqe_name);
            case 5:
                return "https://chart-api.example/kpop_idol?choreographyAll=" + context.getString(R.string.idol_uniqe_name);
            case 6:
                return "https://chart-api.example/kpop_idol?playListAll=" + category;
            case 7:
                return "https://chart-api.example/kpop_idol?songsOfAlbumArtist=" + context.getString(R.string.idol_uniqe_name) + "&songsOfAlbumTitle=" + category;
            case 3:
                return "https://chart-api.example/kpop_idol?showAll=" + context.getString(R.string.idol_uniqe_name) + "&showAllLocale=" + localeHelper.getLocaleCode();
        }

        return null;
    }

    /**
     * The id and mode travel as strings because the task's parameter type is String, and
     * doInBackground parses them back first. When the id is 1000 it selects album parsing for mode
     * 3, and mode 5 passes it on to the artist fragment.
     */
    public void fetchChart(String url, int id, int mode) {
        new DataFetchTask().execute(url, String.valueOf(id), String.valueOf(mode));
    }

    /**
     * Stores the view, list and index for the per-row info path, then runs the task with id -1, so
     * the mode 3 album path is never taken from here. The stored fields are read only when mode is
     * 100 or more. index must still be valid in list when the posted runnable runs, or get throws
     * on the handler's thread.
     */
    public void fetchWithView(String url, TextView tv, int mode, int index, ArrayList<PlaylistItem> list) {
        infoView = tv;
        itemIndex = index;
        items = list;
        new DataFetchTask().execute(url, String.valueOf(-1), String.valueOf(mode));
    }

    /**
     * Does the request and the parsing off the main thread. Its result is always null and
     * onPostExecute does nothing, so all delivery goes through handler posts made inside
     * doInBackground.
     */
    class DataFetchTask extends AsyncTask<String, Void, String> {
        private String url = null;
        private int id;
        private int mode;

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            id = Integer.parseInt(params[1]);
            mode = Integer.parseInt(params[2]);

            try {
                Connection req;
                req = Jsoup.connect(url);
                req.header("Accept-Encoding", "gzip, deflate");
                req.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
                // A timeout of 0 means no time limit in Jsoup.
                req.timeout(0);
                // The device language from DeviceInfo goes out as Accept-Language, letting the
                // server pick the language of its text.
                req.header("Accept-Language", localeHelper.getLanguage());

                // get throws on an HTTP error status or an IO failure. The catch below logs it,
                // and nothing is delivered.
                Document doc = req.get();
                ArrayList<AlbumItem> albumItems = new ArrayList<>();
                ArrayList<CuratedPlaylist> playlists = new ArrayList<>();
                ArrayList<ArtistItem> artists = new ArrayList<>();
                ArrayList<PlaylistItem> videoItems = new ArrayList<>();
                Elements table = doc.getElementsByClass("chart_list");
                // Only the first element with class chart_list is read. If there is none, first()
                // returns null, and the resulting NullPointerException ends the task in the catch
                // with nothing posted. Every tbody in that table, and every tr inside each, is
                // then visited in document order.
                Iterator<Element> bodyIt = table.first().getElementsByTag("tbody").iterator();
                while (bodyIt.hasNext()) {
                    Element tBody = bodyIt.next();
                    Iterator<Element> rowIt = tBody.select("tr").iterator();
                    while (rowIt.hasNext()) {
                        // infoText and favor start fresh for each row; only the mode 100-and-above
                        // path uses them.
                        String infoText = "";
                        int favor = 0;
                        Element element = rowIt.next();

                        // Each field is the text of the row's first element with that class. A
                        // missing class makes first() null, and a non-numeric id, count or type
                        // makes parseInt throw. Either one aborts the whole fetch, not just that
                        // row, because the try wraps the entire loop.
                        if (mode == 0) {
                            int memberId = Integer.parseInt(element.getElementsByClass("id").first().text());
                            String group_name = element.getElementsByClass("group_name").first().text();
                            String name = element.getElementsByClass("name").first().text();
                            String eng_name = element.getElementsByClass("eng_name").first().text();
                            String real_name = element.getElementsByClass("real_name").first().text();
                            String eng_real_name = element.getElementsByClass("eng_real_name").first().text();
                            String born_date = element.getElementsByClass("born_date").first().text();
                            String position = element.getElementsByClass("position").first().text();
                            String photo_path = element.getElementsByClass("photo_path").first().text();
                            String genres = element.getElementsByClass("genres").first().text();
                            String height = element.getElementsByClass("height").first().text();
                            String weight = element.getElementsByClass("weight").first().text();
                            String description = element.getElementsByClass("description").first().text();
                            String eng_description = element.getElementsByClass("eng_description").first().text();

                            artists.add(new ArtistItem(memberId, group_name, name, eng_name,
                                    real_name, eng_real_name, born_date, position,
                                    photo_path, genres, height, weight, description, eng_description)
                            );
                        } else if (mode == 1 || (mode == 3 && id == 1000)) {
                            // Mode 3 with task id 1000 reads album rows, which are later turned
                            // into playlist rows.
                            int totalCount = Integer.parseInt(element.getElementsByClass("tot_count").first().text());
                            String artist = element.getElementsByClass("artist").first().text();
                            String title = element.getElementsByClass("title").first().text();
                            String video_id = element.getElementsByClass("videoID").first().text();
                            String thumb_link = element.getElementsByClass("thumbnail_default").first().text();
                            String thumb_standard_link = element.getElementsByClass("thumbnail_standard").first().text();
                            String listID = element.getElementsByClass("listID").first().text();
                            int type = Integer.parseInt(element.getElementsByClass("type").first().text());
                            String albumart_path = element.getElementsByClass("albumart_path").first().text();
                            String release_date = element.getElementsByClass("release_date").first().text();
                            String description = element.getElementsByClass("description").first().text();

                            albumItems.add(new AlbumItem(totalCount, artist, title, video_id,
                                    thumb_link, thumb_standard_link, listID, type,
                                    albumart_path, release_date, description)
                            );
                        } else if (mode == 12) {
                            // Mode 12 rows become curated playlists, delivered by case 12 below.
                            String playlistID = element.getElementsByClass("playlistID").first().text();
                            String owner = element.getElementsByClass("owner").first().text();
                            String title = element.getElementsByClass("title").first().text();
                            String eng_title = element.getElementsByClass("eng_title").first().text();
                            String artist = element.getElementsByClass("artist").first().text();
                            String owner_photo = element.getElementsByClass("owner_photo").first().text();
                            String playlist_thumbnail = element.getElementsByClass("playlist_thumbnail").first().text();
                            String description = element.getElementsByClass("description").first().text();
                            String eng_description = element.getElementsByClass("eng_description").first().text();
                            String videoID = element.getElementsByClass("videoID").first().text();

                            playlists.add(new CuratedPlaylist(playlistID, owner, title, eng_title,
                                    artist, owner_photo, playlist_thumbnail, description,
                                    eng_description, videoID)
                            );
                        } else {
                            // Every other mode reads the same video-row layout. Modes below 100
                            // collect a list, while modes of 100 or more update the single item
                            // chosen by fetchWithView instead.
                            int rowId = Integer.parseInt(element.getElementsByClass("id").first().text());
                            String videoId = element.getElementsByClass("videoID").first().text();
                            String listId = element.getElementsByClass("listID").first().text();
                            String thumbLink = element.getElementsByClass("thumbDef").first().text();
                            String thumbStdLink = element.getElementsByClass("thumbStd").first().text();
                            String title = element.getElementsByClass("title").first().text();
                            String artist = element.getElementsByClass("artist").first().text();
                            String album = element.getElementsByClass("album").first().text();
                            if (mode < 100) {
                                videoItems.add(new PlaylistItem(rowId, videoId, listId, thumbLink,
                                        thumbStdLink, title, artist, album)
                                );
                            } else {
                                favor = Integer.parseInt(element.getElementsByClass("favorite").first().text());
                                infoText = element.getElementsByClass("date").first().text();
                                infoText = infoText.replace(".0", "");
                                infoText = infoText.trim();

                                // The pattern stops at minutes, and parse(String) accepts text
                                // that continues past the match, so any seconds left in the value
                                // are ignored. The time is read as UTC. A parse failure throws
                                // ParseException into the catch.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date postDate = sdf.parse(infoText);

                                // For a post three hours old (10800 seconds > 3600) with 2500
                                // favorites outside the Korean locale, this joins the title, 3
                                // with the hours_ago text, and 2 with the thousand text, separated
                                // by middle dots.
                                infoText = title + " · " + formatTimeAgo(postDate) + " · " + formatCount(favor);

                                // Final copies let the runnable capture this row's values; it runs
                                // later on the handler's thread.
                                final String content = infoText;
                                final String finalArtist = artist;
                                // Each row posts its own update to the same index, and posts run
                                // in order, so with several rows the last row's text is the one
                                // left. The item's album field is overwritten with the composed
                                // info line, not with an album name.
                                handler.post(new Runnable() {
                                    public void run() {
                                        infoView.setText(content);
                                        items.get(itemIndex).setArtist(finalArtist);
                                        items.get(itemIndex).setAlbum(content);
                                    }
                                });
                            }
                        }
                    }
                }

                // Each case first checks the context type, and a mismatch returns at once with
                // nothing posted. Modes with no case, such as 100 and above, post nothing here.
                // Each list is handed over only after parsing has finished, and the background
                // thread does not touch it again.
                switch (mode) {
                    case 0:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    // homeFragment is checked when the runnable runs, not when it
                                    // is posted, so a fragment that is gone by then simply drops
                                    // the list.
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setArtistItems(artists);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }

                        break;
                    case 1:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setAlbumItems(albumItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 2:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setSongItems(videoItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 3:
                        if (context instanceof YouTubeActivity) {
                            // Id 1000 delivers the album rows parsed above, converted to playlist
                            // rows; any other id delivers the video rows.
                            if (id == 1000) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        ((YouTubeActivity) context).setMusicList(toVideoItems(albumItems));
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    public void run() {
                                        ((YouTubeActivity) context).setMusicList(videoItems);
                                    }
                                });
                            }
                        } else {
                            return null;
                        }
                        break;
                    case 4:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setMvItems(videoItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 5:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // Mode 5 goes to the artist fragment instead of the home
                                    // fragment. It appends rather than sets, and passes the task
                                    // id along.
                                    MultiListFragment fragment = ((MainActivity) context).artistFragment;
                                    if (fragment != null) {
                                        fragment.appendItems(videoItems, id);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 6:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setShowItems(videoItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 7:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setSingleMv(videoItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 8:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setTvItems(videoItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 9:
                        if (context instanceof YouTubeActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    ((YouTubeActivity) context).setSimilarList(videoItems);
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 10:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) context).searchFragment.setMusicData(videoItems);
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 11:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setChoreographyItems(videoItems);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 13:
                        if (context instanceof YouTubeActivity) {
                            // This runs later on the handler's thread, outside this catch; an
                            // empty result changes nothing.
                            handler.post(new Runnable() {
                                public void run() {
                                    if (!videoItems.isEmpty())
                                        ((YouTubeActivity) context).changeMusicType(videoItems.get(0).getAlbum());
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                    case 12:
                        if (context instanceof MainActivity) {
                            handler.post(new Runnable() {
                                public void run() {
                                    MainActivity activity = (MainActivity) context;
                                    if (activity.homeFragment != null) {
                                        activity.homeFragment.setPlaylistItems(playlists);
                                    }
                                }
                            });
                        } else {
                            return null;
                        }
                        break;
                }
            } catch (Exception e) {
                // Any failure in the request, the parsing or the date reading lands here and is
                // logged, ending the task with nothing more posted. Updates already posted by
                // earlier rows on the mode 100-and-above path stay queued.
                Log.e("CloudProcessCls",
                        "+++ GetDataTask:err : " + e.getMessage() + " +++");
                e.printStackTrace();
            }
            // Every path ends with null, including the early returns in the dispatch.
            return null;
        }

        /**
         * Receives that null on the main thread and does nothing with it.
         */
        @Override
        protected void onPostExecute(final String content) {
        }
    }
}
