/*
 * Builds a ConfigLoader for AppConfig over a YAML file under target/example, prints the loaded
 * values, raises the database pool size by one and calls dump, then prints the file text. The
 * change reaches disk because dump runs on the same loader whose load returned the edited config.
 */
package example;

import com.quameria.config.ConfigLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Loads target/example/example.yml (seeded from the bundled example.yml on the first run),
 * changes one value, dumps it and prints the file.
 */
public class ExampleApp {

    public enum Mode { DEBUG, RELEASE }

    public static class Database {
        public String url;
        public int poolSize;
    }

    public static class AppConfig {
        public String appName;
        public Mode mode;
        public Database database;
        public List<String> admins;
    }

    public static void main(String[] args) throws Exception {
        String path = "target/example/example.yml";
        ConfigLoader<AppConfig> loader = new ConfigLoader<>("example.yml", path, AppConfig.class);
        AppConfig config = loader.load();
        System.out.println("app name:  " + config.appName);
        System.out.println("mode:      " + config.mode);
        System.out.println("database:  " + config.database.url + " (pool " + config.database.poolSize + ")");
        System.out.println("admins:    " + config.admins);

        // The file already on disk is kept on later runs, so each run raises the stored pool size
        // by one, e.g. 10 becomes 11.
        config.database.poolSize++;
        loader.dump();
        System.out.println("--- " + path + " after dump ---");
        System.out.print(Files.readString(Path.of(path)));
    }
}
