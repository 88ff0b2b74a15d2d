package com.melmelix.flashback;

import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSkips;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.registry.ModSounds;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * An air drop into a flashback area. A transport plane flies over the landing zone, the players
 * ride in it and jump out one after another, fall to their landing spots and land; then the
 * session moves on to the next step. Where there is not enough room above the zone, the players
 * are simply set down there.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AirDrop {
    /** Ticks before the plane reaches the zone and the first jumper leaves. */
    static final int RUN_IN = 32;
    /** Ticks between two jumpers. */
    static final int STAGGER = 4;
    /** Ticks a landed jumper is held in the landing pose. */
    static final int POSE = 26;
    /** The longest a fall runs before the jumper is put down. */
    static final int MAX_FALL = 70;
    /** Plane speed, blocks per tick. */
    static final double SPEED = 1.15;
    /** Highest flight height above the zone. */
    static final double HEIGHT = 24;
    /** Below this much clearance the plane is not used at all. */
    static final double MIN_HEIGHT = 9;
    /** The door, in the plane's own frame. */
    static final double DOOR_X = 1.7, DOOR_Y = 1.1, DOOR_Z = -4.9;
    /** Thrown clear of the airframe, across the direction of flight. */
    static final double PUSH = 0.1, DRIFT = 1.0;
    /**
     * One player's part in a drop; jumpAt 0 means the player never rides the plane and is set down
     * at once, and landedAt stays -1 until land() runs.
     */
    private static final class Jumper {
        final UUID id;
        final Vec3 land;
        final int jumpAt;
        final int order;
        int landedAt = -1;

        Jumper(UUID id, Vec3 land, int jumpAt, int order) {
            this.id = id; this.land = land; this.jumpAt = jumpAt; this.order = order;
        }
    }

    /**
     * One running drop: its timing, flight line and jumpers; t counts ticks from start() and done
     * guards finish() and step() against running twice.
     */
    private static final class Drop {
        final StorySession s;
        final FlashbackLayout.Area area;
        final Vec3 to;
        final float yaw;
        final SessionStep next;
        /** Where the plane comes over. */
        final Vec3 zone;
        /** Direction of flight. */
        final Vec3 fwd;
        /**
         * Across the line of flight, at right angles to fwd; the door side and the push direction
         * both use it.
         */
        final Vec3 left;
        /** Flight height above the zone: the clearance there, capped at {@link #HEIGHT}. */
        final double height;
        final List<Jumper> jumpers = new ArrayList<>();
        UUID plane;
        int t;
        boolean done;

        Drop(StorySession s, FlashbackLayout.Area area, Vec3 to, float yaw, SessionStep next, Vec3 zone, double height) {
            this.s = s; this.area = area; this.to = to; this.yaw = yaw; this.next = next;
            this.zone = zone; this.height = height;
            // Yaw follows the game's convention: yaw 0 flies towards +z, yaw 90 towards -x.
            final float r = yaw * Mth.DEG_TO_RAD;
            this.fwd = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
            this.left = new Vec3(Mth.cos(r), 0, Mth.sin(r));
        }

        /**
         * Where the plane is at the given tick. The line of flight is placed so that the door
         * passes beside the zone at {@code tick == RUN_IN}.
         */
        Vec3 planeAt(double tick) {
            // Door offset in world space, so the line of flight can be shifted until the door, not
            // the plane's centre, passes the zone.
            Vec3 door = fwd.scale(DOOR_Z).add(left.scale(DOOR_X));
            // Aiming DRIFT blocks short of the zone along left means a jumper pushed sideways by
            // PUSH ends up over the spot rather than beside it.
            Vec3 aim = zone.subtract(left.scale(DRIFT)).subtract(door.x, 0, door.z);
            // Height is lowered by DOOR_Y so the door, not the plane's base, sits at the flight
            // height; at tick 0 the plane is 32 * 1.15 = 36.8 blocks short of that point.
            return aim.add(fwd.scale((tick - RUN_IN) * SPEED)).add(0, height - DOOR_Y, 0);
        }

        Vec3 doorAt(double tick) {
            return planeAt(tick).add(fwd.scale(DOOR_Z)).add(left.scale(DOOR_X)).add(0, DOOR_Y, 0);
        }

        /**
         * Latest tick by which every jumper should be done; a safety limit for step(), so one
         * stuck player cannot keep the drop open forever.
         */
        int end() {
            int last = 0;
            for (Jumper j : jumpers) {
                // Landed: only the pose is left; still in the air: up to MAX_FALL ticks of fall
                // and then the pose.
                last = Math.max(last, j.landedAt >= 0
                        ? j.landedAt + POSE
                        : j.jumpAt + MAX_FALL + POSE);
            }
            return last;
        }
    }

    private static final List<Drop> DROPS = new ArrayList<>();
    /**
     * UUIDs of players in any running drop; read by the cutscene check in the static block, and
     * must be emptied in both finish() and cleanup().
     */
    private static final java.util.Set<UUID> DROPPING = new java.util.HashSet<>();

    static {
        // Players in a drop count as being shown a cutscene.
        Cutscenes.addShownSource(p -> DROPPING.contains(p.getUUID()));
    }

    private AirDrop() {
    }

    /** Is this the vehicle an air drop is made from? */
    static boolean dropsFrom(Entity vehicle) {
        return vehicle instanceof SetVehicleEntity v && v.kind() == SetVehicleKind.TRANSPORT_PLANE;
    }

    /**
     * Stage the jump. The present players are carried to the destination and their respawn is
     * set there before the plane and the camera are set up.
     */
    static void start(StorySession s, FlashbackLayout.Area area, Vec3 to, float yaw, SessionStep next) {
        // The players are moved first so the destination is loaded before ground and clearance are
        // measured there.
        final ServerLevel level = s.level();
        final Vec3 dest = FlashbackLayout.world(area, s.slot, to.x, to.y, to.z);
        Sessions.preload(level, dest);
        List<ServerPlayer> ps = s.present();
        for (ServerPlayer p : ps) {
            p.stopRiding();
            Sessions.carry(p, level, dest, yaw, 0);
        }
        s.setRespawn(area, to.x, to.y, to.z, yaw);

        // Not enough room above the destination: look for a spot with more on rings around it.
        Vec3 zone = dest;
        double h = clearance(level, dest);
        // Rings of radius 2, 4, 6, 8 and 10 with 8 points each; the best spot so far is kept, and
        // the search stops as soon as one clears MIN_HEIGHT.
        if (h < MIN_HEIGHT) {
            found:
            for (int r = 2; r <= 10; r += 2) {
                for (int i = 0; i < 8; i++) {
                    double ang = Math.PI * 2 * i / 8;
                    Vec3 c = ground(level, dest.add(Math.cos(ang) * r, 0, Math.sin(ang) * r));
                    // A column with no standing spot counts as no clearance, so it never replaces
                    // the current zone.
                    final double ch = c == null ? 0 : clearance(level, c);
                    if (c != null && ch > h) {
                        zone = c;
                        h = ch;
                    }
                    if (h >= MIN_HEIGHT) {
                        break found;
                    }
                }
            }
        }
        // Height is capped at HEIGHT; with h still under MIN_HEIGHT after the search, fly is false
        // and every jumper gets jumpAt 0.
        final Drop d = new Drop(s, area, to, yaw, next, zone, Math.min(HEIGHT, h));
        final boolean fly = d.height >= MIN_HEIGHT;

        for (int i = 0; i < ps.size(); i++) {
            ServerPlayer p = ps.get(i);
            // Later jumpers land further along the line of flight, where there is room for it.
            Vec3 land = zone;
            if (fly && i > 0) {
                // Jumper i leaves i * STAGGER ticks later, when the plane has flown i * 4 * 1.15 =
                // 4.6 * i blocks further, so the landing spot moves the same distance.
                Vec3 want = zone.add(d.fwd.scale(i * STAGGER * SPEED));
                Vec3 g = ground(level, want);
                // The later spot is used only with about as much room above it as the flight
                // height, otherwise the jumper falls to the main zone.
                if (g != null && clearance(level, g) >= d.height - 0.5) {
                    land = g;
                }
            }
            d.jumpers.add(new Jumper(p.getUUID(), land, fly ? RUN_IN + i * STAGGER : 0, i));
            DROPPING.add(p.getUUID());
            // A short hold bridges the gap until step() renews it every tick.
            Cutscenes.hold(p, 10);
        }

        if (fly) {
            Vec3 at = d.planeAt(0);
            SetVehicleEntity plane = SetVehicleEntity.create(level, SetVehicleKind.TRANSPORT_PLANE, at, yaw, "");
            // State 3 is passed to SetVehicleEntity as it stands.
            plane.setState(3);
            plane.setNoGravity(true);
            s.spawn(plane);
            d.plane = plane.getUUID();

            // A fixed camera at the zone that follows the incoming plane.
            Vec3 cam = zone.add(0, 1.6, 0);
            // Tick 28 is just before the first jump, so the camera ends looking at the plane near
            // the door.
            Vec3 later = d.planeAt(28).add(0, 2, 0);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    new SceneCam.Key(cam, yawTo(cam, d.planeAt(0).add(0, 2, 0)),
                            pitchTo(cam, d.planeAt(0).add(0, 2, 0)), 0),
                    new SceneCam.Key(cam, yawTo(cam, later), pitchTo(cam, later), RUN_IN - 2),
                    new SceneCam.Key(cam, yawTo(cam, later), pitchTo(cam, later), RUN_IN + 90)
            ), -1, true, false));

            // Only played when the plane is used.
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING, SoundSource.NEUTRAL, 4, 0.55f);
        }
        DROPS.add(d);
    }

    /**
     * The first spot a player can stand on in the column, from four blocks above {@code at} down
     * to six below it, or null if there is none.
     */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        final int x = Mth.floor(at.x);
        final int z = Mth.floor(at.z);
        int y0 = Mth.floor(at.y);
        // Scans from y+4 down to y-6; the first spot found is the highest within that range.
        for (int dy = 4; dy >= -6; dy--) {
            int y = y0 + dy;
            BlockState under = level.getBlockState(p.set(x, y - 1, z));
            // The block below has to be solid ground, not air or fluid; two air blocks above it
            // give room to stand.
            if (under.isAir() || !under.getFluidState().isEmpty()) {
                continue;
            }
            if (level.getBlockState(p.set(x, y, z)).isAir()
                    && level.getBlockState(p.set(x, y + 1, z)).isAir()) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    /** Free height above the feet, up to 28 blocks. */
    private static double clearance(ServerLevel level, Vec3 feet) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        final int x = Mth.floor(feet.x);
        final int z = Mth.floor(feet.z);
        int y0 = Mth.floor(feet.y);
        // Returns the number of free blocks below the first obstruction, so a block directly at
        // the feet gives -1.
        for (int dy = 0; dy <= 28.0; dy++) {
            // The column itself and, from two blocks up, the ring around it.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!level.getBlockState(p.set(x + dx, y0 + dy, z + dz)).isAir()
                            && (dy > 1 || (dx == 0 && dz == 0))) {
                        return dy - 1;
                    }
                }
            }
        }
        return 28.0;
    }

    static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(-(to.x - from.x), to.z - from.z) * Mth.RAD_TO_DEG);
    }

    static float pitchTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        return (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (DROPS.isEmpty()) {
            return;
        }
        // Copied because cleanup() and finish() remove entries from DROPS during the loop.
        for (Drop d : List.copyOf(DROPS)) {
            if (d.s.ended) {
                cleanup(d);
                continue;
            }
            step(d, false);
            if (!d.done) {
                offer(d);
            }
        }
    }

    private static void offer(Drop d) {
        ServerLevel level = d.s.level();
        if (level == null) {
            return;
        }
        // The skip offer is renewed every tick while the drop runs; its condition drops it once
        // the drop is done or the session has ended.
        SceneSkips.offer(new CutsceneSkip.Scene(d, level, d.zone,
                () -> !d.done && !d.s.ended, () -> step(d, true), 400, d.s::present));
    }

    private static void step(Drop d, boolean skipping) {
        if (d.done) {
            return;
        }
        ServerLevel level = d.s.level();
        if (level == null) {
            cleanup(d);
            return;
        }
        // While skipping or fast-forwarding, no tick is run and the drop goes straight to finish
        // with every jumper set on their spot.
        if (!skipping && !CutsceneSkip.fastForwarding()) {
            d.t++;

            final SetVehicleEntity plane = d.plane == null ? null
                    : level.getEntity(d.plane) instanceof SetVehicleEntity v ? v : null;
            if (plane != null) {
                // The plane is removed some time after the last jumper has left.
                if (d.t > RUN_IN + STAGGER * d.jumpers.size() + 45) {
                    plane.discard();
                    d.plane = null;
                } else {
                    plane.place(d.planeAt(d.t), d.yaw, 0);
                    // Movement is cleared so the plane is carried only by place() and does not
                    // drift between ticks.
                    plane.setDeltaMovement(Vec3.ZERO);
                }
            }

            boolean all = true;
            for (Jumper j : d.jumpers) {
                ServerPlayer p = d.s.server.getPlayerList().getPlayer(j.id);
                // Players who left or are no longer members are skipped and do not keep the drop
                // open.
                if (p == null || !d.s.isMember(j.id)) {
                    continue;
                }
                Cutscenes.hold(p, 6);
                p.fallDistance = 0;

                if (d.t < j.jumpAt) {
                    // Still inside: held in line in the plane, one behind the other.
                    Vec3 seat = d.planeAt(d.t).add(0, 1, 0)
                            .add(d.fwd.scale(-1.0 - 0.6 * j.order));
                    p.setNoGravity(true);
                    p.teleportTo(level, seat.x, seat.y, seat.z, Set.of(), d.yaw, 0);
                    p.setDeltaMovement(Vec3.ZERO);
                    all = false;
                    continue;
                }
                // jumpAt 0 means no plane; such jumpers fall through to the landing branch below.
                if (d.t == j.jumpAt && j.jumpAt > 0) {
                    leap(d, p, j);
                }
                if (j.landedAt >= 0) {
                    // Landed: held still until the pose is over.
                    p.setDeltaMovement(Vec3.ZERO);
                    if (d.t - j.landedAt < POSE) {
                        all = false;
                    }
                    continue;
                }
                // Falling until on the ground, or until the fall has run out of time.
                if (j.jumpAt == 0 || ((p.onGround() && d.t > j.jumpAt + 3)) || d.t > j.jumpAt + MAX_FALL) {
                    land(d, p, j);
                    continue;
                }
                all = false;

                // Steer the faller horizontally towards the landing spot.
                Vec3 off = j.land.subtract(p.position()).multiply(1, 0, 1);
                // Steering starts 6 ticks into the fall, after the push clears the plane, and
                // stops within 0.6 blocks of the spot.
                if (off.lengthSqr() > 0.36 && d.t > j.jumpAt + 6) {
                    Vec3 m = p.getDeltaMovement();
                    // Half the old horizontal speed plus 6% of the remaining offset pulls the
                    // faller in without swinging past the spot.
                    p.setDeltaMovement(m.x * 0.5 + off.x * 0.06, m.y, m.z * 0.5 + off.z * 0.06);
                    // Needed so the changed movement is sent to the client.
                    p.hurtMarked = true;
                }
            }
            if (all || d.t > d.end() + 10) {
                finish(d, false);
            }
            return;
        }
        finish(d, true);
    }

    /**
     * The jump: the player is put out beside the door above the landing spot, given a small push
     * away from the plane, and followed by a camera of their own while falling.
     */
    private static void leap(Drop d, ServerPlayer p, Jumper j) {
        ServerLevel level = d.s.level();
        Vec3 door = d.doorAt(d.t).add(d.left.scale(0.4));
        // Dropped DRIFT blocks short of the spot along left, at door height, which matches the
        // plane's aim in planeAt.
        Vec3 at = new Vec3(j.land.x - d.left.x * DRIFT, door.y, j.land.z - d.left.z * DRIFT);
        p.setNoGravity(false);
        p.teleportTo(level, at.x, at.y, at.z, Set.of(), d.yaw + 90, 30);
        p.setDeltaMovement(d.left.scale(PUSH).add(0, 0.08, 0));
        p.hurtMarked = true;
        p.fallDistance = 0;

        // The landing animation covers the fall and the time after it.
        final int fall = (int) Math.ceil(fallTicks(at.y - j.land.y));
        SoldierAnims.play(p, SoldierMove.SUPERHERO_LAND, fall + 30);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 1f, 0.8f);

        final Vec3 side = d.left.scale(3.2), back = d.fwd.scale(-1.6), front = d.fwd.scale(3.4);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                // from above and behind
                new SceneCam.Key(side.add(back).add(0, 2.4, 0), 0, 0, 0),
                // down alongside the fall
                new SceneCam.Key(side.scale(0.9).add(back).add(0, 0.8, 0), 0, 0, Math.max(6, fall - 8)),
                // round to the front
                new SceneCam.Key(front.add(side.scale(0.5)).add(0, 0.5, 0), 0, 0, 10),
                // held low in front of the landing
                new SceneCam.Key(front.add(side.scale(0.55)).add(0, 0.7, 0), 0, 0, 56)
        ), p.getId(), true, false));
    }

    /** Ticks of free fall to drop {@code h} blocks, at most 200. */
    static double fallTicks(double h) {
        double v = 0;
        int t = 0;
        double y = 0;
        while (y < h && t < 200) {
            v = (v + 0.08) * 0.98;
            y += v;
            t++;
        }
        return t;
    }

    private static void land(Drop d, ServerPlayer p, Jumper j) {
        ServerLevel level = d.s.level();
        j.landedAt = d.t;

        // A jumper on the ground close to the landing spot stays where they are; anyone else is
        // put on the landing spot.
        Vec3 at = p.position();
        // Landing in place only counts for a jumper on the ground within 2.5 blocks; a timed-out
        // or stray fall is set on the spot.
        if (j.jumpAt == 0 || at.distanceToSqr(j.land) > 2.5 * 2.5 || !p.onGround()) {
            at = j.land;
            p.teleportTo(level, at.x, at.y, at.z, Set.of(), d.yaw, 0);
        } else {
            p.teleportTo(level, at.x, at.y, at.z, Set.of(), d.yaw, 10);
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        p.fallDistance = 0;

        // Someone who never jumped gets the landing animation started here.
        if (j.jumpAt == 0) {
            SoldierAnims.play(p, SoldierMove.SUPERHERO_LAND, 0);
        }
        SoldierAnims.impact(p, SoldierMove.SUPERHERO_LAND);

        // A ring of dust from the block landed on.
        BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        // Dust needs a block to show; air falls back to dirt.
        if (under.isAir()) {
            under = Blocks.DIRT.defaultBlockState();
        }
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, under);
        final int n = 20;
        for (int i = 0; i < n; i++) {
            double angle = Math.PI * 2 * i / n, cx = Math.cos(angle), cz = Math.sin(angle);
            level.sendParticles(dust, at.x + cx * 0.6, at.y + 0.1, at.z + cz * 0.6,
                    0, cx, 0.25, cz, 0.35);
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.POOF, at.x + cx * 0.8, at.y + 0.15, at.z + cz * 0.8,
                        0, cx, 0.02, cz, 0.18);
            }
        }
        // A count above zero spreads the particles over the given area instead of using the
        // offsets as a direction.
        level.sendParticles(dust, at.x, at.y + 0.1, at.z, 20, 0.5, 0.1, 0.5, 0.15);

        level.playSound(null, at.x, at.y, at.z, ModSounds.SUIT_LANDING.get(), SoundSource.PLAYERS, 1f, 0.85f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 0.9f, 0.7f);
        ScreenFx.shake(p, 8, 0.7f);
    }

    private static void finish(Drop d, boolean skipped) {
        if (d.done) {
            return;
        }
        d.done = true;
        ServerLevel level = d.s.level();
        for (Jumper j : d.jumpers) {
            ServerPlayer p = d.s.server.getPlayerList().getPlayer(j.id);
            // Removed for every jumper, even ones no longer here, so nobody stays marked as
            // watching a cutscene.
            DROPPING.remove(j.id);
            if (p == null || !d.s.isMember(j.id) || level == null) {
                continue;
            }
            SceneCam.stop(p);
            p.setNoGravity(false);
            if (skipped || j.landedAt < 0) {
                // Not landed yet: put on the landing spot.
                p.teleportTo(level, j.land.x, j.land.y, j.land.z, Set.of(), d.yaw, 0);
                SoldierAnims.stop(p, SoldierMove.SUPERHERO_LAND);
            }
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            Cutscenes.release(p);
        }
        removePlane(d);
        DROPS.remove(d);
        // An ended session must not be advanced; cleanup() removes drops without advancing.
        if (!d.s.ended) {
            d.s.transition = false;
            Sessions.advance(d.s, d.next);
        }
    }

    private static void removePlane(Drop d) {
        ServerLevel level = d.s.level();
        if (d.plane != null && level != null && level.getEntity(d.plane) != null) {
            level.getEntity(d.plane).discard();
        }
        d.plane = null;
    }

    /**
     * Used when the session has ended or the level is gone: frees the players and the plane but
     * does not advance the session.
     */
    private static void cleanup(Drop d) {
        d.done = true;
        for (Jumper j : d.jumpers) {
            DROPPING.remove(j.id);
            ServerPlayer p = d.s.server.getPlayerList().getPlayer(j.id);
            if (p != null) {
                p.setNoGravity(false);
            }
        }
        removePlane(d);
        DROPS.remove(d);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DROPS.clear();
        DROPPING.clear();
    }
}
