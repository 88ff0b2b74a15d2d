package com.melmelix.ability.stone.reality.client;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The fragments, alive. Each freed piece gets enough physics of its own to
 * behave like rock: it is simulated in world space, against the blocks around
 * it, the living things near it and the other fragments.
 *
 * <p>Two bodies, one set of pieces:
 * <ul>
 *   <li>floating forms loosen, hang on a spring, and come home.</li>
 *   <li>everything else falls: gravity, drag, collision with the blocks
 *       around her and with the other fragments, bounce, friction, and for
 *       spinning forms a tumble taken from how each piece actually moves.</li>
 * </ul>
 */
final class UnravelPhysics {

    /** Ticks the fold home takes. */
    static final int FLY = 16;

    /** Ticks a freed piece takes to fade fully in. */
    private static final float RAMP = 4.0F;

    /** Per-tick pull downward. */
    private static final double GRAVITY = 0.04;

    /** Per-tick air drag. */
    private static final double AIR = 0.98;

    /** Velocity a grounded piece keeps horizontally as a fraction per tick. */
    private static final double GROUND_FRICTION = 0.72;

    /** Fraction of a fast fall kept when bouncing off the ground. */
    private static final double BOUNCE = 0.35;

    /** Damping while she holds them: they drift and hang instead of swimming. */
    private static final double FLOAT_DRAG = 0.9;

    /** Pull back to the drawn shape, or they never settle. */
    private static final double SPRING = 0.012;

    /** How far a held piece may roam from its rest place. */
    private static final double FLOAT_MAX = 3.0;

    /** Hitboxes against the world and each other shrink a little from the drawn size. */
    private static final float SHRINK = 0.85F;

    private final boolean floating;
    /** Tumble with the motion, or sit drawn level. */
    private final boolean spins;

    private final int n;
    /** Where each piece belongs on her, and its size; the spring target in a float. */
    private final float[][] rest;

    /** Her body, frozen the moment the move is cast. */
    private final double ox, oy, oz;

    // Piece positions in world space.
    private final double[] x, y, z;
    private final double[] px, py, pz; // last tick
    private final double[] vx, vy, vz;

    /** Out of her and answering to physics. */
    private final boolean[] free;
    private final boolean[] ground;
    /** World-time each piece let go, for the emerging ramp. */
    private final float[] freedAt;
    /** Ticks a grounded piece has moved slower than 0.02 a tick — a piece at rest. */
    private final int[] still;
    /** Current orientation. Empty when this body does not turn. */
    private final org.joml.Quaternionf[] rot;
    private final org.joml.Quaternionf[] prevRot;
    /** Spin, radians a tick, per axis. */
    private final float[] wx, wy, wz;
    /** Her centre from above, so freed pieces know which way is out. */
    private final float centreX, centreZ;

    private long end;
    private boolean back;
    private int ticks;

    // Set by frame(), read by load().
    private float fTime, fPartial;
    private double fx, fy, fz;

    // The answer to load(), one piece at a time.
    float lx, ly, lz, w;
    final org.joml.Quaternionf lrot = new org.joml.Quaternionf();

    private UnravelPhysics(int form, float[][] rest, net.minecraft.world.entity.Entity e, long end) {
        this.floating = form == 2 || form == 3;
        this.spins = form == 1;
        this.rest = rest;
        this.n = rest.length;
        this.ox = e.getX();
        this.oy = e.getY();
        this.oz = e.getZ();
        this.end = end;
        this.x = new double[n];
        this.y = new double[n];
        this.z = new double[n];
        this.px = new double[n];
        this.py = new double[n];
        this.pz = new double[n];
        this.vx = new double[n];
        this.vy = new double[n];
        this.vz = new double[n];
        this.free = new boolean[n];
        this.ground = new boolean[n];
        this.freedAt = new float[n];
        this.still = new int[n];
        this.rot = new org.joml.Quaternionf[spins ? n : 0];
        this.prevRot = new org.joml.Quaternionf[spins ? n : 0];
        for (int i = 0; i < rot.length; i++) {
            rot[i] = new org.joml.Quaternionf();
            prevRot[i] = new org.joml.Quaternionf();
        }
        this.wx = new float[n];
        this.wy = new float[n];
        this.wz = new float[n];

        float sx = 0, sz = 0;
        for (float[] r : rest) {
            sx += r[0];
            sz += r[2];
        }
        this.centreX = n == 0 ? 0 : sx / n;
        this.centreZ = n == 0 ? 0 : sz / n;
    }

