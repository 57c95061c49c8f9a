package hospitalcloud;

import java.io.File;
import java.nio.file.Files;

/** Part of the platform stand-in: the cloud's terms-of-use page that registration links to. */
public class Terms {

    static void install(PlatformServer server) {
        server.page("/Home/UseTerms", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            return Files.readAllBytes(new File(Cloud.DATA, "UseTerms.html").toPath());
        });
    }
}
