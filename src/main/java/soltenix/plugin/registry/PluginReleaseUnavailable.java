/*
 * Unchecked exception raised when no available release supplies an operation at the requested
 * contract version; its message names both and asks for the plugin to be installed.
 */
package soltenix.plugin.registry;

public final class PluginReleaseUnavailable extends RuntimeException {
    public PluginReleaseUnavailable(String operationId, String contractVersion) {
        super("Install plugin for " + operationId + " (contract " + contractVersion + ") before publishing.");
    }
}
