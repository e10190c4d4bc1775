/*
 * Tests the plug-in end to end through the console-driven Server. Each test feeds it lines such as
 * "join a" or "a /entrar abc", captures everything printed, and asserts on the resulting text. The
 * database file is deleted before every test, so accounts never carry over between tests. Within
 * one test, two calls to run behave like a server restart that keeps the same file.
 */
package org.soldalio.dloginsystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DLoginSystemTest {
    /**
     * The path is relative to the working directory. freshDatabase deletes this file before every
     * test.
     */
    private static final Path DATABASE = Path.of("plugins", "DLogin_System", "login.db");

    @BeforeEach
    void freshDatabase() throws Exception {
        Files.deleteIfExists(DATABASE);
    }

    private static String run(String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each call builds a new Server and plug-in and reads lines until the input ends, and then
        // the plug-in is disabled.
        new Server(new PrintStream(bytes, true, StandardCharsets.UTF_8))
                .run(new BufferedReader(new StringReader(String.join("\n", lines))));
        // A '§' followed by one character is a colour code as ChatColor prints it. Stripping these
        // lets the expected strings leave colours out.
        return bytes.toString(StandardCharsets.UTF_8).replaceAll("\u00A7.", "");
    }

    private static String runAfterRegisteredPlayerWithDiamondsRejoins(String... lines) throws Exception {
        // a registers with password abc, gets 3 diamonds and is made op, then quits and joins
        // again, so each caller's lines begin at that second join.
        return run(Stream.concat(Stream.of("join a", "a /registar abc abc", "give a DIAMOND 3", "op a", "quit a", "join a"),
                Stream.of(lines)).toArray(String[]::new));
    }

    private static void assertContains(String output, String... expected) {
        for (String text : expected) {
            // The failure message is built only when the assertion fails, and it shows the whole
            // output.
            assertTrue(output.contains(text), () -> "no «" + text + "» in:\n" + output);
        }
    }

    @Test
    void accountsStayInTheDatabaseAcrossARestart() throws Exception {
        run("join a", "a /registar segredo segredo");
        assertTrue(Files.exists(DATABASE));
        // Reading the file as ISO-8859-1 turns every byte into one char, so the plain password
        // cannot hide in a multi-byte sequence. Its absence shows that only the hash is stored.
        assertFalse(new String(Files.readAllBytes(DATABASE), StandardCharsets.ISO_8859_1).contains("segredo"));
        // This second run acts as a restart, and the account registered in the first run must
        // still be found.
        assertContains(run("join a", "a /registar abc abc"), "[a] Já existe um registo com sua conta.");
    }

    @Test
    void joinBlindsAndProtectsThePlayer() throws Exception {
        assertContains(run("join a", "look a"),
                "[a] [DLogin] | Mobilidade [D]: false\n[a] [DLogin] | Imunidade [D]: false\n",
                "a op=false invulnerable=true effects=[BLINDNESS]");
    }

    @Test
    void moveIsRefusedUntilEntrar() throws Exception {
        // A move is refused before registering and again after /registar, then allowed after
        // /entrar. b joining afterwards does not lock a again.
        assertContains(run("join a", "move a", "a /registar abc abc", "move a", "a /entrar abc", "move a", "join b", "move a"),
                "[a] [DLogin] Entre digitando /entrar <senha>\na cannot move",
                "[a] [DLogin] Sem permissão para mover. Entre primeiro!\na cannot move",
                "a moved", "[b] [DLogin] | Imunidade [D]: false\na moved");
    }

    @Test
    void registarCreatesTheAccount() throws Exception {
        assertContains(run("join a", "a /registar abc abc", "look a"),
                "[a] Registro concluído com sucesso!", "a op=false invulnerable=false effects=[] inventory=[]");
    }

    @Test
    void registarRefusesBadRequests() throws Exception {
        // The line without a player name is sent from the console. The fourth line succeeds, and
        // the fifth hits the existing account.
        assertContains(run("join a", "a /registar abc", "a /registar abc abd", "/registar abc abc", "a /registar abc abc", "a /registar abc abc"),
                "[a] Uso correto: /registar <senha> <confirmação>",
                "[a] As senhas fornecidas não coincidem. Por favor, tente novamente.",
                "\nEste comando só pode ser executado por jogadores.",
                "[a] Já existe um registo com sua conta.");
    }

    @Test
    void quitSavesAndEmptiesTheInventory() throws Exception {
        // After the rejoin, op=false shows that the op granted before quitting is gone and the
        // inventory is empty. The 3 diamonds come back only after /entrar.
        assertContains(runAfterRegisteredPlayerWithDiamondsRejoins("look a", "quit a", "join a", "a /entrar abc", "look a"),
                "a op=false invulnerable=true effects=[BLINDNESS] inventory=[]", "inventory=[DIAMOND x3]");
    }

    @Test
    void entrarLogsInAndGivesTheInventoryBack() throws Exception {
        // The bread added after the first /entrar survives the second /entrar, so a repeated login
        // does not overwrite the current inventory with the saved one.
        assertContains(runAfterRegisteredPlayerWithDiamondsRejoins("a /entrar abc", "look a", "give a BREAD 1", "a /entrar abc", "look a"),
                "[a] Podes mover agora!", "a op=false invulnerable=false effects=[] inventory=[DIAMOND x3]", "inventory=[DIAMOND x3, BREAD x1]");
    }

    @Test
    void entrarKeepsTheInventoryWhenNoneWasSaved() throws Exception {
        // a never quit, so no inventory was saved, and /entrar leaves the bread in place.
        assertContains(run("join a", "give a BREAD 1", "a /registar abc abc", "a /entrar abc", "look a"), "inventory=[BREAD x1]");
    }

    @Test
    void entrarRefusesBadRequests() throws Exception {
        String output = run("join a", "a /entrar", "a /entrar abc", "a /registar abc abc", "a /entrar xyz", "/entrar abc");
        assertContains(output, "[a] Uso correto: /entrar <senha>", "\nEste comando só pode ser executado por jogadores.");
        // Splitting with limit -1 gives one more piece than there are matches, so a length of 2
        // means exactly one wrong-password message. That message comes from /entrar xyz, not from
        // /entrar abc sent before registering.
        assertTrue(output.split("\\[a] A senha está errada\\.", -1).length == 2, output);
    }

    @Test
    void inventarioListsTheItemsOfAnOnlinePlayer() throws Exception {
        assertContains(run("join a", "join b", "give b DIAMOND 2", "a /inventario b"), "[a] Inventário de b:\n[a] - DIAMOND x2\n");
    }

    @Test
    void inventarioRefusesBadRequests() throws Exception {
        String output = run("join a", "join b", "quit b", "a /inventario", "a /inventario a b", "a /inventario b", "/inventario a");
        assertContains(output, "[a] O jogador especificado não está online ou não existe.", "\nEste comando só pode ser executado por jogadores.");
        // A length of 3 means exactly two usage messages, one for no argument and one for two
        // arguments. /inventario b, sent after b quit, gets the offline message instead.
        assertTrue(output.split("\\[a] Uso correto: /inventario <jogador>", -1).length == 3, output);
    }
}
