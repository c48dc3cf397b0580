/*
 * Keeps accounts in an embedded H2 file database in the plugin folder, in one players table keyed
 * by UUID. connect must run first: it opens the single shared Connection and creates the table if
 * needed, and close releases it. Loading runs off the calling thread and returns a future. Saving
 * and listing run on the caller's thread, and any SQL error there is only logged.
 */
package callavan.manager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.entity.Player;

import callavan.UserData;
import callavan.xLogin;

/** Cuentas en H2. Sin caché: xLogin también borra y actualiza filas con su propia conexión. */
public class DatabaseManager {
    private final xLogin plugin;
    private Connection connection;

    public DatabaseManager(xLogin plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        // MODE=MySQL makes H2 accept MySQL syntax. With the data folder at plugins/xLogin the file
        // ends up at plugins/xLogin/database/data.mv.db, which the tests check.
        String url = "jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
        try {
            // El driver va dentro del jar: se carga antes de pedir la conexión a DriverManager.
            Class.forName("org.h2.Driver");
            connection = DriverManager.getConnection(url);
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16) NOT NULL, "
                    + "password VARCHAR(60), ip VARCHAR(45), premium BOOLEAN DEFAULT FALSE, email VARCHAR(100))");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("No se pudo abrir la base de datos: " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Error al cerrar la base de datos: " + e.getMessage());
        }
    }

    /** Los datos de la cuenta, o null si no está registrada. */
    public CompletableFuture<UserData> loadPlayerData(UUID uuid) {
        // supplyAsync without an executor runs the query on ForkJoinPool.commonPool(). An SQL
        // error is logged and rethrown, so the future fails instead of completing with null, which
        // means the account is not registered.
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT password, ip, premium, email FROM players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    return new UserData(rs.getString("password"), rs.getString("ip"), rs.getBoolean("premium"), rs.getString("email"));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error al cargar los datos de " + uuid + ": " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    public void savePlayerData(Player player, UserData data) {
        // MERGE with KEY (uuid) inserts a new row or overwrites the row with that UUID, so
        // registration and every later update use this call. The name column is refreshed from the
        // player each time.
        try (PreparedStatement ps = connection.prepareStatement("MERGE INTO players (uuid, name, password, ip, premium, email) KEY (uuid) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, player.getUniqueId().toString());
            ps.setString(2, player.getName());
            ps.setString(3, data.getHashedPassword());
            ps.setString(4, data.getIp());
            ps.setBoolean(5, data.isPremium());
            ps.setString(6, data.getEmail());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al guardar los datos de " + player.getName() + ": " + e.getMessage());
        }
    }

    /** Los nombres de todas las cuentas, en orden alfabético, para la GUI de administración. */
    public List<String> getPlayerNames() {
        List<String> names = new ArrayList<>();
        // On an SQL error the names read so far, possibly none, are returned.
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM players ORDER BY name")) {
            while (rs.next()) names.add(rs.getString("name"));
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al listar los jugadores: " + e.getMessage());
        }
        return names;
    }
}
