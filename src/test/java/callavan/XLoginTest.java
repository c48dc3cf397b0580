/*
 * Tests the plugin end to end. Each test writes an optional config.yml into a temp folder, starts
 * a Server there that loads target/classes, feeds it typed lines and waits for expected output.
 * run scans only the lines printed since its previous match and ticks the scheduler between scans,
 * so expectations must appear in order. After every test the server is stopped, and no log line
 * may report a missing message key.
 */
package callavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import standin.MojangApi;

/** Pruebas de xLogin, cargado por el servidor stand-in. */
class XLoginTest {
    /**
     * This config turns the captcha off so /register finishes at once; tests append further YAML
     * after it.
     */
    private static final String NO_CAPTCHA = "captcha:\n  enabled: false\n";

    @TempDir
    File dir;
    private Server server;
    /**
     * Index of the next log line run has not examined yet; start resets it to 0.
     */
    private int seen;

    private void start(String config) throws Exception {
        File file = new File(dir, "plugins/xLogin/config.yml");
        file.getParentFile().mkdirs();
        // With null no file is written, so the plugin starts without a config.yml of its own.
        if (config != null) Files.writeString(file.toPath(), config);
        server = new Server(dir);
        seen = 0;
        // The classes must already be built, with plugin.yml, because load reads them as a plugin
        // folder.
        server.load(new File("target/classes"));
    }

