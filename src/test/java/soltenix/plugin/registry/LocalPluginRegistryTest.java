/*
 * Tests LocalPluginRegistry for signed installs, local consent installs, inventory, enable and
 * uninstall with tombstones, publications and leases, transactional run admission with terminal
 * recovery, and the two kinds of http-action-v3 context. Signed tests build a registry from the
 * Fixtures anchor, then import a root rotation and trust before installing. Local tests go through
 * inspectLocal and then installLocal. Most mutations pass the current revision, and a stale one is
 * expected to raise RevisionConflictException.
 */
package soltenix.plugin.registry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.plugin.contract.PluginLockException;
import soltenix.plugin.contract.PluginReleaseSelection;
import soltenix.plugin.contract.PluginReleaseSelection.V3Identity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltenix.plugin.registry.Fixtures.V1;
import static soltenix.plugin.registry.Fixtures.V3;
import static soltenix.plugin.registry.Fixtures.plugin;

class LocalPluginRegistryTest {
    @TempDir
    Path dir;

    /**
     * One Fixtures per test instance, so the anchor, rotation, trust and release envelopes all
     * share the same keys.
     */
    private final Fixtures f = new Fixtures();

    /**
     * The rotation must be imported before trust, because trust(2, ...) is signed by the version 2
     * roots that only the rotation introduces.
     */
    private LocalPluginRegistry signed() {
        var registry = new LocalPluginRegistry(dir.resolve("registry"), f.anchor());
        registry.importRoot(f.rotation());
        registry.importTrust(f.trust(2, 1, ""));
        return registry;
    }

    private PluginReleaseSelection install(LocalPluginRegistry registry, String kind, String key) {
        byte[] zip = plugin(kind, "acme", key, "1.0.0");
        // Passes the registry's current revision as the expected one. A stale value fails, as the
        // late install below shows.
        return registry.install(zip, f.release(zip, kind, "acme", key, "1.0.0"), registry.revision());
    }

    private static PluginReleaseSelection installLocal(LocalPluginRegistry registry, byte[] zip) {
        var inspection = registry.inspectLocal(zip);
        // Local installs confirm with the digest the inspection itself reported.
        return registry.installLocal(inspection, inspection.sha256());
    }

    @Test
    void signedReleasesOfBothKindsInstallAndARevokedOneIsRefused() {
        var registry = signed();
        byte[] old = plugin(V1, "acme", "old", "1.0.0");
        // The revocation names the old package's digest before it is ever installed. Installing it
        // afterwards must fail with IllegalArgumentException.
        registry.importRevocations(f.revocations(1, 1, "", "\"" + PluginTrust.digest(old) + "\""));

        assertFalse(install(registry, V1, "reports").isHttpActionV3());
        assertTrue(install(registry, V3, "fetch").isHttpActionV3());
        assertThrows(IllegalArgumentException.class,
                () -> registry.install(old, f.release(old, V1, "acme", "old", "1.0.0"), registry.revision()));
        byte[] late = plugin(V1, "acme", "late", "1.0.0");
        // Expected revision 0 is stale after the installs above, so this install is a revision
        // conflict.
        assertThrows(LocalPluginRegistry.RevisionConflictException.class,
                () -> registry.install(late, f.release(late, V1, "acme", "late", "1.0.0"), 0));

        // A new registry on the same directory, given only the anchor, still lists both releases
        // as verified, enabled and available, in install order.
        var reopened = new LocalPluginRegistry(dir.resolve("registry"), f.anchor()).inventory();
        assertEquals(List.of("signed-v1", "signed-v3"), reopened.releases.stream().map(r -> r.admission).toList());
        assertTrue(reopened.releases.stream().allMatch(r -> r.available && r.enabled && r.publisherVerified));
    }

