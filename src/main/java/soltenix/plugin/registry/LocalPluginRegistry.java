/*
 * Keeps a file-backed plugin registry under one root directory. Package and metadata bytes live as
 * content-addressed objects in local-objects, and one JSON state file holds trust events,
 * installed releases, tombstones, publications, leases and run recovery records. Every public
 * operation runs through transaction, which takes a per-root monitor and a file lock, reloads and
 * fully revalidates the state from disk, and runs its work on that in-memory State; writes then
 * bump the revision and commit through an atomic, synced file replacement. Signed packages are
 * checked against a trust chain replayed from the anchor, while local packages are admitted by
 * consent to an inspected digest. Version 3 HTTP-action selections are issued through contexts
 * bound to the revision at which they were issued.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.FailureDiagnostics;
import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginLockException;
import soltenix.plugin.contract.PluginManifest;
import soltenix.plugin.contract.PluginReleaseSelection;
import soltenix.plugin.contract.VerifiedPluginPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are thin handles: all registry data is reloaded from disk in each transaction, so
 * instances on the same root see each other's commits. Only inspections and contexts are tied to
 * one instance.
 */
@SuppressWarnings({"PMD.AvoidCatchingGenericException", "PMD.CompareObjectsWithEquals", "PMD.AvoidStringBufferField", 
  "PMD.AvoidReassigningObjects", "PMD.CognitiveComplexity", "PMD.CyclomaticComplexity",
  "PMD.UseMapOf"
})
public final class LocalPluginRegistry {
  // Largest terminal evidence that commitTerminal accepts, and the size the reserved encoding
  // assumes for every record that has no terminal yet.
  public static final int MAX_TERMINAL_BYTES = 16384;

  // Upper bound on the encoded state file.
  private static final int MAX_STATE_BYTES = 8_388_608;
  // Placeholder with the encoded length of a maximal terminal, so the reserved encoding in commit
  // sizes each record as if its terminal were already at the limit.
  private static final String RESERVED_TERMINAL =
      Base64.getEncoder().encodeToString(new byte[MAX_TERMINAL_BYTES]);

  // Real path of the registry directory, resolved in the constructor; safe() confines every file
  // access to it.
  private final Path root;
  // Private copy of the trust anchor, or null for a registry that admits only locally consented
  // packages; apply and historicalTrust reject signed metadata when it is null.
  private final byte[] anchor;
  // Identity object returned by both context types, so contexts from this instance share one
  // authority and differ only in revision.
  private final Object authorityProvider = new Object();
  private final Faults faults;
  // Injected so directory durability can be replaced; the public constructors use
  // DurableFiles.syncDirectory.
  private final DurableFiles.DirectorySync directorySync;

  // Anchorless registry, so only local consent installs are possible; the durable base becomes the
  // parent of the root.
  public LocalPluginRegistry(Path root) {
    this(root, (byte[]) null);
  }

  // Anchorless registry with an explicit durable base; missing directories from it down to root
  // are created and synced.
  public LocalPluginRegistry(Path durableBase, Path root) {
    this(durableBase, root, null);
  }

  public LocalPluginRegistry(Path root, byte[] trustedAnchor) {
    this(root, trustedAnchor, label -> {});
  }

  // Hook called at each step of an atomic write; the public constructors pass a no-op.
  interface Faults {
    void hit(String point) throws IOException;
  }

  // Work runs inside the lock against freshly loaded state; for write transactions, whatever it
  // leaves in the State is what commit persists.
  @FunctionalInterface
  private interface Work<T> {
    T run(State state) throws IOException;
  }

  // Thrown when a caller's expected revision no longer matches the stored one; as an
  // IllegalArgumentException it passes through transaction unwrapped.
  public static final class RevisionConflictException extends IllegalArgumentException {
    public final long expectedRevision;
    public final long actualRevision;

    private RevisionConflictException(long expected, long actual) {
      super("Registry revision changed; reread and revalidate before retrying");
      expectedRevision = expected;
      actualRevision = actual;
    }
  }

  // Package-private path that takes a fault hook and syncs directories with
  // DurableFiles.syncDirectory.
  LocalPluginRegistry(Path definedRoot, byte[] trustedAnchor, Faults faults) {
    this(
        definedRoot,
        trustedAnchor,
        faults,
        DurableFiles::syncDirectory);
  }

  // The durable base defaults to the parent of the registry root.
  LocalPluginRegistry(
      Path definedRoot,
      byte[] trustedAnchor,
      Faults faults,
      DurableFiles.DirectorySync directorySync) {
    this(
        definedRoot.toAbsolutePath().normalize().getParent(),
        definedRoot,
        trustedAnchor,
        faults,
        directorySync);
  }

  // Public constructor that fixes the durable base explicitly and uses a no-op fault hook.
  public LocalPluginRegistry(Path durableBase, Path root, byte[] trustedAnchor) {
    this(durableBase, root, trustedAnchor, label -> {}, DurableFiles::syncDirectory);
  }

