/*
 * Verifies signed plugin security metadata in a fixed chain. A bundled anchor yields a Root of
 * three Ed25519 keys with threshold two, and rotate advances that root one version at a time.
 * Delegation.verify checks a trust statement signed by two root keys and sorts the keys it
 * delegates into release and revocation maps. That Delegation then checks revocation lists and
 * release envelopes against a plugin ZIP. Each signed document is an Envelope with a base64 JSON
 * payload, and signatures cover a domain string, a newline and the exact payload bytes, so a
 * signature made for one statement kind does not verify as another.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.FailureDiagnostics;
import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginManifest;
import soltenix.plugin.contract.VerifiedPluginPackage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Strict Ed25519 public-key trust metadata verification. */
public final class PluginTrust {
  /** Exact release statement domain. */
  public static final String RELEASE = "SOLTENIX-PLUGIN-RELEASE-V1";
  /** Exact trust statement domain. */
  public static final String TRUST = "SOLTENIX-PLUGIN-TRUST-V1";
  /** Exact root-update statement domain. */
  public static final String ROOT = "SOLTENIX-PLUGIN-ROOT-UPDATE-V1";
  /** Exact revocation statement domain. */
  public static final String REVOCATION = "SOLTENIX-PLUGIN-REVOCATION-V1";

  private PluginTrust() {}

  /**
   * Every failed check here uses this one message, so the exception text does not say which rule
   * failed; where a cause exists, it is attached and logged.
   */
  static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Invalid plugin security metadata");
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> object(Object value) {
    if (!(value instanceof Map)) throw invalid();
    return (Map<String, Object>) value;
  }

  /**
   * Null or oversize input is rejected before parsing. A parser failure is logged and rethrown as
   * invalid() with the parser exception as its cause, and a top-level value that is not a JSON
   * object is rejected by object().
   */
  static Map<String, Object> parse(byte[] input, int maximum) {
    if (input == null || input.length > maximum) throw invalid();
    try {
      return object(LocalSecurityJson.parse(input));
    } catch (PluginException exception) {
      Logger.getLogger("PluginTrust").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
      throw (IllegalArgumentException) FailureDiagnostics.caused(invalid(), exception);
    }
  }

  /**
   * Encoding is capped by an 8 MiB writer budget, and writer failures become invalid().
   */
  static byte[] encode(Object value) {
    try {
      return LocalSecurityJsonWriter.encode(value, new LocalSecurityJsonWriter.Budget(8 * 1024 * 1024));
    } catch (PluginException exception) {
      Logger.getLogger("PluginTrust").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
      throw (IllegalArgumentException) FailureDiagnostics.caused(invalid(), exception);
    }
  }

  /**
   * The key set must match exactly, so a missing field and an extra field both fail. Set.of itself
   * throws IllegalArgumentException if names contains a duplicate.
   */
  static void fields(Map<String, Object> value, String... names) {
    if (!value.keySet().equals(Set.of(names))) throw invalid();
  }

  static String string(Object value) {
    if (!(value instanceof String) || ((String) value).isEmpty()) throw invalid();
    return (String) value;
  }

  /**
   * Only Long values are accepted, so an integer held as any other type is rejected. Negatives
   * also fail, which gives every numeric field a range of 0 to Long.MAX_VALUE.
   */
  static long number(Object value) {
    if (!(value instanceof Long) || (Long) value < 0) throw invalid();
    return (Long) value;
  }

  static void schema(Map<String, Object> value) {
    // A missing schemaVersion also fails here, because null is not a Long.
    if (number(value.get("schemaVersion")) != 1) throw invalid();
  }

  static List<?> list(Object value, int maximum) {
    if (!(value instanceof List) || ((List<?>) value).size() > maximum) throw invalid();
    return (List<?>) value;
  }

  /**
   * Only the canonical padded standard form is accepted: decoding and then re-encoding must
   * reproduce the input exactly. Input without trailing padding decodes, but its re-encoding gains
   * padding and so is rejected. The decoder's own error for bad characters is wrapped with its
   * cause.
   */
  static byte[] base64(Object value) {
    String encoded = string(value);
    try {
      byte[] decoded = Base64.getDecoder().decode(encoded);
      if (!Base64.getEncoder().encodeToString(decoded).equals(encoded)) throw invalid();
      return decoded;
    } catch (IllegalArgumentException exception) {
      Logger.getLogger("PluginTrust").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
      throw (IllegalArgumentException) FailureDiagnostics.caused(invalid(), exception);
    }
  }

