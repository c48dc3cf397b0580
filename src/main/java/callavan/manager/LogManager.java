/*
 * Appends one timestamped line per event to xlogin.log in the plugin folder. The four log methods
 * only choose the prefix (REGISTRO, LOGIN, LOGIN FALLIDO or ADMIN), and write does the file work.
 */
package callavan.manager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import callavan.xLogin;

/** Escribe registros, inicios de sesión, fallos y acciones de administración en xlogin.log, con fecha y hora. */
public class LogManager {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final xLogin plugin;
    private final File file;

    public LogManager(xLogin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "xlogin.log");
    }

    public void logRegistration(String name, String ip) { write("REGISTRO " + name + " desde " + ip); }
    public void logLogin(String name, String ip) { write("LOGIN " + name + " desde " + ip); }
    public void logFailedLogin(String name, String ip) { write("LOGIN FALLIDO " + name + " desde " + ip); }
    public void logAdminAction(String admin, String action) { write("ADMIN " + admin + ": " + action); }

    /**
     * Being synchronized, calls from several threads write whole lines one after another. The file
     * is opened in append mode and closed on every call, and an IO error is only logged.
     */
    private synchronized void write(String line) {
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println("[" + LocalDateTime.now().format(TIME) + "] " + line);
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo escribir en " + file.getName() + ": " + e.getMessage());
        }
    }
}
