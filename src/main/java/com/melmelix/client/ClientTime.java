package com.melmelix.client;

import com.melmelix.earth10005.DoomEntity;
import com.melmelix.rift.RiftEntity;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.storm.BifrostMarkEntity;
import com.melmelix.time.TimeEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Cancels client-side entity ticks for entities that are stopped in time, so
 * the client does not keep moving what should stand still.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClientTime {
    private ClientTime() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // The server's ticks are left alone; only the client's own copies are held.
        if (!entity.level().isClientSide) return;
        var mc = Minecraft.getInstance();
        // The local player, rifts and bifrost entities are never stopped here.
        if (entity == mc.player || entity instanceof RiftEntity || entity instanceof BifrostBeamEntity
                || entity instanceof BifrostMarkEntity) return;
        // An entity for which DoomEntity.keepsTime holds ticks on even when stopped.
        if (stops(entity) && !DoomEntity.keepsTime(entity, false)) event.setCanceled(true);
    }

    /** Whether this entity's client tick is skipped this tick. */
    private static boolean stops(Entity entity) {
        // Dusted or snared non-players are held still.
        if (ClientFx.dust(entity) >= 0f && !(entity instanceof Player)) return true;
        // Players are exempt so the client still ticks other players moving under these effects.
        if (ClientFx.snared(entity) && !(entity instanceof Player)) return true;
        if (entity instanceof Projectile projectile) {
            // Projectiles not fired by a player with effect flag 1024 stop within
            // 10 blocks of that player.
            for (Player player : entity.level().players())
                if (ClientFx.has(player, 1024)
                        && projectile.getOwner() != player
                        && player.distanceToSqr(entity) <= 100.0)
                    return true;
        }
        float rate = ClientFx.worldRate();
        // At full rate only the dust, snare and projectile checks above can stop an entity.
        if (rate >= 1f) return false;
        // Players, and whatever a player with effect flag 2 rides, keep full pace.
        if (entity instanceof Player || ridden(entity)) return false;
        // A full freeze stops every remaining kind, living entities included, before the
        // slowed-world rules below.
        if (ClientFx.worldFrozen()) return true;

        // Living entities are left to the server.
        if (entity instanceof LivingEntity) return false;
        // Projectiles, items, falling blocks and orbs tick only on the slowed
        // world's beat.
        if (entity instanceof Projectile || entity instanceof ItemEntity
                || entity instanceof FallingBlockEntity
                || entity instanceof ExperienceOrb)
            return !TimeEffects.ticksAt(rate, entity.level().getGameTime(), entity.getId());
        return false;
    }

    /** Whether a player with effect flag 2 rides this entity, directly or indirectly. */
    private static boolean ridden(Entity entity) {
        // getIndirectPassengers covers riders of riders, so a stack of mounts under such a player
        // keeps pace.
        for (Entity passenger : entity.getIndirectPassengers())
            if (passenger instanceof Player player && ClientFx.has(player, 2))
                return true;
        return false;
    }

    /** Drops all client effect state on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientFx.clear();
    }
}
