// Stand-in for the Bukkit API's item types: only a few of them.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, DIAMOND, IRON_SWORD, BREAD;

    public boolean isAir() {
        return this == AIR;
    }
}
