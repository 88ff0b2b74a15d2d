package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.Face;
import com.melmelix.ironman.design.Section;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The boxes of the humanoid doll, laid out where the model puts them, plus every addon part the params
 * enable, with the lookups that map a screen point in one of four views to the texel under it.
 */
final class SuitGeometry {

    /** The four orthographic faces the doll shows. */
    enum View {
        /**
         * Each yaw is the turn that brings that face of the doll toward the camera.
         */
        FRONT(0f), RIGHT(-90f), BACK(180f), LEFT(90f);

        final float yaw;

        View(float yaw) {
            this.yaw = yaw;
        }

        View next() {
            // Order matters: next and previous step around FRONT, RIGHT, BACK, LEFT, and adding 3
            // modulo 4 is one step back.
            return values()[(ordinal() + 1) % 4];
        }

        View previous() {
            return values()[(ordinal() + 3) % 4];
        }

        /** The lang key of the label naming this face. */
        String key() {
            return "gui.melmelix.designer.view." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** One cube, in model pixels, with where its texels go. */
    record Box(String name, SuitBaseModel.Layer layer, boolean mirror,
               int u, int v, int w, int h, int d,
               float x0, float y0, float z0, float x1, float y1, float z1) {

        int layerIndex() {
            // Outer-layer boxes sample layer index 0 and inner-layer boxes index 1.
            return layer == SuitBaseModel.Layer.OUTER ? 0 : 1;
        }

        /** Texel rect for {@code face}, in layer pixels. */
        int[] rect(Face face) {
            return face.rect(u, v, w, h, d);
        }
    }

    /** One thing the cursor is over. */
    record Hit(Box box, int layer, int tx, int ty, Section section, float depth) {
    }

    /** Whether the texel of {@code layer} at {@code (tx, ty)} is solid. */
    interface Opaque {
        boolean at(int layer, int tx, int ty);
    }

    final List<Box> boxes;

    /** Lays out the base boxes and every addon part enabled in {@code params}. */
    SuitGeometry(SuitParams params) {
        List<Box> out = new ArrayList<>();
        // Kept at zero; it shifts every pivot by the same amount.
        float b = 0; // base added to every part's pivot.

        box(out, "head", SuitBaseModel.Layer.OUTER, false, 0, 0, 8, 8, 8, b, b, b, -4, -8, -4, params.head());
        box(out, "hat", SuitBaseModel.Layer.OUTER, false, 32, 0, 8, 8, 8, b, b, b, -4, -8, -4, params.head() + 0.5f);
        box(out, "body", SuitBaseModel.Layer.OUTER, false, 16, 16, 8, 12, 4, b, b, b, -4, 0, -2, params.body());
        // Arm pivots sit 5 pixels to each side and 2 down; leg pivots sit 1.9 to each side and 12
        // down.
        box(out, "arm", SuitBaseModel.Layer.OUTER, false, 40, 16, 4, 12, 4, b - 5, b + 2, b, -3, -2, -2, params.arms());
        box(out, "arm", SuitBaseModel.Layer.OUTER, true, 82, 32, 4, 12, 4, b + 5, b + 2, b, -1, -2, -2, params.arms());
        box(out, "leg", SuitBaseModel.Layer.OUTER, false, 0, 16, 4, 12, 4, b - 1.9f, b + 12, b, -2, 0, -2, params.legs());
        box(out, "leg", SuitBaseModel.Layer.OUTER, true, 98, 32, 4, 12, 4, b + 1.9f, b + 12, b, -2, 0, -2, params.legs());
        box(out, "waist", SuitBaseModel.Layer.INNER, false, 16, 16, 8, 12, 4, b, b, b, -4, 0, -2, params.waist());
        box(out, "thigh_leg", SuitBaseModel.Layer.INNER, false, 0, 16, 4, 12, 4, b - 1.9f, b + 12, b, -2, 0, -2,
                params.thighs());
        box(out, "thigh_leg", SuitBaseModel.Layer.INNER, true, 0, 32, 4, 12, 4, b + 1.9f, b + 12, b, -2, 0, -2,
                params.thighs());

        // Addon parts the params enable; arm and leg parts get a mirrored copy on the left side.
        for (SuitBaseModel.Part part : SuitBaseModel.Part.values()) {
            if (!params.has(part)) continue;
            float inflation = params.inflation(part);
            switch (part.limb) {
                case HEAD, BODY -> box(out, part.id, part.layer, false,
                        part.u, part.v, part.w, part.h, part.d, b, b, b, part.x, part.y, part.z, inflation);
                case ARM -> {
                    box(out, part.id, part.layer, false,
                            part.u, part.v, part.w, part.h, part.d,
                            b - 5, b + 2, b, part.x, part.y, part.z, inflation);
                    box(out, part.id, part.layer, true,
                            part.uLeft, part.vLeft, part.w, part.h, part.d,
                            b + 5, b + 2, b, -(part.x + part.w), part.y, part.z, inflation);
                }
                case LEG -> {
                    box(out, part.id, part.layer, false,
                            part.u, part.v, part.w, part.h, part.d,
                            b - 1.9f, b + 12, b, part.x, part.y, part.z, inflation);
                    box(out, part.id, part.layer, true,
                            part.uLeft, part.vLeft, part.w, part.h, part.d,
                            b + 1.9f, b + 12, b, -(part.x + part.w), part.y, part.z, inflation);
                }
                default -> {
                }
            }
        }
        boxes = Collections.unmodifiableList(out);
    }

    /** One cube; {@code ox, oy, oz} is the part's pivot, {@code x, y, z} its offset from it, {@code infl} its inflation. */
    private static void box(List<Box> out, String name, SuitBaseModel.Layer layer, boolean mirror,
            int u, int v, int w, int h, int d,
            float ox, float oy, float oz, float x, float y, float z, float infl) {
        // Inflation grows the box by infl on every side, so each dimension gains 2 * infl.
        out.add(new Box(name, layer, mirror, u, v, w, h, d,
                ox + x - infl, oy + y - infl, oz + z - infl,
                ox + x + w + infl, oy + y + h + infl, oz + z + d + infl));
    }

    // -- the view rotation ---------------------------------------------------------------------

    /** The screen-horizontal axis for {@code view}. */
    static float across(View view, float x, float z) {
        return switch (view) {
            case FRONT -> x;
            case RIGHT -> -z;
            case BACK -> -x;
            case LEFT -> z;
        };
    }

    /** How far a point is toward the camera in {@code view}; bigger is nearer. */
    static float depth(View view, float x, float z) {
        return switch (view) {
            case FRONT -> -z;
            case RIGHT -> -x;
            case BACK -> z;
            case LEFT -> x;
        };
    }

    /** The nearest opaque texel under ({@code across}, {@code y}) in a doll drawn in {@code view}. */
    Hit pick(View view, float across, float y, Opaque opaque) {
        Hit best = null;
        for (Box b : boxes) {
            // Bounds are half-open, so a point on a shared edge belongs to only one box.
            if (y < b.y0 || y >= b.y1) continue;
            float a0;
            float a1;
            switch (view) {
                case FRONT -> {
                    a0 = b.x0;
                    a1 = b.x1;
                }
                case RIGHT -> {
                    a0 = -b.z1;
                    a1 = -b.z0;
                }
                case BACK -> {
                    a0 = -b.x1;
                    a1 = -b.x0;
                }
                default -> {
                    a0 = b.z0;
                    a1 = b.z1;
                }
            }
            if (across < a0 || across >= a1) continue;
            float depth = switch (view) {
                // Depth is the face of the box nearest the camera, found by turning x and z the
                // same way as depth().
                case FRONT -> -b.z0;
                case RIGHT -> -b.x0;
                case BACK -> b.z1;
                case LEFT -> b.x1;
            };
            // Only a strictly nearer box can replace the current hit, so on equal depth the box
            // listed first wins.
            if (best != null && depth <= best.depth) continue;

            Hit h = texel(view, b, across, y);
            // Transparent texels are passed over so that a box behind them can still be picked.
            if (h == null || !opaque.at(h.layer, h.tx, h.ty)) continue;
            best = h; // the nearest opaque texel so far.
        }
        return best;
    }

    /** The texel of {@code b}'s face toward the camera under a screen point in {@code view}. */
    private static Hit texel(View view, Box b, float across, float y) {
        float yf = (y - b.y0) / (b.y1 - b.y0);
        Face face;
        float uf;
        switch (view) {
            case FRONT -> {
                face = Face.FRONT;
                float xf = (across - b.x0) / (b.x1 - b.x0);
                // The x fraction is reversed on mirrored boxes because their texture is flipped
                // side to side.
                uf = b.mirror ? 1f - xf : xf;
            }
            case RIGHT -> {
                // z = -across in this view.
                float zf = (-across - b.z0) / (b.z1 - b.z0);
                uf = b.mirror ? zf : 1f - zf;
                // A mirrored left-side copy shows its LEFT texture face where an unmirrored box
                // would show RIGHT.
                face = b.mirror ? Face.LEFT : Face.RIGHT;
            }
            case BACK -> {
                face = Face.BACK;
                float xf = (-across - b.x0) / (b.x1 - b.x0);
                uf = b.mirror ? xf : 1f - xf;
            }
            default -> {
                // z = across in this view.
                float zf = (across - b.z0) / (b.z1 - b.z0);
                uf = b.mirror ? 1f - zf : zf;
                face = b.mirror ? Face.RIGHT : Face.LEFT;
            }
        }

        int[] r = b.rect(face);
        // The texel offset is clamped to the face rect, so a point on the far edge still lands on
        // the last column or row.
        int tx = r[0] + Math.min(r[2] - 1, Math.max(0, (int) (uf * r[2])));
        int ty = r[1] + Math.min(r[3] - 1, Math.max(0, (int) (yf * r[3])));
        float depth = switch (view) {
            case FRONT -> -b.z0;
            case RIGHT -> -b.x0;
            case BACK -> b.z1;
            case LEFT -> b.x1;
        };
        return new Hit(b, b.layerIndex(), tx, ty, Section.at(b.layer, tx, ty), depth);
    }

    /** Whether the box is a mirrored left-side copy. */
    static boolean flipped(Box b) {
        return b.mirror;
    }

    /** The box face toward the camera in {@code view}. */
    static Face facing(View view, boolean mirror) {
        return switch (view) {
            case FRONT -> Face.FRONT;
            case RIGHT -> mirror ? Face.LEFT : Face.RIGHT;
            case BACK -> Face.BACK;
            case LEFT -> mirror ? Face.RIGHT : Face.LEFT;
        };
    }

    /** The doll's screen bounds in {@code view}, as {@code {across0, y0, across1, y1}}. */
    static float[] bounds(View view, List<Box> boxes) {
        float a0 = Float.MAX_VALUE, a1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Box b : boxes) {
            float p = across(view, b.x0, b.z0);
            // Only opposite corners are compared; across() is linear, so the min and max of these
            // two points bound the box in every view.
            float q = across(view, b.x1, b.z1);
            a0 = Math.min(a0, Math.min(p, q));
            a1 = Math.max(a1, Math.max(p, q));
            y0 = Math.min(y0, b.y0);
            y1 = Math.max(y1, b.y1);
        }
        // With no boxes the bounds stay inverted, and a fixed frame is returned instead.
        if (a0 > a1) return new float[]{-10, -10, 10, 26}; // no boxes: a fixed default frame.
        return new float[]{a0, y0, a1, y1};
    }

    /** The boxes holding any texel of a section that {@code which} accepts. */
    List<Box> of(Predicate<Section> which) {
        List<Box> out = new ArrayList<>();
        for (Box b : boxes) if (owns(b, which)) out.add(b);
        return out;
    }

    static boolean owns(Box b, Predicate<Section> which) {
        for (Face f : Face.values()) {
            int[] r = b.rect(f);
            for (int row = 0; row < r[3]; row++) {
                // Only the first column of each face is sampled, so a section lying wholly away
                // from that column is not found.
                Section s = Section.at(b.layer, r[0], r[1] + row);
                if (s != null && which.test(s)) return true;
            }
        }
        return false;
    }
}
