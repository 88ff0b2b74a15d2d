/*
 * Draws one of two props chosen by the entity's kind, clamped to 0 (helicopter) or 1 (car), and
 * that index picks the entry from each of MESH, TEX and GLOW. render first poses the mesh bones,
 * spinning the rotors only for the helicopter. It then stacks hover, sway or tumble transforms on
 * the pose, which depend on entity state, and may draw a light beam through LateGlow using cone.
 * Last it renders the lit base texture and, outside the shadow pass, a full-bright glow pass
 * driven by the shared glow array.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.ch6.Ch6PropEntity;
import com.melmelix.flashback.hellfire.client.MeshFile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the chapter 6 props (police helicopter and cop car) from their mesh
 * files, spinning the helicopter rotors and painting the glow layer.
 */
public class Ch6PropRenderer extends EntityRenderer<Ch6PropEntity> {

    /**
     * Entry order must match TEX and GLOW and the clamped kind values, where 0 is the helicopter
     * and 1 the car.
     */
    private static final String[] MESH = {"hf_polheli", "hf_copcar"};
    private static final ResourceLocation[] TEX = {
            MeshFile.texture(MESH[0]), MeshFile.texture(MESH[1])
    };
    private static final ResourceLocation[] GLOW = {
            MeshFile.texture(MESH[0] + "_glow"),
            MeshFile.texture(MESH[1] + "_glow")
    };

    /**
     * Per-channel glow intensities, reused for every entity this renderer draws and refilled
     * before each glow pass; only channels 1, 3, 4 and 5 are ever set.
     */
    private final float[] glow = new float[6];

