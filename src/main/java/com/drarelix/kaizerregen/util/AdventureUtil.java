/*
 * Builds chat messages that begin with a gold plugin tag, followed by the text in green, red or
 * yellow for success, error and info.
 */
package com.drarelix.kaizerregen.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class AdventureUtil {
    
    /**
     * Every helper appends to this shared prefix.
     */
    public static final Component PREFIX = Component.text("[KaizerRegen] ", NamedTextColor.GOLD);

    public static Component success(String msg) {
        return PREFIX.append(Component.text(msg, NamedTextColor.GREEN));
    }

    public static Component error(String msg) {
        return PREFIX.append(Component.text(msg, NamedTextColor.RED));
    }

    public static Component info(String msg) {
        return PREFIX.append(Component.text(msg, NamedTextColor.YELLOW));
    }
}
