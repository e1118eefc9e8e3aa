/*
 * Resolves the configured standard directories and single files into FileInfo views that look
 * names up in filesystem directories and in classpath entries chosen by a tag. Each opening method
 * funnels into the private open, which builds one source per directory plus a classpath source.
 * The public open then lets an optional FileSystemExt replace the source and URL handlers before
 * wrapping them in a DefaultFileInfoProvider. Temporary files and directories go under the
 * configured temp directory.
 */
package com.priraro.io.impl;

import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;
import com.priraro.io.api.FileInfoProvider;
import com.priraro.io.spi.FileSystemExt;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Version("2.2.1")
@Singleton
public class DefaultFileSystem implements FileSystem {

    private final SystemConfiguration sysCfg;
    /**
     * Optional extension; when it is null, open uses the default aggregate source and handlers
     * unchanged.
     */
    private final FileSystemExt ext;

    /**
     * Looks both dependencies up in the Environment, passing true as the warn flag for the
     * configuration and false for the extension.
     */
    public DefaultFileSystem() {
        this(fromEnv(SystemConfiguration.class, true),
                fromEnv(FileSystemExt.class, false));
    }

    @Inject
    public DefaultFileSystem(SystemConfiguration sysCfg, FileSystemExt ext) {
        this.sysCfg = sysCfg;
        this.ext = ext;
    }

    @Inject
    public DefaultFileSystem(SystemConfiguration sysCfg) {
        this(sysCfg,
                fromEnv(FileSystemExt.class, false));
    }

    private static <T extends SystemProvider> T fromEnv(Class<T> sysProviderClass, boolean warn) {
        return Environment.getInstance().getSystemProvider(sysProviderClass, warn);
    }

    @Override
    public FileInfo getDataDirectory() {
        return openDir(sysCfg.getDataDirectory(), "data.dir");
    }

    @Override
    public FileInfo getConfigDirectory() {
        return openDir(sysCfg.getConfigurationDirectory(), "config.dir");
    }

    @Override
    public FileInfo getBinDirectory() {
        return openDir(sysCfg.getBinDirectory(), "bin.dir");
    }

    @Override
    public FileInfo getTempDirectory() {
        return openDir(sysCfg.getTempDirectory(), "tmp.dir");
    }

    @Override
    public FileInfo getMetaDirectory() {
        return openDir(sysCfg.getMetaDirectory(), "meta.dir");
    }

    @Override
    public FileInfo getPublicDirectory() {
        return openDir(sysCfg.getPublicDirectory(), "public.dir");
    }

    @Override
    public FileInfo openDir(File directory, String tag) {
        return open(Collections.singletonList(directory), tag);
    }
    
    public FileInfo openDir(File directory) {
        return open(Collections.singletonList(directory),"");
    }

    public FileInfo openFile(String fileName) {
        return openFile(new File(fileName));
    }
    
    public FileInfo openFile(File file) {
        assert file.exists();
        assert !file.isDirectory();
        // Opens the file's parent directory with an empty tag and then fetches the entry by its
        // base name, so /opt/app/a.cfg opens /opt/app and asks for a.cfg; the asserts run only
        // when assertions are enabled.
        return open(Collections.singletonList(file.getParentFile()),"").getFile(file.getName());
    }
    
    /**
     * Create a FileInfo backed by the given directories and by the classpath
     * entries for the given tag, with file and jar URL handlers.
     *
     * @param directories directories to look up files in
     * @param tag tag of classpath name
     * @return FileInfo
     */
    private FileInfo open(List<File> directories, String tag) {
        // Directory sources are added first and the classpath source last, so the aggregate
        // receives them in that order; the handlers likewise list file URLs before jar URLs.
        List<FileInfoSource> providers = new LinkedList<FileInfoSource>();
        for (File directory : directories) {
            providers.add(new FileSystemFileInfoSource(directory));
        }
        providers.add(new ClasspathFileInfoSource(tag));
        List<URLHandler> handlers = new LinkedList<URLHandler>();
        handlers.add(new FileURLHandler());
        handlers.add(new JarURLHandler(true));
        return open(directories, tag, providers, handlers);
    }

    public FileInfo open(List<File> directories, String tag,
                         List<FileInfoSource> providers,
                         List<URLHandler> handlers) {

        // The extension receives a read-only view, so it cannot change the caller's list through
        // it.
        directories = Collections.unmodifiableList(directories);

        FileInfoSource source = null;

        if (null != ext) {
            // A null source from the extension falls back to the aggregate below, while its
            // handler list replaces the default one outright and must not be null.
            source = ext.buildSource(sysCfg, directories, tag, providers);
            handlers = ext.buildUrlHandlers(sysCfg, directories, tag, handlers);
            assert null != handlers;
        }

        if (null == source) {
            source = new AggregateFileInfoSource(providers);
        }

        FileInfoProvider provider = new DefaultFileInfoProvider(source, handlers);
        return new FileInfo(tag,
                provider,
                ""
        );
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, sysCfg.getTempDirectory());
    }

    @Override
    public File createTempDirectory() throws IOException {
        // Creating a temp file reserves a unique name in the temp directory; deleting that file
        // and making a directory at the same path turns the name into a fresh directory.
        File file = File.createTempFile("magnet-", "", sysCfg.getTempDirectory());
        file.delete();
        file.mkdir();
        return file;
    }

    @Override
    public boolean isAbsolutePath(String fileName) {
        // A leading slash, backslash or platform separator counts as absolute, as does any path the
        // platform holds absolute (e.g. one with a drive letter on Windows).
        if (fileName.startsWith("/") || fileName.startsWith("\\") || fileName.startsWith(File.separator)
                || new File(fileName).isAbsolute()) {
            return true;
        }


        // Relative names such as conf/app.xml end here.
        return false;
    }

}