    static UnravelPhysics create(int form, UnravelModel m, int id, net.minecraft.world.entity.Entity e, long end) {
        return new UnravelPhysics(form, UnravelDraw.pieces(form, m, id), e, end);
    }

    /** 0 until the fold home starts, rising to 1 over FLY ticks that end 10 ticks before the end. */
    private float back(float time) {
        // Starts FLY + 10 ticks before end and reaches 1 exactly 10 ticks before it; with end =
        // 100 it is 0 up to tick 74, 0.5 at 82 and 1 from 90 on.
        return net.minecraft.util.Mth.clamp((time - (end - 10L - FLY)) / (float) FLY, 0.0F, 1.0F);
    }

    /**
     * Smoothstep: 0 and 1 stay fixed, 0.5 maps to 0.5, and the slope is zero at both ends, so the
     * fade starts and finishes gently.
     */
    private static float ease(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    void tick(Level level, net.minecraft.world.entity.Entity self, float time, float k, long end) {
        this.end = end;
        for (int i = 0; i < n; i++) {
            // Last-tick positions are copied before the early return below, so during the fold
            // home px equals x and load() interpolates a piece that no longer moves.
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
        }
        for (int i = 0; i < rot.length; i++) {
            prevRot[i].set(rot[i]);
        }
        // Once the fold home starts, the simulation freezes; load() alone animates the pieces home
        // from where they stopped.
        if (back(time) > 0) {
            back = true;
            return;
        }
        back = false;
        ticks++;

        for (int i = 0; i < n; i++) {
            // A piece is freed once UnravelDraw.local with its sixth rest value reaches 1. It is
            // freed once only, because free is never reset here except when it falls out of range.
            if (!free[i] && UnravelDraw.local(k, rest[i][5]) >= 1.0F) {
                let(i, time);
            }
        }

        // Only living, non-spectator entities inside the area covering her and every free piece,
        // grown by 1.5, can kick pieces this tick.
        java.util.List<net.minecraft.world.entity.Entity> near = level.getEntities(self,
            bounds().inflate(1.5),
            o -> o instanceof net.minecraft.world.entity.LivingEntity && o.isAlive() && !o.isSpectator());

        if (floating) {
            floatStep(level, near);
        } else {
            fallStep(level, near);
        }
    }

    /**
     * Frees piece {@code i} at its rest place and, when falling, throws it
     * outward from her centre.
     */
    private void let(int i, float time) {
        free[i] = true;
        freedAt[i] = time;
        float[] r = rest[i];
        // Setting the previous position too keeps the first interpolated frame from streaking in
        // from wherever the piece sat before.
        x[i] = px[i] = ox + r[0];
        y[i] = py[i] = oy + r[1];
        z[i] = pz[i] = oz + r[2];
        if (floating) return;
        double dx = r[0] - centreX;
        double dz = r[2] - centreZ;
        // Horizontal distance only, so the throw is outward from her centre seen from above; a
        // piece right on the centre (under 0.001) keeps a zero direction and moves only by its
        // jitter.
        double l = Math.sqrt(dx * dx + dz * dz);
        // Straight out from her, plus a violence of its own: hashed by index,
        // because identical pieces given identical orders would be the one
        // thing this move is not allowed to look like.
        double jx = Mth.sin(i * 12.9898F) * 0.5;
        double jz = Mth.cos(i * 78.233F) * 0.5;
        if (l > 0.001) {
            dx /= l;
            dz /= l;
        }
        // Outward 0.05 plus up to 0.02 of jitter sideways; vy lands between 0.02 and 0.05, so
        // every piece first hops a little.
        vx[i] = dx * 0.05 + jx * 0.04;
        vz[i] = dz * 0.05 + jz * 0.04;
        vy[i] = 0.02 + 0.03 * (0.5 + 0.5 * Mth.sin(i * 3.7F));
        if (spins) {
            // Spin about the axis across the sideways throw.
            wx[i] = (float) jz * 0.2F;
            wz[i] = (float) -jx * 0.2F;
        }
    }

    /** Her surroundings, grown to take in every free piece. */
    private net.minecraft.world.phys.AABB bounds() {
        // A fixed box around her feet to head height, so entities close to her are found even
        // before any piece is free.
        double x0 = ox - 1, y0 = oy - 0.5, z0 = oz - 1;
        double x1 = ox + 1, y1 = oy + 2.5, z1 = oz + 1;
        for (int i = 0; i < n; i++) {
            if (!free[i]) continue;
            x0 = Math.min(x0, x[i]); y0 = Math.min(y0, y[i]); z0 = Math.min(z0, z[i]);
            x1 = Math.max(x1, x[i]); y1 = Math.max(y1, y[i]); z1 = Math.max(z1, z[i]);
        }
        return new net.minecraft.world.phys.AABB(x0, y0, z0, x1, y1, z1);
    }

    private float hw(int i) {
        // World and fragment hitboxes use 85% of the drawn half-size, so neighbouring pieces can
        // sit slightly interpenetrated instead of jittering apart.
        return rest[i][3] * SHRINK;
    }

    private float hh(int i) {
        return rest[i][4] * SHRINK;
    }

    /**
     * One physics step for every freed fragment at once.
     *
     * <p>Four passes: gravity and drag, fragment against fragment, fragment
     * against living things, then the world.
     */
    private void fallStep(net.minecraft.world.level.Level level, java.util.List<net.minecraft.world.entity.Entity> near) {
        // Gravity first, so collisions below push against where things will be
        // and not where they were.
        for (int i = 0; i < n; i++) {
            if (!free[i]) continue;
            vy[i] -= GRAVITY;
            vx[i] *= AIR;
            vy[i] *= AIR;
            vz[i] *= AIR;
        }

        // Fragment against fragment. Without this the assembly is one lump and
        // the whole point is gone.
        for (int i = 0; i < n; i++) {
            if (!free[i]) continue;
            for (int j = i + 1; j < n; j++) {
                if (!free[j]) continue;
                double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                // Overlap depth per axis; any depth of zero or less means the two boxes do not
                // touch.
                double sx = hw(i) + hw(j) - Math.abs(dx);
                double sz = hw(i) + hw(j) - Math.abs(dz);
                double sy = hh(i) + hh(j) - Math.abs(dy);
                if (sx <= 0 || sz <= 0 || sy <= 0) continue;
                double side = Math.min(sx, sz);
                // A vertical overlap under half the smaller side overlap is taken as one piece
                // resting on another, not as a sideways collision.
                if (sy < side * 0.5) {
                    // Resting on top of another: lift only the upper one.
                    int top = dy >= 0 ? j : i;
                    int low = top == j ? i : j;
                    // Only half the overlap is removed per tick, so a stack settles over a few
                    // ticks instead of snapping.
                    y[top] += sy * 0.5;
                    if (vy[top] < 0) vy[top] = 0;
                    // Nudge it off, away from the lower piece's centre; dead
                    // on top, the side is picked by index.
                    double hx = x[top] - x[low], hz = z[top] - z[low];
                    double hl = Math.sqrt(hx * hx + hz * hz);
                    if (hl < 0.001) {
                        hx = Mth.sin(top * 1.3F);
                        hz = Mth.cos(top * 1.3F);
                        hl = 1;
                    }
                    vx[top] += hx / hl * 0.012;
                    vz[top] += hz / hl * 0.012;
                    wake(top);
                } else {
                    double push = side * 0.3;
                    // Side by side: push apart along the shallower overlap.
                    if (sx < sz) {
                        // On an exact tie the index parity picks the direction, so two coincident
                        // pieces still separate instead of cancelling out.
                        double s = dx > 0 || (dx == 0 && (i & 1) == 0) ? 1 : -1;
                        vx[i] -= s * push;
                        vx[j] += s * push;
                    } else {
                        double s = dz > 0 || (dz == 0 && (j & 1) == 0) ? 1 : -1;
                        vz[i] -= s * push;
                        vz[j] += s * push;
                    }
                    // Tiny pushes from resting neighbours leave sleep counters alone, so a settled
                    // pile can still fall asleep.
                    if (push > 0.004) {
                        wake(i);
                        wake(j);
                    }
                }
            }
        }

        // Living things kick the pieces they touch: away from them, along
        // their own motion, and up.
        for (net.minecraft.world.entity.Entity o : near) {
            net.minecraft.world.phys.AABB box = o.getBoundingBox();
            // Entity motion since its last tick; its horizontal speed scales both the kick and the
            // lift.
            double ex = o.getX() - o.xo, ey = o.getY() - o.yo, ez = o.getZ() - o.zo;
            double speed = Math.sqrt(ex * ex + ez * ez);
            for (int i = 0; i < n; i++) {
                if (!free[i] || !overlaps(i, box, 0.05)) continue;
                double ax = x[i] - o.getX(), az = z[i] - o.getZ();
                double al = Math.sqrt(ax * ax + az * az);
                if (al < 0.001) {
                    // Straight above or below its centre: pick a direction by index.
                    ax = Mth.sin(i * 2.1F);
                    az = Mth.cos(i * 2.1F);
                    al = 1;
                }
                double kick = 0.05 + speed * 0.5;
                vx[i] += ax / al * kick + ex * 0.6;
                vz[i] += az / al * kick + ez * 0.6;
                // Lift is a floor, not an addition: a piece already rising faster keeps its speed,
                // so repeated contact does not launch it.
                vy[i] = Math.max(vy[i], 0.05 + speed * 0.4 + Math.max(0, ey) * 0.5);
                // What was struck tumbles off, about the axis across the hit.
                if (spins) {
                    wx[i] += (float) (az / al) * 0.3F;
                    wz[i] -= (float) (ax / al) * 0.3F;
                    wy[i] += (i & 1) == 0 ? 0.15F : -0.15F;
                }
                wake(i);
            }
        }

        for (int i = 0; i < n; i++) {
            if (!free[i]) continue;
            // Asleep: the world queries are the expensive part of ticking a
            // thousand bodies.
            if (still[i] > 10 && ground[i]) {
                vx[i] = vy[i] = vz[i] = 0;
                continue;
            }
            Vec3 mv = new Vec3(vx[i], vy[i], vz[i]);
            double hw = hw(i), hh = hh(i);
            // Collide against the blocks around it.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                x[i] - hw, y[i] - hh, z[i] - hw, x[i] + hw, y[i] + hh, z[i] + hw);
            // Movement is clipped against block collision shapes only; no entities are passed,
            // those are handled above.
            Vec3 got = net.minecraft.world.entity.Entity.collideBoundingBox(null, mv, box, level, java.util.List.of());
            boolean hitY = got.y != mv.y;
            // Grounded only when downward motion was cut short; hitting a ceiling while rising
            // does not count.
            ground[i] = hitY && mv.y < 0;

            // A wall cut reflects the horizontal velocity at 30%.
            if (got.x != mv.x) vx[i] = -vx[i] * 0.3;
            if (got.z != mv.z) vz[i] = -vz[i] * 0.3;
            // Only a fast fall bounces; a slow landing or a ceiling stops it dead.
            if (hitY) vy[i] = mv.y < -0.12 ? -vy[i] * BOUNCE : 0;
            if (ground[i]) {
                vx[i] *= GROUND_FRICTION;
                vz[i] *= GROUND_FRICTION;
            }
            x[i] += got.x;
            y[i] += got.y;
            z[i] += got.z;

            // Fallen far below where she stood: let it go.
            if (y[i] < oy - 64) {
                free[i] = false;
                continue;
            }
            if (spins) spin(i, hw);
            double v2 = vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i];
            // v2 < 0.0004 is a speed under 0.02 a tick.
            still[i] = ground[i] && v2 < 0.0004 ? still[i] + 1 : 0;
        }
    }

