package com.melmelix.quantum.story;

import com.melmelix.quantum.realm.QuantumLayout;
import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;
import com.melmelix.quantum.realm.outskirts.OutskirtsPlans;
import com.melmelix.quantum.story.trail.TrailSites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every place the quests send a player to, and a checker that asks the built map whether each one
 * stands where it is declared. Quest book and dialogue lines that print coordinates are compared
 * against the same declared sites.
 */
public final class QuestSites {

    private QuestSites() {}

    // ---------------------------------------------------------------- the declared sites ----------------------------------------------------------------

    public enum Kind {
        SURFACE,   // stood on at ground level
        CAVE,      // inside a hill: y is the floor
        CITY,      // a flat deck checked out to its radius
        PLACE,     // the Construct's entrance, checked against BeyondSite's centre
        INTERIOR,  // a room inside the Beyond / foundry
        SKY        // high above the ground
    }

    /** One declared place a player is sent to. */
    public record Site(String id, String quest, Kind kind, int x, int y, int z,
                       QuantumRegion region, // where it stands (null: skip the biome check)
                       int tol) {}  // y tolerance, blocks

    /**
     * The tavern stands 39 blocks from Lanternrest along x, on the same z; its ground y is
     * computed at listing time.
     */
    public static final int TAVERN_X = TrailSites.LANTERNREST[0] - 39;
    public static final int TAVERN_Z = TrailSites.LANTERNREST[2];
    /**
     * Passed both as the tavern plan's facing and as the tavern site's y tolerance.
     */
    public static final int TAVERN_FACE = 1;

    public static final int EPICENTER_X = 0, EPICENTER_Y = 560, EPICENTER_Z = 0;
    public static final int EPICENTER_REACH = 110;

