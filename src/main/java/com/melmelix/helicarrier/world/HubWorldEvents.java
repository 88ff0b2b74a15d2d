package com.melmelix.helicarrier.world;

import com.melmelix.helicarrier.Helicarrier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hub rules that are not "rebuild the geometry"; {@link HubRebuild} owns that.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HubWorldEvents {
    private HubWorldEvents() {}

    /**
     * Rescue a player who falls below y 100 in the Helicarrier level, unless they
     * are spectating, flying in creative, or already dying.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This is the cheapest test, so it runs first and most players skip the remaining checks.
        if (player.getY() >= 100.0) return;
        if (!Helicarrier.isLevel(player.level()) || player.isSpectator()) return;
        // Only a creative player who is flying at that moment is left alone; a creative player who
        // is falling is still rescued.
        if (player.getAbilities().flying && player.getAbilities().mayfly && player.isCreative()) return;
        if (player.isDeadOrDying()) return;

        rescue(player);
    }

    /**
     * Put a fallen player back at {@link Helicarrier#ARRIVAL}, off anything they
     * were riding, with no motion and no accumulated fall distance.
     */
    public static void rescue(ServerPlayer player) {
        // The player is taken off any mount first so the teleport moves the player and not just
        // the vehicle.
        if (player.isPassenger()) player.stopRiding();
        Vec3 a = Helicarrier.ARRIVAL;
        player.teleportTo(player.serverLevel(), a.x, a.y, a.z, YAW, 0.0f);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        // This makes the server send the zeroed motion, so the client does not keep its old
        // velocity.
        player.hurtMarked = true;
        player.displayClientMessage(Component.translatable("message.melmelix.helicarrier.rescued")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Facing for rescued players, in degrees.
     */
    private static final int YAW = -90;

    /** Every 200 ticks, let {@link HubParking} put the home heli back. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Helicarrier.isLevel(level)) return;
        // Runs once every 200 ticks, offset by 37 so it does not fall on the same tick as other
        // work on multiples of 200.
        if (level.getGameTime() % 200L != 37) return;
        HubParking.keepHomeHeli(level);
    }
}
