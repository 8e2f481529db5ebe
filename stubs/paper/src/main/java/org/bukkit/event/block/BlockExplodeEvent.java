// Stand-in for Bukkit's BlockExplodeEvent: a block explodes; blockList holds the blocks it will destroy.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
