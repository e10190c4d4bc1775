/*
 * Handles the /entrar command. It checks the typed password against the stored one through
 * LoginDatabase. If it matches, it sets the player's database flags to mobile, not immune and
 * logged in, and clears blindness and invulnerability on the server. On the first login of a
 * session it also restores the saved inventory through
 * DLoginSystem.verifyPasswordAndLoadInventory. A player with no database entry is sent to
 * /registar instead. The shared static permitirmover set is updated through
 * DLoginSystem.setPermitirMover, and onPlayerMove reads it.
 */
package org.soldalio.dloginsystem;

import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.soldalio.dloginsystem.database.LoginDatabase;

class AllowMoveCommand implements CommandExecutor {
    private final LoginDatabase loginDatabase;
    private final DLoginSystem loginSystem; // Referência para a classe principal
    /**
     * These are overwritten on every /entrar with the typed password and the stored value.
     * onEnable creates a single executor, so as instance fields they keep the last caller's values
     * between calls.
     */
    public String senhaCheck = "";
    public String senhaDB = "";

    public AllowMoveCommand(DLoginSystem loginSystem, LoginDatabase loginDatabase) {
        this.loginSystem = loginSystem;
        this.loginDatabase = loginDatabase;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Este comando só pode ser executado por jogadores.");
            return true;
        }

        // The pattern binding always matches here, because non-players have already returned
        // above.
        if (sender instanceof Player player) {
            if (cmd.getName().equalsIgnoreCase("entrar")) {
                if (args.length < 1) {
                    player.sendMessage("Uso correto: /entrar <senha>");
                    return true;
                }

                senhaCheck = args[0];
                try {
                    senhaDB = loginDatabase.getPlayerPassword(player);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

                // A null stored value skips the mismatch check, so the flow reaches playerExists
                // below, which sends unregistered players to /registar.
                if (senhaDB != null && !LoginDatabase.passwordMatches(senhaCheck, senhaDB)) {
                    player.sendMessage("A senha está errada.");
                    return true;
                }

                try {
                    if (!loginDatabase.playerExists(player)) {
                        String mensagem_entrar_seguranca = "Registe-se digitando /registar <senha> <confirmar senha>.";
                        player.sendMessage(DLoginSystem.cor_verde + "[DLogin] " + DLoginSystem.cor_reset + DLoginSystem.cor_amarela + mensagem_entrar_seguranca + DLoginSystem.cor_reset);

                        return true;
                    }

                    // This flag is plugin-wide, not per player; onPlayerJoin reads it to decide
                    // whether to close a joining player's inventory.
                    loginSystem.setInventoryInteractionAllowed(true);

                    player.removeScoreboardTag("inventory_closed");

                    try {
                        // This is read before the login flag is set to true two lines down, so it
                        // reflects the state before this command. Right after a join it is false,
                        // so the saved inventory is loaded; a second /entrar in the same session
                        // finds true and skips the load.
                        boolean jaEntrou = loginDatabase.getPlayerloginStatus(player);
                        loginDatabase.updatePlayerMobilityStatus(player, true);
                        loginDatabase.updatePlayerImmunityStatus(player, false);
                        loginDatabase.updatePlayerLoginStatus(player, true);
                        if (!jaEntrou) {
                            loginSystem.verifyPasswordAndLoadInventory(player, senhaCheck);
                        }
                        DLoginSystem.setPermitirMover(player, true);
                        player.setInvulnerable(false);
                        player.removePotionEffect(PotionEffectType.BLINDNESS);
                        player.sendMessage("Podes mover agora!");
                        player.sendMessage(DLoginSystem.cor_verde +"[DLogin] | Mobilidade [D]: "+ DLoginSystem.cor_reset + DLoginSystem.cor_amarela + loginDatabase.getPlayermobilityStatus(player)+ DLoginSystem.cor_reset);
                        player.sendMessage(DLoginSystem.cor_verde + "[DLogin] | Imunidade [D]: "+ DLoginSystem.cor_reset + DLoginSystem.cor_amarela + loginDatabase.getPlayerImmunityStatus(player)+ DLoginSystem.cor_reset);

                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                } catch (SQLException erro) {
                    throw new RuntimeException(erro);
                }
            } else {
                // Any command name other than entrar re-applies the join-time lock. Returning
                // false then makes Bukkit send the command's usage message.
                DLoginSystem.applyBlindness(player);
                player.setInvulnerable(true);
                DLoginSystem.setPermitirMover(player, false);
                player.teleport(player.getLocation());
            }
        }

        return false;
    }
}
