/*
 * A lazily built singleton that maps code strings to the names in the account_types string array.
 * The LinkedHashMap keeps array order. The map is built once from the application context and
 * handed out as is, so every caller shares the same instance.
 */
package cn.zaldarix.app.tools;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.zaldarix.app.MyApplication;
import cn.zaldarix.app.R;

/** Names of the app's codes. */
public class DictUtil {
    private static DictUtil instance;
    private final Map<String, String> accountTypes = new LinkedHashMap<>();

    private DictUtil() {
        // code i is the i-th name; "0" stands for any code without a name
        String[] names = MyApplication.getAppContext().getResources().getStringArray(R.array.account_types);
        for (int i = 0; i < names.length; i++) {
            // Example: names [a, b, c] give the keys "0", "1" and "2".
            accountTypes.put(String.valueOf(i), names[i]);
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized DictUtil getInstance() {
        if (instance == null) {
            instance = new DictUtil();
        }
        return instance;
    }

    /** Refund account types by their code. */
    public Map<String, String> getAccountTypes() {
        return accountTypes;
    }
}
