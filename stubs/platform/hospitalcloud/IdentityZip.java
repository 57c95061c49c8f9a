package hospitalcloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the platform stand-in: the downloads of each hospital's site. A hospital whose
 * MobileSiteUrl is [base]/[site] keeps its files in stubs/platform/data/sites/[site]/:
 * [site]/Downloads/IdentityZip.zip is a zip of that folder's AppSettings/ and Icons/ files (the
 * hospital's identity zip), and [site]/Downloads/Icons/[name] is one of its icons.
 */
public class IdentityZip {

    public static void install(PlatformServer server) {
        install(server, new File(Cloud.DATA, "sites"));
    }

    /** The same, over the sites in another folder. */
    public static void install(PlatformServer server, File sites) {
        File[] dirs = sites.listFiles(File::isDirectory);
        if (dirs == null) {
            return;
        }
        for (File site : dirs) {
            String downloads = "/" + site.getName() + "/Downloads/";
            server.page(downloads, exchange -> {
                String name = exchange.getRequestURI().getPath().substring(downloads.length());
                if (name.equals("IdentityZip.zip")) {
                    return zip(site);
                }
                File icon = new File(new File(site, "Icons"), new File(name).getName());
                return name.startsWith("Icons/") && icon.isFile() ? Files.readAllBytes(icon.toPath()) : null;
            });
        }
    }

    /** The zip of the site's AppSettings/ and Icons/ files, or null (404) when it has none. */
    private static byte[] zip(File site) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        int entries = 0;
        for (String dir : new String[]{"AppSettings", "Icons"}) {
            File[] files = new File(site, dir).listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                out.putNextEntry(new ZipEntry(dir + "/" + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
                entries++;
            }
        }
        if (entries == 0) {
            return null;
        }
        out.close();
        return bytes.toByteArray();
    }
}
