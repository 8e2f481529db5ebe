// Stand-in for Bukkit's BlockPlaceEvent: fired when a player has placed a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockPlaceEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockPlaceEvent(Block block) {
        super(block);
    }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
