// Stand-in for the Bukkit API's potion effect types: only the one the plug-in uses.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS
}
