package unnamed;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stand-in for the services config loader: the app's services config (client/project_id,
 * client/app_id, client/package_name, region) is the JSON file FILE_NAME in the app's files
 * folder, where the host writes it. A missing or unreadable file gives an empty config.
 */
public final class ServicesConfigLoader {
    public static final String FILE_NAME = "services_config.json";

    public static ServicesConfig load(Context context) {
        try {
            File file = new File(context.getFilesDir(), FILE_NAME);
            return new ServicesConfig(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
        } catch (Exception e) {
            return new ServicesConfig(new JSONObject());
        }
    }
}
