/*
 * Runs PluginAdminCli end to end by calling its main with a registry root inside a JUnit temp
 * directory and capturing what it prints to System.out. The tests check the lines printed by the
 * generation, install, discover and revoke commands. They also check that reinstalling a
 * publisher, key and version with different bytes fails with RELEASE_CONFLICT, and that wrong
 * argument counts throw IllegalArgumentException.
 */
package soltenix.plugin.registry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.plugin.contract.PluginLockException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PluginAdminCliTest {
    /**
     * JUnit gives each test method a fresh directory, so every test starts from an empty registry,
     * which is why generation first prints 0.
     */
    @TempDir
    Path dir;

    /**
     * Prepends "--root <temp>/registry" so every command in one test reaches the same registry.
     * System.out is restored in finally so a command that throws still leaves stdout intact for
     * later tests, and the exception reaches the caller.
     */
    private String run(String... command) throws Exception {
        String[] args = new String[command.length + 2];
        args[0] = "--root";
        args[1] = dir.resolve("registry").toString();
        System.arraycopy(command, 0, args, 2, command.length);
        PrintStream original = System.out;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            PluginAdminCli.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The returned path string is what the install command takes as its argument.
     */
    private String write(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes).toString();
    }

    @Test
    void installDiscoverRevokeAndGeneration() throws Exception {
        byte[] first = Fixtures.plugin(Fixtures.V1, "acme", "reports", "1.0");
        String sha = PluginTrust.digest(first);
        // Worked count: the registry starts at 0, each install adds one (1, then 2), and the
        // revoke below makes it 3.
        assertEquals("0\n", run("generation"));
        assertEquals("acme reports 1.0 " + sha + " AVAILABLE\n", run("install", write("a.zip", first)));
        run("install", write("b.zip", Fixtures.plugin(Fixtures.V1, "acme", "reports", "2.0")));
        assertEquals("2\n", run("generation"));
        assertEquals(2, run("discover", "acme", "reports").lines().count());
        assertEquals("acme reports 1.0 " + sha + " REVOKED\n", run("revoke", "acme", "reports", "1.0", sha));
        // The revoked 1.0 is still listed by discover, now marked REVOKED, rather than being
        // dropped.
        assertEquals(1, run("discover", "acme", "reports").lines().filter(line -> line.endsWith(sha + " REVOKED")).count());
        assertEquals("3\n", run("generation"));
    }

    @Test
    void sameIdentityWithOtherBytesConflicts() throws Exception {
        run("install", write("a.zip", Fixtures.plugin(Fixtures.V1, "acme", "reports", "1.0")));
        // Same publisher, key and version as the installed release, but a zip holding only a
        // manifest with an empty operation list, so its bytes differ.
        byte[] other = Fixtures.zip("plugin.json", Fixtures.manifest(Fixtures.V1, "acme", "reports", "1.0", ""));
        var conflict = assertThrows(PluginLockException.class, () -> run("install", write("b.zip", other)));
        assertEquals(PluginLockException.Code.RELEASE_CONFLICT, conflict.code());
    }

    @Test
    void wrongArgumentsFailWithUsageErrors() {
        // This call bypasses run and so passes no --root, which is itself a usage error.
        assertThrows(IllegalArgumentException.class, () -> PluginAdminCli.main(new String[] {"generation"}));
        assertThrows(IllegalArgumentException.class, () -> run("generation", "extra"));
        assertThrows(IllegalArgumentException.class, () -> run("discover", "acme"));
        assertThrows(IllegalArgumentException.class, () -> run("revoke", "acme", "reports", "1.0"));
        assertThrows(IllegalArgumentException.class, () -> run("remove"));
    }
}
