/*
 * Gates every player on a Bukkit server behind password registration and login, with BCrypt hashes
 * stored through the database manager, and cancels most of their actions until they are marked
 * logged in. On join a player is teleported to the configured spawn and then auto-authenticated in
 * one of three ways: as a Bedrock player, through a still-valid session cached for the same IP, or
 * as a premium account behind a proxy. Otherwise a repeating task prompts them and kicks them on
 * timeout. The command handlers load player data asynchronously and hop back to the main thread
 * with runTask before touching the player. Every successful path ends in finalizeLogin, which sets
 * the shared UUID-keyed maps for login state, session expiry and session IP.
 */
package callavan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mindrot.jbcrypt.BCrypt;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.geysermc.floodgate.api.FloodgateApi;

import callavan.commands.AdminCommand;
import callavan.commands.CaptchaCommand;
import callavan.manager.CaptchaManager;
import callavan.manager.DatabaseManager;
import callavan.manager.GuiManager;
import callavan.manager.LogManager;

public final class xLogin extends JavaPlugin implements Listener, CommandExecutor {

    private DatabaseManager databaseManager;
    private CaptchaManager captchaManager;
    private GuiManager guiManager;
    private LogManager logManager;

    /**
     * True only after finalizeLogin. Join writes false and quit removes the entry, and reads use
     * getOrDefault(false), so an absent entry and false both mean unauthenticated.
     */
    private final Map<UUID, Boolean> loggedInPlayers = new ConcurrentHashMap<>();
    /**
     * Counts wrong /login passwords per UUID. It is cleared on a successful login or an unregister
     * but not on quit, so the count carries across reconnects while the plugin stays enabled.
     */
    private final Map<UUID, Integer> failedLogins = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which a rejoin from the cached IP skips authentication.
     * onPlayerQuit leaves it in place so that the rejoin can use it, and it lives only in memory.
     */
    private final Map<UUID, Long> sessionExpirations = new ConcurrentHashMap<>();
    /**
     * Paired with sessionExpirations: a session is restored only when both maps hold the UUID and
     * this IP equals the joining address.
     */
    private final Map<UUID, String> sessionIps = new ConcurrentHashMap<>(); // Caché de IPs de sesión

    /**
     * Set by setupMessages before anything calls getMsg. While it is null, getMsg returns a fixed
     * fallback text.
     */
    private FileConfiguration messagesConfig;

