package com.melmelix.space.shipyard;

import com.melmelix.space.ship.ShipTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * The frame schemata: which {@link ShipTier hull} carries which slots, the
 * stock fit of every hull, and its rating capacity.
 *
 * <p>Slot index is global and stable inside a frame — loadouts map
 * index → module — and positions feed the hardpoints. The sequence per mount:
 * engines, the reactor and plating on the hull axis, the shield generators,
 * then gun ports / launch pods, then turret mounts, then cargo racks, then the
 * jump drive (not on T1).</p>
 */
public final class ShipFrames {
    private ShipFrames() {}

    /** A slot's mounting discipline. */
    public enum Mount {
        ENGINE, REACTOR, PLATING, SHIELD, GUN, POD, TURRET, CARGO, JUMP;

        public String langKey() { return "gui.melmelix.shipyard.mount." + name().toLowerCase(Locale.ROOT); }

        /** The module a free slot of this mount accepts. */
        public ModuleType type() {
            return switch (this) {
                case ENGINE -> ModuleType.ENGINE;
                case REACTOR -> ModuleType.REACTOR;
                case PLATING -> ModuleType.PLATING;
                case SHIELD -> ModuleType.SHIELD;
                case GUN, POD -> ModuleType.WEAPON;
                case TURRET -> ModuleType.WEAPON;   // turrets are weapons, fitted on turret mounts
                case CARGO -> ModuleType.CARGO;
                case JUMP -> ModuleType.JUMP_DRIVE;
            };
        }
    }

    /** One physical slot of a frame. */
    public record Slot(int index, Mount mount, int nth, Vec3 offset) {}

    private static final Map<ShipTier, List<Slot>> SLOTS = new ConcurrentHashMap<>();

    /** A frame's slot list, ordered by global index. */
    public static List<Slot> slots(ShipTier frame) {
        // Built once per frame and cached; the cached list is unmodifiable, so slot indices stay
        // stable for every loadout of that frame.
        return SLOTS.computeIfAbsent(frame, ShipFrames::build);
    }

    /** Slots of this frame for the given mount discipline, in slot order. */
    public static List<Slot> slots(ShipTier frame, Mount mount) {
        // Returns a fresh mutable list on every call, so callers may change it without touching
        // the cache.
        List<Slot> out = new ArrayList<>();
        for (Slot s : slots(frame)) if (s.mount == mount) out.add(s);
        return out;
    }

    /** How many slots of a mount the frame has. */
    public static int count(ShipTier frame, Mount mount) {
        int n = 0;
        for (Slot s : slots(frame)) if (s.mount == mount) n++;
        return n;
    }

    /** The frame's ceiling of the rating. */
    public static int cap(ShipTier frame) {
        // T1 caps at 3, T2 at 4 and T6 at 6; every other frame caps at 5.
        return switch (frame) { case T1 -> 3; case T2 -> 4; case T6 -> 6; default -> 5; };
    }

    /** The module tier a stock fit of this frame uses for a module type
     *  (T1 has no stock shield). */
    public static int stockTier(ShipTier frame, ModuleType type) {
        int lv = frame.level();
        return switch (type) {
            // T1 reports 0 so fits and shield scaling treat it as having no stock shield.
            case SHIELD -> frame == ShipTier.T1 ? 0 : lv;
            case WEAPON -> Math.min(5, lv);
            case CARGO -> Math.min(5, lv);
            // drives exist only from level 4 up
            case JUMP_DRIVE -> lv >= 4 ? lv : 0;
            default -> lv;
        };
    }

    /** The pod tier a stock fit installs on launch pods: tier 4 on T6. */
    static int stockPodTier(ShipTier frame) {
        return frame == ShipTier.T6 ? 4 : Math.min(5, frame.level());
    }