  LocalPluginRegistry(
      Path durableBase,
      Path definedRoot,
      byte[] trustedAnchor,
      Faults faults,
      DurableFiles.DirectorySync directorySync) {
    // Cloned so that later changes to the caller's array cannot alter the anchor or its digest.
    this.anchor = trustedAnchor == null ? null : trustedAnchor.clone();
    if (anchor != null) {
      // A root is built from the anchor and discarded, so anything that call throws surfaces
      // before any directory is created.
      PluginTrust.Root.anchor(anchor);
    }
    this.faults = faults;
    this.directorySync = Objects.requireNonNull(directorySync);
    try {
      DurableFiles.createDirectories(durableBase, definedRoot, directorySync);
      // toRealPath resolves symlinks in the path, so safe() compares against the canonical root.
      this.root = definedRoot.toRealPath();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // On first use this writes an empty state file at revision 0, because write is false; an
    // existing file is only loaded, and load validates it.
    transaction(
        s -> {
          if (!Files.exists(safe("local-state-v1.json"), LinkOption.NOFOLLOW_LINKS)) {
            commit(s);
          }
          return null;
        },
        false);
  }

  // Runs caller work atomically at the given revision. Any exception leaves the stored state
  // unchanged, because mutations touch only the in-memory State, which is then discarded. On
  // success the revision is bumped and committed: for example, expectedRevision 7 commits revision
  // 8.
  public <T> T transaction(long expectedRevision, TransactionWork<T> work) {
    Objects.requireNonNull(work);
    return transaction(
        s -> {
          if (s.revision != expectedRevision) {
            throw new RevisionConflictException(expectedRevision, s.revision);
          }
          Transaction tx = new Transaction(s);
          try {
            return work.run(tx);
          } finally {
            // Closing the view in finally makes any Transaction that escapes the work unusable,
            // since its State will never be committed again.
            tx.active = false;
          }
        },
        true);
  }

  // The work runs against a transaction view that is closed once the work returns.
  @FunctionalInterface
  public interface TransactionWork<T> {
    T run(Transaction transaction) throws IOException;
  }

  // View over one transaction's State, usable only on the creating thread and only while the work
  // runs. Each method mirrors the registry operation of the same name but takes no lock of its
  // own.
  public final class Transaction {
    private final State state;
    private final Thread owner = Thread.currentThread();
    private boolean active = true;

    private Transaction(State state) {
      this.state = state;
    }

    private void check() {
      if (!active || owner != Thread.currentThread()) {
        throw new IllegalStateException("Registry transaction is closed or on another thread");
      }
    }

    public void publish(String publication, Collection<PluginReleaseSelection> selections)
        throws IOException {
      check();
      publishIn(state, publication, selections);
    }

    public void removePublication(String publication) {
      check();
      // Removing an absent publication is a no-op; leases are not checked, because they hold their
      // own references.
      state.publications.remove(publication);
    }

    public Map<PluginReleaseSelection, VerifiedPluginPackage> capture(
        String lease, Collection<PluginReleaseSelection> selections) throws IOException {
      check();
      return captureIn(state, lease, selections);
    }

    public void releaseLease(String lease) {
      check();
      releaseIn(state, lease);
    }

    // Admission captures the published packages under the run's lease and records a recovery
    // entry for the run.
    public Map<PluginReleaseSelection, VerifiedPluginPackage> admit(
        RunIdentity identity, Collection<PluginReleaseSelection> selections) throws IOException {
      check();
      Objects.requireNonNull(identity);
      // Rejects more than 16 selections, a lease already in recovery, a full recovery table of
      // 10000 records, 1000 or more unacknowledged runs, or a profile and run pair already
      // recorded. After admission at most 1000 runs are unacknowledged, which is the limit
      // validateRecovery enforces at commit.
      if (selections.size() > 16
          || state.recovery.containsKey(identity.lease)
          || state.recovery.size() >= 10000
          || state.recovery.values().stream().filter(r -> !r.acknowledged).count() >= 1000L
          || state.recovery.values().stream()
              .anyMatch(
                  r ->
                      r.identity.profile.equals(identity.profile)
                          && r.identity.run.equals(identity.run))) {
        throw PluginTrust.invalid();
      }
      // The requested selections must equal the named publication as identity sets. A publication
      // {pub/a/1, pub/b/2} admits exactly those two, and rejects either one alone or both plus a
      // third. Duplicates collapse in the set, while the count check above applies to the raw
      // collection.
      Set<String> published = state.publications.get(identity.publication);
      Set<String> requested = new HashSet<>();
      for (PluginReleaseSelection selection : selections) {
        requested.add(LocalPluginRegistry.identity(selection));
      }
      if (published == null || !published.equals(requested)) {
        throw PluginTrust.invalid();
      }
      // captureIn also refuses a lease that is already active and requires every selection to be
      // available and enabled; the recovery record is added only after it succeeds.
      Map<PluginReleaseSelection, VerifiedPluginPackage> captured =
          captureIn(state, identity.lease, selections);
      state.recovery.put(identity.lease, new Recovery(identity));
      return captured;
    }

    // Terminal evidence is idempotent: identical replay succeeds; conflicting replay fails closed.
    public RecoveryRecord commitTerminal(
        RunIdentity identity, long terminalVersion, byte[] terminal) {
      check();
      Recovery r = requireRecovery(state, identity);
      // Versions run from 1 to 2^53-1 and terminals from 1 to 16384 bytes, the same ranges
      // validateRecovery enforces.
      if (terminalVersion < 1
          || terminalVersion > 9007199254740991L
          || terminal == null
          || terminal.length == 0
          || terminal.length > MAX_TERMINAL_BYTES) {
        throw PluginTrust.invalid();
      }
      // An identical replay returns the existing record. The input is cloned when first stored, so
      // the caller cannot alter the stored evidence.
      if (r.terminal != null) {
        if (r.version != terminalVersion || !Arrays.equals(r.terminal, terminal)) {
          throw PluginTrust.invalid();
        }
      } else {
        r.version = terminalVersion;
        r.terminal = terminal.clone();
      }
      return new RecoveryRecord(r);
    }

    public void acknowledge(
        RunIdentity identity, long terminalVersion, String terminalDigest, String projectionDigest) {
      check();
      Recovery r = requireRecovery(state, identity);
      // Acknowledgement needs stored terminal evidence whose version and digest the caller echoes,
      // plus a projection digest of 64 lowercase hex characters. A repeated acknowledgement must
      // carry the same projection digest.
      if (r.terminal == null
          || r.version != terminalVersion
          || !PluginTrust.digest(r.terminal).equals(terminalDigest)
          || projectionDigest == null
          || !projectionDigest.matches("[0-9a-f]{64}")
          || (r.acknowledged && !r.projectionDigest.equals(projectionDigest))) {
        throw PluginTrust.invalid();
      }
      r.projectionDigest = projectionDigest;
      r.acknowledged = true;
      // The acknowledgement and the removal of the lease are committed together.
      state.leases.remove(identity.lease);
    }

    /**
     * Lookup by lease only; returns null when no record exists and a snapshot otherwise.
     */
    public RecoveryRecord recovery(String lease) {
      check();
      Recovery r = state.recovery.get(lease);
      return r == null ? null : new RecoveryRecord(r);
    }
  }

  // Identifiers are limited to 512 characters; owner epochs stay within 2^53-1 so that JSON
  // numbers represent them exactly.
  public static final class RunIdentity {
    public final String profile;
    public final String run;
    public final String runtimeSession;
    public final String lease;
    public final String publication;
    public final String bundleDigest;
    public final long ownerEpoch;

    public RunIdentity(
        String profile,
        String run,
        String runtimeSession,
        String lease,
        long ownerEpoch,
        String publication,
        String bundleDigest) {
      this.profile = boundedId(profile);
      this.run = boundedId(run);
      this.runtimeSession = boundedId(runtimeSession);
      this.lease = boundedId(lease);
      this.publication = boundedId(publication);
      this.bundleDigest = PluginTrust.string(bundleDigest);
      // The range check uses the parameter; bundleDigest must be 64 lowercase hex characters.
      if (ownerEpoch < 1
          || ownerEpoch > 9007199254740991L
          || !bundleDigest.matches("[0-9a-f]{64}")) {
        throw PluginTrust.invalid();
      }
      this.ownerEpoch = ownerEpoch;
    }

    /**
     * requireRecovery compares these maps, so all seven fields must match, not just the lease.
     */
    private Map<String, Object> json() {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("profile", profile);
      out.put("run", run);
      out.put("runtimeSession", runtimeSession);
      out.put("lease", lease);
      out.put("ownerEpoch", ownerEpoch);
      out.put("publication", publication);
      out.put("bundleDigest", bundleDigest);
      return out;
    }

    /**
     * Rebuilds an identity from stored JSON after checking its keys against the seven names; the
     * constructor then reapplies every bound, so a tampered file fails here.
     */
    private static RunIdentity parse(Object value) {
      Map<String, Object> m = PluginTrust.object(value);
      PluginTrust.fields(
          m,
          "profile",
          "run",
          "runtimeSession",
          "lease",
          "ownerEpoch",
          "publication",
          "bundleDigest");
      return new RunIdentity(
          PluginTrust.string(m.get("profile")),
          PluginTrust.string(m.get("run")),
          PluginTrust.string(m.get("runtimeSession")),
          PluginTrust.string(m.get("lease")),
          PluginTrust.number(m.get("ownerEpoch")),
          PluginTrust.string(m.get("publication")),
          PluginTrust.string(m.get("bundleDigest")));
    }
  }

  // Returns the value unchanged after checking that it has at most 512 characters.
  private static String boundedId(String value) {
    if (PluginTrust.string(value).length() > 512) {
      throw PluginTrust.invalid();
    }
    return value;
  }

  // Per-run entry keyed by lease. version and terminal stay 0 and null until commitTerminal, and
  // projectionDigest stays empty until acknowledge.
  private static final class Recovery {
    final RunIdentity identity;
    long version;
    byte[] terminal;
    boolean acknowledged;
    String projectionDigest = "";

    Recovery(RunIdentity identity) {
      this.identity = identity;
    }

    /**
     * With reserve true the record takes its largest serialized form. When no terminal is stored,
     * that means the maximal version and the placeholder terminal; it also writes false and a
     * 64-character digest placeholder. With reserve false it writes the actual values, and an
     * absent terminal becomes the empty string.
     */
    Map<String, Object> json(boolean reserve) {
      return Map.of(
          "identity",
          identity.json(),
          "terminalVersion",
          reserve && terminal == null ? 9007199254740991L : version,
          "terminal",
          terminal == null
              ? (reserve ? RESERVED_TERMINAL : "")
              : Base64.getEncoder().encodeToString(terminal),
          "acknowledged",
          reserve ? false : acknowledged,
          "projectionDigest",
          reserve ? "0".repeat(64) : projectionDigest);
    }
  }

  // Immutable snapshot of a Recovery; terminalDigest is the empty string when no terminal exists
  // yet.
  public static final class RecoveryRecord {
    public final RunIdentity identity;
    public final long terminalVersion;
    public final String terminalDigest;
    public final String projectionDigest;
    public final boolean acknowledged;
    private final byte[] terminal;

    private RecoveryRecord(Recovery r) {
      this.identity = r.identity;
      this.terminalVersion = r.version;
      this.acknowledged = r.acknowledged;
      this.projectionDigest = r.projectionDigest;
      // The array is cloned here and in terminal(), so neither the registry nor callers share it.
      this.terminal = r.terminal == null ? null : r.terminal.clone();
      this.terminalDigest = terminal == null ? "" : PluginTrust.digest(terminal);
    }

    public byte[] terminal() {
      return terminal == null ? null : terminal.clone();
    }
  }

  // Finds the record by lease and demands a full identity match, so knowing only the lease is not
  // enough to act on a run's record.
  private static Recovery requireRecovery(State state, RunIdentity identity) {
    Objects.requireNonNull(identity);
    Recovery r = state.recovery.get(identity.lease);
    if (r == null || !r.identity.json().equals(identity.json())) {
      throw PluginTrust.invalid();
    }
    return r;
  }

  // Returns immutable snapshots of all recovery records.
  public List<RecoveryRecord> recoveryRecords() {
    // Runs as a read transaction, so the records reflect the last committed state.
    return transaction(
        s -> {
          // Make the object and root directory entries durable before reporting the records.
          syncObjects();
          directorySync.sync(root);
          List<RecoveryRecord> out = new ArrayList<>();
          for (Recovery r : s.recovery.values()) {
            out.add(new RecoveryRecord(r));
          }
          return List.copyOf(out);
        },
        false);
  }

  // Core transaction. The monitor for root orders threads, and an exclusive lock on registry.lock
  // orders processes. A nested call on a thread that already holds the monitor fails at once. An
  // IOException is wrapped as UncheckedIOException, runtime exceptions from the work propagate as
  // they are, and in both cases nothing is committed.
  private <T> T transaction(Work<T> work, boolean write) {
    Object monitor = RegistryLock.monitor(root);
    if (Thread.holdsLock(monitor)) {
      throw new IllegalStateException("Registry transactions are not reentrant");
    }
    synchronized (monitor) {
      try {
        Path lockPath = safe("registry.lock");
        try (FileChannel channel =
                FileChannel.open(
                    lockPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            FileLock ignored = channel.lock()) {
          // State is never cached; every transaction reloads it under the file lock.
          State s = load();
          T result = work.run(s);
          if (write) {
            // The revision advances exactly once per committed write, even when the work changed
            // nothing, so every write invalidates older revision checks.
            s.revision++;
            commit(s);
          }
          return result;
        }
      } catch (IOException e) {
        throw new UncheckedIOException("Local plugin transaction failed", e);
      }
    }
  }

  // Resolves a path under root and rejects any path that normalizes outside it or has a symlink at
  // a component below root. For example, local-objects/<digest> checks the object file and then
  // local-objects.
  private Path safe(String relative) throws IOException {
    Path p = root.resolve(relative).normalize();
    if (!p.startsWith(root)) {
      throw new IOException("Invalid local object path");
    }
    for (Path q = p; !q.equals(root); q = q.getParent()) {
      if (Files.isSymbolicLink(q)) {
        throw new IOException("Plugin symlinks are not allowed");
      }
    }
    return p;
  }

  // Reads at most max bytes but asks for max + 1, so an oversize file is detected without reading
  // all of it. With max 2,097,152, a file of 2,097,153 bytes or more fails.
  private byte[] read(Path p, int max) throws IOException {
    if (Files.isSymbolicLink(p)) {
      throw new IOException("Plugin symlinks are not allowed");
    }
    try (InputStream in = Files.newInputStream(p, LinkOption.NOFOLLOW_LINKS)) {
      byte[] b = in.readNBytes(max + 1);
      if (b.length > max) {
        throw new IOException("Local plugin object exceeds limit");
      }
      return b;
    }
  }

  // Objects are content addressed: the name must be a 64-character lowercase hex digest, and the
  // bytes read back must hash to it, so a corrupted or swapped file is rejected.
  private byte[] objectBytes(String sha) throws IOException {
    if (!sha.matches("[0-9a-f]{64}")) {
      throw PluginTrust.invalid();
    }
    byte[] b = read(safe("local-objects/" + sha), 2_097_152);
    if (!PluginTrust.digest(b).equals(sha)) {
      throw PluginTrust.invalid();
    }
    return b;
  }

  // Stores bytes under their digest and returns the digest. An existing object is not rewritten
  // but reread and verified, so storing identical bytes twice does nothing, while a corrupted copy
  // fails the transaction.
  private String store(byte[] b) throws IOException {
    String d = PluginTrust.digest(b);
    Path p = safe("local-objects/" + d);
    DurableFiles.createDirectories(root, p.getParent(), directorySync);
    if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
      objectBytes(d);
    } else {
      atomic(p, b, "object");
    }
    return d;
  }

  // Writes through a temp file in the target's directory, so the move stays on one filesystem and
  // can be atomic. Data is forced before the rename and the directory is synced after it. The
  // fault hook sees points prefixed with the name, such as state-before-rename. The finally
  // removes the temp file when a step fails; after a successful move the file no longer exists.
  private void atomic(Path p, byte[] b, String name) throws IOException {
    Path t = Files.createTempFile(p.getParent(), ".local-", ".tmp");
    try {
      try (FileChannel c = FileChannel.open(t, StandardOpenOption.WRITE)) {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        while (buffer.hasRemaining()) {
          c.write(buffer);
        }
        faults.hit(name + "-before-force");
        c.force(true);
        faults.hit(name + "-after-force");
      }
      faults.hit(name + "-before-rename");
      Files.move(
          t, p, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      faults.hit(name + "-after-rename");
      // Sync the directory so the rename itself is durable.
      directorySync.sync(p.getParent());
      faults.hit(name + "-after-directory-sync");
    } finally {
      Files.deleteIfExists(t);
    }
  }

  // Installed release. Signed entries keep the digest of their signature object and the digest of
  // the trust object they were verified under; local entries have neither.
  private static final class Installed {
    final PluginReleaseSelection selection;
    final String signature;
    final String trustObject;
    boolean enabled = true;

    Installed(VerifiedPluginPackage p, String signature, String trust) {
      this.selection = selectionOf(p);
      this.signature = signature;
      this.trustObject = trust;
    }

    /**
     * Local consent entries start disabled, so a fresh installLocal must be followed by setEnabled
     * before the release is available; load replaces this flag with the stored one.
     */
    Installed(VerifiedPluginPackage p) {
      this(p, null, null);
      enabled = false;
    }

    /**
     * A null signature is what marks a local consent admission throughout the registry.
     */
    boolean local() {
      return signature == null;
    }
  }

  // Fully parsed registry state for one transaction. Installed, tombstones, publications and
  // leases are keyed or valued by the publisher/pluginKey/packageVersion identity string, while
  // recovery is keyed by lease.
  private final class State {
    long revision;
    /**
     * Sequence and digest of the last applied revocations, compared so that revocation lists never
     * move backwards.
     */
    long sequence;
    String revocationDigest = "";
    /**
     * These flags pick the schema version at commit. load derives them from the stored version, so
     * once an install sets them they stay set.
     */
    boolean localFormat;
    boolean networkFormat;
    /**
     * Each State starts from the anchor and reaches the current root by replaying root events
     * during load.
     */
    PluginTrust.Root trustRoot = anchor == null ? null : PluginTrust.Root.anchor(anchor);
    PluginTrust.Delegation trust;
    String trustObject;
    final List<Object> events = new ArrayList<>();
    final Map<String, Installed> installed = new LinkedHashMap<>();
    /**
     * Maps each identity ever installed to its package digest. Uninstall does not remove the
     * entry, so a later install of the same identity must bring identical bytes.
     */
    final Map<String, String> tombstones = new LinkedHashMap<>();
    final Map<String, Set<String>> publications = new LinkedHashMap<>();
    final Map<String, Set<String>> leases = new LinkedHashMap<>();
    final Map<String, Recovery> recovery = new LinkedHashMap<>();
    final Set<String> revokedKeys = new HashSet<>();
    final Set<String> revokedReleases = new HashSet<>();

    /**
     * Replay form used by load: it resolves the digest to a verified stored object.
     */
    void apply(String type, String sha) throws IOException {
      apply(type, objectBytes(sha));
    }

    /**
     * Applies one metadata document to the trust chain. Root documents rotate the root. A trust
     * delegation may not drop to a lower version or change content at the same version, and it
     * must keep every key already revoked. A revocation list needs a delegation for the current
     * root version, must not go down in sequence, must match at an equal sequence, and must
     * include every revoked key and release.
     */
    void apply(String type, byte[] b) {
      if (anchor == null) {
        throw PluginTrust.invalid();
      }
      if (type.equals("root")) {
        trustRoot = trustRoot.rotate(b);
      } else if (type.equals("trust")) {
        PluginTrust.Delegation d = PluginTrust.Delegation.verify(trustRoot, b);
        if (trust != null
            && (d.version < trust.version
                || (d.version == trust.version && !d.digest.equals(trust.digest)))) {
          throw PluginTrust.invalid();
        }
        if (!d.revoked.containsAll(revokedKeys)) {
          throw PluginTrust.invalid();
        }
        revokedKeys.addAll(d.revoked);
        trust = d;
        trustObject = PluginTrust.digest(b);
      } else if (type.equals("revocations")) {
        if (trust == null || trust.rootVersion != trustRoot.version()) {
          throw PluginTrust.invalid();
        }
        PluginTrust.Revocations r = trust.verifyRevocations(b, revokedKeys);
        if (r.sequence < sequence
            || (r.sequence == sequence && !r.digest.equals(revocationDigest))
            || !r.keys.containsAll(revokedKeys)
            || !r.releases.containsAll(revokedReleases)) {
          throw PluginTrust.invalid();
        }
        sequence = r.sequence;
        revocationDigest = r.digest;
        revokedKeys.addAll(r.keys);
        revokedReleases.addAll(r.releases);
      } else {
        throw PluginTrust.invalid();
      }
    }
  }

  // Rebuilds State from the state file and checks it along the way: the field set for the schema
  // version, the anchor digest, tombstones, replayed trust events, each installed package
  // re-verified from its stored objects, references and recovery records.
  private State load() throws IOException {
    State s = new State();
    Path state = safe("local-state-v1.json");
    // A missing state file is accepted only for a fresh root; if objects exist without it, the
    // state counts as lost and is rejected.
    if (!Files.exists(state, LinkOption.NOFOLLOW_LINKS)) {
      if (Files.exists(safe("local-objects"), LinkOption.NOFOLLOW_LINKS)) {
        throw PluginTrust.invalid();
      }
      return s;
    }
    Map<String, Object> m = PluginTrust.parse(read(state, MAX_STATE_BYTES), MAX_STATE_BYTES);
    long version = PluginTrust.number(m.get("schemaVersion"));
    // Version 1 has no recovery field, while versions 2, 3 and 4 carry one. Version 3 allows local
    // consent entries, and 4 also allows network ones.
    if (version == 1) {
      PluginTrust.fields(
          m,
          "schemaVersion",
          "anchorDigest",
          "revision",
          "events",
          "installed",
          "publications",
          "leases",
          "tombstones");
    } else if (version == 2) {
      PluginTrust.fields(
          m,
          "schemaVersion",
          "anchorDigest",
          "revision",
          "events",
          "installed",
          "publications",
          "leases",
          "tombstones",
          "recovery");
    } else if (version == 3 || version == 4) {
      PluginTrust.fields(
          m,
          "schemaVersion",
          "anchorDigest",
          "revision",
          "events",
          "installed",
          "publications",
          "leases",
          "tombstones",
          "recovery");
    } else {
      throw PluginTrust.invalid();
    }
    s.localFormat = version >= 3;
    s.networkFormat = version == 4;
    // A state written under another anchor, or under none when one is now given, does not load.
    if (!anchorDigest().equals(m.get("anchorDigest"))) {
      throw PluginTrust.invalid();
    }
    s.revision = PluginTrust.number(m.get("revision"));
    Map<String, Object> tombstones = PluginTrust.object(m.get("tombstones"));
    if (tombstones.size() > 10000) {
      throw PluginTrust.invalid();
    }
    tombstones.forEach(
        (k, v) -> {
          String d = PluginTrust.string(v);
          if (!d.matches("[0-9a-f]{64}")) {
            throw PluginTrust.invalid();
          }
          s.tombstones.put(k, d);
        });
    // Events are replayed in stored order, each verified against the chain built so far, and at
    // most 10000 are read.
    for (Object o : PluginTrust.list(m.get("events"), 10000)) {
      Map<String, Object> e = PluginTrust.object(o);
      PluginTrust.fields(e, "type", "digest");
      s.apply(PluginTrust.string(e.get("type")), PluginTrust.string(e.get("digest")));
      s.events.add(e);
    }
    // At most 16 installed entries are read. Entries with an admission key are local consent ones
    // and need version 3 or later; the others are signed.
    for (Object o : PluginTrust.list(m.get("installed"), 16)) {
      Map<String, Object> e = PluginTrust.object(o);
      Installed inst;
      if (version >= 3 && e.containsKey("admission")) {
        // A network admission pairs with packageKind http-action-v3 and a permission digest, and
        // is valid only in version 4.
        boolean network = "local-consent-network-v3".equals(e.get("admission"));
        if (network) {
          if (version != 4) {
            throw PluginTrust.invalid();
          }
          PluginTrust.fields(
              e,
              "package",
              "admission",
              "consentDigest",
              "enabled",
              "packageKind",
              "permissionSha256");
          if (!"http-action-v3".equals(e.get("packageKind"))) {
            throw PluginTrust.invalid();
          }
        } else {
          PluginTrust.fields(e, "package", "admission", "consentDigest", "enabled");
          if (!"local-consent-v1".equals(e.get("admission"))) {
            throw PluginTrust.invalid();
          }
        }
        // The consent digest must equal the package digest, and the parsed package's kind and
        // permission digest must agree with the recorded admission.
        if (!PluginTrust.string(e.get("package")).equals(e.get("consentDigest"))) {
          throw PluginTrust.invalid();
        }
        VerifiedPluginPackage p = localPackage(objectBytes(PluginTrust.string(e.get("package"))));
        if (network != (p.kind() == VerifiedPluginPackage.Kind.HTTP_ACTION_V3)
            || network
                && !p.httpActionV3()
                    .permissionSha256()
                    .equals(e.get("permissionSha256"))) {
          throw PluginTrust.invalid();
        }
        // The one-argument constructor leaves the entry disabled, but the stored flag replaces
        // that below.
        inst = new Installed(p);
      } else {
        PluginTrust.fields(e, "package", "signature", "trust", "enabled");
        // Signed entries are re-verified under the delegation they were installed with and with
        // empty revocation sets, so later revocations do not stop the state loading;
        // validInstalled applies current revocations at use.
        PluginTrust.Delegation old = historicalTrust(s, PluginTrust.string(e.get("trust")));
        VerifiedPluginPackage p =
            old.verifyRelease(
                objectBytes(PluginTrust.string(e.get("package"))),
                objectBytes(PluginTrust.string(e.get("signature"))),
                Set.of(),
                Set.of());
        inst = new Installed(
            p,
            PluginTrust.string(e.get("signature")),
            PluginTrust.string(e.get("trust")));
      }
      // Every installed entry needs a tombstone naming its own package digest, and no identity may
      // appear twice.
      if (!inst.selection.packageSha256().equals(s.tombstones.get(identity(inst.selection)))) {
        throw PluginTrust.invalid();
      }
      if (!(e.get("enabled") instanceof Boolean)
          || s.installed.put(identity(inst.selection), inst) != null) {
        throw PluginTrust.invalid();
      }
      inst.enabled = (Boolean) e.get("enabled");
    }
    loadReferences(m.get("publications"), s.publications);
    loadReferences(m.get("leases"), s.leases);
    // Recovery records must be keyed by their own lease; validateRecovery then cross-checks them
    // against leases and installed.
    if (version >= 2) {
      Map<String, Object> records = PluginTrust.object(m.get("recovery"));
      if (records.size() > 10000) {
        throw PluginTrust.invalid();
      }
      for (Map.Entry<String, Object> item : records.entrySet()) {
        Map<String, Object> value = PluginTrust.object(item.getValue());
        PluginTrust.fields(
            value, "identity", "terminalVersion", "terminal", "acknowledged", "projectionDigest");
        Recovery r = new Recovery(RunIdentity.parse(value.get("identity")));
        r.version = PluginTrust.number(value.get("terminalVersion"));
        if (!(value.get("terminal") instanceof String)
            || !(value.get("acknowledged") instanceof Boolean)) {
          throw PluginTrust.invalid();
        }
        // An empty terminal string means no terminal yet; anything else must be Base64.
        if (!value.get("terminal").equals("")) {
          r.terminal = PluginTrust.base64(value.get("terminal"));
        }
        r.acknowledged = (Boolean) value.get("acknowledged");
        if (!(value.get("projectionDigest") instanceof String)) {
          throw PluginTrust.invalid();
        }
        r.projectionDigest = (String) value.get("projectionDigest");
        if (!item.getKey().equals(r.identity.lease)) {
          throw PluginTrust.invalid();
        }
        s.recovery.put(item.getKey(), r);
      }
      validateRecovery(s);
    }
    return s;
  }

  // Returns the delegation with the given digest, verified under the root it was imported against,
  // so packages installed under superseded roots still verify. A digest with no trust event in the
  // log is rejected.
  private PluginTrust.Delegation historicalTrust(State s, String digest) throws IOException {
    // Replays the root rotations recorded before the requested trust object.
    if (anchor == null) {
      throw PluginTrust.invalid();
    }
    PluginTrust.Root r = PluginTrust.Root.anchor(anchor);
    for (Object o : s.events) {
      Map<String, Object> e = PluginTrust.object(o);
      String d = PluginTrust.string(e.get("digest"));
      if (e.get("type").equals("root")) {
        r = r.rotate(objectBytes(d));
      }
      if (e.get("type").equals("trust") && d.equals(digest)) {
        return PluginTrust.Delegation.verify(r, objectBytes(d));
      }
    }
    throw PluginTrust.invalid();
  }

  // Reads a map from names to identity lists, up to 10000 names; Set.copyOf collapses duplicates
  // and yields an immutable set.
  private static void loadReferences(Object o, Map<String, Set<String>> into) {
    Map<String, Object> values = PluginTrust.object(o);
    if (values.size() > 10000) {
      throw PluginTrust.invalid();
    }
    values.forEach((k, v) -> into.put(k, Set.copyOf(PluginTrust.strings(v))));
  }

  // Serialises State and replaces the state file. Limits are checked first, so an oversize state
  // is never written.
  private void commit(State s) throws IOException {
    if (s.events.size() > 10000
        || s.publications.size() > 10000
        || s.leases.size() > 10000
        || s.tombstones.size() > 10000
        || s.installed.size() > 16
        || s.revision > 9007199254740991L) {
      throw PluginTrust.invalid();
    }
    for (Set<String> refs : s.publications.values()) {
      if (refs.size() > 10000) {
        throw PluginTrust.invalid();
      }
    }
    for (Set<String> refs : s.leases.values()) {
      if (refs.size() > 10000) {
        throw PluginTrust.invalid();
      }
    }
    List<Object> installed = new ArrayList<>();
    for (Installed i : s.installed.values()) {
      // Local HTTP action packages are reread to record their kind and permission digest, the same
      // fields load checks for network admission entries.
      if (i.local() && i.selection.isHttpActionV3()) {
        VerifiedPluginPackage p = localPackage(objectBytes(i.selection.packageSha256()));
        installed.add(
            Map.of(
                "package",
                i.selection.packageSha256(),
                "admission",
                "local-consent-network-v3",
                "consentDigest",
                i.selection.packageSha256(),
                "packageKind",
                p.packageKind(),
                "permissionSha256",
                p.httpActionV3().permissionSha256(),
                "enabled",
                i.enabled));
      } else {
        installed.add(
            i.local()
                ? Map.of(
                    "package",
                    i.selection.packageSha256(),
                    "admission",
                    "local-consent-v1",
                    "consentDigest",
                    i.selection.packageSha256(),
                    "enabled",
                    i.enabled)
                : Map.of(
                    "package",
                    i.selection.packageSha256(),
                    "signature",
                    i.signature,
                    "trust",
                    i.trustObject,
                    "enabled",
                    i.enabled));
      }
    }
    validateRecovery(s);
    Map<String, Object> m = new LinkedHashMap<>();
    // Schema choice: network entries give 4 and local ones 3. Otherwise the version is 2 when
    // recovery records exist and 1 when none do, so a plain signed registry keeps the oldest
    // format.
    m.put(
        "schemaVersion",
        s.networkFormat ? 4 : (s.localFormat ? 3 : (s.recovery.isEmpty() ? 1L : 2L)));
    m.put("anchorDigest", anchorDigest());
    m.put("revision", s.revision);
    m.put("events", s.events);
    m.put("installed", installed);
    m.put("publications", references(s.publications));
    m.put("leases", references(s.leases));
    m.put("tombstones", s.tombstones);
    // Versions 3 and 4 always carry a recovery field, empty unless records follow; version 1 has
    // none.
    if (s.localFormat || s.networkFormat) {
      m.put("recovery", Map.of());
    }
    if (!s.recovery.isEmpty()) {
      // Encode a worst-case form first, with every recovery record and the revision at their
      // largest values, before encoding the actual state.
      Map<String, Object> reserved = new LinkedHashMap<>();
      s.recovery.forEach((k, r) -> reserved.put(k, r.json(true)));
      m.put("recovery", reserved);
      m.put("revision", 9007199254740991L);
      // Any failure while encoding the worst case aborts the commit here, before the real state is
      // encoded or written.
      PluginTrust.encode(m);
      m.put("revision", s.revision);
      Map<String, Object> actual = new LinkedHashMap<>();
      s.recovery.forEach((k, r) -> actual.put(k, r.json(false)));
      m.put("recovery", actual);
    }
    byte[] b = PluginTrust.encode(m);
    if (b.length > MAX_STATE_BYTES) {
      throw PluginTrust.invalid();
    }
    // Objects stored earlier in this transaction have their directory entries synced before the
    // new state refers to them.
    syncObjects();
    atomic(safe("local-state-v1.json"), b, "state");
  }

  private void syncObjects() throws IOException {
    Path objects = safe("local-objects");
    if (Files.exists(objects, LinkOption.NOFOLLOW_LINKS)) {
      directorySync.sync(objects);
    }
  }

  // Cross-checks recovery against leases and installed: at most 10000 records, at most 1000
  // unacknowledged, and one record per profile and run. Without a terminal a record needs version
  // 0 and no acknowledgement; with one, the version and size must be in range. Acknowledged
  // records need a 64-character hex projection digest, and the others need it empty.
  private static void validateRecovery(State s) {
    if (s.recovery.size() > 10000
        || s.recovery.values().stream().filter(r -> !r.acknowledged).count() > 1000L) {
      throw PluginTrust.invalid();
    }
    Set<List<String>> runs = new HashSet<>();
    for (Recovery r : s.recovery.values()) {
      if (!runs.add(List.of(r.identity.profile, r.identity.run))) {
        throw PluginTrust.invalid();
      }
      if ((r.terminal == null)
          ? (r.version != 0 || r.acknowledged)
          : (r.version < 1
              || r.version > 9007199254740991L
              || r.terminal.length == 0
              || r.terminal.length > MAX_TERMINAL_BYTES)) {
        throw PluginTrust.invalid();
      }
      if (r.acknowledged
          ? !r.projectionDigest.matches("[0-9a-f]{64}")
          : !r.projectionDigest.isEmpty()) {
        throw PluginTrust.invalid();
      }
      // The lease holds its references until the run is acknowledged. After acknowledgement it
      // must be absent; recovery then keeps only the terminal receipt.
      Set<String> refs = s.leases.get(r.identity.lease);
      if (r.acknowledged ? refs != null : refs == null) {
        throw PluginTrust.invalid();
      }
      // Active leases may name only installed identities, and uninstall refuses any release still
      // referenced.
      if (refs != null) {
        for (String ref : refs) {
          if (!s.installed.containsKey(ref)) {
            throw PluginTrust.invalid();
          }
        }
      }
    }
  }

  // Sets become lists for JSON, in the order the set iterates.
  private static Map<String, Object> references(Map<String, Set<String>> refs) {
    Map<String, Object> m = new LinkedHashMap<>();
    refs.forEach((k, v) -> m.put(k, new ArrayList<>(v)));
    return m;
  }

  // Identity key, for example pub/tool/1.0.0. The package digest is not part of it, so each
  // identity maps to one installed package.
  private static String identity(PluginReleaseSelection s) {
    return s.publisher() + "/" + s.pluginKey() + "/" + s.packageVersion();
  }

  public long revision() {
    return transaction(s -> s.revision, false);
  }

  // Digest stored in the state file to bind it to the anchor; anchorless registries store a fixed
  // marker instead.
  private String anchorDigest() {
    return anchor == null ? "local-consent-only" : PluginTrust.digest(anchor);
  }

  // Contexts are bound to the revision current at creation; resolving through one fails once the
  // registry has changed.
  public PluginReleaseSelection.LocalConsentV3Context localV3Context() {
    return transaction(s -> new LocalContext(s.revision), false);
  }

  // Available only when a trust delegation exists for the current root version; the context also
  // records the delegation version and the revocation sequence.
  public PluginReleaseSelection.V3VerificationContext signedV3Context() {
    return transaction(
        s -> {
          if (s.trust == null || s.trust.rootVersion != s.trustRoot.version()) {
            throw PluginTrust.invalid();
          }
          return new SignedContext(s.revision, s.trust.version(), s.sequence);
        },
        false);
  }

  // Local consent context: resolution accepts only locally admitted entries.
  private final class LocalContext extends PluginReleaseSelection.LocalConsentV3Context {
    private final long revision;

    LocalContext(long revision) {
      this.revision = revision;
    }

    @Override
    protected Object authorityIdentity() {
      return authorityProvider;
    }

    @Override
    protected long authorityGeneration() {
      return revision;
    }

    @Override
    public VerifiedPluginPackage resolveAndVerify(
        PluginReleaseSelection.V3Identity identity) {
      return resolveContext(revision, true, identity);
    }

    PluginReleaseSelection issue(VerifiedPluginPackage p) {
      return selectionOfVerified(p);
    }
  }

  // Signed context: resolution re-verifies with the current delegation and current revocations.
  private final class SignedContext extends PluginReleaseSelection.V3VerificationContext {
    private final long revision;

    SignedContext(long revision, long issuerVersion, long sequence) {
      super(issuerVersion, sequence);
      this.revision = revision;
    }

    @Override
    protected Object authorityIdentity() {
      return authorityProvider;
    }

    @Override
    protected long authorityGeneration() {
      return revision;
    }

    @Override
    public VerifiedPluginPackage resolveAndVerify(
        PluginReleaseSelection.V3Identity identity) {
      return resolveContext(revision, false, identity);
    }

    PluginReleaseSelection issue(VerifiedPluginPackage p) {
      return selectionOfVerified(p);
    }
  }

  // Resolves a version 3 identity for a context. The revision must still be current, and the
  // installed entry must match the identity and the context's admission kind. The package is then
  // reread and verified, and available applies the enabled and current-selection checks to a
  // freshly issued selection.
  private VerifiedPluginPackage resolveContext(
      long revision, boolean local, PluginReleaseSelection.V3Identity identity) {
    Objects.requireNonNull(identity);
    return transaction(
        s -> {
          if (s.revision != revision) {
            // A context from an older revision fails closed.
            throw new PluginLockException(PluginLockException.Code.REGISTRY_CHANGED);
          }
          PluginReleaseSelection reference = PluginReleaseSelection.httpActionV3Reference(identity);
          Installed i = s.installed.get(identity(reference));
          if (i == null
              || i.local() != local
              || !i.selection.equals(reference)) {
            throw PluginTrust.invalid();
          }
          VerifiedPluginPackage p =
              local
                  ? localPackage(objectBytes(reference.packageSha256()))
                  : s.trust.verifyRelease(
                      objectBytes(reference.packageSha256()),
                      objectBytes(i.signature),
                      s.revokedKeys,
                      s.revokedReleases);
          return available(s, issuedSelection(s, i, p, s.revision));
        },
        false);
  }

  // Non-v3 selections are returned as stored. V3 ones are issued through a context of the entry's
  // kind at the given revision. Writes pass revision + 1 because commit raises the revision by
  // one, for example from 5 to 6, so the result matches the committed revision.
  private PluginReleaseSelection issuedSelection(
      State s, Installed installed, VerifiedPluginPackage p, long revision) {
    if (!installed.selection.isHttpActionV3()) {
      return installed.selection;
    }
    return installed.local()
        ? new LocalContext(revision).issue(p)
        : new SignedContext(revision, s.trust.version(), s.sequence).issue(p);
  }

  // V3 selections must pass requireSelection on a context at the current revision, and signed ones
  // also need a delegation.
  private void requireCurrentSelection(
      State s, Installed installed, PluginReleaseSelection selection) {
    if (!installed.selection.isHttpActionV3()) {
      return;
    }
    if (installed.local()) {
      new LocalContext(s.revision).requireSelection(selection);
    } else {
      if (s.trust == null) {
        throw PluginTrust.invalid();
      }
      new SignedContext(s.revision, s.trust.version(), s.sequence)
          .requireSelection(selection);
    }
  }

  // Preview of a local package, bound to its issuing registry and revision; installation consumes
  // the same package that was inspected.
  public static final class Inspection {
    private final LocalPluginRegistry issuer;
    private final VerifiedPluginPackage pkg;
    private final long revision;
    /**
     * Set by cancelInspection; a cancelled inspection cannot be installed.
     */
    private boolean cancelled;

    private Inspection(LocalPluginRegistry issuer, VerifiedPluginPackage pkg, long revision) {
      this.issuer = issuer;
      this.pkg = pkg;
      this.revision = revision;
    }

    public PluginReleaseSelection selection() {
      return selectionOf(pkg);
    }

    public PluginManifest manifest() {
      return pkg.manifest();
    }

    public VerifiedPluginPackage packageView() {
      return pkg;
    }

    /**
     * Admission label the install would record, matching what commit writes for this package kind.
     */
    public String admission() {
      return pkg.kind() == VerifiedPluginPackage.Kind.HTTP_ACTION_V3
          ? "local-consent-network-v3"
          : "local-consent-v1";
    }

    public String permissionSha256() {
      return pkg.kind() == VerifiedPluginPackage.Kind.HTTP_ACTION_V3
          ? pkg.httpActionV3().permissionSha256()
          : "";
    }

    public String sha256() {
      return pkg.sha256();
    }

    public long revision() {
      return revision;
    }

    /**
     * Local inspections never claim publisher verification.
     */
    public boolean publisherVerified() {
      return false;
    }
  }

  // Builds the selection from the manifest and the digest; v3 packages get an HTTP action
  // reference.
  private static PluginReleaseSelection selectionOf(VerifiedPluginPackage p) {
    PluginManifest m = p.manifest();
    return p.kind() == VerifiedPluginPackage.Kind.HTTP_ACTION_V3
        ? PluginReleaseSelection.httpActionV3Reference(new PluginReleaseSelection.V3Identity(
            m.publisher(), m.pluginKey(), m.packageVersion(), p.sha256()))
        : new PluginReleaseSelection(
            m.publisher(), m.pluginKey(), m.packageVersion(), p.sha256());
  }

  // Parses the bytes as a pure data package first and falls back to a v3 HTTP action package; if
  // both fail, the first failure is rethrown after both are logged. Reserved publishers are
  // refused, along with prefixed forms such as system-tools, though not systems. Pure data
  // packages must target exactly the local targets; others need a non-empty subset of them.
  private static VerifiedPluginPackage localPackage(byte[] bytes) {
    try {
      VerifiedPluginPackage p;
      try {
        p = VerifiedPluginPackage.open(bytes);
      } catch (PluginException v1) {
        Logger.getLogger("LocalPluginRegistry")
            .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(v1));
        try {
          p = VerifiedPluginPackage.openHttpActionV3(bytes);
        } catch (PluginException v3) {
          Logger.getLogger("LocalPluginRegistry")
              .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(v3));
          throw v1;
        }
      }
      String publisher = p.manifest().publisher();
      for (String reserved : List.of("soltenix", "platform", "builtin", "system")) {
        if (publisher.equals(reserved) || publisher.startsWith(reserved + "-")) {
          throw PluginTrust.invalid();
        }
      }
      if (p.kind() == VerifiedPluginPackage.Kind.PURE_DATA_V1) {
        if (!p.manifest().targets().equals(PluginManifest.LOCAL_TARGETS)) {
          throw PluginTrust.invalid();
        }
      } else if (p.manifest().targets().isEmpty()
          || !PluginManifest.LOCAL_TARGETS.containsAll(p.manifest().targets())) {
        throw PluginTrust.invalid();
      }
      return p;
    } catch (PluginException e) {
      // Contract failures surface as invalid-argument errors.
      throw new IllegalArgumentException("Invalid local package: " + e.code(), e);
    }
  }

