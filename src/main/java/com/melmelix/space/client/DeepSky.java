/*
 * Draws the far background of space and answers two position queries used by it. Each frame,
 * backdrop() lays a void cube and then every nearby galaxy's six-face sky over it, blended by
 * weight(). galaxies() then draws the other galaxies as tinted quads in their real direction,
 * nebulae() draws the fixed nebula catalogue as rotating tinted layers, and drift() adds hashed
 * nearby stars plus a gas shell and puffs when the viewer sits inside a cloud. All quads sit at a
 * radius of 55–60 around the origin of the passed matrix, so the scene reads as infinitely far.
 * Every draw path checks LowPerf.on() and drops motion or whole layers when it is set.
 */
package com.melmelix.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.space.galaxy.Galaxy;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The depth of space: a drawn sky box per galaxy over a void cube, the other
 * galaxies seen from outside, the nebula catalogue, and a drift of sparse
 * nearby stars and faint gas through the void.
 */
public final class DeepSky {
    private DeepSky() {}

    // ═══════════════════════════════════════════════════════════════════════
    //  Per-galaxy skies.
    // ═══════════════════════════════════════════════════════════════════════

    private static final String[] NAMES = {"px", "nx", "py", "ny", "pz", "nz"};
    /**
     * Indexed by Galaxy.ordinal(); each entry holds six textures whose index i matches NAMES[i]
     * and, in cube(), SpaceSkyRenderer.FACES[i], so those two orders must agree.
     */
    private static final ResourceLocation[][] SKIES = new ResourceLocation[Galaxy.values().length][];
    private static final ResourceLocation[] VOID = new ResourceLocation[6];
    private static final ResourceLocation[] NEB = new ResourceLocation[6];
    private static final ResourceLocation PUFF =
            MelmeLixMod.id("textures/environment/space/gas_puff.png");
    private static final ResourceLocation STAR =
            MelmeLixMod.id("textures/environment/space/star.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/environment/space/glow.png");
    private static final String DIR = "textures/environment/space/";
    private static final ResourceLocation FAR_SPIRAL = MelmeLixMod.id(DIR + "far_spiral_hd.png");
    private static final ResourceLocation FAR_IRREGULAR = MelmeLixMod.id(DIR + "far_irregular.png");
    private static final ResourceLocation FAR_SOMBRERO = MelmeLixMod.id(DIR + "far_sombrero.png");
    private static final ResourceLocation FAR_ETERNAL = MelmeLixMod.id(DIR + "far_eternal.png");

    /**
     * Sky box faces sit BOX out along each axis; impostors and projected stars use FAR_R and
     * similar radii just inside it.
     */
    private static final float BOX = 60f;
    private static final float FAR_R = 55f;

    static {
        // The switch expression names every Galaxy constant and has no default, so adding a
        // constant without a folder here fails to compile rather than leaving a null row in SKIES.
        for (Galaxy g : Galaxy.values()) {
            ResourceLocation[] f = new ResourceLocation[6];
            for (int i = 0; i < 6; i++) {
                String dir = switch (g) {
                    case MILKY_WAY -> "space/sky_";
                    case ANDROMEDA -> "space/sky_andromeda_";
                    case TRIANGULUM -> "space/sky_triangulum_";
                    case LARGE_MAGELLANIC -> "space/sky_lmc_";
                    case SOMBRERO -> "knowhere_sky/";
                    case REALM_ETERNAL -> "asgard_sky/";
                };
                f[i] = MelmeLixMod.id("textures/environment/" + dir + NAMES[i] + ".png");
            }
            SKIES[g.ordinal()] = f;
        }
        for (int i = 0; i < 6; i++) {
            VOID[i] = MelmeLixMod.id("textures/environment/space/sky_void_" + NAMES[i] + ".png");
            NEB[i] = MelmeLixMod.id("textures/environment/space/nebula_" + i + ".png");
        }
    }

    /** Width of the fade band: 1.5× the galaxy's limit, held between 60k
     *  and 160k blocks. */
    public static double fade(Galaxy g) {
        // Examples: limit 30,000 gives 45,000, raised to 60,000; limit 100,000 gives 150,000;
        // limit 200,000 gives 300,000, capped at 160,000.
        return Math.max(60_000, Math.min(160_000, g.limit * 1.5));
    }