    /** Every declared site, in quest order. */
    public static List<Site> all() {
        var all = new ArrayList<Site>();
        String q = "subatomic", c = "chronopolis", t = "the_contract", h = "hell_to_pay";
        int[] lantern = TrailSites.LANTERNREST, glow = TrailSites.GLOWMERE, facet = TrailSites.FACETSPIRE,
                cinder = TrailSites.CINDERHOOK, wreck = TrailSites.WRECK, mouth = TrailSites.WRECK_MOUTH,
                log = TrailSites.LOG;
        all.add(new Site("lanternrest", q, Kind.SURFACE, lantern[0], lantern[1], lantern[2],
                QuantumRegion.PRISMATIC_PLAIN, 0));
        all.add(new Site("glowmere", q, Kind.SURFACE, glow[0], glow[1], glow[2],
                QuantumRegion.SPORE_MEADOW, 0));
        all.add(new Site("facetspire", q, Kind.SURFACE, facet[0], facet[1], facet[2],
                QuantumRegion.SHARDWOOD, 0));
        all.add(new Site("cinderhook", q, Kind.SURFACE, cinder[0], cinder[1], cinder[2],
                QuantumRegion.QUICKSTEP_FLATS, 0));
        all.add(new Site("wreck_mouth", q, Kind.SURFACE, mouth[0], mouth[1], mouth[2],
                QuantumRegion.GRAVEWELL, 0));
        all.add(new Site("wreck_cave", q, Kind.CAVE, wreck[0], wreck[1], wreck[2], null, 0));
        all.add(new Site("pym_log", q, Kind.CAVE, log[0], log[1], log[2], null, 0));
        all.add(new Site("chronopolis", "realm", Kind.CITY, 5376, 68, -5936, QuantumRegion.CHRONOPOLIS, 0));
        // The Construct and its rooms, read from BeyondSite
        int[] ent = BeyondSite.entrance(), helmetSeat = BeyondSite.helmet(), pymCell = BeyondSite.pymCell(),
                labDoor = BeyondSite.labDoor(), device = BeyondSite.device(), hatch = BeyondSite.hatch();
        all.add(new Site("construct", c, Kind.PLACE, ent[0], ent[1], ent[2], null, 0));
        all.add(new Site("beyond_helmet", c, Kind.INTERIOR, helmetSeat[0], helmetSeat[1], helmetSeat[2], null, 0));
        all.add(new Site("beyond_pym_cell", c, Kind.INTERIOR, pymCell[0], pymCell[1], pymCell[2], null, 0));
        all.add(new Site("beyond_lab_door", c, Kind.INTERIOR, labDoor[0], labDoor[1], labDoor[2], null, 0));
        all.add(new Site("beyond_device", c, Kind.INTERIOR, device[0], device[1], device[2], null, 0));
        all.add(new Site("beyond_hatch", c, Kind.INTERIOR, hatch[0], hatch[1], hatch[2], null, 0));
        // The foundry's places
        int[] passageHead = BeyondSite.passageHead(), landing = BeyondSite.landing(),
                chamberDoor = BeyondSite.chamberDoor(), pymTerm = BeyondSite.pymTerminal(),
                maint = BeyondSite.maintTerminal(), coreTerm = BeyondSite.coreConsole(),
                ovPos = FoundrySite.overrideTerminal();
        double[] pod = FoundrySite.podStand();
        all.add(new Site("foundry_passage", c, Kind.INTERIOR, passageHead[0], passageHead[1], passageHead[2], null, 0));
        all.add(new Site("foundry_landing", c, Kind.INTERIOR, landing[0], landing[1], landing[2], null, 0));
        all.add(new Site("foundry_chamber", c, Kind.INTERIOR, chamberDoor[0], chamberDoor[1], chamberDoor[2], null, 0));
        // The pod stand is fractional: x and z are floored so negative values round toward the
        // block that holds them, while y is truncated.
        all.add(new Site("foundry_pod", c, Kind.INTERIOR, (int) Math.floor(pod[0]), (int) pod[1],
                (int) Math.floor(pod[2]), null, 0));
        all.add(new Site("foundry_pym_terminal", c, Kind.INTERIOR, pymTerm[0], pymTerm[1], pymTerm[2], null, 0));
        all.add(new Site("foundry_maint", c, Kind.INTERIOR, maint[0], maint[1], maint[2], null, 0));
        all.add(new Site("foundry_override", c, Kind.INTERIOR, ovPos[0], ovPos[1], ovPos[2], null, 0));
        all.add(new Site("foundry_core", c, Kind.INTERIOR, coreTerm[0], coreTerm[1], coreTerm[2], null, 0));
        // Contract: the tavern, the outskirts hubs, then the epicenter
        int tavY = QuantumShape.groundEstimate(TAVERN_X, TAVERN_Z);
        all.add(new Site("tavern", t, Kind.SURFACE, TAVERN_X, tavY, TAVERN_Z, QuantumRegion.PRISMATIC_PLAIN, TAVERN_FACE));
        QuantumRegion[] hubRegion = {QuantumRegion.ASH_WASTES, QuantumRegion.BLOOD_CANYON,
                QuantumRegion.BURNING_BADLANDS, QuantumRegion.INFERNAL_DEPTHS, QuantumRegion.INFERNAL_DEPTHS};
        // Hub regions pair with QuantumOutskirts.SITES by index, so reordering either array moves
        // a region onto the wrong hub.
        for (int i = 0; i < QuantumOutskirts.SITES.length; i++) {
            var s = QuantumOutskirts.SITES[i];
            // Outskirts sites past the fifth get a null region and so skip the biome check; their
            // y is the site's deck.
            all.add(new Site(s.id(), t, Kind.SURFACE, s.x(), s.deck(), s.z(),
                    i < hubRegion.length ? hubRegion[i] : null, 0));
        }
        all.add(new Site("epicenter", h, Kind.SKY, EPICENTER_X, EPICENTER_Y, EPICENTER_Z, QuantumRegion.GILDED_GROVE, 0));
        return all;
    }

    /** The declared site with this id, or null if no such place. */
    public static Site site(String id) {
        // Rebuilds the whole list on every call, including the ground estimate for the tavern;
        // callers in loops pay that each time.
        for (var s : all()) if (s.id().equals(id)) return s;
        return null;
    }

    /** A language key and the coordinates its text must print, in order. */
    public record LangCoords(String key, int[][] coords) {}

    /** x,z of the declared site with {@code id}. */
    private static int[] xz(String id) {
        // Throws NullPointerException when the id is not declared, so a mistyped id in lang()
        // fails at once rather than yielding a silent entry.
        Site s = site(id);
        return new int[]{s.x(), s.z()};
    }

