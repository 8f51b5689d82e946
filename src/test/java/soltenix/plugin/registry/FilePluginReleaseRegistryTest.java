/*
 * Tests for FilePluginReleaseRegistry run against a fresh temporary directory each time. The first
 * test checks that a snapshot resolves exact releases only while the registry is unchanged, and
 * that revoked releases are refused. The second checks that a leftover pending.json marker is
 * settled when the registry is opened again. The third checks that a stored package.zip that no
 * longer matches its release digest is reported as a digest mismatch.
 */
package soltenix.plugin.registry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.plugin.contract.PluginLockException;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilePluginReleaseRegistryTest {
    @TempDir
    Path root;

    @Test
    void snapshotResolvesExactReleasesUntilTheRegistryChanges() throws Exception {
        var registry = new FilePluginReleaseRegistry(root);
        // install returns a result whose selection() names the exact release that was stored.
        var first = registry.install(Fixtures.plugin(Fixtures.V1, "acme", "reports", "1")).selection();
        var snapshot = registry.snapshot();
        assertTrue(snapshot.isCurrent());
        assertEquals(first.packageSha256(), snapshot.resolveExact(first).sha256());

        var second = registry.install(Fixtures.plugin(Fixtures.V1, "acme", "reports", "2")).selection();
        // Any install after snapshot() makes that snapshot stale. Resolving a release installed
        // after the snapshot was taken gives RELEASE_MISSING, not a stale hit.
        assertFalse(snapshot.isCurrent());
        assertEquals(PluginLockException.Code.RELEASE_MISSING,
                assertThrows(PluginLockException.class, () -> snapshot.resolveExact(second)).code());

        // After revoke, a fresh snapshot still finds the release but reports it as RELEASE_REVOKED
        // rather than missing.
        registry.revoke(first);
        assertEquals(PluginLockException.Code.RELEASE_REVOKED,
                assertThrows(PluginLockException.class, () -> registry.snapshot().resolveExact(first)).code());
    }

    @Test
    void pendingMarkerIsSettledWhenTheRegistryOpensAgain() throws Exception {
        new FilePluginReleaseRegistry(root).install(Fixtures.plugin(Fixtures.V1, "acme", "reports", "1"));
        // A stop between the marker and the generation bump leaves pending.json behind.
        Files.writeString(root.resolve("pending.json"), "{\"mutation\":true}");
        // After one install, a reopen with the marker present is expected to yield generation 2
        // and to delete the marker.
        assertEquals(2, new FilePluginReleaseRegistry(root).generation());
        assertFalse(Files.exists(root.resolve("pending.json")));
    }

    @Test
    void storedArchiveThatNoLongerMatchesIsADigestMismatch() throws Exception {
        var registry = new FilePluginReleaseRegistry(root);
        var release = registry.install(Fixtures.plugin(Fixtures.V1, "acme", "reports", "1")).selection();
        // The stored archive is replaced by a valid package of another version at
        // releases/publisher/key/version/package.zip. The bytes still parse, so the failure comes
        // from the digest check.
        Files.write(root.resolve("releases/acme/reports/1/package.zip"), Fixtures.plugin(Fixtures.V1, "acme", "reports", "9"));
        assertEquals(PluginLockException.Code.RELEASE_DIGEST_MISMATCH,
                assertThrows(PluginLockException.class, () -> registry.snapshot().resolveExact(release)).code());
    }
}
