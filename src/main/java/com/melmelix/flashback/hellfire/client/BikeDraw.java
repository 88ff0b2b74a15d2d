package com.melmelix.flashback.hellfire.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.HellBike;
import com.melmelix.rider.zarathos.client.ZarathosScope;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the bike in both of its forms: the chopper, which scorches and falls apart as the
 * transformation progresses, and the hellcycle, whose parts grow in one by one.
 */
public final class BikeDraw {
    public static final ResourceLocation CHOPPER = MeshFile.texture("chopper");
    public static final ResourceLocation CHOPPER_GLOW = MeshFile.texture("chopper_glow");
    public static final ResourceLocation CHOPPER_CHAR = MeshFile.texture("chopper_char");
    public static final ResourceLocation HELL = MeshFile.texture("hellcycle");
    public static final ResourceLocation HELL_GLOW = MeshFile.texture("hellcycle_glow");

    /**
     * How far glow layers are pushed off the surface so they draw over the base texture.
     */
    private static final float GLOW_PUSH = 0.03f;

    private static Matrix4f[] chopperMats, hellMats;
    /**
     * Shared scratch arrays. They only grow and are reused across calls, so this isn't reentrant.
     */
    private static float[] angle = new float[0], scale = new float[0];
    private static final float[] GLOW = new float[6];

    private BikeDraw() {
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep: flat at both ends, and 0.5 at x = 0.5.
        return x * x * (3f - 2f * x);
    }

    /**
     * Ease-out with overshoot: rises past 1 and settles back.
     */
    private static float pop(float x) {
        x = Mth.clamp(x, 0f, 1f);
        float c1 = 1.70158f, c3 = c1 + 1f;
        float y = x - 1f;
        // Back-ease-out: 0 at x = 0 and 1 at x = 1, peaking near 1.1 at about x = 0.6.
        return 1f + c3 * y * y * y + c1 * y * y;
    }

    /**
     * A chopper part's scale at transformation progress t: whole at the start, shrinking to
     * nothing. Wheels go later than the rest.
     */
    public static float chopperPart(String bone, float t) {
        // Wheels shrink over t 0.5 to 0.74; the other parts shrink over t 0.42 to 0.76.
        return bone.startsWith("wheel") ? 1f - smooth((t - 0.5f) / 0.24f) : 1f - smooth((t - 0.42f) / 0.34f);
    }

    /**
     * A hellcycle part's scale at transformation progress t, grown over the bone's own window
     * from the mesh's grow table. Bones without a window are always whole.
     */
    public static float hellPart(MeshFile.Data d, int bone, float t) {
        // The grow table holds two entries per bone, start then end.
        float t0 = d.grow[bone * 2], t1 = d.grow[bone * 2 + 1];
        if (t1 <= t0) {
            return 1f;
        }
        //Nothing until its window opens, then overshoot and settle.
        return t >= t1 ? 1f : pop((t - t0) / (t1 - t0));
    }

    public static Matrix4f frame(Entity e, HellBike b, float pt, Matrix4f m) {
        HellBike.Anim a = b.anim();
        m.identity();
        float yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot()) * Mth.DEG_TO_RAD;
        m.rotateY(-yaw);
        //A crashed bike lies on its side.
        if (b.crashed()) {
            // The bike rolls about 84 degrees onto its side; crashed bikes skip wall, pitch and
            // lean.
            m.translate(0, 0.2f, 0).rotateZ(1.4660766f).rotateY(0.3f);
            return m;
        }

        //Wall riding tips the bike up by up to 90 degrees.
        float wall = smooth(b.wall(pt));
        if (wall > 0.001f) {
            // Lifted and pushed forward in step with the tilt, so the wheels stay against the
            // wall.
            m.translate(0, 0.9f * wall, 0.55f * wall).rotateX(-wall * Mth.HALF_PI);
        }

