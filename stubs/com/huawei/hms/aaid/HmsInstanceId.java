package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push SDK's instance id: the device's anonymous id (aaid), made once as a
 * random UUID and kept in SharedPreferences.
 */
public class HmsInstanceId {
    private final SharedPreferences preferences;

    private HmsInstanceId(Context context) {
        preferences = context.getSharedPreferences("aaid", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getId() {
        synchronized (HmsInstanceId.class) {
            String id = preferences.getString("aaid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("aaid", id).commit();
            }
            return id;
        }
    }
}