    /** Every language line that prints coordinates, and the coordinates it must print. */
    public static List<LangCoords> lang() {
        var sites = new ArrayList<LangCoords>();
        String q = "questbook.melmelix.quest.", d = "dialogue.melmelix.trail.";
        sites.add(new LangCoords(q + "subatomic.step.3", new int[][]{xz("lanternrest")}));
        sites.add(new LangCoords(q + "subatomic.step.4", new int[][]{xz("glowmere")}));
        sites.add(new LangCoords(q + "subatomic.step.5", new int[][]{xz("facetspire")}));
        sites.add(new LangCoords(q + "subatomic.step.6", new int[][]{xz("cinderhook")}));
        sites.add(new LangCoords(q + "subatomic.step.7", new int[][]{xz("wreck_mouth")}));
        sites.add(new LangCoords(q + "subatomic.step.8", new int[][]{xz("cinderhook")}));
        sites.add(new LangCoords(q + "subatomic.step.9", new int[][]{xz("wreck_mouth")}));
        sites.add(new LangCoords(q + "chronopolis.step.1", new int[][]{BeyondSite.centre()}));
        sites.add(new LangCoords(q + "the_contract.step.1", new int[][]{xz("tavern")}));
        sites.add(new LangCoords(q + "the_contract.step.2", new int[][]{xz("brokenspur")}));
        sites.add(new LangCoords(q + "the_contract.step.3", new int[][]{xz("redgulch")}));
        sites.add(new LangCoords(q + "the_contract.step.4", new int[][]{xz("pyres_rest")}));
        sites.add(new LangCoords(q + "the_contract.step.5", new int[][]{xz("hellmaw")}));
        sites.add(new LangCoords(q + "the_contract.step.6", new int[][]{xz("caldera")}));
        sites.add(new LangCoords(q + "the_contract.step.8", new int[][]{xz("caldera")}));
        sites.add(new LangCoords(q + "hell_to_pay.step.2", new int[][]{new int[]{EPICENTER_X, EPICENTER_Z}}));
        sites.add(new LangCoords(q + "hell_to_pay.step.4", new int[][]{new int[]{EPICENTER_X, EPICENTER_Y, EPICENTER_Z}}));
        sites.add(new LangCoords(d + "warden.3", new int[][]{xz("glowmere")}));
        sites.add(new LangCoords(d + "warden.after", new int[][]{xz("glowmere")}));
        sites.add(new LangCoords(d + "archivist.3", new int[][]{xz("facetspire")}));
        sites.add(new LangCoords(d + "archivist.after", new int[][]{xz("facetspire")}));
        sites.add(new LangCoords(d + "lorekeeper.3", new int[][]{xz("cinderhook")}));
        sites.add(new LangCoords(d + "lorekeeper.after", new int[][]{xz("cinderhook")}));
        sites.add(new LangCoords(d + "captive.3", new int[][]{xz("wreck_mouth")}));
        sites.add(new LangCoords(d + "captive.after", new int[][]{xz("wreck_mouth")}));
        sites.add(new LangCoords("log.melmelix.pym.7.text", new int[][]{BeyondSite.centre()}));
        return sites;
    }

    // ---------------------------------------------------------------- the check ----------------------------------------------------------------

    private static final Pattern NUMS = Pattern.compile("-?\\d+(?:\\s*,\\s*-?\\d+){1,2}");
    public static final int REALM_MIN_Y = -192;
    public static final int REALM_HEIGHT = 448;

    /** Each {@code n, n(, n)} found in {@code text}, in reading order. */
    public static List<int[]> coordsIn(String text) {
        var out = new ArrayList<int[]>();
        Matcher m = NUMS.matcher(text);
        while (m.find()) {
            String[] parts = m.group().split("\\s*,\\s*");
            int[] xyz = new int[parts.length];
            // The regex rules out overflow only by size, not value; a group of digits beyond int
            // range makes parseInt throw.
            for (int i = 0; i < xyz.length; i++) xyz[i] = Integer.parseInt(parts[i].trim());
            out.add(xyz);
        }
        return out;
    }

    /** "" when {@code text}'s coords name exactly the places, in order, else a reason. */
    public static String checkLang(LangCoords lc, String text) {
        // A null text means the language key has no entry, reported apart from a wrong print.
        if (text == null) return "missing";
        List<int[]> got = coordsIn(text);
        boolean ok = got.size() == lc.coords().length;
        // A count mismatch stops the loop before any element is read, so a line with extra or
        // missing coordinates fails even when its first ones match.
        for (int i = 0; ok && i < got.size(); i++) ok = Arrays.equals(got.get(i), lc.coords()[i]);
        if (ok) return "";
        var want = new StringBuilder();
        for (int[] w : lc.coords()) want.append(Arrays.toString(w));
        var had = new StringBuilder();
        for (int[] g : got) had.append(Arrays.toString(g));
        return "prints " + had + ", should print " + want;
    }

