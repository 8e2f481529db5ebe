// Stand-in for Bukkit's BlockBreakEvent: fired when a player is about to break a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockBreakEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockBreakEvent(Block block) {
        super(block);
    }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
