package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in for an online player. Permissions are for ops only. It keeps its tab-list name and the
 * inventory it has open; the server prints these and each message the player gets.
 */
public class Player implements HumanEntity, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final String locale;
    private final boolean op;
    private String playerListName;
    private InventoryView openInventory;

    public Player(String name, UUID uniqueId, String locale, boolean op) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.locale = locale;
        this.op = op;
        this.playerListName = name;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uniqueId; }

    public String getLocale() { return locale; }

    public boolean isOp() { return op; }

    /**
     * Any node is answered by op status alone; Bukkit checks the node itself, whose default may
     * grant it to non-ops.
     */
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(name + ": " + message);
    }

    public String getPlayerListName() { return playerListName; }

    public void setPlayerListName(String playerListName) {
        // Null is stored as given; Bukkit resets the tab-list name to the player's name.
        this.playerListName = playerListName;
        Bukkit.getServer().print(name + " tab-list name: " + playerListName);
    }

    public InventoryView getOpenInventory() { return openInventory; }

    /**
     * Prints the screen's title and size, then a line for each slot that holds an item.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory);
        Bukkit.getServer().print(name + " opened \"" + inventory.getTitle() + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            Bukkit.getServer().print(name + "   " + slot + " " + item.getType() + " " + meta.getDisplayName() + " " + meta.getLore());
        }
        return openInventory;
    }

    @Override
    public void closeInventory() {
        if (openInventory == null) return;
        openInventory = null;
        Bukkit.getServer().print(name + " closed the inventory");
    }
}