  // Parses and validates outside the lock, then records the current revision; a later installLocal
  // requires that revision to be unchanged.
  public Inspection inspectLocal(byte[] zip) {
    if (zip == null || zip.length > 2_097_152) {
      throw PluginTrust.invalid();
    }
    VerifiedPluginPackage pkg = localPackage(zip);
    return transaction(s -> new Inspection(this, pkg, s.revision), false);
  }

  // Runs inside a transaction, so cancellation is ordered with installLocal on the same monitor.
  public void cancelInspection(Inspection inspection) {
    transaction(
        s -> {
          requireInspection(inspection);
          inspection.cancelled = true;
          return null;
        },
        false);
  }

  private void requireInspection(Inspection inspection) {
    // Inspections work only with the registry instance that issued them.
    if (inspection == null || inspection.issuer != this || inspection.cancelled) {
      throw PluginTrust.invalid();
    }
  }

  // Installs an inspected local package once the caller echoes its digest as consent. It rejects
  // the install if the registry changed since inspection, the identity belongs to a signed entry
  // or to another package, or the tombstone names other bytes. Reinstalling the same selection
  // leaves the entry and its enabled flag unchanged.
  public PluginReleaseSelection installLocal(Inspection inspection, String consentDigest) {
    return transaction(
        s -> {
          requireInspection(inspection);
          if (!inspection.sha256().equals(consentDigest)) {
            throw PluginTrust.invalid();
          }
          if (s.revision != inspection.revision) {
            throw new RevisionConflictException(inspection.revision, s.revision);
          }
          VerifiedPluginPackage p = inspection.pkg;
          Installed next = new Installed(p);
          String id = identity(next.selection);
          Installed prior = s.installed.get(id);
          if (prior != null
              && (!prior.local() || !prior.selection.equals(next.selection))) {
            throw PluginTrust.invalid();
          }
          if (s.tombstones.containsKey(id) && !s.tombstones.get(id).equals(p.sha256())) {
            throw PluginTrust.invalid();
          }
          // Sums sizes by rereading each installed package, which also verifies each one.
          long bytes = 0;
          for (Installed i : s.installed.values()) {
            bytes += objectBytes(i.selection.packageSha256()).length;
          }
          // Only new identities count against the limits of 16 entries and 32 MiB (33,554,432
          // bytes) of stored packages.
          if (prior == null
              && (s.installed.size() >= 16
                  || bytes + p.bytes().length > 33554432L)) {
            throw PluginTrust.invalid();
          }
          store(p.bytes());
          s.localFormat = true;
          if (next.selection.isHttpActionV3()) {
            s.networkFormat = true;
          }
          s.tombstones.put(id, p.sha256());
          if (prior == null) {
            s.installed.put(id, next);
          }
          return issuedSelection(s, next, p, s.revision + 1);
        },
        true);
  }

