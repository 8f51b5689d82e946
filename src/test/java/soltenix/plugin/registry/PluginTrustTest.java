/*
 * Tests PluginTrust's chain of trust. A root is anchored and may be rotated, a delegation document
 * is verified against the root's current version, and that delegation then checks release
 * signatures and signed revocation lists. One Fixtures object produces all the signed documents,
 * so they match each other.
 */
package soltenix.plugin.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import org.junit.jupiter.api.Test;

class PluginTrustTest {
    /**
     * JUnit creates a new test instance per method, so each test gets its own Fixtures.
     */
    private final Fixtures f = new Fixtures();

    @Test
    void rotatedRootDelegatesAReleaseKeyAndRevocationsAreRead() {
        PluginTrust.Root root = PluginTrust.Root.anchor(f.anchor()).rotate(f.rotation());
        // One rotation moves the anchored root to version 2. The delegation document below names
        // version 2 to match, and the last test shows that a version-1 document is refused after
        // rotation.
        assertEquals(2, root.version());
        PluginTrust.Delegation trust = PluginTrust.Delegation.verify(root, f.trust(2, 1, ""));
        byte[] zip = Fixtures.plugin(Fixtures.V1, "acme", "reports", "1.0.0");
        byte[] signature = f.release(zip, Fixtures.V1, "acme", "reports", "1.0.0");

        // The verified release reports the same digest that PluginTrust.digest computes over the
        // whole zip.
        assertEquals(PluginTrust.digest(zip), trust.verifyRelease(zip, signature, Set.of(), Set.of()).sha256());
        // Only the sequence (3) and the revoked key ids are asserted; the listed release digest is
        // passed but not checked here.
        PluginTrust.Revocations revocations = trust.verifyRevocations(
                f.revocations(1, 3, "\"rel\"", "\"" + PluginTrust.digest(zip) + "\""));
        assertEquals(3, revocations.sequence);
        assertEquals(Set.of("rel"), revocations.keys);
    }

    @Test
    void refusesTamperedZipRevokedKeyRevokedReleaseAndOldRootSignatures() {
        PluginTrust.Root root = PluginTrust.Root.anchor(f.anchor());
        PluginTrust.Delegation trust = PluginTrust.Delegation.verify(root, f.trust(1, 1, ""));
        byte[] zip = Fixtures.plugin(Fixtures.V1, "acme", "reports", "1.0.0");
        byte[] signature = f.release(zip, Fixtures.V1, "acme", "reports", "1.0.0");
        byte[] other = Fixtures.plugin(Fixtures.V1, "acme", "reports", "1.0.1");

        // Four separate refusals, all IllegalArgumentException: a different zip under the 1.0.0
        // signature, the signing key id "rel" passed as revoked, the zip's digest passed as a
        // revoked release, and a delegation that itself lists "rel" as revoked.
        assertThrows(IllegalArgumentException.class, () -> trust.verifyRelease(other, signature, Set.of(), Set.of()));
        assertThrows(IllegalArgumentException.class, () -> trust.verifyRelease(zip, signature, Set.of("rel"), Set.of()));
        assertThrows(IllegalArgumentException.class,
                () -> trust.verifyRelease(zip, signature, Set.of(), Set.of(PluginTrust.digest(zip))));
        PluginTrust.Delegation revoked = PluginTrust.Delegation.verify(root, f.trust(1, 1, "\"rel\""));
        assertThrows(IllegalArgumentException.class, () -> revoked.verifyRelease(zip, signature, Set.of(), Set.of()));
        PluginTrust.Root rotated = root.rotate(f.rotation());
        assertThrows(IllegalArgumentException.class, () -> PluginTrust.Delegation.verify(rotated, f.trust(1, 1, "")));
    }
}
