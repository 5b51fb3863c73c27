/*
 * Read-only holder for one rating tag's text and integer level.
 */
package cn.zaldarix.app.activity.http;

public class EvaluateItem {
    private String content;

    private int level;

    public String getContent() {
        return content;
    }

    public int getLevel() {
        return level;
    }
}
