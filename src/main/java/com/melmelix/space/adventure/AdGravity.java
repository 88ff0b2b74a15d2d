package com.melmelix.space.adventure;

import com.melmelix.space.adventure.gen.BeaconPlan;
import com.melmelix.space.adventure.gen.DerelictPlan;
import com.melmelix.space.site.SpaceSites;

import net.minecraft.world.phys.AABB;

/**
 * Gravity boxes of the generated derelicts and beacons, registered into {@link SpaceSites#GRAVITY}.
 */
public final class AdGravity implements SpaceSites.GravityZone {

    static final AdGravity INSTANCE = new AdGravity();
    /** The last box looked up, with its site id, swapped as one. */
    private static volatile Box last;

    private record Box(long id, AABB box) {}

    private AdGravity() {
    }

    static void bootstrap() {
        // Guards against adding the zone twice if bootstrap runs more than once.
        if (!SpaceSites.GRAVITY.contains(INSTANCE)) {
            SpaceSites.GRAVITY.add(INSTANCE);
        }
    }

    /** the gravity box of the site, or {@code null} if it has none; the last one is cached. */
    public static AABB box(AdSites.Site s) {
        Box b = last;
        // Only one entry is cached, so lookups that switch between sites recompute every time.
        if (b != null && b.id == s.id()) {
            return b.box;
        }
        AABB box = s.kind() == AdSites.Kind.DERELICT
                ? DerelictPlan.gravityBox(s, DerelictPlan.dims(s))
                : s.kind() == AdSites.Kind.BEACON ? BeaconPlan.gravityBox(s) : null;
        // A null box is cached as well, so sites of other kinds are not recomputed each time.
        last = new Box(s.id(), box);
        return box;
    }

    @Override
    public boolean weighs(double x, double y, double z) {
        // Points outside y from -10 to 290 never have gravity, and this check runs before any site
        // lookup.
        if (y < -10.0 || y > 290.0) {
            return false;
        }
        // Only the site of the grid cell containing the point is checked, so a box that reaches
        // into a neighbouring cell has no gravity there.
        AdSites.Site s = AdSites.cellSite(x, z);
        if (s == null || (s.kind() != AdSites.Kind.DERELICT && s.kind() != AdSites.Kind.BEACON)) {
            return false;
        }
        AABB box = box(s);
        return box != null && box.contains(x, y, z);
    }
}
