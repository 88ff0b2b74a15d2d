package com.melmelix.ironman.fab.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.fab.ExoSuitUp;
import com.melmelix.ironman.fab.ExoWorn;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The Exo-Suit pieces a player wears, drawn over the body parts of the player model
 * with the shared {@link ExoFrame} models.
 *
 * While the suit-up scene plays the pieces fly into place, split into halves and close
 * again, and every empty armour slot shows its piece. All animation values are
 * computed from the scene clock, and the hover flame from the entity's age.
 */
public class ExoWornLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** How far forward a piece sits before it has reached its place, in pixels. */
    static final float AWAY = 12.288f;

    /** How far each half of a split piece moves sideways, in pixels. */
    private static final float GAP = 3.4f;

    /** How far the head piece dips on its way in, in pixels. */
    private static final float DROP = 9f;

    /** The glow of the palms and soles. */
    private static final int GLOW = 0x8FE0FF;

    public ExoWornLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** The scene beats a part's piece moves by. */
    private static int[] beats(ExoFrame.Part part) {
        return switch (part) {
            case BOOT_R, BOOT_L, LEG_R, LEG_L -> ExoSuitUp.LEGS;
            case TORSO                        -> ExoSuitUp.TORSO;
            case ARM_R, ARM_L                 -> ExoSuitUp.ARMS;
            case HEAD                         -> ExoSuitUp.COLLAR;
        };
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10); // smootherstep: no jolt at either end
    }

    /** Local progress from 0 at {@code from} to 1 at {@code to} of the scene clock, eased. */
    private static float span(float t, float from, float to) {
        // When the window is empty or backwards there is nothing to ease, so progress jumps from 0
        // to 1 at the end beat instead of dividing by zero.
        return to <= from ? (t >= to ? 1 : 0)
                          : smooth(Mth.clamp((t - from) / (to - from), 0, 1));
    }

    /**
     * A piece's state at a scene time: how far it is split into halves, and how far it
     * still is from its place.
     */
    static float[] state(int[] beats, float t) {
        // The split opens between beats 0 and 1 and closes between beats 2 and 3, so with beats 0,
        // 10, 20, 30 at t = 25 it is 1 × (1 − smooth(0.5)) = 0.5.
        float split = span(t, beats[0], beats[1]) * (1 - span(t, beats[2], beats[3])); // out and back
        // The gap falls from 1 to 0 between beats 1 and 2, so the piece comes home while it is
        // fully split and closes only once it is in place.
        float gap   = 1 - span(t, beats[1], beats[2]);                                  // to the place
        return new float[] { split, gap };
    }

    /**
     * Time into the suit-up scene, running backwards when the suit comes off; -1 when
     * no scene is playing.
     */
    static float sceneTime(ExoWorn.View view, long gameTime, float partialTick) {
        if (view.sceneAt() < 0) return -1;
        float t = gameTime - view.sceneAt() + partialTick;
        // The scene lasts 92 ticks. Any time before its start or at or past its end counts as no
        // scene at all.
        if (t < 0 || t >= 92) return -1;
        // Taking the suit off replays the same beats backwards, so t = 10 after the start draws
        // the state of tick 82.
        return view.sceneOff() ? 92 - t : t;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmt, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        ExoWorn.View view = ExoWorn.view(player);
        float scene = sceneTime(view, player.level().getGameTime(), partialTick);
        boolean playing = scene >= 0;

        int worn = ExoWorn.pieces(player);
        // Nothing is worn and no scene is playing, so there is nothing to draw and the slot
        // lookups below are skipped.
        if (worn == 0 && !playing) return;
        if (player.isInvisible()) return;

        PlayerModel<AbstractClientPlayer> model = getParentModel();

        // pieces reported as worn, plus every empty slot while the scene plays
        boolean head  = (worn & 1) != 0
                || (playing && player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        boolean chest = (worn & 2) != 0
                || (playing && player.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        boolean legs  = (worn & 4) != 0
                || (playing && player.getItemBySlot(EquipmentSlot.LEGS).isEmpty());
        boolean feet  = (worn & 8) != 0
                || (playing && player.getItemBySlot(EquipmentSlot.FEET).isEmpty());

        // the glow powers up over the end of the scene
        float hover = playing ? Mth.clamp((scene - 76) / 6f, 0, 1) : 1;

        for (ExoFrame.Part part : ExoFrame.Part.values()) {
            boolean shown = switch (part) {
                case HEAD                   -> head;
                case TORSO, ARM_R, ARM_L    -> chest;
                case LEG_R, LEG_L           -> legs;
                case BOOT_R, BOOT_L         -> feet;
            };
            if (!shown) continue;

            ModelPart limb = switch (part) {
                case HEAD   -> model.head;
                case TORSO  -> model.body;
                case ARM_R  -> model.rightArm;
                case ARM_L  -> model.leftArm;
                case LEG_R, BOOT_R -> model.rightLeg;
                case LEG_L, BOOT_L -> model.leftLeg;
            };

            // outside the scene a piece sits whole in its place
            float[] st = playing ? state(beats(part), scene) : new float[] { 0, 0 };
            // Only the arms are cut off-centre, at x = −1 for the right arm and x = 1 for the
            // left. Every other piece is cut at x = 0.
            float side = part == ExoFrame.Part.ARM_R ? -1 : part == ExoFrame.Part.ARM_L ? 1 : 0;

            // Every part is drawn in its limb's space, and the finally block pops the pose even if
            // drawing throws, so the stack stays balanced for later layers.
            pose.pushPose();
            try {
                limb.translateAndRotate(pose);
                // One sixteenth of a block, so the offsets below are in model pixels.
                pose.scale(0.0625f, 0.0625f, 0.0625f);

                if (part == ExoFrame.Part.HEAD) {
                    // the head piece dips on its way in
                    pose.translate(0, -DROP * Mth.sin(Mth.PI * st[1]), AWAY * st[1]);
                } else {
                    pose.translate(0, 0, AWAY * st[1]);
                }

                // Nearly closed counts as whole, so one mesh is drawn instead of two halves with a
                // hairline gap.
                if (st[0] <= 0.001f) {
                    ExoFrame.drawLocal(pose, buffers, light, part, null);
                } else {
                    // the two halves, cut at x = side, move apart sideways
                    float gap = GAP * st[0];

                    // Each half is clipped to its side of the cut by the x bounds in the array,
                    // with ±99 standing for unbounded in y and z.
                    pose.pushPose();
                    pose.translate(-gap, 0, 0);
                    ExoFrame.drawLocal(pose, buffers, light, part,
                            new float[] { -99, side, -99, 99, -99, 99 });
                    pose.popPose();

                    pose.pushPose();
                    pose.translate(gap, 0, 0);
                    ExoFrame.drawLocal(pose, buffers, light, part,
                            new float[] { side, 99, -99, 99, -99, 99 });
                    pose.popPose();
                }

                // glow only once the piece is in its place
                if (st[1] <= 0.001f) glow(pose, buffers, part, side, view.hovering(),
                        playing ? scene : -1, hover, ageInTicks);
            } finally {
                pose.popPose();
            }
        }
    }

    /** The palms and soles: a pulse at the end of the scene, and a flame while hovering. */
    private static void glow(PoseStack pose, MultiBufferSource buffers, ExoFrame.Part part,
                             float side, boolean hovering, float scene, float hover, float age) {
        boolean hand = part == ExoFrame.Part.ARM_R || part == ExoFrame.Part.ARM_L;
        boolean foot = part == ExoFrame.Part.BOOT_R || part == ExoFrame.Part.BOOT_L;
        if (!hand && !foot) return;

        // one pulse over the last beats of the scene
        float wake = 0;
        // A half-sine over ticks 76 to 92 peaks at tick 84. With scene = −1 outside the scene
        // there is no pulse.
        if (scene >= 76)
            wake = Mth.sin(Mth.PI * Mth.clamp((scene - 76) / 16f, 0, 1));

        // Two sines at unrelated rates keep the flicker from repeating visibly, and the value
        // stays between 0.5 and 1.
        float flame = hovering ? 0.75f + 0.20f * Mth.sin(age * 1.7f) + 0.05f * Mth.sin(age * 5.3f) : 0;
        float alpha = Math.max(wake * 0.9f, flame) * hover;
        // Near-invisible glows are skipped rather than drawn.
        if (alpha <= 0.02f) return;

        float r = ((GLOW >> 16) & 0xFF) / 255f;
        float g = ((GLOW >> 8)  & 0xFF) / 255f;
        float b = ( GLOW        & 0xFF) / 255f;
        // With a shader pack on, the emissive translucent type is used in place of the eyes type.
        VertexConsumer vc = buffers.getBuffer(ShaderCompat.shaderPackOn()
                ? RenderType.entityTranslucentEmissive(WHITE)
                : RenderType.eyes(WHITE));

        // The colour is premultiplied by alpha, so 0x8FE0FF at alpha 0.5 gives roughly (0.28,
        // 0.44, 0.5, 0.5).
        float[] rgba = { r * alpha, g * alpha, b * alpha, alpha };
        float y = hand ? 10.3f : 12.3f;       // the palm, at the end of the arm; the sole, on the boot
        float e = hand ? 0.8f  : 0.7f;

        // The thin plate is 0.25 px wider than the flame on every side and 0.06 px thick.
        FxDraw.box(vc, pose.last(), side - e - 0.25f, y, -e - 0.25f,
                side + e + 0.25f, y + 0.06f, e + 0.25f, rgba, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

        if (flame <= 0) return;
        // thrusters on his palms, fire underfoot
        float len = (hand ? 2.2f : 4.2f) * (0.85f + 0.15f * Mth.sin(age * 2.9f + (hand ? 1 : 0)));
        for (int i = 0; i < 3; i++) {
            // Each of the three segments covers a third of the length and shrinks and dims by 0.3,
            // so the scales are 1, 0.7 and 0.4.
            float k = 1f - i * 0.3f, y0 = y + len * i / 3f, y1 = y + len * (i + 1) / 3f;
            float[] c = { rgba[0] * k, rgba[1] * k, rgba[2] * k, rgba[3] * k };
            FxDraw.box(vc, pose.last(), side - e * k, y0, -e * k, side + e * k, y1, e * k,
                    c, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }
}
