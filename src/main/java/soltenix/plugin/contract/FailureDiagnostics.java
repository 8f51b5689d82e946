/*
 * Log helpers: describe gives one line naming each failure in a cause chain by class and by code
 * (for contract failures) or message, and caused attaches a cause and hands the target back.
 */
package soltenix.plugin.contract;

public final class FailureDiagnostics {
    private FailureDiagnostics() { }

    public static String describe(Throwable failure) {
        StringBuilder line = new StringBuilder();
        // At most eight links are named, so a cause chain that loops back still ends.
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            if (depth > 0) {
                line.append(" <- ");
            }
            line.append(current.getClass().getSimpleName()).append(": ");
            if (current instanceof PluginException plugin) {
                line.append(plugin.code());
            } else if (current instanceof PluginLockException lock) {
                line.append(lock.code());
            } else {
                line.append(current.getMessage());
            }
        }
        return line.toString();
    }

    public static Throwable caused(Throwable target, Throwable cause) {
        target.initCause(cause);
        return target;
    }
}
