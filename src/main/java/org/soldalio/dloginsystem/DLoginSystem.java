/*
 * Main plugin class and event listener that keeps each joining player blinded, invulnerable and
 * frozen until they log in. onEnable opens login.db in the plugin data folder and hands the same
 * LoginDatabase to the /entrar and /registar executors. A join resets three database flags
 * (mobility false, immunity true, login false) and schedules InvulnerabilityTask one tick later.
 * Move events are cancelled until the login flag is true and the player's name is in
 * permitirmover. On quit, the inventory is saved only if the player is logged in, then it is
 * cleared and the flags are reset. The static database, the set and lastJoinedPlayer are shared
 * with the nested task and the command classes.
 */
package org.soldalio.dloginsystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.soldalio.dloginsystem.database.LoginDatabase;

public final class DLoginSystem extends JavaPlugin implements Listener {

    /**
     * This is static so the static nested task can reach it. It stays null if the LoginDatabase
     * constructor throws in onEnable, and the executors then receive that null.
     */
    private static LoginDatabase loginDatabase;
    /**
     * Holds the names of players allowed to move, keyed by name rather than UUID; onPlayerMove
     * checks membership on every move.
     */
    public static final Set<String> permitirmover = new HashSet<>();
    /**
     * InvulnerabilityTask acts only while its player still equals this. If A and B join before A's
     * task runs, this holds B, so A's task does nothing.
     */
    private static Player lastJoinedPlayer;
    /**
     * In the shown code it is only ever set to true, by /entrar. After any player logs in, later
     * joins therefore no longer close the joining player's inventory.
     */
    private boolean inventoryInteractionAllowed = false;
    /**
     * These ChatColor codes are kept as strings so every class in the package can prefix chat text
     * with them.
     */
    static String cor_verde = String.valueOf(ChatColor.GREEN);
    static String cor_vermelho = String.valueOf(ChatColor.DARK_RED);
    static String cor_amarela = String.valueOf(ChatColor.YELLOW);
    static String cor_reset = String.valueOf(ChatColor.RESET);

    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // The ANSI escape sequences colour the console line green and then reset it.
        getLogger().info("\u001B[32m[DLogin System] -  Iniciado!\u001B[0m");

