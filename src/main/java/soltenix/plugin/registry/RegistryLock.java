/*
 * Hands out one shared monitor per path, so code synchronizing on it serializes work on that
 * registry root.
 */
package soltenix.plugin.registry;

final class RegistryLock {
  private static final java.util.Map<java.nio.file.Path, Object> MONITORS =
      new java.util.concurrent.ConcurrentHashMap<>();

  static Object monitor(java.nio.file.Path root) {
    return MONITORS.computeIfAbsent(root, path -> new Object());
  }

  private RegistryLock() {}
}