        //Pitch pivots around the rear for a nose-down tilt and around a forward point otherwise;
        // wall riding suppresses it.
        float pitch = Mth.lerp(pt, e.xRotO, e.getXRot()) * (1f - wall) * Mth.DEG_TO_RAD;
        if (pitch < -0.001f) {
            // Pivot one block behind the origin.
            m.translate(0, 0, -1f).rotateX(pitch).translate(0, 0, 1f);
        } else if (pitch > 0.001f) {
            m.translate(0, 0.45f, 0.3f).rotateX(pitch).translate(0, -0.45f, -0.3f);
        }

        //Lean into turns.
        float lean = Mth.lerp(pt, a.leanO, a.lean) * Mth.DEG_TO_RAD;
        if (Math.abs(lean) > 0.001f) {
            m.rotateZ(lean);
        }
        return m;
    }

    /**
     * The position of a named socket on the posed chopper or hellcycle mesh, in the bike's
     * frame. Falls back to a point half a block up when the mesh or socket is missing.
     */
    public static Vector3f socket(Entity e, HellBike b, float pt, String name, boolean hellMesh, Vector3f out) {
        // The chopper or hellcycle is chosen by the flag, not by the transformation progress.
        MeshFile.Data d = MeshFile.get(hellMesh ? "hellcycle" : "chopper");
        if (d == null) {
            return out.set(0, 0.5f, 0);
        }
        Matrix4f[] mats = pose(d, b, pt, hellMesh, b.anim().hell(pt));
        var v = d.socket(mats, name);
        if (v == null) {
            return out.set(0, 0.5f, 0);
        }
        v.mul(d.scale);
        // Uses a fresh matrix, so the result leaves no shared state behind.
        return frame(e, b, pt, new Matrix4f()).transformPosition(v, out);
    }

    private static Matrix4f[] pose(MeshFile.Data d, HellBike b, float pt, boolean hellMesh, float t) {
        int nb = d.bones();
        if (angle.length < nb) {
            angle = new float[nb];
            scale = new float[nb];
        }
        HellBike.Anim a = b.anim();
        float spin = Mth.lerp(pt, a.wheelO, a.wheel);
        float steer = Mth.lerp(pt, a.steerO, a.steer) * Mth.DEG_TO_RAD;
        for (int i = 0; i < nb; i++) {
            String name = d.names[i];
            angle[i] = name.equals("fork") ? -steer : name.startsWith("wheel") ? spin : 0f;
            scale[i] = name.equals("root") ? 1f : hellMesh ? hellPart(d, i, t) : chopperPart(name, t);
        }
        Matrix4f[] mats;
        if (hellMesh) {
            // Each mesh keeps its own matrix set, since both can be posed in the same frame.
            if (hellMats == null || hellMats.length != nb) {
                hellMats = d.matrices();
            }
            mats = hellMats;
        } else {
            if (chopperMats == null || chopperMats.length != nb) {
                chopperMats = d.matrices();
            }
            mats = chopperMats;
        }
        d.pose(angle, scale, mats);
        return mats;
    }

    public static void draw(Entity e, HellBike b, float pt, PoseStack pose, MultiBufferSource buffers,
                            int light, boolean lights) {
        MeshFile.Data chopper = MeshFile.get("chopper"), hell = MeshFile.get("hellcycle");
        // Both meshes are needed, because the two forms overlap in the middle of the
        // transformation.
        if (chopper == null || hell == null) {
            return;
        }
        float t = b.anim().hell(pt);
        //Glow layers are skipped in the shadow pass.
        boolean shadow = ShaderCompat.shadowPass(),
                low = LowPerf.on();
        float age = e.tickCount + pt;
        boolean angelic = ZarathosScope.of(e);
        pose.pushPose();
        pose.mulPose(frame(e, b, pt, new Matrix4f()));
        // Both meshes are drawn at the chopper's scale.
        float size = chopper.scale;
        pose.scale(size, size, size);
        int overlay = OverlayTexture.NO_OVERLAY;

        //The chopper darkens with soot and breaks apart as the transformation starts.
        if (t < 0.76f) {
            Matrix4f[] mats = pose(chopper, b, pt, false, t);
            float soot = smooth(t / 0.42f);
            // Fades to 20% brightness with a slight red tint: green keeps 90% and blue 85% of the
            // red channel.
            int c = (int) (255 * Mth.lerp(soot, 1f, 0.20f));
            int argb = 0xFF000000 | (c << 16)
                    | ((int) (c * Mth.lerp(soot, 1f, 0.90f)) << 8)
                    | (int) (c * Mth.lerp(soot, 1f, 0.85f));
            MeshFile.render(chopper, pose, mats,
                    buffers.getBuffer(RenderType.entityCutoutNoCull(CHOPPER)), light, overlay, null, 0f, argb, argb, !low, null);
            if (!shadow) {
                //Lamps, fading out early in the transformation.
                float lamp = lights ? 1f - smooth(t / 0.2f) : 0f;
                if (lamp > 0.01f) {
                    Arrays.fill(GLOW, 0f);
                    GLOW[1] = lamp;
                    GLOW[5] = lamp * 0.8f;
                    MeshFile.render(chopper, pose, mats,
                            buffers.getBuffer(RenderType.eyes(CHOPPER_GLOW)), 0xF000F0,
                            overlay, GLOW, GLOW_PUSH, -1, -1, !low, null);
                }
                //Flickering embers in the charred layer, growing as the chopper burns.
                float charring = smooth((t - 0.04f) / 0.34f);
                float ember = charring * (0.82f + 0.18f * Mth.sin(age * 0.9f));
                if (ember > 0.01f) {
                    int k = Math.min(255, (int) (ember * 255f));
                    int glow = 0xFF000000 | (k << 16) | (k << 8) | k;
                    MeshFile.render(chopper, pose, mats,
                            buffers.getBuffer(RenderType.eyes(ZarathosTex.of(angelic, CHOPPER_CHAR))), 0xF000F0,
                            overlay, null, GLOW_PUSH, glow, glow, !low, null);
                }
            }
        }

        //The hellcycle grows in over the shrinking chopper; its parts appear through their scale alone.
        if (t > 0.28f) {
            Matrix4f[] mats = pose(hell, b, pt, true, t);
            MeshFile.render(hell, pose, mats,
                    buffers.getBuffer(RenderType.entityCutoutNoCull(
                            ZarathosTex.base(angelic, HELL, HELL_GLOW))), light, overlay, null, 0f, -1, -1, !low, null);
            if (!shadow) {
                //Each glow channel switches on at its own point of the transformation, with a
                // brief surge before it completes.
                float surge = t < 1f ? 0.35f * smooth((t - 0.6f) / 0.3f) : 0f;
                float breathe = 0.72f + 0.20f * Mth.sin(age * 0.11f) + 0.08f * Mth.sin(age * 0.53f + 1f);
                GLOW[0] = 0f;
                GLOW[1] = smooth((t - 0.66f) / 0.14f) * (0.9f + 0.1f * Mth.sin(age * 0.7f));
                // Clamped because breathe plus surge can exceed 1.
                GLOW[2] = Math.min(1f, smooth((t - 0.3f) / 0.3f) * (breathe + surge));
                GLOW[3] = smooth((t - 0.4f) / 0.3f) * (0.85f + 0.15f * Mth.sin(age * 1.3f));
                // Channel 4 is always fully lit.
                GLOW[4] = 1f;
                GLOW[5] = smooth((t - 0.7f) / 0.2f);
                MeshFile.render(hell, pose, mats,
                        buffers.getBuffer(RenderType.eyes(ZarathosTex.of(angelic, HELL_GLOW))), 0xF000F0,
                        overlay, GLOW, GLOW_PUSH, -1, -1, !low, null);
            }
        }
        pose.popPose();
    }
}
