/*
 * An immutable event: changed is fixed when the event is built, and subscribers only read it.
 */
package cn.zaldarix.app.bean;

/** Posted on EventBus when the head image changed, so every screen shows the new one. */
public class ShowNewHeadEvent {
    public final boolean changed;

    public ShowNewHeadEvent(boolean changed) {
        this.changed = changed;
    }
}
