// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private FileConfiguration config;

    /** Lo llama el servidor al cargar el plug-in, antes de onEnable. */
    public void init(Server server, String name, File dataFolder, URLClassLoader loader) {
        this.server = server; this.name = name; this.dataFolder = dataFolder; this.loader = loader;
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    /**
     * A plain logger named after the plug-in, whereas Bukkit gives a PluginLogger that prefixes
     * messages with the plug-in name.
     */
    public Logger getLogger() { return Logger.getLogger(name); }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    /** Un archivo del jar del plug-in, o null. */
    public InputStream getResource(String filename) {
        try {
            URL url = loader.findResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("El recurso " + path + " no está en el jar de " + name);
            // An existing file is kept silently, unlike Bukkit, which logs a warning that it
            // already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("No se pudo guardar " + out + ": " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Lee config.yml de la carpeta de datos, con el config.yml del jar como valores por defecto. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {}
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().severe("No se pudo guardar config.yml: " + e.getMessage());
        }
    }
}
