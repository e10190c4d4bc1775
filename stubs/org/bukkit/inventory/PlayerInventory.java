// Stand-in for the Bukkit API's player inventory: 36 slots.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PlayerInventory {
    private ItemStack[] contents = new ItemStack[36];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        contents = Arrays.copyOf(items, 36);
    }

    public void clear() {
        Arrays.fill(contents, null);
    }

    /**
     * Fills the first empty slot without merging stacks, and a full inventory throws, unlike
     * Bukkit, which returns the leftovers.
     */
    public void addItem(ItemStack item) {
        contents[Arrays.asList(contents).indexOf(null)] = item;
    }

    public List<ItemStack> items() {
        return Arrays.stream(contents).filter(Objects::nonNull).toList();
    }
}
