package com.melmelix.client;

import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.asgard.OdinsWrath;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Asgardian NPCs on the player model, together with Odin's cape,
 * the floating hammer while enchanting and the lightning of Odin's wrath.
 */
public class AsgardianRenderer extends HumanoidMobRenderer<AsgardianEntity, PlayerModel<AsgardianEntity>> {

    private final ItemRenderer items;

    public AsgardianRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        this.items = ctx.getItemRenderer();
        // Worn armour, like any mob that wears it.
        this.addLayer(new net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer<>(
            this, new net.minecraft.client.model.HumanoidModel<>(ctx.bakeLayer(
                net.minecraft.client.model.geom.ModelLayers.PLAYER_INNER_ARMOR)),
            new net.minecraft.client.model.HumanoidModel<>(ctx.bakeLayer(
                net.minecraft.client.model.geom.ModelLayers.PLAYER_OUTER_ARMOR)),
            ctx.getModelManager()));
        this.addLayer(new EinherjarGearLayer(this));
    }

    @Override
    public boolean shouldRender(AsgardianEntity asgardian, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // The hammer and the wrath reach beyond the hitbox, so they are never culled.
        return asgardian.enchanting() || asgardian.wrathT() >= 0
            || super.shouldRender(asgardian, frustum, camX, camY, camZ);
    }

    @Override
    public void render(AsgardianEntity entity, float yaw, float partial,
                       com.mojang.blaze3d.vertex.PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        super.render(entity, yaw, partial, pose, buffer, light);
        // Seated: the long cape with its train.
        if (entity.seated() && !entity.isInvisible()) {
            odinCape(entity, partial, pose, buffer, light);
        } else if (entity.kind() == com.melmelix.world.asgard.AsgardianEntity.Kind.ODIN && !entity.isInvisible()) {
            // Odin off his seat: a single panel hanging from the shoulders.
            odinCapeHanging(entity, partial, pose, buffer, light);
        }
        if (entity.enchanting()) {
            hammer(entity, partial, pose, buffer, light);
        }
        // The wrath lightning, drawn through the glow pass and skipped in shadow passes.
        if (entity.wrathT() >= 0 && !com.melmelix.client.ShaderCompat.shadowPass()) {
            com.melmelix.client.LateGlow.energy(pose, buffer,
                net.minecraft.client.renderer.RenderType.lightning(),
                (pos, verts) -> wrathBolts(entity, partial, pos, verts));
        }
    }

    /** Core and outer colours of each rainbow strand. */
    private static final float[][][] BIFROST = {
        {{1f, .75f, .75f, .95f}, {1f, .15f, .20f, .4f}},    // red
        {{1f, .88f, .70f, .95f}, {1f, .50f, .10f, .4f}},    // orange
        {{1f, 1f, .75f, .95f}, {1f, .90f, .15f, .4f}},      // yellow
        {{.80f, 1f, .80f, .95f}, {.20f, 1f, .35f, .4f}},    // green
        {{.75f, .90f, 1f, .95f}, {.20f, .50f, 1f, .4f}},    // blue
        {{.92f, .80f, 1f, .95f}, {.65f, .25f, 1f, .4f}}     // violet
    };

    /**
     * Lightning rising from both raised fists, then, from tick 32, nine strikes
     * onto the target, the last one in every colour at once.
     */
    private static void wrathBolts(AsgardianEntity e, float partial,
                                   org.joml.Matrix4f m, VertexConsumer v) {
        float t = OdinsWrath.time(e, partial);
        float up = OdinsWrath.arms(t);
        int dur = 72;   // holds, then a short fadeout
        // Bolts start at tick 24; fist bolts run to tick 72 and strikes still fading may run past
        // it, but nothing is drawn after tick 78.
        if (t < 24 || t > dur + 6) return;
        Vec3 pos = e.getPosition(partial);
        float body = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(body), 0, -Mth.sin(body));
        Vec3 fore = new Vec3(-Mth.sin(body), 0, Mth.cos(body));
        Vec3[] hands = {
            right.scale(0.55).add(fore.scale(0.10)).add(0, 1.55 + 0.75 * up, 0),   // right fist
            right.scale(-0.55).add(fore.scale(0.10)).add(0, 1.55 + 0.75 * up, 0)   // left fist
        };
        // A negative id means no target; the target may also be unloaded client-side, in which
        // case only the fist bolts are drawn.
        var target = e.wrathTargetId() < 0 ? null : e.level().getEntity(e.wrathTargetId());
        Vec3 tp = target == null ? null
            : target.getPosition(partial).add(0, target.getBbHeight() * 0.55, 0).subtract(pos);
        // Rolls change every two ticks: ticks 24 and 25 share phase 12, so the jag holds still for
        // two frames instead of flickering each frame.
        int phase = (int) (t / 2);
        // One short bolt upward from each fist, re-rolled every two ticks.
        if (t <= dur)
        for (int f = 0; f < 2; f++) {
            net.minecraft.util.RandomSource rng =
                net.minecraft.util.RandomSource.create(e.getId() * 31L + phase * 17L + f);
            // Fist 1 is offset by three colours, so with six strands the two fists always show
            // opposite colours, e.g. phase 12 gives red and yellow... with f*3, phase 12 gives red
            // (0) and green (3).
            float[][] rb = BIFROST[(phase + f * 3) % BIFROST.length];
            Vec3 sky = hands[f].add(rng.nextGaussian() * 0.8, 2.5 + rng.nextFloat() * 3.0,
                rng.nextGaussian() * 0.8);
            LightningDraw.bolt(m, v, jag(rng, hands[f], sky, 0.3f), 0.04f, up, rb[0], rb[1]);
        }
        if (tp == null) return;
        // Nine strikes, one every five ticks; each fades over its lifetime.
        int seg = 5;
        for (int k = 0; k < 9; k++) {
            // Strikes start at ticks 32, 37, ... 72; the ninth lasts 7 ticks, ending at 79, so the
            // fade window above is cut off at 78.
            float k0 = 32 + k * seg;
            boolean last = k == 8;
            float life = last ? 7 : 4;
            // Only strikes alive at this time are drawn, so at most two overlap; fade runs from 1
            // at the start down toward 0.
            if (t < k0 || t >= k0 + life) continue;
            float fade = 1 - (t - k0) / life;
            int n = last ? BIFROST.length : 1;   // the final strike uses every colour
            for (int b = 0; b < n; b++) {
                net.minecraft.util.RandomSource rng = net.minecraft.util.RandomSource.create(
                    e.getId() * 977L + k * 131L + b * 7L + (int) ((t - k0) / 2) * 3L);
                float[][] rb = BIFROST[(k + b) % BIFROST.length];
                // from high in the sky down onto the target
                Vec3 sky2 = tp.add(rng.nextGaussian() * (last ? 3.0 : 1.5),
                    22.0 + rng.nextFloat() * 6.0, rng.nextGaussian() * (last ? 3.0 : 1.5));
                LightningDraw.bolt(m, v, jag(rng, sky2, tp, 1.2f),
                    last ? 0.16f : 0.12f, fade, rb[0], rb[1]);
                // and from one of the fists to the target
                Vec3 from = hands[(k + b) % 2];
                LightningDraw.bolt(m, v, jag(rng, from, tp, 0.45f), 0.06f, fade, rb[0], rb[1]);
            }
        }
    }

    /** A jagged polyline from a to b, displaced most in the middle. */
    private static java.util.List<org.joml.Vector3f> jag(net.minecraft.util.RandomSource rng,
                                                        Vec3 a, Vec3 b, float spread) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // About one segment per 0.7 blocks and never fewer than four; a 22-block strike gets 31
        // segments.
        int segs = Math.max(4, (int) (len / 0.7));
        // The length floor keeps a zero-length bolt from dividing by zero.
        Vec3 axis = d.scale(1 / Math.max(len, 1e-4));
        // Picks a helper axis not parallel to the bolt so the cross product never degenerates;
        // vertical bolts use X.
        Vec3 u = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 w = axis.cross(u).normalize();
        java.util.List<org.joml.Vector3f> pts = new java.util.ArrayList<>();
        for (int i = 0; i <= segs; i++) {
            double tt = i / (double) segs;
            Vec3 p = a.add(d.scale(tt));
            // The two endpoints stay exactly on a and b; the sine envelope makes middle points
            // jitter most.
            if (i > 0 && i < segs) {
                double f = spread * Math.sin(Math.PI * tt);
                p = p.add(u.scale(rng.nextGaussian() * f)).add(w.scale(rng.nextGaussian() * f));
            }
            pts.add(new org.joml.Vector3f((float) p.x, (float) p.y, (float) p.z));
        }
        return pts;
    }

    /** Profile ({y, z}) of the cape hanging from Odin's shoulders while he stands. */
    private static final float[][] ODIN_HANG = {
        {0.4f, 3.0f}, {6.0f, 3.3f}, {12.0f, 3.8f}, {18.0f, 4.5f}, {23.6f, 5.4f}};

    private void odinCapeHanging(AsgardianEntity e, float partial,
                                 com.mojang.blaze3d.vertex.PoseStack pose,
                                 net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        pose.pushPose();
        float body = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        // Same body turn and flip as the living-entity renderer, so cape coordinates are in model
        // pixels matching the body.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - body));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.scale(1.1F, 1.1F, 1.1F);
        // Moves the origin up to the model's neck after the flip; must match the model transform
        // or the cape floats off the shoulders.
        pose.translate(0.0F, -1.501F, 0.0F);
        float sway = Mth.sin((e.tickCount + partial) * 0.09F);
        var pose2 = pose.last();
        VertexConsumer verts = buffer.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(ODIN_CAPE));
        int rings = ODIN_HANG.length;
        for (int i = 0; i + 1 < rings; i++) {
            // Fraction down the cape, 0 at the shoulders and 1 at the hem; it widens the cape from
            // 7.5 to 11 pixels half-width.
            float f0 = i / (float) (rings - 1);
            float f1 = (i + 1) / (float) (rings - 1);
            float w0 = Mth.lerp(f0, 7.5f, 11f);
            float w1 = Mth.lerp(f1, 7.5f, 11f);
            float[] p0 = ODIN_HANG[i];
            float[] p1 = ODIN_HANG[i + 1];
            // Squared so the shoulders stay fixed; at the hem (f=1) the sway reaches 0.8 pixels.
            float y0 = p0[1] + sway * 0.8f * f0 * f0;   // sway grows toward the hem
            float y1 = p1[1] + sway * 0.8f * f1 * f1;
            capeQuad(verts, pose2,
                -w0, p0[0], y0, w0, p0[0], y0, w1, p1[0], y1, -w1, p1[0], y1,
                0.5f - w0 / 24f, f0, 0.5f + w0 / 24f, f1, 0.5f + w1 / 24f, 0.5f - w1 / 24f, light, false);
        }
        pose.popPose();
    }

    /**
     * The item being enchanted: flies from the enchanter's hand to the hammer spot,
     * hovers there spinning, then returns to the hand. From tick 240 it glints and
     * spins faster.
     */
    private void hammer(AsgardianEntity e, float partial,
                        com.mojang.blaze3d.vertex.PoseStack pose,
                        net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        net.minecraft.world.item.ItemStack stack = e.enchantItem();
        if (stack.isEmpty()) return;
        float t = e.enchantT() + partial;
        Vec3 self = e.getPosition(partial);
        // The spot is stored in world space; offsetting by the interpolated position removes
        // jitter between ticks.
        Vec3 seat = e.hammerSpot().subtract(e.position()).add(self);   // the hammer spot, tracked with the interpolated position
        var smith = e.enchanterId() < 0 ? null : e.level().getEntity(e.enchanterId());
        // Without an enchanter the item starts 1.2 blocks below the spot.
        Vec3 hand = smith != null ? smith.getPosition(partial).add(0, 1.1, 0) : seat.add(0, -1.2, 0);
        Vec3 pos;
        if (t < 20) {
            // From the hand to the spot, on an arc.
            float f = t / 20f;
            // Smoothstep: eases the flight in and out over the first 20 ticks.
            f = f * f * (3 - 2 * f);
            pos = hand.lerp(seat, f).add(0, Math.sin(f * Math.PI) * 0.6, 0);
        } else if (t < 266) {
            pos = seat.add(0, Mth.sin(t * 0.12f) * 0.08f, 0);   // hovering
        } else {
            // Back to the hand.
            float f = Mth.clamp((t - 266) / 24f, 0f, 1f);
            f = f * f;   // slow to rise, swift to go
            pos = seat.lerp(hand, f).add(0, Math.sin(f * Math.PI) * 0.5, 0);
        }
        boolean lit = t >= 240;
        float spin = lit ? t * 14.0f : t * 4.0f;
        net.minecraft.world.item.ItemStack shown = stack;
        if (lit) {
            // Copied so the glint override does not change the entity's own stack.
            shown = stack.copy();
            shown.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        pose.pushPose();
        pose.translate(pos.x - self.x, pos.y - self.y, pos.z - self.z);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        pose.scale(1.1f, 1.1f, 1.1f);
        items.renderStatic(shown, net.minecraft.world.item.ItemDisplayContext.FIXED,
            t >= 20 ? 0xF000F0 : light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
            pose, buffer, e.level(), e.getId());
        pose.popPose();
    }

    // The seated cape: a back panel over the shoulders and a train falling from it.
    private static final net.minecraft.resources.ResourceLocation ODIN_CAPE =
        com.melmelix.MelmeLixMod.id("textures/entity/odin_cape.png");
    private static final float[][] ODIN_BACK = {   // {y, z}
        {0.4f, 3.0f}, {6.0f, 3.25f}, {13.2f, 3.5f}};
    // The train runs down the back and out along the ground.
    private static final float[][] ODIN_TAIL = {   // {y, z}
        {13.2f, 3.5f}, {13.2f, -6.0f}, {13.2f, -16.0f}, {13.3f, -24.2f},
        {15.0f, -25.6f}, {21.0f, -26.0f}, {28.0f, -26.3f}, {28.2f, -29.0f}};

    private void odinCape(AsgardianEntity e, float partial,
                          com.mojang.blaze3d.vertex.PoseStack pose,
                          net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        pose.pushPose();
        float body = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - body));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.scale(1.1F, 1.1F, 1.1F);
        pose.translate(0.0F, -1.501F, 0.0F);
        float sway = Mth.sin((e.tickCount + partial) * 0.05F);
        var pose2 = pose.last();
        VertexConsumer verts = buffer.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(ODIN_CAPE));
        // Texture fraction given to the back panel; the train takes V from here to 1.
        float vSplit = 0.21666667f;   // where the train begins on the texture
        // The back panel.
        int rings = ODIN_BACK.length;
        for (int i = 0; i + 1 < rings; i++) {
            float w0 = Mth.lerp(i / (float) (rings - 1), 7.5f, 10.5f);
            float w1 = Mth.lerp((i + 1) / (float) (rings - 1), 7.5f, 10.5f);
            float v0 = vSplit * i / (rings - 1), v1 = vSplit * (i + 1) / (rings - 1);
            float[] p0 = ODIN_BACK[i], p1 = ODIN_BACK[i + 1];
            capeQuad(verts, pose2,
                -w0, p0[0], p0[1], w0, p0[0], p0[1], w1, p1[0], p1[1], -w1, p1[0], p1[1],
                0.5f - w0 / 24f, v0, 0.5f + w0 / 24f, v1, 0.5f + w1 / 24f, 0.5f - w1 / 24f, light, false);
        }
        // The train, as two halves widening toward the end; its far part sways.
        // Arc length along the train, used to lay out the texture.
        float[] texLen = new float[ODIN_TAIL.length];
        // Cumulative length of each tail point, so the texture stretches evenly along the train
        // instead of per segment.
        for (int i = 1; i < ODIN_TAIL.length; i++)
            texLen[i] = texLen[i - 1] + Mth.sqrt(Mth.square(ODIN_TAIL[i][0] - ODIN_TAIL[i - 1][0])
                + Mth.square(ODIN_TAIL[i][1] - ODIN_TAIL[i - 1][1]));
        float texEnd = texLen[ODIN_TAIL.length - 1];
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i + 1 < ODIN_TAIL.length; i++) {
                float[] p0 = ODIN_TAIL[i], p1 = ODIN_TAIL[i + 1];
                float f0 = texLen[i] / texEnd, f1 = texLen[i + 1] / texEnd;
                float g0 = Mth.lerp(f0, 10.5f, 12f), g1 = Mth.lerp(f1, 10.5f, 12f);
                // Only the part of the train more than 14 pixels down sways, scaled by how far
                // past it is.
                float l0 = p0[0] > 14f ? sway * 0.35f * (p0[0] - 14f) / 14f : 0.0F;
                float l1 = p1[0] > 14f ? sway * 0.35f * (p1[0] - 14f) / 14f : 0.0F;
                // the train takes the texture from the split down to the bottom
                float v0 = Mth.lerp(f0, vSplit, 1.0f), v1 = Mth.lerp(f1, vSplit, 1.0f);
                // Each half starts 4.8 pixels off the centreline and widens from 10.5 to 12
                // outward.
                float eS = 4.8f * side;   // inner edge of this half
                float uS = 0.5f + side * 4.8f / 24f;
                capeQuad(verts, pose2,
                    eS, p0[0], p0[1] - l0, g0 * side, p0[0], p0[1] - l0, g1 * side,
                    p1[0], p1[1] - l1, eS, p1[0], p1[1] - l1,
                    uS, v0, 0.5f + side * g0 / 24f, v1, 0.5f + side * g1 / 24f, uS,
                    light, side > 0);
            }
        }
        pose.popPose();
    }

    /** One textured cape quad in model pixels; {@code flip} reverses the normal. */
    private static void capeQuad(VertexConsumer verts, com.mojang.blaze3d.vertex.PoseStack.Pose pose2,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float x3, float y3, float z3,
                                 float u0, float v0, float u1, float v1, float u2, float u3,
                                 int light, boolean flip) {
        float ex = x2 - x0, ey = y2 - y0, ez = z2 - z0;
        float fx = x3 - x1, fy = y3 - y1, fz = z3 - z1;
        // Normal from the cross product of the quad's two diagonals.
        float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate quads are skipped to avoid dividing by a zero length.
        if (nl < 1.0E-6F) return;
        if (flip) nl = -nl;
        nx /= nl; ny /= nl; nz /= nl;
        for (float[] c : new float[][] {
            {x0, y0, z0, u0, v0}, {x1, y1, z1, u1, v0},
            {x2, y2, z2, u2, v1}, {x3, y3, z3, u3, v1}}) {
            // Coordinates are in model pixels; dividing by 16 converts them to blocks.
            verts.addVertex(pose2.pose(), c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F)
                .setColor(255, 255, 255, 255).setUv(c[3], c[4])
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose2, nx, ny, nz);
        }
    }

    private static final java.util.Map<String, net.minecraft.resources.ResourceLocation> SKINS = new java.util.HashMap<>();

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(AsgardianEntity e) {
        // Locations are cached per skin name so each is built once.
        return SKINS.computeIfAbsent(e.skinName(), name -> com.melmelix.MelmeLixMod.id(
            "textures/entity/npc/" + name + ".png"));
    }

    /** Size per kind of Asgardian. */
    @Override
    protected void scale(AsgardianEntity e, com.mojang.blaze3d.vertex.PoseStack pose, float partial) {
        float s = switch (e.kind()) {
            case KNIGHT -> 1.06f;
            case ODIN -> 1.10f;
            case BLACKSMITH -> 1.04f;
            default -> 1.0f;
        };
        pose.scale(s, s, s);
    }

    /** Player model posed by the Asgardian's action and kind. */
    static final class Model extends PlayerModel<AsgardianEntity> {
        Model(net.minecraft.client.model.geom.ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(AsgardianEntity e, float limb, float amount, float age, float y, float x) {
            // Sitting pose while seated or dining; crouching for action 5.
            riding = e.seated() || e.dining();
            crouching = e.action() == AsgardianEntity.ACT_TEND;
            super.setupAnim(e, limb, amount, age, y, x);
            int act = e.action();
            switch (act) {
                case AsgardianEntity.ACT_FEED ->
                    rightArm.xRot = Math.min(rightArm.xRot, -0.9F);   // right arm raised at least this far
                case AsgardianEntity.ACT_AIM -> {
                    // both arms stretched forward, following the head
                    rightArm.yRot = -0.10F + head.yRot;
                    leftArm.yRot = 0.10F + head.yRot + 0.4F;
                    rightArm.xRot = -Mth.HALF_PI + head.xRot;
                    leftArm.xRot = -Mth.HALF_PI + head.xRot;
                }
                default -> { }
            }
            // Sleeves are refreshed after every arm change; the base copy would otherwise lag the
            // custom pose.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            if (e.seated()) {
                // Hands resting forward on the seat.
                rightArm.xRot = -0.55F;
                leftArm.xRot = -0.55F;
                rightArm.zRot = 0.12F;
                leftArm.zRot = -0.12F;
                rightSleeve.copyFrom(rightArm);
                leftSleeve.copyFrom(leftArm);
            } else if (e.kind() == com.melmelix.world.asgard.AsgardianEntity.Kind.ODIN) {
                // The wrath: arms lifted overhead and spread, head tipped back.
                float cast = OdinsWrath.arms(OdinsWrath.time(e, age - e.tickCount));
                // cast runs from 0 to 1, blending the normal pose into the raised-arms pose.
                rightArm.xRot = Mth.lerp(cast, rightArm.xRot, -2.85F);
                leftArm.xRot = Mth.lerp(cast, leftArm.xRot, -2.85F);
                rightArm.yRot = Mth.lerp(cast, rightArm.yRot, 0.0F);
                leftArm.yRot = Mth.lerp(cast, leftArm.yRot, 0.0F);
                rightArm.zRot = Mth.lerp(cast, rightArm.zRot, -0.42F);
                leftArm.zRot = Mth.lerp(cast, leftArm.zRot, 0.42F);
                head.xRot = Mth.lerp(cast, head.xRot, -0.35F);
                hat.copyFrom(head);
                rightSleeve.copyFrom(rightArm);
                leftSleeve.copyFrom(leftArm);
            } else if (e.dining()) {
                // Eating: the right hand rises to the mouth for a bite, then chews.
                int tick = e.eatTick();
                leftArm.xRot = -0.85f;
                leftArm.yRot = 0.15f;
                leftArm.zRot = 0;
                rightArm.zRot = 0;
                if (tick >= 0) {
                    // The hand lifts over the first six ticks, then chewing starts.
                    float lift = Mth.sin(Math.min(1f, tick / 6f) * Mth.HALF_PI);
                    float chew = tick >= 6 ? Mth.sin(age * 1.6F) * 0.08f : 0f;
                    rightArm.xRot = -0.85f - 0.95f * lift + chew;
                    rightArm.yRot = -0.45f * lift;
                    head.xRot = Math.max(head.xRot, 0.12f * lift);  // head dips slightly for the bite
                    hat.copyFrom(head);
                } else {
                    rightArm.xRot = -0.85f;
                    rightArm.yRot = -0.15f;
                }
                rightSleeve.copyFrom(rightArm);
                leftSleeve.copyFrom(leftArm);
            } else if (e.kind() == AsgardianEntity.Kind.EINHERJAR && !e.isAggressive()) {
                // Relaxed stance while not fighting.
                rightArm.xRot = -0.30f;
                rightArm.yRot = 0.0f;
                rightArm.zRot = 0.08f;
                leftArm.xRot = -0.45f;
                leftArm.yRot = 0.35f;
                leftArm.zRot = 0;
                rightSleeve.copyFrom(rightArm);
                leftSleeve.copyFrom(leftArm);
            } else if (e.kind() == AsgardianEntity.Kind.KNIGHT && attackTime <= 0f
                    && e.action() == AsgardianEntity.ACT_NONE) {
                // Idle knight: sword arm held slightly forward.
                rightArm.xRot = -0.35f;
                rightArm.yRot = 0f;
                rightSleeve.copyFrom(rightArm);
            }
        }
    }
}