    @Override
    public void onEnable() {
        // Must precede setupMessages, which reads settings.language from this config.
        saveDefaultConfig();
        setupMessages();

        // Inicializar Almacenamiento
        this.databaseManager = new DatabaseManager(this);
        // Connected before the managers and command executors exist, because every command handler
        // calls loadPlayerData.
        databaseManager.connect();

        this.captchaManager = new CaptchaManager(this);
        this.guiManager = new GuiManager(this);
        this.logManager = new LogManager(this);

        // Registrar Comandos
        getCommand("xlogin").setExecutor(new AdminCommand(this));
        getCommand("login").setExecutor(this);
        getCommand("register").setExecutor(this);
        getCommand("unregister").setExecutor(this);
        // /register hands its password to this same captchaManager through startCaptcha, so both
        // paths share one instance.
        getCommand("captcha").setExecutor(new CaptchaCommand(captchaManager));
        getCommand("premium").setExecutor(this);
        getCommand("changepassword").setExecutor(this);

        // Registers this instance for every @EventHandler method below, including the protection
        // handlers that rely on loggedInPlayers.
        Bukkit.getPluginManager().registerEvents(this, this);

        // Registrar canal del Proxy si es necesario
        if (isProxyNetwork()) {
            // sendToServer writes to this channel, so proxy redirects only work when it is
            // registered here.
            getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
            Bukkit.getConsoleSender().sendMessage(translateHexColorCodes("&#A9DFBFModo Network/Velocity detectado. ¡Sistema Premium Activado!"));
        }

        Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + "        __             _       ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + "__  __ / /  ___   __ _(_)_ __  ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + "\\ \\/ // /  / _ \\ / _` | | '_ \\ ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + " >  </ /__| (_) | (_| | | | | |");
        Bukkit.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "/_/\\_\\____/\\___/ \\__, |_|_| |_|");
        Bukkit.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "                 |___/         ");
        Bukkit.getConsoleSender().sendMessage(translateHexColorCodes("&#A9DFBFxLogin v1.0.8-Pre - Caché de Sesiones Activado 🇩🇴🚀"));
    }

    @Override
    public void onDisable() {
        // Guards against enable failing before the manager was assigned, since the disable hook
        // still runs in that case.
        if (databaseManager != null) {
            databaseManager.close();
        }
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "        __             _       ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "__  __ / /  ___   __ _(_)_ __  ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "\\ \\/ // /  / _ \\ / _` | | '_ \\ ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.DARK_RED + " >  </ /__| (_) | (_| | | | | |");
        Bukkit.getConsoleSender().sendMessage(ChatColor.DARK_RED + "/_/\\_\\____/\\___/ \\__, |_|_| |_|");
        Bukkit.getConsoleSender().sendMessage(ChatColor.DARK_RED + "                 |___/         ");
        Bukkit.getConsoleSender().sendMessage(translateHexColorCodes("&#F1948AxLogin v1.0.8-Pre se ha apagado."));
    }

    public boolean isProxyNetwork() {
        // Any one of three flags turns on proxy mode: the plugin's own proxy-mode, Spigot's
        // bungeecord setting, or proxy-redirect.enabled. It is re-read on every call rather than
        // cached, so config changes take effect without a restart.
        return getConfig().getBoolean("security.proxy-mode", false) 
            || Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false)
            || getConfig().getBoolean("proxy-redirect.enabled", false);
    }

    public boolean isProtected(Player player) {
        // A logged-in player is never protected. For everyone else, setting
        // protection.general-protection to false disables every cancelling handler below at once.
        if (loggedInPlayers.getOrDefault(player.getUniqueId(), false)) return false;
        return getConfig().getBoolean("protection.general-protection", true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply, and returning true suppresses Bukkit's usage message.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        // The registered command name is used rather than the typed label, so aliases route to the
        // same branch.
        String cmd = command.getName().toLowerCase();

        // COMANDO: /PREMIUM
        if (cmd.equals("premium")) {
            // Premium status is only honoured at join when isProxyNetwork holds, so the command is
            // refused outside proxy mode.
            if (!isProxyNetwork()) {
                player.sendMessage(translateHexColorCodes("&#F1948A✘ ¡Error! &cEste comando solo está disponible en redes Proxy (Velocity/BungeeCord)."));
                return true;
            }

            // Switching to premium requires an authenticated session, which proves the player
            // knows the password.
            if (!loggedInPlayers.getOrDefault(uuid, false)) {
                player.sendMessage(getMsg("general.no_permission"));
                return true;
            }

            // The continuation is moved to the main thread with runTask before the player is
            // messaged or kicked, whatever thread completes the load.
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                // A missing record means no account, and the command ends silently.
                if (data == null) return;
                if (data.isPremium()) {
                    player.sendMessage(getMsg("commands.premium.already_premium"));
                    return;
                }

                // A bare /premium only shows the confirmation text, /premium confirm performs the
                // switch, and any other argument does nothing.
                if (args.length == 0) {
                    player.sendMessage(getMsg("commands.premium.confirm_request"));
                    return;
                }

                if (args[0].equalsIgnoreCase("confirm")) {
                    // The HTTP name lookup runs on the common pool, and its result is hopped back
                    // to the main thread before the data is saved or the player kicked.
                    checkMojangStatus(player.getName()).thenAccept(isReal -> Bukkit.getScheduler().runTask(this, () -> {
                        if (isReal) {
                            data.setPremium(true);
                            databaseManager.savePlayerData(player, data);
                            logManager.logAdminAction("SISTEMA", "El jugador " + player.getName() + " se ha vuelto Premium.");
                            // The kick forces a reconnect, so the next join takes the premium
                            // auto-login branch in onPlayerJoin when the session UUID is version
                            // 4.
                            player.kickPlayer(getMsg("commands.premium.success"));
                        } else {
                            player.sendMessage(getMsg("commands.premium.not_premium_account"));
                        }
                    }));
                }
            }));
            return true;
        }

        // COMANDO: /CHANGEPASSWORD
        if (cmd.equals("changepassword")) {
            if (!loggedInPlayers.getOrDefault(uuid, false)) {
                player.sendMessage(getMsg("general.no_permission"));
                return true;
            }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                // Missing records and premium accounts are ignored without any message.
                if (data == null || data.isPremium()) return;
                if (args.length < 2) {
                    player.sendMessage(getMsg("commands.changepass.usage"));
                    return;
                }
                // args[0] is the current password and args[1] the new one, held to the same minimum as /register.
                if (args[1].length() < getConfig().getInt("passwords.size.min", 6)) {
                    // The {min} placeholder is filled from the same config key, default 6, as the
                    // check above.
                    player.sendMessage(getMsg("commands.register.password_too_short").replace("{min}", String.valueOf(getConfig().getInt("passwords.size.min", 6))));
                    return;
                }
                // The old password is verified against the stored hash, and the new one is hashed
                // with a fresh salt from gensalt.
                if (BCrypt.checkpw(args[0], data.getHashedPassword())) {
                    data.setHashedPassword(BCrypt.hashpw(args[1], BCrypt.gensalt()));
                    // The same UserData object, mutated in place, is written back.
                    databaseManager.savePlayerData(player, data);
                    player.sendMessage(getMsg("commands.changepass.success"));
                } else {
                    player.sendMessage(getMsg("commands.changepass.old_password_incorrect"));
                }
            }));
            return true;
        }

        // COMANDO: /UNREGISTER
        if (cmd.equals("unregister")) {
            if (!loggedInPlayers.getOrDefault(uuid, false)) {
                player.sendMessage(getMsg("general.no_permission"));
                return true;
            }
            // Arguments are checked before the database load so that a bare /unregister costs no
            // round trip.
            if (args.length < 1) {
                player.sendMessage(getMsg("commands.unregister.usage"));
                return true;
            }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                if (data == null) return;
                if (data.isPremium()) {
                    player.sendMessage(getMsg("commands.unregister.is_premium_error"));
                    return;
                }
                // The account is only deleted after the typed password matches the stored hash.
                if (BCrypt.checkpw(args[0], data.getHashedPassword())) {
                    // Borrar datos del jugador en el almacenamiento
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        // The delete opens its own JDBC connection to the H2 file database/data
                        // under the plugin folder, in MySQL compatibility mode, and runs off the
                        // main thread.
                        String url = "jdbc:h2:" + new File(getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
                        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url);
                             java.sql.PreparedStatement ps = conn.prepareStatement("DELETE FROM players WHERE uuid = ?")) {
                            ps.setString(1, uuid.toString());
                            ps.executeUpdate();
                            
                            // Limpiar caché de sesión del jugador inmediatamente
                            sessionExpirations.remove(uuid);
                            sessionIps.remove(uuid);
                            failedLogins.remove(uuid);
                            
                            // kickPlayer and the log call are pushed back to the main thread
                            // because this block runs asynchronously.
                            Bukkit.getScheduler().runTask(this, () -> {
                                player.kickPlayer(getMsg("commands.unregister.success_kick"));
                                logManager.logAdminAction("SISTEMA", "El jugador " + player.getName() + " ha borrado su propia cuenta con /unregister.");
                            });
                        } catch (Exception e) {
                            // On failure the player is not kicked and the caches are left
                            // untouched.
                            getLogger().severe("Error al auto-borrar cuenta: " + e.getMessage());
                        }
                    });
                } else {
                    player.sendMessage(getMsg("commands.unregister.password_incorrect"));
                }
            }));
            return true;
        }

        // From here on only unauthenticated players proceed. A logged-in player's /login or
        // /register is answered with already_logged_in and goes no further.
        if (loggedInPlayers.getOrDefault(uuid, false)) {
            if (cmd.equals("login") || cmd.equals("register") || cmd.equals("captcha")) {
                player.sendMessage(getMsg("general.already_logged_in"));
            }
            return true;
        }

        // Registro
        if (cmd.equals("register")) {
            // /register takes the password twice, and both copies must be identical.
            if (args.length < 2) { player.sendMessage(getMsg("commands.register.error")); return true; }
            if (!args[0].equals(args[1])) { player.sendMessage(getMsg("commands.register.password_mismatch")); return true; }
            // Example: with the default minimum of 6, the password "abc12" (5 characters) is
            // rejected and "abc123" passes.
            if (args[0].length() < getConfig().getInt("passwords.size.min", 6)) {
                player.sendMessage(getMsg("commands.register.password_too_short").replace("{min}", String.valueOf(getConfig().getInt("passwords.size.min", 6))));
                return true;
            }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                // An existing record means the UUID is already registered, and no captcha is
                // started.
                if (data != null) {
                    player.sendMessage(getMsg("commands.register.already_registered"));
                } else {
                    // With captcha enabled, the plain password goes to captchaManager.startCaptcha
                    // and is not registered here.
                    if (getConfig().getBoolean("captcha.enabled", true)) captchaManager.startCaptcha(player, args[0]);
                    else completeRegistration(player, args[0], false);
                }
            }));
            return true;
        }

        // Login
        if (cmd.equals("login")) {
            if (args.length < 1) { player.sendMessage(getMsg("commands.login.usage")); return true; }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                if (data != null) {
                    // The address is read once and reused for the stored-IP refresh, the block
                    // list and the failure log.
                    String currentIp = player.getAddress().getAddress().getHostAddress();
                    if (BCrypt.checkpw(args[0], data.getHashedPassword())) {
                        // When the player logs in from a new address, the stored IP is updated by
                        // a direct SQL statement off the main thread. Errors there are swallowed
                        // and do not stop the login.
                        if (!currentIp.equals(data.getIp())) {
                            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                                String url = "jdbc:h2:" + new File(getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
                                try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url);
                                     java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE players SET ip = ? WHERE uuid = ?")) {
                                    ps.setString(1, currentIp);
                                    ps.setString(2, uuid.toString());
                                    ps.executeUpdate();
                                } catch (Exception ignored) {}
                            });
                        }
                        // The failure counter is reset before finalizeLogin so that the next
                        // mistake starts from zero.
                        failedLogins.remove(uuid);
                        finalizeLogin(player);
                    } else {
                        // Example with max-failed-logins at its default of 5: wrong attempts one
                        // to four get wrong_password, and the fifth kicks the player and adds
                        // their IP to security.blocked-ips.
                        int fails = failedLogins.getOrDefault(uuid, 0) + 1;
                        failedLogins.put(uuid, fails);
                        if (fails >= getConfig().getInt("security.max-failed-logins", 5)) {
                            player.kickPlayer(getMsg("security.max_failed_logins_kick"));
                            // The contains check keeps the IP from being listed twice. saveConfig
                            // writes the updated list to config.yml.
                            List<String> blocked = getConfig().getStringList("security.blocked-ips");
                            if (!blocked.contains(currentIp)) {
                                blocked.add(currentIp);
                                getConfig().set("security.blocked-ips", blocked);
                                saveConfig();
                            }
                        } else player.sendMessage(getMsg("commands.login.wrong_password"));
                        // Every failed attempt is logged, including the one that causes the kick.
                        logManager.logFailedLogin(player.getName(), currentIp);
                    }
                } else player.sendMessage(getMsg("commands.login.not_registered"));
            }));
            return true;
        }
        // Command names not handled above end here with no effect.
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!isProxyNetwork()) return;

        UUID uuid = event.getUniqueId();
        String name = event.getName();

        // Bedrock players bypass the premium-conflict check entirely.
        if (isBedrockPlayer(uuid)) return;
        // Online-mode accounts carry random (version 4) UUIDs, while offline-mode UUIDs are
        // name-based (version 3), so version 4 is treated as a premium session.
        boolean isPremiumSession = uuid.version() == 4;

        // Una sesión premium sobre una cuenta registrada sin Premium se rechaza
        try {
            UserData data = databaseManager.loadPlayerData(uuid).get();
            // The join is refused only when all three hold: a record exists, it is not marked
            // premium, and the session is premium. Unregistered names and offline sessions pass.
            if (data == null || data.isPremium() || !isPremiumSession) return;

            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, getMsg("security.premium_name_conflict"));
        } catch (Exception e) {
            // If loading fails, the error is logged and the join is not blocked.
            getLogger().severe("Error verificando datos en PreLogin para " + name + ": " + e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Writing false at once makes every protection handler apply from the first tick of the
        // session.
        loggedInPlayers.put(uuid, false);

        // The teleport happens only when spawn.world is configured. Any exception while building
        // the location or teleporting is logged, and the join continues.
        if (getConfig().contains("spawn.world")) {
            try {
                Location spawnLoc = new Location(
                    Bukkit.getWorld(getConfig().getString("spawn.world")),
                    getConfig().getDouble("spawn.x"),
                    getConfig().getDouble("spawn.y"),
                    getConfig().getDouble("spawn.z"),
                    (float) getConfig().getDouble("spawn.yaw"),
                    (float) getConfig().getDouble("spawn.pitch")
                );
                player.teleport(spawnLoc);
            } catch (Exception e) {
                getLogger().warning("No se pudo teletransportar al jugador al spawn.");
            }
        }

        // COMPATIBILIDAD BEDROCK
        if (isBedrockPlayer(uuid)) {
            // With auto-login-bedrock enabled, Bedrock players are logged in without a password.
            finalizeLogin(player);
            player.sendMessage(getMsg("general.bedrock_login_success"));
            return;
        }

        // VALIDACIÓN Y AUTO-LOGIN CON CACHÉ DE SESIÓN
        String currentIp = player.getAddress().getAddress().getHostAddress();
        // Both branches restore a session under identical conditions. The setting only decides
        // whether session_login_success is shown.
        if (getConfig().getBoolean("security.show-session-restored", true)) {
            if (sessionExpirations.containsKey(uuid) && sessionIps.containsKey(uuid)) {
                // Example: with a 60-minute timeout and a login at time T, the expiry is
                // T+3,600,000 ms. A rejoin from the same IP before then skips authentication,
                // while a later rejoin or a different IP clears both entries.
                if (sessionExpirations.get(uuid) > System.currentTimeMillis() && sessionIps.get(uuid).equals(currentIp)) {
                    finalizeLogin(player);
                    player.sendMessage(getMsg("general.session_login_success"));
                    return;
                } else {
                    // Si la sesión expiró o la IP cambió, se retira para obligar autenticación
                    sessionExpirations.remove(uuid);
                    sessionIps.remove(uuid);
                }
            }
        } else {
            if (sessionExpirations.containsKey(uuid) && sessionIps.containsKey(uuid)) {
                if (sessionExpirations.get(uuid) > System.currentTimeMillis() && sessionIps.get(uuid).equals(currentIp)) {
                    finalizeLogin(player);
                    return;
                } else {
                    sessionExpirations.remove(uuid);
                    sessionIps.remove(uuid);
                }
            }
        }

        // The same version-4 test as in onPreLogin.
        boolean isPremiumSession = uuid.version() == 4;

        databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
            // On a proxy, a premium record joined with a premium session is logged in without a
            // password.
            if (isProxyNetwork() && data != null && data.isPremium() && isPremiumSession) {
                finalizeLogin(player);
                player.sendMessage(getMsg("general.premium_login"));
                return;
            }

            // A premium session on a non-premium record is the conflict onPreLogin rejects. It is
            // checked again here after the join.
            if (isProxyNetwork() && data != null && !data.isPremium() && isPremiumSession) {
                player.kickPlayer(getMsg("security.non_premium_impersonation"));
                return;
            }

            if (getConfig().getBoolean("protection.effects.blindness", true)) {
                // 9999 ticks is about 8.3 minutes of blindness at amplifier 1. finalizeLogin
                // removes it.
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 9999, 1));
            }
        }));

        // The task runs asynchronously every 20 ticks (about one second), starting 20 ticks after
        // join, and cancels itself once the player leaves or logs in.
        new BukkitRunnable() {
            // Example with the default of 30: runs 1 to 30 count timeLeft down to 0, and run 31
            // kicks, so the kick comes about 31 seconds after join.
            int timeLeft = getConfig().getInt("security.login-timeout-seconds", 30);
            int promptInterval = getConfig().getInt("security.prompt-interval-seconds", 3);
            int tickCounter = 0;

            @Override
            public void run() {
                if (!player.isOnline()) { cancel(); return; }
                if (loggedInPlayers.getOrDefault(uuid, false)) { cancel(); return; }
                // The kick is scheduled onto the main thread because this runnable runs
                // asynchronously.
                if (timeLeft <= 0) { Bukkit.getScheduler().runTask(xLogin.this, () -> player.kickPlayer(getMsg("commands.login.timeout_kick"))); cancel(); return; }
                
                // With the default interval of 3, prompts go out on the runs where tickCounter is
                // 0, 3, 6 and so on, so once on the first run and then every third second.
                if (tickCounter % promptInterval == 0) {
                    // Each prompt reloads the record to choose between the login and register
                    // text. The online and login checks are repeated because either may have
                    // changed while the load ran.
                    databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(xLogin.this, () -> {
                        if (!player.isOnline() || loggedInPlayers.getOrDefault(uuid, false)) return;
                        player.sendMessage(data != null ? getMsg("commands.login.prompt") : getMsg("commands.register.prompt"));
                    }));
                }
                timeLeft--; tickCounter++;
            }
        }.runTaskTimerAsynchronously(this, 20L, 20L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the login flag and any pending captcha are cleared on quit. Session and failure
        // entries stay so that a rejoin can restore the session.
        UUID uuid = event.getPlayer().getUniqueId();
        loggedInPlayers.remove(uuid);
        captchaManager.clearPending(uuid);
    }

    // Protecciones de Interacción
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent e) {
        // The five coordinates are compared separately, so even turning the head without moving
        // counts as a change and is undone.
        if (isProtected(e.getPlayer())) {
            Location from = e.getFrom();
            Location to = e.getTo();

            // Si el jugador intenta cambiar su posición, de cualquier manera (caminar, rotar la cámara, saltar, etc.), se lo cancelamos.
            if (to != null && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ() || from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch())) {
                // Resetting the destination to the origin snaps the player back instead of
                // cancelling the event.
                e.setTo(from);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
        if (isProtected(e.getPlayer())) {
            // Allowed entries are matched as lowercase prefixes of the whole message, which begins
            // with the slash, so config entries need the slash to match.
            String cmd = e.getMessage().toLowerCase();
            for (String allowed : getConfig().getStringList("security.allowed-commands-before-login")) {
                if (cmd.startsWith(allowed.toLowerCase())) return;
            }
            // /login, /register and /captcha are always let through, whatever the allowed list
            // holds.
            if (!cmd.startsWith("/login") && !cmd.startsWith("/register") && !cmd.startsWith("/captcha")) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(getMsg("general.no_permission"));
            }
        }
    }

    // AUTOCOMPLETADO DE COMANDOS (TABULACIÓN ESTRICTA)
    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent e) {
        // The auth command names are pruned only from the command list sent to players already
        // logged in, and only while the setting is on.
        if (!getConfig().getBoolean("security.hide-auth-commands-after-login", true)) return;
        if (loggedInPlayers.getOrDefault(e.getPlayer().getUniqueId(), false)) {
            e.getCommands().remove("login");
            e.getCommands().remove("register");
            e.getCommands().remove("captcha");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent e) {
        // Unauthenticated players can neither send chat nor have it shown.
        if (isProtected(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent e) {
        if (isProtected(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent e) {
        // Only Player viewers are checked, so other human entities are not affected.
        if (e.getPlayer() instanceof Player && isProtected((Player) e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player && isProtected((Player) e.getWhoClicked())) e.setCancelled(true);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        // Unauthenticated players take no damage of any kind.
        if (e.getEntity() instanceof Player && isProtected((Player) e.getEntity())) e.setCancelled(true);
    }

    @EventHandler
    public void onEntityTarget(EntityTargetLivingEntityEvent e) {
        // Mobs cannot choose an unauthenticated player as a target.
        if (e.getTarget() instanceof Player && isProtected((Player) e.getTarget())) e.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        if (isProtected(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent e) {
        if (isProtected(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        if (isProtected(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        if (isProtected(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onAdminGuiClick(InventoryClickEvent e) {
        // The admin list GUI is recognised only by its title prefix, and every click in it is
        // cancelled so that no items can be taken.
        if (!e.getView().getTitle().startsWith("Jugadores (Pag ")) return;
        e.setCancelled(true);
        if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;

        Player player = (Player) e.getWhoClicked();
        String title = e.getView().getTitle();
        // The page index comes from the title's digits. For example, "Jugadores (Pag 3)" gives
        // "3", so currentPage is 2.
        int currentPage = Integer.parseInt(title.replaceAll("\\D+", "")) - 1;

        // Slots 45 and 53 are the bottom-left and bottom-right of a 54-slot inventory, and an
        // arrow there pages backward or forward.
        if (e.getSlot() == 45 && e.getCurrentItem().getType() == Material.ARROW) {
            guiManager.openPlayerList(player, currentPage - 1);
        } else if (e.getSlot() == 53 && e.getCurrentItem().getType() == Material.ARROW) {
            guiManager.openPlayerList(player, currentPage + 1);
        }
    }

    // --- MÉTODOS AUXILIARES ---
    public void completeRegistration(Player player, String password) { completeRegistration(player, password, false); }

    /**
     * The record is hashed and saved immediately. The success message and finalizeLogin are then
     * scheduled on the main thread, so this can be called from any thread.
     */
    public void completeRegistration(Player player, String password, boolean isPremium) {
        String hashed = BCrypt.hashpw(password, BCrypt.gensalt());
        // The record starts with the current IP and the given premium flag, and the last field
        // null.
        UserData data = new UserData(hashed, player.getAddress().getAddress().getHostAddress(), isPremium, null);
        databaseManager.savePlayerData(player, data);
        logManager.logRegistration(player.getName(), player.getAddress().getAddress().getHostAddress());
        Bukkit.getScheduler().runTask(this, () -> {
            player.sendMessage(getMsg("commands.register.success"));
            finalizeLogin(player);
        });
    }

    public void finalizeLogin(Player player) {
        // Every successful authentication path arrives here, and this is the only place the login
        // flag becomes true.
        loggedInPlayers.put(player.getUniqueId(), true);
        // Registrar la sesión en caché
        long timeoutMillis = getConfig().getInt("security.session-timeout-minutes", 60) * 60000L;
        // The minutes are multiplied by 60000L, a long, so large timeouts cannot overflow int. For
        // example, 60 minutes gives 3,600,000 ms after now.
        sessionExpirations.put(player.getUniqueId(), System.currentTimeMillis() + timeoutMillis);
        sessionIps.put(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());

        // Clears the blindness that onPlayerJoin applied to unauthenticated players.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.sendMessage(getMsg("commands.login.success"));
        sendTitle(player, "after-login");
        logManager.logLogin(player.getName(), player.getAddress().getAddress().getHostAddress());

        if (isProxyNetwork() && getConfig().getBoolean("proxy-redirect.enabled", false)) {
            String targetServer = getConfig().getString("proxy-redirect.target-server", "Lobby");
            // The redirect waits 20 ticks, about one second, after the login messages are sent.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                sendToServer(player, targetServer);
            }, 20L);
        }
    }

    private void sendToServer(Player player, String serverName) {
        try {
            // Builds the proxy's plugin message: the "Connect" subchannel and then the target
            // server name, both in writeUTF format, sent on the channel registered in onEnable.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeUTF("Connect");
            out.writeUTF(serverName);
            player.sendPluginMessage(this, "BungeeCord", b.toByteArray());
        } catch (Exception e) {
            getLogger().warning("No se pudo enviar al jugador " + player.getName() + " al servidor " + serverName);
        }
    }

    private boolean isBedrockPlayer(UUID uuid) {
        // With the feature off, no player is treated as Bedrock, whatever their UUID.
        if (!getConfig().getBoolean("geyser-support.auto-login-bedrock", false)) return false;
        // A version-0 UUID is accepted as Bedrock without consulting Floodgate.
        if (uuid.version() == 0) return true;
        if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
            try {
                // NoClassDefFoundError is caught as well, so a present but incompatible Floodgate
                // simply yields false.
                return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
            } catch (NoClassDefFoundError | Exception ignored) {}
        }
        return false;
    }

    public DatabaseManager getStorage() { return databaseManager; }
    public GuiManager getGuiManager() { return guiManager; }
    public LogManager getLogManager() { return logManager; }
    public FileConfiguration getMessagesConfig() { return messagesConfig; }

    private boolean checkMojangStatusSync(String name) {
        try {
            // The player name is appended directly to the configurable base URL.
            URL url = new URL(getConfig().getString("premium.mojang-api-url", "https://api.mojang.com/users/profiles/minecraft/") + name);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(3000); c.setReadTimeout(3000);
            // Only HTTP 200 counts as an existing premium name. Any other status, a 3 s connect or
            // read timeout, or an exception yields false. The connection is closed either way.
            try { return c.getResponseCode() == 200; } finally { c.disconnect(); }
        } catch (Exception e) { return false; }
    }

    private CompletableFuture<Boolean> checkMojangStatus(String name) {
        // supplyAsync with no executor runs the blocking HTTP call on the common ForkJoin pool.
        return CompletableFuture.supplyAsync(() -> checkMojangStatusSync(name));
    }

    public String translateHexColorCodes(String msg) {
        if (msg == null) return "";
        // Matches &# followed by exactly six hex digits. Each match is replaced in turn, and the
        // rest of the text is copied unchanged.
        Pattern pattern = Pattern.compile("&#([A-Fa-f0-9]{6})");
        Matcher matcher = pattern.matcher(msg);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            try {
                // The hex colour comes from the Bungee ChatColor class looked up by reflection.
                // When the class or method is missing, the code is simply removed from the text.
                Class<?> clazz = Class.forName("net.md_5.bungee.api.ChatColor");
                java.lang.reflect.Method method = clazz.getMethod("of", String.class);
                matcher.appendReplacement(sb, method.invoke(null, "#" + matcher.group(1)).toString());
            } catch (Exception e) { matcher.appendReplacement(sb, ""); }
        }
        matcher.appendTail(sb);
        // Classic codes such as &a are translated after the hex pass, so both styles can appear in
        // one message.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    public String getMsg(String path) {
        // Lookup order: a list joined with newlines, then a string, then the jar's bundled file
        // for the configured language, and finally an error text naming the missing key.
        if (messagesConfig == null) return "§cArchivo de idioma no cargado.";
        if (messagesConfig.isList(path)) return translateHexColorCodes(String.join("\n", messagesConfig.getStringList(path)));
        String msg = messagesConfig.getString(path);
        if (msg == null) {
            String lang = getConfig().getString("settings.language", "es");
            // The bundled file is reopened and parsed on every lookup of a missing key.
            try (java.io.InputStream stream = getResource("messages/messages_" + lang + ".yml")) {
                if (stream != null) {
                    FileConfiguration jarDefaults = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8));
                    msg = jarDefaults.getString(path);
                }
            } catch (Exception ignored) {}
        }
        return translateHexColorCodes(msg != null ? msg : "&cError: clave de mensaje faltante [" + path + "]");
    }

    public void setupMessages() {
        String lang = getConfig().getString("settings.language", "es");
        // The language file lives under messages/ in the data folder. It is copied from the jar on
        // first use and not overwritten after that.
        File f = new File(getDataFolder(), "messages/messages_" + lang + ".yml");
        if (!f.exists()) saveResource("messages/messages_" + lang + ".yml", false);
        messagesConfig = YamlConfiguration.loadConfiguration(f);

        try (java.io.InputStream stream = getResource("messages/messages_" + lang + ".yml")) {
            if (stream != null) {
                FileConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8));
                // The bundled copy is set as defaults, so keys missing from the edited file fall
                // back to the jar's values.
                messagesConfig.setDefaults(defaults);
            }
        } catch (Exception e) {
            getLogger().warning("No se pudo cargar el archivo de mensajes por defecto: " + e.getMessage());
        }
    }

    public void sendTitle(Player player, String path) {
        // Reads title and subtitle from ui.titles.<path>, defaulting each to empty. A missing
        // section sends nothing.
        ConfigurationSection s = getConfig().getConfigurationSection("ui.titles." + path);
        if (s != null) {
            String title = translateHexColorCodes(s.getString("title", ""));
            String subtitle = translateHexColorCodes(s.getString("subtitle", ""));
            player.sendTitle(title, subtitle);
        }
    }
}
