/*
 * Holds one member record for display: the constructor keeps the profile texts in private fields
 * and the getters return them unchanged. Name, real name and info each come as a plain and an
 * English variant, so a caller can pick a language field by field.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * One group member as the chart server lists it, with Korean and English texts.
 */
public class ArtistItem {
    private String name;
    private String englishName;
    private String realName;
    private String englishRealName;
    /**
     * Birth date, height and weight stay plain strings; an empty value is kept as empty text,
     * which the home test expects as a blank after "Height :" and "Weight :".
     */
    private String birthDate;
    private String position;
    private String imageUrl;
    private String height;
    private String weight;
    private String info;
    private String englishInfo;

    /**
     * Values are stored as passed, null included, with no trimming or validation.
     */
    public ArtistItem(int id, String groupName, String name, String englishName, String realName, String englishRealName,
                      String birthDate, String position, String imageUrl, String genres, String height, String weight,
                      String info, String englishInfo) {
        this.name = name;
        this.englishName = englishName;
        this.realName = realName;
        this.englishRealName = englishRealName;
        this.birthDate = birthDate;
        this.position = position;
        this.imageUrl = imageUrl;
        this.height = height;
        this.weight = weight;
        this.info = info;
        this.englishInfo = englishInfo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getRealName() {
        return realName;
    }

    public String getEnglishRealName() {
        return englishRealName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getPosition() {
        return position;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getInfo() {
        return info;
    }

    public String getEnglishInfo() {
        return englishInfo;
    }
}
