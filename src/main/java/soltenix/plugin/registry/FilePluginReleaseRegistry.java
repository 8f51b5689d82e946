/*
 * Stores verified plugin packages under a root directory as
 * releases/publisher/pluginKey/packageVersion, each holding package.zip and a release.json
 * receipt, beside registry.json, which carries the schema version and a generation counter.
 * Registry file access runs through locked, which synchronizes on the monitor RegistryLock gives
 * for the root and holds an exclusive lock on registry.lock. install and revoke write pending.json
 * before touching release files, and advance clears it after bumping the generation; if a process
 * stops in between, the next locked call finishes the bump. Snapshots record the generation and
 * receipts so callers can tell when their view is stale.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.FailureDiagnostics;
import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginLockException;
import soltenix.plugin.contract.PluginManifest;
import soltenix.plugin.contract.PluginReleaseResolutionView;
import soltenix.plugin.contract.PluginReleaseSelection;
import soltenix.plugin.contract.VerifiedPluginPackage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** Crash-recoverable catalog for immutable, revocable package releases. */
public final class FilePluginReleaseRegistry implements PluginReleaseCatalog {
    /**
     * Ceiling for the generation counter, 2^53 - 1; advance refuses to step past it, so
     * registry.json never holds a larger value.
     */
    private static final long MAXIMUM_GENERATION = 9_007_199_254_740_991L;

    private final Path root;

