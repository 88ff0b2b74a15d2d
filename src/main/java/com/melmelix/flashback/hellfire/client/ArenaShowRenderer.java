package com.melmelix.flashback.hellfire.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.ArenaPlan;
import com.melmelix.flashback.hellfire.ArenaShowEntity;
import com.melmelix.flashback.hellfire.story.Bowl;
import com.melmelix.flashback.hellfire.story.FairPlan;
import com.melmelix.flashback.hellfire.story.ModernPlan;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The arena show: a sprite crowd on the venue's seats, searchlight beams from the
 * towers and camera flashes in the stands, all driven by the show's clock and mood.
 */
public class ArenaShowRenderer extends EntityRenderer<ArenaShowEntity> {

    private static final ResourceLocation CROWD = MelmeLixMod.id("textures/entity/hellfire/crowd.png");
    private static final float SW = 0.8f;     // sprite quad width
    private static final float SH = 1.6f;     // sprite quad height (when feet sit on the seat)

    // Seat table: [x, footY, z, normalX, normalZ], five floats per seat, selected per venue
    // and built deterministically from that venue's seat layout.
    private static float[] seats;
    private static int[] looks;   // per-seat hash → variant, phase and behaviour bits
    private static int count;
    private static final float[][] V_SEATS = new float[3][];   // per-venue cache
    private static final int[][] V_LOOKS = new int[3][];
    private static final int[] V_COUNT = new int[3];

    public ArenaShowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    /** Select the seat table for this venue - built once per venue, then cached. */
    static void useVenue(int v) {
        // Out-of-range venue ids clamp to 0..2, so the cache arrays are never indexed outside
        // their bounds.
        v = Math.max(0, Math.min(2, v));
        if (V_SEATS[v] == null) {
            if (v == 0) {
                // Seats are cleared first because buildSeats returns early on a non-null table.
                // Without this, venue 0 would reuse whichever venue's table was last selected.
                seats = null; buildSeats();
            } else {
                Bowl bowl = v == 1 ? FairPlan.BOWL : ModernPlan.BOWL;
                // The scratch arrays allow 40000 seats for the bowls. crowd returns how many it
                // filled, and only that prefix is read.
                float[] buf = new float[40000 * 5];
                int[] lookBuf = new int[40000];
                int n = v == 1
                        ? bowl.crowd(buf, lookBuf, 3, FairPlan::skipSeat)
                        : bowl.crowd(buf, lookBuf, 4, ModernPlan::skipSeat);
                seats = buf; looks = lookBuf; count = n;
            }
            // Each venue is built at most once. The table is stored here, so the later reads below
            // take it from the cache.
            V_SEATS[v] = seats; V_LOOKS[v] = looks; V_COUNT[v] = count;
        }
        // The shared statics always track the last venue passed in. crowd and flashes read them,
        // so useVenue must run before either.
        seats = V_SEATS[v]; looks = V_LOOKS[v]; count = V_COUNT[v];
    }

    static void buildSeats() {
        if (seats != null) return;
        int r = 56, rz = 118;
        float[] buf = new float[16384 * 5];
        int[] lk = new int[16384];
        int n = 0;
        for (int x = -r; x <= r; x++) {
            for (int z = -rz; z <= rz; z++) {
                // The buffer holds 16384 seats. Extra seated cells are dropped silently, so count
                // never exceeds lk.length.
                if (n >= lk.length) continue;
                if (!ArenaPlan.seated(x, z)) continue;
                int row = ArenaPlan.seatRow(x, z);
                double cx = x + 0.5, cz = z + 0.5;
                double nx, nz;
                if (Math.abs(cz) <= 62.0) {
                    // Cells with |cz| at most 62 are side stands, which face straight across in x.
                    // Beyond that the ends curve, and the normal points at the end-circle centre
                    // (0, ±62). For a cell at x=0 the side-stand normal is signum(0.5), so it is
                    // never zero.
                    nx = -Math.signum(cx);            // side stands: face the infield
                    nz = 0;
                } else {
                    // At the ends the normal is taken toward the nearer circle centre and
                    // normalized. Example: cell (10, 80) has centre (10.5, 80.5) and a raw normal
                    // of (-10.5, -18.5), about 21.3 long.
                    nx = -cx; nz = -(cz - Math.signum(cz) * 62.0); // curved ends
                    double len = Math.sqrt(nx * nx + nz * nz);
                    nx /= len; nz /= len;
                }
                buf[n * 5] = (float) (cx + nx * 0.22);      // pulled slightly toward the field
                // Foot height is one above the seat step, moved 64 down into entity-local height
                // and lowered by half a block. The beam targets use the same -64 shift.
                buf[n * 5 + 1] = ArenaPlan.stepY(row) + 1 - 64 - 0.5f;
                buf[n * 5 + 2] = (float) (cz + nz * 0.22);
                buf[n * 5 + 3] = (float) nx;
                buf[n * 5 + 4] = (float) nz;
                // This is a spatial hash of the seat cell. The low 4 bits pick the sprite variant,
                // bits 4-11 the phase, bit 12 a half-cycle offset, and bits 13-15 the behaviour
                // groups.
                int h = x * 73856093 ^ z * 19349663;
                h ^= h >>> 11;
                lk[n] = h;
                n++;
            }
        }
        seats = buf; looks = lk; count = n;
    }