        try {
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }
            // The file path is built by string concatenation onto the absolute data folder path;
            // the folder is created first so the file can be opened inside it.
            loginDatabase = new LoginDatabase(getDataFolder().getAbsolutePath() + "/login.db");
        } catch (SQLException erro) {
            getLogger().severe("Error occurred while executing database operation: " + erro);
            System.out.println("Falha ao conectar a basa de dados! " + erro.getMessage());
        }
        // The executors are created after the database is opened, because /entrar and /registar
        // take the LoginDatabase reference at construction. requireNonNull fails at startup if a
        // command is not declared for the plugin.
        getCommand("inventario").setExecutor(new InventoryCommand());
        Objects.requireNonNull(Bukkit.getPluginCommand("entrar")).setExecutor(new AllowMoveCommand(this, loginDatabase));
        Objects.requireNonNull(getCommand("registar")).setExecutor(new RegistarCommand(loginDatabase));
        // This creates plugins/DLogin_System under the working directory, a separate path from
        // getDataFolder used above.
        createFolderAndFile();
    }

    public void onDisable() {
        try {
            loginDatabase.closeConnection();
        } catch (SQLException erro) {
            getLogger().severe("Error occurred while executing database operation: " + erro);
        }
        getLogger().info("\u001B[31m[DLogin System] - Fechado!\u001B[0m");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) throws SQLException {
        Player player = event.getPlayer();
        lastJoinedPlayer = player;
        // The flags are reset first so that onPlayerMove, which reads the login flag, cancels
        // movement from the very first move event.
        loginDatabase.updatePlayerMobilityStatus(player, false);
        loginDatabase.updatePlayerImmunityStatus(player, true);
        loginDatabase.updatePlayerLoginStatus(player, false);
        player.setInvulnerable(true);
        applyBlindness(player);
        setPermitirMover(player, false);
        // Teleporting to the current location stops the player in place.
        player.teleport(player.getLocation());
        if (!inventoryInteractionAllowed) {
            player.closeInventory();
        }

        // The task runs one tick after the join event, once the database writes above are done.
        new InvulnerabilityTask(player).runTaskLater(this, 1L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // This must run before the login flag is set to false below, because
        // saveInventoryToDatabase saves only while that flag is true.
        saveInventoryToDatabase(player);
        try {
            permitirmover.remove(player.getName());
            setPermitirMover(player, false);
            loginDatabase.updatePlayerMobilityStatus(player, false);
            loginDatabase.updatePlayerImmunityStatus(player, true);
            loginDatabase.updatePlayerLoginStatus(player, false);


            // Operator status is removed from every operator who quits.
            if (player.isOp()) {
                player.setOp(false);
            }
        } catch (SQLException e) {
            getLogger().severe("Error occurred while executing database operation: " + e);
        }
        // The join-time invulnerability and blindness are lifted on the player object as it
        // leaves.
        player.setInvulnerable(false);
        player.removePotionEffect(PotionEffectType.BLINDNESS);


        System.out.println("Player " + player.getName() + " has quit the server.");
    }



    /**
     * Runs one tick after a join and decides from the stored mobility flag whether to keep the
     * player locked or release them. onPlayerJoin has just set that flag to false, so unless
     * something sets it to true in between, the first branch runs: the player stays locked, gets
     * the two status lines, and the method returns. The shared tail and the title are reached only
     * from the else branch.
     */
    private static class InvulnerabilityTask extends BukkitRunnable {
        private final Player player;

        public InvulnerabilityTask(Player player) {
            this.player = player;
        }


        @Override
        public void run() {
            if (player.equals(lastJoinedPlayer)) {
                try {
                    // false re-applies the full lock, both on the server and in the database.
                    if (!loginDatabase.getPlayermobilityStatus(player)) {
                        permitirmover.remove(player.getName());
                        applyBlindness(player);
                        player.setInvulnerable(true);
                        setPermitirMover(player, false);
                        player.teleport(player.getLocation());
                        loginDatabase.updatePlayerMobilityStatus(player, false);
                        loginDatabase.updatePlayerImmunityStatus(player, true);
                        loginDatabase.updatePlayerLoginStatus(player, false);
                        player.sendMessage(cor_verde + "[DLogin] | Mobilidade [D]: " + cor_reset + cor_amarela + loginDatabase.getPlayermobilityStatus(player) + cor_reset);
                        player.sendMessage(cor_verde + "[DLogin] | Imunidade [D]: " + cor_reset + cor_amarela + loginDatabase.getPlayerImmunityStatus(player) + cor_reset);
                        // Returning here skips the release steps and the title below.
                        return;
                    } else {
                        permitirmover.add(player.getName());
                        player.setInvulnerable(false);
                        setPermitirMover(player, true);
                        player.removePotionEffect(PotionEffectType.BLINDNESS);
                        loginDatabase.updatePlayerMobilityStatus(player, true);
                        loginDatabase.updatePlayerImmunityStatus(player, false);
                        loginDatabase.updatePlayerLoginStatus(player, true);
                        player.sendMessage(cor_verde + "[DLogin] | Imunidade [F]: " + cor_reset + cor_amarela + loginDatabase.getPlayerImmunityStatus(player) + cor_reset);
                        player.sendMessage(cor_verde + "[DLogin] | Mobilidade [F]" + cor_reset + cor_amarela + loginDatabase.getPlayermobilityStatus(player) + cor_reset);

                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                // Reached only after the else branch, which has already set these same values.
                permitirmover.add(player.getName());
                player.setInvulnerable(false);
                setPermitirMover(player, true);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                try {
                    loginDatabase.updatePlayerMobilityStatus(player, true);
                    loginDatabase.updatePlayerImmunityStatus(player, false);
                    loginDatabase.updatePlayerLoginStatus(player, true);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                System.out.println("[DLogin System] - " + player.getName() + " entrou!!");
                // Fade-in, stay and fade-out are given in ticks: 10, 70 and 20.
                player.sendTitle(cor_verde + "CRAFTPT" + cor_reset, cor_amarela + "Faça o seu registo/login!" + cor_reset, 10, 70, 20);
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) throws SQLException {
        Player player = event.getPlayer();
        String mensagem = "";
        boolean playerLoggedIn = loginDatabase.getPlayerloginStatus(player);

        if (!playerLoggedIn) {
            event.setCancelled(true);
            player.teleport(player.getLocation());
            mensagem = "Entre digitando /entrar <senha>";
            player.sendMessage(cor_verde + "[DLogin] " + cor_reset + cor_amarela + mensagem + cor_reset);
        } else if (!permitirmover.contains(player.getName())) {
            event.setCancelled(true);
            player.teleport(player.getLocation());
            mensagem = "Sem permissão para mover. Entre primeiro!";
            player.sendMessage(cor_verde + "[DLogin] " + cor_reset + cor_amarela + mensagem + cor_reset);
        }
    }

    private void createFolderAndFile() {
        String pluginsFolder = "plugins";
        String pluginName = "DLogin_System";

        Path absolutePath = Paths.get(System.getProperty("user.dir"), pluginsFolder);
        Path folder = absolutePath.resolve(pluginName);

        try {
            // The IOException is only logged, so onEnable continues even if the folder cannot be
            // created.
            if (Files.notExists(folder)) {
                Files.createDirectories(folder);
                getLogger().info("\u001B[32mPasta criada com sucesso para o plugin: " + pluginName + "\u001B[0m");
            } else {
                getLogger().info("\u001B[33mPasta para o plugin ja existe: " + pluginName + "\u001B[0m");
            }
        } catch (IOException erro) {
            getLogger().severe("\u001B[31mErro ao criar pasta " + erro.getMessage() + "\u001B[0m");
        }
    }

    /**
     * Adding a name that is already present, or removing one that is absent, leaves the set
     * unchanged.
     */
    public static void setPermitirMover(Player player, boolean value) {
        if (value) {
            permitirmover.add(player.getName());
        } else {
            permitirmover.remove(player.getName());
        }
    }

    public void setInventoryInteractionAllowed(boolean value) {
        inventoryInteractionAllowed = value;
    }

    static void applyBlindness(Player player) {
        // The effect lasts Integer.MAX_VALUE ticks with amplifier 0 and with ambient and particles
        // off, so it holds until removePotionEffect is called.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
    }

    private void saveInventoryToDatabase(Player player) {
        try {
            // The inventory is cleared either way, so the items of a player who quits without
            // logging in are removed without being written. If the status read throws, the clear
            // is skipped.
            if (loginDatabase.getPlayerloginStatus(player)) {
                loginDatabase.savePlayerInventory(player);
            }
            player.getInventory().clear();
            player.updateInventory();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

     /**
      * Returns without change when the credentials fail. When the saved inventory is null, the
      * current contents are kept.
      */
     void verifyPasswordAndLoadInventory(Player player, String password) {
        try {
            if (!loginDatabase.checkPlayerCredentials(player, password)) {
                return;
            }

            ItemStack[] savedInventory = loginDatabase.getPlayerInventory(player);
            if (savedInventory != null) {
                player.getInventory().setContents(savedInventory);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
