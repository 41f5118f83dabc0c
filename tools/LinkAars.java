/*
 * Every AAR is read once, in the order given. Class entries from all of them stream into one
 * shared classes.jar, with the first copy of each name kept. Each AAR's res files are unpacked
 * into its own numbered folder, and the package named in its manifest is collected. Once the jar
 * is closed, aapt runs a single time with every collected resource folder and package, and the
 * build fails if aapt exits non-zero.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by Maven with `java tools/LinkAars.java OUT AARS`): merges the classes of every
 * AAR in AARS (path-separator list) into OUT/classes.jar, unpacks their res/ folders and links
 * them with the app's resources through aapt into OUT/app.apk and OUT/r (R.java).
 */
public class LinkAars {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[0]);
        Files.createDirectories(out.resolve("r"));
        // -m with -J writes R.java into OUT/r. aapt lets the leftmost -S folder win, so the app's
        // own src/main/res takes precedence over the AAR folders added later. --auto-add-overlay
        // lets those later folders add resources that the app lacks.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-J", out + "/r", "-F", out + "/app.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk"));
        StringJoiner packages = new StringJoiner(":");
        // seen spans all AARs, so when two jars hold the same entry name, only the first one read
        // is copied; a second putNextEntry with the same name would make ZipOutputStream throw.
        Set<String> seen = new HashSet<>();
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(out.resolve("classes.jar")))) {
            int n = 0;
            for (String aar : args[1].split(File.pathSeparator)) {
                // Each AAR gets its own folder (OUT/res/0, OUT/res/1, and so on), so same-named
                // resource files from two AARs don't overwrite each other.
                Path res = out.resolve("res/" + n++);
                String pkg = null;
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String name = e.getName();
                        if (name.equals("classes.jar") || name.matches("libs/.*\\.jar")) {
                            copyClasses(new ZipInputStream(zip.getInputStream(e)), jar, seen);
                        } else if (name.startsWith("res/") && !e.isDirectory()) {
                            Path file = res.resolve(name);
                            Files.createDirectories(file.getParent());
                            // REPLACE_EXISTING lets a rerun overwrite the files an earlier build
                            // left in the same folder.
                            Files.copy(zip.getInputStream(e), file, StandardCopyOption.REPLACE_EXISTING);
                        } else if (name.equals("AndroidManifest.xml")) {
                            String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                            // Only the first package attribute in the manifest is taken.
                            if (m.find()) pkg = m.group(1);
                        }
                    }
                }
                // Only AARs that unpacked resources join --extra-packages, which makes aapt write
                // an R class for each of those packages too.
                if (Files.isDirectory(res.resolve("res"))) {
                    packages.add(pkg);
                    aapt.add("-S");
                    aapt.add(res.resolve("res").toString());
                }
            }
        }
        aapt.add("--extra-packages");
        aapt.add(packages.toString());
        // inheritIO sends aapt's output to the build's console, and waitFor blocks until aapt
        // ends.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static void copyClasses(ZipInputStream in, ZipOutputStream jar, Set<String> seen) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Directories and META-INF entries (manifests, signatures) are left out of the merged
            // jar.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/") && seen.add(e.getName())) {
                jar.putNextEntry(new ZipEntry(e.getName()));
                // ZipInputStream reads only up to the end of the current entry, so transferTo
                // copies just that entry; the next putNextEntry closes it in the jar.
                in.transferTo(jar);
            }
        }
    }
}
