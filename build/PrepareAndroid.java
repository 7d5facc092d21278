/*
 * Each AAR is unpacked once into its own folder, and a .done stamp marks that folder as finished.
 * Its jars are merged into the shared classes folder and its res tree is rewritten in place. Only
 * after every library is ready does one aapt run compile them, because aapt reads the rewritten
 * files. The merged R.txt from that run fills the ids and arrays maps that writeLibraryR then
 * turns into one R class per library package. The config is written last, pointing at the manifest
 * and at the resource apk that aapt produced.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by maven-antrun-plugin): unpacks the AARs that target/aars holds, puts their classes into
 * target/classes, makes their resources readable by Debian's aapt1, runs aapt over the app's and the libraries'
 * resources (R.java, R.txt and the resource apk), writes each library's R class with the ids aapt assigned, and
 * writes the test_config.properties that Robolectric reads.
 * Usage: java build/PrepareAndroid.java target-dir framework-res.apk
 */
public class PrepareAndroid {
    /**
     * Attribute id that fixLibraryRes removes from library resources, so aapt never puts it into a
     * styleable array. writeLibraryR puts it back into each array whose library R.txt lists it.
     */
    static final int LSTAR = 0x01010647;
    /**
     * aapt writes this package's R class itself, so the package is pre-seeded into done to keep
     * writeLibraryR from writing a second one.
     */
    static final String APP_PACKAGE = "com.welvofen.privirel";

