/*
 * Handles /inventario <jogador> by listing in chat each non-empty slot of an online player's
 * inventory as its material name and amount. Before listing, it checks that the sender is a
 * player, that exactly one argument was given, that the target is online, and that the sender can
 * see the target.
 */
package org.soldalio.dloginsystem;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InventoryCommand implements CommandExecutor {


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Este comando só pode ser executado por jogadores.");
            return true;
        }

        // Zero arguments and two or more both produce the usage message.
        if (args.length != 1) {
            sender.sendMessage(ChatColor.RED + "Uso correto: /inventario <jogador>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);

        if (target == null) {
            sender.sendMessage(ChatColor.RED + "O jogador especificado não está online ou não existe.");
            return true;
        }

        // Verificar se o jogador que executou o comando consegue ver o jogador especificado
        Player player = (Player) sender;
        // canSee is false when the target has been hidden from this sender, for example through
        // hidePlayer.
        if (!player.canSee(target)) {
            sender.sendMessage(ChatColor.RED + "Você não pode ver o inventário desse jogador.");
            return true;
        }

        // Obter o inventário do jogador especificado
        ItemStack[] contents = target.getInventory().getContents();

        // Exibir o inventário do jogador especificado
        player.sendMessage(ChatColor.GREEN + "Inventário de " + target.getName() + ":");
        // getContents includes empty slots as null or air, which are skipped. A stack of 32 stone
        // prints as "- STONE x32".
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) {
                player.sendMessage(ChatColor.YELLOW + "- " + item.getType().toString() + " x" + item.getAmount());
            }
        }

        return true; // Indica que o comando foi executado com sucesso
    }
}
