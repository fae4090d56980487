// Stand-in for the platform API (kd.bos): user interface language.
package kd.bos.lang;

public enum Lang {
    zh_CN("zh_CN");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }
}
