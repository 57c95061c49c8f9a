package hospitalcloud;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Part of the platform stand-in: starts the replacement with every part's handlers, over the data
 * seeded from stubs/platform/data/.
 */
public class Cloud {
    public static final File DATA = new File("stubs/platform/data");

    /** A started replacement on a free loopback port, with fresh state from the data files. */
    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer();
        // each part of the platform registers its handlers here, one line a part
        IdentityZip.install(server);
        Terms.install(server);
        Upgrade.install(server);
        Hospitals.install(server);
        Members.install(server);
        Login.install(server);
        Subscriptions.install(server);
        Visits.install(server);
        AlarmClocks.install(server);
        Registration.install(server);
        PasswordReset.install(server);
        Health.install(server);
        Consultations.install(server);
        SiteFiles.install(server);
        Profiles.install(server);
        Messages.install(server);
        SitePages.install(server);
        return server.start();
    }

    /** A data file, parsed from JSON (a JSONObject or JSONArray). */
    public static Object data(String name) throws IOException {
        return JSON.parse(new String(Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8"));
    }
}
