/*
 * Picks the newest installed release that provides a given operation at a given contract version.
 * select derives the publisher and plugin key from the operation id and takes a catalog snapshot.
 * It then scans the discovered releases and resolves each available one through the snapshot to
 * read its operation contracts. The highest package version, ranked by compare, is kept. The
 * snapshot must still be current after the scan, or the choice is dropped with a registry-changed
 * lock failure.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.PluginLockException;
import soltenix.plugin.contract.PluginReleaseLock;
import soltenix.plugin.contract.PluginReleaseResolutionView;
import soltenix.plugin.contract.PluginReleaseSelection;
import soltenix.plugin.contract.VerifiedPluginPackage;

import java.math.BigInteger;

public final class PluginReleaseSelector {
    private PluginReleaseSelector() { }

    public static PluginReleaseSelection select(String operationId, String contractVersion, PluginReleaseCatalog catalog) {
        PluginReleaseLock.validateOperation(operationId, contractVersion);
        // Splits into at most three parts, so "acme.reports.render.v2" gives publisher acme,
        // plugin key reports and the remainder "render.v2"; fewer than three parts means nothing
        // can match.
        String[] parts = operationId.split("\\.", 3);
        if (parts.length != 3 || catalog == null) {
            throw new PluginReleaseUnavailable(operationId, contractVersion);
        }
        // The snapshot is taken before discover, so the later isCurrent check covers the whole
        // scan.
        PluginReleaseResolutionView snapshot = catalog.snapshot();
        PluginReleaseSelection best = null;
        for (PluginReleaseCatalog.Release release : catalog.discover(parts[0], parts[1])) {
            if (release.status() != PluginReleaseCatalog.Status.AVAILABLE) {
                continue;
            }
            VerifiedPluginPackage pluginPackage = snapshot.resolveExact(release.selection());
            VerifiedPluginPackage.OperationContract contract = pluginPackage.operations().get(operationId);
            if (contract == null || !contractVersion.equals(contract.declaration().contractVersion())) {
                continue;
            }
            // Only a strictly greater version replaces best, so among equal versions the first
            // discovered release wins.
            if (best == null || compare(release.selection().packageVersion(), best.packageVersion()) > 0) {
                best = release.selection();
            }
        }
        // The staleness check comes before the empty check, so a changed registry is reported as
        // REGISTRY_CHANGED even when nothing matched.
        if (!snapshot.isCurrent()) {
            throw new PluginLockException(PluginLockException.Code.REGISTRY_CHANGED);
        }
        if (best == null) {
            throw new PluginReleaseUnavailable(operationId, contractVersion);
        }
        return best;
    }

    /**
     * Compares dot-separated segments as BigIntegers and pads the shorter side with zeros: "1.10"
     * beats "1.9" because 10 > 9, and "1.0" equals "1". A non-numeric segment makes BigInteger
     * throw NumberFormatException.
     */
    static int compare(String left, String right) {
        String[] x = left.split("\\.");
        String[] y = right.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = new BigInteger(i < x.length ? x[i] : "0")
                    .compareTo(new BigInteger(i < y.length ? y[i] : "0"));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
