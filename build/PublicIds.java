/*
 * Pins each resource found under a res directory to the numeric id that a generated R.java assigns
 * it. main parses R.java into type-to-name-to-id maps with readR, then walks every res
 * subdirectory. For each resource it finds, main calls add, which looks the name up in those maps
 * and records matches in one sorted map shared across the whole walk. Names that R.java lacks are
 * reported on stderr and left out. All R.id names are then written as id items, and finally every
 * collected entry becomes a public declaration.
 */
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step: gives every resource that res/ defines the id it has in R.java.
 * Usage: java build/PublicIds.java R.java resDir. Writes resDir/values/public.xml
 * (aapt's public declarations) and resDir/values/ids_r.xml (R.java's ids).
 */
public class PublicIds {

    public static void main(String[] args) throws Exception {
        // args[0] is the R.java path; its whole text is decoded as UTF-8 before any matching.
        Map<String, Map<String, Integer>> r = readR(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8));
        File res = new File(args[1]);
        // TreeMap orders types alphabetically, and add creates TreeMap name maps, so public.xml
        // comes out sorted by type and then by name whatever order listFiles returns.
        Map<String, Map<String, Integer>> defined = new TreeMap<String, Map<String, Integer>>();
        for (File dir : res.listFiles()) {
            // Qualifiers after the first dash are dropped, so drawable-hdpi and drawable-xhdpi
            // both count as type drawable, and a name present in each is recorded once.
            String type = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                if (type.equals("values")) {
                    readValues(f, r, defined);
                } else {
                    // Strips the last extension plus a preceding .9 of nine-patch images: bg.9.png
                    // becomes bg, icon.png becomes icon.
                    String name = f.getName().replaceAll("(\\.9)?\\.[^.]+$", "");
                    add(type, name, r, defined);
                }
            }
        }
        // mkdirs creates values when res had none, so both writers below can open their files.
        File values = new File(res, "values");
        values.mkdirs();
        try (PrintWriter ids = new PrintWriter(new File(values, "ids_r.xml"), "UTF-8")) {
            ids.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
            // Every R.id name is both declared as an id item and pinned, because ids written
            // inside layouts are not reached by the directory walk above.
            for (String name : r.get("id").keySet()) {
                ids.println("    <item type=\"id\" name=\"" + name + "\"/>");
                add("id", name, r, defined);
            }
            ids.println("</resources>");
        }
        try (PrintWriter out = new PrintWriter(new File(values, "public.xml"), "UTF-8")) {
            out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
            for (Map.Entry<String, Map<String, Integer>> type : defined.entrySet()) {
                for (Map.Entry<String, Integer> e : type.getValue().entrySet()) {
                    // Ids are printed as unpadded lowercase hex, e.g. 2131034112 becomes
                    // 0x7f050000.
                    out.println("    <public type=\"" + type.getKey() + "\" name=\"" + e.getKey() + "\" id=\"0x"
                            + Integer.toHexString(e.getValue()) + "\"/>");
                }
            }
            out.println("</resources>");
        }
    }

    /** R.java's ids by type and name, the constants and those its static blocks assign. */
    static Map<String, Map<String, Integer>> readR(String src) {
        Map<String, Map<String, Integer>> r = new LinkedHashMap<String, Map<String, Integer>>();
        // Group 1 catches each class header, which starts a new type; groups 2 and 3 catch a name
        // followed by " = ", a run of decimal digits and a semicolon, whether in a field
        // declaration or a static block. A digit run beyond int range makes Integer.valueOf throw
        // NumberFormatException.
        Matcher m = Pattern.compile("class (\\w+) \\{|(\\w+) = (\\d+);").matcher(src);
        // Assignments matched before the first class header have no map to go into and are
        // skipped.
        Map<String, Integer> current = null;
        while (m.find()) {
            if (m.group(1) != null) {
                // A repeated class name replaces the map built for the earlier one.
                current = new TreeMap<String, Integer>();
                r.put(m.group(1), current);
            } else if (current != null) {
                current.put(m.group(2), Integer.valueOf(m.group(3)));
            }
        }
        return r;
    }

    static void readValues(File f, Map<String, Map<String, Integer>> r, Map<String, Map<String, Integer>> defined)
            throws Exception {
        // Only direct children of the root element are examined, so nested elements such as the
        // items of a style are not taken as resources.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement()
                .getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            // Each attr inside a declare-styleable is pinned as type attr; the styleable element
            // itself is not added.
            if (tag.equals("declare-styleable")) {
                NodeList attrs = e.getElementsByTagName("attr");
                for (int j = 0; j < attrs.getLength(); j++) {
                    add("attr", ((Element) attrs.item(j)).getAttribute("name"), r, defined);
                }
                continue;
            }
            // An item element takes its type attribute; string-array, integer-array and array all
            // map to array; any other tag, such as string or color, is its own type.
            String type = tag.equals("item") ? e.getAttribute("type") : tag.endsWith("array") ? "array" : tag;
            add(type, e.getAttribute("name"), r, defined);
        }
    }

    static void add(String type, String name, Map<String, Map<String, Integer>> r,
            Map<String, Map<String, Integer>> defined) {
        Map<String, Integer> ids = r.get(type);
        // R.java field names have dots replaced by underscores, so style Theme.App is looked up as
        // Theme_App, while the dotted name is what gets stored.
        Integer id = ids == null ? null : ids.get(name.replace('.', '_'));
        // Unknown type and unknown name both end here, with a warning and nothing recorded.
        if (id == null) {
            System.err.println("PublicIds: " + type + "/" + name + " is not in R.java");
            return;
        }
        Map<String, Integer> names = defined.get(type);
        if (names == null) {
            names = new TreeMap<String, Integer>();
            defined.put(type, names);
        }
        // The same type and name defined again, e.g. in another values directory, overwrites the
        // entry with the same id, so duplicates collapse into one.
        names.put(name, id);
    }
}
