/*
 * Runs the client side of the atomize effect. `start` records an entity's position, facing, target
 * and a seeded set of motes under its id in a shared map. Each frame, the render handlers check
 * that map and cancel the entity's model, and the local player's hand, once `AtomizeMotes.whole`
 * falls below `HIDE`. At `AFTER_ENTITIES` the stage handler requests LateGlow's late sub-pass. In
 * that pass, `draw` batches every effect's sprites and drops effects whose age has passed their
 * end.
 */
package com.melmelix.bureau.loom.client;

import com.melmelix.bureau.loom.AtomizeMotes;
import com.melmelix.bureau.loom.LoomAtomize;
import com.melmelix.client.GlitchOverlay;
import com.melmelix.client.LateGlow;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client atomize FX: once the body has dissolved far enough its own rendering is hidden, and its
 * glowing motes are drawn drifting from where it stood toward the target position.
 */
public final class AtomizeFx {

    /** Below this share of the body still whole, the entity stops rendering. */
    static final float HIDE = 0.4F;
    /** Alpha factor of the wide halo sprite drawn behind each mote. */
    static final float HALO = 0.2F;
    /** Motes per atomized body. */
    static final int MOTES = 520;

    private AtomizeFx() {}

    private record Effect(int entityId, long start, Vec3 at, float yaw, Vec3 target,
                          int ticks, AtomizeMotes.Mote[] motes) {}

    /**
     * Keyed by entity id, so a second payload for the same entity replaces the running effect and
     * restarts its clock.
     */
    private static final Map<Integer, Effect> ACTIVE = new HashMap<>();
    /**
     * Output buffer for `AtomizeMotes.frame`, eight floats per mote: offset x, y, z, colour r, g,
     * b, alpha and sprite half-size, as read in `draw`. It grows on demand, never shrinks, and is
     * shared by all effects in turn.
     */
    private static float[] scratch = new float[520 * 8];

    static void start(LoomAtomize.Payload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(p.entityId());
        if (e == null) return;
        // Living entities use their body rotation, so the motes line up with the rendered body
        // rather than the head.
        float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
        // The seed mixes id and game time, so the same entity atomized at different ticks gets
        // different motes; id 7 at time 1000 gives 7*31+1000 = 1217.
        AtomizeMotes.Mote[] motes = AtomizeMotes.body(
                p.entityId() * 31L + mc.level.getGameTime(), e.getBbHeight(), 520, p.ticks());
        ACTIVE.put(p.entityId(), new Effect(p.entityId(), mc.level.getGameTime(),
                e.position(), yaw, new Vec3(p.tx(), p.ty(), p.tz()), p.ticks(), motes));
        // The overlay flashes only when the local player is the one atomizing.
        if (e == mc.player) GlitchOverlay.flash(0xFFE2A0, 12);
    }

    private static float age(Minecraft mc, Effect fx) {
        // Adds the partial tick so motion stays smooth between ticks; an effect started at tick
        // 100, seen at tick 105 with partial 0.25, is 5.25 ticks old.
        return mc.level.getGameTime() - fx.start()
                + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** Should this entity's own rendering be suppressed? */
    static boolean gone(int entityId) {
        Effect fx = ACTIVE.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        // With no effect or no level this is false, and rendering is left alone.
        return fx != null && mc.level != null
                && AtomizeMotes.whole(fx.motes(), age(mc, fx)) < HIDE;
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Routes received payloads to `start`; `Events` goes on the game bus because `Setup`
            // itself listens on the mod bus.
            LoomAtomize.client = AtomizeFx::start;
            NeoForge.EVENT_BUS.register(Events.class);
        }
    }

    public static final class Events {
        private Events() {}

