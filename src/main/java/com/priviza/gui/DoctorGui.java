package com.priviza.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Base of PriviZa's inventory screens: owns its inventory and is told which of its slots a player clicked.
 */
public abstract class DoctorGui implements InventoryHolder {

    private final Inventory inventory;

    /**
     * @param size  the number of slots, a multiple of 9
     * @param title the title shown above the inventory
     */
    protected DoctorGui(final int size, final Component title) {
        // This screen is the holder, so the listener can recognise its inventory through
        // getHolder().
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Called when a player clicks a slot of this screen's inventory.
     *
     * @param player the player
     * @param slot   the slot clicked
     */
    protected abstract void handleClick(Player player, int slot);

    /**
     * Cancels every click in a {@link DoctorGui} inventory and hands the clicked slot to the screen.
     */
    public static final class GuiListener implements Listener {

        /**
         * @param event the click
         */
        @EventHandler
        public void onInventoryClick(final InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof DoctorGui gui)) {
                return;
            }
            // Every click is cancelled before the slot check, including clicks in the player's own
            // inventory and outside the window. Items can never be moved while a screen is open.
            event.setCancelled(true);
            final int slot = event.getRawSlot();
            // Raw slots 0 to size-1 are this screen's slots. Higher raw slots belong to the
            // player's inventory, and clicks outside the window are negative, so neither reaches
            // handleClick.
            if (event.getWhoClicked() instanceof Player player && slot >= 0 && slot < gui.inventory.getSize()) {
                gui.handleClick(player, slot);
            }
        }
    }
}