    public record Line(boolean ok, String text) {}

    /** Every declared site checked against the map, then the land-shape checks. */
    public static List<Line> check() {
        var out = new ArrayList<Line>();
        for (var s : all()) out.add(checkSite(s));
        out.addAll(checkLands());
        return out;
    }

    static Line checkSite(Site s) {
        String at = s.id() + " (" + s.quest() + ") at " + s.x() + ", " + s.y() + ", " + s.z();
        QuantumRegion region = QuantumRegions.at(s.x(), s.z());
        boolean rightRegion = s.region() == null || region == s.region();
        switch (s.kind()) {
            case CAVE -> {
                // the floor must lie at least 12 blocks under the surface and inside the carved cave
                int hill = QuantumShape.groundEstimate(s.x(), s.z());
                // The +1 on y tests the block above the floor, where a player stands; x and z get
                // +0.5 to probe block centres.
                boolean ok = hill >= s.y() + 12
                        && TrailSites.inCave(s.x() + 0.5, s.y() + 1, s.z() + 0.5);
                return new Line(ok, at + ": ground over it " + hill + ", floor " + s.y() + ", in the cave " + ok);
            }
            case CITY -> {
                int deck = QuantumShape.groundEstimate(s.x(), s.z());
                boolean ok = rightRegion && deck == s.y();
                // sample two rings of 16 bearings: the deck must stay flat and in the city's region
                for (int i = 0; ok && i < 16; i++) {
                    double ang = 2 * Math.PI * i / 16;
                    for (int ring : new int[]{300, 1098}) {
                        // The casts truncate toward zero, so sample offsets round inward on both
                        // sides of the centre.
                        int cx = s.x() + (int) (Math.cos(ang) * ring), cz = s.z() + (int) (Math.sin(ang) * ring);
                        ok &= QuantumShape.groundEstimate(cx, cz) == s.y() && QuantumRegions.at(cx, cz) == s.region();
                    }
                }
                // The reported radius is rounded up from the outer sample ring of 1098 blocks.
                return new Line(ok, at + ": deck " + deck + " flat to r 1100, in " + region);
            }
            case PLACE -> {
                return checkPlace(s, at);
            }
            case INTERIOR -> {
                return checkInterior(s, at);
            }
            case SKY -> {
                int tallest = 0;
                for (int dx = -110; dx <= 110; dx += 10) {  // highest ground within a radius of 110
                    for (int dz = -110; dz <= 110; dz += 10) {
                        // A 10-block grid clipped to a circle of 110; tallest starts at 0, so
                        // ground below zero never raises it.
                        if (dx * dx + dz * dz <= 110 * 110) tallest = Math.max(tallest, QuantumShape.groundEstimate(s.x() + dx, s.z() + dz));
                    }
                }
                // The site must clear both the highest ground by over 60 blocks and an absolute
                // height of 250; with EPICENTER_Y 560 that allows ground up to 499.
                boolean ok = rightRegion && s.y() > tallest + 60 && s.y() > 250;
                return new Line(ok, at + ": highest ground under it " + tallest + ", landing in " + region);
            }
            default -> {
                int ground = QuantumShape.groundY(s.x(), s.z());
                int estimate = QuantumShape.groundEstimate(s.x(), s.z());
                // Tolerance applies to the generated ground exactly, but the estimate always gets
                // at least one block of slack, so tol 0 still allows the estimate to differ by
                // one.
                boolean ok = rightRegion && Math.abs(ground - s.y()) <= s.tol()
                        && Math.abs(estimate - s.y()) <= Math.max(1, s.tol());
                // the tavern's whole footprint must also be near flat
                String extra = "";
                if ("tavern".equals(s.id())) {
                    int[] flat = tavernFlatness();
                    // The tavern's footprint may span at most 8 blocks of ground height.
                    ok &= flat[1] - flat[0] <= 8;
                    extra = ", footprint ground " + flat[0] + ".." + flat[1];
                }
                return new Line(ok, at + ": ground " + ground + " (est " + estimate + "), deck " + s.y() + ", in " + region + extra);
            }
        }
    }