  // Inventory row: the issued selection, the verified view, the admission label and the names of
  // the publications and leases that refer to it.
  public static final class InstalledRelease {
    public final PluginReleaseSelection selection;
    public final VerifiedPluginPackage packageView;
    public final String admission;
    public final String permissionSha256;
    public final boolean enabled;
    public final boolean available;
    public final boolean publisherVerified;
    public final List<String> publications;
    public final List<String> leases;

    private InstalledRelease(
        Installed installed,
        PluginReleaseSelection issued,
        VerifiedPluginPackage pkg,
        boolean available,
        List<String> publications,
        List<String> leases) {
      this.selection = issued;
      this.packageView = pkg;
      this.enabled = installed.enabled;
      this.available = available;
      this.admission =
          installed.local()
              ? (installed.selection.isHttpActionV3()
                  ? "local-consent-network-v3"
                  : "local-consent-v1")
              : (installed.selection.isHttpActionV3() ? "signed-v3" : "signed-v1");
      this.publisherVerified = !installed.local();
      this.permissionSha256 =
          installed.selection.isHttpActionV3()
              ? pkg.httpActionV3().permissionSha256()
              : "";
      this.publications = List.copyOf(publications);
      this.leases = List.copyOf(leases);
    }
  }

  public static final class Inventory {
    public final long revision;
    public final List<InstalledRelease> releases;

