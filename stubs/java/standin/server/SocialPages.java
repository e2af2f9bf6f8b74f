// Stand-in for Bing News search pages (www.bing.com/news/search) and Twitter timeline and status pages
// (twitter.com/ACCOUNT/, twitter.com/ACCOUNT/status/ID), built from stubs/data/news.tsv and tweets.tsv
// in the markup the app scrapes.
package standin.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves search and timeline pages as HTML built from the catalog's news and tweet rows. bing
 * keeps the news items whose lowercased title plus snippet contains each whitespace-separated term
 * of q. A missing or empty q splits to one empty term, which matches all items. It then writes one
 * card per hit, with an age label from newsAge. twitter splits the path and sends a single account
 * segment to timeline and an account/status/id path to status; both match the account
 * case-insensitively and answer not found when no row matches. Ages and dates come from the system
 * clock and are formatted in UTC.
 */
final class SocialPages {
    /** The class attribute of a Bing news card, exactly as the app asks for it. */
    static final String NEWS_CARD_CLASS = "news-card newsitem cardcommon b_cards2";
    /** The class attribute of a tweet on the timeline, exactly as the app asks for it (two trailing spaces). */
    static final String TWEET_CLASS = "tweet  ";

    private final Catalog data;

    SocialPages(Catalog data) {
        this.data = data;
    }

    /** https://www.bing.com/news/search?q=QUERY: news whose title or snippet hold every word of q. */
    void bing(Exchange ex) throws IOException {
        if (!ex.path.equals("/news/search")) {
            ex.notFound();
            return;
        }
        String q = ex.param("q") == null ? "" : ex.param("q").trim();
        List<Catalog.News> hits = new ArrayList<>();
        for (Catalog.News n : data.news) {
            String hay = (n.title() + " " + n.snippet()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String term : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= hay.contains(term);
            }
            if (all) {
                hits.add(n);
            }
        }
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder(4096);
        b.append("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><title>")
                .append(Exchange.escape(q)).append(" - Bing News</title></head><body>\n")
                .append("<div id=\"algocore\" class=\"news\">\n");
        for (Catalog.News n : hits) {
            String title = Exchange.escape(n.title());
            String url = Exchange.escape(n.url());
            String source = Exchange.escape(n.source());
            b.append("<div class=\"").append(NEWS_CARD_CLASS).append("\" url=\"").append(url)
                    .append("\" data-author=\"").append(source).append("\">\n")
                    .append(" <div class=\"news-card-body\">\n  <div class=\"caption\">\n")
                    .append("   <div class=\"t_t\"><a class=\"title\" href=\"").append(url)
                    .append("\" target=\"_blank\">").append(title).append("</a></div>\n")
                    .append("   <div class=\"snippet\" title=\"").append(Exchange.escape(n.snippet())).append("\">")
                    .append(Exchange.escape(n.snippet())).append("</div>\n")
                    .append("   <div class=\"source\"><span class=\"sicon\"></span><a href=\"/news/search?q=")
                    .append(Exchange.escape(URLEncoder.encode(n.source(), StandardCharsets.UTF_8)))
                    .append("\" aria-label=\"Search news from ").append(source).append("\">").append(source)
                    .append("</a><span class=\"sep\">\u00b7</span><span tabindex=\"0\">")
                    .append(newsAge(now - n.publishedMillis())).append("</span></div>\n")
                    .append("  </div>\n </div>\n</div>\n");
        }
        b.append("</div>\n</body></html>\n");
        ex.html(200, b.toString());
    }

    /** Bing's short age: 5m, 3h, 2d, 4mo, 1y. */
    static String newsAge(long millis) {
        long minutes = Math.max(1, millis / 60000);
        if (minutes < 60) {
            return minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "h";
        }
        long days = hours / 24;
        if (days < 30) {
            return days + "d";
        }
        if (days < 365) {
            return (days / 30) + "mo";
        }
        return (days / 365) + "y";
    }

    /** twitter.com/ACCOUNT[/] and twitter.com/ACCOUNT/status/ID. */
    void twitter(Exchange ex) throws IOException {
        String[] parts = ex.path.split("/");
        // "/a/" -> ["", "a"]; "/a/status/1" -> ["", "a", "status", "1"]
        if (parts.length == 2 && !parts[1].isEmpty()) {
            timeline(ex, parts[1]);
        } else if (parts.length == 4 && parts[2].equals("status")) {
            status(ex, parts[1], parts[3]);
        } else {
            ex.notFound();
        }
    }

