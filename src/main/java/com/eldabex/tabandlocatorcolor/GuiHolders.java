/*
 * Defines three InventoryHolder types that carry per-menu data: a target UUID, plus a WoolPalette
 * for the palette holder, while the third carries nothing.
 */
package com.eldabex.tabandlocatorcolor;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GuiHolders {
    private GuiHolders() {}

    public static final class MainHolder implements InventoryHolder {
        private final UUID targetUuid;
        public MainHolder(UUID targetUuid) { this.targetUuid = targetUuid; }
        public UUID targetUuid() { return targetUuid; }
        /**
         * getInventory returns null, so code holding this holder can only read its type and its
         * stored UUID, not get back the inventory.
         */
        @Override public Inventory getInventory() { return null; }
    }

    public static final class PaletteHolder implements InventoryHolder {
        private final WoolPalette palette;
        private final UUID targetUuid;
        public PaletteHolder(WoolPalette palette, UUID targetUuid) { this.palette = palette; this.targetUuid = targetUuid; }
        public WoolPalette palette() { return palette; }
        public UUID targetUuid() { return targetUuid; }
        @Override public Inventory getInventory() { return null; }
    }

    public static final class PlayersHolder implements InventoryHolder {
        /**
         * Has no fields, so only its type tells it apart from the other holders.
         */
        @Override public Inventory getInventory() { return null; }
    }
}
