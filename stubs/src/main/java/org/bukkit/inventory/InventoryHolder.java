package org.bukkit.inventory;

/**
 * Stand-in for Bukkit's inventory holder, which tells whose or which screen an inventory is.
 */
public interface InventoryHolder {
    Inventory getInventory();
}
