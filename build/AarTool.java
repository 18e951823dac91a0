/*
 * Turns the AARs under target/aars into inputs that aapt v1 and javac can use, then runs one aapt
 * link. main reads the framework's attr names once with frameworkAttrs, then walks the AARs in
 * sorted order, one entry at a time. Jar entries go to unjar, and values XML goes through
 * rewriteValues, which may also write extra attr files into that AAR's res directory. Along the
 * way main collects the res directories and the packages of AARs with a non-empty R.txt. These
 * become the -S and --extra-packages arguments of one aapt call, and a non-zero exit aborts the
 * build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin in generate-sources): puts the AARs that
 * maven-dependency-plugin copied to target/aars on the classpath, and links resources.
 * <ol>
 * <li>each AAR's classes.jar and libs/*.jar are extracted into target/classes;</li>
 * <li>each AAR's res/ goes to target/aar-res/NAME, rewritten for aapt v1 (framework-res is API 29);</li>
 * <li>aapt links src/main/res with them into target/resources.ap_ and writes the libraries' R
 *     classes to target/generated-sources/aapt (the app's own R.java is the committed one).</li>
 * </ol>
 * Usage: java build/AarTool.java BASEDIR TARGET_SDK
 */
public class AarTool {
    /**
     * The same file is dumped by frameworkAttrs and passed to aapt as -I, so the attr set used for
     * renaming matches what aapt links against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * A res folder whose name ends in -vN with N above this is skipped, so values-v31 is dropped
     * while values-v29 and plain values are kept.
     */
    static final int MAX_API = 29;

    /**
     * args[0] is the project directory and args[1] the target SDK, which is passed to aapt
     * unchanged.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String targetSdk = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/aapt");
        // Clearing these removes resource trees and R classes left by AARs that are no longer
        // present; target/classes is kept, and extracted classes overwrite files at the same path.
        deleteTree(resRoot);
        deleteTree(gen);
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        // Computed once, because rewriteValues consults it for every values file of every AAR.
        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            ds.forEach(aars::add);
        }
        // Sorting fixes the order between runs: for a class file at the same path in two AARs, the
        // later AAR's copy is the one left.
        Collections.sort(aars);
        for (Path aar : aars) {
            // For example "lib-1.2.aar" becomes "lib-1.2", the directory under target/aar-res.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Entries named res/... are written to resRoot/name/res/..., so this is the same
            // directory, and rewriteValues also adds its extra attr files here.
            Path res = resRoot.resolve(name).resolve("res");
            boolean hasSymbols = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Matches the top-level classes.jar and any .jar under libs/, at any depth.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, classes);
                        }
                    } else if (n.startsWith("res/")) {
                        // The first path segment after "res/", e.g. "res/values-v21/values.xml"
                        // gives "values-v21".
                        String folder = n.substring(4, n.indexOf('/', 4));
                        Matcher v = Pattern.compile("-v(\\d+)$").matcher(folder);
                        // The regex only matches at the end of the folder name, so
                        // "drawable-night-v8" yields 8 and is kept.
                        if (v.find() && Integer.parseInt(v.group(1)) > MAX_API) continue;
                        Path out = resRoot.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only .xml files in values* folders are decoded as UTF-8 and rewritten;
                        // every other resource is copied byte for byte.
                        if (folder.startsWith("values") && n.endsWith(".xml")) {
                            data = rewriteValues(new String(data, StandardCharsets.UTF_8), frameworkAttrs, res)
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    } else if (n.equals("R.txt")) {
                        // A non-empty R.txt marks the library as one whose package needs an R
                        // class.
                        hasSymbols = zip.getInputStream(e).readAllBytes().length > 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        // Takes the first package="..." found in the raw manifest text; no XML
                        // parsing is done.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // The directory exists only if at least one resource survived the -vN filter, or
            // rewriteValues wrote an attr file there.
            if (Files.isDirectory(res)) resDirs.add(res);
            // Each package is added once, even if several AARs declare it.
            if (hasSymbols && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }

        // The app's own res comes first, and --auto-add-overlay lets resources found only in the
        // later -S directories be added to it.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--min-sdk-version", "24", "--target-sdk-version", targetSdk,
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        // For example, the packages [a.b, c.d] become "a.b:c.d", and aapt writes an R class for
        // each into the -J directory.
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output straight to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The committed R.java stays the app's only R.
        Files.deleteIfExists(gen.resolve("com/elbetro/app/R.java"));
    }

    /** The attr names that framework-res declares. */
    static Set<String> frameworkAttrs() throws Exception {
        // stderr is merged into stdout, so a single read drains both streams before waitFor.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // Any "android:attr/NAME" in the dump counts, and repeats collapse into the set.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) attrs.add(m.group(1));
        // The exit code is not checked; an empty dump leaves the set empty, so every android: attr
        // in a styleable is renamed.
        p.waitFor();
        return attrs;
    }

    /** aapt2-era values that aapt v1 rejects, rewritten. */
    static String rewriteValues(String xml, Set<String> frameworkAttrs, Path res) throws IOException {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Removes format from attrs named android:..., for either attribute order; for example,
        // <attr format="dimension" name="android:foo"/> becomes <attr name="android:foo"/>.
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        // (?s) lets .*? span lines, and the lazy match takes one styleable block at a time; text
        // between blocks is carried over by appendReplacement and appendTail.
        Matcher s = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (s.find()) {
            String block = s.group();
            // Kept per block: a second identical attr in the same styleable becomes an empty
            // string, but the same name in another block is kept.
            Set<String> seen = new HashSet<>();
            // Only self-closing attr tags match, so attrs with enum or flag children are neither
            // deduplicated nor renamed.
            Matcher a = Pattern.compile("<attr name=\"([^\"]+)\"[^>]*/>").matcher(block);
            StringBuilder b = new StringBuilder();
            while (a.find()) {
                String attr = a.group(1);
                String kept = seen.add(attr) ? a.group() : "";
                // For example, if android:foo is not in the framework set, the block gets
                // android_foo instead, and values/zz_local_attrs_android_foo.xml declares it as a
                // float.
                if (attr.startsWith("android:") && !frameworkAttrs.contains(attr.substring(8))) {
                    String local = "android_" + attr.substring(8);
                    kept = kept.replace(attr, local);
                    Path extra = res.resolve("values/zz_local_attrs_" + local + ".xml");
                    Files.createDirectories(extra.getParent());
                    // Writing the same content again for a repeated attr just overwrites the file.
                    Files.writeString(extra, "<resources><attr name=\"" + local + "\" format=\"float\"/></resources>");
                }
                // quoteReplacement keeps any $ or \ in the attr text from being read as group
                // references.
                a.appendReplacement(b, Matcher.quoteReplacement(kept));
            }
            a.appendTail(b);
            s.appendReplacement(out, Matcher.quoteReplacement(b.toString()));
        }
        s.appendTail(out);
        return out.toString();
    }

    /**
     * Copies each file entry of the jar stream to the same relative path under dest, overwriting
     * existing files; Files.copy reads only up to the end of the current entry.
     */
    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skips directories, any entry ending in module-info.class, and .SF, .RSA or .DSA
            // files directly under META-INF; matches() must cover the whole name.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns at once if the directory is missing; sorting in reverse visits children before their
     * parents, and failed deletes are ignored.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
