package hospitalcloud;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the platform stand-in: the files that each hospital site serves at
 * [site]/files.ashx?file=[name], the name as the app builds it ("UploadImage\Member\x.png"). Parts
 * of the platform keep their files here (put).
 */
public class SiteFiles {
    private static final Map<PlatformServer, Map<String, byte[]>> ALL = new WeakHashMap<>();

    static void install(PlatformServer server) {
        Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
        synchronized (ALL) {
            ALL.put(server, files);
        }
        for (int i = 0; i < Hospitals.of(server).all().size(); i++) {
            server.page(Hospitals.site(Hospitals.of(server).all().getJSONObject(i)) + "/files.ashx", exchange -> {
                String query = exchange.getRequestURI().getQuery();
                return query == null || !query.startsWith("file=") ? null : files.get(query.substring(5));
            });
        }
    }

    /** Keeps a file, served from then on. */
    public static void put(PlatformServer server, String name, byte[] data) {
        synchronized (ALL) {
            ALL.get(server).put(name, data);
        }
    }

    /** A file kept, or null. */
    public static byte[] get(PlatformServer server, String name) {
        synchronized (ALL) {
            return ALL.get(server).get(name);
        }
    }
}
