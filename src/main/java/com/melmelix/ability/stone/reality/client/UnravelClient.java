package com.melmelix.ability.stone.reality.client;

import com.melmelix.ability.stone.reality.Unravel;
import com.melmelix.ability.stone.reality.UnravelPayload;
import com.melmelix.client.ShaderCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client side of {@link Unravel}: which entities are held, in what form and until when. A held
 * entity is not drawn as itself; its render is captured once into an {@link UnravelModel} and
 * drawn unravelling ({@link UnravelDraw}), its loose pieces moved by {@link UnravelPhysics}.
 * Times are client game ticks; the unravel rises over the first {@link Unravel#TRANSITION} ticks
 * and folds back over the last ones.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class UnravelClient {

    private UnravelClient() {}

    /** One held entity. */
    private static final class Held {
        final int form;
        /** Game ticks the hold began and ends. */
        final long start, end;
        UnravelModel model;
        UnravelPhysics phys;
        /** Set when capturing failed, so the entity is drawn as itself. */
        boolean plain;
        /** Last frame time, for the foam's pops. */
        float lastTime = -1F;

        Held(int form, long start, long end) {
            this.form = form;
            this.start = start;
            this.end = end;
        }
    }

    private static final Map<Integer, Held> HELD = new HashMap<>();

    /** A hold starts, ends or was refused. */
    public static void receive(UnravelPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (p.form() == UnravelPayload.END) {
            HELD.remove(p.entityId());
            return;
        }
        if (p.form() == UnravelPayload.REFUSED) {
            refused(level, level.getEntity(p.entityId()));
            return;
        }
        long now = level.getGameTime();
        // A viewer that starts tracking partway through is given the ticks already gone, so the
        // pieces are shown as far along as they are for everyone else.
        long start = now - p.elapsed();
        HELD.put(p.entityId(), new Held(p.form(), start, now + p.ticksLeft()));
    }

    /** The target shrugged it off: a brief crimson shudder of sparks about it. */
    private static void refused(ClientLevel level, Entity e) {
        if (e == null) return;
        for (int i = 0; i < 12; i++) {
            double a = i / 12.0 * Math.PI * 2;
            double r = e.getBbWidth() * 0.6 + 0.2;
            level.addParticle(ParticleTypes.CRIMSON_SPORE, e.getX() + Math.cos(a) * r,
                    e.getY() + e.getBbHeight() * (0.2 + 0.6 * (i % 4) / 3.0), e.getZ() + Math.sin(a) * r,
                    0, 0.02, 0);
        }
        level.addParticle(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                0, 0.05, 0);
    }

    /** Unravel progress: up over the first TRANSITION ticks, back down over the last ones. */
    private static float progress(Held h, float time) {
        float in = (time - h.start) / Unravel.TRANSITION;
        float out = (h.end - time) / Unravel.TRANSITION;
        return Mth.clamp(Math.min(in, out), 0F, 1F);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        if (event.isCanceled() || HELD.isEmpty() || UnravelModel.capturing) return;
        LivingEntity e = event.getEntity();
        Held h = HELD.get(e.getId());
        if (h == null || h.plain) return;
        float partial = event.getPartialTick();
        if (h.model == null) {
            h.model = UnravelModel.capture(e, event.getRenderer(), partial, event.getPackedLight());
            if (h.model == null) {
                // The renderer could not be recorded; the entity is drawn as itself.
                h.plain = true;
                return;
            }
            h.phys = UnravelPhysics.create(h.form, h.model, e.getId(), e, h.end);
        }
        event.setCanceled(true);
        // The shader shadow pass gets nothing, so the pieces cast no shadow.
        if (ShaderCompat.shadowPass()) return;
        float time = e.level().getGameTime() + partial;
        float k = progress(h, time);
        if (h.form == Unravel.FOAM && h.lastTime >= 0F) UnravelDraw.pops(h.model, e, h.lastTime, time, k, h.phys);
        h.lastTime = time;
        if (h.phys != null) h.phys.frame(time, partial, e.getX(), e.getY(), e.getZ());
        UnravelDraw.draw(h.form, h.model, event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), k, time, e.getId(), h.phys);
        UnravelDraw.glow(h.model, event.getPoseStack(), event.getMultiBufferSource(), k, time);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            HELD.clear();
            return;
        }
        if (HELD.isEmpty() || Minecraft.getInstance().isPaused()) return;
        long now = level.getGameTime();
        for (Iterator<Map.Entry<Integer, Held>> it = HELD.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Held> entry = it.next();
            Held h = entry.getValue();
            Entity e = level.getEntity(entry.getKey());
            // A lost END (the entity left view) is covered by the hold's own end.
            if (e == null || e.isRemoved() || now > h.end + 20) {
                it.remove();
                continue;
            }
            if (h.phys != null) h.phys.tick(level, e, now, progress(h, now), h.end);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HELD.clear();
    }
}