    @Override
    public boolean shouldRender(ArenaShowEntity e, Frustum f, double x, double y, double z) {
        // The crowd draws beyond the entity's own box.
        return e.distanceToSqr(x, y, z) < (double) (300 * 300);
    }

    @Override
    public void render(ArenaShowEntity e, float entityYaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        // This must come first in each frame. Beams pick towers from e.venue() directly, while
        // crowd and flashes rely on the tables selected here.
        useVenue(e.venue());
        float clock = Mth.lerp(pt, e.clockO, e.clock);
        int mood = e.mood();
        // Partial ticks are included so mood-dependent effects such as the bigger early jumps
        // advance smoothly between ticks.
        float since = (e.tickCount - e.moodSince) + pt;   // ticks into the current mood
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vector3f look = mc.gameRenderer.getMainCamera().getLookVector();
        // Draw relative to the show's fixed origin rather than the entity's interpolated position.
        double ox = e.originX(), oy = e.originY(), oz = e.originZ();
        double rx = Mth.lerp(pt, e.xo, e.getX());
        double ry = Mth.lerp(pt, e.yo, e.getY());
        double rz = Mth.lerp(pt, e.zo, e.getZ());
        pose.pushPose();
        // The pose is shifted by origin minus interpolated position. From then on, everything is
        // drawn in origin-relative coordinates, and the seat tables are stored that way.
        pose.translate((float) (ox - rx), (float) (oy - ry), (float) (oz - rz));

        // The camera position is made origin-relative so it can be compared with the seat
        // coordinates.
        crowd(e, pose, buffers, clock, mood, since, cam.subtract(ox, oy, oz), look);
        LateGlow.energy(pose, buffers, RenderType.lightning(),
                (m, vc) -> { beams(m, vc, e, clock, mood); flashes(m, vc, clock, mood); });
        pose.popPose();
        super.render(e, entityYaw, pt, pose, buffers, light);
    }

