package org.bukkit.inventory;

/**
 * Stand-in for the screen a player has open; its top inventory is the one that was opened.
 */
public class InventoryView {
    private final Inventory topInventory;

    public InventoryView(Inventory topInventory) { this.topInventory = topInventory; }

    public Inventory getTopInventory() { return topInventory; }
}