    /**
     * On the ground a piece rolls with its motion; in the air its spin slowly
     * decays. A piece nearly stopped on the ground settles back upright.
     */
    private void spin(int i, double hw) {
        if (ground[i]) {
            float r = (float) Math.max(0.05, hw);
            // Rolling without slipping: angular speed is linear speed over radius, radius floored
            // at 0.05 so tiny pieces do not spin wildly.
            wx[i] = net.minecraft.util.Mth.lerp(0.5F, wx[i], (float) vz[i] / r);
            wz[i] = net.minecraft.util.Mth.lerp(0.5F, wz[i], (float) -vx[i] / r);
            // Spin about the vertical dies off on the ground.
            wy[i] *= 0.7F;
        } else {
            wx[i] *= 0.98F;
            wy[i] *= 0.98F;
            wz[i] *= 0.98F;
        }
        float a = net.minecraft.util.Mth.sqrt(wx[i] * wx[i] + wy[i] * wy[i] + wz[i] * wz[i]);
        // Capped at 0.6 radians a tick.
        if (a > 0.0001F) rot[i].premul(
            new org.joml.Quaternionf().rotationAxis(Math.min(a, 0.6F), wx[i] / a, wy[i] / a, wz[i] / a));
        // Nearly stopped on the ground: ease back upright, keeping its heading.
        if (ground[i] && vx[i] * vx[i] + vz[i] * vz[i] < 0.002) {
            // The heading is read from where the local x axis points, so settling upright keeps
            // the yaw it rolled to.
            org.joml.Vector3f f = rot[i].transform(new org.joml.Vector3f(1, 0, 0));
            float yaw = (float) Math.atan2(-f.z, f.x);
            rot[i].slerp(new org.joml.Quaternionf().rotationY(yaw), 0.2F);
        }
        // Repeated premul and slerp drift off unit length; normalising each tick keeps the
        // quaternion a pure rotation.
        rot[i].normalize();
    }

