// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Valores YAML anidados, leídos por rutas como "a.b.c"; lo que falta se busca en los valores por defecto. */
@SuppressWarnings("unchecked")
public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        // Storing null keeps the key, unlike Bukkit, where set with a null value removes it.
        section.put(keys[keys.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) for (Object value : values) list.add(String.valueOf(value));
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        // The new section has no defaults, unlike Bukkit, whose sections fall back to the root's
        // defaults.
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }
}
