package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.Limb;
import com.melmelix.ironman.design.SuitDesignData;

import java.util.ArrayList;
import java.util.List;

/** The suit's modular parts.
 *
 *  A suit's part list is read from its design's {@link AttachmentFit}s: the exoskeleton and every armour
 *  part are always present, and hardware modules are added per planned attachment. Each is a {@link Slot}. */
public final class SuitParts {
    private SuitParts() {}

    /**
     * Repair kinds, stored in Type.repair and looked up by GantryRepairs.setFor.
     */
    public static final int HAMMER = 0, WELD = 1, SOLDER = 2;

    // Finish regions; each part type names the region it belongs to.
    public static final int R_FRAME = 0, R_HELMET = 1, R_FACE = 2, R_CHEST = 3,
            R_ARMS = 4, R_LEGS = 5, R_BOOTS = 6, R_PALM = 7, R_SHOULDER = 8, R_WRIST = 9, R_HIP = 10, R_CORE = 11;

    /**
     * Each part type is an id, the armour piece it counts toward, its repair kind, its finish
     * region, a plate flag and a weight.
     */
    public enum Type {
        // frame and armour
        EXOSKELETON("exoskeleton", ArmourPiece.CHEST, WELD, R_FRAME, false, 1),
        HELMET_SHELL("helmet_shell", ArmourPiece.HELMET, HAMMER, R_HELMET, true, 3),
        FACEPLATE("faceplate", ArmourPiece.HELMET, HAMMER, R_FACE, true, 2),
        CHEST_PLATE("chest_plate", ArmourPiece.CHEST, HAMMER, R_CHEST, true, 4),
        GAUNTLETS("gauntlets", ArmourPiece.CHEST, HAMMER, R_ARMS, true, 3),
        LEG_PLATING("leg_plating", ArmourPiece.LEGS, HAMMER, R_LEGS, true, 4),
        BOOT_THRUSTERS("boot_thrusters", ArmourPiece.BOOTS, WELD, R_BOOTS, true, 4),
        // hardware modules — each is one unit (n-indexed) of a planned attachment
        REPULSOR_MODULE("repulsor_module", ArmourPiece.CHEST, SOLDER, R_PALM, false, 2),    // ×2 palms
        MINI_TURRET("mini_turret", ArmourPiece.CHEST, WELD, R_SHOULDER, false, 2),          // ×4
        LASER("laser", ArmourPiece.CHEST, SOLDER, R_WRIST, false, 2),                       // ×4
        FLARE("flare", ArmourPiece.LEGS, SOLDER, R_HIP, false, 2),                          // ×1
        UNIBEAM("unibeam", ArmourPiece.CHEST, SOLDER, R_CORE, false, 2),                    // ×1
        // frame pieces
        EXO_TORSO("exo_torso", ArmourPiece.CHEST, WELD, R_FRAME, false, 1),
        EXO_ARMS("exo_arms", ArmourPiece.CHEST, WELD, R_FRAME, false, 1),
        EXO_LEGS("exo_legs", ArmourPiece.LEGS, WELD, R_FRAME, false, 1);

        public final String id;
        public final ArmourPiece piece;
        public final int repair;   // HAMMER/WELD/SOLDER — which bench set repairs this part
        public final int region;
        public final boolean plate;
        /** The part's weight. */
        public final int weight;
        Type(String id, ArmourPiece piece, int repair, int region, boolean plate, int weight) {
            this.id = id; this.piece = piece; this.repair = repair; this.region = region; this.plate = plate; this.weight = weight;
        }
        public String nameKey() { return "part.melmelix." + id; }
        /** Index of this frame piece in {@link #FRAMES}, or −1 if it isn't one. */
        public int frame() {
            // This must match the order of FRAMES.
            return this == EXO_TORSO ? 0 : this == EXO_ARMS ? 1 : this == EXO_LEGS ? 2 : -1;
        }
        /** True for the exoskeleton and the frame pieces. */
        public boolean universal() { return this == EXOSKELETON || frame() >= 0; }
        public static Type byId(String id) {
            for (Type t : values()) if (t.id.equals(id)) return t;
            return null;
        }
    }

    /** The frame pieces (see {@link #replaces}). */
    public static final Type[] FRAMES = { Type.EXO_TORSO, Type.EXO_ARMS, Type.EXO_LEGS };
    /**
     * This caps the part list, and so the part count read from the network; legacy masks hold one
     * bit per index in a long.
     */
    public static final int MAX = 24;

    /** Does fitting {@code fresh} displace {@code old}? The same type, or the torso frame piece
     *  replacing the exoskeleton. */
    public static boolean replaces(Type fresh, Type old) {
        // A null type on either side never replaces anything.
        return fresh != null && old != null && (fresh == old
                || (old == Type.EXOSKELETON && fresh == Type.EXO_TORSO));
    }

    /** One part unit. {@code n} indexes multiples (2 palms, 4 turrets…). */
    public record Slot(Type type, int n) {
        /**
         * Gives a key like "laser#2", which is unique per unit.
         */
        public String key() { return type.id + "#" + n; }
    }

