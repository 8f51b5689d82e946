/*
 * Tests PluginReleaseSelector.select, which picks from a catalog the release to use for an
 * operation name and contract version, and its version comparison. Releases are installed into a
 * FilePluginReleaseRegistry rooted in a temp directory. One test wraps the registry in a catalog
 * whose discover installs another plugin mid-call. This shows that the selector refuses with
 * REGISTRY_CHANGED when the catalog moves while it is being scanned.
 */
package soltenix.plugin.registry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginLockException;
import soltenix.plugin.contract.PluginReleaseResolutionView;
import soltenix.plugin.contract.PluginReleaseSelection;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static soltenix.plugin.registry.Fixtures.V1;
import static soltenix.plugin.registry.Fixtures.manifest;
import static soltenix.plugin.registry.Fixtures.operation;
import static soltenix.plugin.registry.Fixtures.zip;

class PluginReleaseSelectorTest {
    @TempDir
    Path root;

    /**
     * Each release declares only acme.reports.render.v2, so versions differ solely by package
     * version and declared contract version.
     */
    private static byte[] release(String version, String contractVersion) {
        return zip("plugin.json", manifest(V1, "acme", "reports", version, operation("acme.reports.render.v2", contractVersion)));
    }

    @Test
    void picksTheHighestAvailableVersionThatDeclaresTheContract() throws Exception {
        var registry = new FilePluginReleaseRegistry(root);
        registry.install(release("1.9", "2"));
        // Trace for contract "2": candidates are 1.9, 1.10 and 2.0, since 1.11 declares contract
        // 3. Then 2.0 is revoked, and 1.10 beats 1.9 because 10 > 9 when compared as numbers, even
        // though "1.9" is larger as text.
        var best = registry.install(release("1.10", "2")).selection();
        registry.install(release("1.11", "3"));
        var revoked = registry.install(release("2.0", "2")).selection();
        registry.revoke(revoked);
        assertEquals(best, PluginReleaseSelector.select("acme.reports.render.v2", "2", registry));
        // No release declares contract 4, and no release declares the operation name
        // "acme.reports", so both are unavailable. A non-numeric contract version is a different
        // failure, IllegalArgumentException.
        assertThrows(PluginReleaseUnavailable.class, () -> PluginReleaseSelector.select("acme.reports.render.v2", "4", registry));
        assertThrows(PluginReleaseUnavailable.class, () -> PluginReleaseSelector.select("acme.reports", "2", registry));
        assertThrows(IllegalArgumentException.class, () -> PluginReleaseSelector.select("acme.reports.render.v2", "two", registry));
    }

    @Test
    void aCatalogChangedDuringTheScanIsRefused() throws Exception {
        var registry = new FilePluginReleaseRegistry(root);
        registry.install(release("1", "2"));
        // Every method delegates to the real registry except discover, which first installs
        // acme/other. This changes the registry while the selector is inside its scan.
        PluginReleaseCatalog changing = new PluginReleaseCatalog() {
            public Release install(byte[] zipBytes) throws PluginException { return registry.install(zipBytes); }
            public Release revoke(PluginReleaseSelection selection) { return registry.revoke(selection); }
            public PluginReleaseResolutionView snapshot() { return registry.snapshot(); }
            public long generation() { return registry.generation(); }

            public List<Release> discover(String publisher, String pluginKey) {
                try {
                    registry.install(Fixtures.plugin(V1, "acme", "other", "1"));
                } catch (PluginException e) {
                    throw new IllegalStateException(e);
                }
                return registry.discover(publisher, pluginKey);
            }
        };
        assertEquals(PluginLockException.Code.REGISTRY_CHANGED, assertThrows(PluginLockException.class,
                () -> PluginReleaseSelector.select("acme.reports.render.v2", "2", changing)).code());
    }

    @Test
    void versionsCompareNumericallyPerSegment() {
        // Only the sign is checked, since the magnitude of the result is not part of the rule.
        // "1.0" equals "1", so a trailing zero segment adds nothing.
        assertEquals(1, Integer.signum(PluginReleaseSelector.compare("1.10", "1.9")));
        assertEquals(0, PluginReleaseSelector.compare("1.0", "1"));
    }
}
