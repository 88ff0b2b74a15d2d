package com.melmelix.ironman.design;

import com.melmelix.ironman.suit.client.SuitBaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A named patch of the atlas, sized in base units. Each section owns a set of
 * rects on one or both layers; no atlas pixel belongs to more than one section.
 *
 * <p>Arm, body and thigh boxes are split into horizontal bands down their side
 * faces, each band its own section.
 */
public enum Section {

    HELMET(Region.HEAD, ArmourPiece.HELMET, 5),
    MASK(Region.HEAD, ArmourPiece.HELMET, 3),
    CHEST(Region.BODY, ArmourPiece.CHEST, 6),
    STOMACH(Region.BODY, ArmourPiece.CHEST, 3),
    WAIST(Region.BODY, ArmourPiece.LEGS, 3),
    SHOULDER_L(Region.ARM_L, ArmourPiece.CHEST, 2),
    SHOULDER_R(Region.ARM_R, ArmourPiece.CHEST, 2),
    UPPER_ARM_L(Region.ARM_L, ArmourPiece.CHEST, 2),
    UPPER_ARM_R(Region.ARM_R, ArmourPiece.CHEST, 2),
    /** The thin band at the elbow. */
    ELBOW_L(Region.ARM_L, ArmourPiece.CHEST, 1),
    ELBOW_R(Region.ARM_R, ArmourPiece.CHEST, 1),
    LOWER_ARM_L(Region.ARM_L, ArmourPiece.CHEST, 2),
    LOWER_ARM_R(Region.ARM_R, ArmourPiece.CHEST, 2),
    GAUNTLET_L(Region.ARM_L, ArmourPiece.CHEST, 2),
    GAUNTLET_R(Region.ARM_R, ArmourPiece.CHEST, 2),
    UPPER_LEG_L(Region.LEG_L, ArmourPiece.LEGS, 3),
    UPPER_LEG_R(Region.LEG_R, ArmourPiece.LEGS, 3),
    KNEE_L(Region.LEG_L, ArmourPiece.LEGS, 1),
    KNEE_R(Region.LEG_R, ArmourPiece.LEGS, 1),
    LOWER_LEG_L(Region.LEG_L, ArmourPiece.LEGS, 3),
    LOWER_LEG_R(Region.LEG_R, ArmourPiece.LEGS, 3),
    BOOT_L(Region.LEG_L, ArmourPiece.BOOTS, 3),
    BOOT_R(Region.LEG_R, ArmourPiece.BOOTS, 3);

    /** The sum of every section's base units. */
    public static final int TOTAL_BASE_UNITS;

    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    public final Region region;
    public final ArmourPiece piece;
    public final int baseUnits;

    /**
     * This is assigned once in the static initializer, after every constant exists. Before that it
     * is empty.
     */
    private List<Rect> rects = List.of();

    Section(Region region, ArmourPiece piece, int baseUnits) {
        this.region = region;
        this.piece = piece;
        this.baseUnits = baseUnits;
    }

