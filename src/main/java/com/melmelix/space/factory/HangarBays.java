package com.melmelix.space.factory;

import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationLayout;
import com.melmelix.space.station.Upgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * A station's berths, in one list: the hangar bays first, then the shipyard cradles when the station
 * has a shipyard.
 */
public final class HangarBays {
    private HangarBays() {}

    /** One berth's geometry: its interior and mouth boxes, exit position and half extents. */
    public record Dock(boolean shipyard, AABB interior, AABB mouth, BlockPos exit, int halfW, int halfL) {

        /** Would a hull of this tier fit, with a block to spare in width and length? */
        public boolean fits(ShipTier tier) {
            // Needs a spare block: a berth with halfW 2 is 5 wide, so it takes a span of at most
            // 4.
            return tier.size().span() + 1 <= 2 * halfW + 1 && tier.size().length() + 1 <= 2 * halfL + 1;
        }
    }

    public static Dock hangar(Station s) {
        StationLayout l = s.layout();
        int h = l.hangarBayHalf();
        // Hangar bays are square, so one half extent serves both width and length.
        return new Dock(false, l.hangarInterior(), l.hangarMouth(), l.hangarExit(), h, h);
    }

    public static Dock shipyard(Station s) {
        StationLayout l = s.layout();
        int[] h = l.cradleHalf();
        return new Dock(true, l.shipyardInterior(), l.shipyardMouth(), l.shipyardExit(), h[0], h[1]);
    }

    public static List<BlockPos> of(Station s) {
        // Without the hangar upgrade there are no berths at all, and cradles are not listed
        // either, even with a shipyard.
        if (!s.has(Upgrade.HANGAR)) return List.of();
        List<BlockPos> bays = new ArrayList<>(s.layout().hangarBays());
        // A layout with no bay list still gets its single hangar bay, so the hangars occupy at
        // least index 0.
        if (bays.isEmpty()) bays.add(s.layout().hangarBay());
        if (s.has(Upgrade.SHIPYARD)) bays.addAll(s.layout().cradles());
        return bays;
    }

    public static int hangarCount(Station s) {
        if (!s.has(Upgrade.HANGAR)) return 0;
        int n = s.layout().hangarBays().size();
        // Must match of(): an empty bay list counts as one bay, otherwise cradle indices would
        // shift by one.
        return n == 0 ? 1 : n;
    }

    /** Is index {@code i} one of the shipyard cradles (past the hangar bays)? */
    public static boolean isCradle(Station s, int i) {
        // Cradles are indexed after the hangar bays. For example, 3 bays and 2 cradles make
        // indices 3 and 4 cradles.
        return i >= hangarCount(s) && i < of(s).size();
    }

    /** {@code i}'s position among the cradles, or -1 for a hangar bay. */
    public static int cradleIndex(Station s, int i) {
        return isCradle(s, i) ? i - hangarCount(s) : -1;
    }

    /** The list index of cradle {@code k}, or -1 when there is no such cradle. */
    public static int cradleBay(Station s, int k) {
        int i = hangarCount(s) + k;
        return k >= 0 && isCradle(s, i) ? i : -1;
    }

    /** The geometry of index {@code i}: a shipyard cradle for cradle indices, a hangar bay otherwise. */
    public static Dock dock(Station s, int i) {
        // Any index that is not a cradle, even one out of range, gets hangar geometry.
        return isCradle(s, i) ? shipyard(s) : hangar(s);
    }

    /** Would index {@code i}'s berth fit this hull ({@link Dock#fits})? */
    public static boolean fits(Station s, int i, ShipTier tier) {
        return dock(s, i).fits(tier);
    }

    /** Index of the bay at {@code rel} (station-local), or -1. */
    public static int index(Station s, BlockPos rel) {
        List<BlockPos> bays = of(s);
        // Exact position match; the first matching index wins.
        for (int i = 0; i < bays.size(); i++) if (bays.get(i).equals(rel)) return i;
        return -1;
    }
}
