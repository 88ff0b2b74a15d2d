package com.melmelix.quantum.belt.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.belt.BeltState;
import com.melmelix.quantum.belt.QuantumBelt;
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
 * Draws the Ant Suit and the worn belt over the player model
 * ({@link AntSuitModels}), with a per-texel reveal while the suit folds in or
 * out.
 */
public class AntSuitRender extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Both the suit and glow passes draw the same suit cubes, so this texture and the glow texture
     * share the 128x128 UV layout.
     */
    public static final ResourceLocation SUIT = MelmeLixMod.id("textures/entity/quantum/ant_suit.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/quantum/ant_suit_glow.png");
    public static final ResourceLocation BELT = MelmeLixMod.id("textures/entity/quantum/quantum_belt_worn.png");

    /** Plain white texture for the reveal's rim-light pass. */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /** How far the glow pass is pushed outward, in model pixels. */
    private static final float GLOW_PUSH = 0.02F;

    /** While the reveal front is below this, the squashed strap is drawn. */
    private static final float BAND_UNTIL = 3.0F;

    /** The fold plays over 24 ticks. */
    private static final float FOLD_TICKS = 24.0f;

    /**
     * Order gives the index part() returns; drawArm uses 2 and 3 for the arms, so reordering
     * changes which arm it draws.
     */
    private static final String[] PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    /** The models, built once. */
    private static ModelPart suit;
    private static ModelPart belt;

    /**
     * Per-player fold state: {current on/off, tick the last change started,
     * direction}. Entries are weakly keyed so a disconnecting player's state
     * is collected rather than leaked.
     */
    private static final Map<Player, long[]> FOLD =
            new WeakHashMap<>();

    /** The per-texel grids for each drawn model, built once ({@link SuitReveal#build}). */
    private static SuitReveal.Texels suitTexels;
    private static SuitReveal.Texels beltTexels;

    public AntSuitRender(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent
    ) {
        super(parent);
    }

    static ModelPart suit() {
        if (suit == null) suit = AntSuitModels.suit();
        return suit;
    }

    static ModelPart belt() {
        if (belt == null) belt = AntSuitModels.belt();
        return belt;
    }

    /**
     * The live 0..1 reveal for {@code player}, 0 hidden, 1 worn, eased with a
     * smoothstep over {@link #FOLD_TICKS} after each change of
     * {@link QuantumBelt#state}.
     */
    public static float progress(Player player, float partialTick) {
        BeltState state = QuantumBelt.state(player);
        boolean worn = QuantumBelt.worn(player);
        boolean on = worn && state.suited();
        long now = player.level().getGameTime();
        long[] s = FOLD.get(player);
        if (s == null) {
            // Starting at Long.MIN_VALUE / 2 makes the first elapsed time huge, so a player first
            // seen mid-state shows fully in that state with no fold; halving keeps now minus start
            // from overflowing.
            s = new long[]{ on ? 1L : 0L, Long.MIN_VALUE / 2, on ? 1L : 0L };
            FOLD.put(player, s);
        }
        // A flip restarts the fold from its end even if the last fold was only part done, so
        // reversing mid-fold jumps rather than retracing.
        if ((s[0] == 1L) != on) { s[0] = on ? 1L : 0L; s[1] = now; s[2] = on ? 1L : 0L; }
        float elapsed = (now - s[1]) + partialTick;
        float linear = Mth.clamp(elapsed / FOLD_TICKS, 0.0f, 1.0f);
        // Smoothstep 3t^2-2t^3: at 12 of 24 ticks t=0.5 gives 0.5, at 6 ticks t=0.25 gives 0.156.
        float eased = linear * linear * (3.0f - 2.0f * linear);
        return s[2] == 1L ? eased : (1.0f - eased);
    }

    /** True once the fold has finished presenting the fully-worn suit. */
    public static boolean fullySuited(Player player, float partialTick) {
        return QuantumBelt.worn(player) && progress(player, partialTick) >= 1.0f;
    }

    @Override
    public void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (!QuantumBelt.worn(player) || player.isInvisible()) return;

        float progress = progress(player, partialTick);

        PlayerModel<AbstractClientPlayer> parent = getParentModel();
        ModelPart suitModel = suit();
        ModelPart beltModel = belt();
        pose(suitModel, parent);
        pose(beltModel, parent);

        int noOverlay = OverlayTexture.NO_OVERLAY;

        // The glow and rim passes draw only outside the shader shadow pass.
        boolean drawGlow = !ShaderCompat.shadowPass();
        // Fully worn: the settled pass chain, minus the mid-fold machinery so
        // nothing runs every frame at rest.
        if (progress >= 1.0f) {
            VertexConsumer beltPlates = buffers.getBuffer(RenderType.entityCutoutNoCull(BELT));
            renderCubes(pose, beltPlates, beltModel, light, noOverlay, 0f);

            // The shell.
            VertexConsumer shell = buffers.getBuffer(RenderType.entityTranslucent(SUIT));
            renderCubes(pose, shell, suitModel, light, noOverlay, 0f);

            // Glow, pushed slightly outward from the shell.
            if (drawGlow) {
                VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
                renderCubes(pose, glow, suitModel, LightTexture.FULL_BRIGHT, noOverlay, GLOW_PUSH);
            }
            return;
        }

        // Mid-fold: the per-texel reveal sweeps a front across the suit and
        // the belt.
        SuitReveal.Texels suitTex = suitTexels();
        SuitReveal.Texels beltTex = beltTexels();
        // The front sweeps past the farthest texel reach plus 1.6, so the edge clears the whole
        // model before progress reaches 1.
        float front = progress * (Math.max(suitTex.reach, beltTex.reach) + 1.6f);

        // The strap's squashed scale is 0.25 + 0.75 * 0, so it is drawn at a quarter height.
        if (front < BAND_UNTIL) {
            // Early in the sweep the strap is drawn squashed to a quarter of
            // its height.
            VertexConsumer beltPlates = buffers.getBuffer(RenderType.entityCutoutNoCull(BELT));
            drawBelt(pose, beltPlates, beltModel, 0f, light, noOverlay);
        }
        // Checked after the strap, so a fully unworn belt still shows the squashed strap with no
        // suit passes.
        if (progress <= 0.0f) {
            return;
        }

        // Reveal passes: 0 shell, 1 glow, 2 rim light.
        float clock = player.tickCount + partialTick;
        SuitReveal.draw(pose,
                buffers.getBuffer(RenderType.entityCutoutNoCull(BELT)),
                beltModel, beltTex, front, light, noOverlay, 0, clock);
        SuitReveal.draw(pose,
                buffers.getBuffer(RenderType.entityTranslucent(SUIT)),
                suitModel, suitTex, front, light, noOverlay, 0, clock);

        if (drawGlow) {
            SuitReveal.draw(pose,
                    buffers.getBuffer(RenderType.eyes(GLOW)),
                    suitModel, suitTex, front, LightTexture.FULL_BRIGHT, noOverlay,
                    1, clock);
            // One buffer is used for both rim passes, so the suit and belt are drawn into the same
            // white eyes layer.
            VertexConsumer light2 = buffers.getBuffer(RenderType.eyes(WHITE));
            SuitReveal.draw(pose, light2, suitModel, suitTex, front,
                    LightTexture.FULL_BRIGHT, noOverlay, 2, clock);
            SuitReveal.draw(pose, light2, beltModel, beltTex, front,
                    LightTexture.FULL_BRIGHT, noOverlay, 2, clock);
        }
    }

    /**
     * Draws one arm of the suit (shell and glow) over the given player model,
     * posed neutrally. Always returns true.
     */
    static boolean drawArm(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AbstractClientPlayer player,
            PlayerModel<AbstractClientPlayer> parent,
            boolean rightArm
    ) {
        // Pose the model into a neutral idle state (no walk-swing or attack
        // swing).
        parent.attackTime = 0.0F;
        parent.crouching = false;
        parent.swimAmount = 0.0F;
        // All inputs are zero, so limb swing and head turn are neutral before the arm is copied
        // onto the suit.
        parent.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        ModelPart arm = rightArm ? parent.rightArm : parent.leftArm;
        // Zero the arm's pitch.
        arm.xRot = 0.0F;

        // Pose the suit from the model and draw only this arm.
        ModelPart suitModel = suit();
        pose(suitModel, parent);
        // Indexes into PARTS: 2 is right_arm, 3 is left_arm.
        int part = rightArm ? 2 : 3;
        renderCubes(pose,
                buffers.getBuffer(RenderType.entityTranslucent(SUIT)),
                suitModel, light, OverlayTexture.NO_OVERLAY, 0f, part);
        renderCubes(pose,
                buffers.getBuffer(RenderType.eyes(GLOW)),
                suitModel, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, GLOW_PUSH, part);
        return true;
    }

    /** Copies each part's pose from the live player model. */
    static void pose(ModelPart root, PlayerModel<?> parent) {
        root.getChild("head").copyFrom(parent.head);
        root.getChild("body").copyFrom(parent.body);
        root.getChild("right_arm").copyFrom(parent.rightArm);
        root.getChild("left_arm").copyFrom(parent.leftArm);
        root.getChild("right_leg").copyFrom(parent.rightLeg);
        root.getChild("left_leg").copyFrom(parent.leftLeg);
    }

    /**
     * Maps a visited part path to its index in PARTS by its ending, with 1
     * (body) as the fallback.
     */
    private static int part(String path) {
        for (int i = 0; i < PARTS.length; i++) {
            // Matched by ending, so a path ending in "right_arm" maps to 2; an unmatched path
            // counts as body, index 1.
            if (path.endsWith(PARTS[i])) return i;
        }
        return 1;
    }

    /** Draws every cube, optionally pushed outward. {@code push} is in model
     *  pixels, scaled about each cube's center so it follows that cube's own
     *  size and shape. */
    static void renderCubes(
            PoseStack pose,
            VertexConsumer consumer,
            ModelPart root,
            int light,
            int overlay,
            float push
    ) {
        renderCubes(pose, consumer, root, light, overlay, push, -1);
    }

    /** Like {@link #renderCubes(PoseStack, VertexConsumer, ModelPart, int, int, float)},
     *  but draws only the cubes of one part ({@link #part} index) when
     *  {@code onlyPart >= 0}. */
    static void renderCubes(
            PoseStack pose,
            VertexConsumer consumer,
            ModelPart root,
            int light,
            int overlay,
            float push,
            int onlyPart
    ) {
        // The pushed pass scales in this scratch pose, leaving the pose stack
        // that ModelPart.visit walks untouched.
        PoseStack scratch = new PoseStack();
        root.visit(pose, (at, path, index, cube) -> {
            if (onlyPart >= 0 && part(path) != onlyPart) {
                return;
            }
            if (push <= 0.0f) {
                cube.compile(at, consumer, light, overlay, 0xFFFFFFFF);
                return;
            }
            float cx = (cube.minX + cube.maxX) * 0.5f;
            float cy = (cube.minY + cube.maxY) * 0.5f;
            float cz = (cube.minZ + cube.maxZ) * 0.5f;
            // The 0.01 floor keeps push/h finite for a cube that is flat along one axis.
            float hx = Math.max(0.01f, (cube.maxX - cube.minX) * 0.5f);
            float hy = Math.max(0.01f, (cube.maxY - cube.minY) * 0.5f);
            float hz = Math.max(0.01f, (cube.maxZ - cube.minZ) * 0.5f);
            scratch.last().pose().set(at.pose());
            scratch.last().normal().set(at.normal());
            scratch.pushPose();
            scratch.translate(cx / 16.0f, cy / 16.0f, cz / 16.0f);
            // Scaling by 1 + push/h moves each face out by exactly push; a 4-wide cube has h=2, so
            // a 0.02 push gives a 1.01 scale.
            scratch.scale(1.0f + push / hx, 1.0f + push / hy, 1.0f + push / hz);
            scratch.translate(-cx / 16.0f, -cy / 16.0f, -cz / 16.0f);
            cube.compile(scratch.last(), consumer, light, overlay, 0xFFFFFFFF);
            scratch.popPose();
        });
    }

    /** Draws just the first cube of each part (the belt strap), squashed
     *  vertically by {@code progress}. */
    static void drawBelt(
            PoseStack pose,
            VertexConsumer belt,
            ModelPart beltModel,
            float progress,
            int light,
            int overlay
    ) {
        // The strap scales about its own vertical center.
        PoseStack scratch = new PoseStack();
        beltModel.visit(pose, (at, path, index, cube) -> {
            // Index 0 is the first cube of each part, so this draws only the strap out of the
            // belt's cubes.
            if (index != 0) return;
            float cy = (cube.minY + cube.maxY) * 0.5f;
            scratch.last().pose().set(at.pose());
            scratch.last().normal().set(at.normal());
            scratch.pushPose();
            scratch.translate(0f, cy / 16.0f, 0f);
            scratch.scale(1f, 0.25f + 0.75f * progress, 1f);
            scratch.translate(0f, -cy / 16.0f, 0f);
            cube.compile(scratch.last(), belt, light, overlay, 0xFFFFFFFF);
            scratch.popPose();
        });
    }

    /** The suit's per-texel grids, built lazily. */
    static SuitReveal.Texels suitTexels() {
        if (suitTexels == null) {
            // Built from fresh models rather than the cached ones; only the geometry and UVs are
            // needed for the grid.
            suitTexels = SuitReveal.build(
                    AntSuitModels.suit(), SUIT, 128, 128);
        }
        return suitTexels;
    }

    /** The belt's per-texel grids, built lazily. */
    static SuitReveal.Texels beltTexels() {
        if (beltTexels == null) {
            beltTexels = SuitReveal.build(
                    AntSuitModels.belt(), BELT, 64, 32);
        }
        return beltTexels;
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

}
