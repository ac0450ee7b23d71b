package com.huawei.hms.push.plugin.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订阅记录: each subject id that asked for a token, with its state (0 pending, 1 token
 * delivered), and the sign of the last register id. Kept in SharedPreferences so it outlives the
 * process.
 */
public final class SubscriptionStore {
    private final SharedPreferences subjects;
    private final SharedPreferences registerSign;

    private SubscriptionStore(Context context) {
        subjects = context.getSharedPreferences("push_proxy_subjects", Context.MODE_PRIVATE);
        registerSign = context.getSharedPreferences("push_proxy_register_sign", Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new instance with no cache. All state lives in the two preference files,
     * so every instance sees the same data.
     */
    public static SubscriptionStore getInstance(Context context) {
        return new SubscriptionStore(context);
    }

    public void record(String subject, int state) {
        // commit() writes synchronously, so a getPendingSubjects() or containsKey() that follows
        // already sees the change.
        subjects.edit().putInt(subject, state).commit();
    }

    public boolean containsKey(String subject) {
        return subjects.contains(subject);
    }

    public void removeKey(String subject) {
        subjects.edit().remove(subject).commit();
    }

    public void clear() {
        subjects.edit().clear().commit();
        // This also empties the sign, so hasNoRegisterSign() is true afterwards.
        registerSign.edit().clear().commit();
    }

    /**
     * The subjects still waiting for a token, in a list the caller may change.
     */
    public List<String> getPendingSubjects() {
        List<String> pending = new ArrayList<>();
        for (Map.Entry<String, ?> entry : subjects.getAll().entrySet()) {
            // Only an Integer 0 counts. State 1 and any value stored as another type are left out.
            if (Integer.valueOf(0).equals(entry.getValue())) {
                pending.add(entry.getKey());
            }
        }
        return pending;
    }

    public String getRegisterSign() {
        // A missing sign reads as "", never null.
        return registerSign.getString("sign", "");
    }

    public void saveRegisterSign(String sign) {
        registerSign.edit().putString("sign", sign).commit();
    }

    /**
     * True when no register id sign is stored, so the vendor has given no token yet.
     */
    public boolean hasNoRegisterSign() {
        return TextUtils.isEmpty(getRegisterSign());
    }

    /**
     * Puts every subject back to pending, so the next swap applies for all of them.
     */
    public void resetAllToPending() {
        // One editor and one commit flip every subject together. Subjects never recorded stay
        // absent.
        SharedPreferences.Editor editor = subjects.edit();
        for (String subject : subjects.getAll().keySet()) {
            editor.putInt(subject, 0);
        }
        editor.commit();
    }
}
