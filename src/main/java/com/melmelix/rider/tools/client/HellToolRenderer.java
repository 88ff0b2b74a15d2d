/*
 * Draws the hamaxe or the sword mesh for an item stack; which one is chosen by HellTools.isSword.
 * renderByItem moves the pose for the hand, GUI or other display context and asks HellToolsClient
 * how far the forging is for the holder. It then hands off to draw. draw uses forgePose to set
 * each bone's angle, scale and visibility, and renders the base texture. Outside the GUI and the
 * shadow pass it also renders a pulsing glow layer and, while the steel is fresh, a heat tint.
 * Flame wisps are added once forging is nearly done.
 */
package com.melmelix.rider.tools.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.client.MeshFile;
import com.melmelix.rider.moves.kit2.client.KitFlames;
import com.melmelix.rider.moves.kit2.client.ShotgunClient;
import com.melmelix.rider.tools.HellTools;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders the manifested tools in hand, GUI and world: the forging animation,
 *  the glow layer, the heat of fresh steel and the flame wisps. */
public final class HellToolRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Plain texture that the heat layer tints through vertex colour.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /**
     * tiltThird and tiltFirst are X-axis tilts in degrees for third- and first-person hands. shift
     * is how far down the mesh moves after hold has scaled it. mid is how far down it moves to
     * centre it in the default (GUI and other) contexts.
     */
    private record Kind(String mesh, ResourceLocation tex, ResourceLocation glow,
                        float tiltThird, float tiltFirst, float shift, float mid) {}
    private static final Kind HAMAXE = kind("hellfire_hamaxe", -4f, 6f, .5f, 6.5f);
    private static final Kind SWORD = kind("hellfire_sword", -6f, 8f, 0f, 10f);

    /**
     * The glow texture is the mesh texture name with "_glow" added.
     */
    private static Kind kind(String n, float tg, float tf, float sh, float mid) {
        return new Kind(n, MeshFile.texture(n), MeshFile.texture(n + "_glow"),
                tg, tf, sh, mid);
    }

    public HellToolRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    /**
     * Grip offset applied inside hold, multiplied by that pose's scale s.
     */
    private static final float GRIP = .281f;

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx,
                             PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // If no mesh data is found for the kind, nothing is drawn.
        Kind k = HellTools.isSword(stack) ? SWORD : HAMAXE;
        MeshFile.Data d = MeshFile.get(k.mesh);
        if (d == null) return;
        Minecraft mc = Minecraft.getInstance();
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Entity holder = null;

        pose.pushPose();
        // Moves to the centre of the unit cube that item renderers draw in.
        pose.translate(0.5f, 0.5f, 0.5f);
        switch (ctx) {
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                hold(pose, ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                        0f, 4f, .5f, 55f, .85f, .0625f, k.tiltThird, k.shift);
                // In third person the holder comes from ShotgunClient.rendering; in first person
                // it is the local player. In any other context it stays null, so forge progress is
                // asked for a null holder and the wisp seed is 0.
                holder = ShotgunClient.rendering;
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                hold(pose, ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        1.13f, 3.2f, 1.13f, 25f, .68f, .02875f, k.tiltFirst, k.shift);
                holder = mc.player;
            }
            default -> {
                pose.mulPose(Axis.ZP.rotationDegrees(-45f));
                pose.mulPose(Axis.YP.rotationDegrees(-90f));
                // 0.62 / 16 gives a scale of 0.03875 per mesh unit.
                float s = .62f / 16f;
                pose.scale(s, s, s);
                pose.translate(0f, -k.mid, 0f);
            }
        }
        float forge = HellToolsClient.forge(holder, pt);

        // Time is game ticks plus the partial tick, 0 when there is no level. Effects are off only
        // in the GUI.
        draw(d, k, pose, buffers, light, forge,
                (mc.level == null ? 0 : mc.level.getGameTime()) + pt,
                ctx != ItemDisplayContext.GUI, holder == null ? 0 : holder.getId());
        pose.popPose();
    }

    /**
     * m is -1 for the left hand and mirrors every X offset and rotation. Each step acts in the
     * frame left by the one before, so the order cannot be changed. For a third-person right hand
     * the first move is (0, 0.25, 0.03125).
     */
    private static void hold(PoseStack pose, boolean left, float x, float y, float z,
                             float rz, float s, float px, float tiltX, float shift) {
        float m = left ? -1f : 1f;
        pose.translate(m * x / 16f, y / 16f, z / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(m * -90f));
        pose.mulPose(Axis.ZP.rotationDegrees(m * rz));
        pose.translate(-m * GRIP * s, -GRIP * s, 0f);
        pose.mulPose(Axis.ZP.rotationDegrees(m * -45f));
        pose.mulPose(Axis.YP.rotationDegrees(m * -90f));
        pose.mulPose(Axis.XP.rotationDegrees(tiltX));
        pose.scale(px, px, px);
        pose.translate(0f, -shift, 0f);
    }

    /**
     * Clamped smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Eases from 0 at x = 0 to 1 at x = 1 with an overshoot. At x = 0.7, y = -0.3, giving 1 −
     * 0.0594 + 0.108 ≈ 1.049.
     */
    private static float pop(float x) {
        x = Mth.clamp(x, 0f, 1f);
        float y = x - 1f;
        return 1f + 2.2f * y * y * y + 1.2f * y * y;
    }

    /** Poses the bones for forge progress t (1 = done): the f0..f9 flames swell
     *  and fade in turn, the haft grows, then the head pops in. Returns the heat
     *  of the fresh steel. */
    private static float forgePose(MeshFile.Data d, float t, float[] angle, float[] scale, boolean[] hide) {
        // Every bone is reset first, so bones with other names stay at angle 0, scale 1 and shown.
        for (int b = 0; b < d.bones(); b++) {
            String n = d.names[b];
            angle[b] = 0f;
            scale[b] = 1f;
            hide[b] = false;
            // Bones named 'f' plus one digit are flames. The digit i delays each flame by 0.1 of
            // forge progress.
            if (n.length() == 2 && n.charAt(0) == 'f') {
                int i = n.charAt(1) - '0';
                // a runs 0 to 1 while a flame swells from 0.25 to 1.3, then 1 to 1.6 while it
                // shrinks to 0. For f2 at t = 0.5, a ≈ 0.833, smooth gives ≈ 0.926 and sc ≈ 1.22.
                // Every flame is hidden once t reaches 1.
                float a = (t - .1f * i) / .36f;
                float sc = t >= 1f || a <= 0f || a >= 1.6f ? 0f
                        : a < 1f ? .25f + 1.05f * smooth(a)
                        : 1.3f * (1f - smooth((a - 1f) / .6f));
                hide[b] = sc <= .01f;
                // The scale never drops below 0.01, even for a hidden flame.
                scale[b] = Math.max(sc, .01f);
                // Spins 420 degrees per whole forge, with each flame offset by 40 degrees,
                // converted to radians.
                angle[b] = (420f * t + 40f * i) * (float) (Math.PI / 180);
            } else if (t < 1f && n.equals("haft")) {
                // The haft grows from t = 0.18 to t = 0.60 and keeps a floor of 0.001.
                scale[b] = Math.max(.001f, smooth((t - .18f) / .42f));
                hide[b] = scale[b] <= .01f;
            } else if (t < 1f && n.equals("head")) {
                // The head stays hidden until t = 0.52, then pops in by t = 0.88 with pop's
                // overshoot.
                float h = (t - .52f) / .36f;
                scale[b] = h > 0f ? pop(h) : .001f;
                hide[b] = h <= 0f;
            }
        }
        // Heat is 1 up to t = 0.55, fades to 0 at t = 1, and is 0 once forging is done.
        return t >= 1f ? 0f : Math.max(0f, 1f - smooth((t - .55f) / .45f));
    }

    private static void draw(MeshFile.Data d, Kind k, PoseStack pose, MultiBufferSource buffers,
                             int light, float forge, float time, boolean fx, int seed) {
        int n = d.bones();
        float[] angle = new float[n], scale = new float[n];
        boolean[] hide = new boolean[n];
        float heat = forgePose(d, forge, angle, scale, hide);
        Matrix4f[] mats = d.matrices();
        // Turns the per-bone angles and scales into the bone matrices used by every render call
        // below.
        d.pose(angle, scale, mats);
        boolean detail = !LowPerf.on();

        MeshFile.render(d, pose, mats,
                buffers.getBuffer(RenderType.entityCutoutNoCull(k.tex)),
                light, OverlayTexture.NO_OVERLAY, null, 0f, -1, -1, detail, hide);

        // Only the base texture is drawn in the GUI and in a shader shadow pass.
        if (!fx || ShaderCompat.shadowPass()) return;

        // pulsing glow layer
        float[] glow = new float[6];
        // Slots 1 to 3 pulse on different periods, slot 4 is held at 1, and slots 0 and 5 stay 0.
        glow[1] = .86f + .14f * Mth.sin(time * .45f);
        glow[2] = .72f + .28f * Mth.sin(time * .13f + 1.7f);
        glow[3] = .80f + .20f * Mth.sin(time * .21f);
        glow[4] = 1f;
        MeshFile.render(d, pose, mats,
                buffers.getBuffer(RenderType.eyes(ZarathosTex.cur(k.glow))),
                15728880, OverlayTexture.NO_OVERLAY, glow, 0.02f, -1, -1, detail, hide);

        if (heat > .01f) {
            // Opaque orange scaled by heat: at heat 0.5 the channels are 75, 30 and 5.
            int c = 0xff000000 | ((int) (150 * heat) << 16)
                    | ((int) (60 * heat) << 8) | (int) (10 * heat);
            MeshFile.render(d, pose, mats,
                    buffers.getBuffer(RenderType.eyes(WHITE)),
                    15728880, OverlayTexture.NO_OVERLAY, null, 0.03f, c, c, detail, hide);
        }
        // Wisps start at 95% forge progress.
        if (forge >= .95f) wisps(d, mats, pose, buffers, time, seed);
    }

    /** Flame sprites at the mesh's wisp sockets, turned about the view's up axis
     *  to face the eye; three in low-performance mode, else five. */
    private static void wisps(MeshFile.Data d, Matrix4f[] mats, PoseStack pose,
                              MultiBufferSource buffers, float time, int seed) {
        // The inverse pose brings the view's up axis and the eye into mesh space. Nothing is drawn
        // when the matrix is singular or up collapses to zero length.
        Matrix4f inv = new Matrix4f(pose.last().pose());
        if (Math.abs(inv.determinant()) < 1e-12f) return;
        inv.invert();
        Vector3f up = inv.transformDirection(new Vector3f(0, 1, 0));
        if (up.lengthSquared() < 1e-12f) return;
        up.normalize();
        Vector3f eye = inv.transformPosition(new Vector3f());
        VertexConsumer vc = buffers.getBuffer(
                RenderType.eyes(ZarathosTex.cur(KitFlames.TEX)));
        PoseStack.Pose last = pose.last();
        // The animation frame advances every 2 ticks. Each wisp's hash of seed and index picks one
        // of 4 columns and offsets its frame among 8 rows.
        int step = (int) Math.floor(time / 2f);
        int count = LowPerf.on() ? 3 : 5;
        Vector3f side = new Vector3f(), to = new Vector3f();
        for (int i = 0; i < count; i++) {
            Vector3f p = d.socket(mats, "wisp" + i);
            if (p == null) continue;
            int h0 = KitFlames.hash(seed * 31 + i, 77);
            float flick = .85f + .3f * Mth.sin(time * .6f + i * 2.1f);
            // Even wisps are 3.4 tall and odd ones 4.7, times a flicker between 0.55 and 1.15.
            // Width is a quarter of the height.
            float h = (3.4f + 1.3f * (i % 2)) * flick;
            float w = h * .25f;
            to.set(eye).sub(p);
            // side is perpendicular to both up and the line to the eye, so the quad faces the
            // viewer. It is skipped when the eye lies along up.
            up.cross(to, side);
            if (side.lengthSquared() < 1e-10f) continue;
            side.normalize(w);
            int variant = Math.floorMod(h0 >>> 7, 4);
            int frame = Math.floorMod(step + (h0 >>> 13), 8);
            float u0 = variant / 4f, u1 = (variant + 1) / 4f;
            float v0 = frame / 8f, v1 = (frame + 1) / 8f;
            // The base sits 0.4 below the socket along up.
            float bx = p.x - up.x * .4f, by = p.y - up.y * .4f, bz = p.z - up.z * .4f;
            float tx = bx + up.x * h, ty = by + up.y * h, tz = bz + up.z * h;
            // Corners go bottom-left, bottom-right, top-right, top-left, with v1 at the bottom of
            // the frame.
            vertex(vc, last, bx - side.x, by - side.y, bz - side.z, u0, v1);
            vertex(vc, last, bx + side.x, by + side.y, bz + side.z, u1, v1);
            vertex(vc, last, tx + side.x, ty + side.y, tz + side.z, u1, v0);
            vertex(vc, last, tx - side.x, ty - side.y, tz - side.z, u0, v0);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v) {
        // Every wisp vertex gets the same grey tint, light value and upward normal.
        vc.addVertex(pose.pose(), x, y, z).setColor(0xFFE0E0E0)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0f, 1f, 0f);
    }
}