    public Ch6PropRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0f;
    }

    @Override
    public boolean shouldRender(Ch6PropEntity entity,
                                Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        // Culling uses distance alone and ignores the frustum: within 320 blocks (squared 102400)
        // the prop is drawn.
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) < 320.0 * 320.0;
    }

    @Override
    public void render(Ch6PropEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Out-of-range kinds fall back to a valid slot, e.g. kind 5 becomes 1 and draws the car.
        int kind = Mth.clamp(entity.kind(), 0, 1);
        MeshFile.Data data = MeshFile.get(MESH[kind]);
        // Without mesh data nothing is drawn, not even super.render.
        if (data == null) {
            return;
        }
        float time = entity.tickCount + partial;
        float stage = entity.stateAge(partial);
        int state = entity.state();
        boolean heli = kind == 0;
        // All bones start at angle 0; only rotor bones get a value.
        float[] angle = new float[data.bones()];
        if (heli) {
            float rotorAngle = Mth.lerp(partial, entity.rotorO, entity.rotor);
            int rotor = data.bone("rotor");
            int tail = data.bone("tail_rotor");
            // A negative index means the bone is absent, so it is skipped.
            if (rotor >= 0) {
                angle[rotor] = rotorAngle;
            }
            if (tail >= 0) {
                // The tail rotor turns 1.9 times as fast as the main rotor.
                angle[tail] = rotorAngle * 1.9f;
            }
        }
        Matrix4f[] mats = data.matrices();
        // Fills mats from the angles; socket and both render passes read these matrices.
        data.pose(angle, null, mats);

        pose.pushPose();
        float facing = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        if (heli) {
            // State 2 adds fast vertical jitter, up to 9 degrees of yaw wobble, up to 7 degrees of
            // roll and a 12 degree nose-down pitch.
            boolean descend = state == 2;
            pose.translate(0.0, Mth.sin(time * 0.05f) * 0.25 + (descend
                    ? Mth.sin(time * 0.9f) * 0.06
                    : 0.0), 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(-facing
                    + (descend ? Mth.sin(time * 0.35f) * 9.0f : 0.0f)));
            // State 3 tumbles about a pivot 1.5 units up, which is why the rotations sit between
            // the up and down translates; at stage 2 that gives 46 degrees of roll and 18 of
            // pitch.
            if (state == 3) {
                pose.translate(0.0, 1.5, 0.0);
                pose.mulPose(Axis.ZP.rotationDegrees(stage * 23.0f));
                pose.mulPose(Axis.XP.rotationDegrees(stage * 9.0f));
                pose.translate(0.0, -1.5, 0.0);
            } else {
                pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(time * 0.031f) * 2.5f
                        + (descend ? Mth.sin(time * 0.6f) * 7.0f : 0.0f)));
                pose.mulPose(Axis.XP.rotationDegrees(5.0f
                        + Mth.sin(time * 0.024f) * 1.6f
                        + (descend ? -12.0f : 0.0f)));
            }
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(-facing));
        }
        // During the shadow pass the beam and glow layers are skipped.
        boolean shadow = ShaderCompat.shadowPass();
        if (heli && state != 3 && !shadow) {
            // The socket is in mesh units, so it is scaled here because the beam is drawn before
            // pose.scale is applied.
            Vector3f spot = data.socket(mats, "light");
            if (spot != null) {
                spot.mul(data.scale);
                // Copied into locals so the lambda can capture them.
                float lx = spot.x;
                float ly = spot.y;
                float lz = spot.z;
                float phase = time;
                LateGlow.energy(pose, buffers, RenderType.lightning(),
                        (m, vc) -> cone(m, vc, lx, ly, lz, phase));
            }
        }
        // Scaling comes after the beam so the cone keeps world-unit size.
        pose.scale(data.scale, data.scale, data.scale);
        boolean perf = LowPerf.on();
        // Block light is raised to at least 7, e.g. block 2 with sky 10 packs as block 7 with sky
        // 10.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 7), LightTexture.sky(light));
        MeshFile.render(data, pose, mats,
                buffers.getBuffer(RenderType.entityCutoutNoCull(TEX[kind])),
                lit, OverlayTexture.NO_OVERLAY, null, 0, -1, -1, !perf, null);
        if (!shadow) {
            Arrays.fill(glow, 0.0f);
            // In state 0 channels 1 and 3 stay dark.
            boolean allOn = state != 0;
            // The id offset keeps several cars from flashing in sync.
            int beat = (entity.tickCount + entity.getId() * 5) % 12;
            glow[1] = allOn ? 1.0f : 0.0f;
            glow[3] = allOn ? 0.6f : 0.0f;
            if (heli) {
                // Helicopter beacon: full for 4 of every 20 ticks, otherwise 0.2.
                glow[4] = (entity.tickCount + entity.getId() * 7) % 20 < 4 ? 1.0f : 0.2f;
            } else if (allOn) {
                // Cruiser flashers: two groups blinking on a 12-tick cycle.
                glow[4] = beat < 2 || beat == 3 || beat == 4 ? 1.0f : 0.08f;
                // Channel 5 is lit on beats 6, 7, 9 and 10, half a cycle after channel 4's beats
                // 0, 1, 3 and 4.
                glow[5] = beat >= 6 && beat < 8 || beat == 9 || beat == 10
                        ? 1.0f : 0.08f;
            }
            // 15728880 is full packed block and sky light, so the glow ignores world light.
            MeshFile.render(data, pose, mats,
                    buffers.getBuffer(RenderType.eyes(GLOW[kind])),
                    15728880, OverlayTexture.NO_OVERLAY, glow, 0.05f, -1, -1,
                    !perf, null);
        }
        pose.popPose();
        // Called after popPose so name tags and similar use the entity's own pose.
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * Emits 8 quads forming a cone of rays: the top ring has radius 0.25 at alpha 0.32, and the
     * bottom ring has radius 3.6, lies 16 below at alpha 0, and is shifted by up to 4 in x and by
     * 6 plus or minus 3 in z.
     */
    private static void cone(Matrix4f m, VertexConsumer vc, float x, float y,
                             float z, float time) {
        int rays = 8;
        float start = 0.25f;
        float end = 3.6f;
        float drop = 16.0f;
        float wobble = Mth.sin(time * 0.021f) * 4.0f;
        float wobbleZ = z + 6.0f + Mth.cos(time * 0.017f) * 3.0f;
        for (int i = 0; i < rays; i++) {
            // Adjacent angles are 45 degrees apart for 8 rays.
            double a0 = Math.PI * 2 * i / rays;
            double a1 = Math.PI * 2 * (i + 1) / rays;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            // Vertex order top a0, top a1, bottom a1, bottom a0 closes one quad per segment.
            vc.addVertex(m, x + c0 * start, y, z + s0 * start)
                    .setColor(0.92f, 0.96f, 1.0f, 0.32f);
            vc.addVertex(m, x + c1 * start, y, z + s1 * start)
                    .setColor(0.92f, 0.96f, 1.0f, 0.32f);
            vc.addVertex(m, x + wobble + c1 * end, y - drop, wobbleZ + s1 * end)
                    .setColor(0.92f, 0.96f, 1.0f, 0.0f);
            vc.addVertex(m, x + wobble + c0 * end, y - drop, wobbleZ + s0 * end)
                    .setColor(0.92f, 0.96f, 1.0f, 0.0f);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(Ch6PropEntity entity) {
        // Uses the same clamp as render so the texture matches the mesh drawn.
        return TEX[Mth.clamp(entity.kind(), 0, 1)];
    }
}
