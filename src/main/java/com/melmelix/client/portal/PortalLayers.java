package com.melmelix.client.portal;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.earth10005.client.DoomCrackle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Shared portal-layer helpers: camera-relative geometry, the white texture layers tint from, and buffer selection
 * for solid, soft and glowing layers, deferred through {@link LateGlow} when it is deferring and no shader pack is on.
 * Also the shared {@link #crackle(PoseStack, MultiBufferSource, Crackle)}.
 */
public final class PortalLayers {
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final float BEHIND = 0.012F;

    private PortalLayers() {
    }

    /**
     * Camera-relative xyz rotated by yaw (about Y) then pitch (about X). Returns {x, y, |depth|, flipped}: when the
     * point lies behind ({@code z < 0}) x is mirrored and {@code flipped} is 1, otherwise 0.
     */
    public static float[] view(double relX, double relY, double relZ, float yawDeg, float pitchDeg) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        // Yaw about Y: x1 and z1 are the input turned in the XZ plane; y is untouched until the
        // pitch step.
        double x1 = relX * Math.cos(yaw) - relZ * Math.sin(yaw);
        double z1 = relX * Math.sin(yaw) + relZ * Math.cos(yaw);
        // Pitch about X mixes y with the yawed z1; x1 is left as is.
        double y = relY * Math.cos(pitch) + z1 * Math.sin(pitch);
        double z = -relY * Math.sin(pitch) + z1 * Math.cos(pitch);
        // A point behind the viewer mirrors x, so that with |z| it reads as if seen in front; the
        // flag records the mirror.
        boolean flipped = z < 0;
        return new float[]{(float) (flipped ? -x1 : x1), (float) y,
                (float) Math.abs(z), flipped ? 1.0F : 0.0F};
    }

    /**
     * The {@link #view} vector without its flag; when the view was flipped, x and z are negated back.
     */
    public static float[] eye(double relX, double relY, double relZ, float yawDeg, float pitchDeg) {
        float[] v = view(relX, relY, relZ, yawDeg, pitchDeg);
        // Undoes the mirror: x is negated back and depth becomes the signed z again, so a point
        // behind yields negative z.
        if (v[3] > 0) return new float[]{-v[0], v[1], -v[2]};
        return new float[]{v[0], v[1], v[2]};
    }

    /** Buffer + matrix for the solid white cutout layer. */
    public static PortalSmooth.Out solid(MultiBufferSource buffer, PoseStack pose) {
        return new PortalSmooth.Out(buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE)), pose.last().pose(), true, false, false);
    }

    /** A solid cutout layer of a given texture. */
    public static PortalSmooth.Out solid(MultiBufferSource buffer, PoseStack pose, ResourceLocation texture) {
        return new PortalSmooth.Out(buffer.getBuffer(RenderType.entityCutoutNoCull(texture)), pose.last().pose(), true, false, false);
    }

    /**
     * A textured translucent layer: deferred as a decal when {@link LateGlow} is deferring and no shader pack is on,
     * otherwise drawn now on the entity translucent pipeline.
     */
    public static void soft(PoseStack pose, MultiBufferSource buffer, ResourceLocation texture, Consumer<PortalSmooth.Out> layer) {
        // Deferral is skipped under a shader pack, which takes the entity translucent path at
        // once.
        if (!ShaderCompat.shaderPackOn() && LateGlow.deferring()) {
            // The current pose is captured now; the deferred callback draws with the stack
            // snapshot it is given, not this live one.
            PoseStack.Pose snap = pose.last();
            LateGlow.defer(snap, (s, c) -> layer.accept(new PortalSmooth.Out(
                    c.getBuffer(ModRenderTypes.decal(texture)), s.last().pose(), true, false, false)));
        } else {
            layer.accept(new PortalSmooth.Out(buffer.getBuffer(RenderType.entityTranslucent(texture)), pose.last().pose(), true, false, false));
        }
    }

    /**
     * A white emissive layer: translucent emissive under a shader pack, deferred on the energy type while
     * {@link LateGlow} is deferring, otherwise the glow decal.
     */
    public static void glow(PoseStack pose, MultiBufferSource buffer, Consumer<PortalSmooth.Out> layer) {
        // The shader-pack check comes before deferral, so a pack always draws at once, even while
        // deferring.
        if (ShaderCompat.shaderPackOn()) {
            layer.accept(new PortalSmooth.Out(buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE)), pose.last().pose(), true, false, false));
        } else if (LateGlow.deferring()) {
            LateGlow.defer(pose.last(), (s, c) -> layer.accept(new PortalSmooth.Out(
                    c.getBuffer(ModRenderTypes.ENERGY), s.last().pose(), false, false, true)));
        } else {
            layer.accept(new PortalSmooth.Out(buffer.getBuffer(ModRenderTypes.glowDecal(WHITE)), pose.last().pose(), true, false, true));
        }
    }

    /**
     * Draws crackle geometry twice: the solid body now, then the glow pass offset by {@code BEHIND}, deferred through
     * {@link LateGlow} when it is deferring and no shader pack is on. {@link DoomCrackle}'s flags are restored afterwards.
     */
    public static void crackle(PoseStack pose, MultiBufferSource buffer, Crackle crackle) {
        boolean low = LowPerf.on();
        boolean pack = ShaderCompat.shaderPackOn();
        // DoomCrackle flags are static and shared, so the old values are saved here and restored
        // at the end for other callers.
        boolean was = DoomCrackle.emissive;
        boolean wasLow = DoomCrackle.low;
        DoomCrackle.low = low;
        DoomCrackle.emissive = true;
        // Body pass: only the body consumer is given, with no offset; it always draws now,
        // whatever the glow path.
        crackle.draw(null, buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE)), pose.last().pose(), 0F);
        if (pack || !LateGlow.deferring()) {
            // Drawn now: shader pack on, or nothing is being deferred.
            crackle.draw(buffer.getBuffer(pack ? RenderType.eyes(WHITE) : ModRenderTypes.glowDecal(WHITE)), null, pose.last().pose(), BEHIND);
        } else {
            // The callback runs later, after this method has restored the flags, so it sets both
            // flags again itself; low is taken from this call.
            LateGlow.defer(pose.last(), (snap, c) -> {
                boolean prevEmissive = DoomCrackle.emissive;
                boolean prevLow = DoomCrackle.low;
                DoomCrackle.emissive = false; // the deferred pass draws the non-emissive variant
                DoomCrackle.low = low;
                crackle.draw(c.getBuffer(ModRenderTypes.ENERGY), null, snap.last().pose(), BEHIND);
                DoomCrackle.emissive = prevEmissive;
                DoomCrackle.low = prevLow;
            });
        }
        // Restored on every path, including the deferred one, because the deferred draw does not
        // run inside this method.
        DoomCrackle.emissive = was;
        DoomCrackle.low = wasLow;
    }

    /**
     * A null glow or body consumer means that pass is skipped; behind is the offset for the glow
     * pass.
     */
    public interface Crackle {
        void draw(VertexConsumer glow, VertexConsumer body, Matrix4f pose, float behind);
    }
}