  /**
   * Accepts at most 10000 non-empty strings, and a repeated entry is rejected rather than merged.
   */
  static Set<String> strings(Object value) {
    Set<String> result = new HashSet<>();
    for (Object item : list(value, 10000)) if (!result.add(string(item))) throw invalid();
    return result;
  }

  /** Returns lowercase SHA-256 of exact canonical bytes. */
  public static String digest(byte[] bytes) {
    try {
      byte[] value = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder builder = new StringBuilder();
      // Each byte is masked to 0..255 and written as two lowercase hex digits, so byte -1 becomes
      // ff and the result is always 64 characters.
      for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
      return builder.toString();
    } catch (GeneralSecurityException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Accepts at most three entries, each with exactly keyId, algorithm Ed25519 and a 44-byte
   * encoding, which is the fixed 12-byte header plus 32 key bytes. A repeated keyId is rejected,
   * and so is the same key material under two ids, detected through the SHA-256 of the encoding.
   */
  static Map<String, PublicKey> keys(Object value) {
    Map<String, PublicKey> result = new HashMap<>();
    Set<String> material = new HashSet<>();
    for (Object entry : list(value, 3)) {
      Map<String, Object> map = object(entry);
      fields(map, "keyId", "algorithm", "publicKeyX509Base64");
      if (!"Ed25519".equals(map.get("algorithm"))) throw invalid();
      byte[] bytes = base64(map.get("publicKeyX509Base64"));
      // X.509 SubjectPublicKeyInfo header for a raw 32-byte Ed25519 key
      byte[] prefix = new byte[] {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0};
      if (bytes.length != 44 || !Arrays.equals(prefix, Arrays.copyOf(bytes, 12))) throw invalid();
      try {
        PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(bytes));
        if (result.put(string(map.get("keyId")), key) != null || !material.add(digest(bytes))) {
          throw invalid();
        }
      } catch (GeneralSecurityException exception) {
        Logger.getLogger("PluginTrust").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
        throw (IllegalArgumentException) FailureDiagnostics.caused(invalid(), exception);
      }
    }
    return result;
  }

  /**
   * Returns the ids of keys whose signature verifies over the domain, a newline and the payload.
   * Each keyId may appear once, and each signature must decode to 64 bytes even when its id is
   * unknown. Entries naming a key absent from the map are skipped, and a signature that fails
   * verification is left out rather than rejected, so callers enforce thresholds by counting the
   * result.
   */
  static Set<String> votes(
      Object signatures, Map<String, PublicKey> keys, String domain, byte[] payload) {
    Set<String> result = new HashSet<>();
    Set<String> keyIds = new HashSet<>();
    for (Object entry : list(signatures, 3)) {
      Map<String, Object> map = object(entry);
      fields(map, "keyId", "signatureBase64");
      String keyId = string(map.get("keyId"));
      if (!keyIds.add(keyId)) throw invalid();
      byte[] signature = base64(map.get("signatureBase64"));
      if (signature.length != 64) throw invalid();
      PublicKey key = keys.get(keyId);
      if (key == null) continue;
      try {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update((domain + "\n").getBytes(StandardCharsets.UTF_8));
        verifier.update(payload);
        if (verifier.verify(signature)) result.add(keyId);
      } catch (GeneralSecurityException exception) {
        Logger.getLogger("PluginTrust").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
        throw (IllegalArgumentException) FailureDiagnostics.caused(invalid(), exception);
      }
    }
    return result;
  }

  /**
   * Outer signed wrapper. The outer JSON is limited to 64 KiB and the decoded payload to 32 KiB.
   * Both must be schemaVersion 1, and the outer object carries either one signatures list or, for
   * root updates, separate old and new lists.
   */
  static final class Envelope {
    final Map<String, Object> outer;
    final Map<String, Object> payload;
    final byte[] raw;

    Envelope(byte[] bytes, boolean root) {
      this.outer = parse(bytes, 64 * 1024);
      schema(outer);
      if (root) {
        fields(outer, "schemaVersion", "payloadBase64", "oldSignatures", "newSignatures");
      } else {
        fields(outer, "schemaVersion", "payloadBase64", "signatures");
      }
      // The decoded bytes are kept in raw because signatures and digests cover exactly these
      // bytes, not a re-encoding of the parsed map.
      this.raw = base64(outer.get("payloadBase64"));
      this.payload = parse(raw, 32 * 1024);
      schema(payload);
    }
  }

  /** Bundled trust anchor or verified root update. */
  public static final class Root {
    final long version;
    /**
     * SHA-256 of the exact bytes this root came from: the anchor input itself, or the decoded
     * payload of an accepted update.
     */
    final String digest;
    final Map<String, PublicKey> keys;

    private Root(long version, String digest, Map<String, PublicKey> keys) {
      this.version = version;
      this.digest = digest;
      this.keys = Map.copyOf(keys);
    }

    /** Validates the bundled root anchor. */
    public static Root anchor(byte[] bytes) {
      // The anchor carries no signatures, so only its structure is checked. Its digest covers the
      // input bytes as given, so the same JSON with different whitespace yields a different
      // digest.
      Map<String, Object> map = parse(bytes, 32 * 1024);
      fields(map, "schemaVersion", "rootVersion", "keys", "threshold");
      schema(map);
      return root(map, bytes);
    }

    /**
     * A root needs exactly three distinct keys, threshold exactly 2, and rootVersion at least 1.
     */
    private static Root root(Map<String, Object> payload, byte[] canonical) {
      Map<String, PublicKey> value = keys(payload.get("keys"));
      if (value.size() != 3 || number(payload.get("threshold")) != 2
          || number(payload.get("rootVersion")) < 1) throw invalid();
      return new Root(number(payload.get("rootVersion")), PluginTrust.digest(canonical), value);
    }

    /** Accepts one immediate 2-of-3 key/threshold update. */
    public Root rotate(byte[] bytes) {
      // Root-update envelopes keep oldSignatures and newSignatures apart, and the payload must
      // hold exactly these six fields.
      Envelope envelope = new Envelope(bytes, true);
      Map<String, Object> payload = envelope.payload;
      fields(payload, "schemaVersion", "previousRootVersion", "previousRootDigest",
          "rootVersion", "keys", "threshold");
      // Re-applying the update that produced this root leaves it unchanged. When rootVersion and
      // the payload digest both match, it returns this, provided there are at least two
      // oldSignatures entries and at least two newSignatures that verify under the current keys,
      // which are already the new ones.
      if (number(payload.get("rootVersion")) == version && PluginTrust.digest(envelope.raw).equals(digest)) {
        votes(envelope.outer.get("oldSignatures"), keys, ROOT, envelope.raw);
        if (list(envelope.outer.get("oldSignatures"), 3).size() < 2
            || votes(envelope.outer.get("newSignatures"), keys, ROOT, envelope.raw).size() < 2) {
          throw invalid();
        }
        return this;
      }
      // Otherwise the update must advance exactly one step. For example, a root at version 3 with
      // digest d accepts only previousRootVersion 3, previousRootDigest d and rootVersion 4, so
      // updates must be applied in order.
      if (number(payload.get("previousRootVersion")) != version
          || !digest.equals(payload.get("previousRootDigest"))
          || number(payload.get("rootVersion")) != version + 1) throw invalid();
      // The next root is built first so its keys can check newSignatures. Acceptance needs two
      // valid signatures from the outgoing keys and two from the incoming ones, and the caller
      // must keep the returned root.
      Root next = root(payload, envelope.raw);
      if (votes(envelope.outer.get("oldSignatures"), keys, ROOT, envelope.raw).size() < 2
          || votes(envelope.outer.get("newSignatures"), next.keys, ROOT, envelope.raw).size() < 2) {
        throw invalid();
      }
      return next;
    }

    /** @return active root version. */
    public long version() { return version; }

    /** @return active root digest. */
    public String digest() { return digest; }
  }

  /** Verified delegation of release and revocation keys. */
  public static final class Delegation {
    final long version;
    final long rootVersion;
    final String digest;
    /**
     * release and revocation hold only keys that are active at this trust version and absent from
     * revoked, while intervals and publishers cover every listed key.
     */
    final Map<String, PublicKey> release = new HashMap<>();
    final Map<String, PublicKey> revocation = new HashMap<>();
    final Map<String, Set<String>> publishers = new HashMap<>();
    final Set<String> revoked;
    /**
     * Each value is {minTrustVersion, maxTrustVersion}, with both bounds inclusive.
     */
    final Map<String, long[]> intervals = new HashMap<>();

    private Delegation(Root root, byte[] bytes) {
      Envelope envelope = new Envelope(bytes, false);
      Map<String, Object> payload = envelope.payload;
      fields(payload, "schemaVersion", "rootVersion", "trustVersion", "keys", "revoked");
      // The trust statement must name the current root version and carry at least two valid
      // signatures from root keys.
      if (number(payload.get("rootVersion")) != root.version
          || votes(envelope.outer.get("signatures"), root.keys, TRUST, envelope.raw).size() < 2) {
        throw invalid();
      }
      rootVersion = root.version;
      version = number(payload.get("trustVersion"));
      if (version < 1) throw invalid();
      digest = digest(envelope.raw);
      revoked = strings(payload.get("revoked"));
      Set<String> keyIds = new HashSet<>();
      Set<String> materials = new HashSet<>();
      for (Object item : list(payload.get("keys"), 10000)) {
        Map<String, Object> map = object(item);
        fields(map, "keyId", "algorithm", "publicKeyX509Base64", "purpose", "publishers",
            "minTrustVersion", "maxTrustVersion");
        String id = string(map.get("keyId"));
        if (!keyIds.add(id)) throw invalid();
        // Running the key fields through keys() applies the same Ed25519 encoding checks to
        // delegated keys. Key material must be unique within the statement and must not reuse any
        // root key id or root key bytes.
        Map<String, Object> keyOnly = new HashMap<>();
        for (String name : List.of("keyId", "algorithm", "publicKeyX509Base64")) keyOnly.put(name, map.get(name));
        PublicKey key = keys(List.of(keyOnly)).get(id);
        if (!materials.add(digest(key.getEncoded()))) throw invalid();
        if (root.keys.containsKey(id) || root.keys.values().stream()
            .anyMatch(value -> Arrays.equals(value.getEncoded(), key.getEncoded()))) {
          throw invalid();
        }
        long start = number(map.get("minTrustVersion"));
        long end = number(map.get("maxTrustVersion"));
        if (start > end) throw invalid();
        intervals.put(id, new long[] {start, end});
        String purpose = string(map.get("purpose"));
        if (!Set.of("release", "revocation").contains(purpose)) throw invalid();
        Set<String> scope = strings(map.get("publishers"));
        // Revocation keys must have an empty publisher list, and release keys a non-empty one.
        if (purpose.equals("revocation") ? !scope.isEmpty() : scope.isEmpty()) throw invalid();
        publishers.put(id, Set.copyOf(scope));
        // Example: at trustVersion 5, an unrevoked key spanning 3 to 7 enters its purpose map,
        // while one spanning 6 to 9 stays only in intervals and publishers.
        if (version >= start && version <= end && !revoked.contains(id)) {
          (purpose.equals("release") ? release : this.revocation).put(id, key);
        }
      }
    }

    /** Verifies delegation signatures and key scopes. */
    public static Delegation verify(Root root, byte[] bytes) { return new Delegation(root, bytes); }

    /** @return current trust version. */
    public long version() { return version; }

    /** Verifies a release and exact ZIP, including key revocation. */
    public VerifiedPluginPackage verifyRelease(
        byte[] zip, byte[] envelope, Set<String> revokedKeys, Set<String> revokedReleases) {
      Envelope verified = new Envelope(envelope, false);
      Map<String, Object> payload = verified.payload;
      fields(payload, "schemaVersion", "publisher", "pluginKey", "packageVersion",
          "packageSha256", "packageBytes", "keyId", "publishedAt", "trustVersion",
          "packageKind");
      String keyId = string(payload.get("keyId"));
      long trustVersion = number(payload.get("trustVersion"));
      long[] interval = intervals.get(keyId);
      // The release must cite a trust version no newer than this delegation and inside its key's
      // interval, and use one of the two package kinds. Its key must be an active release key
      // outside the caller's revoked set, whose publisher scope includes the named publisher. It
      // needs a valid signature from that exact key, and signatures from other release keys do not
      // count. The release.containsKey test runs before publishers.get, so that lookup finds an
      // entry.
      if (trustVersion > version || interval == null || trustVersion < interval[0]
          || trustVersion > interval[1]
          || (!"pure-data-v1".equals(payload.get("packageKind"))
          && !"http-action-v3".equals(payload.get("packageKind")))
          || revokedKeys.contains(keyId) || !release.containsKey(keyId)
          || !publishers.get(keyId).contains(payload.get("publisher"))
          || !votes(verified.outer.get("signatures"), release, RELEASE, verified.raw)
              .contains(keyId)) throw invalid();
      // publishedAt must parse as an ISO-8601 instant, and a parse failure propagates as
      // DateTimeParseException rather than invalid().
      Instant.parse(string(payload.get("publishedAt")));
      try {
        // The ZIP is opened with the reader for its packageKind. Its manifest identity, hash, byte
        // length and release-revocation status must then all match the signed payload.
        VerifiedPluginPackage result = "http-action-v3".equals(payload.get("packageKind"))
            ? VerifiedPluginPackage.openHttpActionV3(zip) : VerifiedPluginPackage.open(zip);
        PluginManifest manifest = result.manifest();
        if (!manifest.publisher().equals(payload.get("publisher"))
            || !manifest.pluginKey().equals(payload.get("pluginKey"))
            || !manifest.packageVersion().equals(payload.get("packageVersion"))
            || !result.sha256().equals(payload.get("packageSha256"))
            || number(payload.get("packageBytes")) != zip.length
            || revokedReleases.contains(result.sha256())) throw invalid();
        return result;
      } catch (PluginException exception) {
        Logger.getLogger("PluginTrust").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
        throw (IllegalArgumentException) FailureDiagnostics.caused(invalid(), exception);
      }
    }

    /** Verifies one signed, version-bound revocation list. */
    public Revocations verifyRevocations(byte[] bytes) {
      return verifyRevocations(bytes, Set.of());
    }

    Revocations verifyRevocations(byte[] bytes, Set<String> revokedKeys) {
      Envelope envelope = new Envelope(bytes, false);
      Map<String, Object> payload = envelope.payload;
      fields(payload, "schemaVersion", "trustVersion", "sequence", "revokedKeys",
          "revokedReleases");
      // Only active revocation keys that the caller has not revoked may sign.
      Map<String, PublicKey> eligible = new HashMap<>(revocation);
      revokedKeys.forEach(eligible::remove);
      // One valid signature is enough here, unlike the two required for root and trust statements,
      // and the list must be bound to this exact trust version.
      if (number(payload.get("trustVersion")) != version || votes(envelope.outer.get("signatures"),
          eligible, REVOCATION, envelope.raw).isEmpty()) throw invalid();
      Set<String> keys = strings(payload.get("revokedKeys"));
      Set<String> releases = strings(payload.get("revokedReleases"));
      // Entries from both lists together are capped at 10000, and each revoked release must be 64
      // lowercase hex characters, the form digest() produces.
      if (keys.size() + releases.size() > 10000) throw invalid();
      for (String release : releases) if (!release.matches("[0-9a-f]{64}")) throw invalid();
      return new Revocations(number(payload.get("sequence")), digest(envelope.raw), keys, releases);
    }
  }

  /** Verified, bounded revocation snapshot. */
  public static final class Revocations {
    final long sequence;
    final String digest;
    final Set<String> keys;
    final Set<String> releases;

    Revocations(long sequence, String digest, Set<String> keys, Set<String> releases) {
      // sequence must be at least 1, and both sets are stored as unmodifiable copies.
      if (sequence < 1) throw invalid();
      this.sequence = sequence;
      this.digest = digest;
      this.keys = Set.copyOf(keys);
      this.releases = Set.copyOf(releases);
    }
  }
}