    /** Held pieces drift on a spring back to their rest place. */
    private void floatStep(Level level, java.util.List<net.minecraft.world.entity.Entity> near) {
        for (int i = 0; i < n; i++) {
            if (!free[i]) continue;
            float[] r = rest[i];
            double hx = ox + r[0] - x[i];
            double hy = oy + r[1] - y[i];
            double hz = oz + r[2] - z[i];
            // A whisper of her own, or a held piece is a dead thing floating
            // on the end of a wire.
            float t = ticks * 0.05F + i * 1.7F;
            // Spring and drag together: at 1 block from home the spring adds 0.012 a tick, and
            // drag keeps 90% of the sum.
            vx[i] = (vx[i] + hx * SPRING + Mth.sin(t) * 0.0025) * FLOAT_DRAG;
            vy[i] = (vy[i] + hy * SPRING + Mth.sin(t * 1.3F + 2.0F) * 0.002) * FLOAT_DRAG;
            vz[i] = (vz[i] + hz * SPRING + Mth.cos(t * 0.9F) * 0.0025) * FLOAT_DRAG;
        }

        // Living things push every piece they touch before any piece moves.
        for (net.minecraft.world.entity.Entity o : near) {
            net.minecraft.world.phys.AABB box = o.getBoundingBox();
            double ex = o.getX() - o.xo, ey = o.getY() - o.yo, ez = o.getZ() - o.zo;
            for (int i = 0; i < n; i++) {
                // Held pieces react from 0.15 away, farther than falling ones at 0.05, and the
                // kick adds to vy rather than setting a floor.
                if (!free[i] || !overlaps(i, box, 0.15)) continue;
                double ax = x[i] - o.getX(), az = z[i] - o.getZ();
                double al = Math.sqrt(ax * ax + az * az);
                if (al < 0.001) {
                    ax = Mth.sin(i * 2.1F);
                    az = Mth.cos(i * 2.1F);
                    al = 1;
                }
                vx[i] += ax / al * 0.04 + ex * 0.35;
                vz[i] += az / al * 0.04 + ez * 0.35;
                vy[i] += 0.012 + ey * 0.3;
            }
        }

        for (int i = 0; i < n; i++) {
            if (!free[i]) continue;
            float[] r = rest[i];
            double nx = x[i] + vx[i], ny = y[i] + vy[i], nz = z[i] + vz[i];
            // Never further than FLOAT_MAX from its rest place.
            double dx = nx - (ox + r[0]), dy = ny - (oy + r[1]), dz = nz - (oz + r[2]);
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Clamps the target position onto the 3-block sphere around the rest place; velocity
            // is left as is and the spring pulls it back.
            if (d > FLOAT_MAX) {
                double f = FLOAT_MAX / d;
                nx = ox + r[0] + dx * f;
                ny = oy + r[1] + dy * f;
                nz = oz + r[2] + dz * f;
            }

            // Barely moving: leave it where it is.
            if ((nx - x[i]) * (nx - x[i]) + (ny - y[i]) * (ny - y[i]) + (nz - z[i]) * (nz - z[i]) < 1.0e-10) {
                continue;
            }

            // Blocks: bounce back instead of passing through stone.
            if (solid(level, nx, ny, nz)) {
                vx[i] *= -0.3;
                vy[i] *= -0.3;
                vz[i] *= -0.3;
            } else {
                x[i] = nx;
                y[i] = ny;
                z[i] = nz;
            }
        }
    }

