package com.melmelix.rider.steed.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Hellfire steed entity model. The mesh comes from {@link FaceUvCube} and is
 * static; all motion (stride, rearing stomp, wall climb, jump, departure and
 * the hell-form growth of horns and fins) is posed here from values the entity
 * supplies per render partial.
 */
public class HellfireSteedModel extends EntityModel<HellfireSteedEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("hellfire_steed"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/rider/steed/hellfire_steed.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/rider/steed/hellfire_steed_glow.png");

    /** Burn stages, lowest to highest. */
    public static final int STAGES = 8;
    /**
     * Index i holds burn stage i + 1, so stage textures are numbered from 1.
     */
    public static final ResourceLocation[] BURN = new ResourceLocation[STAGES];
    public static final ResourceLocation[] BURN_GLOW = new ResourceLocation[STAGES];
    static {
        for (int i = 0; i < STAGES; i++) {
            BURN[i] = MelmeLixMod.id("textures/entity/rider/steed/steed_burn_" + (i + 1) + ".png");
            BURN_GLOW[i] = MelmeLixMod.id("textures/entity/rider/steed/steed_burn_" + (i + 1) + "_glow.png");
        }
    }

    private static final int[] HELL_SHEET = {128, 128}; // texture_width, height
    private static final int[] HORSE_SHEET = {256, 128};

    /** Secondary mesh layer; identical animation path, different authored form. */
    public static final ModelLayerLocation LAYER_HORSE =
            new ModelLayerLocation(MelmeLixMod.id("hellfire_steed"), "horse");

    /** The horse layer's own UV sheet (256x128). */
    public static final ResourceLocation HORSE =
            MelmeLixMod.id("textures/entity/rider/steed/steed_horse.png");

    /** Anchor group ids. */
    public static final int MANE = 0, TAIL = 1, HOOF = 2, EYE = 3, HEART = 4,
            NOSTRIL = 5, MOUTH = 6;

    /** Hip height in model units. */
    static final float HIP = 9.4f;

    /** Trot phase offsets per leg: LF, RF, LB, RB. */
    private static final float[] OFF_TROT = {0f, (float) Math.PI, (float) Math.PI, 0f};
    /** Gallop phase offsets, blended in from the trot as speed rises. */
    private static final float[] OFF_GALLOP = {0f, 0.7f, 3.5f, 4.2f};

    private final ModelPart root;
    private final ModelPart body, chest, hind;
    private final ModelPart neck1, neck2, head, jaw, forelock;
    private final boolean hell; // drives mane flicker and the horn/fin parts
    private final List<ModelPart> horns = new ArrayList<>();
    private final List<ModelPart> fins = new ArrayList<>();
    /** Hell form blend supplied by the entity, 0..1. */
    private float form = 1f;
    private final ModelPart[] mane = new ModelPart[5];
    private final ModelPart[] tail = new ModelPart[4];
    private final ModelPart[] stirrup = new ModelPart[2];
    private final ModelPart[] upper = new ModelPart[4];
    private final ModelPart[] lower = new ModelPart[4];
    private final ModelPart[] cannon = new ModelPart[4];
    private final ModelPart[] hoof = new ModelPart[4];

    /** Anchor table, resolved against the posed hierarchy. */
    private final ModelPart[][] anchorPath;
    private final float[] anchorAt;
    private final float[] anchorDir; // authored facing, model units; zero = no direction
    private final int[] anchorGroup;

    private float wall;          // 0 = ground stride, 1 = fully vertical
    private float stomp = -1f;   // 0..1 front-leg strike, -1 between cycles
    private float leave;         // 0..1 departure
    /** 0..1 jump phases: gathering, pushing off, airborne. */
    private float gather, push, air;
    /** -1..1: rising .. falling while airborne. */
    private float rise;
    private float land;

    public HellfireSteedModel(ModelPart root) {
        this(root, true);
    }

    public HellfireSteedModel(ModelPart root, boolean hell) {
        this.root = root;
        this.hell = hell;
        body = root.getChild("body");
        chest = body.getChild("chest");
        hind = body.getChild("hind");
        neck1 = chest.getChild("neck1");
        neck2 = neck1.getChild("neck2");
        head = neck2.getChild("head");
        jaw = head.getChild("jaw");
        forelock = head.getChild("forelock");

        for (int k = 0; k < 5; k++) {
            // mane0..2 hang on neck1 and mane3..4 on neck2; the anchor paths below repeat this
            // split.
            mane[k] = (k < 3 ? neck1 : neck2).getChild("mane" + k);
        }
        ModelPart t = hind;
        for (int k = 0; k < 4; k++) {
            t = t.getChild("tail" + k);
            tail[k] = t;
        }
        stirrup[0] = body.getChild("stirrup_l");
        stirrup[1] = body.getChild("stirrup_r");
        String[] legs = {"left_front", "right_front", "left_back", "right_back"};
        for (int i = 0; i < 4; i++) {
            upper[i] = (i < 2 ? chest : hind).getChild(legs[i] + "_upper");
            lower[i] = upper[i].getChild(legs[i] + "_lower");
            cannon[i] = lower[i].getChild(legs[i] + "_cannon");
            hoof[i] = cannon[i].getChild(legs[i] + "_hoof");
        }
        // Horns and fins exist only in the hell mesh, so these lookups run only when hell is true;
        // otherwise both lists stay empty and the scaling in setupAnim does nothing.
        if (hell) {
            horns.add(head.getChild("horn_l"));
            horns.add(head.getChild("horn_r"));
            fins.addAll(Arrays.asList(mane));
            fins.add(forelock);
        // Each tail segment carries its own fire; the plume sits on the last one.
        for (int k = 0; k < 4; k++) fins.add(tail[k].getChild("tailfire" + k));
            fins.add(tail[3].getChild("tailplume"));
        }

        // Anchor table: each point is the part chain from the body down to its
        // owning part, a local offset on that part, an optional facing and a group.
        List<ModelPart[]> paths = new ArrayList<>();
        List<float[]> at = new ArrayList<>();
        List<float[]> dirs = new ArrayList<>();
        List<Integer> groups = new ArrayList<>();
        // mane0..2 on neck1, mane3..4 on neck2
        for (int k = 0; k < 5; k++) {
            paths.add(k < 3 ? new ModelPart[]{body, chest, neck1, mane[k]}
                    : new ModelPart[]{body, chest, neck1, neck2, mane[k]});
            at.add(new float[]{0f, 0f, 2.4f});
            groups.add(MANE);
        }
        paths.add(new ModelPart[]{body, chest, neck1, neck2, head, forelock});
        at.add(new float[]{0f, -2.2f, 1.6f});
        groups.add(MANE);
        for (int k = 0; k < 5; k++) {
            // Tail anchors k = 0..3 sit on tail0..tail3; k = 4 reuses tail3 (n clamps to 3) with a
            // longer offset of 4.2 for the tip. The path length is 3 + n, so k = 2 gives {body,
            // hind, tail0, tail1, tail2}.
            int n = Math.min(k, 3);
            ModelPart[] p = new ModelPart[3 + n];
            p[0] = body;
            p[1] = hind;
            // Copies n + 1 tail segments because each tail part is a child of the previous one, so
            // the chain must list every ancestor in order.
            System.arraycopy(tail, 0, p, 2, n + 1);
            paths.add(p);
            at.add(new float[]{0f, 0f, k < 4 ? 2f : 4.2f});
            groups.add(TAIL);
        }
        for (int i = 0; i < 4; i++) {
            paths.add(new ModelPart[]{body, i < 2 ? chest : hind, upper[i], lower[i],
                    cannon[i], hoof[i]});
            at.add(new float[]{0f, 0.3f, 0f});
            groups.add(HOOF);
        }
        for (int s = 1; s >= -1; s -= 2) {
            paths.add(new ModelPart[]{body, chest, neck1, neck2, head});
            at.add(new float[]{s * 2.6f, -1.75f, -4.0f});
            groups.add(EYE);
        }
        paths.add(new ModelPart[]{body}); at.add(new float[]{0f, 1.2f, -6f}); groups.add(HEART);
        paths.add(new ModelPart[]{body}); at.add(new float[]{0f, 1.2f, -1f}); groups.add(HEART);
        while (dirs.size() < at.size()) dirs.add(new float[3]);
        for (int s = 1; s >= -1; s -= 2) {
            paths.add(new ModelPart[]{body, chest, neck1, neck2, head});
            at.add(new float[]{s * 1.0f, -1.25f, -16.1f});
            dirs.add(new float[]{s * 0.2f, 0.3f, -1.0f});
            groups.add(NOSTRIL);
        }
        for (int s = 1; s >= -1; s -= 2) {
            paths.add(new ModelPart[]{body, chest, neck1, neck2, head});
            at.add(new float[]{s * 2.2f, 1.2f, -11.5f});
            dirs.add(new float[]{s * 0.75f, 0.35f, -0.55f});
            groups.add(MOUTH);
        }
        anchorPath = paths.toArray(new ModelPart[0][]);
        anchorAt = new float[at.size() * 3];
        anchorDir = new float[at.size() * 3];
        anchorGroup = new int[groups.size()];
        for (int i = 0; i < at.size(); i++) {
            System.arraycopy(at.get(i), 0, anchorAt, i * 3, 3);
            System.arraycopy(dirs.get(i), 0, anchorDir, i * 3, 3);
            anchorGroup[i] = groups.get(i);
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "hellfiresteedmodel");
        return LayerDefinition.create(mesh, HELL_SHEET[0], HELL_SHEET[1]);
    }

    /** Horse form: same part names and anchors, its own mesh and sheet. */
    public static LayerDefinition createHorseLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "hellfiresteedmodel_horse");
        return LayerDefinition.create(mesh, HORSE_SHEET[0], HORSE_SHEET[1]);
    }

    @Override
    public void prepareMobModel(HellfireSteedEntity entity, float limbSwing, float limbSwingAmount, float partial) {
        wall = entity.wall(partial);
        stomp = entity.stomp(partial);
        leave = entity.leaving(partial);
        gather = entity.jumpGather(partial);
        push = entity.jumpPush(partial);
        air = entity.jumpAir(partial);
        rise = entity.jumpRise(partial);
        land = entity.jumpLand(partial);
        form = entity.hell(partial);
    }

    /** Posed take-off/air/landing shape, layered over the stance built in
     *  setupAnim: gather, push-off, a tuck while rising, a reach while falling,
     *  and the landing compression. */
    private void jumpPose() {
        float g = gather, p = push, a = air, l = land;
        // Returns early when every jump phase is near zero, leaving the stance untouched.
        if (g + p + a + l < 1e-3f) return;
        float up = Math.max(0f, rise);     // tuck on the way up
        float down = Math.max(0f, -rise);  // reach on the way down
        // While airborne, the tuck keeps a 35% floor and rises to full at the peak of the ascent;
        // the reach appears only while falling.
        float tuck = a * (0.35f + 0.65f * up);
        float reach = a * down;
        for (int i = 0; i < 2; i++) {
            upper[i].xRot += -0.25f * g - 0.95f * tuck - 0.75f * reach - 0.30f * p;
            lower[i].xRot += -0.20f * tuck;
            cannon[i].xRot += 0.35f * g + 1.75f * tuck + 0.15f * reach + 0.55f * l;
            hoof[i].xRot += 0.60f * tuck - 0.20f * reach + 0.20f * l;
        }
        for (int i = 2; i < 4; i++) {
            upper[i].xRot += -0.55f * g + 0.85f * p + 0.55f * a * up - 0.45f * reach - 0.25f * l;
            lower[i].xRot += 0.75f * g - 0.35f * p + 0.50f * tuck + 0.55f * l;
            cannon[i].xRot += -0.95f * g + 0.25f * p - 0.60f * tuck - 0.60f * l;
            hoof[i].xRot += 0.40f * g + 0.45f * a;
        }
        // body pitch through the jump, shifted about the hip
        float pitch = -0.20f * g - 0.32f * p - 0.18f * a * up + 0.22f * reach + 0.06f * l;
        body.xRot += pitch;
        body.y += 3.2f * g + 2.6f * l - 0.6f * p;
        // Shifts the body so the jump pitch turns about the hip, using half the hip height as the
        // lever.
        body.z += HIP * Mth.sin(-pitch) * 0.5f;
        neck1.xRot += -0.25f * g - 0.35f * p - 0.30f * a * up + 0.15f * reach + 0.4f * l;
        head.xRot += 0.15f * g + 0.2f * p + 0.2f * a * up - 0.15f * reach - 0.2f * l;
        tail[0].xRot += 0.5f * p + 0.45f * a - 0.2f * l;
        for (ModelPart s : stirrup) s.xRot += 0.5f * a * up - 0.3f * l;
    }

    private static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        // Smoothstep on the clamped input: 0 → 0, 0.5 → 0.5, 1 → 1, with flat ends.
        return k * k * (3f - 2f * k);
    }

    /** Front-leg rear: lift, hold, settle. 0..1 over the whole stomp. */
    static float rear(float sk) {
        // Outside 0 ≤ sk < 1, including the -1 between cycles, there is no rear. Inside, the pose
        // eases up over 0..0.35, holds until 0.5, and settles by 0.62.
        if (sk < 0f || sk >= 1f) return 0f;
        if (sk < 0.35f) return ease(sk / 0.35f);
        if (sk < 0.50f) return 1f;
        return sk < 0.62f ? 1f - ease((sk - 0.5f) / 0.12f) : 0f;
    }

    @Override
    public void setupAnim(HellfireSteedEntity entity, float limbSwing, float limbSwingAmount, float age,
            float netHeadYaw, float headPitch) {
        // Every pose term below is added with += onto the part's reset pose, so this reset must
        // come first or offsets accumulate across frames.
        root.getAllParts().forEach(ModelPart::resetPose);
        float amt = Mth.clamp(limbSwingAmount, 0f, 1f);
        float t = limbSwing * 0.8f;
        // The gallop blend ramps from 0 at amt 0.30 to 1 at amt 0.75. For example, amt 0.525 gives
        // ease(0.5) = 0.5, halfway between the trot and gallop offsets.
        float g = ease((amt - 0.30f) / 0.45f);
        float wk = wall;                   // 0..1 crawl ramp
        float sk = stomp;                  // -1, or 0..1 across one strike cycle
        float rear = rear(sk);
        float amp = (0.45f + 0.35f * g + 0.15f * wk);
        // Only the hell form flickers the mane and forelock; the horse layer leaves this at zero.
        float flick = hell ? 1f : 0f;

        for (int i = 0; i < 4; i++) {
            float ph = t + Mth.lerp(g, OFF_TROT[i], OFF_GALLOP[i]);
            float s = Mth.sin(ph);
            // The stride amplitude fades out fully while rearing or airborne, and to 40% at full
            // gather, so the jump and stomp poses are not fought by the walk cycle.
            float a = amt * (1f - rear) * (1f - air) * (1f - 0.6f * gather);

            if (i < 2) {
                // Fore legs: swing, and fold the cannon back on the lifted half of the stride.
                float back = -amp * s * a;
                // Only the positive half of the cosine folds the leg, which is the lifted half of
                // the stride; the grounded half stays straight.
                float absorb = Math.max(0f, Mth.cos(ph));
                upper[i].xRot += back;
                lower[i].xRot += -0.25f * absorb * a;
                cannon[i].xRot += (1.10f + 0.40f * g) * absorb * a;
                hoof[i].xRot += 0.50f * absorb * a;
                // stomp: paw the air while lifting
                float p = sk >= 0f && sk < 0.5f
                        ? Mth.sin(sk * 30f + i * 1.6f) * 0.35f : 0f;
                upper[i].xRot += (-1.1f + p) * rear;
                cannon[i].xRot += 1.3f * rear;
                hoof[i].xRot += 0.4f * rear;

            } else {
                // Rear legs: swing, fold on the lifted half, and sit back while rearing.
                upper[i].xRot += -amp * 0.85f * s * a;
                float absorb = Math.max(0f, Mth.cos(ph));
                lower[i].xRot += 0.70f * absorb * a;
                cannon[i].xRot += -0.90f * absorb * a;
                hoof[i].xRot += 0.50f * absorb * a;
                upper[i].xRot += 0.79f * rear;
                lower[i].xRot += 0.4f * rear;
                cannon[i].xRot += -0.6f * rear;
            }
        }

        // Body bob with the stride, idle breathing, and the rearing pitch about the hip.
        float ar = 0.7f * rear;
        float bob = -1.2f * Math.max(0f, Mth.sin(t + 2.0f)) * g * amt
                - 0.4f * Math.abs(Mth.sin(t)) * (1f - g) * amt;
        float breathe = 0.15f * Mth.sin(age * 0.1f) * (1f - amt);
        body.xRot += 0.08f * Mth.sin(t + 1.2f) * g * amt
                - ar;
        body.y += bob + breathe - HIP * Mth.sin(ar);
        // At ar = 0.7: sin ≈ 0.644 lifts the body by about 6.06 units, and 1 - cos ≈ 0.235 pushes
        // it back about 2.21 units.
        body.z += HIP * (1f - Mth.cos(ar));

        // Head follows the look direction; idle sway while standing.
        float look = Mth.clamp(netHeadYaw, -60f, 60f) * Mth.DEG_TO_RAD;
        float pitch = Mth.clamp(headPitch, -30f, 30f) * Mth.DEG_TO_RAD;
        neck1.xRot += 0.15f * Mth.sin(t + 2.6f) * g * amt
                + 0.25f * amt
                + 0.03f * Mth.sin(age * 0.07f) * (1f - amt)
                + 0.3f * wall
                - 0.5f * rear;
        neck2.yRot += look * 0.3f;
        head.xRot += -0.1f * Mth.sin(t + 2.6f) * g * amt - 0.15f * amt - 0.8f * wall
                + 0.2f * rear
                + pitch * 0.4f;
        head.yRot += look * 0.6f;
        jaw.xRot += 0.5f * rear
                + 0.35f * entity.whinny(age - entity.tickCount);

        tail[0].xRot += 0.6f * amt + 0.06f * Mth.sin(age * 0.2f) + 0.3f * wall
                - 0.3f * rear;
        tail[0].yRot += 0.15f * Mth.sin(age * 0.09f) * (1f - amt);
        for (int k = 1; k < 4; k++) {
            tail[k].xRot += 0.12f * amt + 0.08f * Mth.sin(age * 0.25f - k);
        }

        // mane and forelock trail back with speed; the hell form flickers them.
        for (int k = 0; k < 5; k++) {
            mane[k].xRot += 0.5f * amt + 0.12f * flick * Mth.sin(age * 0.5f + k * 1.3f);
        }
        forelock.xRot += 0.3f * amt + 0.1f * flick * Mth.sin(age * 0.6f);
        // horns grow in from form 0.45, fins from 0.2; the scale never reaches zero.
        float horn = Math.max(0.001f, ease((form - 0.45f) / 0.5f));
        float fin = Math.max(0.001f, ease((form - 0.20f) / 0.5f));
        for (ModelPart p : horns) { p.zScale = horn; p.yScale = horn; p.xScale = horn; }
        for (ModelPart p : fins) { p.zScale = fin; p.yScale = fin; p.xScale = fin; }
        for (ModelPart s : stirrup) s.xRot += 0.35f * Mth.sin(t * 2.0f) * amt * g + 0.4f * amt;

        // The jump pose is layered after the stance so its offsets add onto the stride and stomp
        // terms; the departure tilt then goes on top.
        jumpPose();
        if (leave > 0f) {
            // Departure reaches its full tilt at leave 0.6 and holds it from there on.
            float k = ease(leave / 0.6f);
            neck1.xRot += 0.5f * k;
            head.xRot += 0.3f * k;
            tail[0].xRot -= 0.4f * k;
        }
    }

    /**
     * Resolve the anchor set against the currently posed hierarchy and return
     * the transformed points. When given, groupsOut receives each anchor's group
     * and dirsOut its normalized facing (zero where none is authored).
     */
    public float[] anchors(PoseStack pose, int[] groupsOut, float[] dirsOut) {
        float[] out = new float[anchorGroup.length * 3];
        Vector3f v = new Vector3f();
        Vector3f d = new Vector3f();
        for (int i = 0; i < anchorGroup.length; i++) {
            pose.pushPose();
            // Applies each part's transform from the body down, so the chain order must match the
            // parent-to-child nesting; skipping or reordering a part gives a wrong point.
            for (ModelPart p : anchorPath[i]) p.translateAndRotate(pose);
            Matrix4f m = pose.last().pose();
            // Offsets are in model units (sixteenths of a block), so they are divided by 16 to
            // match the pose stack's block scale. An offset of 2.4 becomes 0.15.
            m.transformPosition(anchorAt[i * 3] / 16f, anchorAt[i * 3 + 1] / 16f,
                    anchorAt[i * 3 + 2] / 16f, v);
            // Output arrays are optional and may be shorter than the anchor count; out-of-range
            // entries are skipped, not written.
            if (dirsOut != null && i * 3 + 2 < dirsOut.length) {
                float ax = anchorDir[i * 3], ay = anchorDir[i * 3 + 1], az = anchorDir[i * 3 + 2];
                if (ax == 0f && ay == 0f && az == 0f) {
                    dirsOut[i * 3] = dirsOut[i * 3 + 1] = dirsOut[i * 3 + 2] = 0f;
                } else {
                    m.transformDirection(ax, ay, az, d);
                    float l = d.length();
                    // Guards the normalize against a direction collapsed to near-zero length, for
                    // example by a zero scale on the path; such a vector is left unnormalized.
                    if (l > 1e-6f) d.div(l);
                    dirsOut[i * 3] = d.x;
                    dirsOut[i * 3 + 1] = d.y;
                    dirsOut[i * 3 + 2] = d.z;
                }
            }
            // The pop must pair with the push above on every iteration, or the caller's pose stack
            // is left shifted.
            pose.popPose();
            out[i * 3] = v.x;
            out[i * 3 + 1] = v.y;
            out[i * 3 + 2] = v.z;
            if (groupsOut != null && i < groupsOut.length) groupsOut[i] = anchorGroup[i];
        }
        return out;
    }

    /** Anchor layout is fixed per instance; this is its length. */
    public int anchorCount() {
        return anchorGroup.length;
    }

    @Override
    public void renderToBuffer(
            PoseStack pose,
            VertexConsumer buffer,
            int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
