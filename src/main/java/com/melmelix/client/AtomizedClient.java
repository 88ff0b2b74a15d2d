package com.melmelix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Suppresses the death rendering of atomized entities. We keep a short-lived
 * set of atomized entity ids and skip drawing their bodies while they are
 * dead or dying, so no corpse lingers in its dying pose.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AtomizedClient {

    /**
     * Entity id mapped to the game time it was atomized; only the client thread reads and writes
     * it.
     */
    private static final Map<Integer, Long> GONE = new HashMap<>();

    private AtomizedClient() {}

    /** Marks the entity as atomized at the current game time. */
    public static void atomized(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there is no clock to stamp, so the call does nothing.
        if (mc.level != null) GONE.put(entityId, mc.level.getGameTime());
    }

    @SubscribeEvent
    public static void onRender(RenderLivingEvent.Pre<?, ?> event) {
        if (GONE.isEmpty() || !GONE.containsKey(event.getEntity().getId())) return;
        // Only a dead or dying entity is hidden; a reused or revived id in the map still renders
        // while it is alive.
        if (event.getEntity().isDeadOrDying()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world clears every entry so ids from one level never hide entities in the
        // next.
        if (mc.level == null) { GONE.clear(); return; }
        long now = mc.level.getGameTime();
        // forget entries after 60 ticks, or when the clock went backwards
        GONE.values().removeIf(t -> now - t > 60L || now < t);
    }
}
