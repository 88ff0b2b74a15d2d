package com.melmelix.ability.stone.reality.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.AetherFxEntity;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StoneColours;
import com.melmelix.client.StoneTextures;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Aether's FX, by entity kind: kind 0 is a Reality-coloured grip of tendrils
 * from the owner to the target, kind 2 the same grip in Soul colours, and any
 * other kind a crystal prison around the target.
 */
public class AetherFxRenderer extends EntityRenderer<AetherFxEntity> {

    private static final ResourceLocation CRYSTAL = MelmeLixMod.id("textures/entity/aether_crystal.png");
    private static final ResourceLocation DEEPSLATE = ResourceLocation.withDefaultNamespace("textures/block/deepslate.png");
    private static final float[] TENDRIL = {0.85f, 0.06f, 0.10f};
    private static final float[] CORE = {1.0f, 0.50f, 0.50f};

    /** The soul-grip's own tendril colour, orange instead of Reality's red. */
    private static final float[] SOUL_TENDRIL = {1.00f, 0.54f, 0.12f};

    public AetherFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(AetherFxEntity e, Frustum frustum, double x, double y, double z) {
        return frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(AetherFxEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        // Nothing is drawn into a shader pack's shadow pass.
        if (ShaderCompat.shadowPass()) return;
        if (e.kind() == 0) {
            // The colour arrays are cloned because StoneColours.shift is handed the array it
            // returns; without the clone a change it makes would land in the shared constant and
            // build up frame after frame.
            grip(e, partial, pose, buffer, StoneColours.shift(GemType.REALITY, TENDRIL.clone()),
                    StoneColours.shift(GemType.REALITY, CORE.clone()));
        } else if (e.kind() == 2) {
            // The soul grip pairs its orange tendrils with Reality's red tendril colour as the
            // inner core, in place of the pale core used by kind 0.
            grip(e, partial, pose, buffer, StoneColours.shift(GemType.SOUL, SOUL_TENDRIL.clone()),
                    StoneColours.shift(GemType.REALITY, TENDRIL.clone()));
        } else {
            crystal(e, partial, pose, buffer, light);
        }
    }

    /** Tendrils from the owner's hand to the target, plus a ring of ribbon around the target. */
    private static void grip(AetherFxEntity e, float partial, PoseStack pose, MultiBufferSource buffer, float[] c, float[] k) {
        Entity owner = e.owner(), target = e.target();
        if (owner == null || target == null) return;
        Vec3 base = e.getPosition(partial);
        Vec3 from = hand(owner, partial).subtract(base);
        Vec3 to = e.targetMiddle(partial).subtract(base);
        // Low-perf mode animates at half speed from whole ticks only, so the tendrils step once
        // per tick rather than moving smoothly between frames.
        float t = LowPerf.on() ? e.tickCount * 0.5f : e.tickCount + partial;
        int strands = LowPerf.on() ? 1 : 3;

        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        // Each strand writhes on its own phase offset.
        for (int i = 0; i < strands; i++) {
            // Strand i gets width 0.09 - 0.015*i (0.09, 0.075, 0.06 for three strands), so the
            // widths stay positive while strands is at most 6; the 6.3 phase step is about one
            // full turn (2π) apart.
            RibbonDraw.tendril(vc, pose.last().pose(), from, to,
                    0.09f - i * 0.015f, t + i * 6.3f, c[0], c[1], c[2], 0.80f);
            RibbonDraw.tendril(vc, pose.last().pose(), from, to, 0.03f, t + i * 6.3f, k[0], k[1], k[2], 0.7f);
        }
        if (!LowPerf.on()) {
            // A rotating, wavering ring of ribbon segments around the target.
            double r = target.getBbWidth() * 0.7 + 0.2;
            int links = 10;
            Vec3 prev = null;
            // The loop runs links + 1 times so the last point lands on the first angle again and
            // closes the ring; the first pass only seeds prev.
            for (int i = 0; i <= links; i++) {
                // Each point is spread 2π/10 apart, and the whole ring turns by 0.08 radians per
                // tick.
                double a = i * Mth.TWO_PI / links + t * 0.08;
                Vec3 p = to.add(Math.cos(a) * r, Math.sin(a * 2 + t * 0.2) * 0.15, Math.sin(a) * r);
                if (prev != null) {
                    RibbonDraw.ribbon(vc, pose.last().pose(), prev, p, 0.05f, c[0], c[1], c[2], 0.75f);
                }
                prev = p;
            }
        }
    }

    /** Where the grip starts. In first person it follows the camera eye, offset to the
     *  right and down; everyone else gets a point at chest height in front of the body. */
    private static Vec3 hand(Entity owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // The first-person branch is only taken for the camera's own entity; other players, or
        // third person, use the body-based point below.
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            float yaw = owner.getViewYRot(partial) * Mth.DEG_TO_RAD;
            // For yaw θ in radians, (-cos θ, 0, -sin θ) is the horizontal right vector and (-sin
            // θ, 0, cos θ) the forward vector in Minecraft's axes.
            Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            return owner.getEyePosition(partial)
                    .add(owner.getViewVector(partial).scale(0.8))
                    .add(right.scale(0.35))
                    .add(0, -0.3, 0);
        }
        // Body-yaw basis for living entities, since the head turns independently of the torso.
        float yaw = (owner instanceof LivingEntity le
                ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : owner.getViewYRot(partial)) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return owner.getPosition(partial).add(0, owner.getBbHeight() * 0.68, 0)
                .add(right.scale(0.38)).add(forward.scale(0.45)); // chest height, poking out front
    }

