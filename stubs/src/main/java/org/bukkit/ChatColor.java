// Stand-in de la API de Bukkit (stubs/).
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    AQUA('b'), DARK_AQUA('3'), RED('c'), DARK_RED('4');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Keeps the code letter's case, while Bukkit lowercases it.
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orxA-FK-ORX])", "§$1");
    }
}
