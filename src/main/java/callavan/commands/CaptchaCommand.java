package callavan.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import callavan.manager.CaptchaManager;

/** /captcha CÓDIGO: sin código cuenta como un código incorrecto. */
public class CaptchaCommand implements CommandExecutor {
    private final CaptchaManager captchaManager;

    public CaptchaCommand(CaptchaManager captchaManager) {
        this.captchaManager = captchaManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Como en los comandos de xLogin, quien no es jugador no recibe respuesta.
        if (!(sender instanceof Player)) return true;
        captchaManager.checkCaptcha((Player) sender, args.length > 0 ? args[0] : "");
        return true;
    }
}
