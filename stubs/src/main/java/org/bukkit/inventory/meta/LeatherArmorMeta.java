package org.bukkit.inventory.meta;

import org.bukkit.Color;

/**
 * Stand-in for the meta of dyeable leather items.
 */
public class LeatherArmorMeta extends ItemMeta {
    private Color color;

    public void setColor(Color color) { this.color = color; }
}