    @Test
    void localInstallNeedsTheInspectedDigestAndRefusesReservedPublishers() {
        var registry = new LocalPluginRegistry(dir);
        byte[] zip = plugin(V1, "acme", "notes", "1.0.0");
        var cancelled = registry.inspectLocal(zip);
        // Once an inspection is cancelled it cannot be installed, even with its own digest.
        registry.cancelInspection(cancelled);
        assertThrows(IllegalArgumentException.class, () -> registry.installLocal(cancelled, cancelled.sha256()));

        var inspection = registry.inspectLocal(zip);
        assertThrows(IllegalArgumentException.class, () -> registry.installLocal(inspection, "0".repeat(64)));
        // A correct confirmation returns the same selection the inspection described.
        assertEquals(inspection.selection(), registry.installLocal(inspection, inspection.sha256()));
        assertEquals("local-consent-v1", registry.inventory().releases.get(0).admission);

        // Both reserved publisher names are refused at inspection, while systems is accepted, so
        // the check is not a prefix match.
        for (String reserved : List.of("soltenix", "system-tools")) {
            assertThrows(IllegalArgumentException.class, () -> registry.inspectLocal(plugin(V1, reserved, "x", "1")));
        }
        assertEquals("systems", registry.inspectLocal(plugin(V1, "systems", "x", "1")).manifest().publisher());
    }

    @Test
    void inventoryFollowsEnableAndUninstall() {
        var registry = new LocalPluginRegistry(dir);
        var selection = installLocal(registry, plugin(V1, "acme", "notes", "1.0.0"));
        // Local consent installs start out disabled.
        assertFalse(registry.inventory().releases.get(0).enabled);

        registry.setEnabled(selection, true);
        var inventory = registry.inventory();
        assertEquals(registry.revision(), inventory.revision);
        assertTrue(inventory.releases.get(0).enabled);

        registry.uninstall(selection);
        assertTrue(registry.inventory().releases.isEmpty());
        // The tombstone keeps the identity bound to its first package.
        byte[] other = Fixtures.zip("plugin.json", Fixtures.manifest(V1, "acme", "notes", "1.0.0", ""));
        // A different package with the same publisher, key and version can be inspected but not
        // installed after the uninstall.
        var inspection = registry.inspectLocal(other);
        assertThrows(IllegalArgumentException.class, () -> registry.installLocal(inspection, inspection.sha256()));
    }

    @Test
    void publicationsAndLeasesHoldReleasesUntilRemoved() {
        var registry = new LocalPluginRegistry(dir);
        var selection = installLocal(registry, plugin(V1, "acme", "notes", "1.0.0"));
        // Publishing a disabled release fails, so the release is enabled first.
        assertThrows(IllegalArgumentException.class, () -> registry.publish("main", List.of(selection)));
        registry.setEnabled(selection, true);

        registry.publish("main", List.of(selection));
        var captured = registry.capture("lease-1", List.of(selection));
        assertEquals(selection.packageSha256(), captured.get(selection).sha256());
        // Reusing lease id lease-1 for a second capture is refused.
        assertThrows(IllegalArgumentException.class, () -> registry.capture("lease-1", List.of(selection)));
        var row = registry.inventory().releases.get(0);
        assertEquals(List.of("main"), row.publications);
        assertEquals(List.of("lease-1"), row.leases);
        // Uninstall is refused while a publication or a lease still holds the release; both are
        // removed before it succeeds.
        assertThrows(IllegalStateException.class, () -> registry.uninstall(selection));

        registry.removePublication("main");
        registry.releaseLease("lease-1");
        registry.uninstall(selection);
        assertTrue(registry.inventory().releases.isEmpty());
    }