    /**
     * The Construct's entrance: both it and BeyondSite's centre must be found, the centre far from
     * Chronopolis and from every surface or cave stop, on dry land, inside the build height, and the
     * ground one block under the entrance at both points.
     */
    static Line checkPlace(Site s, String at) {
        int[] a = BeyondSite.centre();
        // Both points are probed at block centres; the centre array is {x, z}, not x, y, z.
        boolean found = BeyondSite.found(s.x() + 0.5, s.z() + 0.5) && BeyondSite.found(a[0] + 0.5, a[1] + 0.5);
        double fromChrono = QuantumLayout.chronoDist(a[0], a[1]);
        // Distance alone is not enough: the centre must also report as moved from Chronopolis.
        boolean apart = BeyondSite.moved() && fromChrono > 1398;
        double fromSearch = Double.MAX_VALUE;
        for (var o : all()) {
            if (o.kind() != Kind.SURFACE && o.kind() != Kind.CAVE) continue;
            // Only surface and cave stops count; interior rooms lie at the centre and would always
            // give zero.
            fromSearch = Math.min(fromSearch, Math.hypot(o.x() - a[0], o.z() - a[1]));
        }
        QuantumRegion col = QuantumRegions.at(a[0], a[1]);
        boolean dry = col != QuantumRegion.PROBABILITY_SEA;
        // Keeps two blocks of margin inside the realm's height, which runs from -192 to 256 (-192
        // + 448).
        boolean worldOk = s.y() > REALM_MIN_Y + 2 && s.y() < REALM_MIN_Y + REALM_HEIGHT - 2;
        int died = QuantumShape.groundEstimate(s.x(), s.z());
        int dieA = QuantumShape.groundEstimate(a[0], a[1]);
        // The entrance y must sit exactly one block above the estimated ground at both the
        // entrance and the centre.
        boolean level = died == s.y() - 1 && dieA == s.y() - 1;
        boolean ok = found && apart && fromSearch > 400 && dry && worldOk && level;
        return new Line(ok, at + ": centre " + a[0] + ", " + a[1] + " in " + col
                + ", ground " + died + "/" + dieA + ", found " + found
                + ", " + (int) fromChrono + " from Chronopolis, " + (int) fromSearch + " from the nearest quest stop"
                + (BeyondSite.moved() ? "" : " (STILL CHRONOPOLIS'S: BeyondSite not wired to the Construct)"));
    }

    /**
     * An interior site must lie in its own room, inside one of BeyondSite's protected boxes, within
     * the build height, and (outside the foundry) where BeyondSite is found.
     */
    static Line checkInterior(Site s, String at) {
        double bx = s.x() + 0.5, by = s.y(), bz = s.z() + 0.5;
        boolean room = switch (s.id()) {
            case "beyond_helmet" -> BeyondSite.inMain(bx, by, bz);
            case "beyond_pym_cell" -> BeyondSite.inPymCell(bx, by, bz);
            // Rooms checked against the foundry probe half a block higher than the lab test, so a
            // floor-level point lands inside the box's height.
            case "beyond_device" -> BeyondSite.inFoundry(bx, by + 0.5, bz) && !BeyondSite.inLab(bx, by, bz);
            case "foundry_maint" -> BeyondSite.inArena(bx, by + 0.5, bz);
            case "foundry_core" -> FoundrySite.inReactor(bx, by + 0.5, bz);
            case "foundry_override" -> BeyondSite.inFoundry(bx, by + 0.5, bz) && !BeyondSite.inLab(bx, by, bz);
            case "foundry_pym_terminal" -> BeyondSite.inArena(bx, by + 0.5, bz);
            case "foundry_landing" -> BeyondSite.inFoundry(bx, by + 0.5, bz) && !BeyondSite.inLab(bx, by, bz);
            case "foundry_chamber", "foundry_pod" -> BeyondSite.inArena(bx, by + 0.5, bz);
            // Every other id, including the lab door and hatch, must lie in the lab.
            default -> BeyondSite.inLab(bx, by, bz);
        };
        // boxes are {minX, minY, minZ, maxX, maxY, maxZ}
        boolean guarded = false;
        // Bounds are inclusive on both ends and tested on the block coordinates, not the centred
        // ones.
        for (int[] b : BeyondSite.protectedBoxes(250)) {
            guarded |= s.x() >= b[0] && s.x() <= b[3] && s.y() >= b[1] && s.y() <= b[4] && s.z() >= b[2]
                    && s.z() <= b[5];
        }
        boolean inWorld = s.y() > REALM_MIN_Y + 2 && s.y() < REALM_MIN_Y + REALM_HEIGHT - 2;
        // Foundry rooms are exempt from the found test.
        boolean ok = room && guarded && inWorld && (BeyondSite.found(bx, bz) || s.id().startsWith("foundry_"));
        return new Line(ok, at + ": in its room " + room + ", protected " + guarded + ", in the build height " + inWorld);
    }

