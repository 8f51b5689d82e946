/*
 * Tests VerifiedPluginPackage, which opens zip bytes into a manifest, operations, a digest and a
 * package kind, plus PluginReleaseSelection field checks and exact matching. Pure-data packages
 * are opened with open and http-action packages with openHttpActionV3. Every malformed archive or
 * manifest must fail with PluginException, while bad selection fields fail with
 * IllegalArgumentException.
 */
package soltenix.plugin.registry;

import org.junit.jupiter.api.Test;
import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginReleaseSelection;
import soltenix.plugin.contract.VerifiedPluginPackage;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static soltenix.plugin.registry.Fixtures.V1;
import static soltenix.plugin.registry.Fixtures.V3;
import static soltenix.plugin.registry.Fixtures.manifest;
import static soltenix.plugin.registry.Fixtures.operation;
import static soltenix.plugin.registry.Fixtures.zip;

class VerifiedPluginPackageTest {
    @Test
    void opensEachKindWithItsManifestOperationsAndDigests() throws Exception {
        byte[] v1 = Fixtures.plugin(V1, "acme", "reports", "1.2.0");
        var data = VerifiedPluginPackage.open(v1);
        // The manifest fields are joined into one string so a single assertion covers publisher,
        // key, version and targets, the Fixtures targets being cli and desktop.
        assertEquals("acme/reports/1.2.0/cli,desktop", data.manifest().publisher() + "/" + data.manifest().pluginKey()
                + "/" + data.manifest().packageVersion() + "/" + String.join(",", data.manifest().targets()));
        // The digest covers the raw zip bytes as given, not just the manifest.
        assertEquals(PluginTrust.digest(v1), data.sha256());
        assertArrayEquals(v1, data.bytes());
        assertEquals("1", data.operations().get("acme.reports.render").declaration().contractVersion());
        assertEquals(VerifiedPluginPackage.Kind.PURE_DATA_V1, data.kind());
        // Asking a pure-data package for its http-action view throws instead of returning null.
        assertThrows(IllegalStateException.class, data::httpActionV3);

        var action = VerifiedPluginPackage.openHttpActionV3(Fixtures.plugin(V3, "acme", "hooks", "3"));
        assertEquals("http-action-v3", action.packageKind());
        // permissionSha256 equals the digest of that exact JSON text, so the permission file is
        // hashed byte for byte.
        assertEquals(PluginTrust.digest("{\"hosts\":[\"example.test\"]}".getBytes(StandardCharsets.UTF_8)),
                action.httpActionV3().permissionSha256());
    }

    @Test
    void refusesMalformedPackages() {
        String good = manifest(V1, "acme", "reports", "1", operation("acme.reports.render", "1"));
        // ZipOutputStream refuses a duplicate name, so the second name is patched in afterwards.
        byte[] duplicate = new String(zip("plugin.json", good, "plugin.jsoX", good), StandardCharsets.ISO_8859_1)
                .replace("plugin.jsoX", "plugin.json").getBytes(StandardCharsets.ISO_8859_1);
        // Each entry breaks one rule: a duplicate entry, bytes that are not a zip, a
        // parent-relative path, an absolute path, and permissions.json in a pure-data package. The
        // manifest-level cases are an unknown field, a missing packageKind, a v3 manifest via
        // open, an uppercase publisher, a non-numeric version segment, an operation named under
        // another publisher, one operation declared twice, a repeated target and a non-numeric
        // contract version.
        for (byte[] bad : new byte[][] {
                duplicate,
                "not a zip".getBytes(StandardCharsets.UTF_8),
                zip("plugin.json", good, "../escape", "x"),
                zip("plugin.json", good, "/etc/escape", "x"),
                zip("plugin.json", good, "permissions.json", "{}"),
                zip("plugin.json", good.replace("\"targets\"", "\"extra\":1,\"targets\"")),
                zip("plugin.json", good.replace("\"packageKind\":\"pure-data-v1\",", "")),
                zip("plugin.json", manifest(V3, "acme", "reports", "1", "")),
                zip("plugin.json", manifest(V1, "Acme", "reports", "1", "")),
                zip("plugin.json", manifest(V1, "acme", "reports", "1.x", "")),
                zip("plugin.json", manifest(V1, "acme", "reports", "1", operation("other.reports.render", "1"))),
                zip("plugin.json", manifest(V1, "acme", "reports", "1", operation("acme.reports.render", "1")
                        + "," + operation("acme.reports.render", "2"))),
                zip("plugin.json", good.replace("[\"cli\",\"desktop\"]", "[\"cli\",\"cli\"]")),
                zip("plugin.json", good.replace("\"1\"}]", "\"v1\"}]"))}) {
            // Every case must surface as PluginException, never as a raw parsing or IO exception.
            assertThrows(PluginException.class, () -> VerifiedPluginPackage.open(bad));
        }
        String action = manifest(V3, "acme", "hooks", "1", "");
        // The v3 kind needs permissions.json holding a JSON object: "{}" opens, while a missing
        // file or a JSON array is refused.
        assertDoesNotThrow(() -> VerifiedPluginPackage.openHttpActionV3(zip("plugin.json", action, "permissions.json", "{}")));
        assertThrows(PluginException.class, () -> VerifiedPluginPackage.openHttpActionV3(zip("plugin.json", action)));
        assertThrows(PluginException.class,
                () -> VerifiedPluginPackage.openHttpActionV3(zip("plugin.json", action, "permissions.json", "[]")));
        // An input of this length is refused with the LIMIT_EXCEEDED code, which keeps it distinct
        // from the format errors above.
        assertEquals(PluginException.Code.LIMIT_EXCEEDED,
                assertThrows(PluginException.class, () -> VerifiedPluginPackage.open(new byte[2_097_153])).code());
    }

    @Test
    void selectionsRefuseBadFieldsAndRequireTheExactPackage() throws Exception {
        String sha = "a".repeat(64);
        // The constructor refuses a path-like publisher, a slash in the version, an uppercase hex
        // digest and a null key, each with IllegalArgumentException.
        for (String[] bad : new String[][] {{"../x", "k", "1", sha}, {"p", "k", "1/2", sha}, {"p", "k", "1", "A" + sha.substring(1)},
                {"p", null, "1", sha}}) {
            assertThrows(IllegalArgumentException.class, () -> new PluginReleaseSelection(bad[0], bad[1], bad[2], bad[3]));
        }
        var data = VerifiedPluginPackage.open(Fixtures.plugin(V1, "acme", "reports", "1"));
        var exact = new PluginReleaseSelection("acme", "reports", "1", data.sha256());
        // Passes because publisher, key, version and digest all match the opened package, and
        // equal fields also make two selections equal as set members.
        exact.requireExact(data);
        assertEquals(Set.of(exact), Set.of(new PluginReleaseSelection("acme", "reports", "1", data.sha256())));
        // A mismatched digest alone fails the match, and with PluginException rather than
        // IllegalArgumentException.
        assertThrows(PluginException.class, () -> new PluginReleaseSelection("acme", "reports", "1", sha).requireExact(data));
        var reference = PluginReleaseSelection.httpActionV3Reference(
                new PluginReleaseSelection.V3Identity("acme", "reports", "1", data.sha256()));
        // The same identity wrapped as an http-action reference still fails against a pure-data
        // package, so the package kind is part of the exact match.
        assertThrows(PluginException.class, () -> reference.requireExact(data));
    }
}
