package com.melmelix.knowhere.life;

import com.melmelix.MelmeLixMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Runs Knowhere placement from player ticks and the respawn sweep from level ticks. */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereLife {

    private KnowhereLife() {}

    /** True if the level is the Knowhere dimension. */
    public static boolean inKnowhere(Level level) {
        // Comparing the dimension id means any level carrying that id counts as Knowhere.
        return level != null && level.dimension().location().equals(MelmeLixMod.id("knowhere"));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 100 ticks per player. The offset of 37 keeps this check off the same
        // tick as other modulo-100 work.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 37) return;
        if (!inKnowhere(player.level())) return; // the common tick costs this check only
        // Each placement system runs once and returns early afterwards.
        KnowhereStalls.ensure(player.serverLevel());
        KnowhereFolk.ensure(player.serverLevel());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !inKnowhere(level)) return;
        // The sweep runs every 40 game ticks at offset 11. A pending return can therefore arrive
        // up to 39 ticks after it falls due.
        if (level.getGameTime() % 40 != 11) return;
        KnowhereFolk.respawns(level);
    }
}