    /** Lowest and highest ground under the tavern's footprint, sampled every 2 blocks. */
    static int[] tavernFlatness() {
        var plan = OutskirtsPlans.tavern(TAVERN_X, QuantumShape.groundEstimate(TAVERN_X, TAVERN_Z), TAVERN_Z, TAVERN_FACE);
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // Stepping by 2 can skip the last row or column when the width or depth is even; with an
        // empty plan lo and hi stay at MAX and MIN.
        for (int x = plan.x0; x < plan.x0 + plan.w; x += 2)
            for (int z = plan.z0; z < plan.z0 + plan.d; z += 2) {
                int g = QuantumShape.groundEstimate(x, z);
                lo = Math.min(lo, g);
                hi = Math.max(hi, g);
            }
        return new int[]{lo, hi};
    }

    // ---------------------------------------------------------------- the lands ----------------------------------------------------------------

    /**
     * Shape checks on the map: the infernal band along the outskirts axis, the Brink clear of
     * Hellmaw and the caldera, and the trail stops running outward in order.
     */
    static List<Line> checkLands() {
        var out = new ArrayList<Line>();
        // at least 85% of the axis samples must lie in the infernal depths
        int band = 0, samples = 0;
        // Samples run 3680 to 4440 in steps of 20, 39 in all, so 85% means at least 34.
        for (double s = 3680.0; s < 4460.0; s += 20) {
            double[] xz = QuantumOutskirts.at(s, 0);
            band += QuantumRegions.at(xz[0], xz[1]) == QuantumRegion.INFERNAL_DEPTHS ? 1 : 0;
            samples++;
        }
        // The label reports the position at 3620, ahead of the first sample.
        double[] inner = QuantumOutskirts.at(3620.0, 0);
        out.add(new Line(band >= samples * 0.85,
                "infernal_depths band from " + (int) inner[0] + ", " + (int) inner[1] + ": " + band + "/" + samples + " of the axis"));
        // walk outward from Hellmaw until the Brink starts
        var hellmaw = QuantumOutskirts.site("hellmaw");
        var caldera = QuantumOutskirts.site("caldera");
        double wo = QuantumOutskirts.outward(hellmaw.x(), hellmaw.z()), ws = QuantumOutskirts.side(hellmaw.x(), hellmaw.z());
        int clipAt = -1;
        // A Brink at distance 0 leaves clipAt 0, which fails just like never meeting it within
        // 1400 blocks.
        for (int d = 0; d <= 1400 && clipAt < 0; d += 10) {
            double[] xz = QuantumOutskirts.at(wo + d, ws);
            if (QuantumOutskirts.brink(xz[0], xz[1]) > 0.5) clipAt = d;
        }
        boolean clear = QuantumOutskirts.brink(hellmaw.x(), hellmaw.z()) == 0 && QuantumOutskirts.brink(caldera.x(), caldera.z()) == 0;
        out.add(new Line(clipAt > 0 && clear, "the Brink: " + clipAt + " blocks past Hellmaw's centre; Hellmaw and the caldera clear of it " + clear));
        // each trail stop must lie further along the road than the one before
        String[] trail = {"lanternrest", "glowmere", "facetspire", "cinderhook", "wreck_mouth"};
        // Starting from 0 requires the first stop's route position to be positive.
        double prev = 0;
        boolean ordered = true;
        for (var id : trail) {
            var s = site(id);
            double t = QuantumLayout.routeT(s.x(), s.z());
            ordered &= t > prev;
            prev = t;
        }
        out.add(new Line(ordered, "the trail runs outward in order, its last stop at road " + (int) prev));
        return out;
    }

}
