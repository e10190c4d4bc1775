// Stand-in for the Bukkit API's stack of items.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;

/**
 * Uses plain Java serialization here, whereas Bukkit serializes ItemStack through
 * ConfigurationSerializable.
 */
public class ItemStack implements Serializable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