    /** The stock loadout of a frame ({@code jumpDrive} = buy the option).
     *  Slots without a stock module are left empty. */
    public static ShipLoadout stock(ShipTier frame, boolean jumpDrive) {
        Map<Integer, ShipModule> m = new TreeMap<>();
        for (Slot s : slots(frame)) {
            ShipModule mod = switch (s.mount) {
                case SHIELD -> stockTier(frame, ModuleType.SHIELD) == 0 ? null
                        : ShipModule.of(ModuleType.SHIELD, stockTier(frame, ModuleType.SHIELD));
                case GUN -> ShipModule.weapon(WeaponKind.LASER, stockTier(frame, ModuleType.WEAPON));
                case POD -> ShipModule.weapon(WeaponKind.MISSILE, stockPodTier(frame));
                // Weapon slots are switched on their own because GUN, POD and TURRET all map to
                // WEAPON and each needs its own weapon kind.
                case TURRET -> null; // turret mounts ship empty
                case JUMP -> jumpDrive && stockTier(frame, ModuleType.JUMP_DRIVE) > 0
                        ? ShipModule.of(ModuleType.JUMP_DRIVE, stockTier(frame, ModuleType.JUMP_DRIVE)) : null;
                default -> ShipModule.of(s.mount.type(), stockTier(frame, s.mount.type()));
            };
            // A TreeMap keeps the loadout ordered by slot index.
            if (mod != null) m.put(s.index, mod);
        }
        return new ShipLoadout(frame, m);
    }

    // ── schematic derivation ──────────────────────────────────────────────

    private static List<Slot> build(ShipTier f) {
        List<Slot> out = new ArrayList<>();
        ShipTier.Size sz = f.size();
        double L = sz.length(), B = sz.span(), H = sz.height();

        // T1 gets 1 engine, T5 gets 3 and the rest get 2.
        int engines = switch (f) { case T1 -> 1; case T5 -> 3; default -> 2; };
        for (int i = 0; i < engines; i++) {
            // engines spread across the stern
            double x = (i - (engines - 1) * 0.5) * B * 0.22;
            add(out, Mount.ENGINE, x, H * 0.35, -L * 0.42);
        }
        add(out, Mount.REACTOR, 0, H * 0.40, -L * 0.12);
        add(out, Mount.PLATING, 0, H * 0.75, L * 0.08);
        int shields = (f == ShipTier.T4 || f == ShipTier.T5) ? 2 : 1;
        for (int i = 0; i < shields; i++) {
            // A pair of generators sits at ±12 % of span; a single one sits on the centreline.
            add(out, Mount.SHIELD, shields == 1 ? 0 : (i == 0 ? -1 : 1) * B * 0.12, H * 0.60, L * 0.02);
        }
        for (double[] g : f.guns()) add(out, Mount.GUN, g[0], g[1], g[2]);
        for (double[] p : f.pods()) add(out, Mount.POD, p[0], p[1], p[2]);
        int turrets = switch (f) { case T6 -> 1; case T4 -> 1; case T5 -> 2; default -> 0; };
        for (int i = 0; i < turrets; i++) {
            // A single turret sits near midships; a pair is split fore and aft.
            add(out, Mount.TURRET, 0, H * 0.92, turrets == 1 ? L * 0.05 : (i == 0 ? L * 0.18 : -L * 0.20));
        }
        int racks = (f == ShipTier.T3) ? 2 : 1;
        for (int i = 0; i < racks; i++) add(out, Mount.CARGO, racks == 1 ? 0 : (i == 0 ? -1 : 1) * B * 0.16, H * 0.30, -L * 0.25);
        // The jump slot comes last, so adding it does not shift the other slots' indices.
        if (f != ShipTier.T1) add(out, Mount.JUMP, 0, H * 0.50, -L * 0.30);
        return Collections.unmodifiableList(out);
    }

    private static void add(List<Slot> out, Mount m, double x, double y, double z) {
        // nth is this slot's 0-based position among earlier slots of the same mount, so it depends
        // on insertion order.
        int nth = 0; for (Slot s : out) if (s.mount == m) nth++;
        // The index is the list position, which keeps global indices dense from 0.
        out.add(new Slot(out.size(), m, nth, new Vec3(x, y, z)));
    }
}