    private Inventory(long revision, List<InstalledRelease> releases) {
      this.revision = revision;
      this.releases = List.copyOf(releases);
    }
  }

  // Lists every installed entry, even an unusable one. Packages are verified under their original
  // trust and without revocations, and the available field reports whether validInstalled accepts
  // them now.
  public Inventory inventory() {
    return transaction(
        s -> {
          List<InstalledRelease> releases = new ArrayList<>();
          long bytes = 0;
          if (s.installed.size() > 16) {
            throw PluginTrust.invalid();
          }
          for (Installed i : s.installed.values()) {
            byte[] packageBytes = objectBytes(i.selection.packageSha256());
            bytes += packageBytes.length;
            if (bytes > 33554432L) {
              throw PluginTrust.invalid();
            }
            VerifiedPluginPackage p =
                i.local()
                    ? localPackage(packageBytes)
                    : historicalTrust(s, i.trustObject)
                        .verifyRelease(
                            packageBytes,
                            objectBytes(i.signature),
                            Set.of(),
                            Set.of());
            PluginReleaseSelection issued = issuedSelection(s, i, p, s.revision);
            boolean ready;
            // Only an IllegalArgumentException marks an entry unavailable; an IOException still
            // fails the whole listing.
            try {
              validInstalled(s, issued);
              ready = true;
            } catch (IllegalArgumentException e) {
              // Expired, revoked, or corrupt plugins remain represented while unavailable.
              Logger.getLogger("LocalPluginRegistry")
                  .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
              ready = false;
            }
            String id = identity(i.selection);
            List<String> publications = new ArrayList<>();
            List<String> leases = new ArrayList<>();
            s.publications.forEach((key, refs) -> {
              if (refs.contains(id)) {
                publications.add(key);
              }
            });
            s.leases.forEach((key, refs) -> {
              if (refs.contains(id)) {
                leases.add(key);
              }
            });
            releases.add(
                new InstalledRelease(i, issued, p, ready, publications, leases));
          }
          return new Inventory(s.revision, releases);
        },
        false);
  }

