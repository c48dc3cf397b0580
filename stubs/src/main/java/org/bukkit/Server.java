/** Stand-in de un servidor Bukkit/Spigot (stubs/): carga los jars de plugins/ y lee líneas escritas (README). */
package org.bukkit;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public class Spigot {
        /**
         * Re-reads spigot.yml from this server's folder on every call, whereas Spigot returns the
         * configuration it loaded at startup.
         */
        public YamlConfiguration getConfig() { return YamlConfiguration.loadConfiguration(new File(folder, "spigot.yml")); }
    }

    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Spigot spigot = new Spigot();
    final World world = new World("world");
    final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("[consola] " + message); }
        public String getName() { return "CONSOLA"; }
        public boolean hasPermission(String permission) { return true; }
    };
    private final Messenger messenger = new Messenger();
    private final Map<String, PluginCommand> commands = new ConcurrentSkipListMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final File folder;
    private volatile boolean running = true;
    /** Cada línea impresa, para que las pruebas la lean. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public Server(File folder) {
        this.folder = folder;
        // Each new Server overwrites the static field that Bukkit reads, so the latest one answers
        // Bukkit's static calls; the real Bukkit.setServer throws when a server is already set.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) server.load(jar);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    if (!typed.isBlank()) server.scheduler.runTask(null, () -> server.handle(typed));
                }
            } catch (Exception ignored) {}
            server.scheduler.runTask(null, () -> server.handle("stop"));
        });
        input.setDaemon(true);
        input.start();
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    public Messenger getMessenger() { return messenger; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    /** Carga y habilita un plug-in: un jar, o una carpeta de clases con su plugin.yml. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString(), new PluginCommand(command.toString()));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        pluginManager.plugins.put(name, plugin);
        plugin.onEnable();
    }

    public void tick() { scheduler.tick(); }

    public void print(String line) {
        line = line.replaceAll("(?i)§[0-9a-fk-orx]", "").replace("\n", " / ");
        System.out.println(line);
        log.add(line);
    }

    /** Ejecuta una línea escrita (ver README) en el hilo principal. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        try {
            if (words[0].equals("stop")) {
                stop();
                return;
            }
            if (words[0].equals("join")) {
                String ip = words.length > 2 ? words[2] : "127.0.0.1";
                UUID uuid = words.length > 3 ? UUID.fromString(words[3]) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                join(words[1], ip, uuid);
                return;
            }
            Player player = words.length > 1 ? players.get(words[1]) : null;
            if (player == null) {
                dispatch(console, line);
                return;
            }
            switch (words[0]) {
                case "quit" -> quit(player);
                case "op" -> { player.op = true; player.print("es administrador"); }
                case "chat" -> act(player, "chat", new AsyncPlayerChatEvent(player));
                case "cmd" -> { if (act(player, rest, new PlayerCommandPreprocessEvent(player, rest))) dispatch(player, rest.substring(1)); }
                case "interact" -> act(player, "interactuar", new PlayerInteractEvent(player));
                case "break" -> act(player, "romper bloque", new BlockBreakEvent(player));
                case "place" -> act(player, "poner bloque", new BlockPlaceEvent(player));
                case "drop" -> act(player, "soltar objeto", new PlayerDropItemEvent(player));
                case "pickup" -> act(player, "recoger objeto", new PlayerPickupItemEvent(player));
                case "damage" -> act(player, "recibir daño", new EntityDamageEvent(player));
                case "target" -> act(player, "ser objetivo de un mob", new EntityTargetLivingEntityEvent(player));
                case "open" -> player.openInventory(new Inventory(27, "Cofre"));
                case "click" -> {
                    InventoryView view = player.openView != null ? player.openView : new InventoryView(new Inventory(36, "Inventario"));
                    act(player, "clic en " + words[2], new InventoryClickEvent(player, view, Integer.parseInt(words[2])));
                }
                case "move" -> {
                    Location from = player.getLocation();
                    Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                    PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) player.location = event.getTo();
                    player.print((player.location == from ? "movimiento cancelado, sigue en " : "se mueve a ") + player.location);
                }
                case "tab" -> {
                    PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, new ArrayList<>(commands.keySet()));
                    pluginManager.callEvent(event);
                    player.print("autocompletado: " + event.getCommands());
                }
                default -> dispatch(console, line);
            }
        } catch (Exception e) {
            print("Línea no válida (" + e + "): " + line);
        }
    }

    private boolean act(Player player, String action, Event event) {
        pluginManager.callEvent(event);
        player.print(action + ": " + (event.isCancelled() ? "cancelado" : "permitido"));
        return !event.isCancelled();
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Comando desconocido: " + words[0]);
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** La pre-conexión corre fuera del hilo principal y puede rechazar al jugador. */
    private void join(String name, String ip, UUID uuid) throws Exception {
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, uuid);
        Thread thread = new Thread(() -> pluginManager.callEvent(preLogin));
        thread.start();
        // Blocks until the pre-login thread ends, whereas a real server keeps ticking while
        // AsyncPlayerPreLoginEvent runs.
        thread.join();
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[" + name + "] rechazado: " + preLogin.getKickMessage());
            return;
        }
        Player player = new Player(this, name, uuid, new InetSocketAddress(InetAddress.getByName(ip), 25565), new Location(world, 0, 64, 0, 0, 0));
        players.put(name, player);
        player.print("entra desde " + ip + " con UUID " + uuid);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Salir o ser expulsado: el jugador deja de estar conectado y se lanza PlayerQuitEvent. */
    public void quit(Player player) {
        if (!player.online) return;
        player.online = false;
        players.remove(player.getName());
        player.print("sale del servidor");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    public void stop() {
        if (!running) return;
        running = false;
        for (JavaPlugin plugin : pluginManager.plugins.values()) plugin.onDisable();
        scheduler.shutdown();
    }
}
