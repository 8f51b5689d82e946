/*
 * Unchecked failure of release locking and resolution; the message is the code's name.
 */
package soltenix.plugin.contract;

public final class PluginLockException extends RuntimeException {
    public enum Code {
        REGISTRY_CHANGED,
        LOCK_LIMIT_EXCEEDED,
        RELEASE_CONFLICT,
        RELEASE_MISSING,
        RELEASE_DIGEST_MISMATCH,
        RELEASE_REVOKED
    }

    private final Code code;

    public PluginLockException(Code code) {
        super(code.name());
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