    public static void main(String[] args) throws Exception {
        // Absolute, so the paths given to aapt and written into the properties file do not depend
        // on the working directory.
        Path target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path aarDir = target.resolve("aars");
        Path unpacked = target.resolve("aar");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(aarDir)) {
            try (Stream<Path> s = Files.list(aarDir)) {
                // Sorting fixes the order in which libraries are unpacked and passed to aapt as
                // -S, and so the order of the done check. Files without the .aar extension are
                // ignored.
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        List<Path> libs = new ArrayList<>();
        for (Path aar : aars) {
            // The folder is named after the file without its extension: for example, foo-1.2.aar
            // unpacks to aar/foo-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            Path stamp = dir.resolve(".done");
            // The stamp is written after everything else, so a run that failed partway redoes that
            // AAR. A stamped folder is reused as it is but is still added to libs.
            if (!Files.exists(stamp)) {
                // A null filter keeps every entry, so R.txt, AndroidManifest.xml and res are all
                // extracted.
                unzip(aar, dir, null);
                Path jar = dir.resolve("classes.jar");
                // All jars share one classes folder, and REPLACE_EXISTING means a class in a later
                // jar overwrites the same class from an earlier one.
                if (Files.exists(jar)) unzip(jar, classes, PrepareAndroid::keepClassEntry);
                Path libsDir = dir.resolve("libs");
                if (Files.isDirectory(libsDir)) {
                    try (Stream<Path> s = Files.list(libsDir)) {
                        for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                            unzip(j, classes, PrepareAndroid::keepClassEntry);
                        }
                    }
                }
                // The rewrites edit the extracted files in place, so they run only on first
                // unpack. The stamp then marks the rewritten state.
                if (Files.isDirectory(dir.resolve("res"))) fixLibraryRes(dir.resolve("res"));
                Files.write(stamp, new byte[0]);
            }
            libs.add(dir);
        }

        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // The app's manifest and res come first. The framework apk given as the second argument is
        // included with -I.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            // A res tree with no regular file at any depth is left out. This includes one emptied
            // when fixLibraryRes deleted all its high-API folders.
            if (Files.isDirectory(res) && hasFiles(res)) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            cmd.add("-A");
            cmd.add("src/main/assets");
        }
        // -m puts R.java into package folders under gen. The merged R.txt is written to symbols,
        // and -F writes the resource apk that the config names.
        cmd.addAll(Arrays.asList("-m", "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("privirel.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before readSymbols can read a stale R.txt.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        Map<String, List<Integer>> arrays = new HashMap<>();
        // After this call, ids maps type/name to the merged value text, and arrays maps each
        // styleable array name to its merged attribute ids.
        readSymbols(symbols.resolve("R.txt"), ids, arrays);
        Set<String> done = new HashSet<>(Collections.singleton(APP_PACKAGE));
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            Path manifest = lib.resolve("AndroidManifest.xml");
            // A library with a missing or empty R.txt, or with no manifest, gets no R class.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
            // Libraries are skipped if the manifest has no package attribute or the package is
            // already in done. So two AARs that declare one package produce a single R class,
            // written for the first in sorted order.
            if (!m.find() || !done.add(m.group(1))) continue;
            writeLibraryR(m.group(1), rtxt, ids, arrays, gen);
        }

        // Placed under test-classes at com/android/tools/test_config.properties, so the test
        // classpath carries it.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath(),
                "android_resource_apk=" + target.resolve("privirel.ap_"),
                "android_custom_package=" + APP_PACKAGE), StandardCharsets.UTF_8);
    }

    static boolean keepClassEntry(String name) {
        // Drops META-INF/MANIFEST.MF and top-level signature files because every jar shares one
        // classes folder. For example, META-INF/CERT.RSA is skipped, but META-INF/sub/X.RSA is
        // kept.
        return !(name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)"));
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // True as soon as a regular file is found at any depth. A tree holding only empty
            // folders gives false.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unzip(Path zip, Path to, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // The filter sees the entry name as stored in the archive, before it is resolved
                // against the destination.
                if (e.isDirectory() || (keep != null && !keep.test(e.getName()))) continue;
                Path out = to.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the destination, such as ../x, is skipped
                // without notice.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // ZipInputStream ends the stream at the current entry's end, so only that entry's
                // bytes are copied.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /** The rewrites that let aapt1 (API 29) read library resources, each keeping the runtime meaning. */
    static void fixLibraryRes(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.collect(Collectors.toList());
        }
        // Matches an API qualifier anywhere in a folder name. For example, values-v31 yields 31
        // and is deleted, while values-v21-land yields 21 and stays.
        Pattern api = Pattern.compile("-v(\\d+)(-|$)");
        for (Path d : dirs) {
            Matcher m = api.matcher(d.getFileName().toString());
            if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
        }
        // Macros from all files are collected before any file is rewritten, so a reference
        // resolves even when its macro is declared in another file.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Pattern androidAttrs = Pattern.compile("<attr [^>]*name=\"android:[^>]*>");
        // The body must contain no tag. Trailing whitespace is captured too, so removing a macro
        // leaves no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String s = read(f);
            String o = s;
            // The values rewrites apply only to files whose parent folder starts with values.
            // Every other file gets the reference rewrites instead.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                s = macro.matcher(s).replaceAll("");
                // Both the self-closing form and the empty open/close form of an id become an item
                // of type id.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Strips format from any attr tag naming an android: attribute; quoteReplacement
                // keeps any $ or backslash in the tag literal. For example, <attr
                // name="android:textColor" format="color"/> keeps only its name.
                s = androidAttrs.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                        m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                // The lStar declaration goes entirely. writeLibraryR later restores LSTAR in the
                // arrays that list it.
                s = s.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
                // A percentage dimen such as 50% becomes a fraction item with the same name and
                // value.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                        "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
            } else {
                // Turns every @id reference in a quoted value into a declaration, so an id used
                // but declared nowhere still gets a value.
                s = s.replaceAll("\"@id/", "\"@+id/");
                s = s.replaceAll("android:lStar=\"[^\"]*\"", "");
            }
            // A reference is replaced only when it is the whole attribute value or the whole
            // element text. Macro bodies that name other macros are not expanded again.
            for (Map.Entry<String, String> e : macros.entrySet()) {
                s = s.replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
                s = s.replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            }
            // Files are written back only when a rewrite changed them.
            if (!s.equals(o)) Files.write(f, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order visits children before their parent, so each folder is empty by
            // the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void readSymbols(Path rtxt, Map<String, String> ids, Map<String, List<Integer>> arrays) throws IOException {
        for (String line : Files.readAllLines(rtxt)) {
            // R.txt lines read as kind, type, name, value. The limit of 4 keeps an array body such
            // as { 0x1, 0x2 } whole in t[3].
            String[] t = line.split(" ", 4);
            if (t.length < 4) continue;
            if (t[0].equals("int[]")) {
                List<Integer> values = new ArrayList<>();
                // Braces and whitespace are removed and each item is decoded, so { 0x01010000,
                // 0x7f010001 } gives two ints. An empty body gives an empty list.
                String body = t[3].replaceAll("[{}\\s]", "");
                for (String v : body.split(",")) if (!v.isEmpty()) values.add(Integer.decode(v));
                arrays.put(t[2], values);
            } else {
                // Scalars are stored as text under type/name, for example id/title. Styleable
                // indexes land here too, as styleable/Foo_bar mapped to a decimal index.
                ids.put(t[1] + "/" + t[2], t[3]);
            }
        }
    }

    /** A library's R class, as its R.txt names it, with the ids of the final resource table. */
    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> ids, Map<String, List<Integer>> arrays, Path gen)
            throws IOException {
        // TreeMap emits the nested classes sorted by type name, for example attr, id, styleable.
        Map<String, StringBuilder> types = new TreeMap<>();
        // Index lines use the array read most recently, so each array must come before its index
        // lines in R.txt.
        List<Integer> current = Collections.emptyList();
        List<Integer> currentApp = Collections.emptyList();
        for (String line : Files.readAllLines(rtxt)) {
            String[] t = line.split(" ", 4);
            if (t.length < 4) continue;
            StringBuilder b = types.computeIfAbsent(t[1], k -> new StringBuilder());
            if (t[0].equals("int[]")) {
                // currentApp is the merged array, and current is this library's copy. Example:
                // merged {0x0101001f, 0x7f010002} plus LSTAR, sorted unsigned, gives {0x0101001f,
                // LSTAR, 0x7f010002}.
                currentApp = arrays.getOrDefault(t[2], Collections.emptyList());
                current = new ArrayList<>(currentApp);
                if (t[3].matches(".*0x0?1010647\\b.*") && !current.contains(LSTAR)) {
                    current.add(LSTAR);
                    current.sort(Integer::compareUnsigned);
                }
                // Array values come from the merged table, not from the library's own R.txt.
                b.append("    public static int[] ").append(t[2]).append(" = { ")
                        .append(current.stream().map(v -> String.format("0x%08x", v)).collect(Collectors.joining(", ")))
                        .append(" };\n");
                continue;
            }
            String value;
            if (t[1].equals("styleable")) {
                String appIndex = ids.get("styleable/" + t[2]);
                // Indexes are recomputed because inserting LSTAR shifts later entries. In the
                // example above, LSTAR gets index 1 and the attribute at merged index 1 moves to
                // 2.
                if (t[2].endsWith("_android_lStar")) {
                    value = String.valueOf(current.indexOf(LSTAR));
                } else if (appIndex != null && Integer.parseInt(appIndex) < currentApp.size()) {
                    value = String.valueOf(current.indexOf(currentApp.get(Integer.parseInt(appIndex))));
                } else {
                    // An index name unknown to the merged table gets 0. A merged index outside the
                    // merged array is kept as written.
                    value = appIndex == null ? "0" : appIndex;
                }
            } else {
                // Every other resource takes its merged id, or 0 when the merged table has no such
                // entry.
                value = ids.getOrDefault(t[1] + "/" + t[2], "0");
            }
            b.append("    public static int ").append(t[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet()) {
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        }
        src.append("}\n");
        // Written under gen in the package's folders, next to the R.java that aapt wrote with -m.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, src.toString().getBytes(StandardCharsets.UTF_8));
    }
}