    public FilePluginReleaseRegistry(Path root) {
        try {
            Files.createDirectories(root);
            // Resolved once to its real path; every registry path below is built from this value.
            this.root = root.toRealPath();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // The existence check and the seed write happen under the lock, so concurrent first opens
        // write generation 0 only once.
        locked(
                () -> {
                    if (!Files.exists(this.root.resolve("registry.json")))
                        atomic(
                                this.root.resolve("registry.json"),
                                Map.of("schemaVersion", 1L, "generation", 0L));
                    return null;
                });
    }

    private <T> T locked(Action<T> action) {
        var monitor = RegistryLock.monitor(root);
        // A nested call from the same thread would re-enter the monitor and then ask for the file
        // lock again, so it fails here instead.
        if (Thread.holdsLock(monitor))
            throw new IllegalStateException("Registry transactions are not reentrant");
        synchronized (monitor) {
            // The exclusive FileLock is held for the whole action and released when the try block
            // closes.
            try (var channel =
                            FileChannel.open(
                                    root.resolve("registry.lock"),
                                    StandardOpenOption.CREATE,
                                    StandardOpenOption.WRITE);
                    FileLock ignored = channel.lock()) {
                // A marker left by an interrupted install or revoke is settled first by bumping
                // the generation, so snapshots taken before it no longer report current.
                if (Files.exists(root.resolve("pending.json"))
                        && Files.exists(root.resolve("registry.json"))) advance();
                return action.run();
            } catch (IOException exception) {
                // I/O failures inside an action leave as UncheckedIOException, which is why Action
                // bodies may throw IOException.
                throw new UncheckedIOException("Plugin registry could not be accessed", exception);
            }
        }
    }

    private Map<?, ?> json(Path path) throws IOException {
        // Metadata files are capped at 64 KiB and may not be symbolic links. A top-level JSON
        // value that is not an object surfaces as the ClassCastException below.
        if (Files.isSymbolicLink(path) || Files.size(path) > 65_536)
            throw new IOException("Invalid registry metadata");
        try {
            return (Map<?, ?>) LocalSecurityJson.parse(Files.readAllBytes(path));
        } catch (PluginException | ClassCastException exception) {
            throw new IOException("Invalid registry metadata", exception);
        }
    }

    private void atomic(Path target, Map<String, Object> data) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target's own directory so the atomic move stays on one
        // file system and readers see either the old file or the new one.
        var temp = Files.createTempFile(target.getParent(), ".registry-", ".tmp");
        try {
            Files.write(
                    temp, LocalSecurityJsonWriter.encode(data, new LocalSecurityJsonWriter.Budget(65_536)));
            Files.move(
                    temp,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (PluginException exception) {
            throw new IOException(exception);
        } finally {
            // After a successful move the temporary name no longer exists, so this only removes a
            // leftover from a failed write or move.
            Files.deleteIfExists(temp);
        }
    }

    private Path directory(PluginReleaseSelection selection) throws IOException {
        // Selection fields become path components directly. The loop then checks each level from
        // the release directory up to, but not including, root for symbolic links; a level that
        // does not exist yet is not a link, so new releases pass.
        var directory =
                root.resolve("releases")
                        .resolve(selection.publisher())
                        .resolve(selection.pluginKey())
                        .resolve(selection.packageVersion());
        for (var path = directory; !path.equals(root); path = path.getParent())
            if (Files.isSymbolicLink(path)) throw new IOException("Registry symlinks are not allowed");
        return directory;
    }

    private PluginReleaseCatalog.Release receipt(Map<?, ?> metadata) {
        // Any status other than these two marks the receipt as corrupt; a field that is present
        // but not a string fails its cast with ClassCastException.
        if (!Set.of("available", "revoked").contains(metadata.get("status")))
            throw new IllegalStateException("Invalid release status");
        return new PluginReleaseCatalog.Release(
                new PluginReleaseSelection(
                        (String) metadata.get("publisher"),
                        (String) metadata.get("pluginKey"),
                        (String) metadata.get("packageVersion"),
                        (String) metadata.get("packageSha256")),
                "revoked".equals(metadata.get("status"))
                        ? PluginReleaseCatalog.Status.REVOKED
                        : PluginReleaseCatalog.Status.AVAILABLE);
    }

    /** Returns verified receipts without loading the much larger package bodies. */
    private List<PluginReleaseCatalog.Release> entries() throws IOException {
        List<PluginReleaseCatalog.Release> result = new ArrayList<>();
        var releases = root.resolve("releases");
        // A registry with no install yet has no releases directory and lists nothing.
        if (!Files.exists(releases)) return result;
        try (Stream<Path> paths = Files.walk(releases)) {
            Iterator<Path> iterator = paths.iterator();
            while (iterator.hasNext()) {
                var path = iterator.next();
                // Every walked entry is checked, not just receipts, so a link anywhere under
                // releases aborts the listing.
                if (Files.isSymbolicLink(path))
                    throw new IOException("Registry symlinks are not allowed");
                if (!path.getFileName().toString().equals("release.json")) continue;
                // At most 16 receipts are read; meeting a seventeenth throws rather than
                // truncating the list.
                if (result.size() >= 16)
                    throw new PluginLockException(PluginLockException.Code.LOCK_LIMIT_EXCEEDED);
                var release = receipt(json(path));
                // A receipt must sit in the directory its own fields name, so a copied or moved
                // release.json is rejected.
                if (!path.getParent().equals(directory(release.selection())))
                    throw new IOException("Registry identity mismatch");
                result.add(release);
            }
        }
        return result;
    }

    private long current() throws IOException {
        var metadata = json(root.resolve("registry.json"));
        // Long.valueOf(1L).equals is true only for a Long holding 1, so any other value or numeric
        // type is refused.
        if (!Long.valueOf(1L).equals(metadata.get("schemaVersion")))
            throw new IOException("Unsupported registry schema");
        return ((Number) metadata.get("generation")).longValue();
    }

    private void advance() throws IOException {
        // Writes the bumped generation before deleting the marker. A stop between the two leaves
        // the marker, and the next lock bumps again; snapshots only compare generations for
        // equality, so a skipped number does no harm.
        var generation = current();
        if (generation >= MAXIMUM_GENERATION)
            throw new PluginLockException(PluginLockException.Code.LOCK_LIMIT_EXCEEDED);
        atomic(
                root.resolve("registry.json"),
                Map.of("schemaVersion", 1L, "generation", generation + 1));
        Files.deleteIfExists(root.resolve("pending.json"));
    }

    @Override
    public long generation() {
        // Reading under the lock means a pending marker is settled before the value is returned.
        return locked(this::current);
    }

    @Override
    public Release install(byte[] archive) throws PluginException {
        // The 2 MiB cap is checked before any parsing, and the package is verified before the lock
        // is taken.
        if (archive == null || archive.length > 2_097_152)
            throw new PluginLockException(PluginLockException.Code.LOCK_LIMIT_EXCEEDED);
        var package_ = VerifiedPluginPackage.open(archive);
        PluginManifest manifest = package_.manifest();
        var selection =
                new PluginReleaseSelection(
                        manifest.publisher(),
                        manifest.pluginKey(),
                        manifest.packageVersion(),
                        package_.sha256());
        return locked(
                () -> {
                    var directory = directory(selection);
                    var metadata = directory.resolve("release.json");
                    // Re-installing the same package returns the stored receipt and leaves the
                    // generation unchanged. The same publisher, key and version with a different
                    // digest is a conflict.
                    if (Files.exists(metadata)) {
                        var existing = receipt(json(metadata));
                        if (!existing.selection().equals(selection))
                            throw new PluginLockException(PluginLockException.Code.RELEASE_CONFLICT);
                        return existing;
                    }
                    var existing = entries();
                    long retained = 0;
                    for (var release : existing)
                        retained += Files.size(directory(release.selection()).resolve("package.zip"));
                    // The quota allows at most 16 releases and 33,554,432 stored package bytes
                    // including the new archive. With 32,000,000 bytes retained, a 2,000,000-byte
                    // archive fails because it exceeds 33,554,432 - 32,000,000 = 1,554,432.
                    if (existing.size() >= 16 || archive.length > 33_554_432L - retained)
                        throw new PluginLockException(PluginLockException.Code.LOCK_LIMIT_EXCEEDED);
                    // The marker goes down before any release file changes, so a stop from here on
                    // still forces a generation bump on the next lock.
                    atomic(
                            root.resolve("pending.json"),
                            Map.of("mutation", true));
                    Files.createDirectories(directory);
                    // package.zip is replaced atomically. If a stop leaves it without
                    // release.json, entries ignores it and a retry overwrites it.
                    var temp = Files.createTempFile(directory, ".package-", ".tmp");
                    try {
                        Files.write(temp, package_.bytes());
                        Files.move(
                                temp,
                                directory.resolve("package.zip"),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        Files.deleteIfExists(temp);
                    }
                    // The receipt is written last, so a release appears in listings only once its
                    // package is in place.
                    atomic(
                            metadata,
                            metadata(selection, "available", Instant.now().toString(), null));
                    advance();
                    return new Release(selection, Status.AVAILABLE);
                });
    }

    private Map<String, Object> metadata(
            PluginReleaseSelection selection, String status, String installed, String revoked) {
        // LinkedHashMap keeps insertion order and, unlike Map.of, accepts null values such as
        // revokedAt for an available release.
        var result = new LinkedHashMap<String, Object>();
        result.put("publisher", selection.publisher());
        result.put("pluginKey", selection.pluginKey());
        result.put("packageVersion", selection.packageVersion());
        result.put("packageSha256", selection.packageSha256());
        result.put("status", status);
        result.put("installedAt", installed);
        result.put("revokedAt", revoked);
        return result;
    }

    @Override
    public List<Release> discover(String publisher, String pluginKey) {
        return locked(
                () -> {
                    var result = new ArrayList<Release>();
                    // Matching is exact on publisher and plugin key, and the returned list is an
                    // unmodifiable copy.
                    for (var release : entries())
                        if (release.selection().publisher().equals(publisher)
                                && release.selection().pluginKey().equals(pluginKey))
                            result.add(release);
                    return List.copyOf(result);
                });
    }

    private Release recorded(PluginReleaseSelection selection) throws IOException {
        var metadata = directory(selection).resolve("release.json");
        // The receipt is found by the path built from publisher, key and version. A missing
        // receipt gives RELEASE_MISSING, and one whose digest or other fields differ gives
        // RELEASE_DIGEST_MISMATCH.
        if (!Files.exists(metadata))
            throw new PluginLockException(PluginLockException.Code.RELEASE_MISSING);
        var release = receipt(json(metadata));
        if (!release.selection().equals(selection))
            throw new PluginLockException(PluginLockException.Code.RELEASE_DIGEST_MISMATCH);
        return release;
    }

    @Override
    public Release revoke(PluginReleaseSelection selection) {
        return locked(
                () -> {
                    var existing = recorded(selection);
                    // Revoking twice returns the existing receipt and leaves the generation
                    // unchanged.
                    if (existing.status() == Status.REVOKED) return existing;
                    var metadata = directory(selection).resolve("release.json");
                    atomic(
                            root.resolve("pending.json"),
                            Map.of("mutation", true));
                    // installedAt is read again from the old receipt, so revocation keeps the
                    // original install time.
                    atomic(
                            metadata,
                            metadata(
                                    selection,
                                    "revoked",
                                    (String) json(metadata).get("installedAt"),
                                    Instant.now().toString()));
                    advance();
                    return new Release(selection, Status.REVOKED);
                });
    }

    @Override
    public PluginReleaseResolutionView snapshot() {
        return locked(
                () -> {
                    // The view holds this generation and a map of the receipts as they stood;
                    // later installs and revokes do not change the map.
                    var generation = current();
                    var captured = new HashMap<PluginReleaseSelection, Release>();
                    for (var release : entries()) captured.put(release.selection(), release);
                    return new PluginReleaseResolutionView() {
                        public long generation() {
                            return generation;
                        }

                        @Override
                        public boolean isCurrent() {
                            // Takes the lock again through generation(), so it must not be called
                            // from inside a registry transaction on the same thread.
                            return FilePluginReleaseRegistry.this.generation() == generation;
                        }

                        @Override
                        public VerifiedPluginPackage resolveExact(PluginReleaseSelection selection) {
                            // Each resolution is its own transaction. The live receipt is checked
                            // first, so a release revoked after the snapshot fails as
                            // RELEASE_REVOKED; then the captured map is checked, so one installed
                            // after the snapshot fails as RELEASE_MISSING.
                            return locked(
                                    () -> {
                                        var current = recorded(selection);
                                        if (current.status() == Status.REVOKED)
                                            throw new PluginLockException(
                                                    PluginLockException.Code.RELEASE_REVOKED);
                                        var release = captured.get(selection);
                                        if (release == null)
                                            throw new PluginLockException(
                                                    PluginLockException.Code.RELEASE_MISSING);
                                        if (release.status() == Status.REVOKED)
                                            throw new PluginLockException(
                                                    PluginLockException.Code.RELEASE_REVOKED);
                                        var archive = directory(selection).resolve("package.zip");
                                        if (!Files.exists(archive))
                                            throw new PluginLockException(
                                                    PluginLockException.Code.RELEASE_MISSING);
                                        // The stored archive gets the same 2 MiB cap as install,
                                        // is opened and verified again from its bytes, and is then
                                        // matched against the selection with requireExact.
                                        if (Files.isSymbolicLink(archive)
                                                || Files.size(archive) > 2_097_152L)
                                            throw new PluginLockException(
                                                    PluginLockException.Code.LOCK_LIMIT_EXCEEDED);
                                        try {
                                            var verified =
                                                    VerifiedPluginPackage.open(
                                                            Files.readAllBytes(archive));
                                            selection.requireExact(verified);
                                            return verified;
                                        } catch (PluginException exception) {
                                            Logger.getLogger("FilePluginReleaseRegistry")
                                                    .log(
                                                            Level.WARNING,
                                                            "Failure: {0}",
                                                            FailureDiagnostics.describe(exception));
                                            throw (PluginLockException) FailureDiagnostics.caused(
                                                    new PluginLockException(
                                                            PluginLockException.Code
                                                                    .RELEASE_DIGEST_MISMATCH),
                                                    exception);
                                        }
                                    });
                        }
                    };
                });
    }

    /**
     * Lets transaction bodies throw IOException, which locked converts to UncheckedIOException.
     */
    private interface Action<T> {
        T run() throws IOException;
    }
}
