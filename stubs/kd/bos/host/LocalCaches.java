// Stand-in for the platform (host example): in-process caches, temp files and the attachment file folder.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileService;

public final class LocalCaches {
    private static Path root;

    public static final TempFileCache TEMP_FILES = new TempFileCache() {
        @Override
        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            try {
                // The timeout argument is ignored in this stub, and the file stays in its own
                // folder under the temp root until the process ends or someone deletes it, whereas
                // the platform cache drops the entry after that many seconds.
                Path dir = Files.createDirectories(root().resolve("temp").resolve(UUID.randomUUID().toString()));
                Path file = dir.resolve(fileName);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                return Files.newInputStream(Paths.get(java.net.URI.create(url)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static final FileService ATTACHMENTS = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void download(String path, OutputStream out, String userAgent) {
            try {
                Files.copy(file(path), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(file(path));
                Recorder.line("file service: deleted " + path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String upload(String path, InputStream in) {
            try {
                Path target = file(path);
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                return path;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public boolean exists(String path) {
            return Files.exists(file(path));
        }
    };

    private LocalCaches() {
    }

    public static synchronized Path root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("kd-host");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    private static Path file(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return root().resolve("attachments").resolve(p);
    }

}