    /** Where you are in one galaxy's sky: 1 = surrounded, 0 = gone.
     *  Height counts double, since the disk is thin. */
    public static float weight(Galaxy g, Vec3 viewer) {
        // Height is taken from y = 0, not from any galaxy field, so every galaxy disk is treated
        // as lying in the y = 0 plane.
        double dx = viewer.x - g.x, dz = viewer.z - g.z;
        double d = Math.sqrt(dx * dx + dz * dz + 4.0 * viewer.y * viewer.y);
        // Full weight holds out to 0.85 of the limit, then t runs 0 to 1 over the next 0.15 limit
        // plus the fade band. For limit 100,000: fade 150,000, so weight is 1 up to d = 85,000 and
        // 0 from d = 250,000.
        double t = (d - g.limit * 0.85) / (g.limit * 0.15 + fade(g));
        if (t <= 0) return 1f;
        if (t >= 1) return 0f;
        // Smoothstep on k = 1 − t, giving a curve with flat ends; at d = 167,500 in the example
        // above, t = 0.5 and the weight is 0.5.
        double k = 1.0 - t;
        return (float) (k * k * (3.0 - 2.0 * k));
    }

    /** Strongest belonging across all galaxies: is this player IN the sky? */
    public static float inGalaxy(Vec3 viewer) {
        float w = 0f;
        for (Galaxy g : Galaxy.values()) w = Math.max(w, weight(g, viewer));
        return w;
    }

    /** The void cube first, then each galaxy's drawn sky over it, weighted
     *  by where you are; weakest first so the strongest lands on top. */
    static void backdrop(org.joml.Matrix4f base, Vec3 viewer, double t,
                         float fade, float dayTurn) {
        // The void goes first at full fade so that skies drawn with partial alpha blend over it
        // instead of over nothing.
        cube(base, VOID, fade);
        Galaxy[] all = Galaxy.values();
        float[] w = new float[all.length];
        Integer[] order = new Integer[all.length];
        for (int i = 0; i < all.length; i++) { w[i] = weight(all[i], viewer); order[i] = i; }
        // Ascending sort by weight; indices are boxed so the comparator can look up w, and ties
        // keep enum order because the object sort is stable.
        Arrays.sort(order, (a, b) -> Float.compare(w[a], w[b]));
        boolean low = LowPerf.on();
        for (int i : order) {
            // Galaxies below this weight are skipped entirely, which also avoids six texture draws
            // per invisible sky.
            if (w[i] <= 0.004f) continue;
            org.joml.Matrix4f m = base;
            if (all[i] == Galaxy.SOMBRERO) {
                // t % 48000 times 0.0075 spans 0 to 360 degrees, so this sky turns once every
                // 48,000 units of t after an 18° tilt about Z; in low-performance mode it stays
                // still.
                float spin = low ? 0f : (float) (t % 48000 * 0.0075);
                m = new org.joml.Matrix4f(base)
                        .rotateZ((float) Math.toRadians(18))
                        .rotateY((float) Math.toRadians(spin));
            } else if (all[i] == Galaxy.REALM_ETERNAL) {
                // One full turn of the sky per day
                m = new org.joml.Matrix4f(base)
                        .rotateY((float) Math.toRadians(-90))
                        .rotateX((float) (dayTurn * Math.PI * 2.0));
            }
            // Alpha is the caller's fade scaled by this galaxy's weight, so a sky at weight 0.5
            // shows at half strength over whatever is already drawn.
            cube(m, SKIES[i], fade * w[i]);
        }
    }

    /**
     * Draws one textured square per face: the centre is BOX along the face's first FACES vector
     * and the corners reach BOX either way along the other two. Each face is a separate draw
     * because each binds its own texture, and all six share one alpha.
     */
    private static void cube(org.joml.Matrix4f m, ResourceLocation[] sky, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        for (int f = 0; f < 6; f++) {
            RenderSystem.setShaderTexture(0, sky[f]);
            BufferBuilder b = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            var n = SpaceSkyRenderer.FACES[f][0];
            var u = SpaceSkyRenderer.FACES[f][1];
            var v = SpaceSkyRenderer.FACES[f][2];
            float[][] st = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (float[] c : st) {
                // Maps texture corner (s, t) to a in [−1, 1] and bb in [1, −1], so t = 0 lands on
                // the +v edge; corner (0, 0) becomes position n − u + v.
                float a = 2 * c[0] - 1, bb = 1 - 2 * c[1];
                b.addVertex(m, BOX * (n[0] + a * u[0] + bb * v[0]),
                        BOX * (n[1] + a * u[1] + bb * v[1]),
                        BOX * (n[2] + a * u[2] + bb * v[2]))
                        .setUv(c[0], c[1])
                        .setColor(1f, 1f, 1f, alpha);
            }
            // Must follow the four vertices of a face; the builder is begun afresh for the next
            // face.
            com.melmelix.client.MeshDraw.draw(b);
        }
    }

