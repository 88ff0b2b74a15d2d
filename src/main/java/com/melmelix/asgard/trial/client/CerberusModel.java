/*
 * Poses a three-headed quadruped boss model each frame by resetting every part and then layering
 * weighted rotation and offset deltas onto the rest pose. setupAnim drives everything: it fetches
 * the entity's motion track by id, blends prowl, gallop and turn locomotion, idle sway, breathing
 * and head look, then runs five ambient gesture slots, the current and previous strike,
 * post-strike recovery, roar and death. Every helper writes through add and drop, which scale each
 * delta by the shared field w, so callers set w before a helper and restore it afterwards. The
 * tracker then settles the pose at a speed chosen from the current state, and drip places lava
 * particles at a jaw point computed from the posed parts.
 */
package com.melmelix.asgard.trial.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.CerberusEntity;
import com.melmelix.earth10005.client.FaceUvCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Three-headed Cerberus boss model. All animation is procedural: prowl/gallop
 * locomotion, an in-place turn, committed strike poses, and ambient gestures
 * for each head, the body and the tail, layered additively onto the rest pose.
 */
public class CerberusModel extends EntityModel<CerberusEntity> {

    /**
     * Model layer key for this entity's geometry, in the mod's own namespace with the layer name
     * main.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("cerberus"), "main");

    /**
     * Both texture paths are public constants for whatever renders this model to bind; this class
     * only builds, poses and draws geometry.
     */
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/trial/cerberus.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/trial/cerberus_glow.png");

    /**
     * Baked root of the part tree; setupAnim resets all of its parts at the start of each frame,
     * and renderToBuffer draws the whole tree from it.
     */
    private final ModelPart root;

    /**
     * The body is the parent of chest, mid and hind, so drop, which moves body.y, lowers or raises
     * the whole figure at once.
     */
    private final ModelPart body;
    private final ModelPart chest;
    private final ModelPart mid;
    private final ModelPart hind;
    /**
     * Each tail link is a child of the one before, so a yaw added near the base carries every link
     * after it along.
     */
    private final ModelPart[] tail = new ModelPart[4];

    /**
     * Every two-element limb array is indexed by side in the constructor's order, 0 left and 1
     * right; shChain is indexed by side, then by link.
     */
    private final ModelPart[] shoulder = new ModelPart[2];
    private final ModelPart[] arm = new ModelPart[2];
    private final ModelPart[] forearm = new ModelPart[2];
    private final ModelPart[] wrist = new ModelPart[2];
    private final ModelPart[] paw = new ModelPart[2];
    private final ModelPart[] cuff = new ModelPart[2];
    private final ModelPart[] thigh = new ModelPart[2];
    private final ModelPart[] shin = new ModelPart[2];
    private final ModelPart[] hock = new ModelPart[2];
    private final ModelPart[] hpaw = new ModelPart[2];
    private final ModelPart[][] shChain = new ModelPart[2][2];

    /**
     * Head arrays use index 0 left, 1 middle and 2 right. Neck segments nest 0 to 1 to 2, the head
     * hangs from segment 2, and the two chain links hang from segment 0.
     */
    private final ModelPart[][] neck = new ModelPart[3][3];
    private final ModelPart[][] chain = new ModelPart[3][2];
    private final ModelPart[] head = new ModelPart[3];
    private final ModelPart[] jaw = new ModelPart[3];
    private final ModelPart[] earL = new ModelPart[3];
    private final ModelPart[] earR = new ModelPart[3];

    /** Weight applied to every additive rotation and offset. */
    private float w = 1.0f;

    /**
     * Tracker built over every part except the root. The model holds one instance, so per-entity
     * state such as gesture slots, smoothed weights and breath phase lives in the Track that
     * setupAnim looks up by entity id.
     */
    private final BossMotion motion;

    /**
     * Looks each part up by name in the baked tree. getChild throws when a name is missing, so
     * every name here has to match one created by FaceUvCube.parts for this model.
     */
    public CerberusModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.chest = body.getChild("chest");
        this.mid = body.getChild("mid");
        this.hind = body.getChild("hind");
        this.tail[0] = hind.getChild("tail0");
        // Follows the tail down the hierarchy: tail1 is found under tail0, tail2 under tail1 and
        // so on.
        for (int i = 1; i < 4; i++) this.tail[i] = tail[i - 1].getChild("tail" + i);

