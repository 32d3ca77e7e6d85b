// Build helper, run by Maven (maven-antrun) before compiling: Maven puts no AAR on a class path,
// so this copies each AAR's classes.jar and libs/*.jar into target/classes (test AARs: test-classes), links the app's res/
// with the AARs' res/ into one resource APK with Debian's aapt (R classes for every package), and
// points Robolectric at that APK.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once, in a fixed order: gather the AARs, unpack each one, run aapt, then write the test
 * config. While walking the AARs, main grows one shared aapt command. It adds a -S directory for
 * each AAR that had resources and collects distinct manifest packages for --extra-packages. unjar
 * and fix are helpers that handle jar contents and resource XML during the walk.
 */
public class Aars {
    static final Path T = Paths.get("target");

    public static void main(String[] a) throws Exception {
        Path classes = T.resolve("classes"), res = T.resolve("aar-res"), gen = T.resolve("generated-sources/r");
        Files.createDirectories(classes);
        // aapt scans -S directories left to right and the first match wins, so the app's
        // src/main/res, listed before any AAR directory, takes precedence on name clashes.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", T.resolve("app-res.apk").toString(), "-J", gen.toString(), "-S", "src/main/res"));
        List<String> pkgs = new ArrayList<>();
        List<File> aars = new ArrayList<>();
        for (String d : List.of("aars", "test-aars")) {
            // listFiles returns null when the directory is missing, so an absent aars or test-aars
            // folder is simply skipped.
            File[] fs = T.resolve(d).toFile().listFiles((x, n) -> n.endsWith(".aar"));
            // Sorting by name keeps the overwrite order in unjar and the -S order stable from
            // build to build.
            if (fs != null) { Arrays.sort(fs); aars.addAll(List.of(fs)); }
        }
        for (File f : aars) {
            // Test libraries' classes go with the tests.
            Path to = f.getParentFile().getName().equals("test-aars") ? T.resolve("test-classes") : classes;
            String name = f.getName().replaceAll("\\.aar$", "");
            // Resource entries keep their res/ prefix under this directory, which is why the -S
            // argument below points at dir/res.
            Path dir = res.resolve(name);
            boolean hasRes = false;
            try (ZipFile z = new ZipFile(f)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        try (InputStream in = z.getInputStream(e)) { unjar(in, to); }
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path out = dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) b = fix(new String(b, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, b);
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        // A regex on the raw manifest text picks out the package attribute; a
                        // manifest without one adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
                    }
                }
            }
            if (hasRes) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
        }
        Files.createDirectories(gen);
        // With no packages found, an empty string is passed.
        cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt run stops the build before the test config is written, so tests never
        // point at a stale APK.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The first commit's hand-written R is the app's R; its ids are pinned in public.xml.
        Files.deleteIfExists(gen.resolve("si/quanovio/antiguzba/app/R.java"));
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Absolute paths keep the config valid whatever working directory the tests run from.
        Files.writeString(cfg, "android_resource_apk=" + T.resolve("app-res.apk").toAbsolutePath() + "\n"
            + "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
            + "android_custom_package=si.quanovio.antiguzba.app\n");
    }

    static void unjar(InputStream in, Path to) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path out = to.resolve(e.getName()).normalize();
            Files.createDirectories(out.getParent());
            // Copying from the stream reads only the current entry, and a class already written by
            // an earlier jar is overwritten.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt 1 knows no <id name="x"/> shorthand, and Debian's framework-res (Android 10) lacks
    // android:lStar (API 31).
    static String fix(String s) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>, and the lStar attr
        // element is removed together with its leading whitespace.
        return s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
    }
}