    /** The neighbours: each galaxy as an oriented impostor in its true
     *  direction, shown only as you leave its own sky. */
    static void galaxies(org.joml.Matrix4f m, Vec3 viewer, float fade) {
        for (Galaxy g : Galaxy.values()) {
            float out = 1f - weight(g, viewer); // home sky takes it over near home
            if (out <= 0.01f) continue;
            // Galaxy centres are taken at y = 0, matching weight(), so ry is just the viewer's
            // height negated.
            double rx = g.x - viewer.x, ry = 0 - viewer.y, rz = g.z - viewer.z;
            double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Skipping d < 1 keeps the normalising division below from blowing up when the viewer
            // sits at a galaxy centre.
            if (d < 1) continue;
            // Apparent size from the true angle, clamped between 0.014 and 1.1
            Vector3f c = new Vector3f((float) (rx / d), (float) (ry / d), (float) (rz / d)).mul(FAR_R);
            // The ratio 1.5 × limit / d stands in for the angular radius. Example: limit 100,000
            // at d = 1,000,000 gives 0.15, so half = 8.25; very far galaxies never fall below 0.77
            // and close ones never exceed 60.5.
            float half = FAR_R * (float) Math.max(0.014,
                    Math.min(1.1, g.limit * 1.5 / d));
            // Random-ish orientation per galaxy (deterministic from ordinal)
            float tx = 0.35f + 0.9f * ((g.ordinal() * 0.618f) % 1f);
            float ty = g.ordinal() * 1.7f;
            Vector3f n = new Vector3f((float) Math.sin(tx) * (float) Math.cos(ty),
                    (float) Math.cos(tx), (float) Math.sin(tx) * (float) Math.sin(ty));
            // n is unit length from the spherical form; crossing with +Z gives an in-plane axis,
            // with +X as fallback when n nearly lines up with Z and the cross product vanishes.
            Vector3f u = new Vector3f(n).cross(0, 0, 1);
            if (u.lengthSquared() < 1e-4f) u.set(1, 0, 0);
            u.normalize().mul(half);
            Vector3f v = new Vector3f(n).cross(u).normalize().mul(half);
            float r = ((g.color >> 16) & 0xFF) / 255f;
            float gg = ((g.color >> 8) & 0xFF) / 255f;
            float bl = (g.color & 0xFF) / 255f;
            // Large disks are dimmed: the factor is 1.0 at half = 27.5 (0.55 + 0.45 × 33/33) and
            // falls to 0.55 at the cap half = 60.5, so it joins the unscaled branch without a
            // jump.
            float a = 0.95f * fade * out * (half > FAR_R * 0.5f
                    ? 0.55f + 0.45f * (FAR_R + 5.5f - half) / 33f : 1f);
            ResourceLocation tex = switch (g) {
                case LARGE_MAGELLANIC -> FAR_IRREGULAR;
                case SOMBRERO -> FAR_SOMBRERO;
                case REALM_ETERNAL -> FAR_ETERNAL;
                default -> FAR_SPIRAL;
            };
            // Disk and core are two draws because each binds a different texture.
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, tex);
            BufferBuilder b = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            quad(b, m, c, u, v, r, gg, bl, a);
            com.melmelix.client.MeshDraw.draw(b);
            // The core: a glow in the galaxy's core colour, under a third of the disk's size
            float cr = ((g.core >> 16) & 0xFF) / 255f;
            float cg = ((g.core >> 8) & 0xFF) / 255f;
            float cb = (g.core & 0xFF) / 255f;
            RenderSystem.setShaderTexture(0, GLOW);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            quad(b, m, c, new Vector3f(u).mul(0.30f), new Vector3f(v).mul(0.30f),
                    cr, cg, cb, 0.50f * fade * out);
            com.melmelix.client.MeshDraw.draw(b);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  The nebula catalogue.
    // ═══════════════════════════════════════════════════════════════════════

    /** A named cloud. With a {@code home}, x and z are relative to that
     *  galaxy and y is absolute altitude; {@code home} null places it in
     *  absolute coordinates. {@code veil} is its second hue. */
    public record Nebula(String id, Galaxy home, double x, double y,
                         double z, double radius, int shape, int colour, int veil) {
        /**
         * The home galaxy supplies only x and z; y stays absolute, so a homed cloud's height does
         * not follow any galaxy value.
         */
        public Vec3 at() {
            return home == null
                    ? new Vec3(x, y, z)
                    : new Vec3(home.x + x, y, home.z + z);
        }
    }

    /** A cloud at fraction {@code t} along the line between two galaxies, its
     *  centre pushed {@code side} blocks to one side of the line. */
    private static Nebula between(String id, Galaxy a, Galaxy b, double t,
                                  double side, double y, double radius,
                                  int shape, int colour, int veil) {
        // Needs the two galaxies at different x-z positions, since len divides both components.
        double dx = b.x - a.x, dz = b.z - a.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Rotating (dx, dz) by a quarter turn gives the sideways unit vector. Example: a at (0,
        // 0), b at (100, 0), t = 0.5, side = 10 gives dx = 100, px = 0, pz = 1, so the centre is
        // (50, 10).
        double px = -dz / len, pz = dx / len; // unit perpendicular
        return new Nebula(id, null,
                a.x + dx * t + px * side,
                y,
                a.z + dz * t + pz * side,
                radius, shape, colour, veil);
    }

    /**
     * Built once in static order; each gas() and nebulae() call walks the whole array and calls
     * at() per entry, and shape is used mod 6 to pick from NEB.
     */
    public static final Nebula[] NEBULAE = {
        // ── The Milky Way ────────────────────────────────────────────────
        new Nebula("orion_veil", Galaxy.MILKY_WAY, 96_000, 14_000, -88_000, 22_000, 0,
                0xE86AB0, 0x6A8CFF),
        new Nebula("carina_deep", Galaxy.MILKY_WAY, -118_000, -11_000, 52_000, 26_000, 4,
                0x8A6CF0, 0xFFB36A),
        new Nebula("helix", Galaxy.MILKY_WAY, 30_000, 20_000, 140_000, 14_000, 2,
                0x5AD0F0, 0xFF7A5A),

        // ── Andromeda ────────────────────────────────────────────────────
        new Nebula("alfrodul_wake", Galaxy.ANDROMEDA, -26_000, 6_000, 30_000, 12_000, 2,
                0xFFC27A, 0xFF6A8A),
        new Nebula("frost_reach", Galaxy.ANDROMEDA, 34_000, -7_000, -18_000, 10_000, 1,
                0x9ADCFF, 0xE0F4FF),

        // ── Triangulum ───────────────────────────────────────────────────
        new Nebula("forge_smoke", Galaxy.TRIANGULUM, 20_000, 5_000, 22_000, 11_000, 5,
                0xFF6A3A, 0xFFD27A),
        new Nebula("dwarven_lantern", Galaxy.TRIANGULUM, -27_000, -4_000, -12_000, 8_000, 1,
                0x6AE0FF, 0x7A8CFF),

        // ── LMC ──────────────────────────────────────────────────────────
        new Nebula("tarantula", Galaxy.LARGE_MAGELLANIC, -30_000, 8_000, 28_000, 16_000, 5,
                0xFF5A6A, 0xFFB45A),
        new Nebula("harrow_shroud", Galaxy.LARGE_MAGELLANIC, 38_000, -6_000, -24_000, 12_000, 4,
                0xB07AFF, 0xFF8AD0),

        // ── The Sombrero ─────────────────────────────────────────────────
        new Nebula("celestial_grave", Galaxy.SOMBRERO, 9_000, 3_000, -11_000, 9_000, 3,
                0x5AF0A8, 0xE8B45A),

        // ── The Realm Eternal ────────────────────────────────────────────
        new Nebula("yggdrasil_bough", Galaxy.REALM_ETERNAL, -11_000, 5_000, -9_500, 4_200, 4,
                0xFFD88A, 0xC8A0FF),

        // ── Between galaxies: placed in absolute coordinates ─────────────
        between("the_veil", Galaxy.MILKY_WAY, Galaxy.ANDROMEDA, 0.55, 22_000, 9_000, 48_000,
                0, 0x7A8CFF, 0xE87AD0),
        between("ember_drift", Galaxy.MILKY_WAY, Galaxy.LARGE_MAGELLANIC, 0.60, -18_000, -6_000, 36_000,
                5, 0xFF8A4A, 0xFFD27A),
        between("smugglers_fog", Galaxy.MILKY_WAY, Galaxy.SOMBRERO, 0.58, 26_000, 4_000, 44_000,
                3, 0x4AE0A0, 0x6AB4FF),
        between("anvil_cloud", Galaxy.ANDROMEDA, Galaxy.TRIANGULUM, 0.50, -30_000, 7_000, 30_000,
                1, 0x7AD8FF, 0xFFB06A),
        between("long_dark_i", Galaxy.ANDROMEDA, Galaxy.REALM_ETERNAL, 0.24, 40_000, 12_000, 60_000,
                4, 0x8A7AF0, 0x5AC8F0),
        between("long_dark_ii", Galaxy.ANDROMEDA, Galaxy.REALM_ETERNAL, 0.50, -52_000, -10_000, 70_000,
                0, 0xE06A9A, 0xFFC87A),
        between("gilded_approach", Galaxy.ANDROMEDA, Galaxy.REALM_ETERNAL, 0.78, 34_000, 8_000, 56_000,
                2, 0xFFD070, 0xFFF0C0),
        between("magellanic_bridge", Galaxy.LARGE_MAGELLANIC, Galaxy.SOMBRERO, 0.45, 30_000, -5_000, 46_000,
                3, 0xD06AF0, 0x6AF0C8),
    };

    /** Gas density at a point (0 outside every nebula). When
     *  {@code colourOut} is given, it receives the densest cloud's colour
     *  and veil as six channels. */
    public static float gas(Vec3 p, float[] colourOut) {
        // Stays 0 and leaves colourOut untouched when p is outside every cloud, so callers must
        // check the return before reading the colours.
        float best = 0;
        for (Nebula n : NEBULAE) {
            Vec3 c = n.at();
            // Distance as a fraction of radius; at d = 0.5 the smoothstep below gives 0.5, at the
            // centre 1.
            double d = Math.sqrt(p.distanceToSqr(c)) / n.radius;
            if (d >= 1) continue;
            float k = (float) (1 - d);
            k = k * k * (3 - 2 * k);
            // Only a strictly greater density replaces the colour, so with overlapping equal
            // densities the earlier catalogue entry wins; colourOut needs at least six slots.
            if (k > best) {
                best = k;
                if (colourOut != null) {
                    colourOut[0] = ((n.colour >> 16) & 0xFF) / 255f;
                    colourOut[1] = ((n.colour >> 8) & 0xFF) / 255f;
                    colourOut[2] = (n.colour & 0xFF) / 255f;
                    colourOut[3] = ((n.veil >> 16) & 0xFF) / 255f;
                    colourOut[4] = ((n.veil >> 8) & 0xFF) / 255f;
                    colourOut[5] = (n.veil & 0xFF) / 255f;
                }
            }
        }
        return best;
    }

    /** Draw the catalogue as camera-facing impostors: each cloud's shape
     *  texture, tinted in its own colours and sized by its angular extent. */
    static void nebulae(org.joml.Matrix4f m, Vector3f left, Vector3f up,
                        Vec3 viewer, double t, float fade) {
        boolean low = LowPerf.on();
        // t is wrapped before conversion so the float rotation input keeps its precision as t
        // grows.
        float tt = (float) (t % 2_400_000.0);
        for (Nebula n : NEBULAE) {
            Vec3 c = n.at();
            double rx = c.x - viewer.x, ry = c.y - viewer.y, rz = c.z - viewer.z;
            double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Radius over distance stands in for angular size. Example: radius 22,000 at d =
            // 1,000,000 gives 0.022, alpha factor (0.022 − 0.004)/0.02 = 0.9.
            double ang = n.radius / Math.max(1, d);
            if (ang < 0.004) continue; // too small to see
            float alpha = fade * (float) Math.min(1, (ang - 0.004) / 0.02);
            // Fade out through the interior as you close in
            if (d < n.radius * 1.6) alpha *= Math.min(1f, (float) Math.max(0, (d / n.radius - 0.55) / 1.05));
            // Inside the interior fade the factor is 1 at d = 1.6 × radius and 0 at or below 0.55
            // × radius, so this skip also keeps d away from zero before the FAR_R / d division.
            if (alpha <= 0.004f) continue;
            // Projects the cloud centre onto a shell of radius FAR_R around the viewer, keeping
            // its direction.
            float k = (float) (FAR_R / d);
            Vector3f at = new Vector3f((float) (rx * k), (float) (ry * k), (float) (rz * k));
            // Drawn 1.25 times the angular size, capped at 1.6, so a near cloud's half-width never
            // exceeds 88.
            float half = FAR_R * (float) Math.min(1.6, ang * 1.25);
            float r = ((n.colour >> 16) & 0xFF) / 255f;
            float g = ((n.colour >> 8) & 0xFF) / 255f;
            float bl = (n.colour & 0xFF) / 255f;
            float vr = ((n.veil >> 16) & 0xFF) / 255f;
            float vg = ((n.veil >> 8) & 0xFF) / 255f;
            float vb = (n.veil & 0xFF) / 255f;
            // A fixed angle per shape keeps clouds of different shapes from lining up; the slow
            // drift term is dropped in low-performance mode.
            float turn = n.shape * 1.3f + (low ? 0f : tt * 0.000012f);
            // The base layer uses the main colour; the second layer uses the texture three slots
            // on, 0.72 the size, turning the other way 1.7 times as fast, in the veil colour.
            layer(m, NEB[n.shape % 6], at, left, up, half, turn,
                    r, g, bl, 0.85f * alpha);
            if (!low) {
                layer(m, NEB[(n.shape + 3) % 6], at, left, up, half * 0.72f,
                        -turn * 1.7f + 2.1f, vr, vg, vb, 0.55f * alpha);
            }
            // The core: one soft glow in the blended colour, drawn in every tier.
            layer(m, GLOW, at, left, up, half * 0.9f, 0,
                    (r + vr) * 0.5f, (g + vg) * 0.5f, (bl + vb) * 0.5f,
                    0.16f * alpha);
        }
    }

    /**
     * Rotates the camera's left and up axes by rot inside the view plane, so the quad always faces
     * the camera while its texture spins, then issues one draw for it.
     */
    private static void layer(org.joml.Matrix4f m, ResourceLocation tex, Vector3f c,
                              Vector3f left, Vector3f up, float half, float rot,
                              float r, float g, float b, float a) {
        float cs = (float) Math.cos(rot), sn = (float) Math.sin(rot);
        Vector3f u = new Vector3f(left).mul(cs).add(new Vector3f(up).mul(sn)).mul(half);
        Vector3f v = new Vector3f(up).mul(cs).sub(new Vector3f(left).mul(sn)).mul(half);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        quad(bb, m, c, u, v, r, g, b, a);
        com.melmelix.client.MeshDraw.draw(bb);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  The drift: sparse nearby stars and faint gas through the void,
    //  placed by hashing grid cells.
    // ═══════════════════════════════════════════════════════════════════════

    private static final double STAR_CELL = 5_000;
    /**
     * Puff cells are much smaller than star cells, so gas detail appears close to the viewer.
     */
    private static final double GAS_CELL = 1_100;

    /**
     * Deterministic 64-bit hash of a cell and a salt: the same cell always gives the same stars
     * and puffs, so they stay fixed across frames while the viewer moves.
     */
    private static long mix(long a, long b, long c, long salt) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL
                ^ c * 1609587929392839161L ^ salt;
        h ^= h >>> 31; h *= 9202493588570546565L; h ^= h >>> 27;
        h *= -9089707755183418291L;
        return h ^ (h >>> 33);
    }

    /**
     * Takes 16 bits at the shift and scales them to [0, 1]; shifts 0, 16, 32 and 48 give four
     * separate values from one hash.
     */
    private static float unit(long h, int shift) {
        return ((h >>> shift) & 0xFFFFL) / 65535f;
    }

    /** Far stars and gas through open space. {@code still} hides the drift
     *  as it nears 1; stars thin out away from the galaxies, and the gas
     *  shows only inside a nebula. */
    static void drift(org.joml.Matrix4f m, Vector3f left, Vector3f up,
                      Vec3 viewer, float fade, float still) {
        boolean low = LowPerf.on();
        float dense = inGalaxy(viewer);
        // still near 1 hides everything here; with show at or below 0.01 nothing is drawn.
        float show = fade * (1f - still);
        if (show <= 0.01f) return;
        // Far stars, a few per cell
        int reach = low ? 1 : 2;
        long cx = (long) Math.floor(viewer.x / STAR_CELL);
        long cy = (long) Math.floor(viewer.y / STAR_CELL);
        long cz = (long) Math.floor(viewer.z / STAR_CELL);
        // Cutting at 2.5 cells (12,500 blocks) for reach 2 trims the cube's corners to a sphere so
        // the star field has no visible box edges.
        double max = STAR_CELL * (reach + 0.5);
        int per = low ? 2 : 4;
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, STAR);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // All stars go into one builder and a single draw, since they share the STAR texture.
        for (long ix = cx - reach; ix <= cx + reach; ix++)
            for (long iy = cy - reach; iy <= cy + reach; iy++)
                for (long iz = cz - reach; iz <= cz + reach; iz++)
                    for (int s = 0; s < per; s++) {
                        long h = mix(ix, iy, iz, 0x51A7 + s);
                        // Keeps a try when its top 16 bits fall under 0.25 + 0.75 × dense: about a
                        // quarter survive in open space and all of them deep inside a galaxy.
                        if (unit(h, 48) > 0.25f + 0.75f * dense) continue; // sparse outside
                        double px = (ix + unit(h, 0)) * STAR_CELL - viewer.x;
                        double py = (iy + unit(h, 16)) * STAR_CELL - viewer.y;
                        double pz = (iz + unit(h, 32)) * STAR_CELL - viewer.z;
                        double d = Math.sqrt(px * px + py * py + pz * pz);
                        // Stars nearer than 40 are skipped, and the 57 / d factor below projects
                        // the rest onto a shell of radius 57 along their true direction.
                        if (d > max || d < 40.0) continue;
                        float k = (float) (57.0 / d);
                        // A second salt gives colour and brightness bits independent of the
                        // position bits above.
                        h = mix(ix, iy, iz, 0x77 + s);
                        // 40% carry a tint, warm or blue; the rest are near white
                        float tone = unit(h, 0);
                        // Base brightness 0.35–1, faded over the outer 35% of max and below 400
                        // blocks. Example with max 12,500 at d = 10,000: 2,500 / 4,375 ≈ 0.57.
                        float a = show * (0.35f + 0.65f * unit(h, 16))
                                * (float) Math.min(1.0, (max - d) / (max * 0.35))
                                * (float) Math.min(1.0, d / 400.0);
                        // 0.07 + 55 / d: d = 1,000 gives 0.125, and anything nearer than about 128
                        // hits the 0.5 cap.
                        float size = (float) Math.min(0.5, 0.07 + FAR_R / d);
                        SpaceSkyRenderer.sprite(b, m, (float) px * k, (float) py * k, (float) pz * k,
                                left, up, size, size,
                                tone < 0.20f ? 1f : tone > 0.80f ? 0.72f : 0.95f,
                                tone < 0.20f ? 0.84f : tone > 0.80f ? 0.85f : 0.95f,
                                tone < 0.20f ? 0.66f : 1f,
                                a);
                    }
        com.melmelix.client.MeshDraw.draw(b);
        // Faint gas around you while inside a nebula
        float[] col = new float[6];
        // col is only filled when gas > 0, and the early return below means its zeroed start is
        // never drawn.
        float gas = gas(viewer, col);
        if (gas <= 0.01f) return;
        RenderSystem.setShaderTexture(0, GLOW);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // A shell of six faint quads 52 out on each face axis, each spanning 90 either way so
        // neighbouring faces overlap and close the corners.
        float ga = 0.20f * gas * show;
        for (int f = 0; f < 6; f++) {
            var n = SpaceSkyRenderer.FACES[f][0];
            var u = SpaceSkyRenderer.FACES[f][1];
            var v = SpaceSkyRenderer.FACES[f][2];
            Vector3f c = new Vector3f(n[0], n[1], n[2]).mul(52f);
            // Even faces take the cloud's colour and odd faces its veil, so the two hues alternate
            // around the viewer.
            quad(b, m, c, new Vector3f(u[0], u[1], u[2]).mul(90f),
                    new Vector3f(v[0], v[1], v[2]).mul(90f),
                    (f & 1) == 0 ? col[0] : col[3], (f & 1) == 0 ? col[1] : col[4],
                    (f & 1) == 0 ? col[2] : col[5], ga);
        }
        com.melmelix.client.MeshDraw.draw(b);
        // Low-performance mode stops after the shell and draws no puffs.
        if (low) return;
        // Motes: big soft puffs on a finer grid, in the nebula's two colours,
        // denser deeper in the cloud.
        long gx = (long) Math.floor(viewer.x / GAS_CELL);
        long gy = (long) Math.floor(viewer.y / GAS_CELL);
        long gz = (long) Math.floor(viewer.z / GAS_CELL);
        // 125 cells of 1,100 scanned, trimmed to a 2,750 sphere; the keep rate rises from 0.25 at
        // the cloud edge to 0.85 at its centre.
        double gmax = GAS_CELL * 2.5;
        RenderSystem.setShaderTexture(0, PUFF);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (long ix = gx - 2; ix <= gx + 2; ix++)
            for (long iy = gy - 2; iy <= gy + 2; iy++)
                for (long iz = gz - 2; iz <= gz + 2; iz++) {
                    long h = mix(ix, iy, iz, 0x6A5);
                    if (unit(h, 48) > 0.25f + 0.60f * gas) continue;
                    double px = (ix + unit(h, 0)) * GAS_CELL - viewer.x;
                    double py = (iy + unit(h, 16)) * GAS_CELL - viewer.y;
                    double pz = (iz + unit(h, 32)) * GAS_CELL - viewer.z;
                    double d = Math.sqrt(px * px + py * py + pz * pz);
                    // Puffs nearer than 120 are skipped so none fills the screen; alpha fades over
                    // the outer 40% and over 400 blocks past that minimum.
                    if (d > gmax || d < 120.0) continue;
                    h = mix(ix, iy, iz, 0x99);
                    float k = (float) (FAR_R / d);
                    // big and soft: these are clouds, not sprites
                    float size = (float) Math.min(34.0, (260.0 + 420.0 * unit(h, 0)) / d * 55.0);
                    // Size (260 to 680) / d × 55, capped at 34; example u = 0.5 at d = 1,000 gives
                    // 490 / 1,000 × 55 ≈ 27.
                    float a = show * gas * 0.22f
                            * (float) Math.min(1.0, (gmax - d) / (gmax * 0.4))
                            * (float) Math.min(1.0, (d - 120.0) / 400.0);
                    // About 45% of puffs take the veil colour; height is 0.6 to 1.1 times width.
                    boolean veil = unit(h, 16) > 0.55f;
                    SpaceSkyRenderer.sprite(b, m, (float) px * k, (float) py * k, (float) pz * k,
                            left, up, size, size * (0.6f + 0.5f * unit(h, 32)),
                            veil ? col[3] : col[0], veil ? col[4] : col[1],
                            veil ? col[5] : col[2], a);
                }
        com.melmelix.client.MeshDraw.draw(b);
    }

    /**
     * Writes four corners c ± u ± v, going −u−v, +u−v, +u+v, −u+v, with texture v flipped so the
     * +v edge gets v = 0; callers pass half-extents, not full widths.
     */
    private static void quad(BufferBuilder b, org.joml.Matrix4f m, Vector3f c,
                             Vector3f u, Vector3f v, float r, float g, float bl, float a) {
        b.addVertex(m, c.x - u.x - v.x, c.y - u.y - v.y, c.z - u.z - v.z)
                .setUv(0, 1).setColor(r, g, bl, a);
        b.addVertex(m, c.x + u.x - v.x, c.y + u.y - v.y, c.z + u.z - v.z)
                .setUv(1, 1).setColor(r, g, bl, a);
        b.addVertex(m, c.x + u.x + v.x, c.y + u.y + v.y, c.z + u.z + v.z)
                .setUv(1, 0).setColor(r, g, bl, a);
        b.addVertex(m, c.x - u.x + v.x, c.y - u.y + v.y, c.z - u.z + v.z)
                .setUv(0, 0).setColor(r, g, bl, a);
    }
}