  // Bounds metadata at 65536 bytes and copies it, so later caller changes have no effect.
  private static byte[] metadata(byte[] bytes) {
    if (bytes == null || bytes.length > 65536) {
      throw PluginTrust.invalid();
    }
    return bytes.clone();
  }

  public void importRoot(byte[] bytes) {
    update("root", metadata(bytes));
  }

  public void importTrust(byte[] bytes) {
    update("trust", metadata(bytes));
  }

  public void importRevocations(byte[] bytes) {
    update("revocations", metadata(bytes));
  }

  // Verifies the metadata against the current chain before storing it, then logs an event unless
  // an identical one exists. Re-importing a document adds no duplicate, though the revision still
  // advances.
  private void update(String type, byte[] b) {
    if (b.length > 65536) {
      throw PluginTrust.invalid();
    }
    transaction(
        s -> {
          s.apply(type, b);
          String d = store(b);
          Map<String, Object> e = Map.of("type", type, "digest", d);
          if (!s.events.contains(e)) {
            s.events.add(e);
          }
          return null;
        },
        true);
  }

  // Installs a signed package at an expected revision, copying both inputs before locking. It
  // needs a delegation for the current root and verifies the package with current revocations. The
  // signature is stored as its own object and recorded by digest next to the delegation's object
  // digest, so load can verify it again later.
  public PluginReleaseSelection install(byte[] zip, byte[] signature, long expectedRevision) {
    if (zip == null || zip.length > 2_097_152) {
      throw PluginTrust.invalid();
    }
    byte[] captured = zip.clone();
    byte[] sig = metadata(signature);
    return transaction(
        s -> {
          if (s.revision != expectedRevision) {
            throw new RevisionConflictException(expectedRevision, s.revision);
          }
          if (s.trust == null || s.trust.rootVersion != s.trustRoot.version()) {
            throw PluginTrust.invalid();
          }
          VerifiedPluginPackage p = s.trust.verifyRelease(captured, sig, s.revokedKeys, s.revokedReleases);
          Installed next = new Installed(p, PluginTrust.digest(sig), s.trustObject);
          String id = identity(next.selection);
          Installed old = s.installed.get(id);
          // A signed install may not replace a local entry, or another package of the same
          // identity.
          if (old != null && (old.local() || !old.selection.equals(next.selection))) {
            throw PluginTrust.invalid();
          }
          if (s.tombstones.containsKey(id)
              && !s.tombstones.get(id).equals(p.sha256())) {
            throw PluginTrust.invalid();
          }
          long bytes = 0;
          for (Installed i : s.installed.values()) {
            bytes += objectBytes(i.selection.packageSha256()).length;
          }
          if (old == null
              && (s.installed.size() >= 16
                  || bytes + captured.length > 33554432L)) {
            throw PluginTrust.invalid();
          }
          if (next.selection.isHttpActionV3()) {
            s.networkFormat = true;
          }
          store(captured);
          store(sig);
          s.tombstones.put(id, p.sha256());
          if (old == null) {
            s.installed.put(id, next);
          }
          return issuedSelection(s, next, p, s.revision + 1);
        },
        true);
  }

