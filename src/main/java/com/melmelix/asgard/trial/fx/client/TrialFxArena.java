/*
 * Keeps the client-side lists of effects and arcs sent by the server, ages them on a local tick
 * clock and draws them once per frame. Effects arrive through accept, and arcs are drained from
 * the TrialNetwork.ARC_IN queue on each client tick. Both lists are capped at 64, and entries are
 * dropped a little after their duration. At the AFTER_PARTICLES stage, every live entry near the
 * camera is turned into quads by FxArena, grouped per sheet in a Batches collector and flushed
 * through the dedicated FxPass buffers. Logging out empties both lists and the pending arc queue.
 */
package com.melmelix.asgard.trial.fx.client;

import com.melmelix.asgard.trial.TrialNetwork;
import com.melmelix.asgard.trial.fx.FxArena;
import com.melmelix.asgard.trial.fx.FxGeom;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The server-driven arena board: received {@link TrialNetwork.Fx} and arc
 * events are kept alive for their duration on the client tick and drawn at
 * {@code AFTER_PARTICLES} inside the dedicated {@link FxPass}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TrialFxArena {
    private TrialFxArena() {
    }

    /**
     * start is the clock value at arrival; an entry's age is clock minus start.
     */
    private record LiveFx(TrialNetwork.Fx fx, int start) {
    }

    private record LiveArc(TrialNetwork.Arc arc, int start) {
    }

    private static final java.util.List<LiveFx> FX = new java.util.ArrayList<>();
    private static final java.util.List<LiveArc> ARCS = new java.util.ArrayList<>();
    /**
     * Counts unpaused client ticks; only differences from start values are used.
     */
    private static int clock;

    /**
     * Queue a received effect; bounds how many can be alive at once.
     */
    public static void accept(TrialNetwork.Fx fx) {
        // Past 64 live effects, new ones are dropped, not held for later.
        if (FX.size() < 64) {
            FX.add(new LiveFx(fx, clock));
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isPaused()) clock++;
        TrialNetwork.Arc a;
        // The queue is drained every tick, even when paused or without a level, so arcs beyond the
        // cap of 64 are consumed and lost.
        while ((a = TrialNetwork.ARC_IN.poll()) != null) {
            if (ARCS.size() < 64) {
                ARCS.add(new LiveArc(a, clock));
            }
        }
        // Expiry is held while paused, and so is the clock, so effects do not age through a pause.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        java.util.Iterator<LiveFx> it = FX.iterator();
        while (it.hasNext()) {
            LiveFx l = it.next();
            // An entry is kept two ticks past its duration. Example: ticks 20, start 100 is still
            // alive at clock 122 and removed at 123.
            if (clock - l.start > l.fx.ticks() + 2) {
                it.remove();
            }
        }
        java.util.Iterator<LiveArc> it2 = ARCS.iterator();
        while (it2.hasNext()) {
            LiveArc l = it2.next();
            if (clock - l.start > l.arc.ticks() + 2) {
                it2.remove();
            }
        }
    }

    /**
     * The emission context: quads grouped by sheet and relative to
     * {@code cam}, so each sheet is submitted as one batch.
     */
    public static final class Batches implements FxArena.Sheets {
        private final java.util.Map<ResourceLocation, java.util.List<float[]>> byTex
                = new java.util.LinkedHashMap<>();
        private final Vec3 cam;

        public Batches(Vec3 cam) {
            this.cam = cam;
            // Putting CLOUD first makes it the first sheet submitted, since the linked map keeps
            // insertion order; an unused cloud list is skipped as empty.
            byTex.put(FxDraw.CLOUD, new java.util.ArrayList<>());
        }

        @Override
        public FxGeom.Sink get(int sheet, int color) {
            ResourceLocation tex = FxDraw.texture(sheet, color);
            java.util.List<float[]> list = byTex.computeIfAbsent(tex, k -> new java.util.ArrayList<>());
            // Each vertex is stored as seven floats: position relative to cam, then u, v, the
            // packed color carried as the float with the same bits, and alpha.
            return (x, y, z, u, v, rgb, a) -> list.add(new float[]{
                    (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z),
                    u, v, Float.intBitsToFloat(rgb), a});
        }

        /**
         * Submit every sheet's quads to {@code buffers} under {@code pose}.
         */
        public void emit(PoseStack pose, MultiBufferSource buffers) {
            for (java.util.Map.Entry<ResourceLocation, java.util.List<float[]>> e : byTex.entrySet()) {
                if (e.getValue().isEmpty()) {
                    continue;
                }
                FxDraw d = FxDraw.of(pose, buffers, e.getKey(), 0, 0, 0, 1F);
                for (float[] q : e.getValue()) {
                    // Replayed with a zero origin because positions were already made relative;
                    // the color bits are read back with floatToRawIntBits.
                    d.v(q[0], q[1], q[2], q[3], q[4], Float.floatToRawIntBits(q[5]), q[6]);
                }
            }
        }

        /**
         * The same sheets submitted and flushed through {@code buffers},
         * one batch per sheet.
         */
        public void flush(PoseStack pose, MultiBufferSource.BufferSource buffers) {
            for (java.util.Map.Entry<ResourceLocation, java.util.List<float[]>> e : byTex.entrySet()) {
                if (e.getValue().isEmpty()) {
                    continue;
                }
                FxDraw d = FxDraw.of(pose, buffers, e.getKey(), 0, 0, 0, 1F);
                for (float[] q : e.getValue()) {
                    d.v(q[0], q[1], q[2], q[3], q[4], Float.floatToRawIntBits(q[5]), q[6]);
                }
                // Ending the batch for this sheet's render type right after its vertices draws the
                // sheets one at a time, in map order.
                buffers.endBatch(FxDraw.type(e.getKey()));
            }
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || mc.level == null || (FX.isEmpty() && ARCS.isEmpty()) || ShaderCompat.shadowPass()) {
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();
        Batches b = new Batches(cam);
        for (LiveFx l : FX) {
            TrialNetwork.Fx f = l.fx;
            // Entries more than 200 blocks away horizontally are skipped; height does not count.
            if (Math.hypot(f.x() - cam.x, f.z() - cam.z) > 200.0) {
                continue;
            }
            // Age in ticks plus the frame fraction, e.g. start 100, clock 105 and partial 0.4 give
            // 5.4.
            float t = (clock - l.start) + partial;
            FxArena.draw(b, f.kind(), f.x(), f.y(), f.z(),
                    f.ticks(), f.r(), f.r2(), f.color(), t, low);
        }
        for (LiveArc l : ARCS) {
            TrialNetwork.Arc a = l.arc;
            // Only the arc's first end point is tested against the distance.
            if (Math.hypot(a.x0() - cam.x, a.z0() - cam.z) > 200.0) {
                continue;
            }
            float t = (clock - l.start) + partial;
            FxArena.arc(b, a.x0(), a.y0(), a.z0(), a.x1(), a.y1(), a.z1(),
                    a.ticks(), a.width(), a.color(), t, low);
        }
        PoseStack pose = FxPass.begin(event);
        MultiBufferSource.BufferSource buffers = FxPass.buffers();
        // end runs in finally, so the model-view push from begin is popped even if flushing
        // throws.
        try {
            b.flush(pose, buffers);
        } finally {
            FxPass.end();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FX.clear();
        ARCS.clear();
        // Clearing the inbound arc queue as well keeps arcs from the old connection from appearing
        // after the next join.
        TrialNetwork.ARC_IN.clear();
    }
}
