package kr.co.teldero.kpopidol.BLACKPINK;

import android.graphics.drawable.Drawable;

/**
 * A news card or a tweet. For a tweet the summary holds its time and imageUrl the page of its
 * picture (null without one); image caches the picture once loaded.
 */
public class NewsItem {
    private String title;
    private String summary;
    private String source;
    private String link;
    private String imageUrl;
    private Drawable image;

    public NewsItem(String title, String summary, String source, String link, String imageUrl) {
        this.title = title;
        this.summary = summary;
        this.source = source;
        this.link = link;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getSource() {
        return source;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
