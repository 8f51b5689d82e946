/*
 * A plugin package read from its ZIP bytes and checked: at most 2,097,152 bytes, entry names
 * that are relative and free of '..', no entry twice, and a manifest plugin.json whose
 * packageKind is the one the caller opens. An http-action-v3 package also holds permissions.json,
 * a strict JSON object whose SHA-256 it reports; a pure-data-v1 package holds no such entry.
 */
package soltenix.plugin.contract;

import soltenix.plugin.registry.LocalSecurityJson;
import soltenix.plugin.registry.PluginTrust;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class VerifiedPluginPackage {
    /**
     * Limits the compressed input, and is checked before the bytes are copied or parsed.
     */
    private static final int MAX_PACKAGE_BYTES = 2_097_152;
    /** Inflated bytes of all entries together, read at most. */
    private static final int MAX_CONTENT_BYTES = 16_777_216;

    public enum Kind { PURE_DATA_V1, HTTP_ACTION_V3 }

    public record Declaration(String operationId, String contractVersion) { }

    public record OperationContract(Declaration declaration) { }

    /**
     * Hex SHA-256 of the raw permissions.json bytes, so whitespace changes alter it.
     */
    public record HttpActionV3(String permissionSha256) { }

    private final byte[] bytes;
    /**
     * Computed once in the constructor from the copied bytes.
     */
    private final String sha256;
    private final PluginManifest manifest;
    private final Kind kind;
    private final HttpActionV3 httpActionV3;

    private VerifiedPluginPackage(byte[] bytes, PluginManifest manifest, Kind kind, HttpActionV3 v3) {
        this.bytes = bytes;
        this.sha256 = PluginTrust.digest(bytes);
        this.manifest = manifest;
        this.kind = kind;
        this.httpActionV3 = v3;
    }

    /** Opens a pure-data-v1 package. */
    public static VerifiedPluginPackage open(byte[] zip) throws PluginException {
        return read(zip, Kind.PURE_DATA_V1);
    }

    /** Opens an http-action-v3 package. */
    public static VerifiedPluginPackage openHttpActionV3(byte[] zip) throws PluginException {
        return read(zip, Kind.HTTP_ACTION_V3);
    }

    private static VerifiedPluginPackage read(byte[] zip, Kind kind) throws PluginException {
        if (zip == null) {
            throw new PluginException(PluginException.Code.INVALID_INPUT, "Package bytes are required");
        }
        if (zip.length > MAX_PACKAGE_BYTES) {
            throw new PluginException(PluginException.Code.LIMIT_EXCEEDED, "Package exceeds its limit");
        }
        // The copy is taken before parsing, so the entries read, the stored bytes and the digest
        // all come from one snapshot, whatever the caller later does to its array.
        byte[] copy = zip.clone();
        Map<String, byte[]> entries = entries(copy);
        byte[] manifest = entries.get("plugin.json");
        byte[] permissions = entries.get("permissions.json");
        // A v3 package without permissions.json gives true != false, and a v1 package with one
        // gives false != true; both fail.
        if (manifest == null || (kind == Kind.HTTP_ACTION_V3) != (permissions != null)) {
            throw invalid("Package entries do not match its kind");
        }
        // The expected packageKind label is passed down, so a v1 ZIP opened as v3 also fails in
        // the manifest.
        PluginManifest parsed = PluginManifest.read(manifest, label(kind));
        HttpActionV3 v3 = null;
        if (kind == Kind.HTTP_ACTION_V3) {
            if (!(LocalSecurityJson.parse(permissions) instanceof Map)) {
                throw invalid("Package permissions must be a JSON object");
            }
            v3 = new HttpActionV3(PluginTrust.digest(permissions));
        }
        return new VerifiedPluginPackage(copy, parsed, kind, v3);
    }

    /** Reads every entry, keeping the bytes of plugin.json and permissions.json. */
    private static Map<String, byte[]> entries(byte[] zip) throws PluginException {
        Map<String, byte[]> kept = new HashMap<>();
        Set<String> names = new HashSet<>();
        long content = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Rejects /x, a\b, c:x and a/../b. a/..b passes, because only a whole segment
                // equal to .. counts.
                if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")
                        || List.of(name.split("/")).contains("..") || !names.add(name)) {
                    throw invalid("Invalid package entry name");
                }
                // Reads at most limit plus one byte per entry, so one oversized entry pushes the
                // running total over the limit without being read in full.
                byte[] data = in.readNBytes(MAX_CONTENT_BYTES + 1);
                content += data.length;
                // The total is summed over all entries in a long, so it cannot overflow.
                if (content > MAX_CONTENT_BYTES) {
                    throw new PluginException(PluginException.Code.LIMIT_EXCEEDED, "Package content exceeds its limit");
                }
                // Other entries are read only to be counted and name-checked.
                if (name.equals("plugin.json") || name.equals("permissions.json")) {
                    kept.put(name, data);
                }
            }
        } catch (IOException exception) {
            // A malformed archive surfaces as INVALID_PACKAGE, with the IOException chained as its
            // cause.
            throw (PluginException) FailureDiagnostics.caused(invalid("Invalid package archive"), exception);
        }
        return kept;
    }

    private static PluginException invalid(String message) {
        return new PluginException(PluginException.Code.INVALID_PACKAGE, message);
    }

    private static String label(Kind kind) {
        return kind == Kind.HTTP_ACTION_V3 ? "http-action-v3" : "pure-data-v1";
    }

    public PluginManifest manifest() {
        return manifest;
    }

    /** Lowercase hex SHA-256 of the whole ZIP bytes. */
    public String sha256() {
        return sha256;
    }

    public byte[] bytes() {
        // Returns a copy, so callers cannot change the bytes the digest describes.
        return bytes.clone();
    }

    public Kind kind() {
        return kind;
    }

    public String packageKind() {
        return label(kind);
    }

    public Map<String, OperationContract> operations() {
        return manifest.operations;
    }

    public HttpActionV3 httpActionV3() {
        // Only v3 packages set this value, so a v1 package fails here.
        if (httpActionV3 == null) {
            throw new IllegalStateException("Not an http-action-v3 package");
        }
        return httpActionV3;
    }
}
