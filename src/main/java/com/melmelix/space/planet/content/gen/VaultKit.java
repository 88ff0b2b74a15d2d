package com.melmelix.space.planet.content.gen;

import com.melmelix.space.planet.gen.PlanetTerrain;

/** Shared building primitives for the vault plans. All coordinates are floor-relative
 *  and go through the {@link Plan.Builder}. */
final class VaultKit {
    final Plan.Builder b;
    final Poi p;
    final VaultPlans.Stone s;
    final int f;            // the vault floor y
    final int key;          // the glyph key
    final CMat lamp;

    /** The lamp block follows the body's theme. */
    VaultKit(Poi p, VaultPlans.Stone s, int minU, int maxU, int minY, int maxY, int minV, int maxV) {
        this.p = p; this.s = s; this.f = p.floor();
        this.key = VaultPlans.key(p);
        this.b = new Plan.Builder(p, minU, maxU, minY, maxY, minV, maxV);
        // Every theme not listed, including any added later, gets VERDANT_LIGHT.
        this.lamp = switch (p.theme()) {
            case VENUS -> CMat.SHROOMLIGHT; case MARS -> CMat.OCHRE_LIGHT;
            case EUROPA -> CMat.SEA_LANTERN; case CALLISTO -> CMat.COPPER_BULB;
            case TRITON -> CMat.SOUL_LANTERN; default -> CMat.VERDANT_LIGHT;
        };
    }

    // ───── primitives ─────

    /** Carves an air box h blocks high above floor yFloor. */
    void room(int u0, int u1, int yFloor, int h, int v0, int v1) {
        b.carve(u0, u1, yFloor + 1, yFloor + h, v0, v1);
    }

    /** A staircase along V descending one block per step: each step a carved bay h high over
     *  its tread. dir is the V step per stair. */
    void stairV(int u, int w, int yTop, int vStart, int dir, int steps, int h) {
        for (int i = 0; i < steps; i++) {
            // Each step drops one block in y and moves dir in v. The bay is carved from the
            // tread's y + 1 to y + h.
            b.carve(u - w, u + w, yTop - i + 1, yTop - i + h, vStart + i * dir, vStart + i * dir);
            b.fill(u - w, u + w, yTop - i, yTop - i, vStart + i * dir, vStart + i * dir,
                i % 2 == 0 ? s.floor2() : s.floor()); // alternating tread = visible risers
        }
    }

    /** The same staircase running along U. */
    void stairU(int v, int w, int yTop, int uStart, int dir, int steps, int h) {
        for (int i = 0; i < steps; i++) {
            b.carve(uStart + i * dir, uStart + i * dir, yTop - i + 1, yTop - i + h, v - w, v + w);
            b.fill(uStart + i * dir, uStart + i * dir, yTop - i, yTop - i, v - w, v + w,
                i % 2 == 0 ? s.floor2() : s.floor());
        }
    }

    /** A ladder from floor y0 up to y1 at (u,v), through a carved 1-wide column. */
    void ladder(int u, int y0, int y1, int v, CMat facing) {
        // The carve and the ladder both go from y0 + 1 to y1 inclusive, so the floor block at y0
        // stays in place; where the plan has none there yet, the kit's floor is laid, as the ground may be air.
        b.carve(u, u, y0 + 1, y1, v, v);
        if (b.get(u, y0, v) == null) b.set(u, y0, v, s.floor());
        for (int y = y0 + 1; y <= y1; y++) b.set(u, y, v, facing);
    }

    void pillar(int u, int y0, int y1, int v, CMat m) { b.fill(u, u, y0, y1, v, v, m); }

    /** A 2×2 pillar with banded cap and base. */
    void bigPillar(int u, int yFloor, int yTop, int v) {
        for (int y = yFloor; y <= yTop; y++) {
            CMat m = (y == yFloor || y == yTop) ? s.band() : s.pillar();
            b.fill(u, u + 1, y, y, v, v + 1, m);
        }
    }

