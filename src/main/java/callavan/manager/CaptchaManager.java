/*
 * Runs two-step registration. startCaptcha builds a five-character code, stores it with the
 * password under the player's UUID and sends it in the captcha.prompt message. checkCaptcha
 * compares the typed code, ignoring case, and on a match removes the entry and calls
 * completeRegistration. A second startCaptcha replaces the earlier code, and clearPending drops
 * it.
 */
package callavan.manager;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import callavan.xLogin;

/** Guarda la contraseña de /register hasta que el jugador escribe el código que se le muestra. */
public class CaptchaManager {
    private record Pending(String code, String password) {}

    /**
     * The alphabet leaves out I, O, 0 and 1, so its 32 symbols give 32^5 = 33,554,432 possible
     * codes.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final xLogin plugin;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public CaptchaManager(xLogin plugin) {
        this.plugin = plugin;
    }

    public void startCaptcha(Player player, String password) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) code.append(CHARS.charAt(random.nextInt(CHARS.length())));
        pending.put(player.getUniqueId(), new Pending(code.toString(), password));
        player.sendMessage(plugin.getMsg("captcha.prompt").replace("{code}", code));
    }

    /** Con el código correcto termina el registro; uno incorrecto deja el captcha pendiente. */
    public void checkCaptcha(Player player, String code) {
        Pending entry = pending.get(player.getUniqueId());
        if (entry == null) {
            player.sendMessage(plugin.getMsg("captcha.no_pending"));
        } else if (!entry.code().equalsIgnoreCase(code)) {
            player.sendMessage(plugin.getMsg("captcha.wrong_code"));
        } else if (pending.remove(player.getUniqueId(), entry)) {
            plugin.completeRegistration(player, entry.password());
        }
    }

    public void clearPending(UUID uuid) {
        pending.remove(uuid);
    }
}