        /** Hides the atomizing entity's model once its body has dissolved. */
        @SubscribeEvent
        public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
            // The `isEmpty` check skips the map lookup for every rendered entity when nothing is
            // atomizing.
            if (!ACTIVE.isEmpty() && gone(event.getEntity().getId())) event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onHand(RenderHandEvent event) {
            Minecraft mc = Minecraft.getInstance();
            if (!ACTIVE.isEmpty() && mc.player != null && gone(mc.player.getId())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            Minecraft mc = Minecraft.getInstance();
            // nothing is drawn during a shader pack's shadow pass
            if (ACTIVE.isEmpty() || mc.level == null || ShaderCompat.shadowPass()) {
                // Leaving the level drops stale effects, so their ids cannot match entities in the
                // next world.
                if (mc.level == null) ACTIVE.clear();
                return;
            }
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                // motes are additive and never occlude, so they draw in the late sub-pass
                LateGlow.request();
                return;
            }
            if (event.getStage() != LateGlow.stage()) return;
            // Flushes buffered geometry so it is drawn before the glow state changes.
            mc.renderBuffers().bufferSource().endBatch();
            // `end` gets `begin`'s result so it undoes only what was set up, and the `finally`
            // runs even when drawing throws.
            boolean bound = LateGlow.begin();
            try {
                draw(event, mc);
            } catch (RuntimeException | LinkageError ex) {
                // The failure is reported through LateGlow rather than propagated out of the
                // render event.
                LateGlow.drawFailed("the Loom's atomizing", ex);
                return;
            } finally {
                LateGlow.end(bound);
            }
        }
    }

    /**
     * Draws every active effect's motes as camera-facing additive sprites under the late
     * sub-pass pose, dropping effects that have ended.
     */
    private static void draw(RenderLevelStageEvent event, Minecraft mc) {
        Vec3 cam = event.getCamera().getPosition();
        Vector3f left = event.getCamera().getLeftVector();
        Vector3f up = event.getCamera().getUpVector();
        // Vertices are transformed by the late sub-pass pose, not the event's own pose stack.
        Matrix4f m = LateGlow.basePose(event).last().pose();

        // additive glow, no depth writes
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds colour scaled by alpha, so overlapping motes brighten and draw order
        // does not matter.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // With depth writes off, motes cannot hide one another or later geometry.
        RenderSystem.depthMask(false);
        // Culling is off so each quad shows whatever its winding.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, LoomClient.GLOW);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        Iterator<Effect> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Effect fx = it.next();
            float t = age(mc, fx);
            // A negative age, for example after the game clock goes backwards, also ends the
            // effect.
            if (t > AtomizeMotes.end(fx.ticks()) || t < 0f) { it.remove(); continue; }
            Vec3 o = fx.at();
            Vec3 to = fx.target().subtract(o);
            if (scratch.length < fx.motes().length * 8) scratch = new float[fx.motes().length * 8];
            // `n` is how many motes were written this frame and can be fewer than the array holds.
            int n = AtomizeMotes.frame(fx.motes(), fx.yaw(), to.x, to.y, to.z, t, scratch);
            // The origin is made camera-relative in doubles before narrowing, keeping float
            // precision at large world coordinates.
            float ox = (float) (o.x - cam.x);
            float oy = (float) (o.y - cam.y);
            float oz = (float) (o.z - cam.z);
            for (int i = 0; i < n; i++) {
                int k = i * 8;
                float x = ox + scratch[k], y = oy + scratch[k + 1], z = oz + scratch[k + 2];
                float r = scratch[k + 3], g = scratch[k + 4], blue = scratch[k + 5];
                float a = scratch[k + 6], h = scratch[k + 7];
                // The halo is drawn first at 3.2 times the core's size and a fifth of its alpha.
                sprite(b, m, x, y, z, h * 3.2f, left, up, r, g, blue, a * 0.2f); // halo
                sprite(b, m, x, y, z, h, left, up, r, g, blue, a);               // core
            }
        }
        // All effects go out in one batched draw.
        MeshDraw.draw(b);

        // Restores the default cull, depth-write and blend state for later rendering.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void sprite(BufferBuilder b, Matrix4f m, float x, float y, float z, float h,
                               Vector3f left, Vector3f up, float r, float g, float blue, float a) {
        // Each corner sits h along the camera's left and up axes, so the quad is 2h square and
        // always faces the camera.
        float lx = left.x() * h, ly = left.y() * h, lz = left.z() * h;
        float ux = up.x() * h, uy = up.y() * h, uz = up.z() * h;
        b.addVertex(m, x + lx - ux, y + ly - uy, z + lz - uz).setUv(0f, 0f).setColor(r, g, blue, a);
        b.addVertex(m, x - lx - ux, y - ly - uy, z - lz - uz).setUv(1f, 0f).setColor(r, g, blue, a);
        b.addVertex(m, x - lx + ux, y - ly + uy, z - lz + uz).setUv(1f, 1f).setColor(r, g, blue, a);
        b.addVertex(m, x + lx + ux, y + ly + uy, z + lz + uz).setUv(0f, 1f).setColor(r, g, blue, a);
    }
}
