package com.melmelix.quantum.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.story.StoryState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * 3D wrist tracker worn on the off-hand arm of marked players: a band
 * around the arm with a housing box holding an animated screen and a
 * blinking LED.
 *
 * <p>Drawn at the arm bone in first person through {@code RenderArmEvent}
 * and {@code RenderHandEvent}, and on player models through {@link Layer}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TrackerWrist {
    private TrackerWrist() {}

    private static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/geo_tracker.png");
    private static final float PIXEL = 1 / 16f;
    private static final float TEXTURE_SIZE = 32;

    /** Painted texel regions (u, v in px) of the tracker texture. */
    private static final float[] BODY = {2.5f, 0.5f};
    private static final float[] RIM_UV = {6.5f, 0.5f};
    private static final float[] HOUSING = {10.5f, 0.5f};
    private static final float[] BEZEL = {14.5f, 0.5f};
    private static final float[] LED_UV = {18.5f, 0.5f};
    private static final float[] LED_OFF = {22.5f, 0.5f};

    /** Band geometry (px, model space) wrapping the arm. */
    private static final float TOP = 6, BOTTOM = 9;
    private static final float RIM_WIDTH = 0.35f, PUFF = 0.5f;

    /** Screen animation: frame count, frame size and v offset in texels. */
    private static final int FRAMES = 4;
    private static final int FRAME_WIDTH = 8;
    private static final int FRAME_HEIGHT = 6;
    private static final int FRAME_V = 8;

    /** Client mirror of the server's glance serial: a change opens a
     *  glance window during which the arm is raised. */
    private static int glanceSerial = -1;
    private static int glanceUntil;

    /** Eased raise amount of the first-person arm, current and previous tick. */
    private static float raise, raiseLast;

    /** Whether the player shows a tracker: the local player from the story
     *  state, everyone else from the set of tracked players. */
    public static boolean shown(Player player) {
        if (player == null || player.isInvisible()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player) return StoryState.tracker;
        return StoryState.trackers.contains(player.getUUID());
    }

    /** The tracker is worn on the arm opposite the main arm. */
    static HumanoidArm arm(Player player) {
        return player.getMainArm().getOpposite();
    }

    private static void vert(
            VertexConsumer vc, PoseStack.Pose entry, float x, float y, float z,
            float u, float v, int light, float nx) {
        vc.addVertex(entry.pose(), x * PIXEL, y * PIXEL, z * PIXEL)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, nx, 0, 0);
    }

    /** Current screen frame, advancing every 5 ticks. */
    static int frame() {
        // Advances one frame every 5 ticks and wraps after FRAMES. For example, tick 23 gives 23 /
        // 5 = 4 and 4 % 4 = 0, so the screen is back on frame 0.
        return (StoryClient.ticks / 5) % FRAMES;
    }

    /** Per-tick: picks up new glances and eases the raise toward its target. */
    static void tick(Minecraft mc) {
        // glanceSerial starts at -1, so the first serial seen that differs from it opens a glance
        // window. Any later change restarts the window from the current tick.
        if (StoryState.glanceSerial != glanceSerial) {
            glanceSerial = StoryState.glanceSerial;
            glanceUntil = StoryClient.ticks + StoryState.glanceTicks;
        }
        raiseLast = raise;
        boolean want = mc.player != null && StoryState.tracker
                && (CommsHud.active() || StoryClient.ticks < glanceUntil);
        // Exponential ease: each tick closes 18% of the remaining gap. Starting from 0 with the
        // target at 1, raise goes to 0.18, then 0.3276, then about 0.449.
        raise += ((want ? 1 : 0) - raise) * 0.18f;
        // Snaps the tail to exactly 0. Without this, the geometric decay would never reach zero,
        // and the hand would keep passing the lift check in onRenderHand.
        if (raise < 0.003f) raise = 0;
    }

    /** First person arm render: draws the tracker at the tracker arm's bone. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // This runs at LOWEST priority and checks for cancellation, so a handler that cancelled
        // the arm render also suppresses the tracker. Only the tracker arm gets the band.
        if (event.isCanceled() || !shown(player)
                || event.getArm() != arm(player)) {
            return;
        }
        if (!(Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart armPart = right ? model.rightArm : model.leftArm;
        // Reset the shared model to the first-person pose before reading the bone.
        model.attackTime = 0;
        model.crouching = false;
        model.swimAmount = 0;
        model.setupAnim(player, 0, 0, 0, 0, 0);
        // Hold the arm level at the bone so the tracker sits still.
        armPart.xRot = 0;
        draw(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), armPart, right,
                player.getSkin().model() == PlayerSkin.Model.SLIM);
    }

    /** Raises the empty off hand into view with the tracker while comms are
     *  active or a glance window is open. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        AbstractClientPlayer player = mc.player;
        // Interpolates between the last two ticks' raise values so the motion stays smooth between
        // ticks. Lift at or below 0.01 counts as lowered, and nothing is drawn.
        float lift = Mth.lerp(event.getPartialTick(), raiseLast, raise);
        if (player == null || lift <= 0.01f || event.isCanceled()
                || !shown(player)) {
            return;
        }
        HumanoidArm side = arm(player);
        InteractionHand hand = side == player.getMainArm()
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // arm() is always opposite the main arm, so hand resolves to OFF_HAND here.
        if (event.getHand() != hand || !event.getItemStack().isEmpty()
                || hand == InteractionHand.MAIN_HAND) {
            // Only an empty off hand is raised.
            return;
        }
        if (!(mc.getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer renderer)) {
            return;
        }
        // Ease-out of the raise amount.
        float eased = 1 - (1 - lift) * (1 - lift);
        boolean right = side == HumanoidArm.RIGHT;
        float sign = right ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The y offset pushes the arm below the view by (1 - eased) * 0.75. At eased 0.75, that is
        // 0.1875 extra down; when fully raised, it is 0.
        pose.translate(
                sign * 0.64f, -0.6f + (1 - eased) * -0.75f, -0.72f);
        pose.mulPose(Axis.YP.rotationDegrees(sign * 45f));
        pose.mulPose(Axis.YP.rotationDegrees(sign * eased * 12f));
        pose.mulPose(Axis.ZP.rotationDegrees(sign * eased * -14f));
        // This chain of fixed translations and rotations, mirrored by sign, carries the pose from
        // the raised hand position into the frame renderRightHand and renderLeftHand expect.
        // Changing the order changes the result, because each step applies in the frame left by
        // the previous one.
        pose.translate(sign * -1f, 3.6f, 3.5f);
        pose.mulPose(Axis.ZP.rotationDegrees(sign * 120f));
        pose.mulPose(Axis.XP.rotationDegrees(200f));
        pose.mulPose(Axis.YP.rotationDegrees(sign * -135f));
        pose.translate(sign * 5.6f, 0, 0);
        if (right) {
            renderer.renderRightHand(pose, event.getMultiBufferSource(),
                    event.getPackedLight(), player);
        } else {
            renderer.renderLeftHand(pose, event.getMultiBufferSource(),
                    event.getPackedLight(), player);
        }
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        ModelPart armPart = right ? model.rightArm : model.leftArm;
        // This is drawn after the hand render, inside the same push, so the tracker uses the bone
        // pose and the offsets set above.
        draw(pose, event.getMultiBufferSource(), event.getPackedLight(),
                armPart, right, player.getSkin().model() == PlayerSkin.Model.SLIM);
        pose.popPose();
    }

    /** Render layer drawing the tracker on player models. */
    public static final class Layer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(
                PoseStack pose, MultiBufferSource buffer, int light,
                AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (!shown(player)) return;
            boolean right = arm(player) == HumanoidArm.RIGHT;
            PlayerModel<AbstractClientPlayer> model = this.getParentModel();
            draw(pose, buffer, light, right ? model.rightArm : model.leftArm,
                    right, player.getSkin().model() == PlayerSkin.Model.SLIM);
        }
    }

    /** Builds the tracker from boxes, posed by the given arm bone. */
    static void draw(
            PoseStack pose, MultiBufferSource buffer, int light, ModelPart arm,
            boolean right, boolean slim) {
        // Returns before pushPose, so the push and pop stay paired on every path.
        if (!arm.visible) return;
        pose.pushPose();
        arm.translateAndRotate(pose);
        // X span matches the sleeve: 4 wide for classic arms, 3 for slim.
        float x0 = right ? (slim ? -2 : -3) : -1;
        float x1 = x0 + (slim ? 3 : 4);
        float z0 = -2, z1 = 2;

        VertexConsumer vc = buffer.getBuffer(
                RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose entry = pose.last();

        // Body band, puffed out around the arm between the rims.
        float bx0 = x0 - PUFF, bx1 = x1 + PUFF;
        float bz0 = z0 - PUFF, bz1 = z1 + PUFF;
        box(vc, entry, bx0, TOP + RIM_WIDTH, bz0, bx1, BOTTOM - RIM_WIDTH,
                bz1, BODY, light);
        // Top and bottom rims, slightly wider than the band.
        float expand = 0.08f;
        box(vc, entry, bx0 - expand, TOP, bz0 - expand,
                bx1 + expand, TOP + RIM_WIDTH, bz1 + expand, RIM_UV, light);
        box(vc, entry, bx0 - expand, BOTTOM - RIM_WIDTH, bz0 - expand,
                bx1 + expand, BOTTOM, bz1 + expand, RIM_UV, light);

        // Housing slab on the outer flank of the band.
        float hd = 1.1f;
        // The housing sits on the outer flank: -x for the right arm and +x for the left. hd is its
        // depth outward from the band.
        float hx0 = right ? bx0 - hd : bx1;
        float hx1 = right ? bx0 : bx1 + hd;
        float hy0 = TOP + 0.2f, hy1 = BOTTOM - 0.2f;
        float hz0 = -1.9f, hz1 = 1.9f;
        box(vc, entry, hx0, hy0, hz0, hx1, hy1, hz1, HOUSING, light);

        // Bezel strips above and below the screen on the housing face.
        float face = right ? hx0 - 0.02f : hx1 + 0.02f;
        float lip = 0.12f;
        float fx0 = right ? face - lip : face;
        float fx1 = right ? face : face + lip;
        box(vc, entry, fx0, hy0 + 0.15f, hz0 + 0.15f,
                fx1, hy0 + 0.45f, hz1 - 0.15f, BEZEL, light);
        box(vc, entry, fx0, hy1 - 0.45f, hz0 + 0.15f,
                fx1, hy1 - 0.15f, hz1 - 0.15f, BEZEL, light);

        // Full-bright animated screen quad just outside the housing face.
        int glow = 0xF000F0;
        float sx = right ? face - 0.03f : face + 0.03f;
        float sy0 = hy0 + 0.45f;
        float sy1 = hy1 - 0.45f;
        float sz0 = hz0 + 0.3f;
        float sz1 = hz1 - 0.3f;
        int frame = frame();
        // Frames sit side by side in the texture. For example, frame 2 spans u 16/32 = 0.5 to
        // 24/32 = 0.75, and v runs from 8/32 = 0.25 to 14/32 = 0.4375.
        float u0 = frame * FRAME_WIDTH / TEXTURE_SIZE;
        float u1 = (frame * FRAME_WIDTH + FRAME_WIDTH) / TEXTURE_SIZE;
        float v0 = FRAME_V / TEXTURE_SIZE;
        float v1 = (FRAME_V + FRAME_HEIGHT) / TEXTURE_SIZE;
        float nx = right ? -1 : 1;
        // Winding and u direction follow the side so the screen faces out.
        if (right) {
            vert(vc, entry, sx, sy0, sz1, u0, v0, glow, nx);
            vert(vc, entry, sx, sy1, sz1, u0, v1, glow, nx);
            vert(vc, entry, sx, sy1, sz0, u1, v1, glow, nx);
            vert(vc, entry, sx, sy0, sz0, u1, v0, glow, nx);
        } else {
            vert(vc, entry, sx, sy0, sz0, u0, v0, glow, nx);
            vert(vc, entry, sx, sy1, sz0, u0, v1, glow, nx);
            vert(vc, entry, sx, sy1, sz1, u1, v1, glow, nx);
            vert(vc, entry, sx, sy0, sz1, u1, v0, glow, nx);
        }

        // LED blinking every 10 ticks, full-bright while on.
        boolean on = (StoryClient.ticks / 10) % 2 == 0;
        float lx0 = right ? hx0 - 0.1f : hx1;
        float lx1 = right ? hx0 : hx1 + 0.1f;
        box(vc, entry, lx0, hy1 - 0.1f, hz1 - 0.5f,
                lx1, hy1 + 0.35f, hz1 - 0.1f,
                on ? LED_UV : LED_OFF, on ? glow : light);

        pose.popPose();
    }

    /** Box whose six faces all sample the single texel of one painted
     *  region; normals face outward. */
    private static void box(
            VertexConsumer vc, PoseStack.Pose entry,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float[] texel, int light) {
        // Every vertex of a box uses one UV point. The .5 offsets in the region tables place that
        // point at a texel centre, so each face is a flat colour.
        float u = texel[0] / TEXTURE_SIZE, v = texel[1] / TEXTURE_SIZE;
        // Inputs are in model pixels. Scaling by 1/16 converts them to block units before the
        // quads are emitted.
        x0 *= PIXEL; y0 *= PIXEL; z0 *= PIXEL;
        x1 *= PIXEL; y1 *= PIXEL; z1 *= PIXEL;
        // bottom, top, back, front, -x, +x — quad(x,y,z * 4).
        quad(vc, entry, u, v, light, 0, -1, 0,
                x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(vc, entry, u, v, light, 0, 1, 0,
                x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(vc, entry, u, v, light, 0, 0, -1,
                x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(vc, entry, u, v, light, 0, 0, 1,
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(vc, entry, u, v, light, -1, 0, 0,
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(vc, entry, u, v, light, 1, 0, 0,
                x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    /**
     * corners must hold exactly 12 floats: four x, y, z triples in emission order. One normal
     * applies to all four vertices.
     */
    private static void quad(
            VertexConsumer vc, PoseStack.Pose entry, float u, float v, int light,
            float nx, float ny, float nz, float... corners) {
        for (int i = 0; i < 4; i++) {
            vc.addVertex(entry.pose(), corners[i * 3],
                    corners[i * 3 + 1], corners[i * 3 + 2])
                    .setColor(255, 255, 255, 255)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(entry, nx, ny, nz);
        }
    }
}