    /**
     * The crystal cage: glowing shards around the target on a stone plate. Once the
     * burst starts the shards fly outward, shrink and fade.
     */
    private static void crystal(AetherFxEntity e, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        Entity target = e.target();
        int burst = e.burstAge();
        float w = target != null ? target.getBbWidth() : 0.6f;
        float h = target != null ? target.getBbHeight() : 1.8f;
        // The burst lasts 12 ticks: fly goes from 0 to 1, so at burst age 6 the shards are halfway
        // out and drawn at half alpha.
        float fly = burst < 0 ? 0 : (burst + partial) / 12f;
        // Nothing is drawn once fly reaches 1, which also keeps alpha and the shrink factor (1 -
        // 0.6*fly) from going below 0 and 0.4.
        if (fly >= 1f) return; // the shards have all left
        boolean low = LowPerf.on();
        // The cage grows in over 6 ticks but never starts below 15% of full size.
        float grow = Mth.clamp((e.tickCount + partial) / 6f, 0.15f, 1f);
        float pulse = low ? 1.0f : 0.85f + 0.15f * Mth.sin((e.tickCount + partial) * 0.2f);
        float alpha = 1f - fly;

        pose.pushPose();
        // Once the burst starts, the cage stops following the target and scatters from the
        // entity's own position.
        if (target != null && burst < 0) {
            // Follow the target until the burst.
            Vec3 off = target.getPosition(partial).subtract(e.getPosition(partial));
            pose.translate(off.x, off.y, off.z);
        }

        // The seed depends only on the entity id, so every frame rebuilds the same shard layout;
        // the four draws per shard must stay in the same order or the layout changes.
        RandomSource r = RandomSource.create(e.getId() * 341873128712L);
        // Per shard: {x, yBase, z, size}, seeded by entity id and scaled by the target's width.
        // The burst's outward and upward drift is added after the grow scale.
        int shards = low ? 3 : 9;
        float[][] boxes = new float[shards][];
        for (int i = 0; i < shards; i++) {
            float s = w * (0.45f + r.nextFloat() * 0.35f) * grow;
            float x = (r.nextFloat() - 0.5f) * w * 0.9f;
            float z = (r.nextFloat() - 0.5f) * w * 0.9f;
            float y = r.nextFloat() * h * 0.85f * grow;
            // The shard flies along the line from a point 0.4 of the target's height up through
            // its base; the 0.01 added to the length avoids a divide by zero for a shard sitting
            // right on that point.
            float dx = x, dy = y - h * 0.4f, dz = z; // outward from the centre
            float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz) + 0.01f;
            float out = fly * 2.5f;
            boxes[i] = new float[]{x + dx / dl * out, y + dy / dl * out + fly * 0.6f, z + dz / dl * out,
                    s * (1f - 0.6f * fly)}; // ...and they shrink as they fly away
        }

        if (burst < 0) {
            // The floor seal — a low plate of stone the cage stands on.
            VertexConsumer rock = buffer.getBuffer(RenderType.entityCutoutNoCull(DEEPSLATE));
            float[] dark = {0.35f, 0.25f, 0.28f, 1f};
            float rw = w * 0.6f + 0.1f;
            FxDraw.box(rock, pose.last(), -rw, 0, -rw, rw, 0.25f * grow, rw, dark, light, OverlayTexture.NO_OVERLAY);
        }

        // All shards share one translucent emissive buffer.
        VertexConsumer glass = buffer.getBuffer(RenderType.entityTranslucentEmissive(StoneTextures.of(GemType.REALITY, CRYSTAL)));
        float[] lit = {pulse, pulse * 0.92f, pulse * 0.92f, 0.85f * alpha};
        for (float[] b : boxes) {
            float s = b[3] / 2f;
            // Each shard is a cube of side b[3] centred on x and z, standing on b[1].
            FxDraw.box(glass, pose.last(), b[0] - s, b[1], b[2] - s, b[0] + s, b[1] + b[3], b[2] + s, lit, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }

        if (burst < 0) {
            // A faint shell just outside the target's box.
            float sw = w / 2f + 0.12f;
            float[] shell = {pulse, pulse, pulse, 0.45f};
            FxDraw.box(glass, pose.last(), -sw, 0, -sw, sw, (h + 0.15f) * grow, sw, shell, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(AetherFxEntity entity) {
        return CRYSTAL;
    }
}
