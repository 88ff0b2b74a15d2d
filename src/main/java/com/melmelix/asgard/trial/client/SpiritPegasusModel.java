/*
 * Builds a winged-horse skeleton from a generated layer and poses it every frame for one or more
 * entities. Each setupAnim call reloads the captured rest pose, sets a base pose chosen by death,
 * ground state or flight state, and then stacks additive layers: breathing, attack wind-up,
 * post-attack recovery, idle gestures from per-slot tables weighted by a calm factor, ambient mane
 * and tail drift, and the action-96 head gesture. It then hands everything to BossMotion.settle
 * and compares its outputs before and after to drive the mane and tail whips, which are added
 * afterwards along with head tracking. Gait phase, whips and breathing live in per-track arrays,
 * loaded at the start of a call and written back at its end, so one model instance can serve
 * several entities.
 */
package com.melmelix.asgard.trial.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.SpiritPegasusEntity;
import com.melmelix.earth10005.client.FaceUvCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Spirit Pegasus model: a jointed horse body with feathered wings, posed procedurally per state
 * and smoothed through {@link BossMotion}.
 */
public class SpiritPegasusModel extends EntityModel<SpiritPegasusEntity> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("spirit_pegasus"), "main");

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/trial/spirit_pegasus.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/trial/spirit_pegasus_glow.png");

    /** Feather counts per wing row: tertials, secondaries, primaries. */
    static final int TERTS = 4, SECS = 6, PRIMS = 8;

    /**
     * Handles fetched once by child name in the constructor; the pose methods write their
     * rotations directly each frame.
     */
    private final ModelPart root, body, chest, hind;
    private final ModelPart neck1, neck2, neck3, head, jaw, earL, earR;
    private final ModelPart[] mane = new ModelPart[4]; // n1, n2, n3(crest), head(forelock)
    /**
     * Second segment of each mane piece, hung from the mane part with the same index.
     */
    private final ModelPart[] maneB = new ModelPart[4];
    private final ModelPart tail, tail0, tail1, tail2, tailb0, tailb1;
    /**
     * Per-leg joint arrays indexed 0 front left, 1 front right, 2 back left, 3 back right,
     * following the legs name array in the constructor; each array holds one joint of the chain
     * upper, lower, cannon, pastern, hoof.
     */
    private final ModelPart[] upper = new ModelPart[4], lower = new ModelPart[4];
    private final ModelPart[] cannon = new ModelPart[4], pastern = new ModelPart[4], hoof = new ModelPart[4];
    /**
     * Index 0 is the left wing and 1 the right; wing, outer, tip and claw form a parent chain.
     */
    private final ModelPart[] wing = new ModelPart[2], outer = new ModelPart[2];
    private final ModelPart[] tip = new ModelPart[2], claw = new ModelPart[2];
    /**
     * Feather row j hangs from spar j: tertials from wing, secondaries from outer, primaries from
     * tip.
     */
    private final ModelPart[][][] feathers = new ModelPart[2][3][]; // [side][tert/sec/prim][]
    /**
     * Every part below the root, in getAllParts order; a part's index here is its slot in rest, in
     * BossMotion's part list and in the track's out array.
     */
    private final ModelPart[] all;
    /**
     * Six floats per part (xRot, yRot, zRot, x, y, z), captured before any animation; setupAnim
     * reloads them each frame so that += offsets start from the baked layout and not from last
     * frame's pose.
     */
    private final float[] rest;
    // Indices into all[] used to read neck and hind motion for the whips
    private final int iBody, iNeck1, iNeck2, iHind;

    /**
     * Walks the hierarchy by child name, so the layer built by createLayer must contain every name
     * used here, including tert0 to tert3, sec0 to sec5 and prim0 to prim7 on each side.
     */
    public SpiritPegasusModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        chest = body.getChild("chest");
        hind = body.getChild("hind");
        neck1 = chest.getChild("neck1");
        neck2 = neck1.getChild("neck2");
        neck3 = neck2.getChild("neck3");
        head = neck3.getChild("head");
        jaw = head.getChild("jaw");
        earL = head.getChild("ear_l");
        earR = head.getChild("ear_r");
        // Mane piece i hangs from maneAt[i], so mane0 rides neck1 and mane3 rides the head.
        ModelPart[] maneAt = {neck1, neck2, neck3, head};
        for (int i = 0; i < 4; i++) {
            mane[i] = maneAt[i].getChild("mane" + i);
            maneB[i] = mane[i].getChild("mane" + i + "b");
        }
        tail = hind.getChild("tail");
        tail0 = tail.getChild("tail0");
        tail1 = tail0.getChild("tail1");
        tail2 = tail1.getChild("tail2");
        tailb0 = tail.getChild("tailb0");
        tailb1 = tailb0.getChild("tailb1");

        String[] legs = {"left_front", "right_front", "left_back", "right_back"};
        for (int i = 0; i < 4; i++) {
            // Front legs (0 and 1) hang from chest and back legs (2 and 3) from hind, so chest and
            // hind rotations carry each pair.
            upper[i] = (i < 2 ? chest : hind).getChild(legs[i] + "_upper");
            lower[i] = upper[i].getChild(legs[i] + "_lower");
            cannon[i] = lower[i].getChild(legs[i] + "_cannon");
            pastern[i] = cannon[i].getChild(legs[i] + "_pastern");
            hoof[i] = pastern[i].getChild(legs[i] + "_hoof");
        }
        String[] sides = {"left", "right"};
        String[] keys = {"_tert", "_sec", "_prim"};
        int[] counts = {TERTS, SECS, PRIMS};
        for (int w = 0; w < 2; w++) {
            wing[w] = chest.getChild(sides[w] + "_wing");
            outer[w] = wing[w].getChild(sides[w] + "_wing_outer");
            tip[w] = outer[w].getChild(sides[w] + "_wing_tip");
            claw[w] = tip[w].getChild(sides[w] + "_wing_claw");
            // Spar order matches the row order of keys and counts, which is why row j is looked up
            // on spars[j].
            ModelPart[] spars = {wing[w], outer[w], tip[w]};
            for (int j = 0; j < 3; j++) {
                feathers[w][j] = new ModelPart[counts[j]];
                for (int i = 0; i < counts[j]; i++) {
                    feathers[w][j][i] = spars[j].getChild(sides[w] + keys[j] + i);
                }
            }
        }

        // The root is left out, so its own transform is never stored, reset or handed to the
        // motion smoother.
        all = root.getAllParts().filter(p -> p != root).toArray(ModelPart[]::new);
        rest = new float[all.length * 6];
        // Built from the same array so its part order matches all[] and the index arithmetic used
        // on tr.out later.
        motion = new BossMotion(all);
        // Each of these four parts was fetched from root above, so the search below finds all of
        // them and none of the indices stays at -1.
        int bodyIndex = -1, neck1Index = -1, neck2Index = -1, hindIndex = -1;
        for (int i = 0; i < all.length; i++) {
            ModelPart p = all[i];
            if (p == body) bodyIndex = i;
            if (p == neck1) neck1Index = i;
            if (p == neck2) neck2Index = i;
            if (p == hind) hindIndex = i;
            // Captures the baked pose as the rest pose, before anything in this class has moved a
            // part.
            store(p, rest, i);
        }
        iBody = bodyIndex;
        iNeck1 = neck1Index;
        iNeck2 = neck2Index;
        iHind = hindIndex;
    }

    /**
     * Packs part i into a six-float stride that load reads back in the same order; part 3, for
     * example, occupies indices 18 to 23.
     */
    private static void store(ModelPart p, float[] into, int i) {
        into[i * 6] = p.xRot;
        into[i * 6 + 1] = p.yRot;
        into[i * 6 + 2] = p.zRot;
        into[i * 6 + 3] = p.x;
        into[i * 6 + 4] = p.y;
        into[i * 6 + 5] = p.z;
    }

    private static void load(ModelPart p, float[] from, int i) {
        p.xRot = from[i * 6];
        p.yRot = from[i * 6 + 1];
        p.zRot = from[i * 6 + 2];
        p.x = from[i * 6 + 3];
        p.y = from[i * 6 + 4];
        p.z = from[i * 6 + 5];
    }

    /**
     * All geometry comes from FaceUvCube.parts under this key; the 512 by 512 size is the texture
     * size the UVs are scaled against.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "spiritpegasusmodel");
        return LayerDefinition.create(mesh, 512, 512);
    }

    /** Smoothstep of k clamped to 0..1. */
    private static float ease(float k) {
        // Clamping first lets callers pass unbounded ratios such as (d - 40) / 40 while d is under
        // 40, which gives 0; k = 0.5 gives 0.5 and k = 0.25 gives 0.15625.
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Sets both wings symmetrically: shoulder spread, elbow and wrist bends, forward sweep,
     * fold amount (0 open, 1 folded), feather fan, feather twist and trailing lag.
     */
    private void wings(float spread, float elbow, float wrist, float sweep,
                       float fold, float fan, float twist, float lag) {
        for (int w = 0; w < 2; w++) {
            // The left wing uses sign +1 and the right wing -1, so one set of arguments yields a
            // mirrored pair.
            float sx = w == 0 ? 1f : -1f;
            // Each joint blends its open target (weight o) with a fixed folded angle (weight f);
            // fold 0.85 keeps 15% of the open value.
            float f = fold, o = 1f - fold;
            // With sweep 0 and fold 0.85 this gives yRot = -sx * 1.1475.
            wing[w].yRot = -sx * (sweep * o + 1.35f * f);
            wing[w].zRot = -sx * (spread * o - 0.45f * f);
            outer[w].yRot = -sx * 0.35f * f;
            outer[w].zRot = -sx * (elbow * o + 0.6f * f);
            tip[w].yRot = sx * 0.1f * f;
            tip[w].zRot = -sx * (wrist * o - 1.2f * f);
            // The claw ignores the open pose: it sits at -0.7 when fully open and at -1.0 when
            // fully folded.
            claw[w].xRot = -0.7f - 0.3f * f;
            for (int j = 0; j < 3; j++) {
                ModelPart[] fs = feathers[w][j];
                // Row base fan angle: tertials 0, secondaries 0.2, primaries 0.3.
                float base = j == 0 ? 0f : j == 1 ? 0.2f : 0.3f;
                for (int i = 0; i < fs.length; i++) {
                    // t runs from 0 at the first feather of a row to 1 at the last; the smallest
                    // row has four feathers, so the divisor is never zero.
                    float t = (float) i / (fs.length - 1);
                    // Primaries fan across the full 0.65 range and the other rows across 40% of
                    // it, and any forward sweep adds more; the last primary with fan 1 and sweep 0
                    // opens to 0.95.
                    float open = (base + 0.65f * t * (j == 2 ? 1f : 0.4f)) * fan
                            + Math.max(0f, sweep) * 0.8f;
                    // When folded, each feather yaws 0.06 less than the one before, from 1.45 at i
                    // = 0 down to 1.03 at i = 7, so the folded feathers stay slightly fanned.
                    float stacked = 1.45f - 0.06f * i;
                    // Open pitch is a small base plus twist that grows toward the row's end, plus
                    // trailing lag at full weight on primaries and half weight on other rows; the
                    // folded pitch grows by 0.02 per feather.
                    fs[i].xRot = (0.06f + twist * (0.4f + 0.6f * t) + lag * t * (j == 2 ? 1f : 0.5f)) * o
                            + (0.15f + 0.02f * i) * f;
                    fs[i].yRot = sx * (open * o + stacked * f);
                    // zRot is forced to zero on every call, which overrides the rest value loaded
                    // for each feather.
                    fs[i].zRot = 0f;
                }
            }
        }
    }

    /** i: 0=FL 1=FR 2=BL 3=BR. */
    private void leg(int i, float hip, float abduct, float elbow, float knee,
                     float fetlock, float hoofRot) {
        float sx = (i & 1) == 0 ? 1f : -1f; // outward flare: +x left, -x right
        // These are absolute assignments that replace whatever the leg held, so additive layers
        // that run later must use legAdd instead.
        upper[i].xRot = hip;
        upper[i].zRot = sx * abduct;
        lower[i].xRot = elbow;
        cannon[i].xRot = knee;
        pastern[i].xRot = fetlock;
        hoof[i].xRot = hoofRot;
    }

    /** Folds all four legs up under the body. */
    private void legsTucked() {
        // Front pair flexes forward at the hip with the forearm bent back, and the hind pair uses
        // the opposite signs.
        leg(0, 0.9f, 0.1f, -1.6f, 0.9f, 0.3f, 0.2f);
        leg(1, 0.9f, 0.1f, -1.6f, 0.9f, 0.3f, 0.2f);
        leg(2, -0.6f, -0.1f, 1.3f, 0.5f, 0.2f, 0.0f);
        leg(3, -0.6f, -0.1f, 1.3f, 0.5f, 0.2f, 0.0f);
    }

    private void neck(float n1, float n2, float n3, float hd, float jw, float ears) {
        neck1.xRot = n1;
        neck2.xRot = n2;
        neck3.xRot = n3;
        head.xRot = hd;
        jaw.xRot = jw;
        // Both ears get the same pitch, offset from a base of -0.15.
        earL.xRot = -0.15f + ears;
        earR.xRot = -0.15f + ears;
    }

    /** Mane and tail: stream lifts them back, wave ripples along them. */
    private void ribbons(float stream, float wave) {
        for (int i = 0; i < 4; i++) {
            // Each mane piece runs 0.9 rad of wave phase behind the one before it, so the ripple
            // travels from neck1 toward the forelock; the first piece takes 0.5 of the stream lift
            // and the others 0.3.
            mane[i].xRot = 0.35f + stream * (i == 0 ? 0.5f : 0.3f)
                    + Mth.sin(wave - i * 0.9f) * 0.3f;
            mane[i].yRot = Mth.sin(wave * 0.7f - i) * 0.25f;
            maneB[i].xRot = 0.3f + Mth.sin(wave - i * 0.9f - 1f) * 0.4f;
        }
        tail.xRot = 0.35f + stream * 0.8f;
        // Tail segments lag by 0.5, 1.3 and 2.1 rad, and their amplitudes grow toward the tip; the
        // second strand, tailb, runs its own offsets.
        tail0.xRot = 0.2f + Mth.sin(wave - 0.5f) * 0.25f;
        tail1.xRot = 0.15f + Mth.sin(wave - 1.3f) * 0.35f;
        tail2.xRot = 0.15f + Mth.sin(wave - 2.1f) * 0.45f;
        tailb0.xRot = 0.1f + Mth.sin(wave - 0.9f) * 0.3f;
        tailb1.xRot = 0.1f + Mth.sin(wave - 1.8f) * 0.4f;
    }

    private void spine(float b, float c, float h) {
        // Absolute spine pitches; chest and hind are children of body, so they add to its
        // rotation.
        body.xRot = b;
        chest.xRot = c;
        hind.xRot = h;
    }

    private void gallopLeg(int i, float ph, boolean front) {
        // s swings the hip fore and aft; rec keeps only the positive half of cos, so the joints
        // fold during half the cycle and sit at their base angles for the rest. At ph = 0 a
        // foreleg has elbow 1.5 and knee 1.1, while at ph = π it returns to 0.3 and 0.2.
        float s = Mth.sin(ph), rec = Math.max(0f, Mth.cos(ph));
        float hip = -0.6f * s;
        float elb = front ? 0.3f + 1.2f * rec : 0.2f + 0.5f * rec;
        float knee = front ? 0.2f + 0.9f * rec : 0.3f + 1.1f * rec;
        // Hind legs negate the elbow so that joint bends the opposite way from the forelegs.
        leg(i, hip, front ? 0.08f : -0.06f, front ? elb : -elb, knee,
                -0.3f * s + 0.4f * rec, 0.2f * rec);
    }

    /** Gallop cycle. */
    private void poseGallop(float ph) {
        float bob = Mth.sin(ph) * 0.12f;
        // Chest and hind counter-rotate against the body bob so that most of the pitch stays in
        // the middle.
        spine(bob, -bob * 0.6f, bob * 0.9f);
        // Added to the rest y just reloaded; it ranges from -5 at cos = -1 up to 0 at cos = 1.
        body.y += -2.5f + Mth.cos(ph) * 2.5f;
        wings(0, 0, 0, 0, 0.85f, 1f, 0, 0); // furled
        // Phase offsets stagger the footfalls: the front pair sits 0.94 rad apart, the hind pair
        // 0.75 rad apart, and the hinds trail the forelegs by about π.
        gallopLeg(0, ph + 0.63f, true);
        gallopLeg(1, ph + 1.57f, true);
        gallopLeg(2, ph + 3.77f, false);
        gallopLeg(3, ph + 4.52f, false);
        neck(0.85f - bob, 0.25f, 0.1f, -0.35f, 0.4f, 0.5f);
        ribbons(0.8f - 0f, ph);
    }

    /** Wingbeat. {@code power} scales the beat amplitude. */
    private void poseFlight(float a, float power) {
        // beat drives the shoulder stroke; up is the positive half of cos, which briefly folds the
        // wing on the recovery.
        float beat = Mth.sin(a);
        float up = Math.max(0f, Mth.cos(a));
        // power 1 swings the shoulder 0.1 ± 0.95 rad, while the 0.8 used for ordinary flight gives
        // 0.1 ± 0.88.
        float spread = 0.1f + (0.6f + 0.35f * power) * beat;
        // Elbow and wrist lag behind the shoulder beat.
        float elbow = -0.25f - 0.45f * Mth.sin(a - 0.7f);
        float wrist = -0.2f - 0.4f * Mth.sin(a - 1.3f);
        // At the top of the up half, fold reaches 0.35 and fan drops to 0.6; whenever cos is
        // negative the wing is fully open and fanned.
        wings(spread, elbow, wrist, -0.25f * beat, 0.35f * up, 1f - 0.4f * up,
                -0.35f * Mth.cos(a - 0.5f), -0.3f * Mth.cos(a - 1f));
        spine(0.1f, 0, 0);
        // The body heaves against the beat, scaled by power.
        body.y += -beat * 1.2f * power;
        legsTucked();
        neck(0.4f, 0.2f, 0.1f, -0.35f, 0.12f, 0);
        ribbons(1f, a);
    }

    /** Steady soaring glide: broad, nearly still wings, mane and tail streaming. */
    private void poseGlide(float t) {
        // A slow ±0.04 waver with a period of about 70 ticks, which keeps the glide from freezing
        // completely.
        float q = Mth.sin(t * 0.09f) * 0.04f;
        wings(0.35f + q, -0.2f, -0.3f - q, 0.15f, 0f, 1f, 0.1f + q, 0f);
        spine(0.05f, 0, 0);
        legsTucked();
        neck(0.5f, 0.2f, 0.1f, -0.45f, 0.12f, 0);
        ribbons(1f, t * 0.3f);
    }

    private void poseHover(float a) {
        float beat = Mth.sin(a);
        // Elbow and wrist trail the shoulder by 0.6 and 1.2 rad; this beat is wider than in flight
        // (0.5 ± 0.7) and sweeps with the stroke.
        wings(0.5f + 0.7f * beat, -0.6f - 0.3f * Mth.sin(a - 0.6f),
                -0.3f - 0.4f * Mth.sin(a - 1.2f), 0.3f * beat, 0f, 1f,
                -0.4f * Mth.cos(a - 0.4f), 0f);
        // Steeper body pitch than any flight pose, with each leg set separately so the pair does
        // not hang as a mirror image.
        spine(-0.35f, 0f, 0f);
        body.y += -beat * 0.8f;
        leg(0, 0.3f, 0.15f, -0.6f, 0.5f, 0.3f, 0.2f);
        leg(1, 0.4f, 0.15f, -0.8f, 0.6f, 0.3f, 0.2f);
        leg(2, -0.2f, -0.1f, 0.5f, 0.3f, 0.2f, 0f);
        leg(3, -0.1f, -0.1f, 0.4f, 0.3f, 0.2f, 0f);
        neck(0.35f, 0.1f, 0f, -0.3f, 0.3f, 0f);
        ribbons(0.5f, a);
    }

    private void poseDive(float pitch) {
        wings(-0.3f, 0.35f, 0.25f, 1.15f, 0, 0.25f, 0.3f, 0); // swept back into a dart
        // pitch arrives from setupAnim already clamped to 0..1.1, so the spine never tips past 1.1
        // rad here.
        spine(pitch, 0, 0);
        leg(0, 1.1f, 0.1f, -1.4f, 1.0f, 0.4f, 0.2f);
        leg(1, 1.1f, 0.1f, -1.4f, 1.0f, 0.4f, 0.2f);
        leg(2, -1.0f, -0.1f, 1.4f, 0.6f, 0.2f, 0f);
        leg(3, -1.0f, -0.1f, 1.4f, 0.6f, 0.2f, 0f);
        neck(0.9f, 0.3f, 0.2f, -0.3f, 0.6f, 0.6f);
        ribbons(1.4f, 0f);
    }

    private void poseRear(float k, float t) {
        // th reaches 1.05 rad at k = 1.
        float th = 1.05f * k;
        spine(-th, -0.2f * k, 0.35f * k); // croup settles down and under
        // The body rotates about a point 7 units from its origin; at k = 1 the offsets are y ≈
        // -6.07 and z ≈ 3.52.
        body.y += -7f * Mth.sin(th);
        body.z += 7f - 7f * Mth.cos(th);
        wings(0.9f * k, -0.1f, -0.3f, -0.2f * k, 0f, 1f, 0.2f, 0f);
        // The two forelegs paw in opposite directions (+paw and -paw), and the pawing fades to
        // nothing as k returns to 0.
        float paw = Mth.sin(t * 0.5f) * 0.2f * k;
        leg(0, -1.5f * k + paw, 0.3f * k, 1.6f * k, 0.7f * k, 0.3f, 0.2f);
        leg(1, -1.1f * k - paw, 0.25f * k, 1.9f * k, 0.6f * k, 0.3f, 0.2f);
        leg(2, 0.9f * k, 0.1f * k, -0.5f * k, 0.4f * k, -0.3f * k, 0f);
        leg(3, 0.9f * k, 0.1f * k, -0.5f * k, 0.4f * k, -0.3f * k, 0f);
        neck(0.95f, 0.1f, -0.1f, -0.7f, 0.65f, 0.7f);
        ribbons(0.3f, t * 0.2f);
    }

    private void poseStrike() {
        // A fixed pose with no time input; the ground STOMP motion comes from setupAnim raising
        // omega for the first 4 ticks.
        spine(0.2f, 0.1f, -0.15f);
        wings(0.7f, 0.2f, 0f, 0.1f, 0f, 1f, 0.4f, 0f);
        leg(0, -0.3f, 0.2f, 0f, 0f, -0.2f, 0f);
        leg(1, -0.2f, 0.2f, 0f, 0f, -0.2f, 0f);
        leg(2, 0.4f, 0.1f, -0.3f, 0.5f, 0.2f, 0f);
        leg(3, 0.4f, 0.1f, -0.3f, 0.5f, 0.2f, 0f);
        neck(1.0f, 0.35f, 0.2f, -0.3f, 0.4f, 0.6f);
        ribbons(0.6f, 2f);
    }

    /** Touchdown crouch; k runs 0..1. */
    private void poseLand(float k) {
        // At k = 0 only the fixed abduction and wing spread remain; by k = 1 the body has shifted
        // 1.5 on y and every leg joint is fully flexed.
        spine(0f, 0.15f * k, -0.1f * k);
        body.y += 1.5f * k;
        wings(1.1f - 0.4f * k, -0.5f, -0.4f, -0.3f, 0f, 1f, 0.5f * k, 0f);
        leg(0, 0.25f * k, 0.2f, -0.6f * k, 0.5f * k, 0.3f * k, 0f);
        leg(1, 0.25f * k, 0.2f, -0.6f * k, 0.5f * k, 0.3f * k, 0f);
        leg(2, -0.3f * k, 0.1f, 0.5f * k, 0.6f * k, 0.3f * k, 0f);
        leg(3, -0.3f * k, 0.1f, 0.5f * k, 0.6f * k, 0.3f * k, 0f);
        neck(0.6f, 0.2f, 0f, -0.45f, 0.2f, 0f);
        ribbons(0.3f, 0f);
    }

    /** Standing idle with a slow bob and weight shift. */
    private void poseLanded(float t) {
        // br cycles about every 25 ticks and shift about every 90.
        float br = Mth.sin(t * 0.25f) * 0.03f, shift = Mth.sin(t * 0.07f) * 0.06f;
        wings(-0.05f + br, -0.45f, -0.35f, 0.1f, 0f, 0.7f, 0f, 0f);
        spine(0.08f + br, 0, 0);
        body.y += br * 10f;
        // shift moves diagonal pairs together: front left with back right, and front right with
        // back left.
        leg(0, 0.1f + shift, 0.1f, -0.2f, 0.15f, 0.1f, 0f);
        leg(1, 0.1f - shift, 0.1f, -0.2f, 0.15f, 0.1f, 0f);
        leg(2, -0.1f - shift, 0.05f, 0.1f, 0.2f, 0.1f, 0f);
        leg(3, -0.1f + shift, 0.05f, 0.1f, 0.2f, 0.1f, 0f);
        neck(1.05f + br * 2f, 0.45f, 0.3f, -0.3f, 0.4f, -0.2f);
        ribbons(0, t * 0.15f);
    }

    private void poseStorm(float t) {
        // A fast ±0.04 flutter at 1.7 rad per tick layered over a wide, held wing spread.
        float q = Mth.sin(t * 1.7f) * 0.04f;
        wings(1.2f + q, -0.8f - q, -0.3f + q * 2f, 0f, 0f, 1f, -0.1f + q, 0f);
        spine(-0.25f, 0, 0);
        body.y += Mth.sin(t * 0.3f) * 0.6f; // slow rock
        leg(0, 0.5f, 0.2f, -0.9f, 0.6f, 0.3f, 0.2f);
        leg(1, 0.5f, 0.2f, -0.9f, 0.6f, 0.3f, 0.2f);
        leg(2, -0.3f, -0.1f, 0.6f, 0.4f, 0.2f, 0f);
        leg(3, -0.3f, -0.1f, 0.6f, 0.4f, 0.2f, 0f);
        neck(0.15f, -0.2f, -0.3f, -0.65f, 0.7f, 0.6f);
        ribbons(0.6f, t * 0.5f);
    }

    /** Riding: wings swept back, legs tucked, mane streaming. */
    private void poseRide() {
        // Sweep 1.3 with fan 0.2 draws the wings back and narrow, much like the dive pose.
        wings(0.05f, 0.3f, 0.2f, 1.3f, 0, 0.2f, 0.2f, 0f);
        spine(0.1f, 0, 0);
        leg(0, 1.3f, 0.05f, -1.7f, 1.1f, 0.4f, 0.2f);
        leg(1, 1.3f, 0.05f, -1.7f, 1.1f, 0.4f, 0.2f);
        leg(2, -1.2f, -0.05f, 1.5f, 0.7f, 0.2f, 0f);
        leg(3, -1.2f, -0.05f, 1.5f, 0.7f, 0.2f, 0f);
        neck(1.3f, 0.1f, 0f, 0.1f, 0.5f, 0.7f);
        ribbons(1.8f, 0f);
    }

    /** Wing sweep: winds back over 14 ticks, then whips forward {@code since} ticks in. */
    private void poseSweep(float since) {
        // k eases from 0 to -1 over 14 ticks, then over 4 more eases from -1 to 1.1: since 7 gives
        // -0.5, since 16 gives 0.05, and 18 or later holds 1.1. Both branches equal -1 at 14, so
        // there is no jump.
        float k = since < 14f ? -ease(since / 14f) :
                Mth.lerp(ease((since - 14f) / 4f), -1f, 1.1f);
        // Twist flips from -0.3 to 0.6 at the moment the forward whip starts.
        wings(0.6f, -0.2f, -0.1f, k, 0, 1f, since < 14f ? -0.3f : 0.6f, 0.2f);
        spine(-0.15f, 0, 0);
        legsTucked();
        neck(0.3f, 0.1f, 0f, -0.3f, 0.3f, 0.3f);
        ribbons(0.6f, since * 0.5f);
    }

    /** Death: flailing wings and legs that go limp, with a steady roll to one side. */
    private void poseDeath(float d) {
        // limp stays 0 until d = 40 and reaches 1 at d = 80, fading the flailing into a hanging
        // pose.
        float limp = ease((d - 40f) / 40f);
        wings(0.5f + Mth.sin(d * 0.9f) * 0.7f * (1f - limp),
                -0.2f + Mth.sin(d * 1.3f + 1f) * 0.6f,
                Mth.sin(d * 1.7f) * 0.5f, 0f, 0, 0.8f,
                Mth.sin(d * 0.5f) * 0.4f, 0.3f * limp);
        spine(Mth.sin(d * 0.15f) * 0.4f, 0, 0);
        // The roll grows without limit at 0.09 rad per tick, about 1.8 rad by d = 20.
        body.zRot = d * 0.09f; // the roll
        for (int i = 0; i < 4; i++) {
            float kick = 1f - limp;
            // As limp reaches 1, front legs (bit 2 clear) end with elbow -0.6 and hind legs with
            // +0.6.
            leg(i, Mth.sin(d * 0.7f + i) * 0.7f * kick + 0.5f * limp, 0.3f,
                    Mth.sin(d * 0.9f + i * 1.3f) * 0.6f * kick
                            - 0.6f * limp * ((i & 2) == 0 ? 1 : -1), 0.4f, 0.3f, 0.2f);
        }
        neck(0.1f + 0.6f * limp, -0.2f + 0.3f * limp, -0.1f + 0.2f * limp, -0.3f, 0.7f, 0.6f);
        ribbons(0.5f, d * 0.5f);
    }

    // -- additive atoms + slots for the gesture verbs -------------------
    private void legAdd(int i, float w, float hip, float abduct, float elbow,
                        float knee, float fetlock, float hoofRot) {
        // Uses the same joint layout and side sign as leg but adds weighted offsets, so w = 0
        // leaves the leg untouched.
        float sx = (i & 1) == 0 ? 1f : -1f;
        upper[i].xRot += hip * w;
        upper[i].zRot += sx * abduct * w;
        lower[i].xRot += elbow * w;
        cannon[i].xRot += knee * w;
        pastern[i].xRot += fetlock * w;
        hoof[i].xRot += hoofRot * w;
    }

    private void wingLift(int w, float shoulder, float elbow, float wrist) {
        float sx = w == 0 ? 1f : -1f;
        // Adds to each spar's roll with the same mirroring as wings, so a positive shoulder value
        // lifts both wings alike.
        wing[w].zRot += -sx * shoulder;
        outer[w].zRot += -sx * elbow;
        tip[w].zRot += -sx * wrist;
    }

    private void shiver(int w, float amp, float t, float speed) {
        for (int j = 0; j < 3; j++) {
            ModelPart[] fs = feathers[w][j];
            for (int i = 0; i < fs.length; i++) {
                // The phase steps 0.55 per unit of j*4 + i, and the amplitude scales 0.5, 0.75 and
                // 1.0 for tertials, secondaries and primaries.
                fs[i].xRot += Mth.sin(t * speed - (j * 4 + i) * 0.55f) * amp
                        * (0.5f + 0.25f * j);
            }
        }
    }

    /** Breathing: barrel swell (chest and hind counter-scaled), neck, head, jaw and wing lift. */
    private void breath(float b, float a) {
        // b is the breathing sine and a the amplitude; with a = 1.5 and b = 1 the body widens to
        // 1.045.
        float sx = 1f + 0.03f * a * b, sy = 1f + 0.022f * a * b;
        body.xScale = sx;
        body.yScale = sy;
        // A part's scale also applies to its children, so chest and hind take the reciprocal
        // (about 0.957 in that example), and everything hung from them keeps its size while the
        // body's own cubes swell.
        chest.xScale = hind.xScale = 1f / sx;
        chest.yScale = hind.yScale = 1f / sy;
        chest.xRot -= 0.018f * a * b;
        neck1.xRot += 0.025f * a * b;
        head.xRot -= 0.02f * a * b;
        // The jaw opens only on the positive half of the breath, never closing past its pose.
        jaw.xRot += 0.025f * a * Math.max(0f, b);
        for (int w = 0; w < 2; w++) wingLift(w, 0.02f * a * b, 0, 0);
    }

    /** Wind-up: chin to barrel, ears back, haunches set, wings ready. */
    private void gather(float k, boolean air) {
        // k is the wind-up weight from setupAnim; it pulls the chin in, flattens the ears and
        // raises the wings, lifting them more in the air (0.4) than on the ground (0.25).
        neck1.xRot -= 0.28f * k;
        neck2.xRot -= 0.1f * k;
        head.xRot += 0.28f * k;
        earL.xRot += 0.6f * k;
        earR.xRot += 0.6f * k;
        jaw.xRot += 0.1f * k;
        for (int w = 0; w < 2; w++) wingLift(w, (air ? 0.4f : 0.25f) * k, -0.1f * k, -0.15f * k);
        if (air) {
            body.xRot -= 0.08f * k;
            body.y -= 0.8f * k;
        } else {
            // Only the hind legs (2 and 3) set on the ground, while the body drops and the chest
            // pitches.
            for (int i = 2; i < 4; i++) legAdd(i, k, -0.22f, 0, -0.3f, 0.25f, 0.1f, 0f);
            body.y += 1.3f * k;
            chest.xRot -= 0.06f * k;
        }
    }

    /** Post-attack shudder with a body-wide settle. */
    private void recover(float u, boolean air) {
        // u is ticks since recovery began; each part's bump or wobble starts with its own delay,
        // the ears at 3 and 5 ticks, so the shudder ripples rather than firing all at once.
        float shake = wobble(u, 30f, 1.1f);
        neck1.xRot -= 0.3f * bump(u, 14f, 4f);
        neck2.yRot += 0.22f * shake;
        head.yRot += 0.18f * wobble(u - 2f, 28f, 1.1f);
        jaw.xRot += 0.2f * bump(u - 4f, 9f, 2f);
        earL.xRot -= 0.3f * bump(u - 3f, 12f, 3f);
        earR.xRot -= 0.3f * bump(u - 5f, 12f, 3f);
        // Wings: a full shake on the ground, only a feather shiver in the air.
        for (int w = 0; w < 2; w++) {
            if (air) shiver(w, 0.12f * bump(u, 30f, 4f), u, 0.9f);
            else {
                wingLift(w, 0.28f * wobble(u - 3f, 30f, 1.3f)
                        + 0.2f * bump(u, 20f, 5f), 0, 0);
                shiver(w, 0.08f * bump(u, 24f, 4f), u, 2f);
            }
        }
        // The body-wide settle applies in both cases; the y drop is ground-only.
        body.zRot += 0.035f * wobble(u, 22f, 2.2f);
        if (!air) body.y += 0.8f * bump(u, 30f, 8f);
    }

    // -- slot tables ----------------------------------------------------
    private static BossMotion.Slot[] groundSlots() {
        // Five slots per table; the array index becomes gesture's slot number s, so slot 0 drives
        // the head, 1 the legs, 2 the wings, 3 the ears and 4 the tail.
        return new BossMotion.Slot[]{
                new BossMotion.Slot(5, 24, 56, 10, 60),
                new BossMotion.Slot(5, 30, 70, 20, 90),
                new BossMotion.Slot(4, 30, 60, 30, 100),
                new BossMotion.Slot(4, 8, 16, 4, 40),
                new BossMotion.Slot(3, 14, 30, 15, 70)
        };
    }

    private static BossMotion.Slot[] airSlots() {
        // The air table keeps the same slot order as the ground table, so each index drives the
        // same body region in both.
        return new BossMotion.Slot[]{
                new BossMotion.Slot(4, 30, 64, 10, 50),
                new BossMotion.Slot(5, 24, 56, 8, 50),
                new BossMotion.Slot(2, 20, 40, 30, 90),
                new BossMotion.Slot(4, 8, 16, 4, 40),
                new BossMotion.Slot(3, 14, 30, 15, 70)
        };
    }

    private void gesture(boolean air, int s, int g, float u, float len, float w, float t) {
        // An envelope or calm near zero skips the whole gesture, which also covers empty slots
        // faded to zero.
        if (w <= 0.001f) return;
        // k is the fraction of the gesture elapsed, used where a motion must span exactly one
        // gesture length.
        float k = u / len;
        switch (s) {
            case 0 -> {
                // Air gestures renumber the head cases: air 0 and 1 look to either side, air 2
                // lifts and nods, and air 3 looks back.
                if ((!air && g == 0) || (air && g == 2)) {
                    // Head lift, then a nod
                    float up = bump(u, len * 0.45f, 4f), nod = bump(u - len * 0.4f, len * 0.5f, 4f);
                    neck1.xRot -= (0.38f * up - 0.12f * nod) * w;
                    neck2.xRot -= 0.15f * up * w;
                    head.xRot -= (0.25f * up - 0.15f * nod) * w;
                    head.zRot += 0.12f * up * w;
                } else if (!air && g == 1) { // sniff + snort
                    head.yRot += 0.28f * wobble(u, len, 1.7f) * w;
                    neck3.xRot += 0.12f * bump(u, 10f, 3f) * w;
                    jaw.xRot += 0.2f * (bump(u - 2f, 6f, 2f) + bump(u - 9f, 6f, 2f)) * w;
                    body.zRot += 0.02f * wobble(u, 16f, 2.4f) * w;
                } else if ((!air && g == 2) || (air && (g == 0 || g == 1))) {
                    // Look around: a full side-to-side sweep on the ground, one side in the air
                    float dir = air ? (g == 0 ? 1f : -1f) : 1f;
                    // On the ground a full sine period sweeps one way and then the other; in the
                    // air a half period turns once and returns, and g picks the side.
                    float sweep = air ? Mth.sin(k * Mth.PI) : Mth.sin(k * Mth.TWO_PI);
                    neck1.yRot += 0.32f * sweep * dir * w;
                    neck2.yRot += 0.28f * sweep * dir * w;
                    head.yRot += 0.2f * sweep * dir * w;
                    head.zRot -= 0.08f * sweep * dir * w;
                    if (air) {
                        neck1.xRot += 0.2f * w;
                        head.xRot += 0.25f * w;
                    }
                } else if (!air && g == 3) { // head lowered to graze
                    neck1.xRot += 0.45f * w;
                    neck2.xRot += 0.3f * w;
                    head.xRot += (0.35f + Mth.sin(u * 0.9f) * 0.05f) * w;
                    jaw.xRot += 0.05f * Math.max(0f, Mth.sin(u * 0.9f)) * w;
                } else if (!air && g == 4) {
                    // Head toss
                    neck2.yRot += 0.35f * wobble(u, len, 1.25f) * w;
                    head.zRot += 0.2f * wobble(u - 1f, len, 1.25f) * w;
                } else if (air && g == 3) { // look back over the shoulder
                    neck1.yRot += 0.5f * w;
                    neck2.yRot += 0.45f * w;
                    head.yRot += 0.3f * w;
                    neck1.xRot -= 0.1f * w;
                }
            }
            case 1 -> {
                if (!air) {
                    // g = 0 shifts the body to one side and rests back right (index 3); g = 1
                    // mirrors this and rests back left.
                    if (g <= 1) { // weight shift onto one hind leg, the other resting
                        float sx = g == 0 ? 1f : -1f;
                        body.x -= 0.6f * sx * w;
                        body.zRot += 0.035f * sx * w;
                        hind.zRot -= 0.05f * sx * w;
                        legAdd(g == 0 ? 3 : 2, w, -0.08f, 0, -0.35f, 0.5f, 0.55f, 0.25f);
                    } else if (g == 2) { // pawing with the left foreleg
                        float c = Mth.sin(u * 0.42f), lift = Math.max(0f, c);
                        legAdd(0, w, -0.35f * lift + 0.1f * (1f - lift), 0, 0.9f * lift,
                                0.35f * lift, 0.25f, 0.2f * lift);
                        chest.xRot += 0.03f * lift * w;
                        neck1.xRot += 0.12f * w;
                    } else { // single stomp
                        // g = 3 stomps with front right (index 1); any higher g stomps with back
                        // right (index 3).
                        int i = g == 3 ? 1 : 3;
                        // lift rises over the first 55% of the gesture and falls to zero by 63%,
                        // so from k = 0.63 on the hoof is down.
                        float lift = ease(k / 0.55f) * (1f - ease((k - 0.55f) / 0.08f));
                        if (i == 1) legAdd(1, w, -0.4f * lift, 0, 1.0f * lift, 0.35f * lift, 0.2f * lift, 0);
                        else legAdd(3, w, 0.3f * lift, 0, -0.8f * lift, 0.6f * lift, 0.3f * lift, 0);
                        // The body drops as the hoof lands.
                        float hit = bump(u - len * 0.62f, 6f, 1.5f);
                        body.y += 0.5f * hit * w;
                        neck1.xRot -= 0.12f * lift * w;
                    }
                } else if (g == 0) { // forelegs paddle
                    float c = Mth.sin(u * 0.35f);
                    legAdd(0, w, -0.3f * c, 0, 0.5f * c, 0, 0, 0);
                    legAdd(1, w, 0.3f * c, 0, -0.5f * c, 0, 0, 0);
                } else { // hind legs stretched back
                    // Every air leg gesture other than 0 holds both hind legs stretched at full
                    // weight.
                    for (int i = 2; i < 4; i++) legAdd(i, w, 0.45f, 0, -0.8f, -0.3f, -0.1f, 0f);
                }
            }
            case 2 -> {
                if (!air) {
                    if (g == 0) { // fidget: feather shiver
                        for (int i = 0; i < 2; i++) { shiver(i, 0.12f * w, t, 2.3f); wingLift(i, 0.08f * w, 0, 0); }
                    } else if (g == 1) { // both wings lift once
                        float o = Mth.sin(k * Mth.PI);
                        for (int i = 0; i < 2; i++) {
                            wingLift(i, 0.6f * o * w, -0.25f * o * w, 0.3f * o * w);
                            shiver(i, 0.05f * o * w, t, 1.6f);
                        }
                    } else { // one wing stretches out
                        // g = 2 stretches the left wing and g = 3 the right, and the body leans
                        // slightly away.
                        int i = g - 2;
                        float o = Mth.sin(k * Mth.PI);
                        wingLift(i, 0.45f * o * w, 0.35f * o * w, 0.35f * o * w);
                        wing[i].yRot += (i == 0 ? 1f : -1f) * 0.25f * o * w;
                        body.zRot += (i == 0 ? -0.03f : 0.03f) * o * w;
                    }
                } else if (g == 0) { // primaries flutter
                    for (int i = 0; i < 2; i++) {
                        ModelPart[] fs = feathers[i][2];
                        for (int j = 0; j < fs.length; j++)
                            fs[j].xRot += Mth.sin(t * 2.1f + j * 0.8f + i) * 0.07f * w;
                    }
                } else if (g <= 2) { // banks — wing tip dips, body rolls into it
                    // g = 1 dips the left tip and g = 2 the right, with body and tail rolling the
                    // same way.
                    float sx = g == 1 ? 1f : -1f;
                    int i = g == 1 ? 0 : 1;
                    tip[i].zRot += sx * 0.25f * w;
                    outer[i].zRot += sx * 0.08f * w;
                    body.zRot += 0.05f * sx * w;
                    tail.yRot += 0.15f * sx * w;
                } else if (g == 3) { // wing tips drawn in, primaries spread
                    for (int i = 0; i < 2; i++) {
                        wingLift(i, 0f, 0.1f * w, 0.3f * w);
                        ModelPart[] fs = feathers[i][2];
                        float sx = i == 0 ? 1f : -1f;
                        // Primary j yaws 0.03 * j, so the outer primaries spread the most.
                        for (int j = 0; j < fs.length; j++) fs[j].yRot += sx * 0.03f * j * w;
                    }
                } else { // feather shiver with a slow wing wobble
                    for (int i = 0; i < 2; i++) {
                        shiver(i, 0.1f * w, t, 1.4f);
                        wingLift(i, 0.12f * wobble(u, len, 1f) * w, 0, 0);
                    }
                }
            }
            case 3 -> {
                if (g <= 1) {
                    ModelPart ear = g == 0 ? earL : earR;
                    // g = 0 flicks the left ear and g = 1 the right, with an outward roll.
                    float f = wobble(u, len, 1.9f);
                    ear.xRot += 0.45f * f * w;
                    ear.zRot += (g == 0 ? 0.25f : -0.25f) * f * w;
                } else { // both ears forward or pinned back
                    // g = 2 brings both ears forward and turns them out; higher values pin them
                    // back with no yaw.
                    float d = g == 2 ? 0.5f : -0.35f;
                    earL.xRot += d * w;
                    earR.xRot += d * w;
                    earL.yRot += (g == 2 ? 0.3f : 0f) * w;
                    earR.yRot -= (g == 2 ? 0.3f : 0f) * w;
                }
            }
            default -> {
                // g 0 and 1 swish the tail to opposite sides, with the lower segments lagging;
                // higher g lifts the tail with a wobble in the middle segment.
                if (g <= 1) {
                    float sx = g == 0 ? 1f : -1f, sw = Mth.sin(k * Mth.PI);
                    tail.yRot += 0.45f * sx * sw * w;
                    tail0.yRot += 0.3f * sx * Mth.sin(k * Mth.PI - 0.5f) * w;
                    tailb0.yRot += 0.35f * sx * Mth.sin(k * Mth.PI - 0.8f) * w;
                } else {
                    float f = bump(u, len, 4f);
                    tail.xRot -= 0.45f * f * w;
                    tail1.xRot += 0.3f * wobble(u, len, 1.2f) * w;
                }
            }
        }
    }

    // -- intent context -------------------------------------------------
    private static boolean attacking(SpiritPegasusEntity.State s) {
        // States that trigger the wind-up when entered, damp head tracking and gate the gather
        // layer.
        return switch (s) {
            case DIVE, REAR, STOMP, SWEEP, GALLOP, STORM, TORNADO, AIM -> true;
            default -> false;
        };
    }

    private static boolean restful(SpiritPegasusEntity.State s) {
        // The only states in which idle gestures can fade in.
        return switch (s) {
            case LANDED, CIRCLE, DESCEND, PERCH -> true;
            default -> false;
        };
    }

    private final BossMotion motion;
    /**
     * Per-entity values that live in perTrack; these fields hold them only during a setupAnim
     * call.
     */
    private float phase, whipMane, whipTail, breathe; // accumulated gait phase / whips / lung phase
    // Per-track copies of phase, whipMane, whipTail and breathe, so entities sharing this model
    // each keep their own.
    private final Map<BossMotion.Track, float[]> perTrack = new WeakHashMap<>();

    @Override
    public void setupAnim(SpiritPegasusEntity e, float limbSwing, float limbSwingAmount,
                          float age, float headYaw, float headPitch) {
        float t = age;
        // age carries the frame fraction on top of tickCount, so since and stateT are ticks
        // including that fraction.
        float partial = age - e.tickCount;
        float since = e.tickCount - e.clientActionAt + partial;
        byte act = e.clientAction;
        SpiritPegasusEntity.State s = e.state();
        float stateT = e.tickCount - e.clientStateAt + partial;
        boolean flying = e.flying();

        BossMotion.Track tr = motion.track(e, e.getId());
        // An empty ground table marks a track seen for the first time, which then gets fresh slot
        // tables.
        if (tr.ground.length == 0) {
            tr.ground = groundSlots();
            tr.air = airSlots();
        }
        float[] acc = perTrack.computeIfAbsent(tr, k -> new float[4]);
        phase = acc[0];
        whipMane = acc[1];
        whipTail = acc[2];
        breathe = acc[3];

        // dt from begin paces phase, breathing, calm, look weight and whip smoothing below.
        float dt = motion.begin(tr, t);

        for (int i = 0; i < all.length; i++) {
            load(all[i], rest, i);
            // Scales are reset as well, since breath writes them and the rest pose does not store
            // them.
            all[i].xScale = all[i].yScale = all[i].zScale = 1f;
        }
        // Each branch below may override omega and sub; both go into the settle call.
        float omega = 0.35f;
        int sub = 0;

        // Phase freezes on the ground; at dt = 1 a CLIMB beat lasts about 26 ticks (2π / 0.24),
        // against about 39 at 0.16.
        float tempo = flying ? (s == SpiritPegasusEntity.State.CLIMB ? 0.24f
                : (s == SpiritPegasusEntity.State.AIM || s == SpiritPegasusEntity.State.PERCH
                ? 0.2f : 0.16f)) : 0f;
        phase += tempo * dt;

        // Yaw change per tick in degrees times 0.06; a 5° turn gives 0.3 rad, and about 9.2° or
        // more hits the 0.55 clamp.
        float bank = Mth.clamp(Mth.wrapDegrees(e.getYRot() - e.yRotO) * 0.06f, -0.55f, 0.55f);
        float pitch = Mth.lerp(partial, e.xRotO, e.getXRot()) * Mth.DEG_TO_RAD;

        boolean dying = e.deathTime > 0;
        // Death overrides every state pose and flight extra, including bank and the ride pose.
        if (dying) {
            poseDeath(e.deathTime + partial);
            omega = 0.3f;
            sub = 1;
        } else if (!flying) {
            switch (s) {
                // omega is 1.6 for the first 4 ticks and 0.45 after.
                case STOMP -> { poseStrike(); omega = stateT < 4 ? 1.6f : 0.45f; }
                case REAR -> {
                    if (stateT < 6) { // brief crouch before rearing up
                        // poseLand's k runs 0 to 1 over the first 6 ticks; from there poseRear's k
                        // eases from 0 to 1 over 14 more.
                        poseLand(stateT / 6f);
                        omega = 1.0f;
                        sub = 2;
                    } else {
                        poseRear(ease((stateT - 6f) / 14f), t);
                        omega = 0.55f;
                    }
                }
                // Gallop phase comes from time in state at 0.33 rad per tick, a stride of about 19
                // ticks, not from the accumulated flight phase.
                case GALLOP -> { poseGallop(stateT * 0.33f); body.zRot = bank * 0.5f; omega = 0.6f; }
                default -> { poseLanded(t); omega = 0.3f; }
            }
        } else {
            switch (s) {
                case DIVE -> { poseDive(Mth.clamp(pitch * 0.7f, 0f, 1.1f)); omega = 0.6f; }
                case SWEEP -> {
                    poseSweep(stateT);
                    // 14 matches the end of poseSweep's wind-up, so omega and sub switch on the
                    // same tick the wings whip forward.
                    boolean wound = stateT < 14;
                    omega = wound ? 0.45f : 1.4f;
                    sub = wound ? 0 : 3;
                }
                case STORM, TORNADO -> poseStorm(t);
                case AIM, PERCH -> poseHover(phase);
                case CLIMB -> { poseFlight(phase, 1.0f); body.xRot = -0.25f + pitch * 0.4f; omega = 0.4f; }
                // Glide while sinking; otherwise (except when descending) glide one period in three.
                default -> {
                    // Sinking means dropping more than 0.03 per tick since the previous tick.
                    boolean sinking = e.getY() < e.yo - 0.03;
                    boolean glide = s == SpiritPegasusEntity.State.DESCEND
                            ? sinking : (sinking || e.tickCount / 50 % 3 == 2);
                    if (glide) { poseGlide(t); sub = 4; }
                    else poseFlight(phase, 0.8f);
                    body.xRot += pitch * 0.5f;
                }
            }
            // Bank is added after whichever flight pose ran, rolling the body and both wing roots
            // and turning the neck into the turn.
            body.zRot += bank;
            wing[0].zRot += bank * 0.4f;
            wing[1].zRot += bank * 0.4f;
            neck2.yRot += bank * 0.5f;
            // Action code 97 within 8 ticks replaces the flight pose with poseRide, at omega 2 for
            // the first tick and then 0.8.
            if (act == 97 && since < 8) { poseRide(); omega = since < 1 ? 2f : 0.8f; sub = 5; }
        }

        // State changes start the attack wind-up or the post-attack recovery
        int si = s.ordinal();
        // lastState holds an ordinal, so any state change, not only one into an attack, updates
        // stateAt.
        if (si != tr.lastState) {
            // A fresh track or one with no prior state stamps nothing, so a newly seen entity
            // starts with no wind-up or recovery.
            if (!tr.fresh && tr.lastState >= 0) {
                SpiritPegasusEntity.State was = SpiritPegasusEntity.State.values()[tr.lastState];
                // Entering an attacking state stamps the wind-up; leaving an attack or CLIMB for a
                // non-attacking state stamps recovery, whose kind follows the current flying flag.
                if (attacking(s)) tr.attackAt = t;
                else if (attacking(was) || was == SpiritPegasusEntity.State.CLIMB) {
                    tr.recoverAt = t;
                    tr.recoverKind = flying ? 1 : 0;
                }
            }
            tr.lastState = si;
            tr.stateAt = t;
        }

        // Calm fades idle gestures in only in restful states with no event or recent recovery.
        boolean eventOn = (act == 96 && since < 34) || (act == 97 && since < 12);
        boolean calmNow = !dying && restful(s) && !eventOn && t - tr.recoverAt > 14f;
        // Calm heads toward 1 at rate 0.09 and toward 0 at 0.4, so gestures fade in slowly and cut
        // out quickly.
        float calm = tr.calm.to(calmNow ? 1f : 0f, calmNow ? 0.09f : 0.4f, dt);

        if (!dying) {
            // Breathing; phase advances with frame time.
            float rateB = !flying ? s == SpiritPegasusEntity.State.LANDED ? 0.24f : 0.15f : 0.11f;
            breathe += rateB * dt;
            // Amplitude is 0.6 in flight, 1.5 landed and 1 otherwise, halved when calm is 0.
            breath(Mth.sin(breathe),
                    (flying ? 0.6f : s == SpiritPegasusEntity.State.LANDED ? 1.5f : 1f)
                            * (0.5f + 0.5f * calm));

            float ua = t - tr.attackAt;
            // The wind-up runs for 11 ticks after attackAt, and only while the state is still
            // attacking.
            if (ua < 11 && attacking(s)) gather(bump(ua, 11f, 4f), flying);
            float ur = t - tr.recoverAt;
            // recoverAt holds its last stamp, so this layer plays for 36 ticks after it.
            if (ur < 36) recover(ur, tr.recoverKind == 1);

            // Idle gestures, current and fading previous, scaled by calm
            BossMotion.Slot[] slots = flying ? tr.air : tr.ground;
            for (int i = 0; i < slots.length; i++) {
                BossMotion.Slot sl = slots[i];
                // tick receives calm, so slot scheduling can react to how calm the entity is.
                sl.tick(t, tr.rng, calm);
                // The current gesture and the one still fading out are both evaluated, so a new
                // gesture can start while the old one finishes; calm weights both.
                gesture(flying, i, sl.g, t - sl.at, sl.len, sl.env(t) * calm, t);
                gesture(flying, i, sl.pg, t - sl.pat, sl.plen, sl.prevEnv(t) * calm, t);
            }
            // Clear gestures left in the inactive table so they don't resume mid-envelope.
            for (BossMotion.Slot sl : flying ? tr.ground : tr.air)
                if (sl.g >= 0 || sl.pg >= 0) sl.reset(t, tr.rng);

            // Ambient mane and tail drift, stronger when calm.
            float drift = 0.4f + 0.6f * calm;
            for (int i = 0; i < 4; i++) {
                mane[i].zRot += Mth.sin(t * 0.05f + i * 0.8f) * 0.08f * drift;
                maneB[i].zRot += Mth.sin(t * 0.06f + i * 0.8f - 0.7f) * 0.1f * drift;
            }
            tail.yRot += Mth.sin(t * 0.045f) * 0.12f * drift;
            tailb0.yRot += Mth.sin(t * 0.05f - 0.9f) * 0.14f * drift;
            tail1.yRot += Mth.sin(t * 0.045f - 1.2f) * 0.1f * drift;
        }

        // Action 96: head raised, jaw open, ears back, with a slight shudder.
        if (act == 96 && since < 30) {
            // A half sine peaking at since = 15 and back to zero at 30.
            float k = Mth.sin(Mth.clamp(since / 30f, 0f, 1f) * Mth.PI);
            neck1.xRot -= 0.30f * k;
            neck2.xRot -= 0.40f * k;
            head.xRot -= 0.30f * k;
            // The jaw is assigned, not added, so for these ticks it replaces the jaw offsets from
            // earlier layers.
            jaw.xRot = 0.10f + 0.70f * k;
            earL.xRot += 0.6f * k;
            earR.xRot += 0.6f * k;
            body.zRot += Mth.sin(t * 3f) * 0.03f * k;
        }

        // Mane and tail whip against the neck and hind motion of the settle step
        int o1 = iNeck1 * 9, o2 = iNeck2 * 9, ob = iBody * 9, oh = iHind * 9;
        float pn = tr.out[o1] + tr.out[o2] + tr.out[ob];
        float ph = tr.out[oh] + tr.out[ob];
        boolean was = tr.primed;
        // The key packs the state ordinal in the low five bits, the flying flag at 32 and sub from
        // bit 6 up; it stays distinct only while State has fewer than 32 constants and sub stays
        // below 8.
        motion.settle(tr, si | (flying ? 32 : 0) | (sub << 6), omega, dt);
        // Whips update only if the track was primed before this settle and is not fresh; otherwise
        // they reset to zero.
        if (was && !tr.fresh) {
            if (dt > 0) {
                // Velocity is the change in the summed values per unit of dt.
                float vNeck = (tr.out[o1] + tr.out[o2] + tr.out[ob] - pn) / dt;
                float vHind = (tr.out[oh] + tr.out[ob] - ph) / dt;
                // At dt = 1 each whip moves 25% of the way to its target; kw is capped at 1 so
                // large dt cannot overshoot.
                float kw = Math.min(1f, 0.25f * dt);
                // The mane swings opposite to the neck's motion, clamped to ±0.9; the tail uses a
                // stronger gain of 6 and a clamp of ±1.
                whipMane += (Mth.clamp(-vNeck * 5f, -0.9f, 0.9f) - whipMane) * kw;
                whipTail += (Mth.clamp(-vHind * 6f, -1f, 1f) - whipTail) * kw;
            }
        } else {
            whipMane = whipTail = 0f;
        }
        for (int i = 0; i < 4; i++) {
            // The whips are added after settle, with outer segments getting larger shares.
            mane[i].xRot += whipMane * 0.5f;
            maneB[i].xRot += whipMane * 0.9f;
        }
        tail0.xRot += whipTail * 0.5f;
        tail1.xRot += whipTail * 0.8f;
        tail2.xRot += whipTail * 1f;
        tailb0.xRot += whipTail * 0.6f;
        tailb1.xRot += whipTail * 0.9f;

        // Head tracking, off while dying and damped while attacking.
        float lookW = tr.look.to(dying ? 0f :
                (s == SpiritPegasusEntity.State.DIVE ? 0.3f : (attacking(s) ? 0.65f : 1f)), 0.25f, dt);
        float yaw = headYaw * Mth.DEG_TO_RAD * lookW, pt = headPitch * Mth.DEG_TO_RAD * lookW;
        // Yaw is split so the neck segments and head together take 0.85 of it, and pitch 0.55 of
        // it.
        neck1.yRot += yaw * 0.2f;
        neck2.yRot += yaw * 0.2f;
        neck3.yRot += yaw * 0.2f;
        head.yRot += yaw * 0.25f;
        head.xRot += pt * 0.4f;
        neck3.xRot += pt * 0.15f;
        // Written back so the next call for this entity continues from these values.
        acc[0] = phase;
        acc[1] = whipMane;
        acc[2] = whipTail;
        acc[3] = breathe;
    }

    /** Largest part step of the last settle for this entity. */
    public float lastStep(SpiritPegasusEntity e) {
        // Uses the same track lookup as setupAnim, so this reports the step from the most recent
        // settle for this entity.
        return motion.track(e, e.getId()).maxStep;
    }

    private static float bump(float u, float len, float in) {
        // Thin forwarders so the gesture code can call bump and wobble unqualified.
        return BossMotion.bump(u, len, in);
    }

    private static float wobble(float u, float len, float freq) {
        return BossMotion.wobble(u, len, freq);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Draws the whole tree from root with the caller's color.
        root.render(pose, buffer, light, overlay, color);
    }
}
