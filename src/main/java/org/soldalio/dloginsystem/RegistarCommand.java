/*
 * Handles /registar <senha> <confirmação>. It refuses players already in the database, requires
 * two identical arguments, and stores the password with addPlayer. It then marks the player as
 * logged in, mobile and not immune in the database and lifts invulnerability and blindness. Their
 * name is added to permitirmover and then removed again, so onPlayerMove keeps cancelling movement
 * with the "Sem permissão" message until /entrar adds it back.
 */
package org.soldalio.dloginsystem;

import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.soldalio.dloginsystem.database.LoginDatabase;

public class RegistarCommand implements CommandExecutor {
    private final LoginDatabase loginDatabase;

    public RegistarCommand(LoginDatabase loginDatabase) {
        this.loginDatabase = loginDatabase;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Este comando só pode ser executado por jogadores.");
            return true;
        }

        Player player = (Player) sender;

        try {
            // The existence check comes before the argument check, so a registered player sees the
            // "already registered" message even with no arguments.
            if (loginDatabase.playerExists(player)) {
                sender.sendMessage("Já existe um registo com sua conta.");
                return true;
            }
        } catch (SQLException erro) {
            throw new RuntimeException(erro);
        }

        if (args.length < 2) {
            player.sendMessage("Uso correto: /registar <senha> <confirmação>");
            return true;
        }

        String senha = args[0];
        String confirmacao = args[1];

        // String.equals is an exact, case-sensitive comparison.
        if (!senha.equals(confirmacao)) {
            player.sendMessage("As senhas fornecidas não coincidem. Por favor, tente novamente.");
            return true;
        }

        try {
            // Only an SQLException from addPlayer reaches the catch at the end of this block. The
            // inner blocks rethrow as RuntimeException, which that catch does not handle.
            loginDatabase.addPlayer(player, senha);
            player.sendMessage("Registro concluído com sucesso!");
            try {
                loginDatabase.updatePlayerLoginStatus(player,true);

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            DLoginSystem.setPermitirMover(player, true);
            player.setInvulnerable(false);
            try {
                loginDatabase.updatePlayerMobilityStatus(player, true);
                loginDatabase.updatePlayerImmunityStatus(player, false);
                loginDatabase.updatePlayerLoginStatus(player,true);
                // This removes the name added a few lines earlier, so after registration the
                // player is logged in but not in permitirmover.
                DLoginSystem.setPermitirMover(player, false);

            }catch (SQLException e) {
                throw new RuntimeException(e);
            }
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            player.sendMessage("Podes mover agora!");
            try {
                player.sendMessage(DLoginSystem.cor_verde + "[DLogin] | Mobilidade [D]: " + DLoginSystem.cor_reset + DLoginSystem.cor_amarela + loginDatabase.getPlayermobilityStatus(player) + DLoginSystem.cor_reset);
                player.sendMessage(DLoginSystem.cor_verde + "[DLogin] | Imunidade [D]: " + DLoginSystem.cor_reset + DLoginSystem.cor_amarela + loginDatabase.getPlayerImmunityStatus(player) + DLoginSystem.cor_reset);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

        } catch (SQLException e) {
            // The failure is reported to the player and printed, and the command still returns
            // true, so Bukkit shows no usage text.
            player.sendMessage("Ocorreu um erro ao registrar o jogador. Por favor, tente novamente.");
            e.printStackTrace();
        }

        return true;
    }
}