  // Usable only if the release is installed with this exact selection, enabled and still valid.
  private VerifiedPluginPackage available(State s, PluginReleaseSelection selection)
      throws IOException {
    Installed i = s.installed.get(identity(selection));
    if (i == null
        || !i.selection.equals(selection)
        || !i.enabled) {
      throw PluginTrust.invalid();
    }
    return validInstalled(s, selection);
  }

  // Checks current validity whether or not the release is enabled. Local packages are reparsed and
  // signed ones are re-verified with current revocations; requireExact then ties the selection to
  // the returned package.
  private VerifiedPluginPackage validInstalled(State s, PluginReleaseSelection selection)
      throws IOException {
    Installed i = s.installed.get(identity(selection));
    if (i == null
        || !i.selection.equals(selection)) {
      throw PluginTrust.invalid();
    }
    requireCurrentSelection(s, i, selection);
    if (i.local()) {
      VerifiedPluginPackage p = localPackage(objectBytes(selection.packageSha256()));
      return exact(selection, p);
    }
    if (s.trust == null || s.trust.rootVersion != s.trustRoot.version()) {
      throw PluginTrust.invalid();
    }
    VerifiedPluginPackage p =
        s.trust.verifyRelease(
            objectBytes(selection.packageSha256()),
            objectBytes(i.signature),
            s.revokedKeys,
            s.revokedReleases);
    return exact(selection, p);
  }

