package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in for Bukkit's human entity: one who can have an inventory screen open.
 */
public interface HumanEntity {
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
