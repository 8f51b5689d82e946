/*
 * Checked failure of the plugin contract: strict JSON reading and writing, and package and
 * selection checks. Each failure carries a Code that callers log and compare.
 */
package soltenix.plugin.contract;

public final class PluginException extends Exception {
    public enum Code {
        INVALID_JSON,
        LIMIT_EXCEEDED,
        INVALID_INPUT,
        INVALID_PACKAGE,
        INVALID_MANIFEST,
        SELECTION_MISMATCH
    }

    private final Code code;

    public PluginException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
