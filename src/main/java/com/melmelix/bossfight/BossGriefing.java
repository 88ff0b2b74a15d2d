package com.melmelix.bossfight;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Whether bosses may alter the world.
 */
public final class BossGriefing {

    private BossGriefing() { }

    /** True on the server when the mobGriefing gamerule is on. */
    public static boolean allowed(Level level) {
        // A null level or the client side never allows griefing. The gamerule is read on every
        // call, so changes apply at once.
        return level != null && !level.isClientSide()
                && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }
}
