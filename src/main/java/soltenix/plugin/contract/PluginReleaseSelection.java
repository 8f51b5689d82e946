/*
 * Names one exact release: publisher, plugin key, package version and package SHA-256, the forms
 * of a package manifest. A selection made by the constructor names a plain release. An
 * http-action-v3 selection is either a bare reference, or one issued by a v3 context and bound to
 * that context's kind, authority and generation, so that only a context of the same kind, the same
 * authority and generation accepts it again. Equality looks at the release and whether it is v3,
 * not at who issued it.
 */
package soltenix.plugin.contract;

import java.util.Objects;

public final class PluginReleaseSelection {
    private final String publisher;
    private final String pluginKey;
    private final String packageVersion;
    private final String packageSha256;
    private final boolean httpActionV3;
    /** The context that issued this selection, or null. */
    private final Issuer issuer;

    public PluginReleaseSelection(String publisher, String pluginKey, String packageVersion, String packageSha256) {
        this(publisher, pluginKey, packageVersion, packageSha256, false, null);
    }

    private PluginReleaseSelection(String publisher, String pluginKey, String packageVersion,
            String packageSha256, boolean httpActionV3, Issuer issuer) {
        // These fields become path components of registry directories, so each must have its form.
        if (publisher == null || !PluginManifest.NAME.matcher(publisher).matches()
                || pluginKey == null || !PluginManifest.NAME.matcher(pluginKey).matches()
                || packageVersion == null || !PluginManifest.VERSION.matcher(packageVersion).matches()
                || packageSha256 == null || !packageSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid release selection");
        }
        this.publisher = publisher;
        this.pluginKey = pluginKey;
        this.packageVersion = packageVersion;
        this.packageSha256 = packageSha256;
        this.httpActionV3 = httpActionV3;
        this.issuer = issuer;
    }

    public static PluginReleaseSelection httpActionV3Reference(V3Identity identity) {
        return new PluginReleaseSelection(identity.publisher(), identity.pluginKey(),
                identity.packageVersion(), identity.sha256(), true, null);
    }

    public String publisher() {
        return publisher;
    }

    public String pluginKey() {
        return pluginKey;
    }

    public String packageVersion() {
        return packageVersion;
    }

    public String packageSha256() {
        return packageSha256;
    }

    public boolean isHttpActionV3() {
        return httpActionV3;
    }

    /** Fails unless the package is this exact release, of this selection's kind. */
    public void requireExact(VerifiedPluginPackage pluginPackage) throws PluginException {
        PluginManifest manifest = pluginPackage.manifest();
        if (!manifest.publisher().equals(publisher) || !manifest.pluginKey().equals(pluginKey)
                || !manifest.packageVersion().equals(packageVersion)
                || !pluginPackage.sha256().equals(packageSha256)
                || (pluginPackage.kind() == VerifiedPluginPackage.Kind.HTTP_ACTION_V3) != httpActionV3) {
            throw new PluginException(PluginException.Code.SELECTION_MISMATCH,
                    "Package is not the selected release");
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PluginReleaseSelection that && publisher.equals(that.publisher)
                && pluginKey.equals(that.pluginKey) && packageVersion.equals(that.packageVersion)
                && packageSha256.equals(that.packageSha256) && httpActionV3 == that.httpActionV3;
    }

    @Override
    public int hashCode() {
        return Objects.hash(publisher, pluginKey, packageVersion, packageSha256, httpActionV3);
    }

    public record V3Identity(String publisher, String pluginKey, String packageVersion, String sha256) { }

    /** Who issued a v3 selection; the authority is compared as the same object. */
    private record Issuer(Class<?> kind, Object authority, long generation, long issuerVersion, long sequence) {
        PluginReleaseSelection issue(VerifiedPluginPackage verified) {
            if (verified.kind() != VerifiedPluginPackage.Kind.HTTP_ACTION_V3) {
                throw new IllegalArgumentException("Only http-action-v3 packages have v3 selections");
            }
            PluginManifest manifest = verified.manifest();
            return new PluginReleaseSelection(manifest.publisher(), manifest.pluginKey(),
                    manifest.packageVersion(), verified.sha256(), true, this);
        }

        void require(PluginReleaseSelection selection) {
            Issuer other = selection.issuer;
            if (!selection.httpActionV3 || other == null || other.kind != kind || other.authority != authority
                    || other.generation != generation || other.issuerVersion != issuerVersion
                    || other.sequence != sequence) {
                throw new IllegalArgumentException("Selection was not issued by this context");
            }
        }
    }

    /** Issues and accepts v3 selections of locally consented packages. */
    public abstract static class LocalConsentV3Context {
        protected abstract Object authorityIdentity();

        protected abstract long authorityGeneration();

        public abstract VerifiedPluginPackage resolveAndVerify(V3Identity identity);

        private Issuer issuer() {
            return new Issuer(LocalConsentV3Context.class, authorityIdentity(), authorityGeneration(), 0, 0);
        }

        protected final PluginReleaseSelection selectionOfVerified(VerifiedPluginPackage verified) {
            return issuer().issue(verified);
        }

        public final void requireSelection(PluginReleaseSelection selection) {
            issuer().require(selection);
        }
    }

    /** Issues and accepts v3 selections of signed packages, bound to a trust and revocation state. */
    public abstract static class V3VerificationContext {
        private final long issuerVersion;
        private final long sequence;

        protected V3VerificationContext(long issuerVersion, long sequence) {
            this.issuerVersion = issuerVersion;
            this.sequence = sequence;
        }

        protected abstract Object authorityIdentity();

        protected abstract long authorityGeneration();

        public abstract VerifiedPluginPackage resolveAndVerify(V3Identity identity);

        private Issuer issuer() {
            return new Issuer(V3VerificationContext.class, authorityIdentity(), authorityGeneration(),
                    issuerVersion, sequence);
        }

        protected final PluginReleaseSelection selectionOfVerified(VerifiedPluginPackage verified) {
            return issuer().issue(verified);
        }

        public final void requireSelection(PluginReleaseSelection selection) {
            issuer().require(selection);
        }
    }
}