    @Test
    void admittedRunKeepsItsLeaseUntilTheTerminalIsAcknowledged() {
        var registry = new LocalPluginRegistry(dir);
        var selection = installLocal(registry, plugin(V1, "acme", "notes", "1.0.0"));
        registry.setEnabled(selection, true);
        registry.publish("main", List.of(selection));
        var run = new LocalPluginRegistry.RunIdentity("profile", "run-1", "session", "lease-1", 1, "main", "a".repeat(64));
        byte[] terminal = "done".getBytes(StandardCharsets.UTF_8);

        long revision = registry.revision();
        // Admitting a run with no selections is refused.
        assertThrows(IllegalArgumentException.class, () -> registry.transaction(revision, tx -> tx.admit(run, List.of())));
        assertThrows(IllegalStateException.class, () -> registry.transaction(revision, tx -> {
            tx.admit(run, List.of(selection));
            throw new IllegalStateException("work failed");
        }));
        assertEquals(revision, registry.revision());
        registry.transaction(revision, tx -> tx.admit(run, List.of(selection)));
        // A successful transaction advances the revision by one, so reusing the old revision now
        // conflicts.
        assertThrows(LocalPluginRegistry.RevisionConflictException.class,
                () -> registry.transaction(revision, tx -> tx.recovery("lease-1")));
        // The terminal for run attempt 1 is committed once. A second commit with different bytes
        // for the same attempt is refused.
        var record = registry.transaction(revision + 1, tx -> tx.commitTerminal(run, 1, terminal));
        assertThrows(IllegalArgumentException.class,
                () -> registry.transaction(revision + 2, tx -> tx.commitTerminal(run, 1, new byte[] {1})));
        // The lease cannot be released while its run has an unacknowledged terminal.
        assertThrows(IllegalStateException.class, () -> registry.releaseLease("lease-1"));

        var reopened = new LocalPluginRegistry(dir);
        assertEquals(record.terminalDigest, reopened.recoveryRecords().get(0).terminalDigest);
        reopened.transaction(revision + 2, tx -> {
            // Acknowledgement names the committed terminalDigest. Afterwards the record reads as
            // acknowledged, its terminal bytes are still readable, and the lease is gone.
            tx.acknowledge(run, 1, record.terminalDigest, "b".repeat(64));
            return null;
        });
        var acknowledged = new LocalPluginRegistry(dir).recoveryRecords().get(0);
        assertTrue(acknowledged.acknowledged);
        assertEquals("done", new String(acknowledged.terminal(), StandardCharsets.UTF_8));
        assertTrue(reopened.inventory().releases.get(0).leases.isEmpty());
        // Asking for recovery of a lease with no record returns null.
        assertNull(reopened.transaction(revision + 3, tx -> tx.recovery("lease-2")));
    }

    @Test
    void v3ContextsResolveTheirOwnKindAtTheirRevisionOnly() {
        var registry = signed();
        var remote = install(registry, V3, "remote");
        byte[] zip = plugin(V3, "acme", "fetch", "1.0.0");
        // The local v3 release is enabled explicitly, and the signed one was installed enabled.
        registry.setEnabled(installLocal(registry, zip), true);
        var local = new V3Identity("acme", "fetch", "1.0.0", PluginTrust.digest(zip));
        var signed = new V3Identity("acme", "remote", "1.0.0", remote.packageSha256());

        var localContext = registry.localV3Context();
        var signedContext = registry.signedV3Context();
        assertEquals(local.sha256(), localContext.resolveAndVerify(local).sha256());
        assertEquals(signed.sha256(), signedContext.resolveAndVerify(signed).sha256());
        // The local context refuses the identity of a signed release.
        assertThrows(IllegalArgumentException.class, () -> localContext.resolveAndVerify(signed));

        // The test expects the first inventory row to be the signed release, carrying a selection
        // issued by the signed context.
        var issued = registry.inventory().releases.get(0).selection;
        signedContext.requireSelection(issued);
        // A selection issued by the signed context is rejected by the local one because the issuer
        // kinds differ.
        assertThrows(IllegalArgumentException.class, () -> localContext.requireSelection(issued));

        // Disabling moves the registry on. The older signed context then fails with
        // REGISTRY_CHANGED, and the old selection is refused.
        registry.setEnabled(issued, false);
        assertEquals(PluginLockException.Code.REGISTRY_CHANGED,
                assertThrows(PluginLockException.class, () -> signedContext.resolveAndVerify(signed)).code());
        assertThrows(IllegalArgumentException.class, () -> registry.setEnabled(issued, true));
    }
}
