package unnamed;

import org.json.JSONObject;

/**
 * Stand-in for the services config reader: getString("client/app_id") follows the path through
 * the JSON document and gives null where it is missing.
 */
public class ServicesConfig {
    private final JSONObject document;

    ServicesConfig(JSONObject document) {
        this.document = document;
    }

    public String getString(String path) {
        JSONObject node = document;
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1 && node != null; i++) {
            node = node.optJSONObject(names[i]);
        }
        String name = names[names.length - 1];
        return node == null || !node.has(name) ? null : node.optString(name);
    }
}