    /** Whether the collision shape of the block at this point contains it. */
    private static boolean solid(net.minecraft.world.level.Level level, double x, double y, double z) {
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(x, y, z);
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(at);
        if (state.isAir()) return false;
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(level, at);
        if (shape.isEmpty()) return false;
        // Collision shape boxes are in block-local coordinates, so the point is shifted into the
        // block's frame before testing.
        double lx = x - at.getX(), ly = y - at.getY(), lz = z - at.getZ();
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            if (b.contains(lx, ly, lz)) return true;
        }
        return false;
    }

    private boolean overlaps(int i, net.minecraft.world.phys.AABB box, double grow) {
        // Contact with entities uses the full drawn size plus the margin, not the shrunk hitbox.
        double hw = rest[i][3] + grow, hh = rest[i][4] + grow;
        return x[i] + hw > box.minX && x[i] - hw < box.maxX
            && y[i] + hh > box.minY && y[i] - hh < box.maxY
            && z[i] + hw > box.minZ && z[i] - hw < box.maxZ;
    }

    /** Something hit it; it is no longer at rest. */
    private void wake(int i) {
        still[i] = 0;
    }

    /**
     * Stores this frame's time, partial tick and her current position, for
     * {@link #load(int)}.
     */
    void frame(float time, float partial, double ex, double ey, double ez) {
        fTime = time;
        fPartial = partial;
        fx = ex;
        fy = ey;
        fz = ez;
    }

    /**
     * What piece {@code i} should be now: offset in {@code lx, ly, lz},
     * rotation in {@code lrot}, and how much of it is drawn in {@code w}.
     *
     * @return whether to draw it at all
     */
    boolean load(int i) {
        // Out-of-range or unfreed pieces report zero weight and identity rotation, so callers can
        // skip them.
        if (i < 0 || i >= n || !free[i]) {
            w = 0;
            lrot.identity();
            return false;
        }
        // How far the fold home has gone.
        float g = back ? back(fTime) : 0.0F;
        float ramp = net.minecraft.util.Mth.clamp((fTime - freedAt[i]) / RAMP, 0.0F, 1.0F);
        // Fades in after release and out on the way home.
        w = Math.min(ramp, 1.0F - ease(g));
        double sx = net.minecraft.util.Mth.lerp(fPartial, px[i], x[i]);
        double sy = net.minecraft.util.Mth.lerp(fPartial, py[i], y[i]);
        double sz = net.minecraft.util.Mth.lerp(fPartial, pz[i], z[i]);
        float[] r = rest[i];
        if (floating) {
            // Held pieces: offset from their rest place.
            lx = (float) (sx - ox - r[0]);
            ly = (float) (sy - oy - r[1]);
            lz = (float) (sz - oz - r[2]);
        } else {
            // Falling offsets are relative to her current position, not where she was cast, so the
            // home fold follows her as she moves.
            lx = (float) (sx - fx);
            ly = (float) (sy - fy);
            lz = (float) (sz - fz);
            if (g > 0) {
                float dx = lx - r[0];
                float dy = ly - r[1];
                float dz = lz - r[2];
                float d = net.minecraft.util.Mth.sqrt(dx * dx + dy * dy + dz * dz);
                // Arc up on the way home.
                ly += net.minecraft.util.Mth.sin(g * (float) Math.PI) * Math.min(0.8F, d * 0.3F);
            }
        }
        if (spins) {
            // The tumble, between last tick and this one.
            lrot.set(prevRot[i]).slerp(rot[i], fPartial);
            // Eased back upright as the piece fades.
            lrot.slerp(new org.joml.Quaternionf(), 1 - w);
        } else {
            lrot.identity();
        }
        return true;
    }
}
