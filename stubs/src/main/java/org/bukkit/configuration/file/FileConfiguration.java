// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    FileConfiguration(Map<String, Object> map) { super(map == null ? new LinkedHashMap<>() : map); }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders aren't created here, unlike Bukkit's save, which makes them first.
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
