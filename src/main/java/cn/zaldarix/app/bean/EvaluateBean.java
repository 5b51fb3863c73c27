/*
 * Holds one tag's text and the trip level it belongs to.
 */
package cn.zaldarix.app.bean;

/** One evaluation tag from the server: level 0 for a good trip, 1 for a poor one. */
public class EvaluateBean {
    public String content;
    public int level;
}
