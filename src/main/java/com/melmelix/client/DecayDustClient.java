package com.melmelix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Client side of the dust-decay death: a dying entity that has been marked via {@link #start} is
 * frozen, drained of colour, and hidden part way through, instead of playing the vanilla death.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DecayDustClient {

    /** Entity id to the client time its decay started. */
    private static final Map<Integer, Long> DECAY = new HashMap<>();

    /** The progress at which the entity stops being rendered. */
    private static final float HIDE = 0.8f;

    private DecayDustClient() {
    }

    /** Marks an entity as decaying, starting now. */
    public static void start(int entityId) {
        // Calling start again for the same id restarts its timer.
        DECAY.put(entityId, System.currentTimeMillis());
    }

    /**
     * How far a dying entity is through its decay, from 0 to 1 over 2.5 seconds, or {@code -1} if it
     * is not decaying.
     */
    public static float progress(Entity entity) {
        // The isEmpty check is a fast exit, since this runs for every rendered entity. Only living
        // entities that are dead or dying count as decaying.
        if (DECAY.isEmpty() || !(entity instanceof LivingEntity living)
                || !living.isDeadOrDying()) {
            return -1f;
        }
        Long start = DECAY.get(entity.getId());
        if (start == null) {
            return -1f;
        }
        // Wall-clock milliseconds are used, so the decay continues at real speed even while ticks
        // are frozen. At 1250 ms in, progress is 0.5.
        return Math.min(1f, (System.currentTimeMillis() - start) / 2500f);
    }

    /**
     * Darkens a colour as the entity decays, down to 28% brightness over the first 40% of the decay.
     * Alpha is kept.
     */
    public static int tint(Entity entity, int color) {
        float p = progress(entity);
        if (p < 0f) {
            return color;
        }
        // Brightness falls linearly until progress reaches 0.4, then stays at 0.28. At p = 0.2,
        // keep is 0.64.
        float keep = 1f - 0.72f * Math.min(1f, p / 0.4f);
        int r = Math.round(((color >> 16) & 0xFF) * keep);
        int g = Math.round(((color >> 8) & 0xFF) * keep);
        int b = Math.round((color & 0xFF) * keep);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        float p = progress(entity);
        if (p < 0f) {
            return;
        }
        // Suppress the vanilla death tilt and hurt flash.
        entity.deathTime = 0;
        entity.hurtTime = 0;
        if (p >= HIDE) {
            event.setCanceled(true);
        }
    }

    /** Freezes decaying non-player entities on the client by cancelling their tick. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Players are never frozen, so the local player keeps ticking.
        if (entity.level().isClientSide && !(entity instanceof Player)
                && progress(entity) >= 0f) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (DECAY.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // After a second's grace, drop entries whose entity is gone or no longer dying.
        DECAY.entrySet().removeIf(e -> {
            // The first second is a grace period, so an entry set just before the entity is marked
            // dying is not dropped.
            if (now - e.getValue() < 1000) {
                return false;
            }
            // With no level loaded, every entry past its grace period is dropped.
            Entity gone = mc.level == null ? null : mc.level.getEntity(e.getKey());
            return !(gone instanceof LivingEntity l) || !l.isDeadOrDying();
        });
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids are per-world, so stale entries must not carry across a logout.
        DECAY.clear();
    }
}