    /** Escribe la línea y avanza ticks hasta que se imprime una línea con expected. */
    private String run(String line, String expected) throws InterruptedException {
        if (line != null) server.handle(line);
        // Up to 1500 rounds of one tick and a 2 ms sleep, so at least three seconds, before the
        // test fails and shows the whole log.
        for (int tick = 0; tick < 1500; tick++) {
            while (seen < server.log.size()) {
                String printed = server.log.get(seen++);
                // Lines passed over without a match are skipped for good, so an expected text
                // printed before an earlier match can no longer be found.
                if (printed.contains(expected)) return printed;
            }
            server.tick();
            Thread.sleep(2);
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("No se imprimió «" + expected + "»:\n" + String.join("\n", server.log));
    }

    /**
     * Waits for the login message right after /register, so it works only with the captcha off.
     */
    private void registered(String name, String ip) throws InterruptedException {
        run("join " + name + " " + ip, "Regístrate");
        run("cmd " + name + " /register secreto secreto", "Has iniciado sesión");
    }

    private String file(String path) throws Exception {
        return Files.readString(new File(dir, "plugins/xLogin/" + path).toPath(), StandardCharsets.UTF_8);
    }

    private xLogin plugin() { return (xLogin) Bukkit.getPluginManager().getPlugin("xLogin"); }

    @AfterEach
    void stop() {
        server.stop();
        assertFalse(String.join("\n", server.log).contains("clave de mensaje faltante"));
    }

    @Test
    void startWritesDefaultsAndStopCloses() throws Exception {
        start(null);
        run(null, "Caché de Sesiones Activado");
        assertTrue(file("config.yml").contains("max-failed-logins: 5"));
        assertTrue(file("messages/messages_es.yml").contains("password_too_short"));
        assertTrue(new File(dir, "plugins/xLogin/database/data.mv.db").exists());
        // &#RRGGBB becomes §x followed by one §-prefixed character per hex digit, while &c becomes
        // §c.
        assertEquals("§x§A§9§D§F§B§Fhola §cya", plugin().translateHexColorCodes("&#A9DFBFhola &cya"));
        server.stop();
        // stop was already called, so the stop in the @AfterEach method returns early because
        // running is false.
        run(null, "se ha apagado");
    }

    @Test
    void registerChecksArgumentsLengthAndExistingAccount() throws Exception {
        start(NO_CAPTCHA);
        run("join Steve", "Regístrate");
        run("cmd Steve /register", "Uso: /register");
        run("cmd Steve /register secreto otro123", "no coinciden");
        run("cmd Steve /register abc12 abc12", "al menos 6 caracteres");
        run("cmd Steve /register secreto secreto", "Te has registrado");
        run("quit Steve", "sale");
        // Joining from a different IP means the session is not restored, so the login prompt
        // appears.
        run("join Steve 127.0.0.2", "Inicia sesión con");
        run("cmd Steve /register secreto secreto", "ya está registrada");
    }

    @Test
    void captchaCodeCompletesRegistration() throws Exception {
        start(null);
        run("join Steve", "Regístrate");
        run("cmd Steve /captcha ABCDE", "ningún captcha pendiente");
        String prompt = run("cmd Steve /register secreto secreto", "/captcha ");
        // The code is the word that follows "/captcha " in the prompt line.
        String code = prompt.replaceAll(".*/captcha (\\w+).*", "$1");
        // The wrong guess is AAAAA, or BBBBB when the real code happens to be AAAAA.
        run("cmd Steve /captcha " + (code.equals("AAAAA") ? "BBBBB" : "AAAAA"), "Código incorrecto");
        run("cmd Steve /captcha " + code, "Te has registrado");
        run(null, "Has iniciado sesión");
    }

    @Test
    void loginFromNewIpUpdatesAccountAndLog() throws Exception {
        start(NO_CAPTCHA);
        run("join Alex", "Regístrate");
        run("cmd Alex /login secreto", "No estás registrado");
        registered("Steve", "127.0.0.1");
        run("quit Steve", "sale");
        run("join Steve 127.0.0.2", "Inicia sesión con");
        run("cmd Steve /login", "Uso: /login");
        run("cmd Steve /login otra", "Contraseña incorrecta");
        run("cmd Steve /login secreto", "efecto retirado: BLINDNESS");
        run(null, "Has iniciado sesión");
        run(null, "título: ¡Bienvenido!");
        // A join without a UUID uses the offline UUID built from OfflinePlayer:<name>, just as
        // Server.handle builds it.
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // Polls up to 100 times, 20 ms apart, because the stored IP may change after the login
        // message has been printed.
        for (int i = 0; i < 100 && !plugin().getStorage().loadPlayerData(uuid).get().getIp().equals("127.0.0.2"); i++) Thread.sleep(20);
        assertEquals("127.0.0.2", plugin().getStorage().loadPlayerData(uuid).get().getIp());
        String log = file("xlogin.log");
        assertTrue(log.contains("REGISTRO Steve desde 127.0.0.1") && log.contains("LOGIN FALLIDO Steve desde 127.0.0.2") && log.contains("LOGIN Steve desde 127.0.0.2"), log);
    }

    @Test
    void failedLoginLimitKicksAndBlocksIp() throws Exception {
        start(NO_CAPTCHA);
        registered("Steve", "127.0.0.1");
        run("quit Steve", "sale");
        run("join Steve 127.0.0.3", "Inicia sesión con");
        // Four wrong passwords each print the error. The fifth reaches the default
        // max-failed-logins of 5 and gets the player kicked.
        for (int i = 1; i < 5; i++) run("cmd Steve /login mala", "Contraseña incorrecta");
        run("cmd Steve /login mala", "expulsado: Demasiados intentos fallidos");
        assertTrue(file("config.yml").contains("- 127.0.0.3"));
    }

    @Test
    void joinTeleportsPromptsAndKicksAfterTimeout() throws Exception {
        // Location holds doubles, so y 70 and z -3 print as 70.0 and -3.0.
        start("security:\n  login-timeout-seconds: 4\nspawn:\n  world: world\n  x: 10.5\n  y: 70\n  z: -3\n");
        run("join Steve", "teletransportado a world 10.5 70.0 -3.0");
        run(null, "efecto: BLINDNESS");
        run(null, "Regístrate");
        run(null, "Regístrate");
        run(null, "expulsado: Se acabó el tiempo");
    }

    @Test
    void sessionIsRestoredOnlyFromSameIpBeforeExpiry() throws Exception {
        start(NO_CAPTCHA);
        registered("Steve", "127.0.0.1");
        run("quit Steve", "sale");
        run("join Steve", "Sesión restaurada");
        run("quit Steve", "sale");
        run("join Steve 127.0.0.2", "Inicia sesión con");
        server.stop();
        // After a restart with a 0-minute session timeout, rejoining from the same IP right after
        // logging in still asks for the password.
        start(NO_CAPTCHA + "security:\n  session-timeout-minutes: 0\n");
        run("join Steve", "Inicia sesión con");
        run("cmd Steve /login secreto", "Has iniciado sesión");
        run("quit Steve", "sale");
        run("join Steve", "Inicia sesión con");
    }

    @Test
    void actionsAreBlockedUntilLogin() throws Exception {
        start(NO_CAPTCHA + "security:\n  allowed-commands-before-login: [/help]\n");
        run("join Steve", "Regístrate");
        // Each action runs twice, expecting cancelado before login and permitido after it. /xlogin
        // counts as an action because it goes through the command pre-process event.
        String[] actions = "chat Steve hola,interact Steve,break Steve,place Steve,drop Steve,pickup Steve,damage Steve,target Steve,click Steve 3,cmd Steve /xlogin".split(",");
        for (String action : actions) run(action, "cancelado");
        run("open Steve", "abrir inventario: cancelado");
        run("move Steve 5 64 0", "movimiento cancelado");
        run("cmd Steve /help", "/help: permitido");
        run("cmd Steve /register secreto secreto", "Has iniciado sesión");
        for (String action : actions) run(action, "permitido");
        run("move Steve 5 64 0", "se mueve a");
        String commands = run("tab Steve", "autocompletado");
        // The printed list comes last on its line, so endsWith requires exactly these four names
        // in the sorted order of the server's command map.
        assertTrue(commands.endsWith("[changepassword, premium, unregister, xlogin]"), commands);
    }

    @Test
    void changePasswordNeedsOldPassword() throws Exception {
        start(NO_CAPTCHA);
        registered("Steve", "127.0.0.1");
        run("cmd Steve /premium", "solo está disponible en redes Proxy");
        run("cmd Steve /changepassword secreto", "Uso: /changepassword");
        run("cmd Steve /changepassword mala nueva123", "no es correcta");
        run("cmd Steve /changepassword secreto nueva123", "Contraseña cambiada");
        run("quit Steve", "sale");
        run("join Steve 127.0.0.2", "Inicia sesión con");
        run("cmd Steve /login nueva123", "Has iniciado sesión");
    }

    @Test
    void unregisterDeletesAccountAndSession() throws Exception {
        start(NO_CAPTCHA);
        registered("Steve", "127.0.0.1");
        run("cmd Steve /unregister", "Uso: /unregister");
        run("cmd Steve /unregister mala", "Contraseña incorrecta");
        run("cmd Steve /unregister secreto", "expulsado: Tu cuenta ha sido borrada");
        run("join Steve", "Regístrate");
        assertTrue(file("xlogin.log").contains("ha borrado su propia cuenta"));
    }

    @Test
    void bedrockPlayerLogsInWithoutPassword() throws Exception {
        start("geyser-support:\n  auto-login-bedrock: true\n");
        run("join Bedrock 127.0.0.1 00000000-0000-0000-0009-01f0e5b1f4a3", "jugador Bedrock");
        run("break Bedrock", "permitido");
    }

    @Test
    void adminOpensPagedPlayerListReloadsAndSetsSpawn() throws Exception {
        start(NO_CAPTCHA);
        registered("Steve", "127.0.0.1");
        run("cmd Steve /xlogin", "No puedes hacer eso");
        // Together with Steve these make 46 names, one more than a page holds. Steve sorts after
        // Jugador0 to Jugador44, so he is the only name on page 2.
        for (int i = 0; i < 45; i++) {
            // These Player objects never join; they only supply a name and a UUID for the stored
            // rows.
            plugin().getStorage().savePlayerData(new Player(server, "Jugador" + i, UUID.randomUUID(), new InetSocketAddress(0), null), new UserData("x", "127.0.0.1", false, null));
        }
        run("op Steve", "administrador");
        String page = run("cmd Steve /xlogin", "inventario abierto: 'Jugadores (Pag 1)'");
        assertTrue(page.contains("0=PLAYER_HEAD(Jugador0)") && page.contains("53=ARROW") && !page.contains("45=ARROW"), page);
        assertTrue(run("click Steve 53", "inventario abierto").contains("'Jugadores (Pag 2)' 0=PLAYER_HEAD(Steve) 45=ARROW"));
        run("click Steve 45", "'Jugadores (Pag 1)'");
        // Moving first means setspawn stores x = 1.0, which is checked after the reload.
        run("move Steve 1 65 2", "se mueve a");
        run("cmd Steve /xlogin setspawn", "Spawn de inicio de sesión guardado");
        // reload is not a player's name, so Server.handle dispatches the whole line as the
        // console, and the log names CONSOLA as the admin.
        run("xlogin reload", "recargados");
        assertEquals(1.0, plugin().getConfig().getDouble("spawn.x"));
        assertTrue(file("xlogin.log").contains("ADMIN CONSOLA: Recargó"));
    }

    @Test
    void premiumBehindProxySkipsPasswordAndRedirects() throws Exception {
        HttpServer mojang = MojangApi.start(0, "Steve");
        // Port 0 lets the system choose a free port, which getAddress reads back to build
        // mojang-api-url.
        start(NO_CAPTCHA + "proxy-redirect:\n  enabled: true\npremium:\n  mojang-api-url: http://127.0.0.1:" + mojang.getAddress().getPort() + "/users/profiles/minecraft/\n");
        String steve = "join Steve 127.0.0.1 " + UUID.randomUUID(), alex = "join Alex 127.0.0.1 " + UUID.randomUUID();
        run(steve, "Regístrate");
        run("cmd Steve /register secreto secreto", "Has iniciado sesión");
        run(null, "BungeeCord: Connect Lobby");
        run("cmd Steve /premium", "/premium confirm");
        run("cmd Steve /premium confirm", "ahora es premium");
        run(steve.replace(".1 ", ".2 "), "Cuenta premium verificada");
        run("cmd Steve /premium", "ya es premium");
        // substring(10) drops "join Alex " and keeps the IP and UUID, which registered places
        // after the name in its join line.
        registered("Alex", alex.substring(10));
        run("cmd Alex /premium confirm", "no pertenece a una cuenta premium");
        run("quit Alex", "sale");
        run(alex, "[Alex] rechazado: Este nombre ya está registrado");
        assertTrue(file("xlogin.log").contains("ADMIN SISTEMA: El jugador Steve se ha vuelto Premium."));
        mojang.stop(0);
    }
}
