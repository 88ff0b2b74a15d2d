/*
 * Draws the figures of a penance vision each frame. For each actor, draw picks a model (a cached
 * entity per kind that never ticks, or the live victim), gives it the next slot on the z cursor
 * and skips actors whose slot ends too near. body poses the entity for the draw, renders it
 * through a buffer source that tints every vertex, then restores its rotations. flames then lays
 * flame quads from PenanceVision.tongues with additive blending. The cache, failure flags, last
 * ticks, cursor and drawing flag are static, and the cursor keeps growing across draw calls until
 * fresh resets it.
 */
package com.melmelix.rider.judgement.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.MeshDraw;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the actors of a penance vision: a tinted entity model per actor (a cached stand-in,
 * or the live victim), placed one after another along the z axis, plus its flame tongues.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PenanceActors
{
    private PenanceActors() {}

    /** Flame sheet: four columns by eight rows of frames. */
    static final ResourceLocation FLAME =
        MelmeLixMod.id("textures/entity/rider/fx/flames.png");

    /**
     * Sizes the per-kind arrays; draw clamps actor.kind into 0 to 6.
     */
    private static final int KINDS = 7;
    private static final Entity[] STAND_IN = new Entity[KINDS];
    /**
     * Set once creating or rendering a kind throws. That kind is never created again and its body
     * is skipped, while its flames still draw. A level change does not clear it.
     */
    private static final boolean[] FAILED = new boolean[KINDS];
    private static final int[] LAST_TICK = new int[KINDS];
    private static Level standInLevel;

    /** Set while an actor is being rendered, so that its name tag is suppressed. */
    private static boolean drawing;

    /** Eight floats per tongue, filled by {@link PenanceVision#tongues}. */
    private static final float[] TONGUES = new float[128];

    /** Next free z position; each actor is placed past the end of the previous one. */
    private static float cursor;

    static void fresh()
    {
        // Puts the first actor's slot far out on negative z.
        cursor = -9400f;
    }

    private static Entity standIn(final int kind, final Level level)
    {
        if (standInLevel != level) { Arrays.fill(STAND_IN, null); standInLevel = level; }
        Entity e = STAND_IN[kind];
        if (e == null && !FAILED[kind])
        {
            try
            {
                // Kind 0 falls to the villager default. Kind 6 never reaches here from draw, which
                // maps it to 5 first.
                final EntityType<?> type = switch (kind)
                {
                    case 1 -> EntityType.COW;
                    case 2 -> EntityType.PIG;
                    case 3 -> EntityType.SHEEP;
                    case 4 -> EntityType.CHICKEN;
                    case 5 -> EntityType.ZOMBIE;
                    default -> EntityType.VILLAGER;
                };
                // A null result or any throwable leaves e null, which marks the kind failed so
                // creation is not retried.
                e = type.create(level);
                if (e instanceof Mob m) { m.setNoAi(true); m.setSilent(true); }
            }
            catch (final Throwable t) { e = null; }
            if (e == null) FAILED[kind] = true;
            STAND_IN[kind] = e;
        }
        return e;
    }

    static void draw(final Matrix4f pose, final PenanceVision.Actor actor, final Entity victim,
                     final float t, final boolean low, final boolean angelic)
    {
        final Minecraft mc = Minecraft.getInstance();
        // Skipped actors take no slot on the cursor.
        if (mc.level == null || actor.scale <= 0.5f) return;

        int kind = Mth.clamp(actor.kind, 0, KINDS - 1);
        final boolean real = kind == 6 && victim != null && !victim.isRemoved();
        if (kind == 6 && !real) kind = 5; // no live victim: a zombie stands in
        final Entity e = real ? victim : standIn(kind, mc.level);

        // Marching order: this actor's own size plus a gap past the previous one.
        final float reach = actor.scale
                * Math.max(actor.bh, Math.max(actor.bl, actor.bw)) * 0.75f + 4f;
        // reach is 0.75 of the largest body dimension times scale, plus 4. With scale 2 and a
        // largest dimension of 1.5, reach is 6.25; from a cursor of -9400 this gives z = -9393.75
        // and moves the cursor to -9383.5.
        final float z = cursor + reach;
        cursor = z + reach + 4f;
        // The cursor has already moved on, so a skipped actor still uses its slot. An actor whose
        // far edge passes -24 is not drawn.
        if (z + reach > -24f) return;

        final PoseStack ps = new PoseStack();
        ps.translate(actor.x, actor.y, z);
        // Together with the 180° turn about Z, this scale maps a point (x, y, z) to (-s·x, -s·y,
        // -s·z), applied after the pitch and roll.
        ps.scale(actor.scale, actor.scale, -actor.scale);
        ps.mulPose(Axis.ZP.rotationDegrees(180));
        ps.mulPose(Axis.XP.rotationDegrees(-actor.pitch));
        ps.mulPose(Axis.ZP.rotationDegrees(actor.roll));
        // Applied to points first, so the body's middle sits at the anchor and the pitch and roll
        // turn about it.
        ps.translate(0f, -actor.bh * 0.5f, 0f);

        // Copied before the outer pose is multiplied in, so flames get anchor-frame positions and
        // receive the outer pose separately.
        final Matrix4f local = new Matrix4f(ps.last().pose()); // anchor-local, for the flames
        // mulLocal makes the result pose × current, so the outer pose applies after the actor's
        // own transforms.
        ps.last().pose().mulLocal(pose); // bring the body into the world frame

        if (e != null && !FAILED[kind])
        {
            final float[] c = angelic
                ? ZarathosPalette.rgb(true, actor.r, actor.g, actor.b)
                : new float[]{ actor.r, actor.g, actor.b };
            if (angelic)
            {
                // Keep the brightest channel no brighter than the original colour's
                final float dark = Math.max(actor.r, Math.max(actor.g, actor.b));
                final float m = Math.max(c[0], Math.max(c[1], c[2]));
                // For example, with actor colour (0.4, 0.2, 0.1) and a palette maximum of 0.9, k =
                // 0.4 / 0.9 × 0.95 ≈ 0.42, so the brightest channel becomes 0.38. The 0.001 guard
                // avoids dividing by a near-zero maximum.
                final float k = m > 0.001f ? Math.min(1f, dark / m * 0.95f) : 1f;
                c[0] *= k; c[1] *= k; c[2] *= k;
            }
            body(mc, ps, e, actor, kind, real, t, c[0], c[1], c[2]);
        }

        // Runs even when the body was skipped because the entity is null or its kind has failed.
        flames(pose, local, actor, t, low, angelic);
    }

    private static void body(final Minecraft mc, final PoseStack ps, final Entity e,
                             final PenanceVision.Actor actor, final int kind, final boolean real,
                             final float t, final float r, final float g, final float b)
    {
        final LivingEntity le = e instanceof LivingEntity l ? l : null;
        // Saved so the finally block can put the entity back as it was.
        final float yRot = e.getYRot(), xRot = e.getXRot(), yRotO = e.yRotO, xRotO = e.xRotO;
        float body = 0f, bodyO = 0f, head = 0f, headO = 0f;

        final float facing = 180f + actor.yaw;
        final float partial;
        if (real)
        {
            partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        }
        else
        {
            partial = actor.age - (float) Math.floor(actor.age);
        }

        // Pose the entity for this draw; the original rotations are restored afterwards.
        if (le != null)
        {
            body = le.yBodyRot; bodyO = le.yBodyRotO; head = le.yHeadRot; headO = le.yHeadRotO;
            // Setting the old value equal to the new one makes the interpolated rotation equal
            // facing for any partial tick.
            le.yBodyRotO = le.yBodyRot = facing;
            le.yHeadRot = le.yHeadRotO = facing + actor.headYaw;
        }
        e.setYRot(facing + actor.headYaw); e.yRotO = facing + actor.headYaw;
        e.setXRot(actor.headPitch); e.xRotO = actor.headPitch;

        if (!real)
        {
            // Stand-ins are animated by hand, since they never tick in the world.
            final int tick = (int) Math.floor(t);
            e.tickCount = (int) Math.floor(actor.age);
            if (le != null)
            {
                // Clamped to 0 to 4, so a long gap or a backward jump in t gives a bounded number
                // of updates. A second actor of the same kind drawn in the same tick gets 0 steps.
                final int steps = Mth.clamp(tick - LAST_TICK[kind], 0, 4);
                for (int i = 0; i < steps; ++i)
                    le.walkAnimation.update(1.25f * actor.flail, 1f);
                // A hurt time of 6 out of a duration of 10 keeps the hurt tint on while pain is
                // above one half.
                le.hurtTime = actor.pain > 0.5f ? 6 : 0;
                le.hurtDuration = 10;
            }
            LAST_TICK[kind] = tick;
            if (e instanceof Villager v) v.setUnhappyCounter(40);
            if (e instanceof Mob m) m.setAggressive(true);
            if (e instanceof Chicken ch)
            {
                ch.oFlapSpeed = ch.flapSpeed = 1f;
                // oFlap trails flap by one step, so interpolation keeps the wings moving.
                ch.flap = actor.age * 1.3f; ch.oFlap = ch.flap - 1.3f;
            }
        }

        final MultiBufferSource.BufferSource src = mc.renderBuffers().bufferSource();
        // Every buffer is tinted; block-sheet geometry is discarded rather than left null.
        MultiBufferSource charred = type -> type == Sheets.cutoutBlockSheet()
            ? NONE
            : new Tint(src.getBuffer(type), r, g, b);

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        Lighting.setupForEntityInInventory();
        // While this is set, nameTag cancels name tags.
        drawing = true;
        try
        {
            final var renderer = mc.getEntityRenderDispatcher().getRenderer(e);
            // Passes yaw 0 because the rotation is already set on the entity; the light is fixed
            // at full brightness.
            renderer.render(e, 0f, partial, ps, charred, LightTexture.FULL_BRIGHT);
            // Flushed here so the tinted geometry is drawn under the inventory lighting set above.
            src.endBatch();
        }
        catch (final Throwable th)
        {
            // With the live victim, kind is 6, so every later live-victim body is skipped as well.
            FAILED[kind] = true;
            try
            {
                // Flushes whatever was buffered before the throw; a second failure is ignored.
                src.endBatch();
            }
            catch (final Throwable ignored)
            {
            }
        }
        finally
        {
            drawing = false;
            Lighting.setupFor3DItems();
            // Runs even after a failure, so the live victim keeps its world orientation.
            e.setYRot(yRot); e.yRotO = yRotO; e.setXRot(xRot); e.xRotO = xRotO;
            if (le != null)
            {
                le.yBodyRot = body; le.yBodyRotO = bodyO;
                le.yHeadRot = head; le.yHeadRotO = headO;
            }
        }
    }

    /**
     * The flame tongues: placed through the actor's local matrix and drawn as additive quads.
     */
    private static void flames(final Matrix4f m, final Matrix4f local, final PenanceVision.Actor actor,
                               final float t, final boolean low, final boolean angelic)
    {
        final Vector3f at = new Vector3f();
        // Each tongue uses eight floats: x, y, z offset, width, height, frame column, frame row
        // and brightness.
        final int n = PenanceVision.tongues(actor, t, low, TONGUES);
        if (n <= 0) return;

        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so solid geometry hides the tongues while the tongues
        // do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull(); // these are planes; they read from both sides
        RenderSystem.enableBlend();
        // Additive blending: overlapping tongues brighten one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, ZarathosTex.of(angelic, FLAME));

        final BufferBuilder buf = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        for (int i = 0; i < n; ++i)
        {
            final int o = i * 8;
            // Only the anchor point goes through local. The quad itself is built axis-aligned
            // around it in m's frame, so tongues do not tilt with the actor's pitch or roll.
            local.transformPosition(-TONGUES[o], TONGUES[o + 1], -TONGUES[o + 2], at);
            final float x = at.x, z = at.z;
            final float hw = TONGUES[o + 3] * 0.5f * actor.scale;
            final float h = TONGUES[o + 4] * actor.scale;
            // For example, column 2 and row 3 select u from 0.5 to 0.75 and v from 0.375 to 0.5.
            final float u0 = TONGUES[o + 5] * 0.25f, u1 = u0 + 0.25f;
            final float v0 = TONGUES[o + 6] / 8f, v1 = v0 + 0.125f;
            // Brightness is written into all three colour channels. Under additive blending it
            // scales each tongue's contribution.
            final float k = Mth.clamp(TONGUES[o + 7], 0f, 1f);

            // The quad runs from 0.12·h past the anchor to y0 − h in m's frame. The edge at y0
            // samples the frame's v1 edge.
            final float y0 = at.y + h * 0.12f;
            buf.addVertex(m, x - hw, y0,     z).setUv(u0, v1).setColor(k, k, k, 1f);
            buf.addVertex(m, x + hw, y0,     z).setUv(u1, v1).setColor(k, k, k, 1f);
            buf.addVertex(m, x + hw, y0 - h, z).setUv(u1, v0).setColor(k, k, k, 1f);
            buf.addVertex(m, x - hw, y0 - h, z).setUv(u0, v0).setColor(k, k, k, 1f);
        }
        MeshDraw.draw(buf);

        RenderSystem.defaultBlendFunc();
    }

    // ---------------------------------------------------------------- tinted emission

    /**
     * Passes every vertex through, with its colour scaled by a fixed tint.
     */
    private static final class Tint implements VertexConsumer
    {
        private final VertexConsumer in;
        private final float r, g, b;

        Tint(final VertexConsumer in, final float r, final float g, final float b)
        {
            this.in = in; this.r = r; this.g = g; this.b = b;
        }

        @Override public VertexConsumer addVertex(final float x, final float y, final float z)
        {
            in.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(final int red, final int green, final int blue,
                                          final int alpha)
        {
            // Integer channels are scaled and truncated, so 200 with a tint of 0.5 becomes 100.
            // Alpha passes through unchanged.
            in.setColor((int) (red * r), (int) (green * g), (int) (blue * b), alpha);
            return this;
        }

        @Override public VertexConsumer setUv(final float u, final float v)
        {
            in.setUv(u, v);
            return this;
        }

        @Override public VertexConsumer setUv1(final int u, final int v)
        {
            in.setUv1(u, v);
            return this;
        }

        @Override public VertexConsumer setUv2(final int u, final int v)
        {
            in.setUv2(u, v);
            return this;
        }

        @Override public VertexConsumer setNormal(final float x, final float y, final float z)
        {
            in.setNormal(x, y, z);
            return this;
        }
    }

    /** Discards every vertex. */
    private static final VertexConsumer NONE = new VertexConsumer()
    {
        // Used in place of the cutout block-sheet buffer, so that geometry is dropped.
        @Override public VertexConsumer addVertex(final float x, final float y, final float z) { return this; }
        @Override public VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) { return this; }
        @Override public VertexConsumer setUv(final float u, final float v) { return this; }
        @Override public VertexConsumer setUv1(final int u, final int v) { return this; }
        @Override public VertexConsumer setUv2(final int u, final int v) { return this; }
        @Override public VertexConsumer setNormal(final float x, final float y, final float z) { return this; }
    };

    // ---------------------------------------------------------------- isolation

    /** Hides name tags while an actor is being drawn. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nameTag(final RenderNameTagEvent event)
    {
        // Runs at HIGHEST priority and only acts while an actor is being drawn.
        if (drawing) event.setCanRender(TriState.FALSE);
    }
}
