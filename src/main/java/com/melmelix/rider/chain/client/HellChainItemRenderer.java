/*
 * Draws the hell chain item in one of three ways: a simulated, glowing, flaming rope in the
 * main-hand first-person view, nothing in the other hand views, and a flat textured quad in every
 * other context. renderByItem picks the branch from the display context and the player's main arm,
 * and mirrors the rope for left-handed players. firstPerson advances the shared ViewRope, lays
 * links along it and along a fixed rising strand chosen by spin or lasso state, then adds a glow
 * layer and flames unless this is the shadow pass. VIEW_ROPE is static, so its points and
 * last-frame camera state are shared by every render of this item.
 */
package com.melmelix.rider.chain.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the hell chain item: a simulated rope with glow and flames in the first-person main
 * hand, nothing in the other hand slots, and a flat icon everywhere else.
 */
public class HellChainItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** Flat icon drawn outside the hand display contexts. */
    private static final ResourceLocation ICON =
            MelmeLixMod.id("textures/item/hell_chain.png");

    /** Rope simulation for the held chain in first person. */
    private static final ViewRope VIEW_ROPE = new ViewRope();

    public HellChainItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, the renderer treats the hand as the right hand.
        boolean leftArm = mc.player != null && mc.player.getMainArm() == HumanoidArm.LEFT;
        // Only the main hand's first-person context draws the rope. For a left-handed player,
        // FIRST_PERSON_RIGHT_HAND fails this test and is also excluded below, so the off hand
        // draws nothing.
        if (context == (leftArm
                ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)) {
            // Mirror the first-person rope for left-handed players.
            if (leftArm) {
                // The three transforms map x to 1 - x around the item's centre line. The grip at x
                // 0.5 stays put, and the far end at -0.62 moves to 1.62. Push and pop keep the
                // flip from leaking into the caller's pose.
                pose.pushPose();
                pose.translate(0.5F, 0.0F, 0.0F);
                pose.scale(-1.0F, 1.0F, 1.0F);
                pose.translate(-0.5F, 0.0F, 0.0F);
                firstPerson(pose, buffer, light);
                pose.popPose();
            } else {
                firstPerson(pose, buffer, light);
            }
        } else if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            // Reached only for contexts outside the four hand views.
            sprite(pose, buffer, light);
        }
    }

    private static void sprite(PoseStack pose, MultiBufferSource buffer, int light) {
        // Lays one quad over the unit square at depth 0.5. V is flipped so the top of the texture
        // sits at y 1.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(ICON));
        PoseStack.Pose last = pose.last();
        float depth = 0.5F;
        vertex(vc, last, 0, 0, depth, 0, 1, light);
        vertex(vc, last, 1, 0, depth, 1, 1, light);
        vertex(vc, last, 1, 1, depth, 1, 0, light);
        vertex(vc, last, 0, 1, depth, 0, 0, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int light) {
        // Each vertex is untinted white with no overlay, and has a +z normal transformed by the
        // pose.
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(1F, 1F, 1F, 1F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0F, 0F, 1F);
    }

    private static void firstPerson(PoseStack pose, MultiBufferSource buffer, int light) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) {
            return;
        }
        ChainDraw.load();
        // t is a continuous tick time that the flames below use for animation.
        float w = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float t = p.tickCount + w;

        boolean spinning = ChainClientState.spinning(p);
        boolean casting = ChainClientState.lasso(p) != null;

        // Link sizes below are multiples of this. For example, the grip link is 1.4 / 16 = 0.0875.
        float scale = 1 / 16F;

        // The far end of the slack rope drops as the spin winds up.
        float raise = spinning ? Mth.clamp(ChainClientState.spinTicks(p, w) / 5F, 0F, 1F) * 0.54F : 0F;
        // Spin ticks are read once here and passed to both spinPower and spinAngle.
        float sp = ChainClientState.spinTicks(p, w);

        // Slack rope hanging from the grip across the view.
        float[] rope = VIEW_ROPE.step(p, w, 0.5F, 0.42F, 0.5F, -0.62F, 0.42F - raise - 0.05F,
                0.5F, spinning ? ChainClientState.spinPower(sp) : 0F,
                ChainClientState.spinAngle(sp));
        // Rope rising from the grip: a tall strand while spinning, a short forward one while cast.
        float[] coil = spinning
                ? new float[]{ 0.5F, 0.42F, 0.5F,   0.52F, 1.3F, 0.35F,   0.55F, 2.2F, 0.10F }
                : null;
        // Strands are xyz triples starting at the grip (0.5, 0.42, 0.5), the same point as the
        // rope's first end.
        float[] cast = casting
                ? new float[]{ 0.5F, 0.42F, 0.5F,   0.5F, 0.55F, -0.4F }
                : null;
        // When both states hold, spinning takes precedence over casting.
        float[] prop = coil != null ? coil : cast;
        boolean plain = prop == null;
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffer.getBuffer(ChainDraw.base());
        // A single link at the grip when no rope rises from it.
        if (plain) {
            ChainDraw.link(vc, last, 0.5F, 0.55F, 0.5F, 0F, 1F, 0F, 1F, 0F, 0F, 1.4F * scale,
                    light, false, 1F);
        }
        float end = 1.5F;
        // The returned array is read below as xyz triples of link centres, which become flame
        // positions.
        float[] cLine = ChainDraw.along(vc, last, rope, scale, end * scale, 1, 1F, 0F, 0F, light,
                false, 1F, 120);
        // An empty array stands in when there is no strand, so the concatenation below needs no
        // special case.
        float[] cProp = prop == null ? new float[0]
                : ChainDraw.along(vc, last, prop, scale, end * scale, 0, 1F, 0F, 0F, light,
                        false, 1F, 80);
        // The base links are already drawn at this point, so shadows still include the chain.
        if (ShaderCompat.shadowPass()) {
            return; // no glow or flames in the shadow pass
        }
        // Full-bright glow layer over the same links.
        VertexConsumer glow = buffer.getBuffer(ChainDraw.glow());
        if (plain) {
            // 15728880 is the packed full-bright light value (block and sky both 15), so the glow
            // ignores world light.
            ChainDraw.link(glow, last, 0.5F, 0.55F, 0.5F, 0F, 1F, 0F, 1F, 0F, 0F, 1.4F * scale,
                    15728880, true, 1F);
        }
        ChainDraw.along(glow, last, rope, scale, end * scale, 1, 1F, 0F, 0F, 15728880, true, 1F,
                120);
        if (prop != null) {
            ChainDraw.along(glow, last, prop, scale, end * scale, 0, 1F, 0F, 0F, 15728880, true, 1F,
                    80);
        }
        // Flames on every second link centre of both ropes, moved into view space.
        float[] both = new float[cLine.length + cProp.length];
        System.arraycopy(cLine, 0, both, 0, cLine.length);
        System.arraycopy(cProp, 0, both, cLine.length, cProp.length);
        cLine = ChainLayer.every(both, 2);
        // Points are moved into view space here because the flames are drawn below with a fresh
        // identity PoseStack, which would otherwise drop the current item transform.
        Matrix4f m = last.pose();
        float[] world = new float[cLine.length];
        Vector3f out = new Vector3f();
        for (int i = 0; i < cLine.length / 3; i++) {
            m.transformPosition(cLine[i * 3], cLine[i * 3 + 1], cLine[i * 3 + 2], out);
            world[i * 3] = out.x;
            world[i * 3 + 1] = out.y;
            world[i * 3 + 2] = out.z;
        }
        // The new PoseStack is identity, so the already-transformed positions are not transformed
        // a second time.
        ChainFlames.draw(new PoseStack(), buffer.getBuffer(ChainDraw.flames()), world, 0.11F, 0.18F,
                0.95F, t, 7);
    }

    /**
     * Verlet rope between two fixed ends in item space, reacting to gravity along the view
     * pitch, camera turns, walking and the spin.
     */
    static final class ViewRope {
        /**
         * Fourteen points give thirteen segments.
         */
        static final int N = 14;
        /**
         * Current and previous positions hold the Verlet state, in which velocity is the
         * difference between the two.
         */
        final float[] x = new float[N];
        final float[] y = new float[N];
        final float[] z = new float[N];
        final float[] px = new float[N];
        final float[] py = new float[N];
        final float[] pz = new float[N];
        /**
         * Holds System.nanoTime from the previous step, used for dt and for detecting pauses.
         */
        long last;
        /**
         * These hold the previous step's view and walk values, so each call reacts only to the
         * change since the last frame.
         */
        float lastYaw;
        float lastPitch;
        float lastWalk;
        boolean ready;

        /**
         * Returns N xyz triples with the ends pinned at (x0, y0, z0) and (x1, y1, z1). dir is an
         * angle in radians, and spin scales a push along it.
         */
        float[] step(LocalPlayer p, float w, float x0, float y0, float z0, float x1, float y1, float z1,
                     float spin, float dir) {
            long now = System.nanoTime();
            float yaw = Mth.lerp(w, p.yRotO, p.getYRot());
            float pitch = Mth.lerp(w, p.xRotO, p.getXRot());
            float walk = Mth.lerp(w, p.walkDistO, p.walkDist);
            float stand = (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1) + (z0 - z1) * (z0 - z1));
            // For the caller's ends with raise 0, the straight distance is about 1.121. That times
            // 1.25 is 1.401, below the 1.7 floor, so rope is 1.7 and seg is about 0.131.
            float rope = Math.max(1.7F, stand * 1.25F);
            float seg = rope / (N - 1);
            // Reset to a sagging arc on first use or after a long pause.
            if (!ready || now - last > 500_000_000L) {
                // Each point sags by sin(f·π)·0.5, deepest mid-rope. Setting the previous position
                // equal to the current one starts it at rest.
                for (int i = 0; i < N; i++) {
                    float f = i / (float) (N - 1);
                    x[i] = px[i] = Mth.lerp(f, x0, x1);
                    y[i] = py[i] = Mth.lerp(f, y0, y1) - Mth.sin(f * Mth.PI) * 0.5F;
                    z[i] = pz[i] = Mth.lerp(f, z0, z1);
                }
                ready = true;
                // Resetting the stored time and angles makes this call's dt and deltas zero, so
                // the fresh arc is not kicked.
                last = now;
                lastYaw = yaw;
                lastPitch = pitch;
                lastWalk = walk;
            }
            // dt is capped at 0.05 s so a slow frame cannot make the rope jump.
            float dt = Math.min(0.05F, (now - last) / 1_000_000_000F);
            last = now;
            // Uses about one substep per 1/120 s, clamped to between 1 and 6. For example, dt
            // 0.016 gives round(1.92) = 2 steps of h 0.008.
            int steps = Math.max(1, Math.min(6, Math.round(dt * 120F)));
            float h = dt / steps;
            float pr = pitch * Mth.DEG_TO_RAD;
            // Gravity of 16 is tilted by pitch. Level view (pitch 0) gives gy -16 and gz 0, while
            // looking straight down (pitch 90) gives gy about 0 and gz -16.
            float gy = -Mth.cos(pr) * 16F;
            float gz = -Mth.sin(pr) * 16F;
            // wrapDegrees keeps a turn across ±180 small: going from 179 to -179 yields 2 degrees,
            // not -358.
            float dYaw = Mth.wrapDegrees(yaw - lastYaw) * Mth.DEG_TO_RAD;
            float dPitch = (pitch - lastPitch) * Mth.DEG_TO_RAD;
            float dWalk = walk - lastWalk;
            lastYaw = yaw;
            lastPitch = pitch;
            lastWalk = walk;
            for (int s = 0; s < steps; s++) {
                for (int i = 1; i < N - 1; i++) {
                    float f = i / (float) (N - 1);
                    // Multiplying the implicit velocity by 0.97 each substep damps the swing.
                    float vx = (x[i] - px[i]) * 0.97F;
                    float vy = (y[i] - py[i]) * 0.97F;
                    float vz = (z[i] - pz[i]) * 0.97F;
                    px[i] = x[i];
                    py[i] = y[i];
                    pz[i] = z[i];
                    // k weights the spin push fully at the grip and not at all at the far end.
                    float k = 1F - f;
                    // Turns are spread evenly over the substeps. The sin(f·π) factor is zero at
                    // the ends and strongest mid-rope.
                    x[i] += vx - dYaw / steps * 0.6F * Mth.sin(f * Mth.PI)
                            + Mth.cos(dir) * spin * 6F * h * h * k;
                    y[i] += vy + gy * h * h + dPitch / steps * 0.4F * Mth.sin(f * Mth.PI) + Mth.sin(dWalk * 9F) * 0.002F;
                    z[i] += vz + gz * h * h + Mth.sin(dir) * spin * 6F * h * h * k;
                }
                // Pin both ends and pull overlong segments back to length.
                for (int it = 0; it < 8; it++) {
                    // The ends are re-pinned on every iteration because corrections move only free
                    // points, and the integration loop skips the ends.
                    x[0] = x0;
                    y[0] = y0;
                    z[0] = z0;
                    x[N - 1] = x1;
                    y[N - 1] = y1;
                    z[N - 1] = z1;
                    for (int i = 0; i < N - 1; i++) {
                        float dx = x[i + 1] - x[i];
                        float dy = y[i + 1] - y[i];
                        float dz = z[i + 1] - z[i];
                        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Only stretched segments are corrected, so the rope can go slack but not
                        // longer than rope. The tiny-length test avoids dividing by zero.
                        if (d <= seg || d < 1.0e-6F) {
                            continue;
                        }
                        // Pinned endpoints get weight 0, so the free neighbour takes the whole
                        // correction.
                        float wa = i == 0 ? 0F : 1F;
                        float wb = i + 1 == N - 1 ? 0F : 1F;
                        if (wa + wb <= 0F) {
                            continue;
                        }
                        // Example: d 0.2, seg 0.13, both ends free gives c = 0.07 / 0.2 / 2 =
                        // 0.175. Each point then moves 0.035 along the segment, closing the 0.07
                        // gap.
                        float c = (d - seg) / d / (wa + wb);
                        x[i] += dx * c * wa;
                        y[i] += dy * c * wa;
                        z[i] += dz * c * wa;
                        x[i + 1] -= dx * c * wb;
                        y[i + 1] -= dy * c * wb;
                        z[i + 1] -= dz * c * wb;
                    }
                }
            }
            // Results go into a new array each call, so callers never hold the simulation's own
            // arrays.
            float[] out = new float[N * 3];
            for (int i = 0; i < N; i++) {
                out[i * 3] = x[i];
                out[i * 3 + 1] = y[i];
                out[i * 3 + 2] = z[i];
            }
            return out;
        }
    }
}