    /** The part list for a design. */
    public static List<Slot> of(SuitDesignData design) {
        return of(design == null ? List.<AttachmentFit>of() : design.fits());
    }

    /** The part list for a custom suit. */
    public static List<Slot> of(CustomSuitData data) {
        return of(data == null ? List.<AttachmentFit>of() : data.fits());
    }

    /**
     * The order is fixed: seven always-present parts, then the modules in a set order. Mounted
     * masks index by position, so reordering here would shift the bits.
     */
    public static List<Slot> of(List<AttachmentFit> fits) {
        List<Slot> out = new ArrayList<>();
        // the frame and every armour part are always present
        out.add(new Slot(Type.EXOSKELETON, 0));
        out.add(new Slot(Type.BOOT_THRUSTERS, 0));
        out.add(new Slot(Type.LEG_PLATING, 0));
        out.add(new Slot(Type.CHEST_PLATE, 0));
        out.add(new Slot(Type.GAUNTLETS, 0));
        out.add(new Slot(Type.HELMET_SHELL, 0));
        out.add(new Slot(Type.FACEPLATE, 0));
        // hardware modules, counted from the planned attachments
        int palms = 0, shells = 0, cages = 0, flare = 0, uni = 0;
        for (AttachmentFit f : fits) {
            String a = f.id();
            // Palms take the maximum over the fits, not the sum, so repulsors and arc thrusters
            // share the same two palm modules.
            if (a.equals(Attachment.REPULSORS.id())) palms = Math.max(palms, f.side().count());
            else if (a.equals(Attachment.ARC_THRUSTERS.id()))
                palms = Math.max(palms, Integer.bitCount(f.limbs() & Limb.ARMS));   // arc thrusters count as palms
            else if (a.equals(Attachment.MINI_TURRETS.id()) || a.equals(Attachment.MINI_JERICHO.id())
                    || a.equals(Attachment.SHOULDER_MISSILES.id()))
                shells += f.side().count();
            else if (a.equals(Attachment.SHOULDER_LASERS.id()) || a.equals(Attachment.WRIST_LASERS.id())
                    || a.equals(Attachment.WRIST_FLECHETTES.id()))
                cages += f.side().count();
            else if (a.equals(Attachment.HIP_FLARES.id())) flare = 1;
            else if (a.equals(Attachment.UNIBEAM.id())) uni = 1;
        }
        // The counts are capped: for example, two shoulder fits of three each give six, but only
        // four turrets are added.
        add(out, Type.REPULSOR_MODULE, Math.min(2, palms));
        add(out, Type.MINI_TURRET, Math.min(4, shells));
        add(out, Type.LASER, Math.min(4, cages));
        // Flare and unibeam count once, however many fits name them.
        add(out, Type.FLARE, flare);
        add(out, Type.UNIBEAM, uni);
        return out;
    }

    private static void add(List<Slot> out, Type t, int n) {
        for (int i = 0; i < n; i++) out.add(new Slot(t, i));
    }

    /** Units of {@code type} in the list. */
    public static int count(List<Slot> list, Type type) {
        int n = 0;
        for (Slot s : list) n += s.type() == type ? 1 : 0;
        return n;
    }

    // ─── legacy region bitmask ↔ mounted-slot mask ────────
    /** Regions a legacy bitmask marks complete (frame = 0xF, then one bit per armour piece from 0x10).
     *  A piece counts only when every planned part of it is mounted. */
    public static int legacyDone(List<Slot> list, long mounted) {
        int done = 0;
        boolean[] any = new boolean[4], missing = new boolean[4];
        for (int i = 0; i < list.size(); i++) {
            Slot s = list.get(i);
            // Bit i of mounted stands for list index i.
            boolean on = (mounted & (1L << i)) != 0;
            // A mounted exoskeleton sets all of the low four frame bits.
            if (s.type() == Type.EXOSKELETON) done |= on ? 0xF : 0;
            else {
                // This assumes ArmourPiece has four values.
                int k = s.type().piece.ordinal();
                any[k] = true;
                missing[k] |= !on;
            }
        }
        // A piece with no planned parts is never marked done.
        for (int k = 0; k < 4; k++) if (any[k] && !missing[k]) done |= 1 << (4 + k);
        return done;
    }

    /** A legacy region bitmask expanded onto the slots (each region bit marks its parts mounted). */
    public static long fromLegacy(List<Slot> list, int done) {
        long mounted = 0L;
        for (int i = 0; i < list.size(); i++) {
            Slot s = list.get(i);
            if (s.type() == Type.EXOSKELETON) {
                // Any frame bit is enough to mark the exoskeleton mounted.
                if ((done & 0xF) != 0) mounted |= 1L << i;
            } else if ((done & (1 << (4 + s.type().piece.ordinal()))) != 0) mounted |= 1L << i;
        }
        return mounted;
    }
}
