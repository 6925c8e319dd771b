import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven as a single-file program. Maven resolves AARs but puts none on a class
 * path, so this expands each AAR's classes.jar and libs/*.jar into a class folder.
 *   main LIST CLASSES TARGET FRAMEWORK_APK: also extracts each AAR's res/, mends what aapt v1
 *        rejects in it, and runs aapt once to make R (TARGET/generated-sources/r) and
 *        TARGET/resources.ap_.
 *   test LIST CLASSES: classes only.
 * The AARs that Maven copied to TARGET/copied-aars, not resolved as dependencies, count as main.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        List<Path> aars = new ArrayList<>();
        String list = Files.readString(Path.of(args[1])).trim();
        for (String s : list.split(File.pathSeparator)) if (!s.isBlank()) aars.add(Path.of(s.trim()));
        // Copied AARs are looked for beside the list file and added after the listed ones, in name
        // order.
        Path copied = Path.of(args[1]).resolveSibling("copied-aars");
        if (args[0].equals("main") && Files.isDirectory(copied)) {
            try (var files = Files.list(copied)) { files.sorted().forEach(aars::add); }
        }
        Path classes = Path.of(args[2]);
        Files.createDirectories(classes);
        boolean main = args[0].equals("main");
        Path target = main ? Path.of(args[3]) : null;
        Path resRoot = main ? target.resolve("aar-res") : null;
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        int n = 0;
        for (Path aar : aars) {
            n++;
            // The running number keeps same-named AARs apart: a third archive "core.aar" goes to
            // aar-res/3-core.
            Path resDir = main ? resRoot.resolve(n + "-" + aar.getFileName().toString().replace(".aar", "")) : null;
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        expandJar(zip.getInputStream(entry), classes);
                    } else if (main && name.startsWith("res/")) {
                        Path out = resDir.resolve(name);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Only XML is decoded as UTF-8 and mended; other resource files such as
                        // images are copied byte for byte.
                        if (name.endsWith(".xml")) data = mend(name, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                        hasRes = true;
                    } else if (main && name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        // Only the first package attribute counts, and the LinkedHashSet drops
                        // repeats while keeping first-seen order.
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // An AAR adds a -S folder only if it had a res/ file; the path ends in res because
            // entry names keep their res/ prefix.
            if (hasRes) resDirs.add(resDir.resolve("res").toString());
        }
        if (!main) return;
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[4], "-S", "src/main/res"));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // The app's own package is dropped because -M already gives aapt that manifest; the rest
        // are joined with ':', so a and b become "a:b".
        packages.remove("com.rallenix.edu");
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        cmd.add("-J"); cmd.add(rDir.toString());
        cmd.add("-F"); cmd.add(target.resolve("resources.ap_").toString());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits.
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    /** The three things aapt v1 rejects in these AARs. */
    static String mend(String name, String xml) {
        // In values folders, <id name="x"/> becomes <item type="id" name="x"/>, and format is
        // removed from attrs named android:...; elsewhere, such as in layouts, "@id/x" becomes
        // "@+id/x".
        if (name.startsWith("res/values")) {
            xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
            xml = xml.replaceAll("(<attr name=\"android:[A-Za-z]+\") format=\"[^\"]*\"", "$1");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
        } else {
            xml = xml.replaceAll("\"@id/", "\"@+id/");
        }
        return xml;
    }

    static void expandJar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // These per-jar files would clash in the shared folder, so they are skipped; any
                // other same-named entry from a later jar replaces the earlier copy.
                if (e.isDirectory() || e.getName().endsWith("module-info.class") || e.getName().endsWith("MANIFEST.MF")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current entry, so the next
                // getNextEntry call starts cleanly.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
