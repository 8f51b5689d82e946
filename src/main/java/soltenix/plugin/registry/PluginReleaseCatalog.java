/*
 * Declares a plugin release store that installs packages from zip bytes, lists releases for a
 * publisher and plugin key, revokes an exact release, takes a resolution snapshot and reports a
 * generation number. Each release is reported as a Release that pairs its identity selection with
 * one of three statuses.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginReleaseResolutionView;
import soltenix.plugin.contract.PluginReleaseSelection;

import java.util.List;

public interface PluginReleaseCatalog {
    /**
     * PluginReleaseSelector considers only AVAILABLE releases and skips MISSING_BYTES and REVOKED
     * ones.
     */
    enum Status { AVAILABLE, MISSING_BYTES, REVOKED }

    final class Release {
        private final PluginReleaseSelection selection;
        private final Status status;

        public Release(PluginReleaseSelection selection, Status status) {
            this.selection = selection;
            this.status = status;
        }

        public PluginReleaseSelection selection() {
            return selection;
        }

        public Status status() {
            return status;
        }
    }

    Release install(byte[] zipBytes) throws PluginException;
    List<Release> discover(String publisher, String pluginKey);
    Release revoke(PluginReleaseSelection selection);
    PluginReleaseResolutionView snapshot();
    long generation();
}
