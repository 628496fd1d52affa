package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

/**
 * Stand-in for an item's meta: display name, lore and flags.
 */
public class ItemMeta {
    private String displayName;
    private List<String> lore = new ArrayList<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    /**
     * Empty live list when unset; Bukkit gives null then, else a copy.
     */
    public List<String> getLore() { return lore; }

    public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(Arrays.asList(itemFlags)); }
}
