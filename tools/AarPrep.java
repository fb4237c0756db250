// Build step for an Android app under Maven without Gradle (run by exec-maven-plugin at generate-sources):
// unpacks the AARs' classes, merges their manifests into the app's, links all resources with Debian's aapt into
// one resource APK, writes and compiles R classes, and writes Robolectric's test_config.properties.
// Usage: java tools/AarPrep.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AarPrep {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String APP_PACKAGE = "com.fenbevan.partner";
    static final int L_STAR = 0x01010647;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path work = target.resolve("aar");
        Path stamp = work.resolve("done.stamp");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        // Work is skipped only when the stamp exists, the app's R class has been compiled, and
        // every file and folder under the resource tree, the app manifest and pom.xml is older
        // than the stamp; in that case nothing below runs.
        if (Files.exists(stamp) && Files.exists(classes.resolve("com/fenbevan/partner/R.class"))
                && newest(res, manifest, base.resolve("pom.xml")) < Files.getLastModifiedTime(stamp).toMillis()) {
            System.out.println("AarPrep: up to date");
            return;
        }
        // Each list file holds AAR paths joined by the platform path separator; a missing list
        // file gives an empty list.
        List<Path> compileAars = aarList(target.resolve("aar-compile.txt"));
        List<Path> testAars = aarList(target.resolve("aar-test.txt"));
        // An AAR on both lists stays only in the compile list, so its classes are unpacked once,
        // into target/classes.
        testAars.removeAll(compileAars);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        for (Path aar : compileAars) extractClasses(aar, classes);
        for (Path aar : testAars) extractClasses(aar, testClasses);

        // Library resources and R.txt, fixed for aapt 1.
        List<Path> resDirs = new ArrayList<>();
        // Keyed by library package in sorted order, so each package gets one R class; AARs sharing
        // a package add their rows to the same list.
        Map<String, List<String[]>> libSymbols = new TreeMap<>();
        Path libRes = work.resolve("res");
        // The folder is cleared first so resources from an AAR no longer on the list do not reach
        // aapt; each AAR gets a folder named by its position, which is kept only if it held
        // resources.
        deleteTree(libRes);
        int n = 0;
        for (Path aar : compileAars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = manifestPackage(zip);
                Path dir = libRes.resolve(String.valueOf(n++));
                boolean any = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    // The leading "res/" is cut off, so res/values/values.xml lands at
                    // <n>/values/values.xml.
                    Path out = dir.resolve(e.getName().substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        data = fixValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, data);
                    any = true;
                }
                if (any) resDirs.add(dir);
                ZipEntry rtxt = zip.getEntry("R.txt");
                // The app's own package is left out because its R class is written later from the
                // whole table; AARs without a manifest package or R.txt add no library R class.
                if (pkg != null && rtxt != null && !pkg.equals(APP_PACKAGE)) {
                    List<String[]> rows = libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>());
                    for (String line : new String(zip.getInputStream(rtxt).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        String[] p = line.trim().split(" ");
                        // An R.txt row such as "int string app_name 0x7f0e0001" keeps only its
                        // type and name, ["string", "app_name"]; the ids come from aapt's table
                        // later, not from the library.
                        if (p.length >= 3) rows.add(new String[]{p[1], p[2]});
                    }
                }
            }
        }

        Path merged = work.resolve("AndroidManifest.xml");
        mergeManifest(manifest, compileAars, merged);

        Path apk = work.resolve("resources.ap_");
        Path gen = work.resolve("gen"), symbols = work.resolve("symbols");
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m with -J writes R.java under package folders, and --output-text-symbols writes the
        // R.txt that is read below; --auto-add-overlay lets later -S folders add names that the
        // app's resources do not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M", merged.toString(),
                "-I", frameworkRes, "-F", apk.toString(), "-m", "-J", gen.toString(),
                "--output-text-symbols", symbols.toString(), "-S", res.toString()));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's own messages; any nonzero exit stops the build before a stamp is
        // written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // One symbol table from aapt, with android:lStar put back into ColorStateListItem.
        Map<String, String> table = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // The split limit of 4 keeps the spaces inside an array value, so "int[] styleable Foo
            // { 0x1, 0x2 }" becomes key "styleable Foo" with value "int[] { 0x1, 0x2 }".
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) table.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
        }
        restoreLStar(table);
        Path rsrc = work.resolve("rsrc");
        deleteTree(rsrc);
        List<File> sources = new ArrayList<>();
        // The app's R gets every symbol as final constants; each library R gets only its own
        // symbols, non-final.
        sources.add(writeR(rsrc, APP_PACKAGE, table, null, true));
        for (Map.Entry<String, List<String[]>> lib : libSymbols.entrySet()) {
            sources.add(writeR(rsrc, lib.getKey(), table, lib.getValue(), false));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // All R sources compile together into target/classes, next to the unpacked library
            // classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn"), null,
                    fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("R compilation failed");
        }

        // Robolectric reads this file from the test classpath to find the merged manifest, the
        // resource APK and the package of R.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
        // The stamp is written only after every step above has succeeded; its modification time is
        // what the check at the top compares against.
        Files.writeString(stamp, "ok");
        System.out.println("AarPrep: " + compileAars.size() + " AARs, " + libSymbols.size() + " library R classes");
    }

    /**
     * Returns the latest modification time of any file or folder under the given paths, or 0 if
     * none exist; a path that is a plain file counts as itself.
     */
    static long newest(Path... paths) throws IOException {
        long max = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (var s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) max = Math.max(max, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return max;
    }

    static List<Path> aarList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s));
        return out;
    }

    static void extractClasses(Path aar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().startsWith("META-INF/MANIFEST")) continue;
                            Path out = dest.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the package attribute with a regular expression over the manifest text; it gives null
     * when the AAR has no manifest or no package attribute.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) return null;
        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
        return matcher.find() ? matcher.group(1) : null;
    }

    // aapt 1 knows neither <id name=.../> nor android:lStar (API 31).
    static String fixValues(String xml) {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, a form aapt 1
        // accepts.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Dropping this declaration leaves ColorStateListItem without the attribute in aapt's
        // table; restoreLStar puts it back.
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return xml;
    }

    /**
     * Library permissions are added once each before <application>; a library component whose tag
     * and android:name are new is appended, and one the app already has receives the library's
     * child elements. Other top-level library tags are not copied.
     */
    static void mergeManifest(Path appManifest, List<Path> aars, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc = b.parse(appManifest.toFile());
        Element root = doc.getDocumentElement();
        // Only the first <application> element of the app manifest takes part in the merge.
        Element app = (Element) root.getElementsByTagName("application").item(0);
        Map<String, Element> byName = new HashMap<>();
        for (Element e : children(app)) byName.put(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"), e);
        Set<String> topNames = new HashSet<>();
        for (Element e : children(root)) topNames.add(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry m = zip.getEntry("AndroidManifest.xml");
                if (m == null) continue;
                String text = new String(zip.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8)
                        .replace("${applicationId}", APP_PACKAGE);
                Element lib = b.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                for (Element e : children(lib)) {
                    String tag = e.getTagName();
                    if (tag.equals("uses-permission") || tag.equals("permission")) {
                        String key = tag + "|" + e.getAttributeNS(ANDROID_NS, "name");
                        if (topNames.add(key)) root.insertBefore(clean(doc.importNode(e, true)), app);
                    } else if (tag.equals("application")) {
                        for (Element c : children(e)) {
                            String key = c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name");
                            Element have = byName.get(key);
                            if (have == null) {
                                Element copy = (Element) clean(doc.importNode(c, true));
                                // The check reads the original element, because clean has already
                                // stripped tools:node from the copy. A removed component is not
                                // recorded in byName, so a later AAR can still add it.
                                if ("remove".equals(c.getAttribute("tools:node"))) continue;
                                app.appendChild(copy);
                                byName.put(key, copy);
                            } else {
                                for (Element sub : children(c)) have.appendChild(clean(doc.importNode(sub, true)));
                            }
                        }
                    }
                }
            }
        }
        Files.createDirectories(out.getParent());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    /**
     * Only element children are returned; text, comments and other nodes are left out.
     */
    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) out.add((Element) c);
        return out;
    }

    // Drops tools:* attributes, which mean nothing to aapt.
    static Node clean(Node n) {
        if (n instanceof Element) {
            Element e = (Element) n;
            NamedNodeMap attrs = e.getAttributes();
            // Attributes are walked backwards because removing one shifts the indices of the live
            // NamedNodeMap.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) attrs.item(i);
                if (a.getName().startsWith("tools:") || a.getName().equals("xmlns:tools")) e.removeAttributeNode(a);
            }
            for (Element c : children(e)) clean(c);
        }
        return n;
    }

    /**
     * The int array of ColorStateListItem gets the lStar id inserted in ascending unsigned order,
     * and every ColorStateListItem_ index is renumbered to match. For example, old { 0x1, 0x3 }
     * with an inserted 0x2 becomes { 0x1, 0x2, 0x3 }: the entry that had index 1 (0x3) becomes 2,
     * and lStar gets index 1.
     */
    static void restoreLStar(Map<String, String> table) {
        String key = "styleable ColorStateListItem";
        String row = table.get(key);
        if (row == null) return;
        List<Integer> old = parseArray(row.substring(row.indexOf('{') + 1, row.indexOf('}')));
        // If the array already has the id, nothing is renumbered.
        if (old.contains(L_STAR)) return;
        List<Integer> now = new ArrayList<>(old);
        now.add(L_STAR);
        // Comparing as unsigned keeps ids of 0x80000000 and above after smaller ones, whereas an
        // int comparison would sort them first as negative numbers.
        now.sort(Comparator.comparingLong(Integer::toUnsignedLong));
        StringBuilder sb = new StringBuilder("int[] { ");
        for (int i = 0; i < now.size(); i++) sb.append(i == 0 ? "" : ", ").append(String.format("0x%08x", now.get(i)));
        table.put(key, sb.append(" }").toString());
        for (Map.Entry<String, String> e : table.entrySet()) {
            if (e.getKey().startsWith("styleable ColorStateListItem_")) {
                // Each value has the form "int 1", so the second word is the old index into old.
                int idx = Integer.parseInt(e.getValue().split(" ")[1]);
                e.setValue("int " + now.indexOf(old.get(idx)));
            }
        }
        table.put("styleable ColorStateListItem_android_lStar", "int " + now.indexOf(L_STAR));
    }

    /**
     * Parses "0x..." items as unsigned hex after their first two characters; blank items, as in an
     * empty "{ }", are skipped.
     */
    static List<Integer> parseArray(String s) {
        List<Integer> out = new ArrayList<>();
        for (String v : s.split(",")) if (!v.isBlank()) out.add(Integer.parseUnsignedInt(v.trim().substring(2), 16));
        return out;
    }

    // One R class: every symbol for the app; a library's own R.txt symbols (present in the table) otherwise.
    static File writeR(Path dir, String pkg, Map<String, String> table, List<String[]> wanted, boolean isFinal) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        Iterable<String> keys = table.keySet();
        if (wanted != null) {
            List<String> k = new ArrayList<>();
            for (String[] w : wanted) k.add(w[0] + " " + w[1]);
            if (k.contains("styleable ColorStateListItem")) k.add("styleable ColorStateListItem_android_lStar");
            keys = new LinkedHashSet<>(k);
        }
        for (String key : keys) {
            String value = table.get(key);
            // Names that a library lists but the aapt table lacks are skipped, so a library R
            // holds only ids that aapt assigned.
            if (value == null) continue;
            String[] tn = key.split(" ", 2);
            String[] tv = value.split(" ", 2);
            String javaType = tv[0].equals("int[]") ? "int[]" : "int";
            // An array value "int[] { 0x1, 0x2 }" is written as the initializer "{ 0x1, 0x2 }"; a
            // plain int keeps its hex literal.
            String v = javaType.equals("int[]") ? "{ " + tv[1].replaceAll("[{}]", "").trim() + " }" : tv[1];
            byType.computeIfAbsent(tn[0], t -> new ArrayList<>())
                    .add("    public static " + (isFinal ? "final " : "") + javaType + " " + tn[1] + " = " + v + ";");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            // The LinkedHashSet drops a field line that appears twice, as when a library's R.txt
            // lists a symbol twice, and keeps the first-seen order.
            for (String line : new LinkedHashSet<>(t.getValue())) sb.append("  ").append(line).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
        return file.toFile();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse path order deletes children before their folders; a missing path is left
            // alone.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
