// Stand-in for a Minecraft server: loads the plug-in that plugin.yml names and is driven from its console, one line each.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<String, Player> online = new HashMap<>();
    private final Map<String, Player> known = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final PrintStream out;
    private final CommandSender console;

    public Server(PrintStream out) {
        this.out = out;
        this.console = out::println;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        new Server(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8))
                .run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    public void run(BufferedReader input) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((command, entries) ->
                commands.put(command, new PluginCommand(command, String.valueOf(entries.get("usage")))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File("plugins", name).getAbsoluteFile());
        plugin.onEnable();
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(line.trim().split("\\s+"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                out.println("Cannot do \"" + line.trim() + "\": " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }
        plugin.onDisable();
    }

    private void handle(String[] words) throws ReflectiveOperationException {
        if (words[0].startsWith("/")) {
            dispatch(console, words, 0);
            return;
        }
        if (words.length > 1 && words[1].startsWith("/")) {
            dispatch(player(words[0]), words, 1);
            return;
        }
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                Player player = known.computeIfAbsent(words[1], joining -> new Player(joining, out));
                online.put(words[1], player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                tick();
            }
            case "move" -> {
                PlayerMoveEvent event = new PlayerMoveEvent(player(words[1]));
                pluginManager.callEvent(event);
                // Here a cancelled move is only printed, whereas Bukkit puts the player back at
                // the event's from location.
                out.println(words[1] + (event.isCancelled() ? " cannot move" : " moved"));
            }
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
            case "op" -> player(words[1]).setOp(true);
            case "look" -> out.println(player(words[1]));
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player(words[1])));
                online.remove(words[1]);
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private Player player(String name) {
        Player player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1).toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        command.execute(sender, label, Arrays.copyOfRange(words, at + 1, words.length));
    }

    /**
     * Queued tasks run only when someone joins, whatever delay was requested, unlike Bukkit's
     * scheduler, which waits the given number of ticks.
     */
    private void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }
}
