/*
 * Each client tick records the recent positions of nearby living entities standing in the Still
 * Hour region into per-entity ring buffers keyed by entity id, and clears them all whenever the
 * game is paused, outside the realm or in low-performance mode. After each living entity is drawn,
 * the handler reads positions from a few ticks back, turns them into offsets from the entity's
 * interpolated position, and queues them with a copy of the current pose. At the AFTER_ENTITIES
 * stage the queue is drained, and each echo is drawn by calling the entity's own renderer again
 * through a wrapping buffer source that recolours the vertices and makes them translucent. The
 * drawing flag stops those repeat renders from queuing echoes of their own, and any failure
 * switches the feature off.
 */
package com.melmelix.quantum.realm.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.QuantumRealm;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Living entities inside the Still Hour region leave a fading trail of echoes: copies re-drawn
 * through their own renderer at lagged positions, tinted and translucent. Trails are only kept
 * while the game runs unpaused and low-performance mode is off.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumEcho {
    private QuantumEcho() {
    }

    /**
     * The ring holds 26 samples, one per tick. The largest lag of 24 needs 25 filled slots: the
     * newest sample plus 24 older ones.
     */
    private static final int LEN = 26;
    /**
     * Lags are counted in ticks behind the newest sample. Index i also selects ALPHA[i], so the
     * two arrays must stay the same length.
     */
    private static final int[] LAGS = {8, 16, 24};

    /**
     * A ring buffer of positions. head is the next slot to write, count is the number of filled
     * slots capped at LEN, and lastTick is the player tick of the last sample, used for expiry.
     */
    private static final class Trail {
        final double[] xs = new double[LEN];
        final double[] ys = new double[LEN];
        final double[] zs = new double[LEN];
        int head;
        int count;
        int lastTick;
    }

    private static final Map<Integer, Trail> TRAILS = new HashMap<>();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !QuantumRealm.isLevel(mc.level)
            || mc.isPaused() || com.melmelix.client.LowPerf.on()) {
            if (!TRAILS.isEmpty()) {
                TRAILS.clear();
            }
            return;
        }
        int tick = mc.player.tickCount;
        // The range check compares squared distance against 48 squared, so no square root is
        // taken.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity) || e.distanceToSqr(mc.player) > 48 * 48) {
                continue;
            }
            if (com.melmelix.quantum.realm.QuantumRegions.at(e.getX(), e.getZ())
                != com.melmelix.quantum.realm.QuantumRegion.STILL_HOUR) {
                continue;
            }
            Trail t = TRAILS.computeIfAbsent(e.getId(), k -> new Trail());
            t.xs[t.head] = e.getX();
            t.ys[t.head] = e.getY();
            t.zs[t.head] = e.getZ();
            // Wraps the write slot, so once the ring is full each new sample overwrites the
            // oldest.
            t.head = (t.head + 1) % LEN;
            t.count = Math.min(LEN, t.count + 1);
            t.lastTick = tick;
        }
        // A trail not sampled for more than 2 ticks is dropped. For example, one last written at
        // tick 100 is kept through tick 102 and removed at tick 103.
        TRAILS.values().removeIf(t -> tick - t.lastTick > 2);
    }

    /**
     * Peak opacity for each lag, so older echoes are fainter.
     */
    private static final float[] ALPHA = {0.34f, 0.22f, 0.12f};

    /**
     * Texture used for every non-body layer of a ghost.
     */
    private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

    /**
     * True while queued ghosts are being rendered, so the render events they fire are ignored
     * here.
     */
    private static boolean drawing;
    /**
     * Set by the first failed ghost draw; once set, no code here clears it.
     */
    private static boolean broken;

    // Ghosts are recorded after each living entity renders and drawn later in the AFTER_ENTITIES
    // stage, each translated by its lag offset from a copy of the entity's pose.
    private record Pending(LivingEntityRenderer renderer, LivingEntity entity, float yaw,
                           float partial, Matrix4f pose, Matrix3f normal,
                           ResourceLocation skin, float[] offs, int n) {}

    /**
     * The queue for one frame, filled by onRenderPost and drained by onRenderStage.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        if (drawing || broken || ShaderCompat.shadowPass()) {
            return;
        }
        LivingEntity e = event.getEntity();
        Trail t = TRAILS.get(e.getId());
        // With fewer than 9 samples even the shortest lag has no entry yet.
        if (t == null || t.count < LAGS[0] + 1) {
            return;
        }
        // Lagged positions too close to the live entity are skipped; the rest fade in over half a
        // block past that clearance.
        float partial = event.getPartialTick();
        LivingEntityRenderer renderer = event.getRenderer();
        ResourceLocation skin;
        try {
            // If the renderer throws, skin stays null and every layer of the ghost is drawn in
            // white.
            skin = renderer.getTextureLocation(e);
        } catch (RuntimeException ex) {
            skin = null;
        }
        // Interpolated with the same partial tick as this frame's draw, so offsets are measured
        // from where the entity appears on screen.
        double nx = net.minecraft.util.Mth.lerp(partial, e.xo, e.getX());
        double ny = net.minecraft.util.Mth.lerp(partial, e.yo, e.getY());
        double nz = net.minecraft.util.Mth.lerp(partial, e.zo, e.getZ());
        float yaw = net.minecraft.util.Mth.rotLerp(partial, e.yRotO, e.getYRot());
        float[] offs = new float[LAGS.length * 4];
        int n = 0;
        for (int i = 0; i < LAGS.length && t.count > LAGS[i]; i++) {
            // Adding LEN * 2 keeps the value positive before the modulo. With head 5 and lag 8, (5
            // - 1 - 8 + 52) % 26 = 22, the sample 8 ticks before the newest.
            int idx = (t.head - 1 - LAGS[i] + LEN * 2) % LEN;
            double ox = t.xs[idx] - nx;
            double oy = t.ys[idx] - ny;
            double oz = t.zs[idx] - nz;
            // Example: a width of 0.6 gives 0.36, so the clearance is raised to 0.45.
            double clear = Math.max(0.45, e.getBbWidth() * 0.6);
            double off = Math.sqrt(ox * ox + oy * oy + oz * oz);
            if (off < clear) {
                continue; // the live figure already stands here
            }
            offs[n * 4] = (float) ox;
            offs[n * 4 + 1] = (float) oy;
            offs[n * 4 + 2] = (float) oz;
            // With a clearance of 0.45 and an offset of 0.7, the fade is (0.25 / 0.5) = 0.5,
            // giving an alpha of 0.34 * 0.5 = 0.17 for the first lag. Offsets 0.5 past the
            // clearance or more get the full ALPHA.
            offs[n * 4 + 3] = ALPHA[i] * (float) Math.min(1.0, (off - clear) / 0.5);
            n++;
        }
        // At most 64 entities get echoes per frame.
        if (n == 0 || PENDING.size() >= 64) {
            return;
        }
        // The matrices are copied because the pose stack keeps changing after this event returns.
        PENDING.add(new Pending(renderer, e, yaw, partial,
            new Matrix4f(event.getPoseStack().last().pose()),
            new Matrix3f(event.getPoseStack().last().normal()), skin, offs, n));
    }

    @SubscribeEvent
    public static void onRenderStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES
            || PENDING.isEmpty()) {
            return;
        }
        // The queue is copied and emptied before the other checks, so skipped entries never carry
        // over to the next frame.
        List<Pending> list = new ArrayList<>(PENDING);
        PENDING.clear();
        if (broken || ShaderCompat.shadowPass()) {
            return;
        }
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
            Minecraft.getInstance().renderBuffers().bufferSource();
        drawing = true;
        try {
            for (Pending p : list) {
                if (p.entity().isRemoved()) {
                    continue;
                }
                // A fresh stack seeded with the saved pose reproduces the transform the entity was
                // drawn with.
                com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
                pose.last().pose().set(p.pose());
                pose.last().normal().set(p.normal());
                for (int i = 0; i < p.n(); i++) {
                    float[] o = p.offs();
                    pose.pushPose();
                    pose.translate(o[i * 4], o[i * 4 + 1], o[i * 4 + 2]);
                    // Routing through Ghost means every layer the renderer asks for is filtered
                    // and recoloured.
                    p.renderer().render(p.entity(), p.yaw(), p.partial(), pose,
                        new Ghost(buffers, p.skin(), o[i * 4 + 3]), 15728880);
                    pose.popPose();
                }
            }
        } catch (RuntimeException ex) {
            broken = true;
            LogUtils.getLogger().warn("Quantum Realm: an echo's draw failed; echoes switched off", ex);
        } finally {
            drawing = false;
            // Runs even after a failure, so vertices already written are flushed instead of
            // lingering in the shared buffers.
            buffers.endBatch();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping all state on logout keeps entity ids from one world from matching trails or
        // queued draws in the next.
        TRAILS.clear();
        PENDING.clear();
    }

    /**
     * A ghost's translucent buffer. Layers not using the entity vertex format are discarded;
     * layers drawn with the body's own texture keep it, and any other layer is drawn in plain
     * white.
     */
    record Ghost(net.minecraft.client.renderer.MultiBufferSource inner, ResourceLocation skin, float alpha)
        implements net.minecraft.client.renderer.MultiBufferSource {
        /**
         * Every kept layer is redirected into a translucent entity layer, so even solid or cutout
         * parts blend.
         */
        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(net.minecraft.client.renderer.RenderType type) {
            if (type.format() != com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY) {
                return Nothing.INSTANCE;
            }
            // These checks compare by identity, which relies on the RenderType factories returning
            // the same cached instance for a given texture.
            boolean body = skin != null && (type == RenderType.entityCutoutNoCull(skin)
                || type == RenderType.entityCutout(skin) || type == RenderType.entitySolid(skin)
                || type == RenderType.entityTranslucent(skin) || type == RenderType.entityCutoutNoCullZOffset(skin)
                || type == RenderType.itemEntityTranslucentCull(skin)
                || type == RenderType.entityTranslucentCull(skin));
            // Body layers take the full echo alpha; any other layer is drawn at a fraction of it.
            return new Tint(inner.getBuffer(RenderType.entityTranslucent(body ? skin : WHITE)), body ? alpha : alpha * 0.4f, !body);
        }
    }

    /** Swallows every vertex of a layer that isn't ghosted. */
    private enum Nothing implements com.mojang.blaze3d.vertex.VertexConsumer {
        INSTANCE;

        /**
         * Each method returns this, so a chained vertex call keeps landing here and writes
         * nothing.
         */
        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /**
     * Re-tints the model's own vertex colour toward the echo hue at the resolved fade, drops
     * the overlay and draws at full brightness.
     */
    private record Tint(com.mojang.blaze3d.vertex.VertexConsumer buffer, float alpha, boolean plain)
        implements com.mojang.blaze3d.vertex.VertexConsumer {

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            buffer.addVertex(x, y, z);
            return this;
        }

        /**
         * Example for a red vertex (255, 0, 0) with alpha 255 on a body layer at 0.34: lum is 85,
         * giving colour (110, 48, 96) and alpha 86.
         */
        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            if (plain) {
                buffer.setColor(200, 220, 255, (int) (a * alpha)); // an overlay: a faint shell, not a figure
            } else {
                int lum = (r + g + b) / 3;
                buffer.setColor(((lum * 2 + r) / 3) * 200 / 255, ((lum * 2 + g) / 3) * 220 / 255,
                    Math.min(255, ((lum * 2 + b) / 3) + 40), (int) (a * alpha));
            }
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            buffer.setUv(u, v);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            // The incoming values are ignored, and a fixed value is written in their place.
            buffer.setUv1(0, 10);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            // Ignores the entity's light and writes a fixed value, so echoes look the same in any
            // light.
            buffer.setUv2(240, 240);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            buffer.setNormal(x, y, z);
            return this;
        }
    }
}
