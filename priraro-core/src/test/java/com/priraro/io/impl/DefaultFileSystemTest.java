/*
 * Exercises DefaultFileSystem against a SystemConfiguration whose six directories live under a
 * JUnit temporary folder. Tests read files through FileInfo. They check that a directory is
 * searched before the class path folder named by its tag and that a missing file fails. They also
 * check that jar: entries are read, that a FileSystemExt can replace the source and handlers, and
 * that temporary files land in tmp.
 */
package com.priraro.io.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.io.FileInfo;
import com.priraro.io.spi.FileSystemExt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultFileSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each getter goes through dir, so any directory the file system asks for exists by then.
     */
    private final SystemConfiguration cfg = new SystemConfiguration() {
        public File getDataDirectory() { return dir("data"); }
        public File getConfigurationDirectory() { return dir("config"); }
        public File getBinDirectory() { return dir("bin"); }
        public File getTempDirectory() { return dir("tmp"); }
        public File getMetaDirectory() { return dir("meta"); }
        public File getPublicDirectory() { return dir("public"); }
    };

    private final DefaultFileSystem fs = new DefaultFileSystem(cfg);

    /**
     * The result of mkdir is ignored, so a second call for the same name returns the existing
     * directory. Tests can therefore call dir freely to write into a directory or compare against
     * it.
     */
    private File dir(String name) {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdir();
        return dir;
    }

    private File write(File dir, String name, String text) throws IOException {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    private static String read(FileInfo file) throws IOException {
        try (InputStream in = file.openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void eachDirectoryIsOpened() throws IOException {
        // names and dirs are matched by index, so the two arrays must list directories in the same
        // order. Each file's text is its directory's name, which shows which directory answered.
        String[] names = {"data", "config", "bin", "tmp", "meta", "public"};
        FileInfo[] dirs = {fs.getDataDirectory(), fs.getConfigDirectory(), fs.getBinDirectory(),
                fs.getTempDirectory(), fs.getMetaDirectory(), fs.getPublicDirectory()};
        for (int i = 0; i < names.length; i++) {
            write(dir(names[i]), "x.txt", names[i]);
            assertEquals(names[i], read(dirs[i].getFile("x.txt")));
        }
    }

    @Test
    public void directoryFirstThenClasspathUnderTag() throws IOException {
        // a.txt in the config directory must win over the class path. b.txt is expected only in
        // the test class path's config.dir folder. An empty directory opened under the same tag
        // falls back to the class path copy of a.txt.
        write(dir("config"), "a.txt", "dir");
        FileInfo config = fs.getConfigDirectory();
        assertEquals("dir", read(config.getFile("a.txt")));
        assertEquals("cp", read(config.getFile("b.txt")));
        assertEquals("cp", read(fs.openDir(dir("other"), "config.dir").getFile("a.txt")));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsNotFound() throws IOException {
        // b.txt is absent from the data directory and, as the expected exception shows, from the
        // data.dir class path folder as well.
        fs.getDataDirectory().getFile("b.txt").openStream();
    }

    @Test
    public void openFileReads() throws IOException {
        assertEquals("hi", read(fs.openFile(write(dir("data"), "f.txt", "hi").getPath())));
    }

    @Test
    public void classpathJarIsReadByJarHandler() throws IOException {
        File jar = tmp.newFile("r.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry sits under meta.dir, the meta directory's tag, so the class path lookup
            // finds it as a jar: URL inside r.jar.
            out.putNextEntry(new JarEntry("meta.dir/j.txt"));
            out.write("jar".getBytes(UTF_8));
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The null parent keeps the test's own class path out of the lookup, so only the jar can
        // answer. The previous context loader is restored in finally because
        // ClasspathFileInfoSource reads the thread's context loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            thread.setContextClassLoader(loader);
            assertEquals("jar", read(fs.getMetaDirectory().getFile("j.txt")));
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    @Test
    public void extSuppliesSourceAndHandlers() throws IOException {
        FileSystemExt ext = new FileSystemExt() {
            public FileInfoSource buildSource(SystemConfiguration c, List<File> d, String t,
                                              List<FileInfoSource> p) {
                // Builds a file: URL from the tag and path without checking that anything exists.
                // For example, tag bin.dir and path z give file:/bin.dir/z.
                return path -> new URL("file:/" + t + "/" + path);
            }

            public List<URLHandler> buildUrlHandlers(SystemConfiguration c, List<File> d, String t,
                                                     List<URLHandler> h) {
                return List.of(new URLHandler() {
                    public String getProtocol() { return "file"; }
                    // Returns the URL's path as the content, so the text read proves which URL
                    // reached this handler and that the replacement handler list was used.
                    public InputStream openStream(URL url) {
                        return new ByteArrayInputStream(url.getPath().getBytes(UTF_8));
                    }
                });
            }
        };
        assertEquals("/bin.dir/z", read(new DefaultFileSystem(cfg, ext).getBinDirectory().getFile("z")));
    }

    @Test
    public void tempFilesGoInTempDirectory() throws IOException {
        // Both the temporary file and the temporary directory must be created directly inside the
        // configured tmp directory.
        assertEquals(dir("tmp"), fs.createTempFile("pre", ".s").getParentFile());
        File made = fs.createTempDirectory();
        assertTrue(made.isDirectory());
        assertEquals(dir("tmp"), made.getParentFile());
    }

    @Test
    public void absolutePathsStartWithASeparator() {
        // A leading slash or backslash counts as absolute on any platform, while a relative path
        // containing a separator does not.
        assertTrue(fs.isAbsolutePath("/a"));
        assertTrue(fs.isAbsolutePath("\\a"));
        assertFalse(fs.isAbsolutePath("a/b"));
    }
}
