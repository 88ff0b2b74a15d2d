package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.kolkata.Flashlight;
import com.melmelix.kolkata.Kolkata;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the cone of every lit flashlight: a wide spill and a tighter core from the
 * carrier's hand to whatever the beam hits, plus a flare at the hand. Our own beam is
 * skipped while in first person.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FlashBeamClient {

    private FlashBeamClient() {
    }

    /** How far the beam reaches, in blocks. */
    static final double REACH = 13;
    /** Half-angles of the core and the spill, in degrees. */
    static final float CORE_DEG = 7f;
    static final float SPILL_DEG = 15f;
    static final int SIDES = 12;

    private static final float[] WARM = {1f, 0.93f, 0.74f};
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    private record Beam(Vec3 from, Vec3 to, Vec3 dir) {
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Draw once, after entities, outside the shader shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ShaderCompat.shadowPass()) {
            return;
        }
        if (!LateGlow.deferring()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !Kolkata.isLevel(mc.level)) {
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);

        // Collect first, draw once: every beam goes into the same buffer.
        List<Beam> beams = new ArrayList<>();
        for (Player p : mc.level.players()) {
            // Players more than 96 blocks away are skipped; the check compares squared distances
            // (9216).
            if (p.isSpectator() || p.isInvisible() || p.distanceToSqr(mc.player) > 96 * 96) {
                continue;
            }
            // The offhand wins when both hands hold a lit flashlight, and picks the arm opposite
            // the main one.
            boolean offLit = Flashlight.lit(p.getOffhandItem());
            if (!offLit && !Flashlight.lit(p.getMainHandItem())) {
                continue;
            }
            // Our own beam isn't drawn while we look through our own eyes.
            if (p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                continue;
            }
            // Which arm the beam starts from decides which side of the body the hand offset goes.
            HumanoidArm arm = offLit ? p.getMainArm().getOpposite() : p.getMainArm();
            beams.add(beam(mc, p, arm, partial));
        }
        if (beams.isEmpty()) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        boolean emissive = LateGlow.emissive();
        // Hand the drawing to LateGlow's deferred pass.
        LateGlow.defer((pose, buffers) -> {
            // Emissive mode draws through the eyes type with a plain white texture.
            VertexConsumer vc = buffers.getBuffer(emissive
                    ? RenderType.eyes(WHITE) : LateGlow.glowType());
            Matrix4f m = pose.last().pose();
            for (Beam b : beams) {
                cone(vc, m, b, cam, SPILL_DEG, 0.10f, emissive);
                cone(vc, m, b, cam, CORE_DEG, 0.20f, emissive);
                flare(vc, m, b.from, cam, 0.16f, 0.55f, emissive);
            }
        });
    }

    private static Beam beam(Minecraft mc, Player p, HumanoidArm arm, float partial) {
        // The hand follows the body's yaw, not the head's.
        float body = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        // Right and forward vectors from the body yaw; e.g. yaw 0 gives right (-1, 0, 0) and
        // forward (0, 0, 1).
        Vec3 right = new Vec3(-Mth.cos(body), 0, -Mth.sin(body));
        Vec3 fwd = new Vec3(-Mth.sin(body), 0, Mth.cos(body));
        Vec3 feet = p.getPosition(partial);
        // The hand sits 0.36 blocks to the side, 0.30 forward, and 1.3 up (1.0 when crouching).
        double side = arm == HumanoidArm.RIGHT ? 0.36 : -0.36;
        Vec3 hand = feet.add(0, p.isCrouching() ? 1.0 : 1.3, 0)
                .add(right.scale(side)).add(fwd.scale(0.30));
        Vec3 dir = p.getViewVector(partial).normalize();
        // Starts 0.45 along the view so the cone begins ahead of the hand instead of inside the
        // body.
        Vec3 from = hand.add(dir.scale(0.45));
        Vec3 end = from.add(dir.scale(REACH));
        // Stop the beam at the first block it hits.
        HitResult hit = mc.level.clip(new ClipContext(from, end, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p));
        // On a miss the beam runs the full 13 blocks.
        Vec3 to = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        return new Beam(from, to, dir);
    }

    /** A truncated cone from the hand to the hit point, brightest at the hand and fading to nothing at the far end. */
    private static void cone(VertexConsumer vc, Matrix4f m, Beam b, Vec3 cam, float deg,
                             float a, boolean emissive) {
        double len = b.from.distanceTo(b.to);
        // Beams shorter than 0.3 blocks, such as when facing a wall up close, draw nothing.
        if (len < 0.3) {
            return;
        }
        // The helper axis switches to X when the beam is near vertical, so the cross product never
        // collapses to zero.
        Vec3 u = b.dir.cross(Math.abs(b.dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
                .normalize();
        Vec3 v = u.cross(b.dir).normalize();
        // The far radius grows with beam length; e.g. 13 blocks at 15 degrees gives about 3.48, at
        // 7 degrees about 1.60.
        double r = len * Math.tan(Math.toRadians(deg));
        double r0 = 0.05; // radius at the hand
        // Each of the 12 sides emits two quads of four vertices: near to middle ring, then middle
        // to far.
        for (int i = 0; i < SIDES; i++) {
            double t0 = Math.PI * 2 * i / SIDES;
            double t1 = Math.PI * 2 * (i + 1) / SIDES;
            Vec3 o0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
            Vec3 o1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
            Vec3 n0 = b.from.add(o0.scale(r0));
            Vec3 n1 = b.from.add(o1.scale(r0));
            Vec3 f0 = b.to.add(o0.scale(r));
            Vec3 f1 = b.to.add(o1.scale(r));
            // Three rings: the near ring at full alpha, a ring a third of the way out at
            // reduced alpha, and the far ring fully transparent.
            Vec3 m0 = n0.lerp(f0, 0.33);
            Vec3 m1 = n1.lerp(f1, 0.33);
            // The middle ring uses 55% of the near alpha, e.g. 0.10 becomes 0.055.
            float am = a * 0.55f;
            vertex(vc, m, n0, cam, a, emissive);
            vertex(vc, m, n1, cam, a, emissive);
            vertex(vc, m, m1, cam, am, emissive);
            vertex(vc, m, m0, cam, am, emissive);
            vertex(vc, m, m0, cam, am, emissive);
            vertex(vc, m, m1, cam, am, emissive);
            vertex(vc, m, f1, cam, 0f, emissive);
            vertex(vc, m, f0, cam, 0f, emissive);
        }
    }

    /** A small camera-facing disc, brightest in the middle and fading out at the rim. */
    private static void flare(VertexConsumer vc, Matrix4f m, Vec3 at, Vec3 cam, float size,
                              float a, boolean emissive) {
        Vec3 view = at.subtract(cam);
        // Skipped when the flare sits on the camera, where the view direction cannot be
        // normalised.
        if (view.lengthSqr() < 1.0E-4) {
            return;
        }
        Vec3 d = view.normalize();
        Vec3 u = d.cross(Math.abs(d.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = u.cross(d).normalize();
        for (int i = 0; i < SIDES; i++) {
            double t0 = Math.PI * 2 * i / SIDES;
            double t1 = Math.PI * 2 * (i + 1) / SIDES;
            Vec3 p0 = at.add(u.scale(Math.cos(t0) * size)).add(v.scale(Math.sin(t0) * size));
            Vec3 p1 = at.add(u.scale(Math.cos(t1) * size)).add(v.scale(Math.sin(t1) * size));
            // The centre vertex is repeated so each slice forms a four-vertex quad that narrows to
            // a point.
            vertex(vc, m, at, cam, a, emissive);
            vertex(vc, m, at, cam, a, emissive);
            vertex(vc, m, p1, cam, 0f, emissive);
            vertex(vc, m, p0, cam, 0f, emissive);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 cam, float a,
                               boolean emissive) {
        // Alpha is clamped and multiplied into the colour, while the vertex alpha stays at 1.
        a = Mth.clamp(a, 0f, 1f);
        // Positions are made relative to the camera before being cast to float, keeping precision
        // far from the origin.
        float x = (float) (p.x - cam.x);
        float y = (float) (p.y - cam.y);
        float z = (float) (p.z - cam.z);
        if (emissive) {
            // The emissive path also needs UV, overlay, full-bright light and a normal; the other
            // path sets colour only.
            vc.addVertex(m, x, y, z).setColor(WARM[0] * a, WARM[1] * a, WARM[2] * a, 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(0, 1, 0);
        } else {
            vc.addVertex(m, x, y, z).setColor(WARM[0] * a, WARM[1] * a, WARM[2] * a, 1f);
        }
    }
}