    private void crowd(ArenaShowEntity e, PoseStack pose, MultiBufferSource buffers,
                       float clock, int mood, float since, Vec3 camRel, Vector3f look) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CROWD));
        Matrix4f m = pose.last().pose();
        PoseStack.Pose last = pose.last();
        int lit = LightTexture.pack(12, 6);   // fixed light level for the crowd
        int o = OverlayTexture.NO_OVERLAY;
        // In low-performance mode every second seat is drawn, which halves the crowd.
        int stride = LowPerf.on() ? 2 : 1;
        for (int i = 0; i < count; i += stride) {
            float x = seats[i * 5], y = seats[i * 5 + 1], z = seats[i * 5 + 2];
            double rx = x - camRel.x, ry = y - camRel.y, rz = z - camRel.z;
            // Seats more than 3 blocks behind the camera plane along the look vector are skipped.
            // The 3-block slack keeps sprites at the edge of view from popping.
            if (rx * look.x() + ry * look.y() + rz * look.z() < -3.0) continue;   // behind the camera

            int h = looks[i];
            int variant = h & 0xF;
            float phase = ((h >>> 4) & 0xFF) / 255f;
            float t = clock / 20f;
            // Sprite frame and vertical bob per mood.
            int frame;
            float bob;
            switch (mood) {
                case 1: {
                    boolean up = Mth.sin((t * 2.2f + ((h >>> 12) & 1) * 0.5f) * Mth.TWO_PI) > 0;
                    // About one seat in four (bits 13-14 both zero) holds frame 2 in mood 1 and
                    // frame 1 in mood 2. Everyone else alternates or holds the other frame.
                    frame = ((h >>> 13) & 3) == 0 ? 2 : (up ? 1 : 0);
                    bob = up ? 0.08f : 0f;
                    break;
                }
                case 2:
                    frame = ((h >>> 13) & 3) == 0 ? 1 : 2;
                    bob = 0f;
                    break;
                case 3: {   // higher jumps during the first 60 ticks of the mood
                    // In mood 3 only about one seat in eight holds frame 2.
                    frame = ((h >>> 13) & 7) == 0 ? 2 : 1;
                    float sway = Mth.sin((t * 3f + phase) * Mth.TWO_PI);
                    bob = Math.max(0, sway) * (since < 60 ? 0.35f : 0.2f);
                    break;
                }
                case 4: {
                    boolean flip = Mth.sin((t * 2.6f + phase) * Mth.TWO_PI) > 0;
                    frame = flip ? 1 : 2;
                    bob = flip ? 0.12f : 0f;
                    break;
                }
                default: {  // mostly still, with an occasional ripple
                    float wave = Mth.sin((t * 0.7f + phase * 7f) * Mth.TWO_PI);
                    // The sine exceeds 0.92 for only a small slice of each cycle, so seats flick
                    // to frame 2 briefly. The phase times 7 staggers them into a ripple.
                    frame = wave > 0.92f ? 2 : 0;
                    bob = 0f;
                    break;
                }
            }
            float nx = seats[i * 5 + 3], nz = seats[i * 5 + 4];
            // The normal rotated 90° in the horizontal plane gives the sprite's sideways axis.
            float sx = -nz * SW * 0.5f, sz = nx * SW * 0.5f;   // cross-facing half-width
            float y0 = y + bob, y1 = y0 + SH;
            // The atlas is 128 px wide with 8-px-wide variants, and 64 px tall with 16-px frames.
            // Variant 3, frame 2 spans u 24/128..32/128 and v 32/64..48/64.
            float u0 = variant * 8 / 128f, u1 = (variant * 8 + 8) / 128f;
            float v0 = frame * 16 / 64f, v1 = (frame * 16 + 16) / 64f;
            // Quad across the seat, facing along the seat's normal.
            vc.addVertex(m, x - sx, y0, z - sz).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(o).setLight(lit).setNormal(last, nx, 0, nz);
            vc.addVertex(m, x + sx, y0, z + sz).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(o).setLight(lit).setNormal(last, nx, 0, nz);
            vc.addVertex(m, x + sx, y1, z + sz).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(o).setLight(lit).setNormal(last, nx, 0, nz);
            vc.addVertex(m, x - sx, y1, z - sz).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(o).setLight(lit).setNormal(last, nx, 0, nz);
        }
    }

    // Searchlight tower heads per venue, in entity-local coordinates.
    private static final float[][] TOWERS = {
            {-62, -40}, {62, -40}, {-62, 40}, {62, 40}
    };
    private static final float[][] FAIR_TOWERS = {{-34, -26}, {34, -26}, {-34, 26}, {34, 26}};
    private static final float[][] MODERN_TOWERS = {{-16, -78}, {16, -42}, {-16, 30}, {16, 78}, {-16, -6}, {16, 6}};

    private static void beams(Matrix4f m, VertexConsumer vc, ArenaShowEntity e, float clock, int mood) {
        Vector3f tgt = e.target();
        int v = e.venue();
        float[][] towers = v == 1 ? FAIR_TOWERS : v == 2 ? MODERN_TOWERS : TOWERS;
        float headY = v == 1 ? 15f : v == 2 ? 35.5f : 48f;
        float spread = v == 2 ? 2.2f : 1f;   // the modern venue's beams sweep wider
        // The -64 matches the foot-height shift used for the seat table.
        float ty = tgt.y() - 64;   // target Y shifted into entity-local height
        for (int i = 0; i < towers.length; i++) {
            // The arena's tower heads are pulled in slightly.
            float k = v == 0 ? 0.94f : 1f;
            float hx = towers[i][0] * k, hz = towers[i][1] * k;
            float wob = Mth.sin(clock * 0.05f + i) * 0.8f;   // beams shiver
            // This is the key beam from each tower toward the target. Its far end moves by the
            // wobble, twice as much in x as in z.
            beam(m, vc, hx, headY, hz, tgt.x() + wob, ty, tgt.z() + wob * 0.5f, 2.6f, 0.20f, 1f, 0.96f, 0.86f);

            // Each searchlight sweeps with its own phase.
            float bx, bz;
            if (mood == 2) {       // spots held close around the target
                bx = tgt.x() + (i - 1.5f) * 1.2f;
                bz = tgt.z() + ((i % 2 == 0) ? 1f : -1f);
            } else {
                float sp = (mood == 3 || mood == 4) ? 2.2f : 1f;   // faster sweep in moods 3 and 4
                // The fair venue halves both sweep amplitudes. The modern venue widens x by the
                // spread and stretches z by 1.2.
                bx = Mth.sin(clock * 0.011f * sp + i * 1.7f) * 24f * spread * (v == 1 ? 0.5f : 1f);
                bz = Mth.cos(clock * 0.008f * sp + i * 2.3f) * 70f * (v == 1 ? 0.5f : 1.2f);
            }
            boolean warm = i % 2 == 0;
            beam(m, vc, hx, headY, hz, bx, 0f, bz, 3.4f, 0.13f,
                    warm ? 1f : 0.75f, warm ? 0.78f : 0.85f, warm ? 0.55f : 1f);
        }
    }

    /** A tapered six-sided beam that fades from alpha {@code a} at the head to zero at the end. */
    private static void beam(Matrix4f m, VertexConsumer vc,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float r1, float a, float cr, float cg, float cb) {
        Vector3f d = new Vector3f(x1 - x0, y1 - y0, z1 - z0);
        float len = d.length();
        // Beams shorter than one block are skipped. This also avoids dividing by a near-zero
        // length.
        if (len < 1f) return;
        d.div(len);
        // The helper up axis switches to x when the beam is nearly vertical, so the cross product
        // never collapses to zero.
        Vector3f up = Math.abs(d.y()) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f s = new Vector3f(d).cross(up).normalize();   // first axis across the beam
        Vector3f t = new Vector3f(d).cross(s).normalize();    // second axis across the beam
        int n = 6;                                   // cross-section - faceted, reads as a volume
        float r0 = 0.6f;
        for (int i = 0; i < n; i++) {
            // Each of the six facets is a quad. It runs from radius r0 at the head to r1 at the
            // far end, with alpha falling from a to 0.
            double a0 = i * Math.PI * 2.0 / n, a1 = (i + 1) * Math.PI * 2.0 / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            vc.addVertex(m, x0 + (s.x() * c0 + t.x() * s0) * r0, y0 + (s.y() * c0 + t.y() * s0) * r0, z0 + (s.z() * c0 + t.z() * s0) * r0).setColor(cr, cg, cb, a);
            vc.addVertex(m, x0 + (s.x() * c1 + t.x() * s1) * r0, y0 + (s.y() * c1 + t.y() * s1) * r0, z0 + (s.z() * c1 + t.z() * s1) * r0).setColor(cr, cg, cb, a);
            vc.addVertex(m, x1 + (s.x() * c1 + t.x() * s1) * r1, y1 + (s.y() * c1 + t.y() * s1) * r1, z1 + (s.z() * c1 + t.z() * s1) * r1).setColor(cr, cg, cb, 0f);
            vc.addVertex(m, x1 + (s.x() * c0 + t.x() * s0) * r1, y1 + (s.y() * c0 + t.y() * s0) * r1, z1 + (s.z() * c0 + t.z() * s0) * r1).setColor(cr, cg, cb, 0f);
        }
    }

    /** Camera flashes: deterministic seats that flare for a tick, the previous tick's fading out. */
    private static void flashes(Matrix4f m, VertexConsumer vc, float clock, int mood) {
        if (count == 0) return;
        // Flashes per tick for each mood.
        int per = mood == 1 ? 3 : mood == 2 ? 7 : mood == 3 ? 10 : mood == 4 ? 5 : 1;
        // Halving keeps at least one flash, so 1 stays 1 and 3 becomes 1.
        if (LowPerf.on()) per = Math.max(1, per / 2);
        int tick = (int) Math.floor(clock);
        float frac = clock - tick;
        for (int back = 0; back < 2; back++) {   // this tick and the dying flash of the last
            int k = tick - back;
            for (int j = 0; j < per; j++) {
                // The seat choice depends only on tick and slot. Tick k picks the same seats when
                // redrawn as the previous tick, so its flash fades instead of jumping.
                int h = k * 739982445 + j * 695872825;
                h ^= h >>> 15;
                h *= 1540483477;
                h ^= h >>> 13;
                // floorMod keeps the index in 0..count-1 even for negative hashes. The count==0
                // return above avoids a zero modulus.
                int i = Math.floorMod(h, count);
                // The previous tick's flashes fade linearly over the current tick. At frac 0.5
                // their alpha is 0.475.
                float alpha = back == 0 ? 0.95f : 0.95f * (1f - frac);
                // head height above the seat's foot position
                float x = seats[i * 5], y = seats[i * 5 + 1] + 1.36f, z = seats[i * 5 + 2];
                float nx = seats[i * 5 + 3], nz = seats[i * 5 + 4];
                float r = 0.35f;   // small square flare facing along the seat's normal
                float sx = -nz * r, sz = nx * r;
                float fx = x + nx * 0.3f, fz = z + nz * 0.3f;   // in front of the sprite
                vc.addVertex(m, fx - sx, y - r, fz - sz).setColor(1f, 1f, 1f, alpha);
                vc.addVertex(m, fx + sx, y - r, fz + sz).setColor(1f, 1f, 1f, alpha);
                vc.addVertex(m, fx + sx, y + r, fz + sz).setColor(1f, 1f, 1f, alpha);
                vc.addVertex(m, fx - sx, y + r, fz - sz).setColor(1f, 1f, 1f, alpha);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(ArenaShowEntity e) {
        return CROWD;
    }
}