    /** One face of an atlas box, in absolute texture pixels. */
    public record Rect(SuitBaseModel.Layer layer, String box, Face face, String rows,
                       int x, int y, int w, int h) {
        public boolean contains(int px, int py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        public int pixels() {
            return w * h;
        }

        public int layerIndex() {
            return layer == SuitBaseModel.Layer.OUTER ? 0 : 1;
        }
    }

    // ── the vanilla skin grid ────────────────────────────────────────────

    /** One parametric atlas box: base UV plus the optional left-half twin. */
    private record Vanilla(String name, SuitBaseModel.Layer layer,
                           SuitBaseModel.Limb limb, int u, int v, int uLeft, int vLeft,
                           int w, int h, int d,
                           String all, String front, String top, String bottom,
                           int[][] rows) {
    }

    /**
     * uLeft of -1 marks a centre box with no left twin. Each rows entry is first row, last row and
     * an index into ROW_NAMES.
     */
    private static final List<Vanilla> VANILLA = List.of(
            new Vanilla("head", SuitBaseModel.Layer.OUTER, SuitBaseModel.Limb.HEAD,
                    0, 0, -1, -1, 8, 8, 8, "HELMET", null, null, null, null),
            new Vanilla("hat", SuitBaseModel.Layer.OUTER, SuitBaseModel.Limb.HEAD,
                    32, 0, -1, -1, 8, 8, 8, "HELMET", null, null, null, null),
            new Vanilla("body", SuitBaseModel.Layer.OUTER, SuitBaseModel.Limb.BODY,
                    16, 16, -1, -1, 8, 12, 4, null, null, "CHEST", "STOMACH",
                    // side faces: rows 0-5 chest, 6-11 stomach
                    new int[][]{{0, 5, 0}, {6, 11, 1}}),
            new Vanilla("arm", SuitBaseModel.Layer.OUTER, SuitBaseModel.Limb.ARM,
                    40, 16, 82, 32, 4, 12, 4, null, null, "SHOULDER", "GAUNTLET",
                    // side faces: upper arm, elbow, lower arm, gauntlet
                    new int[][]{{0, 3, 2}, {4, 5, 3}, {6, 8, 4}, {9, 11, 5}}),
            new Vanilla("leg", SuitBaseModel.Layer.OUTER, SuitBaseModel.Limb.LEG,
                    0, 16, 98, 32, 4, 12, 4, "BOOT", null, null, null, null),
            new Vanilla("waist", SuitBaseModel.Layer.INNER, SuitBaseModel.Limb.BODY,
                    16, 16, -1, -1, 8, 12, 4, "WAIST", null, null, null, null),
            new Vanilla("thigh_leg", SuitBaseModel.Layer.INNER, SuitBaseModel.Limb.LEG,
                    0, 16, 0, 32, 4, 12, 4, null, null, "UPPER_LEG", "LOWER_LEG",
                    // side faces: upper leg, knee, lower leg
                    new int[][]{{0, 4, 6}, {5, 6, 7}, {7, 11, 8}}));

    /** Section names for the band indices used in {@link Vanilla#rows}. */
    private static final String[] ROW_NAMES = {"CHEST", "STOMACH",
            "UPPER_ARM", "ELBOW", "LOWER_ARM", "GAUNTLET",
            "UPPER_LEG", "KNEE", "LOWER_LEG"};

    /** The sheet as a section map, per layer: cell = ordinal+1, 0 = no section. */
    private static final byte[][] MAP = new byte[2][TEX_W * TEX_H];

    static {
        int total = 0;
        Map<Section, List<Rect>> rects = new EnumMap<>(Section.class);
        for (Section s : values()) {
            total += s.baseUnits;
            rects.put(s, new ArrayList<>());
        }
        TOTAL_BASE_UNITS = total;

        // ── the vanilla grid ─────────────────────────────────────────────
        for (Vanilla box : VANILLA) {
            // Sided boxes emit a right copy (side 0) and a left copy (side 1). Section names take
            // a _R or _L suffix.
            boolean sided = box.uLeft >= 0;
            for (int side = 0; side < (sided ? 2 : 1); side++) {
                String suffix = !sided ? "" : side == 0 ? "_R" : "_L";
                int u = side == 0 ? box.u : box.uLeft;
                int v = side == 0 ? box.v : box.vLeft;
                for (Face face : Face.values()) {
                    int[] r = face.rect(u, v, box.w, box.h, box.d);
                    // A named face wins over bands and over the catch-all, so top and bottom faces
                    // of banded boxes go to their own sections.
                    String named = face == Face.FRONT && box.front != null ? box.front
                            : face == Face.TOP && box.top != null ? box.top
                            : face == Face.BOTTOM && box.bottom != null ? box.bottom : null;
                    if (named != null) {
                        add(rects, named + suffix, new Rect(box.layer, box.name, face, "",
                                r[0], r[1], r[2], r[3]));
                    } else if (box.rows != null && face.side()) {
                        for (int[] rows : box.rows) {
                            // Each band is a horizontal strip of the side face, offset down by its
                            // first row. For example, rows 6 to 11 give a strip 6 pixels high.
                            add(rects, ROW_NAMES[rows[2]] + suffix, new Rect(box.layer, box.name,
                                    face, rows[0] + "-" + rows[1],
                                    r[0], r[1] + rows[0], r[2], rows[1] - rows[0] + 1));
                        }
                    } else {
                        // Every face not claimed above goes to the box's all section. This needs
                        // all to be non-null for such boxes.
                        add(rects, box.all + suffix, new Rect(box.layer, box.name, face, "",
                                r[0], r[1], r[2], r[3]));
                    }
                }
            }
        }

        // ── the model's extra parts ──────────────────────────────────────
        for (SuitBaseModel.Part part : SuitBaseModel.Part.values()) {
            // Only arm and leg parts get mirrored left and right copies. Other parts use their
            // single UV.
            boolean sided = part.limb == SuitBaseModel.Limb.ARM || part.limb == SuitBaseModel.Limb.LEG;
            for (int side = 0; side < (sided ? 2 : 1); side++) {
                String suffix = !sided ? "" : side == 0 ? "_R" : "_L";
                int u = side == 0 ? part.u : part.uLeft;
                int v = side == 0 ? part.v : part.vLeft;
                for (Face face : Face.values()) {
                    int[] r = face.rect(u, v, part.w, part.h, part.d);
                    add(rects, part.section + suffix, new Rect(part.layer, part.id, face, "",
                            r[0], r[1], r[2], r[3]));
                }
            }
        }

        // ── freeze + overlap check: a pixel has one owner, or the model is wrong
        for (Section s : values()) {
            s.rects = Collections.unmodifiableList(rects.get(s));
            for (Rect r : s.rects) {
                int layer = r.layerIndex();
                for (int y = r.y; y < r.y + r.h; y++) {
                    for (int x = r.x; x < r.x + r.w; x++) {
                        // Any rect off the sheet stops class loading, so a bad UV shows up at
                        // startup instead of as a silent mis-paint.
                        if (x < 0 || y < 0 || x >= TEX_W
                                || y >= TEX_H) {
                            throw new IllegalStateException(s + " rect off the sheet: " + r);
                        }
                        // The first claimant keeps a pixel, and a second claim is an error. This
                        // enforces one owner per pixel.
                        if (MAP[layer][y * TEX_W + x] != 0) {
                            throw new IllegalStateException(s + " overlaps "
                                    + values()[MAP[layer][y * TEX_W + x] - 1]
                                    + " at " + x + "," + y);
                        }
                        MAP[layer][y * TEX_W + x] = (byte) (s.ordinal() + 1);
                    }
                }
            }
        }
        // Runs only with assertions enabled.
        assert Arrays.stream(values()).allMatch(s -> !s.rects.isEmpty());
    }

    private static void add(Map<Section, List<Rect>> rects, String section, Rect rect) {
        // valueOf throws if a built name such as a part's section plus a suffix is not a constant.
        rects.get(Section.valueOf(section)).add(rect);
    }

    // ── lookup ───────────────────────────────────────────────────────────

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public static Section byId(String id) {
        // Linear scan; an unknown id gives null rather than an exception.
        for (Section v : values()) if (v.id().equals(id)) return v;
        return null;
    }

    public String nameKey() { return "suit.melmelix.section." + id(); }

    /** Every rect of this section, on both layers. Read-only. */
    public List<Rect> rects() { return rects; }

    /** The rects on one layer. */
    public List<Rect> rects(SuitBaseModel.Layer layer) {
        // This is a new list on every call, filtered in declaration order.
        List<Rect> out = new ArrayList<>();
        for (Rect r : rects) if (r.layer == layer) out.add(r);
        return out;
    }

    /** Total painted pixels, both layers. */
    public int pixels() {
        int n = 0;
        for (Rect r : rects) n += r.pixels();
        return n;
    }

    /** Who owns this atlas pixel on this layer, or null. */
    public static Section at(SuitBaseModel.Layer layer, int x, int y) {
        if (x < 0 || y < 0 || x >= TEX_W || y >= TEX_H) return null;
        // Uses the same layer mapping as Rect.layerIndex: OUTER is 0, and everything else is 1.
        int v = MAP[layer == SuitBaseModel.Layer.OUTER ? 0 : 1][y * TEX_W + x];
        return v == 0 ? null : values()[v - 1];
    }

    /** Every section in a region, in declaration order. */
    public static List<Section> of(Region region) {
        List<Section> out = new ArrayList<>();
        for (Section s : values()) if (s.region == region) out.add(s);
        return out;
    }

    /** Every section on a piece, in declaration order. */
    public static List<Section> of(ArmourPiece piece) {
        List<Section> out = new ArrayList<>();
        for (Section s : values()) if (s.piece == piece) out.add(s);
        return out;
    }

    /** Whether this section is on a left-hand limb. */
    public boolean left() { return region.left(); }

    /**
     * The matching section on the other side. Centre sections map to themselves.
     */
    public Section mirror() {
        String n = name();
        // Relies on every _L constant having a matching _R constant, and the reverse.
        if (n.endsWith("_L")) return Section.valueOf(n.substring(0, n.length() - 2) + "_R");
        if (n.endsWith("_R")) return Section.valueOf(n.substring(0, n.length() - 2) + "_L");
        return this;
    }
}