        // The order of this array fixes the side indices used everywhere else: index 0 is left and
        // index 1 is right.
        String[] side = {"left", "right"};
        for (int i = 0; i < 2; i++) {
            this.shoulder[i] = chest.getChild(side[i] + "_shoulder");
            this.shChain[i][0] = shoulder[i].getChild(side[i] + "_shoulder_chain0");
            this.shChain[i][1] = shChain[i][0].getChild(side[i] + "_shoulder_chain1");
            this.arm[i] = shoulder[i].getChild(side[i] + "_arm");
            this.forearm[i] = arm[i].getChild(side[i] + "_forearm");
            this.wrist[i] = forearm[i].getChild(side[i] + "_wrist");
            this.cuff[i] = wrist[i].getChild(side[i] + "_cuff_chain");
            this.paw[i] = wrist[i].getChild(side[i] + "_paw");
            this.thigh[i] = hind.getChild(side[i] + "_thigh");
            this.shin[i] = thigh[i].getChild(side[i] + "_shin");
            this.hock[i] = shin[i].getChild(side[i] + "_hock");
            this.hpaw[i] = hock[i].getChild(side[i] + "_hpaw");
        }
        // The order l, m, r fixes the head indices, so head 0 is left, 1 middle and 2 right.
        String[] k = {"l", "m", "r"};
        for (int h = 0; h < 3; h++) {
            this.neck[h][0] = chest.getChild("neck_" + k[h] + "0");
            this.neck[h][1] = neck[h][0].getChild("neck_" + k[h] + "1");
            this.neck[h][2] = neck[h][1].getChild("neck_" + k[h] + "2");
            // The chain links are looked up under the first neck segment rather than the head, so
            // they follow only that segment's rotation.
            this.chain[h][0] = neck[h][0].getChild("chain_" + k[h] + "0");
            this.chain[h][1] = chain[h][0].getChild("chain_" + k[h] + "1");
            this.head[h] = neck[h][2].getChild("head_" + k[h]);
            this.jaw[h] = head[h].getChild("jaw_" + k[h]);
            this.earL[h] = head[h].getChild("ear_" + k[h] + "l");
            this.earR[h] = head[h].getChild("ear_" + k[h] + "r");
        }
        // The root is filtered out, so the tracker receives only its descendants, which are the
        // parts the pose methods change.
        this.motion = new BossMotion(root.getAllParts()
                .filter(p -> p != root).toArray(ModelPart[]::new));
    }

    // ---- definitions -----------------------------------------------------

    public static LayerDefinition createLayer() {
        // All parts and cubes are created by FaceUvCube.parts under the key cerberusmodel; the
        // layer uses a 512 by 256 texture sheet.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "cerberusmodel");
        return LayerDefinition.create(mesh, 512, 256);
    }

    // ---- posing helpers --------------------------------------------------

    private static float ease(float k) {
        // Smoothstep on a clamped input: anything at or below 0 gives 0 and anything at or above 1
        // gives 1, so ramps can be fed raw tick ratios. Example: k = 0.25 gives 0.0625 × 2.5 =
        // 0.15625, and k = 0.5 gives 0.5.
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Deltas add to the current rotation instead of replacing it, so several helpers stack on one
     * part in the same frame. Example: with w = 0.5, add(p, 0.4f, 0, 0) raises xRot by 0.2.
     */
    private void add(ModelPart p, float rx, float ry, float rz) {
        p.xRot += rx * w;
        p.yRot += ry * w;
        p.zRot += rz * w;
    }

    /**
     * Pitch-only shortcut, weighted by w in the same way.
     */
    private void add(ModelPart p, float rx) {
        p.xRot += rx * w;
    }

    /** Sink the body toward a lower stance (in model units, +y = lower). */
    private void drop(float dy) {
        // Because the offset is weighted too, a fading helper also fades how far it sinks the
        // body.
        body.y += dy * w;
    }

    /** Bend a leg: up = whole-leg swing at shoulder/hip, mid = bend at joint
     *  one, low = bend at joint two, pw = toe curl. 0,1 front; 2,3 back. */
    private void leg(int i, float up, float mid, float low, float pw) {
        // s = i % 2 is the side, so legs 0 and 2 are left and 1 and 3 are right; i < 2 picks the
        // front chain. Example: leg(3, ...) bends the right thigh, shin, hock and hind paw.
        int s = i % 2;
        if (i < 2) {
            add(arm[s], up); add(forearm[s], mid); add(wrist[s], low); add(paw[s], pw);
        } else {
            add(thigh[s], up); add(shin[s], mid); add(hock[s], low); add(hpaw[s], pw);
        }
    }

    /**
     * Pitch only: three neck segments, then the head and the jaw, for head h.
     */
    private void necks(int h, float n0, float n1, float n2, float hd, float jw) {
        add(neck[h][0], n0); add(neck[h][1], n1); add(neck[h][2], n2);
        add(head[h], hd); add(jaw[h], jw);
    }

    // ---- locomotion ------------------------------------------------------

    private void prowl(float st, float am) {
        // Legs 1 and 2 are shifted by π, so front-left moves with hind-right and front-right with
        // hind-left, a diagonal gait. A leg lifts only on the half of the cycle where its sine is
        // negative: leg 0 lifts fully at st = 3π/2, and legs 1 and 2 lift fully at st = π/2.
        for (int i = 0; i < 4; i++) {
            float ph = (i == 1 || i == 2) ? (float) Math.PI : 0f;
            float sw = Mth.cos(st + ph);
            float lift = Math.max(0f, -Mth.sin(st + ph));
            // The hind low joint bends with a negative sign, the opposite way to the front wrist,
            // so each hock folds back as its paw lifts.
            if (i < 2) leg(i, 0.5f * sw * am, 0.55f * lift * am, 0.2f * lift * am, 0.25f * lift * am);
            else leg(i, 0.5f * sw * am, 0.5f * lift * am, -0.5f * lift * am, 0.2f * lift * am);
        }
        // Chest and hind roll in opposite directions on the same sine, so the spine twists through
        // each step.
        float roll = Mth.sin(st) * am;
        float c = Mth.cos(st) * am;
        add(chest, 0, 0, 0.06f * roll);
        add(hind, 0, 0, -0.05f * roll);
        add(mid, 0, 0.05f * c, 0);
        // The shoulders swing opposite to each other on the cosine, following the front legs.
        add(shoulder[0], 0.3f * c, 0, 0.08f * roll);
        add(shoulder[1], -0.3f * c, 0, 0.08f * roll);
        // The bob runs at twice the stride frequency, once for each diagonal pair's footfall.
        float bob = Mth.cos(st * 2f) * am;
        for (int h = 0; h < 3; h++) {
            add(neck[h][0], 0.07f * bob, 0.06f * roll, 0);
            add(neck[h][1], 0.05f * bob, 0, 0);
            add(head[h], -0.1f * bob, -0.08f * roll, 0);
        }
        // The tail yaw lags by 0.8 rad per link, so the sway runs down it as a wave.
        add(tail[0], 0.08f * bob, 0.3f * c, 0);
        add(tail[1], 0, 0.2f * Mth.cos(st - 0.8f) * am, 0);
        add(tail[2], 0, 0.15f * Mth.cos(st - 1.6f) * am, 0);
        // The hanging chains share the stride phase, so they swing in time with the legs.
        chains(st, am);
    }

    /**
     * The front legs are 0.35 rad apart. The hind legs run π behind them, so their lift, the
     * positive part of −cos, is zero whenever the fronts are lifted. At st = 0, leg 0 has lift 1
     * and leg 2 has lift 0.
     */
    private void gallop(float st, float am) {
        float b = Mth.sin(st), c = Mth.cos(st);
        for (int i = 0; i < 2; i++) {
            float ph = i == 1 ? 0.35f : 0f;
            float sw = Mth.sin(st - ph);
            float lift = Math.max(0f, Mth.cos(st - ph));
            // The front legs swing with a negative sign and the hind legs with a positive one, so
            // the legs reach forward and back together as a bounding gait.
            leg(i, -0.8f * sw * am, 0.8f * lift * am, 0.4f * lift * am, 0.3f * lift * am);
        }
        for (int i = 2; i < 4; i++) {
            float ph = i == 3 ? 0.35f : 0f;
            float sw = Mth.sin(st - ph + (float) Math.PI);
            float lift = Math.max(0f, Mth.cos(st - ph + (float) Math.PI));
            leg(i, 0.8f * sw * am, 0.6f * lift * am, -0.5f * lift * am, 0.2f * lift * am);
        }
        // Chest and mid pitch in opposite directions on the sine while the hind pitches on the
        // cosine, rocking the spine front to back with each bound.
        add(chest, -0.1f * b * am, 0, 0);
        add(mid, 0.06f * b * am, 0, 0);
        add(hind, 0.1f * c * am, 0, 0);
        add(shoulder[0], 0.25f * c * am, 0, 0);
        add(shoulder[1], 0.25f * Mth.cos(st - 0.35f) * am, 0, 0);
        for (int h = 0; h < 3; h++) {
            add(neck[h][0], 0.22f * b * am, 0, 0);
            add(neck[h][1], 0.08f * b * am, 0, 0);
            add(head[h], -0.2f * b * am, 0, 0);
        }
        add(tail[0], 0.35f * c * am, 0, 0);
        add(tail[1], 0.2f * Mth.cos(st - 0.6f) * am, 0, 0);
        chains(st, am);
    }

    /**
     * Each head's chain is offset by h radians, so the three do not swing in unison. The second
     * link lags its parent by 0.7 rad, and the two shoulder chains are 1.5 rad apart.
     */
    private void chains(float st, float am) {
        for (int h = 0; h < 3; h++) {
            add(chain[h][0], 0.35f * Mth.cos(st + h) * am, 0, 0);
            add(chain[h][1], 0.25f * Mth.cos(st + h - 0.7f) * am, 0, 0);
        }
        for (int i = 0; i < 2; i++) {
            add(shChain[i][0], 0.3f * Mth.cos(st + i * 1.5f) * am, 0, 0.1f * Mth.sin(st) * am);
            add(shChain[i][1], 0.3f * Mth.cos(st + i * 1.5f - 0.8f) * am, 0, 0);
        }
    }

    // ---- states ----------------------------------------------------------

    private void turn(float ph, float dir) {
        float sw = Mth.sin(ph);
        // In-place stepping: the diagonal pairs (front-left with hind-right,
        // front-right with hind-left) lift alternately while the chest,
        // hind, necks and tail yaw toward the turn direction.
        float lift = Math.max(0f, Mth.cos(ph));
        // lift and lift2 are the positive and negative halves of one cosine, so at most one pair
        // is ever raised: at ph = 0 legs 0 and 3 lift fully, and at ph = π legs 1 and 2 do.
        float lift2 = Math.max(0f, -Mth.cos(ph));
        leg(0, 0.25f * sw, 0.4f * lift, 0, 0.2f * lift);
        // Both front arms roll the same way, by dir × sw, so the paws step sideways in the turn
        // direction.
        add(arm[0], 0, 0, -0.25f * dir * sw);
        leg(1, -0.25f * sw, 0.4f * lift2, 0, 0.2f * lift2);
        add(arm[1], 0, 0, -0.25f * dir * sw);
        leg(2, -0.2f * sw, 0.3f * lift2, 0, 0);
        leg(3, 0.2f * sw, 0.3f * lift, 0, 0);
        // Chest and neck bases yaw toward dir while hind and tail yaw away, curving the body
        // around the turn.
        add(chest, 0, 0.12f * dir, 0.04f * sw);
        add(hind, 0, -0.1f * dir, 0);
        for (int h = 0; h < 3; h++) add(neck[h][0], 0, 0.15f * dir, 0);
        add(tail[0], 0, -0.4f * dir, 0);
        add(tail[1], 0, -0.3f * dir, 0);
    }

    /**
     * Always runs at w = 1. lagF and lagS are the entity's interpolated lag values; they are added
     * straight onto the chains instead of going through a sine, so the chains trail whatever sway
     * the entity reports. br is a slow breathing sine at 0.09 rad per tick.
     */
    private void idle(float t, float lagF, float lagS) {
        float br = Mth.sin(t * 0.09f);
        add(chest, 0.012f * br, 0, 0);
        for (int h = 0; h < 3; h++) {
            // Neck chains swing on their own slow phase plus the lagging body sway.
            add(neck[h][0], 0.02f * br, 0, 0);
            add(chain[h][0], 0.04f * Mth.sin(t * 0.1f + h) + lagF * 2.2f, 0, lagS * 2f);
            add(chain[h][1], 0.05f * Mth.sin(t * 0.11f + h) + lagF * 1.2f, 0, lagS * 1.4f);
        }
        for (int i = 0; i < 2; i++) {
            // The cuff and shoulder chains trail the body sway.
            add(cuff[i], lagF * 2f, 0, lagS * 1.5f);
            // The constant 0.9 here and 0.5 on the next link keep the shoulder chains pitched up
            // every frame; the sine and lag terms only vary them around that bias.
            add(shChain[i][0], 0.05f * Mth.sin(t * 0.08f + i) + 0.9f - lagF * 2.5f,
                    0, 0.04f * Mth.sin(t * 0.06f + i) + lagS * 1.5f);
            add(shChain[i][1], 0.08f * Mth.sin(t * 0.1f + i) + 0.5f - lagF * 1.5f, 0, 0);
        }
        // The last three tail links sway with 0.8 rad of lag per link, like the locomotion tail.
        add(tail[1], 0, 0.05f * Mth.sin(t * 0.07f), 0);
        add(tail[2], 0, 0.06f * Mth.sin(t * 0.07f - 0.8f), 0);
        add(tail[3], 0, 0.08f * Mth.sin(t * 0.07f - 1.6f), 0);
    }

    private void look(int h, float yaw, float pitch) {
        // The yaw fractions 0.3 + 0.3 + 0.2 + 0.25 and the pitch fractions 0.25 + 0.3 + 0.2 + 0.3
        // both sum to 1.05, so the whole neck turns slightly more than the angle asked for, spread
        // over four joints.
        add(neck[h][0], pitch * 0.25f, yaw * 0.3f, 0);
        add(neck[h][1], pitch * 0.3f, yaw * 0.3f, 0);
        add(neck[h][2], pitch * 0.2f, yaw * 0.2f, 0);
        add(head[h], pitch * 0.3f, yaw * 0.25f, 0);
    }

    private void pounce(float since) {
        // Two phases: a crouch eased in over 14 ticks, then a leap eased in over 5 ticks. Example:
        // since = 7 gives crouch k = 0.5, and since = 16.5 gives leap k = 0.5.
        float wu = 14f;
        if (since < wu) {
            float k = ease(since / wu);
            add(chest, 0.2f * k, 0, 0);
            add(hind, -0.1f * k, 0, 0);
            for (int i = 2; i < 4; i++) leg(i, -0.4f * k, 0.5f * k, -0.6f * k, 0.3f * k);
            for (int i = 0; i < 2; i++) leg(i, 0.45f * k, -0.3f * k, 0.1f * k, -0.3f * k);
            for (int h = 0; h < 3; h++) necks(h, 0.4f * k, 0.1f * k, 0, -0.35f * k, 0);
            add(tail[0], 0.6f * k, 0, 0);
            add(tail[1], 0.2f * k, 0, 0);
            // At full crouch the body sinks 5 model units.
            drop(5f * k);
        } else {
            float k = ease((since - wu) / 5f);
            add(chest, -0.3f * k, 0, 0);
            add(mid, -0.1f * k, 0, 0);
            add(hind, 0.15f * k, 0, 0);
            for (int i = 0; i < 2; i++) leg(i, -1.3f * k, 0.35f * k, 0.2f * k, 0.6f * k);
            for (int i = 2; i < 4; i++) leg(i, 0.9f * k, -0.5f * k, 0.3f * k, 0.4f * k);
            for (int h = 0; h < 3; h++) necks(h, -0.35f * k, 0, 0, 0.15f * k, 0.6f * k);
            add(tail[0], -0.5f * k, 0, 0);
            add(tail[1], -0.3f * k, 0, 0);
        }
    }

    private void bite(float since) {
        // Only the middle head (index 1) bites. The strike branch starts from the wind-up's full
        // values, for example a neck base of −0.45 at k = 0, so the pose is continuous at since =
        // 12.
        float wu = 12f;
        if (since < wu) {
            float k = ease(since / wu);
            necks(1, -0.45f * k, -0.35f * k, 0, 0.45f * k, 0.55f * k);
            add(chest, -0.08f * k, 0, 0);
            for (int i = 0; i < 2; i++) leg(i, 0.2f * k, -0.15f * k, 0, -0.05f * k);
        } else {
            float k = ease((since - wu) / 5f);
            // The jaw closes on ease(k × 1.4), which reaches full once k passes about 0.71, so the
            // mouth shuts before the lunge ends.
            necks(1, -0.45f + 0.95f * k, -0.35f + 0.75f * k, 0.3f * k,
                    0.45f - 0.75f * k, 0.55f - 0.5f * ease(k * 1.4f));
            add(chest, -0.08f + 0.3f * k, 0, 0);
            add(mid, 0.08f * k, 0, 0);
            for (int i = 0; i < 2; i++) leg(i, 0.2f - 0.6f * k, -0.15f + 0.35f * k, 0, -0.05f + 0.3f * k);
            for (int i = 2; i < 4; i++) leg(i, 0.25f * k, -0.1f * k, 0, 0.1f * k);
        }
    }

    private void butt(float since) {
        // Same two-phase shape as bite, with a 4-tick strike. The jaw stays at 0.1 throughout the
        // strike instead of easing.
        float wu = 12f;
        if (since < wu) {
            float k = ease(since / wu);
            necks(1, -0.7f * k, -0.3f * k, 0, 0.6f * k, 0.1f * k);
            add(chest, -0.1f * k, 0, 0);
            for (int i = 0; i < 2; i++) leg(i, -0.15f * k, 0.1f * k, 0, 0);
        } else {
            float k = ease((since - wu) / 4f);
            necks(1, -0.7f + 1.3f * k, -0.3f + 0.5f * k, 0.2f * k, 0.6f - 0.5f * k, 0.1f);
            add(chest, -0.1f + 0.35f * k, 0, 0);
            for (int i = 0; i < 2; i++) leg(i, -0.15f + 0.5f * k, 0.1f - 0.4f * k, 0, 0.2f * k);
        }
    }

    private void roar(float k) {
        // k is a 0 to 1 blend supplied by the caller: a sine pulse for a plain roar, an eased ramp
        // inside triad, so the pose needs no timing of its own.
        for (int h = 0; h < 3; h++) necks(h, -0.5f * k, -0.4f * k, -0.2f * k, 0.1f * k, 0.8f * k);
        // The outer heads splay apart.
        add(neck[0][0], 0, 0.25f * k, 0);
        add(neck[2][0], 0, -0.25f * k, 0);
        add(chest, -0.2f * k, 0, 0);
        add(mid, -0.05f * k, 0, 0);
        add(hind, 0.12f * k, 0, 0);
        for (int i = 0; i < 2; i++) leg(i, -0.35f * k, 0.3f * k, 0, 0);
        for (int i = 2; i < 4; i++) leg(i, 0.25f * k, -0.15f * k, 0, 0.1f * k);
        add(tail[0], 0.5f * k, 0, 0);
        add(tail[1], 0.2f * k, 0, 0);
        // Shoulders shrug up under the bellow.
        add(shoulder[0], -0.15f * k, 0, 0.1f * k);
        add(shoulder[1], -0.15f * k, 0, -0.1f * k);
        // The negative drop lifts the body by up to 2 units, standing it taller.
        drop(-2f * k);
    }

    private void fire(float since, float t) {
        // The right head (index 2) rears and turns over 20 ticks while the left head dips slightly
        // and turns, and the front-right leg braces.
        float k = ease(since / 20f);
        necks(2, -0.5f * k, -0.3f * k, -0.1f * k, 0.45f * k, 0.75f * k);
        add(neck[2][0], 0, 0.35f * k, 0);
        add(neck[2][1], 0, 0.15f * k, 0);
        necks(0, 0.15f * k, 0, 0, -0.1f * k, 0.1f * k);
        add(neck[0][0], 0, 0.2f * k, 0);
        add(chest, -0.06f * k, 0, 0);
        leg(1, -0.2f * k, 0.15f * k, 0, 0);
        // Once the breath is flowing, the jaw, neck and head tremble.
        if (since > 20f) {
            // The tremble is driven by t rather than since, so it runs as continuous jitter once
            // the pose is held.
            add(jaw[2], Mth.sin(t * 1.3f) * 0.05f, 0, 0);
            add(neck[2][1], Mth.sin(t * 0.9f) * 0.03f, 0, 0);
            add(head[2], 0, Mth.sin(t * 0.7f) * 0.04f, 0);
        }
    }

    private void frost(float since, boolean shards, float sinceShards) {
        // The middle head lowers with its jaw open while the outer heads yaw ±0.45 in opposite
        // directions, spreading away from it.
        float k = ease(since / 18f);
        necks(1, 0.35f * k, 0.2f * k, 0.05f * k, -0.45f * k, 0.7f * k);
        necks(0, 0.1f * k, 0, 0, 0, 0);
        add(neck[0][0], 0, 0.45f * k, 0);
        necks(2, 0.1f * k, 0, 0, 0, 0);
        add(neck[2][0], 0, -0.45f * k, 0);
        add(chest, 0.1f * k, 0, 0);
        for (int i = 0; i < 2; i++) leg(i, 0.25f * k, -0.2f * k, 0, 0);
        if (shards && sinceShards < 10f) {
            // The shard pulse is a half sine over 10 ticks: s peaks at 1 when sinceShards = 5 and
            // is back to 0 at 10.
            float s = Mth.sin(Mth.clamp(sinceShards / 10f, 0, 1) * (float) Math.PI);
            necks(1, -0.35f * s, 0.1f * s, 0, 0.1f * s, -0.5f * s);
        }
    }

    private void arc(float since, float t) {
        // The left head (index 0) rears over 22 ticks, shivering with an amplitude scaled by k,
        // then snaps forward over 3 ticks by adding the opposite deltas.
        float k = ease(since / 22f);
        necks(0, -0.6f * k, -0.35f * k, -0.1f * k, 0.4f * k, 0.6f * k);
        add(neck[0][0], 0, -0.3f * k, 0);
        // The gathering shiver on the charging head.
        add(head[0], Mth.sin(t * 2.1f) * 0.04f * k, 0, Mth.sin(t * 1.7f) * 0.05f * k);
        if (since > 22f) {
            float s = ease((since - 22f) / 3f);
            necks(0, 0.3f * s, 0.1f * s, 0, -0.1f * s, -0.55f * s);
        }
        add(chest, 0, 0, -0.05f * k);
        leg(0, -0.2f * k, 0.1f * k, 0, 0);
    }

    private void lash(float since) {
        // An 18-tick eased wind-up, then a linear 8-tick swing; sw = sin(kπ) peaks in the middle
        // of the swing.
        float wu = 18f;
        if (since < wu) {
            float k = ease(since / wu);
            add(body, 0, -0.55f * k, 0);
            add(chest, 0, -0.2f * k, 0.08f * k);
            add(hind, 0, 0.15f * k, 0);
            // Shoulder chains wind up on the gather.
            for (int i = 0; i < 2; i++) {
                add(shChain[i][0], 0.6f * k, 0.6f * k, 0);
                add(shChain[i][1], -0.4f * k, 0, 0);
            }
            for (int h = 0; h < 3; h++) {
                add(chain[h][0], -1.5f * k, 0.6f * k, 0);
                add(chain[h][1], -0.5f * k, 0.3f * k, 0);
                add(neck[h][0], 0.1f * k, -0.35f * k, 0);
                add(neck[h][1], 0, -0.2f * k, 0);
            }
            add(tail[0], 0, 0.7f * k, 0);
            add(tail[1], 0, 0.4f * k, 0);
            leg(0, 0.2f * k, -0.2f * k, 0.1f * k, 0);
            leg(1, -0.3f * k, 0.3f * k, 0, 0.2f * k);
            leg(3, 0.2f * k, -0.1f * k, 0, 0.1f * k);
        } else {
            float k = Mth.clamp((since - wu) / 8f, 0, 1);
            float sw = Mth.sin(k * (float) Math.PI);
            // The body whips around the other way as the chains swing through.
            add(body, 0, -0.55f + 1.5f * k, 0);
            add(chest, 0, -0.2f + 0.5f * k, 0.08f - 0.3f * sw);
            add(hind, 0, 0.15f - 0.4f * k, 0.1f * sw);
            for (int i = 0; i < 2; i++) {
                add(shChain[i][0], 0.6f - 0.3f * sw, 0.6f - 2.4f * k, 0.5f * sw);
                add(shChain[i][1], -0.4f - 0.4f * sw, -0.6f * sw, 0);
            }
            for (int h = 0; h < 3; h++) {
                add(chain[h][0], -1.6f, 0.6f - 2.4f * k, 0.4f * sw);
                add(chain[h][1], -0.3f, 0.3f - 1.0f * k, 0.5f * sw);
                add(neck[h][0], 0.1f, -0.35f + 1.0f * k, 0);
                add(neck[h][1], 0, -0.2f + 0.5f * k, 0);
                add(jaw[h], 0.4f * sw, 0, 0);
            }
            // A wave travelling down the tail.
            add(tail[0], 0, 0.7f - 2.0f * k, 0);
            add(tail[1], 0, 0.4f - 1.0f * k, 0);
            add(tail[2], 0, -0.5f * sw, 0);
            leg(0, 0.2f - 0.5f * k, -0.2f + 0.4f * k, 0.1f, 0.2f * sw);
            leg(1, -0.3f + 0.5f * k, 0.3f - 0.4f * k, 0, 0.2f - 0.2f * k);
            leg(2, 0.3f * sw, -0.2f * sw, 0, 0.1f * sw);
            leg(3, 0.2f - 0.3f * k, -0.1f + 0.1f * k, 0, 0.1f);
        }
    }

    private void tailLash(float since) {
        // Wind the tail and hindquarters to one side, then sweep hard across.
        float wu = 10f;
        // A 10-tick eased wind-up, then a linear 7-tick sweep, during which tail[0] yaws from 1.3
        // to −1.7 rad and the body from 0.3 to −0.6.
        if (since < wu) {
            float k = ease(since / wu);
            add(body, 0, 0.3f * k, 0);
            add(hind, 0, 0.2f * k, 0);
            add(tail[0], -0.6f * k, 1.3f * k, 0);
            add(tail[1], -0.2f * k, 0.6f * k, 0);
            add(tail[2], 0, 0.3f * k, 0);
            leg(2, -0.2f * k, 0.2f * k, 0, 0);
            leg(3, 0.25f * k, -0.1f * k, 0, 0.1f * k);
        } else {
            float k = Mth.clamp((since - wu) / 7f, 0, 1);
            float sw = Mth.sin(k * (float) Math.PI);
            add(body, 0, 0.3f - 0.9f * k, 0);
            add(hind, 0, 0.2f - 0.6f * k, 0);
            // The sweep, with the tip trailing behind.
            add(tail[0], -0.6f + 0.4f * k, 1.3f - 3.0f * k, 0);
            add(tail[1], -0.2f, 0.6f - 1.6f * k, 0);
            add(tail[2], 0, 0.3f - 1.0f * k - 0.6f * sw, 0);
            // The tip moves only through sw, so it swings out mid-sweep and returns to rest by k =
            // 1.
            add(tail[3], 0, -0.8f * sw, 0);
            leg(2, -0.2f + 0.5f * k, 0.2f - 0.3f * k, 0, 0.1f * sw);
            leg(3, 0.25f - 0.5f * k, -0.1f + 0.3f * k, 0, 0.1f);
        }
    }

    private void triad(float since, float t) {
        // The three heads roar in unison.
        float k = ease(since / 12f);
        // The full roar pose ramps in over 12 ticks. Each head and jaw jitters on its own phase
        // offset of h radians.
        roar(k);
        for (int h = 0; h < 3; h++) {
            add(head[h], Mth.sin(t * 1.5f + h) * 0.04f * k, 0, 0);
            add(jaw[h], Mth.sin(t * 2.0f + h) * 0.05f * k, 0, 0);
        }
        // ...then the middle head dips.
        if (since > 40f) {
            // From tick 40 the dip eases in over 10 ticks on top of the held roar.
            float s = ease((since - 40f) / 10f);
            necks(1, 0.6f * s, 0.4f * s, 0.1f * s, -0.4f * s, 0);
        }
    }

    private void stagger(float k, float t) {
        // The stagger sway swings ±0.14 rad on t, independent of how long the move has run.
        float sw = Mth.sin(t * 0.45f) * 0.14f;
        add(chest, 0.12f * k, 0, sw * k);
        add(mid, 0.05f * k, 0, sw * 0.5f * k);
        add(hind, -0.1f * k, 0, -sw * 0.5f * k);
        for (int h = 0; h < 3; h++)
            necks(h, (0.45f + sw * 0.6f) * k, 0.3f * k, 0, (0.1f + sw) * k, 0.35f * k);
        for (int i = 0; i < 4; i++) {
            // sx is +1 for even (left) legs and −1 for odd (right) ones, so the z rolls splay the
            // front and hind legs outward on both sides.
            float sx = i % 2 == 0 ? 1f : -1f;
            if (i < 2) {
                leg(i, 0.3f * k, -0.35f * k, 0.2f * k, 0);
                add(arm[i], 0, 0, -sx * 0.3f * k);
            } else {
                leg(i, 0.35f * k, 0.2f * k, -0.3f * k, 0);
                add(thigh[i - 2], 0, 0, -sx * 0.25f * k);
            }
        }
        add(tail[0], -0.5f * k, 0, 0);
        // At full weight the body sinks 3 units.
        drop(3f * k);
    }

    private void death(float k) {
        // Two overlapping phases: the front buckles (k1), then the body
        // collapses and settles (k2); the heads drop one after another.
        float k1 = ease(k * 1.6f);
        // k runs 0 to 1 over the caller's 34 ticks. k1 is full at k = 0.625; k2 starts at k = 0.3
        // and is full near k ≈ 0.967.
        float k2 = ease((k - 0.3f) * 1.5f);
        add(chest, 0.35f * k1 - 0.15f * k2, 0, 0);
        add(mid, 0.1f * k1, 0, 0);
        add(hind, -0.2f * k1 + 0.1f * k2, 0, 0);
        for (int i = 0; i < 2; i++) {
            leg(i, 0.9f * k1 - 0.4f * k2, -1.1f * k1 + 0.2f * k2, 0.6f * k1, -0.2f * k1);
            add(arm[i], 0, 0, (i == 0 ? 0.45f : -0.45f) * k2);
            leg(i + 2, 0.7f * k2, 0.3f * k2, -0.4f * k2, 0.2f * k2);
            add(thigh[i], 0, 0, (i == 0 ? 0.4f : -0.4f) * k2);
        }
        for (int h = 0; h < 3; h++) {
            // Head h starts dropping at k = 0.15 + 0.12h and takes 1/1.8 ≈ 0.56 of k, so the right
            // head settles last, near k ≈ 0.95. The factor (h − 1) gives −1, 0 and 1: the outer
            // heads yaw and roll in opposite directions while the middle one stays straight.
            float kk = ease((k - 0.15f - h * 0.12f) * 1.8f);
            add(neck[h][0], 0.4f * kk, (h - 1) * 0.25f * kk, 0);
            add(neck[h][1], 0.35f * kk, 0, 0);
            add(neck[h][2], 0.25f * kk, 0, 0);
            add(head[h], 0, 0, (h - 1) * 0.3f * kk);
            add(jaw[h], 0.45f * kk, 0, 0);
            add(chain[h][0], 0.6f * kk, 0, 0);
            add(chain[h][1], 0.3f * kk, 0, 0);
        }
        add(tail[0], -0.8f * k2, 0, 0);
        add(tail[1], 0.3f * k2, 0, 0);
        add(shoulder[0], 0.2f * k1, 0, 0.15f * k2);
        add(shoulder[1], 0.2f * k1, 0, -0.15f * k2);
        // At the end of the collapse the body has sunk 4 + 7 = 11 units.
        drop(4f * k1 + 7f * k2);
    }

    // ---- strikes and ambient gestures ------------------------------------
    //
    // Ambient heads, body and tail move through a small vocabulary of
    // gestures: each slot picks a gesture and a length, ramps in, plays,
    // and ramps out.

    private void move(CerberusEntity.Move m, float since, CerberusEntity e, float t, float partial) {
        // since is the ticks since the move began, including the partial tick. Moves without a
        // case, including NONE, add nothing.
        switch (m) {
            case BITE -> bite(since);
            case FIRE -> fire(since, t);
            // The shard pulse plays only when the entity's action code is 97; its own timer comes
            // from the action timestamp.
            case FROST -> frost(since, e.clientAction == 97,
                    e.tickCount - e.clientActionAt + partial);
            case ARC -> arc(since, t);
            case LASH -> lash(since);
            case TRIAD -> triad(since, t);
            case POUNCE -> pounce(since);
            case TAIL -> tailLash(since);
            case BUTT -> butt(since);
            // The stagger pose is eased in over 8 ticks and passed straight in as its weight.
            case STAGGER -> stagger(ease(since / 8f), t);
            case TORNADO -> triad(since, t); // rides the triad roar
            case COMET -> bite(since); // rides the lunge
            // With since capped at 13, the crouch weight is ease(13/14) ≈ 0.985, so the leap
            // branch is never reached.
            case PORTAL -> pounce(Math.min(since, 13f)); // held at the end of the crouch
            default -> {
            }
        }
    }

    /** Yaw sign used by the sideways head gestures. */
    private static float inward(int h) {
        // The left head gets −1 and the middle and right heads get +1, so gestures that turn a
        // head inward use this sign.
        return h == 0 ? -1f : 1f;
    }

    /** Mirrored ear flick: left + and right - for a symmetric flap. */
    private void ears(int h, float x, float z) {
        add(earL[h], x, 0f, z);
        add(earR[h], x, 0f, -z);
    }

    /** Breathing: swells the midsection and nudges the chest, hind, body
     *  height, shoulders, necks and jaws. {@code b} is the breath sine,
     *  {@code a} the amplitude. */
    private void heave(float b, float a) {
        // The scales are assigned rather than added, so w does not weight them; a = 1 and b = 1
        // give xScale 1.035 and yScale 1.03.
        mid.xScale = 1f + 0.035f * a * b;
        mid.yScale = 1f + 0.03f * a * b;
        add(chest, -0.015f * a * b, 0, 0);
        add(hind, 0.008f * a * b, 0, 0);
        drop(-0.35f * a * b);
        add(shoulder[0], 0, 0, 0.02f * a * b);
        add(shoulder[1], 0, 0, -0.02f * a * b);
        for (int h = 0; h < 3; h++) {
            add(neck[h][0], 0.02f * a * b, 0, 0);
            add(jaw[h], 0.02f * a * Math.max(0f, b), 0, 0); // jaws part only on the positive half
        }
    }

    /** Pre-strike crouch blended in by {@code k} (0..1); scales {@code w}
     *  for the duration so every delta is weighted by it. */
    private void gather(float k) {
        // The current w is saved and multiplied by k, so the crouch is weighted by both. Example:
        // w = 1 and k = 0.5 make drop(1.6) sink 0.8. w is restored at the end so later helpers are
        // not scaled.
        float s = w;
        w = s * k;
        drop(1.6f);
        add(chest, 0.06f, 0, 0);
        add(hind, -0.04f, 0, 0);
        for (int h = 0; h < 3; h++) {
            necks(h, -0.12f, -0.05f, 0, 0.12f, 0.06f);
            ears(h, -0.5f, 0.2f);
        }
        add(shoulder[0], -0.08f, 0, 0.06f);
        add(shoulder[1], -0.08f, 0, -0.06f);
        add(tail[0], 0.25f, 0, 0);
        for (int i = 2; i < 4; i++) leg(i, -0.15f, 0.22f, -0.22f, 0);
        w = s;
    }

    /** Post-strike recovery: necks, heads, jaws and ears settle with a
     *  trailing wobble. {@code u} runs from the strike end; {@code big}
     *  adds a stronger body and chain sway for the heavy strikes. */
    private void recover(float u, boolean big) {
        for (int h = 0; h < 3; h++) {
            // q lags by 3 ticks per head, so with u = 10 the heads see 10, 7 and 4.
            float q = u - h * 3f;
            // Each head settles a few ticks after the previous one.
            add(neck[h][1], 0f, 0.22f * wobble(q, 26f, 1.2f), 0f);
            add(head[h], 0f, 0.12f * wobble(q - 1f, 26f, 1.2f), 0.18f * wobble(q, 26f, 1.2f));
            // The jaw bump starts 6 ticks after each head's own lagged time.
            add(jaw[h], 0.18f * bump(q - 6f, 7f, 2f));
            ears(h, 0.2f * wobble(q, 20f, 1.2f), 0f);
        }
        // The chest pitch and the sink share one 30-tick bump; heavy strikes add a slower wobbling
        // sink on top.
        float ex = bump(u, 30f, 8f);
        add(chest, 0.04f * ex);
        drop(0.9f * ex + (big ? 1.4f * wobble(u, 22f, 0.55f) : 0f));
        if (big) {
            add(chest, 0, 0, 0.06f * wobble(u - 4f, 24f, 1.9f));
            add(hind, 0, 0, -0.05f * wobble(u - 6f, 24f, 1.9f));
            for (int h = 0; h < 3; h++) {
                add(chain[h][0], 0.3f * wobble(u - 5f, 28f, 1f), 0,
                        0.25f * wobble(u - 6f, 28f, 1.1f));
            }
            for (int i = 0; i < 2; i++) add(shChain[i][0], 0, 0, 0.3f * wobble(u - 5f, 28f, 1.1f));
        }
        add(tail[1], 0, 0.3f * wobble(u, 30f, 0.6f), 0);
    }

    /** One slot per independently-phrasing part: 3 heads, body, tail. */
    private static BossMotion.Slot[] slots() {
        // The array order is fixed by setupAnim, which treats entries 0 to 2 as heads, 3 as the
        // body and 4 as the tail. Each slot's first argument, 5, 5, 6, 8 and 3, equals the number
        // of gestures its handler distinguishes.
        return new BossMotion.Slot[]{
                new BossMotion.Slot(5, 10f, 40f, 4f, 34f),    // left head
                new BossMotion.Slot(5, 30f, 70f, 12f, 60f),   // middle head
                new BossMotion.Slot(6, 24f, 60f, 6f, 46f),    // right head
                new BossMotion.Slot(8, 36f, 80f, 20f, 90f),   // body
                new BossMotion.Slot(3, 20f, 44f, 10f, 50f)};  // tail
    }

    /** One head's current gesture at local time u (0..len). Each head maps
     *  its slot's gesture index onto its own set of gesture kinds. */
    private void headGesture(int h, int g, float u, float len, float t) {
        // The left head uses kinds 0 to 4 directly, the middle head kinds 5 to 9, and the right
        // head picks from the table. Example: right head g = 0 becomes kind 10, the gape, which is
        // the case setupAnim checks before calling drip; g = 3 becomes kind 4.
        float k = u / len;
        float in = inward(h);
        int kind = h == 0 ? g : (h == 1 ? 5 + g : new int[]{10, 6, 1, 4, 0, 11}[g]);
        switch (kind) {
            case 0 -> { // ear flick
                ears(h, -0.5f * wobble(u, len, 2.4f), 0.25f * wobble(u - 1f, len, 2.4f));
            }
            case 1 -> { // two quick jaw snaps
                // The two snaps are bumps starting at ticks 2 and 10 of the gesture; their sum
                // drives neck, head, jaw and ears together.
                float a = bump(u - 2f, 6f, 1.5f);
                float b = bump(u - 10f, 6f, 1.5f);
                necks(h, 0.12f * (a + b), -0.1f * (a + b), 0, -0.1f * (a + b), 0.55f * (a + b));
                add(head[h], 0, 0.06f * Mth.sin(u * 0.8f), 0);
                ears(h, -0.35f * (a + b), 0);
            }
            case 2 -> { // sideways glance
                // Since in is −1 for the left head and +1 for the others, the glance turns the
                // left head one way and the middle and right heads the other.
                add(neck[h][1], 0, 0.35f * in, 0);
                add(head[h], 0, 0.3f * in, 0.12f * in);
                ears(h, 0.2f, 0);
            }
            case 3 -> { // head tilt; the side comes from len's lowest bit
                // Example: a length of 35 is odd, so the sign is −1 and the head tilts the other
                // way from a length of 34.
                float z = 0.32f * Mth.sin(k * (float) Math.PI)
                        * ((((int) len) & 1) == 0 ? 1f : -1f);
                add(head[h], -0.06f, 0, z);
                ears(h, 0.35f, 0);
            }
            case 4 -> { // sideways lunge at the neighbouring head
                // The lunge bump starts at 35% of len. The jaw term closes over the 2 ticks after
                // the midpoint, and the constant 0.1 keeps the mouth slightly open throughout.
                // This kind is reached from the left head's g = 4 and the right head's g = 3, with
                // in set by the calling head.
                float lunge = bump(u - len * 0.35f, len * 0.3f, 3f);
                add(neck[h][0], 0.06f, 0.25f * in, 0);
                add(neck[h][1], 0.08f * lunge, (0.3f + 0.25f * lunge) * in, 0);
                add(head[h], 0.1f * lunge, 0.3f * in, 0);
                // The jaw opens with the lunge and closes shortly after its midpoint.
                add(jaw[h], 0.45f * lunge * (1f - ease((u - len * 0.5f) / 2f)) + 0.1f);
                ears(h, -0.4f * lunge, 0);
                // The middle head flinches away.
                float flinch = bump(u - len * 0.45f, len * 0.45f, 2.5f);
                // The middle head's flinch is written from another head's gesture, so it stacks
                // with whatever the middle slot itself is playing.
                necks(1, -0.1f * flinch, -0.05f * flinch, 0, 0.08f * flinch, 0.35f * flinch);
                add(neck[1][1], 0, 0.25f * in * flinch, 0);
                add(head[1], 0, -0.35f * in * flinch, 0);
                ears(1, -0.5f * flinch, 0);
            }
            case 5 -> { // lowered sniffing, jaw barely moving
                // The jaw opens only on the positive half of the sine, so it barely parts.
                necks(h, 0.45f, 0.3f, 0.1f, 0.2f + 0.05f * Mth.sin(u * 1.4f),
                        0.03f * Math.max(0f, Mth.sin(u * 1.4f)));
                add(neck[h][0], 0, 0.2f * Mth.sin(k * (float) Math.PI * 1.5f), 0);
                ears(h, 0.25f, 0);
            }
            case 6 -> { // snarl: head raised, jaw slightly open, ears back
                // The roll sign flips for the right head, so the outer snarls mirror each other.
                add(head[h], -0.1f, 0, 0.07f * (h == 2 ? -1f : 1f));
                add(jaw[h], 0.14f + Mth.sin(t * 2.6f + h) * 0.025f);
                ears(h, -0.45f, 0.15f);
            }
            case 7 -> { // side-to-side scan
                // One full sine cycle over the gesture, so the scan starts and ends facing
                // forward.
                float s = Mth.sin(k * (float) (Math.PI * 2));
                add(neck[h][0], 0, 0.25f * s, 0);
                add(neck[h][1], 0, 0.25f * s, 0);
                add(head[h], -0.05f, 0.18f * s, 0);
            }
            case 8 -> { // low growl
                necks(h, 0.22f, 0.05f, 0, -0.18f, 0.16f + Mth.sin(t * 3.1f) * 0.03f);
                ears(h, -0.55f, 0.2f);
            }
            case 9 -> { // quick look-around
                float s = Mth.sin(k * (float) (Math.PI * 2));
                add(neck[h][1], 0, 0.3f * s, 0);
                add(head[h], 0, 0.32f * s, 0.1f * s);
            }
            case 10 -> { // slack-jawed gape that closes near the end
                // The jaw stays open at 0.36 until the bump near 82% of len closes it.
                float slack = 1f - bump(u - len * 0.82f, len * 0.16f, 2f);
                add(jaw[h], 0.36f * slack);
                add(head[h], 0.06f, 0.05f * Mth.sin(u * 0.15f), 0.04f * Mth.sin(u * 0.11f));
                add(neck[h][0], 0.1f);
            }
            default -> { // 11: panting
                // Kinds run from 0 to 11, so this branch is reached only for kind 11.
                add(jaw[h], 0.24f + Mth.sin(u * 1.25f) * 0.1f);
                add(head[h], 0.03f * Mth.sin(u * 1.25f + 1f));
                add(chest, 0.006f * Mth.sin(u * 1.25f));
            }
        }
    }

    /** The body's current gesture. */
    private void bodyGesture(int g, float u, float len, float t) {
        // The slot supplies g from 0 to 7; 7 reaches the default shake.
        float k = u / len;
        switch (g) {
            case 0 -> { // alternating shoulder roll
                float a = Mth.sin(u * 0.2f);
                float b = Mth.sin(u * 0.2f - 1.6f);
                add(shoulder[0], 0.2f * a, 0, 0.08f * Math.max(0f, a));
                add(shoulder[1], 0.2f * b, 0, -0.08f * Math.max(0f, b));
                add(chest, 0, 0, 0.025f * (a - b));
            }
            case 1, 2 -> { // one front paw paws at the ground
                // g = 1 paws with the left front leg (0) and g = 2 with the right (1).
                int i = g - 1;
                float ph = u * 0.42f;
                float lift = Math.max(0f, Mth.sin(ph));
                leg(i, -0.32f * Mth.cos(ph), 0.5f * lift, 0.15f * lift, 0.25f * lift - 0.1f);
                add(chest, 0.03f, 0, i == 0 ? -0.03f : 0.03f); // counterbalance twist
                // The heads dip toward the paw.
                for (int h = 0; h < 3; h++) add(neck[h][0], 0.15f, 0, 0);
            }
            case 3 -> { // shuffling in place with small diagonal-pair steps
                // The shuffle uses the same diagonal pairing as prowl, at amplitude 0.45 and with
                // a small 0.12 swing, so the feet mostly lift in place.
                float st = u * 0.3f;
                float am = 0.45f;
                for (int i = 0; i < 4; i++) {
                    float ph = (i == 1 || i == 2) ? (float) Math.PI : 0f;
                    float lift = Math.max(0f, -Mth.sin(st + ph));
                    leg(i, 0.12f * Mth.cos(st + ph) * am, 0.55f * lift * am,
                            (i < 2 ? 0.2f : -0.5f) * lift * am, 0.2f * lift * am);
                }
                add(chest, 0, 0, 0.05f * Mth.sin(st));
                add(hind, 0, 0, -0.04f * Mth.sin(st));
                add(body, 0, 0.06f * Mth.sin(st * 0.5f), 0);
            }
            case 4, 5 -> { // in-place pivot using the turn steps, faded over the gesture
                // w is scaled by sin(kπ), which is 0 at both ends of the gesture and full at the
                // midpoint, so the pivot fades in and out. w is restored afterwards.
                float dir = g == 4 ? 1f : -1f;
                float s = w;
                w = s * Mth.sin(k * (float) Math.PI);
                turn(u * 0.35f, dir);
                add(body, 0, 0.18f * dir, 0);
                w = s;
            }
            case 6 -> { // growling crouch
                // A held pose with no time input; the slot envelope alone fades it in and out.
                drop(1.8f);
                add(chest, 0.08f, 0, 0);
                add(shoulder[0], -0.12f, 0, 0.1f);
                add(shoulder[1], -0.12f, 0, -0.1f);
                for (int h = 0; h < 3; h++) {
                    necks(h, 0.2f, 0.05f, 0, -0.16f,
                            0.14f + Mth.sin(t * 3f + h) * 0.03f);
                    ears(h, -0.5f, 0.2f);
                }
                add(tail[0], -0.3f, 0, 0);
                for (int i = 0; i < 2; i++) leg(i, 0.1f, -0.15f, 0.05f, 0);
            }
            default -> { // shake: a rolling wobble with the chains trailing
                // Chest, mid and hind wobble 1 tick apart, so the shake rolls backwards along the
                // body while the chains trail by a further 2 to 4 ticks.
                float q = wobble(u, len, 2.2f);
                add(chest, 0, 0, 0.05f * q);
                add(mid, 0, 0, -0.04f * wobble(u - 1f, len, 2.2f));
                add(hind, 0, 0, 0.04f * wobble(u - 2f, len, 2.2f));
                for (int h = 0; h < 3; h++) {
                    add(chain[h][0], 0.4f * wobble(u - 2f, len, 1.6f), 0,
                            0.3f * wobble(u - 3f, len, 1.9f));
                    add(chain[h][1], 0.4f * wobble(u - 3f, len, 1.6f), 0, 0);
                    add(head[h], 0, 0, 0.12f * wobble(u - 1f - h, len, 2f));
                }
                for (int i = 0; i < 2; i++) {
                    add(shChain[i][0], 0.3f * wobble(u - 2f, len, 1.5f), 0,
                            0.35f * wobble(u - 3f, len, 1.7f));
                    add(shChain[i][1], 0.4f * wobble(u - 4f, len, 1.5f), 0, 0);
                    add(cuff[i], 0.4f * wobble(u - 3f, len, 1.6f), 0, 0);
                }
            }
        }
    }

    private void tailGesture(int g, float u, float len) {
        // g = 0 sweeps one full cycle with 0.7 rad of lag per link, g = 1 flicks the last two
        // links, and any other value curls the tail.
        float k = u / len;
        if (g == 0) { // full sweep
            float s = Mth.sin(k * (float) (Math.PI * 2));
            add(tail[0], 0, 0.35f * s, 0);
            add(tail[1], 0, 0.3f * Mth.sin(k * (float) (Math.PI * 2) - 0.7f), 0);
            add(tail[2], 0, 0.25f * Mth.sin(k * (float) (Math.PI * 2) - 1.4f), 0);
        } else if (g == 1) { // tip flick
            add(tail[2], 0, 0.4f * wobble(u, len, 1.3f), 0);
            add(tail[3], 0, 0.55f * wobble(u - 1.5f, len, 1.3f), 0);
        } else { // curl
            add(tail[0], 0.35f, 0, 0);
            add(tail[1], 0.2f, 0, 0);
            add(tail[2], -0.3f, 0, 0);
            add(tail[3], -0.25f, 0, 0);
        }
    }

    // Timing helpers delegating to BossMotion.
    private static float bump(float u, float len, float in) {
        // Thin wrappers, so the gesture code can call bump and wobble unqualified.
        return BossMotion.bump(u, len, in);
    }

    private static float wobble(float u, float len, float freq) {
        return BossMotion.wobble(u, len, freq);
    }

    private static boolean bigMove(CerberusEntity.Move m) {
        // Selects which finished moves get recover's heavier body and chain sway.
        return switch (m) {
            case LASH, TRIAD, POUNCE, TAIL, BUTT, STAGGER, TORNADO, PORTAL -> true;
            default -> false;
        };
    }

    /** Ticks of wind-up before the strike lands; moves without one
     *  return -100. */
    private static float windup(CerberusEntity.Move m) {
        // These values match the wind-up lengths in the pose methods, such as 14 in pounce and 22
        // in arc, and COMET shares bite's 12. With −100, the blow window runs from −100 to −94, so
        // a non-negative sinceM never counts as a blow.
        return switch (m) {
            case BITE, COMET -> 12f;
            case ARC -> 22f;
            case LASH -> 18f;
            case POUNCE -> 14f;
            case TAIL -> 10f;
            case BUTT -> 12f;
            default -> -100f;
        };
    }

    // ---- setupAnim -------------------------------------------------------

    @Override
    public void setupAnim(CerberusEntity e, float limbSwing, float limbSwingAmount,
                          float age, float headYaw, float headPitch) {
        // Every frame starts from the rest pose; without this the additive deltas would pile up
        // from one frame to the next.
        root.getAllParts().forEach(ModelPart::resetPose);

        float t = age;
        // age is the tick count plus the partial tick, so this recovers the fraction used to
        // interpolate every old and new entity value below.
        float partial = age - e.tickCount;
        BossMotion.Track tr = motion.track(e, e.getId());
        // The gesture slots are created the first time an entity's track is used, when its ground
        // array is still empty.
        if (tr.ground.length == 0) tr.ground = slots();
        // dt is the step handed to every smoothed value and to the breath phase below.
        float dt = motion.begin(tr, t);

        // Locomotion: prowl <-> gallop crossfade by the gallop amount, plus
        // the in-place turn, which fades out as the walk amount rises.
        float am = Math.min(1f, limbSwingAmount);
        // Prowl and gallop weights are 1 − gk and gk, which always sum to 1. Example: gk = 0.25
        // plays prowl at 0.75 and gallop at 0.25. A weight under 0.001 skips the call.
        float gk = Mth.lerp(partial, e.clientGallopO, e.clientGallop);
        w = 1f - gk;
        if (w > 0.001f) prowl(limbSwing * 0.55f, am);
        w = gk;
        if (gk > 0.001f) gallop(limbSwing * 0.8f, am);
        // The turn weight falls to 0 once the walk amount reaches 1, so stepping in place never
        // stacks on a full stride.
        float tw = Mth.lerp(partial, e.clientTurnO, e.clientTurn) * (1f - am);
        w = tw;
        if (tw > 0.001f) turn(Mth.lerp(partial, e.clientTurnPhaseO, e.clientTurnPhase),
                e.clientTurnDir);
        // idle and the parts that follow are written at full weight until a block sets w again.
        w = 1f;
        idle(t, Mth.lerp(partial, e.clientLagFO, e.clientLagF),
                Mth.lerp(partial, e.clientLagSO, e.clientLagS));

        // Current strike, plus the previous one easing out so its pose
        // releases instead of snapping when the move changes.
        CerberusEntity.Move m = e.clientMove;
        // These three times are in ticks plus the partial tick, measured from timestamps the
        // entity stores.
        float sinceM = e.tickCount - e.clientMoveAt + partial;
        CerberusEntity.Move pm = e.clientPrevMove;
        float endedAgo = e.tickCount - e.clientPrevMoveEndedAt + partial;
        float sinceAct = e.tickCount - e.clientActionAt + partial;

        boolean dying = e.deathTime > 0;
        // Action 95 counts as roaring for 30 ticks; actions 102 to 104 count as a snap for 14
        // ticks.
        boolean roaring = e.clientAction == 95 && sinceAct < 30f;
        boolean snapping = e.clientAction >= 102
                && e.clientAction <= 104 && sinceAct < 14f;
        // Ambient gestures only run at full strength when no strike is active
        // or just ended, the beast is not roaring and not dying.
        boolean calmNow = !dying && m == CerberusEntity.Move.NONE
                && endedAgo > 16f && !roaring;
        // The first rate argument differs by direction: 0.08 toward calm and 0.45 away from it.
        float calm = tr.calm.to(calmNow ? 1f : 0f, calmNow ? 0.08f : 0.45f, dt);
        // Head gestures are damped while walking and during a head snap.
        float calmHead = calm
                * (1f - 0.5f * am)
                * tr.calmHead.to(snapping ? 0.3f : 1f, 0.4f, dt);
        // A walk amount of 1/3 or more, or a turn weight of 0.5 or more, makes the body target 0.
        // Example: am = 0.2 with no turn gives a target of 0.4.
        float calmBody = tr.calmBody.to(calmNow
                // Body gestures fade out while walking or turning.
                ? (1f - Math.min(1f, am * 3f)) * (1f - Math.min(1f, tw * 2f)) : 0f, 0.12f, dt);
        // Breathing speeds up and deepens as the calm drops.
        if (!dying) {
            // exert = 1 − calm. At calm 0 the breath phase advances by 0.16 per dt instead of
            // 0.09, and the heave amplitude rises from 1 to 1.6.
            float exert = 1f - calm;
            tr.breath += (0.09f + 0.07f * exert) * dt;
            heave(Mth.sin(tr.breath), 1f + 0.6f * exert);
        }
        // The look weight heads toward 0 while dying, 1 with no move and 0.75 during a move.
        float lookW = tr.look.to(dying ? 0f : m == CerberusEntity.Move.NONE ? 1f : 0.75f, 0.2f, dt);
        for (int h = 0; h < 3; h++) {
            // Each head has its own yaw, clamped to ±1.3 rad, while all three share one pitch.
            float yaw = Mth.clamp(Mth.lerp(partial, e.clientHeadYawO[h], e.clientHeadYaw[h]), -1.3f, 1.3f);
            float pitch = Mth.lerp(partial, e.clientHeadPitchO, e.clientHeadPitch);
            look(h, yaw * lookW, pitch * lookW);
            // Per-head snap (action 102 + h).
            byte snap = (byte) (102 + h);
            // The neck pulse is a half sine over 10 ticks, shorter than the 14 ticks for which the
            // snapping flag damps head gestures.
            if (e.clientAction == snap && sinceAct < 10f) {
                float k = Mth.sin(Mth.clamp(sinceAct / 10f, 0, 1) * (float) Math.PI);
                necks(h, -0.2f * k, -0.15f * k, 0.1f * k, 0.15f * k, 0.6f * k);
            }
        }

        if (!dying) {
            BossMotion.Slot[] sl = tr.ground;
            // Each slot is ticked with the calm that matches its kind: calmHead for the heads,
            // calmBody for the body and plain calm for the tail. Two passes play the current
            // gesture and the previous one, each under its own envelope, so a new gesture
            // cross-fades with the old.
            for (int i = 0; i < sl.length; i++) {
                BossMotion.Slot s = sl[i];
                float c = i < 3 ? calmHead : i == 3 ? calmBody : calm;
                s.tick(t, tr.rng, c);
                for (int pass = 0; pass < 2; pass++) {
                    int g = pass == 0 ? s.g : s.pg;
                    float ew = (pass == 0 ? s.env(t) : s.prevEnv(t)) * c;
                    if (g < 0 || ew <= 0.001f) continue;
                    // u is the gesture's local time since it started, from the current or the
                    // previous start tick.
                    float u = t - (pass == 0 ? s.at : s.pat);
                    float len = pass == 0 ? s.len : s.plen;
                    w = ew;
                    if (i < 3) {
                        headGesture(i, g, u, len, t);
                        // The right head's slack-jaw gape drips lava.
                        if (i == 2 && g == 0 && pass == 0 && ew > 0.5f) drip(e, tr, partial);
                    } else if (i == 3) bodyGesture(g, u, len, t);
                    else tailGesture(g, u, len);
                }
            }
            // Restores full weight after the last gesture, whose envelope was left in w.
            w = 1f;
        }

        // Current strike, eased in, with a short gather crouch at its start.
        if (m != CerberusEntity.Move.NONE) {
            // The strike eases in over its first 5 ticks.
            w = ease(sinceM / 5f);
            move(m, sinceM, e, t, partial);
            w = 1f;
            // The crouch blends over the first 9 ticks of every strike except a stagger. It runs
            // after move, with w already back at 1.
            if (sinceM < 9f && m != CerberusEntity.Move.STAGGER) {
                gather(bump(sinceM, 9f, 3.5f));
            }
        }
        // The just-finished strike fades out.
        if (pm != CerberusEntity.Move.NONE && endedAgo < 8f) {
            w = 1f - ease(endedAgo / 8f);
            // The old move is replayed at its full duration plus endedAgo, so it keeps playing
            // past its end while it fades over 8 ticks. Example: started at tick 100, ended at 130
            // and ended 3 ticks ago gives since = 33.
            move(pm, e.clientPrevMoveEndedAt - e.clientPrevMoveAt + endedAgo, e, t, partial);
            w = 1f;
        }
        // Recovery after a strike; eases out as a new strike eases in.
        if (pm != CerberusEntity.Move.NONE && endedAgo < 40f && !dying) {
            // Recovery plays at full weight with no current move and is faded by ease(sinceM/6) as
            // a new strike comes in.
            w = 1f - (m == CerberusEntity.Move.NONE ? 0f : ease(sinceM / 6f));
            recover(endedAgo, bigMove(pm));
            w = 1f;
        }
        if (roaring && m != CerberusEntity.Move.TRIAD) {
            // The roar is a half sine over 30 ticks, peaking at tick 15. It is skipped during
            // TRIAD, which already adds the roar pose itself.
            roar(Mth.sin(Mth.clamp(sinceAct / 30f, 0, 1) * (float) Math.PI));
        }
        if (dying) {
            // Death progress runs 0 to 1 over 34 ticks, and its weight ease(3k) is full from k =
            // 1/3, about 11 ticks in.
            float k = Mth.clamp((e.deathTime + partial) / 34f, 0, 1);
            w = ease(k * 3f);
            death(k);
            w = 1f;
        }

        // Settle speed: fastest right as a strike lands, slowest while dying.
        float wu = windup(m);
        // The blow window is the 6 ticks after the wind-up, for example ticks 18 to 24 of a LASH.
        boolean blow = sinceM >= wu && sinceM < wu + 6f;
        float omega = dying ? 0.3f
                : blow ? 1.6f
                : m != CerberusEntity.Move.NONE ? 0.6f
                : 0.4f;
        // The roar and death flags use bits 32 and 64, above the move ordinal, so the key stays
        // distinct while the enum has fewer than 32 constants.
        int key = m.ordinal() | (roaring ? 32 : 0) | (dying ? 64 : 0);
        motion.settle(tr, key, omega, dt);
    }

    /** Largest pose step recorded by the motion tracker for this entity. */
    public float lastStep(CerberusEntity e) {
        // Reads maxStep from the same per-id track that setupAnim uses.
        return motion.track(e, e.getId()).maxStep;
    }

    /** At most once per tick, and with a 35% chance, drops a lava particle
     *  from the right head's jaw. */
    private void drip(CerberusEntity e, BossMotion.Track tr, float partial) {
        // The tick is recorded on both paths, so each tick gets at most one roll, and a particle
        // only when the roll is 0.35 or below.
        if (e.tickCount == tr.lastDripTick || tr.rng.nextFloat() > 0.35f) {
            tr.lastDripTick = e.tickCount;
            return;
        }
        tr.lastDripTick = e.tickCount;
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        // Rebuilds the living-entity render transform, with the 180 − body yaw rotation, the y
        // flip and the −1.501 offset, and folds a uniform 3.2 scale into the flip.
        Matrix4f mat = new Matrix4f()
                .rotateY((180f - yaw) * Mth.DEG_TO_RAD)
                .scale(-3.2f, -3.2f, 3.2f)
                .translate(0f, -1.501f, 0f);
        // The parts are listed from body down to the right jaw in parent order. Each applies its
        // pixel offset divided by 16, its ZYX rotation and its scale, in the same order ModelPart
        // uses, so a part added to this chain of parents would have to be listed here too.
        ModelPart[] chainTo = {body, chest, neck[2][0], neck[2][1], neck[2][2], head[2], jaw[2]};
        for (ModelPart p : chainTo) {
            mat.translate(p.x / 16f, p.y / 16f, p.z / 16f)
               .rotate(new Quaternionf().rotationZYX(p.zRot, p.yRot, p.xRot))
               .scale(p.xScale, p.yScale, p.zScale);
        }
        // A point at the front of the jaw, jittered sideways.
        Vector3f v = mat.transformPosition(new Vector3f(
                (tr.rng.nextFloat() - 0.5f) * 0.3f, 0.1625f, -0.5625f));
        // The offset is added to the entity position interpolated by the partial tick, so the
        // particle matches the frame being drawn.
        double x = Mth.lerp(partial, e.xo, e.getX()) + v.x();
        double y = Mth.lerp(partial, e.yo, e.getY()) + v.y();
        double z = Mth.lerp(partial, e.zo, e.getZ()) + v.z();
        e.level().addParticle(ParticleTypes.FALLING_LAVA, x, y, z, 0, 0, 0);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Draws the whole part tree in a single call, with the pose left by setupAnim.
        root.render(pose, buffer, light, overlay, color);
    }
}
