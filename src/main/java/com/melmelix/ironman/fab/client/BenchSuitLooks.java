/*
 * Attaches bench drawing overrides for suit and exo frame pieces once client setup runs. For suit
 * parts, each override finds the design named in the bench session and collects that design's
 * boxes for the part's limb. It clips them into the chosen slab and lays the slab flat on its
 * slot; while the next step plays, the slab glides toward its place in the finished part on the
 * mat. Exo frame pieces ignore the design and draw clipped frame parts, scaled down, onto their
 * slot. The static tables are filled before register reads them.
 */
package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Overrides bench pieces so that suit parts are drawn from the live design's boxes,
 * cut into named slabs, and exo frame pieces are drawn from {@link ExoFrame}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BenchSuitLooks {
    /** Clip bound that leaves that side of an axis open. */
    private static final float CLIP_LIMIT = 99f;

    // Orientations a part can lie in on the bench.
    private static final int UP = 0, BACK = 1;
    /** X of the mat the assembled parts are laid out along. */
    private static final float MAT_X = -0.5f;
    private static final int GHOST_TINT = 0x70BFEAFF;

    private BenchSuitLooks() {}

    /** One slab of a part. {@code side} is -1 right, 1 left, 0 central. */
    private record Cut(String name, int side, SuitUpPose.Limb limb, float[] clip) {}

    /** A suit part: how it lies on the bench, its scale, the design boxes it takes and the cuts it splits into. */
    private record Part(int orient, float scale, String[] boxes, String[] fallback, float[] fallbackClip,
                        float[] baseClip, float sideX, float awayZ, List<Cut> cuts) {}

    private static final Map<String, Part> PARTS = new HashMap<>();

    static {
        // Short aliases keep the cut tables below readable; each cut takes its boxes from the limb
        // given here.
        SuitUpPose.Limb head = SuitUpPose.Limb.HEAD, body = SuitUpPose.Limb.BODY, ra = SuitUpPose.Limb.RIGHT_ARM,
                la = SuitUpPose.Limb.LEFT_ARM, rl = SuitUpPose.Limb.RIGHT_LEG, ll = SuitUpPose.Limb.LEFT_LEG;

        // The helmet lies in orientation 0 and is split into bands of model y: the crown for y ≤
        // -6, two sides outside x ±1.5 between y -6 and -1, a back strip at z ≥ 0 between the
        // sides, and the neck for y ≥ -1.
        PARTS.put("part.helmet_shell", new Part(0, 0.035714287f, new String[]{"head", "hat", "crown", "crest", "brow"}, null, null, null, 0f, 0f, List.of(
                new Cut("crown", 0, head, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, -6f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("side", -1,head, clip(-CLIP_LIMIT, -1.5f, -6f, -1f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("side", 1, head, clip(1.5f, CLIP_LIMIT, -6f, -1f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("back", 0, head, clip(-1.5f, 1.5f, -6f, -1f, 0f, CLIP_LIMIT)),
                new Cut("neck", 0, head, clip(-CLIP_LIMIT, CLIP_LIMIT, -1f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)))));
        // The faceplate takes only the face and chin boxes. When none of them survive a cut's
        // clip, shape falls back to the head box cut to z ≤ -3.9, so a design without a face box
        // still yields a front plate.
        PARTS.put("part.faceplate", new Part(1, 0.041666668f, new String[]{"face", "chin"}, new String[]{"head"}, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, -3.9f), null, 0f, -0.2f, List.of(
                new Cut("brow", 0,head, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, -5.5f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("cheek", -1,head, clip(-CLIP_LIMIT, 0f, -5.5f, -2.5f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("cheek", 1,head, clip(0f, CLIP_LIMIT, -5.5f, -2.5f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("jaw", 0,head, clip(-CLIP_LIMIT, CLIP_LIMIT, -2.5f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)))));
        // The base clip z ≤ 0 keeps only the front half of the body boxes before each cut's own
        // band is applied.
        PARTS.put("part.chest_plate", new Part(1, 0.03846154f, new String[]{"body", "chest", "belt", "keel"}, null, null, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, 0f), 0f, 0.5f, List.of(
                new Cut("collar", 0, body, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, 2.5f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("pec",-1, body, clip(-CLIP_LIMIT, -1.2f, 2.5f, 6.5f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("pec", 1, body, clip(1.2f, CLIP_LIMIT, 2.5f, 6.5f, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("sternum",0, body, clip(-1.2f, 1.2f, 2.5f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("ab",-1, body, clip(-CLIP_LIMIT, -1.2f, 6.5f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)),
                new Cut("ab", 1, body, clip(1.2f, CLIP_LIMIT, 6.5f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)))));
        // One list of box names serves both arms and is looked up under each arm's own limb.
        String[] arm = {"arm", "bracer", "hand", "ridge", "nozzle", "elbow"};
        List<Cut> arms = new ArrayList<>();
        // s = -1 builds the right arm's cuts and s = 1 builds the left arm's, matching the side
        // convention of Cut.
        for (int s = -1; s <= 1; s += 2) {
            SuitUpPose.Limb l = s < 0 ? ra : la;
            arms.add(new Cut("forearm", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, 3f, 7.5f, -CLIP_LIMIT, CLIP_LIMIT)));
            arms.add(new Cut("hand", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, 7.5f, 9.5f, -CLIP_LIMIT, CLIP_LIMIT)));
            arms.add(new Cut("knuckle", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, 9.5f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)));
        }
        // The base clip y ≥ 3 drops everything above the forearm band. sideX 2.6 sets each
        // gauntlet 2.6/16 to either side of MAT_X on the mat, so the right one lands at -0.5 -
        // 0.1625 = -0.6625.
        PARTS.put("part.gauntlets", new Part(1, 0.045454547f, arm, null, null, clip(-CLIP_LIMIT, CLIP_LIMIT, 3f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT), 2.6f, -0.2f, arms));
        List<Cut> legs = new ArrayList<>(), boots = new ArrayList<>();
        for (int s = -1; s <= 1; s += 2) {
            SuitUpPose.Limb l = s < 0 ? rl : ll;
            legs.add(new Cut("thigh", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, 6f, -CLIP_LIMIT, CLIP_LIMIT)));
            legs.add(new Cut("shin", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, 6f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)));
            boots.add(new Cut("sole", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, 10.5f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT)));
            boots.add(new Cut("shell", s, l, clip(-CLIP_LIMIT, CLIP_LIMIT, -CLIP_LIMIT, 10.5f, -CLIP_LIMIT, CLIP_LIMIT)));
        }
        // Leg plating splits at y 6 into thigh and shin and has no base clip.
        PARTS.put("part.leg_plating", new Part(1, 0.03846154f, new String[]{"thigh_leg", "thigh", "knee", "fin"}, null, null, null, 2.8f, 0f, legs));
        // Boots keep only y ≥ 6 and split at 10.5, so the shell covers 6 to 10.5 and the sole
        // covers everything past 10.5.
        PARTS.put("part.boot_thrusters", new Part(0, 0.045454547f, new String[]{"leg", "cuff", "shin", "toe", "heel"}, null, null, clip(-CLIP_LIMIT, CLIP_LIMIT, 6f, CLIP_LIMIT, -CLIP_LIMIT, CLIP_LIMIT), 2.8f, 0.6f, boots));
    }

    /** Footprint of each cut on the bench: {@code { look, piece, width, depth }}. */
    private static final Object[][] SIZES = {
            {"part.helmet_shell", "crown", 0.17f, 0.17f},
            {"part.helmet_shell", "side", 0.06f, 0.17f}, {"part.helmet_shell", "back", 0.06f, 0.09f},
            {"part.helmet_shell", "neck", 0.17f, 0.17f}, {"part.faceplate", "brow", 0.18f, 0.06f},
            {"part.faceplate", "cheek", 0.09f, 0.07f}, {"part.faceplate", "jaw", 0.18f, 0.06f},
            {"part.chest_plate", "collar", 0.17f, 0.055f}, {"part.chest_plate", "pec", 0.06f, 0.08f},
            {"part.chest_plate", "sternum", 0.05f, 0.19f}, {"part.chest_plate", "ab", 0.06f, 0.11f},
            {"part.gauntlets", "forearm", 0.11f, 0.11f}, {"part.gauntlets", "hand", 0.11f, 0.05f},
            {"part.gauntlets", "knuckle", 0.11f, 0.035f}, {"part.leg_plating", "thigh", 0.09f, 0.12f},
            {"part.leg_plating", "shin", 0.09f, 0.12f}, {"part.boot_thrusters", "sole", 0.11f, 0.11f},
            {"part.boot_thrusters", "shell", 0.11f, 0.11f}};

    /**
     * Clip arrays hold a min and a max per axis in the order x, y, z; a bound of ±CLIP_LIMIT
     * leaves that side open.
     */
    private static float[] clip(float x0, float x1, float y0, float y1, float z0, float z1) {
        return new float[]{x0, x1, y0, y1, z0, z1};
    }

    /**
     * Intersects two clips axis by axis, with null meaning no clip. For example, x ≤ -1.5 combined
     * with y ≥ 3 gives both limits at once. The result may be empty (min above max), and extent
     * then reports that nothing is left.
     */
    private static float[] both(float[] a, float[] b) {
        if (a == null) return b;
        if (b == null) return a;
        return new float[]{Math.max(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[2], b[2]), Math.min(a[3], b[3]),
                Math.max(a[4], b[4]), Math.min(a[5], b[5])};
    }

    /** Scale from exo frame units to bench units. */
    private static final float EXO_SCALE = 1f / 27f;

    /** Exo frame pieces, keyed {@code look#piece}, with the frame parts and clips that make up each. */
    private static final Map<String, Exo[]> EXO = new HashMap<>();

    static {
        // All torso cuts share these body bounds and differ only by clip: the collar is y ≤ 2, the
        // ribcage and pelvis are halves outside x ±1, and the spine is the strip between them.
        float[] bodyBox = {-4, 4, 0, 12, -2, 2};
        ExoFrame.Part t = ExoFrame.Part.TORSO;
        EXO.put("exo_torso#collar", new Exo[]{new Exo(t, t, clip(-99, 99, -99, 2, -99, 99), bodyBox)});
        EXO.put("exo_torso#ribcage", new Exo[]{new Exo(t, t, clip(-99, -1, 2, 8, -99, 99), bodyBox), new Exo(t, t, clip(1, 99, 2, 8, -99, 99), bodyBox)});
        EXO.put("exo_torso#spine", new Exo[]{new Exo(t, t, clip(-1, 1, 2, 99, -99, 99), bodyBox)});
        EXO.put("exo_torso#pelvis", new Exo[]{new Exo(t, t, clip(-99, -1, 8, 99, -99, 99), bodyBox), new Exo(t, t, clip(1, 99, 8, 99, -99, 99), bodyBox)});
        // With no clip, the whole arm frame part is drawn; which member of the pair is used
        // depends on the slot side in exo.
        EXO.put("exo_arms#arm", new Exo[]{new Exo(ExoFrame.Part.ARM_R, ExoFrame.Part.ARM_L, null, new float[]{-3, 3, -2, 10, -2, 2})});
        // The leg piece draws both the leg frame part and the boot frame part, so its combined
        // bounds span both.
        EXO.put("exo_legs#leg", new Exo[]{
                new Exo(ExoFrame.Part.LEG_R, ExoFrame.Part.LEG_L, null, new float[]{-2, 2, 0, 12, -2, 2}),
                new Exo(ExoFrame.Part.BOOT_R, ExoFrame.Part.BOOT_L, null, new float[]{-2, 2, 0, 12, -2, 2})});
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers register to the main thread instead of running it during parallel mod
        // setup.
        event.enqueueWork(BenchSuitLooks::register);
    }

    /** Registers the piece overrides, sizes and boxes with {@link BenchLooks}. */
    public static void register() {
        // Each suit part registers one override per distinct cut name. The paired cuts that share
        // a name also share that override, and draw picks the side from the slot.
        for (var e : PARTS.entrySet()) {
            String look = e.getKey();
            List<String> names = new ArrayList<>();
            for (Cut cut : e.getValue().cuts()) {
                // The contains check keeps the first-seen order and drops repeats, such as the
                // helmet's two "side" cuts.
                if (!names.contains(cut.name())) names.add(cut.name());
            }
            for (String name : names) {
                BenchLooks.overridePiece(look, name, new BenchLooks.PieceOverride() {
                    @Override
                    public boolean active(BenchLooks.LookCtx c) {
                        // Suit pieces report themselves active only while the bench session
                        // carries a design UUID.
                        return design(c) != null;
                    }

                    @Override
                    public void draw(BenchLooks.LookCtx c, float x, float y, float z, float rot, int state) {
                        BenchSuitLooks.draw(c, look, name, x, y, z, state);
                    }
                });
            }
        }
        // Each row must hold two Strings and two Floats; the casts unbox them and throw on any
        // other type.
        for (Object[] s : SIZES) {
            BenchLooks.pieceSize((String) s[0], (String) s[1], (float) s[2], (float) s[3]);
        }
        BenchLooks.pieceBox("exo_torso", "collar", 0.16f, 0.178f, 0.041f);
        BenchLooks.pieceBox("exo_torso", "ribcage", 0.16f, 0.178f, 0.111f);
        BenchLooks.pieceBox("exo_torso", "spine", 0.037f, 0.178f, 0.185f);
        BenchLooks.pieceBox("exo_torso", "pelvis", 0.16f, 0.178f, 0.074f);
        BenchLooks.pieceBox("exo_arms", "arm", 0.085f, 0.178f, 0.233f);
        BenchLooks.pieceBox("exo_legs", "leg", 0.085f, 0.178f, 0.222f);
        // Keys have the form look#piece: "exo_legs#leg" gives the look "exo_legs" and the piece
        // "leg".
        for (var e : EXO.entrySet()) {
            String look = e.getKey();
            String name = look.substring(look.indexOf('#') + 1);
            BenchLooks.overridePiece(look.substring(0, look.indexOf('#')), name, new BenchLooks.PieceOverride() {
                @Override
                public boolean active(BenchLooks.LookCtx c) {
                    // Frame pieces need no design, so these overrides are always active.
                    return true;
                }

                @Override
                public void draw(BenchLooks.LookCtx c, float x, float y, float z, float rot, int state) {
                    BenchSuitLooks.exo(c, e.getValue(), x, y, z, state);
                }
            });
        }
    }

    /**
     * @param left  the frame part drawn when the piece's slot is on the left of the bench
     * @param right the frame part drawn otherwise
     * @param clip  clip in frame-local units, or {@code null}
     * @param box   the frame part's own bounds
     */
    private record Exo(ExoFrame.Part left, ExoFrame.Part right, float[] clip, float[] box) {}

    private static void exo(BenchLooks.LookCtx c, Exo[] cuts, float x, float y, float z, int state) {
        // Falls back to the draw position x when there is no step set, no step, or the slot index
        // is out of range.
        BenchStep st = c.set == null ? null : c.set.step(c.pieceStep);
        float home = st != null && c.pieceSlot >= 0 && c.pieceSlot < st.targets.size() ? st.targets.get(c.pieceSlot).x : x;
        // Slots left of -0.51 count as the left side; draw uses the same threshold.
        boolean left = home < -0.51f;
        // Bounds of all clipped frame parts together.
        float[] ext = null;
        // Builds the combined bounds of all frame parts after clipping each box per axis; unlike
        // extent, this loop does not drop an empty clip.
        for (Exo e : cuts) {
            float[] b = e.box().clone();
            if (e.clip() != null) for (int a = 0; a < 6; a += 2) {
                b[a] = Math.max(b[a], e.clip()[a]);
                b[a + 1] = Math.min(b[a + 1], e.clip()[a + 1]);
            }
            ext = union(ext, b);
        }
        // The arm piece is centred on x -1 or 1 according to its side; every other piece is
        // centred on the midpoint of its combined x bounds.
        float mx = cuts[0].left() == ExoFrame.Part.ARM_R ? (left ? -1f : 1f) : (ext[0] + ext[1]) * 0.5f;
        float s = EXO_SCALE;
        PoseStack pose = c.pose;
        pose.pushPose();
        try {
            // Lay the frame flat on the bench and centre it on the slot.
            pose.translate(x, y + (ext[5] + 0.45f) * s + 0.0015f, z);
            pose.scale(s, s, s);
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            // Applied in frame units after scaling, this moves the chosen x centre and the y
            // midpoint onto the slot origin.
            pose.translate(-mx, -(ext[2] + ext[3]) * 0.5f, 0f);
            for (Exo e : cuts) {
                // Each frame part gets its own clip, so a two-entry cut such as the ribcage draws
                // both halves with the spine gap between them.
                ExoFrame.drawLocal(pose, c.buffers, c.light, left ? e.left() : e.right(), e.clip(), 1f);
            }
        } finally {
            // Popping in finally keeps the shared pose stack balanced even if drawing throws.
            pose.popPose();
        }
    }

    private static UUID design(BenchLooks.LookCtx c) {
        // Returns null when there is no session or when its context lacks a "design" UUID; both
        // active and draw rely on that null.
        return c.session != null && c.session.ctx().hasUUID("design") ? c.session.ctx().getUUID("design") : null;
    }

    /** The design boxes a cut takes and the clip applied to them. */
    private record Shape(List<SuitCut.Box> boxes, float[] clip) {}

    /** Gathers a cut's boxes; uses the part's fallback boxes when none of them survive the clip. */
    private static Shape shape(Map<String, SuitCut.Box> all, Part part, Cut cut) {
        // Design boxes are keyed by limb and box name, for example "HEAD:face".
        List<SuitCut.Box> boxes = new ArrayList<>();
        for (String b : part.boxes()) {
            SuitCut.Box box = all.get(cut.limb().name() + ":" + b);
            if (box != null) boxes.add(box);
        }
        // The cut's band is narrowed by the part's base clip; either of the two may be null.
        float[] clip = both(cut.clip(), part.baseClip());
        boolean real = false;
        // real becomes true as soon as any box keeps some volume under the clip.
        for (SuitCut.Box b : boxes) real |= extent(b, clip) != null;
        // Fallback boxes receive the fallback clip on top of the current one and are not checked
        // again, so the result may still be empty.
        if (!real && part.fallback() != null) {
            boxes.clear();
            for (String b : part.fallback()) {
                SuitCut.Box box = all.get(cut.limb().name() + ":" + b);
                if (box != null) boxes.add(box);
            }
            clip = both(clip, part.fallbackClip());
        }
        return new Shape(boxes, clip);
    }

    /** A box's bounds grown by its inflation and clipped; {@code null} when nothing is left. */
    private static float[] extent(SuitCut.Box b, float[] clip) {
        // The bounds grow by g on every side: x 2, w 4 and g 0.5 give x from 1.5 to 6.5.
        float g = b.g();
        float[] e = {b.x() - g, b.x() + b.w() + g,
                b.y() - g, b.y() + b.h() + g,
                b.z() - g, b.z() + b.d() + g};
        if (clip != null) {
            for (int a = 0; a < 3; a++) {
                e[a * 2] = Math.max(e[a * 2], clip[a * 2]);
                e[a * 2 + 1] = Math.min(e[a * 2 + 1], clip[a * 2 + 1]);
                // Empty or zero-thickness bounds on any axis mean nothing is left. For example, a
                // clip with x from 7 raises the minimum above the maximum of 6.5, so the method
                // returns null.
                if (e[a * 2] >= e[a * 2 + 1]) return null;
            }
        }
        return e;
    }

    /**
     * Returns the bounding box of two extents, ignoring a null one. Callers seed it with null and
     * fold in extents that may themselves be null.
     */
    private static float[] union(float[] a, float[] b) {
        if (a == null) return b;
        if (b == null) return a;
        return new float[]{Math.min(a[0], b[0]), Math.max(a[1], b[1]),
                Math.min(a[2], b[2]), Math.max(a[3], b[3]),
                Math.min(a[4], b[4]), Math.max(a[5], b[5])};
    }

    /**
     * Returns null when every box is clipped away.
     */
    private static float[] extent(Shape s) {
        float[] e = null;
        for (SuitCut.Box b : s.boxes()) e = union(e, extent(b, s.clip()));
        return e;
    }

    /** Maps a model point into the bench frame for the given orientation. */
    private static float[] lie(int orient, float x, float y, float z) {
        // Matches the rotation that draw applies: 180° about X maps (x, y, z) to (x, -y, -z), and
        // 90° about X maps it to (x, -z, y).
        return orient == 0 ? new float[]{x, -y, -z} : new float[]{x, -z, y};
    }

    private static float low(int orient, float[] e) {
        // Gives the lowest bench y of an extent after lie. In orientation 0, the model's largest y
        // ends up lowest; in orientation 1, the largest z does.
        return orient == 0 ? -e[3] : -e[5];
    }

    /**
     * Draws one suit slab on its slot or, in state 3, moving from the slot to the mat. It returns
     * without drawing when the part, design, target, look, cut or surviving boxes are missing.
     */
    private static void draw(BenchLooks.LookCtx c, String lookId, String name, float x, float y, float z, int state) {
        Part part = PARTS.get(lookId);
        UUID id = design(c);
        BenchStep st = c.set == null ? null : c.set.step(c.pieceStep);
        BenchStep.Target t = st != null && c.pieceSlot >= 0 && c.pieceSlot < st.targets.size() ? st.targets.get(c.pieceSlot) : null;
        if (part == null || id == null || t == null) return;

        SuitDesign look = FabLooks.look(id);
        if (look == null) return;
        // The side comes from the target x relative to the mat line at -0.5: x -0.7 gives -1
        // (right), -0.3 gives 1 (left), and the band between -0.51 and -0.49 gives 0.
        int side = t.x < -0.51f ? -1 : t.x > -0.49f ? 1 : 0;
        Cut cut = null;
        for (Cut k : part.cuts()) {
            // Takes the first cut with this name, then replaces it with a later one whose side
            // matches. A helmet "side" piece on a central slot has no side-0 match, so it keeps
            // the right-hand cut.
            if (k.name().equals(name) && (k.side() == side || cut == null)) cut = k;
        }
        if (cut == null) return;

        Map<String, SuitCut.Box> all = SuitCut.boxes(look.params);
        Shape shape = shape(all, part, cut);
        // own holds this slab's clipped bounds in model units; it is used to position and centre
        // the slab.
        float[] own = extent(shape);
        if (own == null) return;
        // Paired parts measure the whole part over their own side only.
        boolean pair = part.sideX() != 0f;
        float[] whole = null;
        // whole cannot end up null, because the loop always includes the chosen cut, whose extent
        // own is non-null.
        for (Cut k : part.cuts()) {
            if (pair && k.side() != cut.side()) continue;
            whole = union(whole, extent(shape(all, part, k)));
        }

        // s scales model units to bench units; the same factor turns model offsets into bench
        // offsets below.
        float s = part.scale() / 16f * 16f;
        int o = part.orient();
        // mid and wmid are the centres of the slab and of the whole part after lie, so their
        // difference is the slab's offset within the part as it lies on the bench.
        float[] mid = lie(o, (own[0] + own[1]) * 0.5f, (own[2] + own[3]) * 0.5f, (own[4] + own[5]) * 0.5f);
        float[] wmid = lie(o, (whole[0] + whole[1]) * 0.5f, (whole[2] + whole[3]) * 0.5f, (whole[4] + whole[5]) * 0.5f);

        // While assembling, glide from the slot to the piece's place in the part on the mat.
        float px = x, py = y + (mid[1] - low(o, own)) * s + 0.0015f, pz = z;
        // At rest, py lifts the slab so its lowest point sits just above y; state 3 replaces that
        // resting position with a glide toward the mat.
        if (state == 3) {
            float lx = t.x,
                    ly = st.height + t.lift + (mid[1] - low(o, own)) * s + 0.0015f,
                    lz = t.z;
            // The mat target starts at MAT_X and is shifted by sideX/16 toward the slab's side for
            // paired parts. Along z it moves by -awayZ/16. The slab's offset from the whole part's
            // centre is then added, so all slabs meet as one part, and ay rests the whole part's
            // lowest point at height 0.
            float ax = MAT_X + (pair ? cut.side() * part.sideX() / 16f : 0f) + (mid[0] - wmid[0]) * s,
                    ay = (mid[1] - low(o, whole)) * s + 0.0015f,
                    az = -part.awayZ() / 16f + (mid[2] - wmid[2]) * s;
            // e eases the progress of the following step through smooth, and settle is this slot's
            // beat within the piece's own step.
            float e = smooth(c.stepProgress(c.pieceStep + 1)), settle = c.beatT(c.pieceStep, c.pieceSlot);
            px = Mth.lerp(e, lx, ax);
            // The extra lift of 0.03 shrinks to zero as settle reaches 1, dropping the slab into
            // place.
            py = Mth.lerp(e, ly, ay) + 0.03f * (1f - settle);
            pz = Mth.lerp(e, lz, az);
        }

        int tint = 0;
        PoseStack pose = c.pose;
        pose.pushPose();
        try {
            pose.translate(px, py, pz);
            pose.scale(s, s, s);
            // Orientation 0 turns the slab 180° about X and orientation 1 turns it 90°, the same
            // mappings that lie and low assume.
            pose.mulPose(Axis.XP.rotationDegrees(o == 0 ? 180f : 90f));
            // Centre the piece on its own extent.
            pose.translate(-(own[0] + own[1]) * 0.5f, -(own[2] + own[3]) * 0.5f, -(own[4] + own[5]) * 0.5f);
            // Boxes that are clipped away entirely are skipped.
            for (SuitCut.Box b : shape.boxes()) {
                if (extent(b, shape.clip()) == null) continue;
                // Inner-layer boxes are drawn with the design's inner texture and all other boxes
                // with the outer one.
                ResourceLocation tex = b.layer() == SuitBaseModel.Layer.INNER ? look.innerTexture : look.outerTexture;
                VertexConsumer vc = c.buffers.getBuffer(tint == 0
                        ? RenderType.armorCutoutNoCull(tex) : RenderType.entityTranslucent(tex));
                // Each box is drawn through the shape's clip, so only the slab's band of it
                // appears.
                SuitCut.draw(pose.last(), vc, b, shape.clip(), 0b111111, null,
                        tint == 0 ? c.light : LightTexture.FULL_BRIGHT, tint == 0 ? -1 : tint);
            }
        } finally {
            pose.popPose();
        }
    }

    private static float smooth(float v) {
        // Applies smoothstep to the clamped value: 0.25 gives 0.0625·2.5 = 0.15625, 0.5 gives 0.5,
        // and values outside 0..1 stay at the ends.
        float k = Mth.clamp(v, 0f, 1f);
        return k * k * (3f - 2f * k);
    }
}
