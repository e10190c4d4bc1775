// Stand-in for the Bukkit API's player: it keeps its state, and what is sent to it prints as [NAME] message.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final String name;
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Set<String> scoreboardTags = new HashSet<>();
    private Location location = new Location(0, 64, 0);
    private boolean invulnerable;
    private boolean op;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /**
     * Prints as a chat line and ignores the timings, whereas Bukkit shows an on-screen title.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage(title + " / " + subtitle);
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        return effects.put(effect.type(), effect) == null;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    /**
     * Does nothing here, whereas Bukkit closes the player's open inventory view.
     */
    public void closeInventory() {
    }

    public boolean removeScoreboardTag(String tag) {
        return scoreboardTags.remove(tag);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void updateInventory() {
    }

    /**
     * Always true here, whereas Bukkit returns false for a player hidden from this one.
     */
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public String toString() {
        return name + " op=" + op + " invulnerable=" + invulnerable + " effects=" + effects.keySet() + " inventory=" + inventory.items();
    }
}
