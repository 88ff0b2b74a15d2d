package com.melmelix.world;

import com.melmelix.MelmeLixMod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/**
 * The mod's own advancements are granted from code, not by triggers: each
 * is an advancement {@code melmelix:<id>} whose criteria are all awarded or
 * revoked here. An id the data pack lacks does nothing.
 */
public final class ModAdvancements {

    private ModAdvancements() {}

    /** Grant {@code melmelix:<id>} to the player, if they don't have it yet. */
    public static void award(ServerPlayer player, String id) {
        AdvancementHolder adv = find(player, id);
        if (adv == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(adv);
        if (progress.isDone()) return;
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(adv, criterion);
        }
    }

    /** Take {@code melmelix:<id>} away again, returning it to not started. */
    public static void revoke(ServerPlayer player, String id) {
        AdvancementHolder adv = find(player, id);
        if (adv == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(adv);
        for (String criterion : progress.getCompletedCriteria()) {
            player.getAdvancements().revoke(adv, criterion);
        }
    }

    private static AdvancementHolder find(ServerPlayer player, String id) {
        if (player == null || player.server == null || id == null) return null;
        return player.server.getAdvancements().get(MelmeLixMod.id(id));
    }
}