    /** Fills the cells of a box that lie inside the plan with a fluid. */
    void flood(int u0, int u1, int y0, int y1, int v0, int v1, CMat fluid) {
        // Cells outside the plan box are skipped, so the box may overhang the plan bounds.
        for (int u = u0; u <= u1; u++) for (int y = y0; y <= y1; y++) for (int v = v0; v <= v1; v++)
            if (b.isInside(u, y, v)) b.set(u, y, v, fluid);
    }

    /** Two-tone floor laid at yFloor. */
    void floor(int u0, int u1, int yFloor, int v0, int v1) {
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++)
            b.set(u, yFloor, v, Math.floorMod(u + v, 3) == 0 ? s.floor2() : s.floor());
    }

    void lamp(int u, int y, int v) { b.set(u, y, v, lamp); }
    void glow(int u, int y, int v) { b.set(u, y, v, CMat.VERDANT_LIGHT); }

    /** Vault chest: a facing chest block + its loot-table mark. */
    void chest(int u, int y, int v, CMat facing, Plan.Loot loot) {
        b.set(u, y, v, facing); b.mark(Plan.Type.CHEST, u, y, v, loot.ordinal());
    }

    /** Sentry points of pack n, given as u,v pairs standing on floor yFloor. */
    void pack(int n, int yFloor, int... uv) {
        // The values are read in pairs. A trailing odd value is ignored, and an empty list marks
        // nothing.
        for (int i = 0; i + 1 < uv.length; i += 2) b.mark(Plan.Type.SENTRY, uv[i], yFloor + 1, uv[i + 1], n);
    }

    void champion(int n, int u, int yFloor, int v) { b.mark(Plan.Type.MINIBOSS, u, yFloor + 1, v, n); }

    /** Seal blocks filling a box, each marked with seal id n. */
    void seal(int n, int u0, int u1, int y0, int y1, int v0, int v1) {
        // min/max normalize the u and v ranges so reversed bounds still fill the box. The y range
        // is not normalized; if y0 > y1 nothing is placed.
        for (int u = Math.min(u0, u1); u <= Math.max(u0, u1); u++)
            for (int y = y0; y <= y1; y++)
                for (int v = Math.min(v0, v1); v <= Math.max(v0, v1); v++) {
                    b.set(u, y, v, s.seal()); b.mark(Plan.Type.SEAL, u, y, v, n);
                }
    }

    /** A raised lever pedestal: data = lever id. */
    void lever(int u, int y, int v, int id, CMat dir) {
        // The lever block sits at y, with a pillar block under it at y - 1.
        b.set(u, y - 1, v, s.pillar()); b.set(u, y, v, dir); b.mark(Plan.Type.LEVER, u, y, v, id);
    }

    /** Wall lore (data = lore document id). */
    void lore(int n, int u, int y, int v) { b.mark(Plan.Type.LORE, u, y, v, n); }

    /** A glyph niche: a carved column with a field beside it, lit when bit `bit` of the key is set. */
    void glyph(int bit, int u, int y, int v, int dir) {
        // Shift binds tighter than &, so this tests bit `bit` of key.
        boolean lit = (key >> bit & 1) != 0;
        b.carveCell(u, y - 1, v); b.carveCell(u, y, v); b.carveCell(u, y + 1, v);
        b.set(u + dir, y, v, lit ? CMat.VERDANT_LIGHT : s.glyphDark());
        b.set(u + dir, y - 1, v, s.band()); b.set(u + dir, y + 1, v, s.band());
        b.set(u, y - 2, v, s.pillar());
        // The mark data packs both values: bit*2 + lit. For example, bit 2 lit gives 5.
        b.mark(Plan.Type.GLYPH, u + dir, y, v, bit * 2 + (lit ? 1 : 0));
    }

    /** A cracked block in the theme's stone. */
    void cracked(int u, int y, int v) {
        var b2 = b;
        CMat c = switch (p.theme()) {
            case VENUS -> CMat.CRACKED_BLACKSTONE_BRICKS;
            case MARS -> CMat.CHISELED_RED_SANDSTONE;
            case EUROPA -> CMat.PRISMARINE;
            case TRITON -> CMat.CRACKED_DEEPSLATE_TILES;
            default -> CMat.CRACKED_STONE_BRICKS;
        };
        b2.set(u, y, v, c);
    }

    // ───── traps ─────

    /** A trigger field on a floor patch, with dart dispensers facing each other from uLeft and uRight. */
    void darts(int g, int u0, int u1, int y, int v0, int v1, int uLeft, int uRight, int vSrc0, int vSrc1) {
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            b.set(u, y, v, s.trap()); b.mark(Plan.Type.TRIGGER, u, y + 1, v, g);
        }
        for (int v = vSrc0; v <= vSrc1; v++) {
            b.set(uLeft, y + 2, v, CMat.DISPENSER_E);
            b.set(uRight, y + 2, v, CMat.DISPENSER_W);
            b.mark(Plan.Type.DART_SRC, uLeft, y + 2, v, g);
            b.mark(Plan.Type.DART_SRC, uRight, y + 2, v, g);
        }
    }

    /** A checkered floor of flame grates and trigger blocks. */
    void flames(int g, int u0, int u1, int y, int v0, int v1) {
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++)
            if (Math.floorMod(u + v, 2) == 0) {
                b.set(u, y, v, CMat.OXIDIZED_GRATE); b.mark(Plan.Type.FLAME, u, y + 1, v, g);
            } else {
                b.set(u, y, v, s.trap()); b.mark(Plan.Type.TRIGGER, u, y + 1, v, g);
            }
    }

    /** A collapsing floor over a pit `drop` deep with a floor of `below`. */
    void fall(int g, int u0, int u1, int y, int v0, int v1, int drop, CMat below) {
        // The air runs from one block above the pit floor up to just under the trap floor.
        b.carve(u0, u1, y - drop + 1, y - 1, v0, v1);
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            b.set(u, y, v, s.trap()); b.mark(Plan.Type.FALL, u, y, v, g);
            b.set(u, y - drop, v, below);
        }
        // a stair of base blocks along the v1 wall leads out of the pit
        for (int u = u0; u <= u1; u++) { int yy = y - drop + 1 + (u - u0); if (yy < y) b.set(u, yy, v1, s.base()); }
    }

    /** The lever hall: four levers on a dais before a sealed doorway under an arch. */
    void leverHall(int uC, int y, int vStart) {
        // The hall spans 15 cells from vStart to vStart + 14. The doorway sits one past its end.
        int vEnd = vStart + 14;
        room(uC - 7, uC + 7, y, 8, vStart, vEnd);
        b.carve(uC - 1, uC + 1, y + 1, y + 4, vEnd + 1, vEnd + 1); // the doorway
        int[] offs = {-3, -1, 1, 3};
        for (int i = 0; i < 4; i++) lever(uC + offs[i], y + 2, vStart + 8, i, CMat.LEVER_N);
        // the dais
        for (int u = -4; u <= 4; u++) b.set(uC + u, y, vStart + 7, s.band());
        // The seal covers the same 3×4 cells as the doorway carve above, so those cells become
        // seal blocks.
        seal(0, uC - 1, uC + 1, y + 1, y + 4, vEnd + 1, vEnd + 1); // seal 0 closes the doorway
        // the arch over the doorway: a light core, crying obsidian, a band ring
        for (int u = -6; u <= 6; u++)
            for (int y2 = y + 5; y2 <= y + 8; y2++) {
                // y is stretched by 1.6 around y + 6.5, which turns circular bands into a squat
                // arch. The core (t < 1.2) lands around y + 6..7. Cells matching none of the bands
                // get null and are left as they were.
                double t = Math.hypot(u, (y2 - y - 6.5) * 1.6);
                CMat mk = t < 1.2 ? CMat.VERDANT_LIGHT
                    : t < 2.6 ? CMat.CRYING_OBSIDIAN : (Math.abs(t - 4.4) < 0.7 ? s.band() : null);
                if (mk != null) b.set(uC + u, y2, vEnd + 1, mk);
            }
        for (int v = vStart + 2; v <= vEnd - 2; v += 3)
            for (int u : new int[]{-6, 6}) { b.set(uC + u, y, v, CMat.OXIDIZED_GRATE); b.mark(Plan.Type.FLAME, uC + u, y + 1, v, 3); }
        for (int v = vStart + 3; v <= vEnd; v += 5) { lamp(uC - 7, y + 4, v); lamp(uC + 7, y + 4, v); }
        chest(uC - 6, y + 1, vEnd, CMat.CHEST_E, Plan.Loot.VAULT_CACHE);
        lore(0, uC, y + 1, vStart + 2);
    }

    // ───── boss rooms ─────

    /** A domed arena: center (uC,vC), radius r, height h, floor yFloor, with six pillars and
     *  a glyph ring. spokeAngle rotates the pillar ring. */
    void arena(int uC, int vC, int yFloor, int r, int h) { arena(uC, vC, yFloor, r, h, Math.PI / 6); }

    void arena(int uC, int vC, int yFloor, int r, int h, double spokeAngle) {
        b.carveCylinder(uC, vC, r, yFloor + 1, yFloor + h);
        b.carveDome(uC, vC, r, 4.0, yFloor + h + 1);
        for (int k = 0; k < 6; k++) { // six pillars, evenly spaced
            double a = k * Math.PI / 3 + spokeAngle;
            // Pillars stand at radius r - 3.5, 60° apart and turned by spokeAngle. For r = 13 and
            // k = 0 at π/6 that is offset (8, 5). The 2×2 pillar extends +1 in u and v from that
            // cell.
            int u = uC + (int) Math.round((r - 3.5) * Math.cos(a)), v = vC + (int) Math.round((r - 3.5) * Math.sin(a));
            // Pillars rise two blocks above the cylinder top, into the dome.
            bigPillar(u, yFloor + 1, yFloor + h + 2, v);
            glow(u, yFloor + 6, v);
        }
        glyphRing(uC, vC, yFloor, 5.5);
        // the warden's plinth at the center
        b.fill(uC - 1, uC + 1, yFloor + 1, yFloor + 1, vC - 1, vC + 1, s.pillar());
        b.mark(Plan.Type.WARDEN, uC, yFloor + 2, vC, 0);
        b.mark(Plan.Type.ARENA, uC, yFloor + 1, vC, r);
    }

    void glyphRing(int uC, int vC, int yFloor, double r) {
        // The scan goes one past ceil(r) on each side. Cells within 0.5 of radius r get glyph
        // blocks, and every third one is lit.
        for (int u = -(int) Math.ceil(r) - 1; u <= (int) Math.ceil(r) + 1; u++)
            for (int v = -(int) Math.ceil(r) - 1; v <= (int) Math.ceil(r) + 1; v++) {
                double d = Math.hypot(u, v);
                if (Math.abs(d - r) < 0.5) b.set(uC + u, yFloor, vC + v,
                    Math.floorMod(u + v, 3) == 0 ? CMat.VERDANT_LIGHT : CMat.CRYING_OBSIDIAN);
            }
    }

    /** The reliquary: a room with the relic on a plinth, two hoard chests and pillars. */
    void reliquary(int uC, int yFloor, int vStart, int vEnd) {
        room(uC - 4, uC + 4, yFloor, 6, vStart, vEnd);
        // Integer midpoint: 142..151 gives 146.
        int v = (vStart + vEnd) / 2;
        b.fill(uC - 1, uC + 1, yFloor + 1, yFloor + 1, v - 1, v + 1, s.band()); // the plinth
        b.set(uC, yFloor + 2, v, CMat.LODESTONE); // the relic socket
        glow(uC, yFloor + 6, v);
        b.mark(Plan.Type.RELIC, uC, yFloor + 3, v, 0);
        for (int dx : new int[]{-3, 3}) {
            chest(uC + dx, yFloor + 1, vEnd, CMat.CHEST_N, Plan.Loot.VAULT_HOARD);
            // dx*4/3 truncates: ±3 gives ±4, which puts the pillars on the walls at uC ± 4.
            pillar(uC + dx * 4 / 3, yFloor + 1, yFloor + 5, vStart, s.pillar());
        }
        lamp(uC - 4, yFloor + 3, v); lamp(uC + 4, yFloor + 3, v);
    }

    /** Seal 1 across the reliquary doorway. */
    void relicSeal(int uC, int yFloor, int vStart) {
        seal(1, uC - 1, uC + 1, yFloor + 1, yFloor + 4, vStart, vStart);
    }

    // ───── terrain-relative exits ─────

    /** The surface top under a floor-relative cell, no lower than yMin. */
    int top(int u, int v, int yMin) {
        // Clamping to yMin keeps a shaft from ending below the room it starts in.
        return Math.max(yMin, PlanetTerrain.height(p.body().name(), Plan.wx(p, u, v), Plan.wz(p, u, v)));
    }

    /** A shaft from yBottom up to the surface at (eu, ev), topped by a small exit room.
     *  ladder == null builds a spiral stair instead of a straight ladder. */
    int wayUp(int eu, int ev, int yBottom, CMat ladder) {
        boolean spiral = ladder == null;
        // clear three blocks above the surface top
        int top = top(eu, ev, yBottom + 6);
        b.carve(eu - 1, eu + 1, top + 1, top + 3, ev - 1, ev + 1);
        if (spiral) Plans.spiral(b, eu, ev, yBottom, top + 1, s.floor2(), s.pillar(), CMat.VERDANT_LIGHT);
        else ladder(eu, yBottom, top + 1, ev, ladder);
        // the exit room: band rim, corner posts and a ceiling
        for (int du = -2; du <= 2; du++) for (int dv = -2; dv <= 2; dv++) {
            boolean edge = Math.abs(du) == 2 || Math.abs(dv) == 2;
            if (edge) {
                b.set(eu + du, top, ev + dv, s.band());
                if (Math.abs(du) == 2 && Math.abs(dv) == 2)
                    for (int y = top + 1; y <= top + 3; y++) b.set(eu + du, y, ev + dv, s.pillar());
            } else if (!spiral && (du != 0 || dv != 0)) b.set(eu + du, top, ev + dv, s.floor()); // the ladder room gets a floor; the spiral supplies its own
            b.set(eu + du, top + 4, ev + dv, edge ? s.band() : s.ceiling());
        }
        b.set(eu, top + 4, ev, CMat.VERDANT_LIGHT); // ceiling light
        return top;
    }

    /** The stair from the gate floor down to l1, lit every four steps. */
    void gateStair(int l1) {
        int steps = f - l1;
        // Step i is at z = i and carved four high, descending one block per step from f to l1.
        for (int i = 1; i <= steps; i++) b.carve(-1, 1, f - i + 1, f - i + 4, i, i);
        // Glow blocks sit two above each fourth tread, starting at step 3.
        for (int i = 3; i <= steps; i += 4) { glow(-2, f - i + 3, i); glow(2, f - i + 3, i); }
    }


    /** Walls in the carved space: floor, ceiling and walls banded every 14 blocks from
     *  throughStart; the entrance above the floor and any `open` cells stay clear. */
    void shell(int throughStart, Open open) {
        b.shell((u, y, v, face) -> {
            // Walls are skipped above the floor within |u| ≤ 3 and v ≤ 6, which is the gate mouth,
            // as are any `open` cells. Operator precedence groups the test as (y > f && v ≤ 6 &&
            // |u| ≤ 3) || open-check.
            if (y > f && v <= 6 && Math.abs(u) <= 3 || open != null && open.at(u, y, v)) return null;
            // Face 0 is treated as floor and face 1 as ceiling. Every other face is wall.
            if (face == 0) return Math.floorMod(u + v, 4) == 0 ? s.floor2() : s.floor();
            if (face == 1) return Math.floorMod(v, 6) == 0 ? s.band() : s.ceiling();
            // The courses repeat every 14 blocks from throughStart, matching the level spacing, so
            // every level has the same foundation and band heights.
            int layer = Math.floorMod(y - throughStart, 14);
            if (layer <= 1) return s.base(); // foundation courses
            if (layer == 5 || layer == 9) return s.band(); // band courses
            return Math.floorMod(v, 6) == 0 && Math.floorMod(u, 2) == 0
                || Math.floorMod(u, 7) == 0 && Math.floorMod(v, 2) == 0 ? s.pillar() : s.wall();
        });
    }

    interface Open { boolean at(int u, int y, int v); }

    Plan build() { return b.build(); }
}
