/*
 * Creates a directory path one component at a time beneath an existing base, refusing symbolic
 * links, special files and any step whose real path leaves its canonical parent. After each step
 * it forces the parent directory to storage so the new entry survives a crash. The one- and
 * two-argument forms delegate to the three-argument one, which takes its flush step as a
 * DirectorySync so a caller can replace syncDirectory. If a step fails, the component created in
 * that step is deleted again, while earlier ones remain.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.FailureDiagnostics;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Creates secure trees and flushes the directory records that make them visible. */
final class DurableFiles {
    /**
     * Opens the directory for reading and calls force(true) to flush its entries; when os.name
     * starts with Windows it returns without flushing.
     */
    static void syncDirectory(Path directory) throws IOException {
        if (System.getProperty("os.name").startsWith("Windows")) return;
        try (var channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    static void createDirectories(Path directory) throws IOException {
        // The base is the target's parent, so /srv/a/b uses /srv/a; a root, or a child of a root,
        // leaves no usable base and is rejected.
        var base = directory.toAbsolutePath().normalize().getParent();
        if (base == null || base.getParent() == null)
            throw new IOException("A non-root durable parent directory is required");
        createDirectories(base, directory);
    }

    static void createDirectories(Path durableBase, Path directory) throws IOException {
        createDirectories(durableBase, directory, DurableFiles::syncDirectory);
    }

    static void createDirectories(Path durableBase, Path directory, DirectorySync sync)
            throws IOException {
        var base = durableBase.toAbsolutePath().normalize();
        var absolute = directory.toAbsolutePath().normalize();
        if (base.getParent() == null)
            throw new IOException("A filesystem root cannot be a durable base");
        if (!absolute.startsWith(base))
            throw new IOException("Directory is outside the durable base");
        var canonicalBase = base.toRealPath();
        if (canonicalBase.getParent() == null)
            throw new IOException("A filesystem root cannot be a durable base");
        if (!Files.isDirectory(canonicalBase)) throw new NotDirectoryException(base.toString());
        var current = base;
        var canonicalParent = canonicalBase;
        for (var part : base.relativize(absolute)) {
            // Relativizing two equal paths yields a single empty name, which is skipped so nothing
            // is created.
            if (part.toString().isEmpty()) continue;
            current = current.resolve(part);
            boolean created = false;
            try {
                Files.createDirectory(current);
                created = true;
            } catch (FileAlreadyExistsException existing) {
                // An existing directory is accepted; an existing file or other entry is rethrown.
                if (!Files.isDirectory(current)) throw existing;
            }
            try {
                // Attributes are read without following links, and the real path's parent must
                // equal the previous step's canonical path. Together these catch a link, a special
                // file, or a swap made after creation.
                var attributes =
                        Files.readAttributes(
                                current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                var canonical = current.toRealPath();
                if (!attributes.isDirectory()
                        || attributes.isSymbolicLink()
                        || attributes.isOther()
                        || !canonicalParent.equals(canonical.getParent()))
                    throw new IOException(
                            "Directory links below the durable base are not allowed");
                // The parent is flushed even when this directory already existed, then becomes the
                // parent for the next component. With base /srv/reg and target /srv/reg/a/b,
                // /srv/reg is flushed and then /srv/reg/a.
                sync.sync(canonicalParent);
                canonicalParent = canonical;
            } catch (IOException failure) {
                // A cleanup failure is logged and attached as suppressed, so the original failure
                // is still the one thrown.
                if (created) {
                    try {
                        Files.delete(current);
                    } catch (IOException cleanup) {
                        Logger.getLogger("DurableFiles")
                                .log(
                                        Level.WARNING,
                                        "Failure: {0}",
                                        FailureDiagnostics.describe(cleanup));
                        failure.addSuppressed(cleanup);
                    }
                }
                throw failure;
            }
        }
    }

    private DurableFiles() {}

    @FunctionalInterface
    interface DirectorySync {
        void sync(Path directory) throws IOException;
    }
}