    private void timeline(Exchange ex, String account) throws IOException {
        List<Catalog.Tweet> list = new ArrayList<>();
        for (Catalog.Tweet t : data.tweets) {
            if (t.account().equalsIgnoreCase(account)) {
                list.add(t);
            }
        }
        if (list.isEmpty()) {
            ex.notFound();
            return;
        }
        String name = Exchange.escape(list.get(0).account());
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder(4096);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(name)
                .append(" (@").append(name).append(") on Twitter</title></head><body>\n")
                .append("<div class=\"timeline\">\n");
        for (Catalog.Tweet t : list) {
            String link = "/" + name + "/status/" + t.statusId();
            b.append("<table class=\"").append(TWEET_CLASS).append("\" href=\"").append(link).append("\">\n")
                    .append(" <tbody>\n  <tr class=\"tweet-header\">\n")
                    .append("   <td class=\"user-info\"><a href=\"/").append(name).append("\"><strong class=\"fullname\">")
                    .append(name).append("</strong> <span class=\"username\">@").append(name).append("</span></a></td>\n")
                    .append("   <td class=\"timestamp\"><a name=\"tweet_").append(t.statusId()).append("\" href=\"")
                    .append(link).append("\">").append(tweetTime(t.createdMillis(), now)).append("</a></td>\n")
                    .append("  </tr>\n  <tr class=\"tweet-container\">\n")
                    .append("   <td colspan=\"2\" class=\"tweet-content\"><div class=\"tweet-text\" data-id=\"")
                    .append(t.statusId()).append("\">").append(tweetText(t)).append("</div></td>\n")
                    .append("  </tr>\n </tbody>\n</table>\n");
        }
        b.append("</div>\n</body></html>\n");
        ex.html(200, b.toString());
    }

    private void status(Exchange ex, String account, String id) throws IOException {
        Catalog.Tweet tweet = null;
        for (Catalog.Tweet t : data.tweets) {
            if (t.account().equalsIgnoreCase(account) && t.statusId().equals(id)) {
                tweet = t;
            }
        }
        if (tweet == null) {
            ex.notFound();
            return;
        }
        String name = Exchange.escape(tweet.account());
        StringBuilder b = new StringBuilder(2048);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(name)
                .append(" on Twitter</title></head><body>\n<div class=\"main-tweet\">\n")
                .append(" <div class=\"tweet-text\" data-id=\"").append(tweet.statusId()).append("\">")
                .append(tweetText(tweet)).append("</div>\n");
        if (!tweet.picture().isEmpty()) {
            b.append(" <div class=\"media\"><img src=\"").append(Exchange.escape(tweet.picture()))
                    .append("\" alt=\"Image\"></div>\n");
        }
        b.append(" <div class=\"metadata\">")
                .append(DateTimeFormatter.ofPattern("h:mm a - d MMM yyyy", Locale.US)
                        .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(tweet.createdMillis()), ZoneOffset.UTC)))
                .append("</div>\n</div>\n</body></html>\n");
        ex.html(200, b.toString());
    }

    /** The tweet's text as the .dir-ltr element; a tweet with a picture ends with a pic.twitter.com link. */
    private static String tweetText(Catalog.Tweet t) {
        StringBuilder b = new StringBuilder("<div class=\"dir-ltr\" dir=\"ltr\">").append(Exchange.escape(t.text()));
        if (!t.picture().isEmpty()) {
            b.append(" <a href=\"https://twitter.com/").append(Exchange.escape(t.account())).append("/status/")
                    .append(t.statusId()).append("/photo/1\" class=\"twitter_external_link tco-link\">pic.twitter.com/")
                    .append(Long.toString(Long.parseLong(t.statusId()) % 3656158440062976L, 36)).append("</a>");
        }
        return b.append("</div>").toString();
    }

    /** Twitter's timeline time: now, 45s, 5m, 3h, then "Dec 9" within the year, else "9 Dec 25". */
    static String tweetTime(long created, long now) {
        long seconds = (now - created) / 1000;
        if (seconds < 1) {
            return "now";
        }
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds < 3600) {
            return (seconds / 60) + "m";
        }
        if (seconds < 86400) {
            return (seconds / 3600) + "h";
        }
        ZonedDateTime c = ZonedDateTime.ofInstant(Instant.ofEpochMilli(created), ZoneOffset.UTC);
        ZonedDateTime n = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC);
        String pattern = c.getYear() == n.getYear() ? "MMM d" : "d MMM yy";
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(c);
    }
}
