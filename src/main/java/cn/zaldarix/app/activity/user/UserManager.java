/*
 * Caches the logged-in user. refresh reads the stored JSON once and parses it twice, into the user
 * bean and into the licence settings, and the getters hand out the last result. Until refresh
 * runs, they return empty beans.
 */
package cn.zaldarix.app.activity.user;

import android.content.Context;

import cn.zaldarix.app.bean.UserBean;
import feezu.wcz_lib.utils.JsonUtil;
import feezu.wcz_lib.utils.PrefsUtil;

/** The logged-in user, read from the prefs ("login_user", JSON) by refresh(). */
public class UserManager {
    public static final String KEY_LOGIN_USER = "login_user";
    private static UserManager instance;
    private Context context;
    private UserBean userInfo = new UserBean();
    private LicenseInfo licenseInfo = new LicenseInfo();

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager();
        }
        // Every call replaces the held context with the application context, so keeping the
        // singleton never holds on to an activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Reads the logged-in user again; without one, every switch is off. */
    public void refresh() {
        String json = PrefsUtil.getString(context, KEY_LOGIN_USER, "");
        UserBean user = JsonUtil.fromJson(json, UserBean.class);
        LicenseInfo license = JsonUtil.fromJson(json, LicenseInfo.class);
        // A null result from either parse is replaced by an empty bean, so callers never get null
        // and both switches read as "0".
        userInfo = user == null ? new UserBean() : user;
        licenseInfo = license == null ? new LicenseInfo() : license;
    }

    public UserBean getUserInfo() {
        return userInfo;
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /** The user's licence settings. */
    public static class LicenseInfo {
        public String driverLicense;

        /** "1" when the licence must carry the ID card's number; "0" when not set. */
        public String getDriverLicense() {
            return driverLicense == null ? "0" : driverLicense;
        }
    }
}
