/*
 * The manifest plugin.json of a plugin package: a strict JSON object with exactly the fields
 * schemaVersion (1), packageKind, publisher, pluginKey, packageVersion, targets and operations.
 * Publisher and plugin key are lowercase names, the version is dot-separated digits, targets are
 * distinct strings, and each operation names a unique id below publisher.pluginKey with its
 * contract version.
 */
package soltenix.plugin.contract;

import soltenix.plugin.registry.LocalSecurityJson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Built only by read, so every instance has passed the full field, form and operation checks.
 */
public final class PluginManifest {
    /** The targets a locally consented package may name. */
    public static final Set<String> LOCAL_TARGETS = Set.of("cli", "desktop");

    /**
     * Matches one lowercase letter followed by lowercase letters, digits or hyphens: reports and
     * a-1 match, while 1a, Acme and the empty string do not.
     */
    static final Pattern NAME = Pattern.compile("[a-z][a-z0-9-]*");
    /**
     * Matches digit groups joined by single dots: 1 and 1.0.0 match, while 1., .1, 1..2 and v1 do
     * not. Contract versions use the same form.
     */
    static final Pattern VERSION = Pattern.compile("[0-9]+(\\.[0-9]+)*");
    /**
     * read compares the key set with equals, so a missing key and an extra key both fail.
     */
    private static final Set<String> FIELDS = Set.of("schemaVersion", "packageKind", "publisher",
            "pluginKey", "packageVersion", "targets", "operations");

    private final String publisher;
    private final String pluginKey;
    private final String packageVersion;
    private final Set<String> targets;
    /**
     * Package-private so VerifiedPluginPackage.operations can return it. Manifest order is kept.
     */
    final Map<String, VerifiedPluginPackage.OperationContract> operations;

    private PluginManifest(String publisher, String pluginKey, String packageVersion,
            Set<String> targets, Map<String, VerifiedPluginPackage.OperationContract> operations) {
        this.publisher = publisher;
        this.pluginKey = pluginKey;
        this.packageVersion = packageVersion;
        this.targets = Collections.unmodifiableSet(targets);
        this.operations = Collections.unmodifiableMap(operations);
    }

    /** Reads the manifest bytes of a package whose kind must be packageKind. */
    static PluginManifest read(byte[] json, String packageKind) throws PluginException {
        // Equality with Long 1 passes only when the parsed schemaVersion is a Long equal to 1.
        if (!(LocalSecurityJson.parse(json) instanceof Map<?, ?> map) || !map.keySet().equals(FIELDS)
                || !Long.valueOf(1L).equals(map.get("schemaVersion"))
                || !packageKind.equals(map.get("packageKind"))) {
            throw invalid();
        }
        // Publisher and plugin key are checked first because every operation id must start with
        // them.
        String publisher = matching(map.get("publisher"), NAME);
        String pluginKey = matching(map.get("pluginKey"), NAME);
        String packageVersion = matching(map.get("packageVersion"), VERSION);
        Set<String> targets = new LinkedHashSet<>();
        for (Object target : list(map.get("targets"))) {
            // Non-string, empty or repeated targets fail; add returns false on a repeat. An empty
            // targets list passes.
            if (!(target instanceof String name) || name.isEmpty() || !targets.add(name)) {
                throw invalid();
            }
        }
        Map<String, VerifiedPluginPackage.OperationContract> operations = new LinkedHashMap<>();
        for (Object item : list(map.get("operations"))) {
            // With publisher acme and key reports, acme.reports.render passes the prefix test, and
            // acme.reportsx.render fails because the prefix ends in a dot.
            if (!(item instanceof Map<?, ?> operation)
                    || !operation.keySet().equals(Set.of("operationId", "contractVersion"))
                    || !(operation.get("operationId") instanceof String id)
                    || !(operation.get("contractVersion") instanceof String version)
                    || !id.startsWith(publisher + "." + pluginKey + ".")
                    || operations.containsKey(id)) {
                throw invalid();
            }
            try {
                // This also rejects ids such as acme.reports. that pass the prefix test but end in
                // an empty part.
                PluginReleaseLock.validateOperation(id, version);
            } catch (IllegalArgumentException exception) {
                // caused returns its target, the PluginException from invalid, so the cast holds,
                // and the chained cause is then shown by describe.
                throw (PluginException) FailureDiagnostics.caused(invalid(), exception);
            }
            operations.put(id, new VerifiedPluginPackage.OperationContract(
                    new VerifiedPluginPackage.Declaration(id, version)));
        }
        return new PluginManifest(publisher, pluginKey, packageVersion, targets, operations);
    }

    private static String matching(Object value, Pattern form) throws PluginException {
        if (!(value instanceof String text) || !form.matcher(text).matches()) {
            throw invalid();
        }
        return text;
    }

    private static List<?> list(Object value) throws PluginException {
        if (!(value instanceof List<?> items)) {
            throw invalid();
        }
        return items;
    }

    /**
     * A new exception is made for each failure, so each throw gets its own stack trace.
     */
    private static PluginException invalid() {
        return new PluginException(PluginException.Code.INVALID_MANIFEST, "Invalid plugin manifest");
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

    public Set<String> targets() {
        return targets;
    }
}
