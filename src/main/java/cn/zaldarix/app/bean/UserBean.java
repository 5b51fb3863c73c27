/*
 * Parsed from the stored login JSON. getFaceSwitch turns a missing switch into "0", so callers
 * need no null check.
 */
package cn.zaldarix.app.bean;

/** The logged-in user as kept in the prefs ("login_user"). */
public class UserBean {
    public String id;
    public String faceSwitch;
    public String headPic;

    /** "1" when registration checks the face; off when not set. */
    public String getFaceSwitch() {
        return faceSwitch == null ? "0" : faceSwitch;
    }
}
