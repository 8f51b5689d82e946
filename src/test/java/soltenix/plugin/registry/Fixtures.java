/*
 * Builds test inputs for the registry tests: plugin ZIPs with generated manifests, and
 * Ed25519-signed JSON envelopes. The static helpers make packages and signatures. Each instance
 * generates its own root, next-root, release and revocation keys, so the documents from one
 * instance verify only against that instance's anchor. The documents chain together: anchor()
 * lists the version 1 roots, rotation() moves to version 2, trust() delegates the release and
 * revocation keys, and release() and revocations() are signed by those delegated keys.
 */
package soltenix.plugin.registry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packages and Ed25519-signed trust metadata made for the tests. */
final class Fixtures {
    static final String V1 = "pure-data-v1";
    static final String V3 = "http-action-v3";

    /**
     * There are three keys per root set. Signatures use ids r0, r1 and r2 in this order.
     */
    final KeyPair[] roots = {key(), key(), key()};
    final KeyPair[] nextRoots = {key(), key(), key()};
    final KeyPair release = key();
    final KeyPair revocation = key();

    static byte[] zip(String... namesAndContents) {
        var out = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // Arguments alternate entry name and entry content, and entries are written in the
                // order given as UTF-8 text.
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * operations is raw JSON spliced into the array, so an empty string gives an empty operations
     * list. Targets are always cli and desktop.
     */
    static String manifest(String kind, String publisher, String key, String version, String operations) {
        return "{\"schemaVersion\":1,\"packageKind\":\"" + kind + "\",\"publisher\":\"" + publisher
                + "\",\"pluginKey\":\"" + key + "\",\"packageVersion\":\"" + version
                + "\",\"targets\":[\"cli\",\"desktop\"],\"operations\":[" + operations + "]}";
    }

    static String operation(String id, String contractVersion) {
        return "{\"operationId\":\"" + id + "\",\"contractVersion\":\"" + contractVersion + "\"}";
    }

    /** A package of the kind with one operation publisher.key.render at contract 1. */
    static byte[] plugin(String kind, String publisher, String key, String version) {
        // A v3 package gets permissions.json, and a v1 package gets an ordinary data file instead,
        // because the kind check requires permissions.json for v3 and forbids it for v1.
        String manifest = manifest(kind, publisher, key, version, operation(publisher + "." + key + ".render", "1"));
        return kind.equals(V3)
                ? zip("plugin.json", manifest, "permissions.json", "{\"hosts\":[\"example.test\"]}")
                : zip("plugin.json", manifest, "data/table.csv", "a,b\n");
    }

    static KeyPair key() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key object is left unclosed so that callers can append more fields before the closing
     * brace; rootKeys and trust both do this.
     */
    static String keyJson(String id, KeyPair key) {
        return "{\"keyId\":\"" + id + "\",\"algorithm\":\"Ed25519\",\"publicKeyX509Base64\":\""
                + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\"";
    }

    static String rootKeys(KeyPair[] keys) {
        // Closes each key object, giving three complete root key entries with ids r0, r1 and r2.
        return keyJson("r0", keys[0]) + "}," + keyJson("r1", keys[1]) + "}," + keyJson("r2", keys[2]) + "}";
    }

    /**
     * idsAndKeys alternates a key id and its KeyPair. Each pair adds one signature object, joined
     * by commas, to the array.
     */
    static String signatures(String domain, byte[] payload, Object... idsAndKeys) {
        var out = new StringBuilder("[");
        for (int i = 0; i < idsAndKeys.length; i += 2) {
            try {
                var signer = Signature.getInstance("Ed25519");
                signer.initSign(((KeyPair) idsAndKeys[i + 1]).getPrivate());
                // The domain and a newline are signed ahead of the payload, so the same payload
                // signed under two domain constants gives signatures over different bytes.
                signer.update((domain + "\n").getBytes(StandardCharsets.UTF_8));
                signer.update(payload);
                out.append(i == 0 ? "" : ",").append("{\"keyId\":\"").append(idsAndKeys[i])
                        .append("\",\"signatureBase64\":\"")
                        .append(Base64.getEncoder().encodeToString(signer.sign())).append("\"}");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.append(']').toString();
    }

    static byte[] envelope(String domain, String payload, Object... idsAndKeys) {
        byte[] raw = payload.getBytes(StandardCharsets.UTF_8);
        // The signatures cover the raw payload bytes, which are also what payloadBase64 encodes.
        return ("{\"schemaVersion\":1,\"payloadBase64\":\"" + Base64.getEncoder().encodeToString(raw)
                + "\",\"signatures\":" + signatures(domain, raw, idsAndKeys) + "}").getBytes(StandardCharsets.UTF_8);
    }

    byte[] anchor() {
        // The threshold is 2 of the 3 version 1 root keys.
        return ("{\"schemaVersion\":1,\"rootVersion\":1,\"keys\":[" + rootKeys(roots) + "],\"threshold\":2}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The update from root version 1 to 2, signed by two old and two new root keys. */
    byte[] rotation() {
        // previousRootDigest is the SHA-256 of this instance's exact anchor bytes. anchor()
        // rebuilds the same bytes each call because the keys are fixed per instance.
        byte[] raw = ("{\"schemaVersion\":1,\"previousRootVersion\":1,\"previousRootDigest\":\""
                + PluginTrust.digest(anchor()) + "\",\"rootVersion\":2,\"keys\":[" + rootKeys(nextRoots)
                + "],\"threshold\":2}").getBytes(StandardCharsets.UTF_8);
        // Two old keys (r0, r1) and two new keys (r1, r2) sign, which meets threshold 2 on both
        // sides of the rotation.
        return ("{\"schemaVersion\":1,\"payloadBase64\":\"" + Base64.getEncoder().encodeToString(raw)
                + "\",\"oldSignatures\":" + signatures(PluginTrust.ROOT, raw, "r0", roots[0], "r1", roots[1])
                + ",\"newSignatures\":" + signatures(PluginTrust.ROOT, raw, "r1", nextRoots[1], "r2", nextRoots[2])
                + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** A delegation of release key "rel" (for publisher acme) and revocation key "rev". */
    byte[] trust(long rootVersion, long trustVersion, String revokedKeys) {
        // Trust for root version 1 is signed by the first root set, and any other version by the
        // next roots. Signers r0 and r1 are used either way.
        KeyPair[] signers = rootVersion == 1 ? roots : nextRoots;
        // The release key is limited to one publisher and the revocation key to none, both for
        // trust versions 1 to 9. revokedKeys is spliced raw into the array.
        return envelope(PluginTrust.TRUST, "{\"schemaVersion\":1,\"rootVersion\":" + rootVersion
                + ",\"trustVersion\":" + trustVersion + ",\"keys\":["
                + keyJson("rel", release) + ",\"purpose\":\"release\",\"publishers\":[\"acme\"],"
                + "\"minTrustVersion\":1,\"maxTrustVersion\":9},"
                + keyJson("rev", revocation) + ",\"purpose\":\"revocation\",\"publishers\":[],"
                + "\"minTrustVersion\":1,\"maxTrustVersion\":9}],\"revoked\":[" + revokedKeys + "]}",
                "r0", signers[0], "r1", signers[1]);
    }

    byte[] release(byte[] zip, String kind, String publisher, String key, String version) {
        // The digest and byte length come from the zip passed in, and the envelope is signed only
        // by the delegated key rel under trust version 1.
        return envelope(PluginTrust.RELEASE, "{\"schemaVersion\":1,\"publisher\":\"" + publisher
                + "\",\"pluginKey\":\"" + key + "\",\"packageVersion\":\"" + version
                + "\",\"packageSha256\":\"" + PluginTrust.digest(zip) + "\",\"packageBytes\":" + zip.length
                + ",\"keyId\":\"rel\",\"publishedAt\":\"2026-01-01T00:00:00Z\",\"trustVersion\":1,"
                + "\"packageKind\":\"" + kind + "\"}", "rel", release);
    }

    byte[] revocations(long trustVersion, long sequence, String revokedKeys, String revokedReleases) {
        // revokedKeys and revokedReleases are raw JSON list bodies, such as one quoted package
        // digest. The envelope is signed by rev.
        return envelope(PluginTrust.REVOCATION, "{\"schemaVersion\":1,\"trustVersion\":" + trustVersion
                + ",\"sequence\":" + sequence + ",\"revokedKeys\":[" + revokedKeys
                + "],\"revokedReleases\":[" + revokedReleases + "]}", "rev", revocation);
    }
}