  // requireExact's contract failure surfaces as an invalid-argument error, as in localPackage.
  private static VerifiedPluginPackage exact(
      PluginReleaseSelection selection, VerifiedPluginPackage p) {
    try {
      selection.requireExact(p);
      return p;
    } catch (PluginException e) {
      throw (IllegalArgumentException) FailureDiagnostics.caused(PluginTrust.invalid(), e);
    }
  }

  // Captures packages under a new lease in a write transaction of its own; the returned map is
  // immutable.
  public Map<PluginReleaseSelection, VerifiedPluginPackage> capture(
      String lease, Collection<PluginReleaseSelection> selections) {
    if (selections.size() > 16) {
      throw PluginTrust.invalid();
    }
    return transaction(s -> captureIn(s, lease, selections), true);
  }

  private Map<PluginReleaseSelection, VerifiedPluginPackage> captureIn(
      State s, String lease, Collection<PluginReleaseSelection> selections) throws IOException {
    // A lease name can be used only once: not while it is active, and not while any recovery
    // record uses it, even after release.
    if (selections.size() > 16
        || s.leases.containsKey(lease)
        || s.recovery.containsKey(lease)) {
      throw PluginTrust.invalid();
    }
    Map<PluginReleaseSelection, VerifiedPluginPackage> out = new LinkedHashMap<>();
    Set<String> refs = new HashSet<>();
    for (PluginReleaseSelection selection : selections) {
      VerifiedPluginPackage p = available(s, selection);
      out.put(selection, p);
      refs.add(identity(selection));
    }
    s.leases.put(PluginTrust.string(lease), refs);
    return Map.copyOf(out);
  }

  // Releasing an unknown lease is a no-op, but releaseLease still commits a new revision.
  private static void releaseIn(State s, String leaseId) {
    Recovery recovery = s.recovery.get(leaseId);
    // A lease with an unacknowledged recovery record stays until acknowledge() removes it.
    if (recovery != null && !recovery.acknowledged) {
      throw new IllegalStateException("Terminal projection ACK is required before release");
    }
    s.leases.remove(leaseId);
  }

  public void releaseLease(String lease) {
    transaction(s -> {
      releaseIn(s, lease);
      return null;
    }, true);
  }

  public void publish(String publication, Collection<PluginReleaseSelection> selections) {
    if (selections.size() > 16) {
      throw PluginTrust.invalid();
    }
    transaction(s -> {
      publishIn(s, publication, selections);
      return null;
    }, true);
  }

  // Publication names cannot be reused while present. Each selection must be available now, but
  // disabling it later does not remove it from the publication.
  private void publishIn(State s, String name, Collection<PluginReleaseSelection> selections)
      throws IOException {
    if (selections.size() > 16 || s.publications.containsKey(name)) {
      throw PluginTrust.invalid();
    }
    Set<String> refs = new HashSet<>();
    for (PluginReleaseSelection selection : selections) {
      available(s, selection);
      refs.add(identity(selection));
    }
    s.publications.put(PluginTrust.string(name), refs);
  }

  public void removePublication(String publication) {
    transaction(s -> {
      s.publications.remove(publication);
      return null;
    }, true);
  }

  // Changes only the enabled flag. Publications and leases keep their references, while available
  // refuses a disabled release for new captures and publications.
  public void setEnabled(PluginReleaseSelection selection, boolean enabled) {
    transaction(s -> {
      Installed i = s.installed.get(identity(selection));
      if (i == null
          || !i.selection.equals(selection)) {
        throw PluginTrust.invalid();
      }
      requireCurrentSelection(s, i, selection);
      i.enabled = enabled;
      return null;
    }, true);
  }

  // Removes an entry only when no publication or lease refers to its identity. The tombstone
  // stays, so the same identity can come back only with the same package.
  public void uninstall(PluginReleaseSelection selection) {
    transaction(s -> {
      String id = identity(selection);
      Installed i = s.installed.get(id);
      if (i == null
          || !i.selection.equals(selection)) {
        throw PluginTrust.invalid();
      }
      requireCurrentSelection(s, i, selection);
      if (s.publications.values().stream().anyMatch(r -> r.contains(id))
          || s.leases.values().stream().anyMatch(r -> r.contains(id))) {
        throw new IllegalStateException("Plugin release is referenced");
      }
      s.installed.remove(id);
      return null;
    }, true);
  }
}
