package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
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
 * Quantum Leviathan model (texture 192x160). A swimming body chain with a head, jaw, barbels,
 * pectoral and pelvic fins and a tail fluke. The Hell variant adds structure cubes that grow in
 * with the hell weight, and exposes anchor points for effects.
 */
public class LeviathanModel extends EntityModel<QuantumLeviathanEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("quantum_leviathan"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/quantum_leviathan.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/quantum_leviathan_glow.png");

    /** Hell variant: its extra cubes grow in by scale. */
    public static final ModelLayerLocation LAYER_HELL =
            new ModelLayerLocation(MelmeLixMod.id("quantum_leviathan"), "hell");
    public static final ResourceLocation HELL =
            MelmeLixMod.id("textures/entity/quantum/hell/hell_leviathan.png");
    /** Hell's own glow texture. */
    public static final ResourceLocation HELL_GLOW =
            MelmeLixMod.id("textures/entity/quantum/hell/hell_leviathan_glow.png");
    /** Burn stage textures #1-#STAGES and their glow textures. */
    public static final int STAGES = 8;
    public static final ResourceLocation[] BURN = new ResourceLocation[STAGES];
    public static final ResourceLocation[] BURN_GLOW = new ResourceLocation[STAGES];
    static {
        for (int i = 0; i < STAGES; i++) {
            // File names are numbered from 1, so BURN[0] is leviathan_burn_1.
            BURN[i] = MelmeLixMod.id("textures/entity/quantum/hell/leviathan_burn_" + (i + 1) + ".png");
            BURN_GLOW[i] = MelmeLixMod.id("textures/entity/quantum/hell/leviathan_burn_" + (i + 1) + "_glow.png");
        }
    }
    /** Anchor group ids, as stored in ANCHOR_AT. */
    public static final int SPINE = 0, CORE = 1, EYE = 2, FIN = 3, TAIL = 4, MAW = 5;

    /** Hell mesh data name for {@link FaceUvCube} and its texture sheet size. */
    static final String HELL_DATA = "leviathanmodel_hell";
    /**
     * Width and height passed to LayerDefinition.create for the hell sheet. They must match the
     * UVs in the HELL_DATA cube data.
     */
    static final int[] HELL_SHEET = {256, 256};

    /**
     * Part paths (from the root) of the Hell structure cubes that grow in with the hell weight:
     * a hook, spine spikes, horns, fin fires and the fluke fire.
     */
    static final String[][] GROW = {
            {"body", "g_hook"},
            {"body", "g_sp_b0"}, {"body", "g_sp_b1"}, {"body", "g_sp_b2"}, {"body", "g_sp_b4"},
            {"body", "head", "g_horn_l"}, {"body", "head", "g_horn_r"},
            {"body", "fin_l", "g_finfire_l"}, {"body", "seg2", "seg3", "pelvic_l", "g_pelfire_l"},
            {"body", "fin_r", "g_finfire_r"}, {"body", "seg2", "seg3", "pelvic_r", "g_pelfire_r"},
            {"body", "seg2", "g_sp_c1"}, {"body", "seg2", "g_sp_c3"},
            {"body", "seg2", "seg3", "g_sp_d0"}, {"body", "seg2", "seg3", "g_sp_d2"}, {"body", "seg2", "seg3", "g_sp_d4"},
            {"body", "seg2", "seg3", "seg4", "g_sp_e0"}, {"body", "seg2", "seg3", "seg4", "g_sp_e2"},
            {"body", "seg2", "seg3", "seg4", "tail", "g_sp_f1"},
            {"body", "seg2", "seg3", "seg4", "tail", "fluke", "g_flukefire"},
    };

    /**
     * Part path (from the root) of each Hell anchor, one per ANCHOR_AT row. Anchors are only
     * computed, never rendered.
     */
    static final String[][] ANCHOR_PATH = {
            {"body", "g_sp_b0"}, {"body", "g_sp_b1"}, {"body", "g_sp_b2"}, {"body", "g_sp_b4"},           // spine spikes
            {"body", "seg2", "g_sp_c1"}, {"body", "seg2", "g_sp_c3"},
            {"body", "seg2", "seg3", "g_sp_d0"}, {"body", "seg2", "seg3", "g_sp_d2"}, {"body", "seg2", "seg3", "g_sp_d4"},
            {"body", "seg2", "seg3", "seg4", "g_sp_e0"}, {"body", "seg2", "seg3", "seg4", "g_sp_e2"},
            {"body", "seg2", "seg3", "seg4", "tail", "g_sp_f1"},
            {"body"}, {"body"}, {"body"},                                                                 // core
            {"body", "seg2"}, {"body", "seg2"}, {"body", "seg2"},
            {"body", "seg2", "seg3"}, {"body", "head"}, {"body", "head"},                                  // eyes
            {"body", "fin_l"}, {"body", "fin_l"}, {"body", "fin_l"}, {"body", "fin_l"},                    // left fins
            {"body", "seg2", "seg3", "pelvic_l"},
            {"body", "fin_r"}, {"body", "fin_r"}, {"body", "fin_r"}, {"body", "fin_r"},                    // right fins
            {"body", "seg2", "seg3", "pelvic_r"},
            {"body", "seg2", "seg3", "seg4", "tail", "fluke"}, {"body", "seg2", "seg3", "seg4", "tail", "fluke"},     // fluke
            {"body", "seg2", "seg3", "seg4", "tail", "fluke"}, {"body", "seg2", "seg3", "seg4", "tail", "fluke"},
            {"body", "seg2", "seg3", "seg4", "tail", "fluke"}, {"body", "seg2", "seg3", "seg4", "tail", "fluke"},
            {"body", "seg2", "seg3", "seg4", "tail", "fluke"},
            {"body", "head", "jaw"}, {"body", "head", "jaw"},                                              // maw
    };
    /**
     * Seven floats per anchor: offset (ox,oy,oz) in model pixels, group id, then direction
     * (dx,dy,dz). An all-zero direction means the anchor has none. Row i pairs with
     * ANCHOR_PATH[i], so both arrays must stay the same length and in the same order.
     */
    static final float[] ANCHOR_AT = {                                                                    // {ox,oy,oz, group, dx,dy,dz} per anchor
            0, -5.5f, 0.5f, 0, 0, 0, 0,    0, -7, 0.5f, 0, 0, 0, 0,    0, -6.5f, 0.5f, 0, 0, 0, 0,    0, -6, 0.5f, 0, 0, 0, 0,   // SPINE
            0, -7, 0.5f, 0, 0, 0, 0,    0, -6, 0.5f, 0, 0, 0, 0,    0, -5, 0.5f, 0, 0, 0, 0,    0, -4.5f, 0.5f, 0, 0, 0, 0,
            0, -4, 0.5f, 0, 0, 0, 0,    0, -3.5f, 0.5f, 0, 0, 0, 0,    0, -3, 0.5f, 0, 0, 0, 0,    0, -2.5f, 0.5f, 0, 0, 0, 0,
            0, -2, -12, 1, 0, 0, 0,    0, -2, -6, 1, 0, 0, 0,    0, -2, 0, 1, 0, 0, 0,    0, -2, 4, 1, 0, 0, 0,                   // CORE
            0, -2, 11, 1, 0, 0, 0,    0, -2, 17, 1, 0, 0, 0,    0, -2, 5, 1, 0, 0, 0,
            5.75f, -3.25f, -6.25f, 2, 0, 0, 0,    -5.75f, -3.25f, -6.25f, 2, 0, 0, 0,                               // EYE
            9, 0, 6.5f, 3, 0, 0, 0,    15, 0, 8, 3, 0, 0, 0,    21, 0, 8.5f, 3, 0, 0, 0,    25, 0, 6, 3, 0, 0, 0,    8, 0, 4.5f, 3, 0, 0, 0,        // FIN left
            -9, 0, 6.5f, 3, 0, 0, 0,    -15, 0, 8, 3, 0, 0, 0,    -21, 0, 8.5f, 3, 0, 0, 0,    -25, 0, 6, 3, 0, 0, 0,    -8, 0, 4.5f, 3, 0, 0, 0,   // FIN right
            -10, 0, 9, 4, 0, 0, 0,    -6.5f, 0, 9.875f, 4, 0, 0, 0,    -3, 0, 10.75f, 4, 0, 0, 0,    0, 0, 11.5f, 4, 0, 0, 0,              // TAIL
            3, 0, 10.75f, 4, 0, 0, 0,    6.5f, 0, 9.875f, 4, 0, 0, 0,    10, 0, 9, 4, 0, 0, 0,
            1.5f, 0.5f, -11, 5, 0.25f, 0.1f, -1,    -1.5f, 0.5f, -11, 5, -0.25f, 0.1f, -1,                             // MAW
    };

    private final ModelPart root;
    private final ModelPart body, head, jaw, barbelL, barbelR, finL, finR, seg2, seg3, seg4, tail, fluke;
    private final ModelPart pelvicL, pelvicR;
    private final boolean hell;
    /** The grown Hell structure cubes, in GROW order. */
    private final List<ModelPart> grow = new ArrayList<>();
    /** Resolved part chain per anchor; empty when not hell. */
    private final ModelPart[][] anchorPath;
    private float partial;

    public LeviathanModel(ModelPart root) { this(root, false); }
    public LeviathanModel(ModelPart root, boolean hell) {
        this.root = root;
        this.hell = hell;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.barbelL = head.getChild("barbel_l");
        this.barbelR = head.getChild("barbel_r");
        this.finL = body.getChild("fin_l");
        this.finR = body.getChild("fin_r");
        this.seg2 = body.getChild("seg2");
        this.seg3 = seg2.getChild("seg3");
        this.seg4 = seg3.getChild("seg4");
        this.tail = seg4.getChild("tail");
        this.fluke = tail.getChild("fluke");
        this.pelvicL = seg3.getChild("pelvic_l");
        this.pelvicR = seg3.getChild("pelvic_r");
        // Paths are resolved once here so setupAnim and anchors do no name lookups. A missing part
        // name in GROW or ANCHOR_PATH fails at construction.
        if (hell) {
            // Only the last part of each GROW path is the growing cube. Its parents are the moving
            // body chain.
            for (String[] g : GROW) grow.add(walk(g)[g.length - 1]);
            anchorPath = new ModelPart[ANCHOR_PATH.length][];
            for (int i = 0; i < anchorPath.length; i++) anchorPath[i] = walk(ANCHOR_PATH[i]);
        } else anchorPath = new ModelPart[0][];
    }

    private ModelPart[] walk(String[] path) {
        ModelPart[] out = new ModelPart[path.length];
        ModelPart p = root;
        for (int i = 0; i < path.length; i++) { p = p.getChild(path[i]); out[i] = p; }
        return out;
    }

    /** Hell layer, built from its face-UV cube data. */
    public static LayerDefinition createHellLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, HELL_DATA);
        return LayerDefinition.create(mesh, HELL_SHEET[0], HELL_SHEET[1]);
    }

    /** Latch the partial tick for the interpolated reads in setupAnim. */
    @Override
    public void prepareMobModel(QuantumLeviathanEntity e, float limbSwing, float limbSwingAmount, float partialTick) {
        // setupAnim has no partial-tick parameter, so it is stored here for use there.
        this.partial = partialTick;
    }

    /** Base layer (texture 192x160), built from its face-UV cube data. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "leviathanmodel");
        // 192x160 must match the base texture and the UVs in the "leviathanmodel" cube data.
        return LayerDefinition.create(mesh, 192, 160);
    }

    @Override
    public void setupAnim(QuantumLeviathanEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Every pose value below is added onto the part with +=, so the parts must first return to
        // their rest pose. Without this, rotations would pile up from frame to frame.
        Anim.reset(root);
        // This and the other interpolated reads use the partial tick latched in prepareMobModel,
        // so that call has to run before this one.
        float f = e.hell(partial);                       // hell weight
        // ---- ambient swim: a travelling wave down the body chain, stronger towards the tail ----
        float w = age * 0.045f + e.wave(partial);
        // Base amplitude is 0.07, rising to 0.12 once limbSwingAmount reaches 0.25.
        float amp = 0.07f + 0.05f * Math.min(1f, limbSwingAmount * 4f);
        ModelPart[] chain = { seg2, seg3, seg4, tail, fluke };
        for (int i = 0; i < chain.length; i++) {
            // Each segment lags the previous one by 0.9 rad, which makes the wave travel
            // tailwards. The amplitude grows 35% per step, up to 2.4x at the fluke.
            float lag = (i + 1) * 0.9f;
            chain[i].xRot += Mth.sin(w - lag) * amp * (1f + 0.35f * i);
            chain[i].yRot += Mth.sin(w * 0.5f - lag) * amp * 0.4f;
        }
        head.xRot += Mth.sin(w + 0.9f) * amp * 0.5f + headPitch * Mth.DEG_TO_RAD * 0.3f;
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.3f;
        body.xRot += Mth.sin(w) * amp * 0.3f + e.pitchLean(partial);   // nose up/down
        body.zRot += e.roll(partial);                                  // bank
        // pectoral fins row on the wave
        float row = Mth.sin(w * 1.2f);
        // The left and right fins get opposite signs so that they mirror each other across the
        // body.
        finL.zRot += -0.25f * row - 0.1f;
        finR.zRot += 0.25f * row + 0.1f;
        finL.xRot += 0.1f * Mth.cos(w * 1.2f);
        finR.xRot += 0.1f * Mth.cos(w * 1.2f);
        // pelvic fins fan on the same wave
        pelvicL.zRot += -0.2f * Mth.sin(w * 1.2f - 1.0f);
        pelvicR.zRot += 0.2f * Mth.sin(w * 1.2f - 1.0f);
        // barbels drift, trailing back further the faster it swims
        barbelL.xRot += 0.12f * Mth.sin(age * 0.06f) - 0.2f * limbSwingAmount;
        barbelR.xRot += 0.12f * Mth.sin(age * 0.06f + 1.3f) - 0.2f * limbSwingAmount;
        // ---- jaw: slight idle opening ----
        jaw.xRot += 0.06f + 0.03f * Mth.sin(age * 0.03f);
        // Fire: a kick when a shot is fired, and the jaw opens with the flame strength.
        float fire = Anim.bump(age - e.clientFireAt, 10f);    // strike kick
        float flame = e.flame(partial);                       // flame strength
        // A shot kick adds up to 0.5 rad of jaw opening. The flame's share is halved during a full
        // kick, so the two don't add up to an extreme gape.
        jaw.xRot += 0.5f * fire + 0.55f * flame * (1f - 0.5f * fire);
        head.xRot -= 0.1f * fire + 0.06f * flame * Mth.sin(age * 1.3f);

        // ---- Hell variant: the structure cubes grow in by scale with the hell weight ----
        if (hell) {
            // Growth starts at hell weight 0.30 and reaches full at 0.85, shaped by Anim.ease. At
            // f = 0.575 the input is 0.5.
            float g = Anim.ease((f - 0.30f) / 0.55f);
            // Cubes at near-zero growth are hidden. Scale is kept at least 0.001 so it never
            // reaches zero.
            for (ModelPart p : grow) { p.visible = g > 0.01f; Anim.setScale(p, Math.max(g, 0.001f)); }
        }

        // ---- action poses, timed from the client action start ----
        float t = age - e.clientActionAt;
        switch (e.clientAction) {
            // Action 100 holds for a long time: 15 to ramp in, 100 to hold, 25 to ramp out,
            // assuming Anim.hold's arguments follow that order.
            case 100 -> {                                   // jaw open, trembling body
                float k = Anim.hold(t, 15f, 100f, 25f);
                jaw.xRot += 0.45f * k;
                head.xRot -= 0.15f * k;
                body.y += Mth.sin(t * 0.6f) * 0.4f * k;
                for (ModelPart p : chain) p.zRot += Mth.sin(t * 0.6f) * 0.015f * k;
            }
            case 101 -> {                                   // roll to one side with fins swept
                float k = Anim.bump(t, 30f);
                body.zRot += 0.3f * k;
                head.xRot -= 0.25f * k;
                finL.zRot -= 0.5f * k;
                finR.zRot += 0.5f * k;
            }
            case 102 -> {                                   // jaw wide, bow raised, body straining
                float k = Anim.hold(t, 10f, 45f, 25f);
                jaw.xRot += 0.6f * k;
                head.xRot -= 0.3f * k;
                body.xRot -= 0.22f * k;
                finL.zRot -= 0.45f * k;
                finR.zRot += 0.45f * k;
                body.y += Mth.sin(t * 0.9f) * 0.35f * k;  // tremor
                for (ModelPart p : chain) {
                    p.zRot += Mth.sin(t * 0.9f + 0.7f) * 0.02f * k;
                    p.xRot += 0.05f * k;
                }
            }
            default -> { /* the ambient swim carries the body */ }
        }
    }

    /** Computes the anchor points: for each ANCHOR_PATH entry, walks its part chain on the given
     *  pose stack and returns the transformed point (x,y,z), plus a unit direction (zero when the
     *  anchor has none) and its group id.
     * @param groupsOut filled with the group id per anchor
     * @param dirsOut   filled with 3 floats (dx,dy,dz) per anchor */
    public float[] anchors(PoseStack pose, int[] groupsOut, float[] dirsOut) {
        // n is zero for the non-hell model, so this returns an empty array and leaves groupsOut
        // and dirsOut untouched. Otherwise the callers must size them to at least n and 3n.
        int n = anchorPath.length;
        float[] out = new float[n * 3];
        Vector3f v = new Vector3f(), d = new Vector3f();
        for (int i = 0; i < n; i++) {
            // Stride 7 matches the ANCHOR_AT layout. Anchor 3 reads floats 21..27.
            int b = i * 7;
            // Each anchor walks its own part chain from the caller's pose, so the push/pop pair
            // keeps one anchor's transforms from leaking into the next.
            pose.pushPose();
            for (ModelPart p : anchorPath[i]) p.translateAndRotate(pose);
            Matrix4f m = pose.last().pose();
            // The offsets are in model pixels and the pose works in blocks, so each is divided by
            // 16. An ox of 9 becomes 0.5625.
            m.transformPosition(ANCHOR_AT[b] / 16f, ANCHOR_AT[b + 1] / 16f, ANCHOR_AT[b + 2] / 16f, v);
            float ax = ANCHOR_AT[b + 4], ay = ANCHOR_AT[b + 5], az = ANCHOR_AT[b + 6];
            // A zero direction is passed through as zero rather than normalized, which would
            // divide by zero.
            if (ax == 0f && ay == 0f && az == 0f) {
                d.set(0f, 0f, 0f);                          // no direction for this anchor
            } else {
                m.transformDirection(ax, ay, az, d);
                float l = d.length();
                // A direction that collapses to near zero length is left as is instead of dividing
                // by a tiny length.
                if (l > 1.0e-6f) d.div(l);                  // normalize
            }
            pose.popPose();
            out[i * 3] = v.x; out[i * 3 + 1] = v.y; out[i * 3 + 2] = v.z;
            dirsOut[i * 3] = d.x; dirsOut[i * 3 + 1] = d.y; dirsOut[i * 3 + 2] = d.z;
            groupsOut[i] = (int) ANCHOR_AT[b + 3];
        }
        return out;
    }

    /** Number of anchors returned by {@link #anchors}. */
    public int anchorCount() { return anchorPath.length; }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Every child part is drawn, including hell cubes that are hidden. Anchor parts are never
        // drawn on their own.
        root.render(pose, buffer, light, overlay, color);
    }
}
