package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.Side;

import java.util.List;

/**
 * The designer's attachment mounts: points on the body the player hangs
 * equipment from. Each mount takes a specific list of fittings ({@link
 * Attachment} and system {@link Passive}). Pairs (shoulders, wrists) have
 * a side and a mirrored counterpart.
 */
enum AttachmentMount {

    // left column
    HEAD("head", null, true, Part.HEAD, 0, -4.5f, -4.6f, List.of(Passive.HALO_HUD)),
    SHOULDER_R("shoulder_r", Side.RIGHT, true, Part.ARM_R, -1f, -2.2f, 0f,
        List.of(Attachment.SHOULDER_LASERS, Attachment.MINI_TURRETS, Attachment.SHOULDER_MISSILES)),
    WRIST_R("wrist_r", Side.RIGHT, true, Part.ARM_R, -1f, 7f, -1.2f,
        List.of(Attachment.MINI_JERICHO, Attachment.WRIST_LASERS, Attachment.WRIST_FLECHETTES)),
    HANDS("hands", null, true, Part.ARM_R, -1f, 10f, -0.6f, List.of(Attachment.REPULSORS)),
    /**
     * List.of(Passive.values()) includes HALO_HUD, POD_DEPLOY and SUITCASE, which other mounts
     * also list.
     */
    SYSTEMS("systems", null, true, Part.BODY, 0, 8.5f, -2.6f, List.of(Passive.values())),
    // right column
    CHEST("chest", null, false, Part.BODY, 0, 3.5f, -2.6f, List.of(Attachment.UNIBEAM)),
    SHOULDER_L("shoulder_l", Side.LEFT, false, Part.ARM_L, 1f, -2.2f, 0f,
        List.of(Attachment.SHOULDER_LASERS, Attachment.MINI_TURRETS, Attachment.SHOULDER_MISSILES)),
    WRIST_L("wrist_l", Side.LEFT, false, Part.ARM_L, 1f, 7f, -1.2f,
        List.of(Attachment.MINI_JERICHO, Attachment.WRIST_LASERS, Attachment.WRIST_FLECHETTES)),
    BACK("back", null, false, Part.BODY, 2f, 2.5f, 2.6f,
        List.of(Attachment.BACK_THRUSTERS, Passive.POD_DEPLOY, Passive.SUITCASE)),
    HIPS("hips", null, false, Part.BODY, 0, 11f, -1f, List.of(Attachment.HIP_FLARES)),
    /**
     * BOOTS sits in LEG_L's frame, whose offset is (1.9, 12); LEG_R is never used by any mount.
     */
    BOOTS("boots", null, false, Part.LEG_L, 0, 11f, -1.2f, List.of(Attachment.ARC_THRUSTERS));

    /** Which body part's matrix the mount lives in (model-px frame). */
    enum Part {
        HEAD(0, 0), BODY(0, 0), ARM_R(-5, 2), ARM_L(5, 2), LEG_R(-1.9f, 12), LEG_L(1.9f, 12);
        final float px, py;
        Part(float px, float py) { this.px = px; this.py = py; }
    }

    final String id;
    final Side side;      // pair member, or null (single)
    final boolean leftColumn;
    final Part part;
    final float ax, ay, az;
    final List<Fitting> fittings;

    AttachmentMount(String id, Side side, boolean leftColumn, Part part,
                      float ax, float ay, float az, List<? extends Fitting> fittings) {
        this.id = id; this.side = side; this.leftColumn = leftColumn;
        this.part = part; this.ax = ax; this.ay = ay; this.az = az;
        // The list is copied so later edits to the argument can't change the mount, and the copy
        // is unmodifiable.
        this.fittings = List.copyOf(fittings);
    }

    String nameKey() { return "gui.melmelix.designer.mount." + id; }

    /** How many fittings the mount takes at once: fixed for shoulders and wrists, all of its list otherwise. */
    int capacity() {
        // Shoulders take 2 of their 3 fittings and wrists 3 of 3; every other mount takes its
        // whole list, so SYSTEMS takes every Passive.
        return switch (this) {
            case SHOULDER_R, SHOULDER_L -> 2;
            case WRIST_R, WRIST_L -> 3;
            default -> fittings.size();
        };
    }

    boolean perSide() { return side != null; }

    /** The opposite of a paired mount; self otherwise. */
    AttachmentMount mirror() {
        // Only shoulders and wrists have a pair; adding a new sided mount means adding both of its
        // cases here, or its mirror returns itself.
        return switch (this) {
            case SHOULDER_R -> SHOULDER_L;
            case WRIST_R -> WRIST_L;
            case SHOULDER_L -> SHOULDER_R;
            case WRIST_L -> WRIST_R;
            default -> this;
        };
    }

    /** The mounts of the left or right column, in order. */
    static List<AttachmentMount> column(boolean left) {
        // This order is the display order and has to match each mount's leftColumn flag; HEAD
        // through SYSTEMS are true and the rest false.
        return left
            ? List.of(HEAD, SHOULDER_R, WRIST_R, HANDS, SYSTEMS)
            : List.of(CHEST, SHOULDER_L, WRIST_L, BACK, HIPS, BOOTS);
    }
}
