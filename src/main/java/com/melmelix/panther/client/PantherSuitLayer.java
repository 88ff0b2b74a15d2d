package com.melmelix.panther.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.panther.Kinetic;
import com.melmelix.panther.Panther;
import com.melmelix.quantum.belt.client.SuitReveal;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The Panther suit over the player's own model. Drawn as a cutout pass with the painted suit
 * and an emissive pass pushing the same cubes outward by 0.02, whose brightness follows the
 * kinetic charge. While the suit comes on or off it is drawn through the shared reveal.
 */
public class PantherSuitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Indexed by variant. SUIT and GLOW entries must stay paired.
     */
    private static final ResourceLocation[] SUIT = {
            MelmeLixMod.id("textures/entity/panther/panther_suit.png"),
            MelmeLixMod.id("textures/entity/panther/tchaka_suit.png")};
    private static final ResourceLocation[] GLOW = {
            MelmeLixMod.id("textures/entity/panther/panther_suit_glow.png"),
            MelmeLixMod.id("textures/entity/panther/tchaka_suit_glow.png")};
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * In model pixels per side. A 4-pixel cube (half-extent 2) scales by 1.01 to 4.04.
     */
    private static final float GLOW_PUSH = 0.02f;

    /** Origin the reveal spreads out from. */
    private static final float[] ORIGIN = {0f, 0.3f, -2.6f};

    /** Glow brightness at zero charge. */
    public static final float EMBER = 0.14f;
    /** Ticks the claws take to extend fully. */
    public static final float CLAW_TICKS = 3f;

    // Root part names, in the index order used to select a single part.
    private static final String[] PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    /**
     * Built once and shared by every player, so each draw re-poses them via pose() first.
     */
    private static ModelPart suit, claws, necklace;

    private static final SuitReveal.Texels[] TEXELS = new SuitReveal.Texels[2];   // per variant
    /** Suit transition per player: engaged state, time of the last change, direction. */
    private static final Map<Player, long[]> FOLD = new WeakHashMap<>();
    /** Claw extension per player: current value, age at the last update. */
    private static final Map<Player, float[]> CLAW = new WeakHashMap<>();

    public PantherSuitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    private static ModelPart suit() { return suit == null ? suit = PantherSuitModel.build(0) : suit; }
    private static ModelPart claws() { return claws == null ? claws = PantherSuitModel.build(1) : claws; }
    private static ModelPart necklace() { return necklace == null ? necklace = PantherSuitModel.build(2) : necklace; }

    private static SuitReveal.Texels texels(int variant) {
        if (TEXELS[variant] == null) TEXELS[variant] = SuitReveal.build(PantherSuitModel.build(0), SUIT[variant],
                (int) PantherSuitModel.TEX_W, (int) PantherSuitModel.TEX_H, ORIGIN);
        return TEXELS[variant];
    }

    /** The painted sheets changed under us. */
    static void reload() {
        // Only the reveal texels are rebuilt on next use. The meshes are kept.
        TEXELS[0] = TEXELS[1] = null;
    }

    /** Variant 1 if worn, otherwise the default suit (variant 0). */
    private static int variant(Player player) {
        // Any variant other than 1 maps to 0, keeping array indexes in range.
        return Panther.state(player).variant() == 1 ? 1 : 0;
    }

    /** 0 = no suit, 1 = fully solid. Each change of engagement restarts a 26-tick transition
     *  towards the new state. */
    public static float progress(Player player, float partial) {
        boolean on = Panther.suited(player);
        long now = player.level().getGameTime();
        long[] f = FOLD.get(player);
        // First sighting starts at the current state, with its change time far in the past, so t
        // clamps to 1 and nothing animates. MIN_VALUE / 2 keeps now - f[1] from overflowing.
        if (f == null) { f = new long[]{on ? 1 : 0, Long.MIN_VALUE / 2, on ? 1 : 0}; FOLD.put(player, f); }
        if ((f[0] == 1L) != on) {           // engagement flipped: restart the transition
            f[0] = on ? 1 : 0;
            f[1] = now;
            f[2] = on ? 1 : 0;
        }
        // 26-tick ramp. For example, 13 ticks in gives t = 0.5, which smoothstep leaves at 0.5.
        float t = Mth.clamp((now - f[1] + partial) / 26f, 0f, 1f);
        t = t * t * (3f - 2f * t);           // smoothstep
        // A flip part-way restarts from the far end. Taking the suit off at 0.3 returns 1 and
        // falls from there.
        return f[2] == 1 ? t : 1f - t;       // forward when suiting up, reversed when taking it off
    }

    public static boolean fullySuited(Player player, float partial) {
        return Panther.worn(player) && progress(player, partial) >= 1f;
    }

    /** Claw extension eased 0→1 over three ticks. */
    private static float clawsOut(Player player, float age) {
        // Bit 0 of the flags means the claws are out.
        boolean out = (PantherClient.flags(player) & 1) != 0;
        // First use starts at the target state, so there is no animation.
        float[] c = CLAW.computeIfAbsent(player, k -> new float[]{out ? 1f : 0f, age});
        // Clamped to 0–5 ticks so a backwards age never retracts and a long gap moves at most a
        // capped step.
        float dt = Mth.clamp(age - c[1], 0f, 5f);
        c[1] = age;
        c[0] = Mth.approach(c[0], out ? 1f : 0f, dt / 3f);
        return c[0];
    }

    /** Charge drives the glow brightness: faint at idle, full at full charge, with a sine
     *  pulse once above 80% charge. */
    static int glowColour(Player player, float age) {
        float c = Kinetic.charge(player);
        // k rises from EMBER to 1 at full charge.
        float k = EMBER + 0.86f * Mth.clamp(c, 0f, 1f);
        if (c > 0.8f) {
            // The beat speeds up with charge, capped at charge 1.5. At charge 1 it is 0.6
            // rad/tick, a period of about 10.5 ticks.
            float beat = 0.5f + 0.5f * Mth.sin(age * (0.35f + 0.25f * Math.min(1.5f, c)));
            // Charge above 1 adds extra brightness on the beat. The clamp keeps it at most 1.
            k = Mth.clamp(k * (0.82f + 0.18f * beat) + 0.25f * Math.max(0f, c - 1f) * beat, 0f, 1f);
        }
        // Grey with full alpha. For example, k = 0.14 gives v = 35 and 0xFF232323.
        int v = Mth.clamp((int) (k * 255), 0, 255);
        return 0xFF000000 | v << 16 | v << 8 | v;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partial, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!Panther.worn(player) || player.isInvisible()) return;
        float p = progress(player, partial);
        int v = variant(player);
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        int overlay = OverlayTexture.NO_OVERLAY;
        // No emissive passes while a shader pack renders its shadow map.
        boolean glow = !ShaderCompat.shadowPass();

        // The necklace shows while the suit is not fully on.
        if (p < 1f) {
            ModelPart n = necklace();
            pose(n, model);
            // The necklace is also drawn at p ≤ 0, with no suit.
            cubes(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT[v])), n, light, overlay, 0f, -1, -1, 0f);
            if (glow) cubes(pose, buffers.getBuffer(RenderType.eyes(GLOW[v])), n, LightTexture.FULL_BRIGHT, overlay, GLOW_PUSH, -1, glowColour(player, ageInTicks), 0f);
        }
        if (p <= 0f) return;

        ModelPart s = suit();
        // Copies the parent model's current part transforms onto the shared mesh.
        pose(s, model);
        if (p >= 1f) {
            // Fully suited: plain draw.
            cubes(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT[v])), s, light, overlay, 0f, -1, -1, 0f);
            if (glow) cubes(pose, buffers.getBuffer(RenderType.eyes(GLOW[v])), s, LightTexture.FULL_BRIGHT, overlay, GLOW_PUSH, -1, glowColour(player, ageInTicks), 0f);

            // Claws slide out of the suit as they extend.
            float k = clawsOut(player, ageInTicks);
            // Fully retracted claws are not drawn.
            if (k > 0.01f) {
                ModelPart c = claws();
                pose(c, model);
                // Claws shift 2.3 pixels when retracted. At k = 0.5 the shift is 1.15.
                float back = (1f - k) * 2.3f;
                cubes(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT[v])), c, light, overlay, 0f, -1, -1, back);
                // Claw glow is drawn at full white, not the charge colour.
                if (glow) cubes(pose, buffers.getBuffer(RenderType.eyes(GLOW[v])), c, LightTexture.FULL_BRIGHT, overlay, GLOW_PUSH, -1, -1, back);
            }
            return;
        }

        // Materialising: the shared reveal draws the suit up to the advancing front.
        SuitReveal.Texels tx = texels(v);
        // The front grows from 0 to 1.6 past tx.reach as p approaches 1.
        float front = p * (tx.reach + 1.6f);
        float time = player.tickCount + partial;
        SuitReveal.draw(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT[v])), s, tx,
                front, light, overlay, 0, time);
        if (glow) {
            SuitReveal.draw(pose, buffers.getBuffer(RenderType.eyes(GLOW[v])), s, tx,
                    front, LightTexture.FULL_BRIGHT, overlay, 1, time);
            SuitReveal.draw(pose, buffers.getBuffer(RenderType.eyes(WHITE)), s, tx,
                    front, LightTexture.FULL_BRIGHT, overlay, 3, time);
        }
    }

    /**
     * The root needs all six children. PantherSuitModel.build always adds them.
     */
    static void pose(ModelPart root, PlayerModel<?> m) {
        root.getChild("head").copyFrom(m.head);
        root.getChild("body").copyFrom(m.body);
        root.getChild("right_arm").copyFrom(m.rightArm);
        root.getChild("left_arm").copyFrom(m.leftArm);
        root.getChild("right_leg").copyFrom(m.rightLeg);
        root.getChild("left_leg").copyFrom(m.leftLeg);
    }

    /** Index of the root part a cube sits under, from its visit path; the body if none matches. */
    private static int part(String path) {
        // First match in PARTS order wins.
        for (int i = 0; i < PARTS.length; i++) if (path.endsWith(PARTS[i])) return i;
        return 1;
    }

    /** Draws every cube of {@code root}. {@code push > 0} grows each cube outward from its own
     *  centre by that many pixels per side; {@code only} draws a single part when ≥ 0; and
     *  {@code slide}, when non-zero, lowers every cube by that many pixels. */
    static void cubes(PoseStack pose, VertexConsumer vc, ModelPart root, int light, int overlay,
                      float push, int only, int colour, float slide) {
        // Reused for every cube. Each cube copies its pose from `at` and pops after, so no
        // transform carries over.
        PoseStack tmp = new PoseStack();
        root.visit(pose, (at, path, index, cube) -> {
            if (only >= 0 && part(path) != only) return;
            if (push <= 0f && slide == 0f) { cube.compile(at, vc, light, overlay, colour); return; }
            float cx = (cube.minX + cube.maxX) * 0.5f, cy = (cube.minY + cube.maxY) * 0.5f, cz = (cube.minZ + cube.maxZ) * 0.5f;
            // At least 0.01 avoids dividing by zero on flat cubes. Such a cube then scales by 1 +
            // push / 0.01.
            float hx = Math.max(0.01f, (cube.maxX - cube.minX) * 0.5f), hy = Math.max(0.01f, (cube.maxY - cube.minY) * 0.5f), hz = Math.max(0.01f, (cube.maxZ - cube.minZ) * 0.5f);
            tmp.last().pose().set(at.pose());
            tmp.last().normal().set(at.normal());
            tmp.pushPose();
            // Converts slide from pixels to model units along the part's Y axis.
            tmp.translate(0f, -slide / 16f, 0f);
            if (push > 0f) {
                tmp.translate(cx / 16f, cy / 16f, cz / 16f);
                // Scaling about the cube's centre adds `push` pixels to each half-extent.
                tmp.scale(1f + push / hx, 1f + push / hy, 1f + push / hz);
                tmp.translate(-cx / 16f, -cy / 16f, -cz / 16f);
            }
            cube.compile(tmp.last(), vc, light, overlay, colour);
            tmp.popPose();
        });
    }

    /** First-person arm: resets the model's animation and draws only that arm's suit and claws. */
    static boolean drawArm(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                           PlayerModel<AbstractClientPlayer> model, boolean right) {
        // Clears swing, crouch and swim so the arm is drawn in a neutral pose.
        model.attackTime = 0f;
        model.crouching = false;
        model.swimAmount = 0f;
        model.setupAnim(player, 0f, 0f, 0f, 0f, 0f);
        ModelPart arm = right ? model.rightArm : model.leftArm;
        arm.xRot = 0f;
        int v = variant(player);
        // Indexes of right_arm and left_arm in PARTS.
        int pi = right ? 2 : 3;
        float age = player.tickCount + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        ModelPart s = suit();
        pose(s, model);
        cubes(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT[v])), s, light, OverlayTexture.NO_OVERLAY,
                0f, pi, -1, 0f);
        cubes(pose, buffers.getBuffer(RenderType.eyes(GLOW[v])), s, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                GLOW_PUSH, pi, glowColour(player, age), 0f);
        float k = clawsOut(player, age);
        if (k > 0.01f) {
            ModelPart c = claws();
            pose(c, model);
            float back = (1f - k) * 2.3f;
            cubes(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT[v])), c, light, OverlayTexture.NO_OVERLAY,
                    0f, pi, -1, back);
            cubes(pose, buffers.getBuffer(RenderType.eyes(GLOW[v])), c, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    GLOW_PUSH, pi, -1, back);
        }
        // Always true.
        return true;
    }
}
