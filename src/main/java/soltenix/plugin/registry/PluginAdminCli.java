/*
 * Command-line entry point that opens a FilePluginReleaseRegistry at the directory given after
 * --root and runs one command against it. The command can install a package zip, list releases for
 * a publisher and plugin key, revoke one exact release, or print the registry generation. Each
 * command checks its exact argument count and throws IllegalArgumentException otherwise, and
 * results go to standard output one release per line.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.PluginReleaseSelection;

import java.nio.file.Files;
import java.nio.file.Path;

public final class PluginAdminCli {
    public static void main(String[] args) throws Exception {
        // Argument order is fixed: --root must come first, then the directory, then the command
        // word, so at least three arguments are required.
        if (args.length < 3 || !args[0].equals("--root")) {
            throw new IllegalArgumentException("Usage: --root <dir> install <zip> | discover <publisher> <pluginKey> | revoke <publisher> <pluginKey> <version> <sha256> | generation");
        }
        FilePluginReleaseRegistry registry = new FilePluginReleaseRegistry(Path.of(args[1]));
        switch (args[2]) {
            case "install" -> {
                if (args.length != 4) {
                    throw new IllegalArgumentException("Expected package path");
                }
                // The file size is checked before the bytes are read, capping packages at
                // 2,097,152 bytes (2 MiB) so larger files are never loaded into memory.
                if (Files.size(Path.of(args[3])) > 2_097_152L) {
                    throw new IllegalArgumentException("Package exceeds limit");
                }
                print(registry.install(Files.readAllBytes(Path.of(args[3]))));
            }
            case "discover" -> {
                if (args.length != 5) {
                    throw new IllegalArgumentException("Expected publisher and plugin key");
                }
                for (PluginReleaseCatalog.Release release : registry.discover(args[3], args[4])) {
                    print(release);
                }
            }
            case "revoke" -> {
                if (args.length != 7) {
                    throw new IllegalArgumentException("Expected exact release identity");
                }
                // The arguments map in order to publisher, plugin key, package version and package
                // SHA-256.
                print(registry.revoke(new PluginReleaseSelection(args[3], args[4], args[5], args[6])));
            }
            case "generation" -> {
                if (args.length != 3) {
                    throw new IllegalArgumentException("Unexpected arguments");
                }
                System.out.println(registry.generation());
            }
            default -> throw new IllegalArgumentException("Unknown registry command");
        }
    }

    /**
     * Prints one line with publisher, plugin key, version, SHA-256 and status, each separated by a
     * single space.
     */
    private static void print(PluginReleaseCatalog.Release release) {
        PluginReleaseSelection selection = release.selection();
        System.out.println(selection.publisher() + ' ' + selection.pluginKey() + ' '
                + selection.packageVersion() + ' ' + selection.packageSha256() + ' ' + release.status());
    }
}
