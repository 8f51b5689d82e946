/*
 * Checks the operation identity a release lock names: an operation id is dot-separated lowercase
 * name parts such as acme.reports.render.v2, and a contract version is dot-separated digits.
 */
package soltenix.plugin.contract;

import java.util.regex.Pattern;

public final class PluginReleaseLock {
    private static final Pattern OPERATION_ID = Pattern.compile("[a-z][a-z0-9-]*(\\.[a-z][a-z0-9-]*)*");

    private PluginReleaseLock() { }

    public static void validateOperation(String operationId, String contractVersion) {
        if (operationId == null || !OPERATION_ID.matcher(operationId).matches()) {
            throw new IllegalArgumentException("Invalid operation id");
        }
        if (contractVersion == null || !PluginManifest.VERSION.matcher(contractVersion).matches()) {
            throw new IllegalArgumentException("Invalid contract version");
        }
    }
}
