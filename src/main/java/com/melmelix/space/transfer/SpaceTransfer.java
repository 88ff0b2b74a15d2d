package com.melmelix.space.transfer;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.KnowhereDock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Moves players and their vehicles between the space dimension and the worlds of its
 * landable bodies, and makes everything weightless in space.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SpaceTransfer {

    public static final double UP_Y = 1000.0;
    public static final double DOWN_Y = 999.0;
    public static final double FACE_HALF = 560.0;
    public static final double SWEEP = 560.0 * 20.0;
    public static final double PER_BLOCK = 20.0;
    public static final double FACE_SHIFT = 2.0 * FACE_HALF * PER_BLOCK;
    public static final double LIMIT = 165000.0;
    /** Vertical bound of the space dimension; anything past it is pulled back. */
    public static final double LIMIT_Y = 40000.0;

    /** How far above a body's atmosphere shell arrivals are placed. */
    public static final double SHELL_GAP = 1.0;

    private static final int COOLDOWN = 20;

    public static final double TITAN_DOWN_Y = 900.0;

    /** How one body lands you: the sweep it spreads over, whether its cube faces are offset,
     *  and the height you arrive at. */
    public record Landing(SpaceSystem.Body body, double faceHalf, double sweep, boolean faces,
                          double downY) {
        public double perBlock() { return sweep / faceHalf; }
        public double faceShift() { return 2.0 * faceHalf * perBlock(); }
    }

    public static final Landing EARTH_LANDING = new Landing(SpaceSystem.Body.EARTH,
            FACE_HALF, SWEEP, true, DOWN_Y);

    public static final Landing TITAN_LANDING = new Landing(SpaceSystem.Body.TITAN,
            150.0, 150.0 * 2.5, false, TITAN_DOWN_Y);

    /** Largest half-width of a landing patch. */
    private static final double PATCH_MAX = FACE_HALF;
    public static final double GAS_DOWN_Y = 950.0;

    private static final java.util.Map<SpaceSystem.Body, Landing> LANDINGS =
            new java.util.EnumMap<>(SpaceSystem.Body.class);
    static {
        LANDINGS.put(SpaceSystem.Body.EARTH, EARTH_LANDING);
        LANDINGS.put(SpaceSystem.Body.TITAN, TITAN_LANDING);
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            if (com.melmelix.space.planet.Planets.key(b) != null) {
                double half = Math.min(FACE_HALF, SpaceSystem.size(b) * 0.39);
                boolean gas = com.melmelix.space.planet.Planets.kind(b)
                        == com.melmelix.space.planet.Planets.Kind.GAS;
                LANDINGS.put(b, new Landing(b, half, half * 2.5, false, gas ? GAS_DOWN_Y : 900.0));
            }
        }
        // Worlds outside the solar system take their sweep and arrival height from GalaxyWorlds.
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            if (b.solar() || com.melmelix.space.galaxy.GalaxyWorlds.key(b) == null) continue;
            double half = Math.min(FACE_HALF, SpaceSystem.size(b) * 0.39);
            LANDINGS.put(b, new Landing(b, half, com.melmelix.space.galaxy.GalaxyWorlds.sweep(b),
                    false, com.melmelix.space.galaxy.GalaxyWorlds.downY(b)));
        }
    }

    public static Landing landing(SpaceSystem.Body b) {
        Landing l = b == null ? null : LANDINGS.get(b);
        return l != null ? l : EARTH_LANDING;
    }

    private SpaceTransfer() {}

    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    public static boolean carrying(Entity e) {
        return e != null && !MOVING.isEmpty() && MOVING.contains(e.getUUID());
    }

    public static boolean isSpace(Level level) {
        return level != null && level.dimension() == SpaceSystem.SPACE;
    }

    public static boolean landable(SpaceSystem.Body b) {
        return b != null && b.dimension() != null;
    }

    /** Fold s onto a triangle wave with period 4, ranging -1..1. */
    static double tri(double s) {
        double m = (((s + 1.0) % 4.0) + 4.0) % 4.0;
        return 1.0 - Math.abs(m - 2.0);
    }

    /** Where a ground-side x,z sits on the Earth face, as offsets in -560..560. */
    public static double[] faceOffset(double x, double z) {
        return faceOffset(EARTH_LANDING, x, z);
    }

    public static double[] faceOffset(Landing l, double x, double z) {
        return new double[] { l.faceHalf() * tri(x / l.sweep()), l.faceHalf() * tri(z / l.sweep()) };
    }

    /** Point in space above the body for a ground position; y from 0 to UP_Y rises from
     * just over the surface to the arrival shell. */
    public static Vec3 spacePoint(double x, double y, double z, double t) {
        return spacePoint(SpaceSystem.Body.EARTH, x, y, z, t);
    }

    public static Vec3 spacePoint(SpaceSystem.Body body, double x, double y, double z, double t) {
        double[] uv = faceOffset(landing(body), x, z);
        double r = SpaceSystem.atmosphere(body) + SHELL_GAP;
        double up = Math.sqrt(Math.max(1.0, r * r - uv[0] * uv[0] - uv[1] * uv[1]));
        Vec3 dir = new Vec3(uv[0], up, uv[1]).normalize();
        double low = SpaceSystem.size(body) * 0.5 + 6.0;
        double f = Mth.clamp(y / UP_Y, 0.0, 1.0);
        return SpaceSystem.position(body, t).add(dir.scale(low + (r - low) * f));
    }

    public static Vec3 arrival(double x, double z, double t) {
        return arrival(SpaceSystem.Body.EARTH, x, z, t);
    }

    public static Vec3 arrival(SpaceSystem.Body body, double x, double z, double t) {
        return spacePoint(body, x, UP_Y, z, t);
    }

    /** 0 = top, 5 = underside; 1/2 are +x/-x, 3/4 are +z/-z. */
    public static int face(Vec3 rel) {
        double ax = Math.abs(rel.x), ay = Math.abs(rel.y), az = Math.abs(rel.z);
        if (ay >= ax && ay >= az) return rel.y >= 0 ? 0 : 5;
        if (ax >= az) return rel.x >= 0 ? 1 : 2;
        return rel.z >= 0 ? 3 : 4;
    }

    public static Vec3 turn(int face, Vec3 v) {
        return switch (face) {
            case 1 -> new Vec3(-v.y, v.x, v.z);
            case 2 -> new Vec3(v.y, -v.x, v.z);
            case 3 -> new Vec3(v.x, v.z, -v.y);
            case 4 -> new Vec3(v.x, -v.z, v.y);
            case 5 -> new Vec3(v.x, -v.y, -v.z);
            default -> v;
        };
    }

    public static Vec3 look(float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public static float[] angles(Vec3 d) {
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) Math.toDegrees(Math.atan2(-d.y, h));
        return new float[] { yaw, Mth.clamp(pitch, -90F, 90F) };
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()) return;
        ServerLevel level = p.serverLevel();
        int now = p.server.getTickCount();
        Entity root = p.getRootVehicle();
        Vec3 pos = root.position();
        // Distance is measured on the root vehicle, so a ridden ship and its rider share one
        // previous position per player.
        Vec3 prev = PREV.put(p.getUUID(), pos);
        // A jump of more than 20 blocks (squared distance 400) since last tick counts as a
        // teleport, not motion, so motion is zero that tick.
        Vec3 motion = prev == null || prev.distanceToSqr(pos) > 400 ? Vec3.ZERO : pos.subtract(prev);

        // Gravity first, before any early return.
        boolean space = isSpace(level) && !com.melmelix.space.site.SpaceSites.inAsgardBox(p.getX(), p.getY(), p.getZ());
        // Runs before the removed, excluded and cooldown checks so weightlessness is set or
        // cleared even on ticks when no crossing is tried.
        zeroG(p, space && !com.melmelix.space.site.SpaceSites.weighted(p.getX(), p.getY(), p.getZ()));
        if (space) {
            // No fall damage in space, for the player or the vehicle.
            p.resetFallDistance();
            if (root != p) root.resetFallDistance();
        }

        // Every crossing check below is skipped while the vehicle or the player is still inside
        // the cooldown after a move.
        if (root.isRemoved()) return;
        if (excluded(root)) return;
        if (cooling(root, now)) return;
        if (cooling(p, now)) return;
        double t = level.getGameTime();

        SpaceSystem.Body home = SpaceSystem.bodyOf(level.dimension());
        if (home == SpaceSystem.Body.KNOWHERE) {
            Vec3 rk = pos.subtract(KNOWHERE_C);
            double r = rk.length();
            // Heading outward near the edge: preload where the player will appear in space.
            if (r > 214.0 && motion.dot(rk) > 0)
                ahead(level.getServer().getLevel(SpaceSystem.SPACE), knowhereSpace(pos, t));
            // Out far enough to leave, and heading on out rather than back.
            if (r > KNOWHERE_EXIT && motion.dot(rk) >= 0) {
                // If the move fails, the vehicle is pushed back toward the centre and both
                // cooldowns start, so the move isn't retried every tick.
                if (!upKnowhere(p, root, level, t)) {
                    // The push is 0.6 blocks per tick toward the centre, since rk scaled by -0.6/r
                    // has length 0.6; max(1, r) guards against dividing by zero.
                    root.setDeltaMovement(rk.scale(-0.6 / Math.max(1.0, r)));
                    root.hurtMarked = true;
                    LAST.put(root.getUUID(), now);
                    LAST.put(p.getUUID(), now);
                }
            }
            return;
        }
        if (home != null) {
            // Rising toward the top: preload the arrival point in space.
            if (pos.y > UP_Y - 80 && motion.y > 0)
                ahead(level.getServer().getLevel(SpaceSystem.SPACE), arrival(home, pos.x, pos.z, t));
            // Past the top: go to space, or get pushed back down if that fails.
            if (pos.y > UP_Y && !up(p, root, level, home, t)) {
                // Horizontal speed is halved and vertical speed replaced by a 0.6 downward push,
                // so a failed lift drops the vehicle back under UP_Y.
                root.setDeltaMovement(root.getDeltaMovement().multiply(0.5, 0, 0.5).add(0, -0.6, 0));
                root.hurtMarked = true;
                LAST.put(root.getUUID(), now);
                LAST.put(p.getUUID(), now);
            }
            return;
        }
        // Only the space dimension goes on to strikes, landings and bounds; Asgard's box counts as
        // not space.
        if (!space) return;

        // Asteroid belt strikes.
        if (com.melmelix.space.AsteroidBelt.inside(pos, 120.0)) {
            OrbitFrames.serverStrike(
                    root, motion.subtract(OrbitFrames.motion(-2, pos, t)), t, now);
        }

        // The first body whose shell is entered wins, and landing or bouncing ends the tick, so
        // only one crossing happens per tick.
        for (SpaceSystem.Body b : LANDABLE) {
            ServerLevel dest = level.getServer().getLevel(b.dimension());
            if (dest == null) continue;
            // Everything from here is in the body's frame.
            Vec3 rel = pos.subtract(SpaceSystem.position(b, t));
            Vec3 relMotion = motion.subtract(SpaceSystem.velocity(b, t));
            double shell = SpaceSystem.atmosphere(b);
            double d = rel.length();
            // Approaching the shell: preload the landing spot.
            if (d < shell + 160.0 && relMotion.dot(rel) < 0)
                ahead(dest, down(p, b, rel, dest, null));
            // Inside the shell and closing, or well inside: land, or bounce off if that fails.
            if (d >= shell || (relMotion.dot(rel) >= 0 && d >= shell - 8.0)) continue;
            if (descend(p, root, b, rel, dest)) return;
            turnBack(root, rel, relMotion);
            LAST.put(root.getUUID(), now);
            LAST.put(p.getUUID(), now);
            return;
        }
        // keepOut handles bodies with no world of their own; it returns early for bodies that can
        // be landed on.
        keepOut(p, root, pos, motion, t, now);
        // Keep players within the galaxies' bounds.
        keepNear(p, root, pos);
    }

    private static boolean excluded(Entity root) {
        return root instanceof com.melmelix.copter.ThanoscopterEntity;
    }

    private static boolean cooling(Entity e, int now) {
        Integer at = LAST.get(e.getUUID());
        // The now - at >= 0 test keeps a tick counter that went backwards, such as after a
        // restart, from holding a player in cooldown.
        return at != null && now - at >= 0 && now - at < COOLDOWN;
    }

    /** Loads chunks around a point that is about to be reached. */
    private static void ahead(ServerLevel level, Vec3 at) {
        if (level == null || at == null) return;
        ChunkPos c = new ChunkPos(Mth.floor(at.x) >> 4, Mth.floor(at.z) >> 4);
        // A region ticket of radius 2 around the target chunk; the ticket type expires after 100
        // ticks, so the preload needs no cleanup.
        level.getChunkSource().addRegionTicket(TICKET, c, 2, c);
    }

    private static String anchorKey(SpaceSystem.Body home) {
        // Earth keeps the bare anchor key and other bodies add their lowercase name, so each body
        // remembers its own launch spot.
        return home == SpaceSystem.Body.EARTH ? ANCHOR
                : ANCHOR + "_" + home.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Lifts the vehicle into space, remembering where each rider left the ground. */
    private static boolean up(ServerPlayer p, Entity root, ServerLevel from, SpaceSystem.Body home, double t) {
        ServerLevel space = from.getServer().getLevel(SpaceSystem.SPACE);
        // Returning true counts as success, so the caller does not bounce the player back when
        // there is no space dimension.
        if (space == null) return true; // no space world; let them carry on
        Vec3 pos = root.position();
        Vec3 to = arrival(home, pos.x, pos.z, t);
        double[] uv = faceOffset(landing(home), pos.x, pos.z);
        // Every rider gets the anchor, not only the driver, so each one later lands relative to
        // where the vehicle left.
        for (ServerPlayer rider : aboard(root)) {
            CompoundTag persisted = rider.getPersistentData().getCompound(PERSISTED);
            CompoundTag anchor = new CompoundTag();
            anchor.putDouble("x", pos.x);
            anchor.putDouble("z", pos.z);
            anchor.putDouble("u", uv[0]);
            anchor.putDouble("v", uv[1]);
            persisted.put(anchorKey(home), anchor);
            rider.getPersistentData().put(PERSISTED, persisted);
        }
        // Face 0 is the top face, so the client treats a lift as no face turn.
        return move(root, space, to, root.getYRot(), root.getXRot(), root.getDeltaMovement(), 0);
    }

    /** Landing spot for a point relative to the body.
     *  {@code out[0]} gets the face, so the caller turns the look the same way. */
    public static Vec3 down(ServerPlayer p, SpaceSystem.Body body, Vec3 rel, ServerLevel ow, int[] out) {
        // Knowhere has no cube faces or anchor; its realm is a fixed 1:5 scale of space around the
        // centre.
        if (body == SpaceSystem.Body.KNOWHERE) return knowhereRealm(rel);
        Landing l = landing(body);
        int face = face(rel);
        Vec3 local = turn(face, rel);
        CompoundTag anchor = p.getPersistentData().getCompound(PERSISTED)
                .getCompound(anchorKey(body));
        // A missing anchor reads as an empty tag, so checking for "x" tells whether this player
        // ever launched from this body.
        boolean anchored = anchor.contains("x");
        double ax, az, u0, v0;
        if (anchored) {
            ax = anchor.getDouble("x");
            az = anchor.getDouble("z");
            u0 = anchor.getDouble("u");
            v0 = anchor.getDouble("v");
        } else if (body == SpaceSystem.Body.EARTH) {
            ax = ow.getSharedSpawnPos().getX() + 0.5;
            az = ow.getSharedSpawnPos().getZ() + 0.5;
            v0 = 0;
            u0 = 0;
        } else {
            // Other bodies land around their world's centre.
            double[] c = com.melmelix.space.galaxy.GalaxyWorlds.centre(body);
            ax = c[0];
            az = c[1];
            v0 = 0;
            u0 = 0;
        }
        // Offsets are measured from the spot the player last left the ground.
        double x = ax + (local.x - u0) * l.perBlock();
        double z = az + (local.z - v0) * l.perBlock();
        // Bodies with faces put each cube face on its own stretch of ground.
        if (l.faces()) {
            double shift = l.faceShift();
            switch (face) {
                case 1 -> x += shift;
                case 2 -> x -= shift;
                case 3 -> z += shift;
                case 4 -> z -= shift;
                // The underside goes two shifts out along x, so it does not overlap the +x face's
                // stretch.
                case 5 -> x += 2.0 * shift;
                default -> {}
            }
        }
        // Keep inside the world border.
        net.minecraft.world.level.border.WorldBorder b = ow.getWorldBorder();
        // The 16-block margin keeps arrivals off the border itself.
        x = Mth.clamp(x, b.getMinX() + 16, b.getMaxX() - 16);
        z = Mth.clamp(z, b.getMinZ() + 16, b.getMaxZ() - 16);
        if (out != null) out[0] = face;
        return new Vec3(x, l.downY(), z);
    }

    /** Carries the vehicle down into a body's world. */
    private static boolean descend(ServerPlayer p, Entity root, SpaceSystem.Body body, Vec3 rel, ServerLevel ow) {
        if (body == SpaceSystem.Body.KNOWHERE) {
            // On foot you land on the dock; a ship keeps its place, facing and some speed.
            boolean ship = root != p;
            // Standing on foot you go to the dock; a ship keeps its scaled position.
            Vec3 to = ship ? knowhereRealm(rel) : KnowhereDock.standOn();
            Vec3 v = ship ? root.getDeltaMovement().scale(0.35) : Vec3.ZERO;
            return move(root, ow, to, root.getYRot(), ship ? root.getXRot() : 0, v, 0);
        }
        int[] face = new int[1];
        Vec3 to = down(p, body, rel, ow, face);
        // The look direction and velocity are rotated by the same face turn as the position, so
        // forward in space stays forward on the ground.
        float[] look = angles(turn(face[0], look(root.getYRot(), root.getXRot())));
        return move(root, ow, to, look[0], look[1], turn(face[0], root.getDeltaMovement()), face[0]);
    }

    /** Offsets around Knowhere in space shrink to a fifth in its realm. */
    public static Vec3 knowhereRealm(Vec3 rel) {
        // 0.2 is the inverse of the 5x in knowhereSpace; a 500-block offset in space becomes 100
        // in the realm.
        Vec3 q = KNOWHERE_C.add(rel.scale(0.2));
        // Keep the height within the realm.
        return new Vec3(q.x, Mth.clamp(q.y, 24, 400.0), q.z);
    }

    /** Realm position to space: five times the offset from Knowhere's centre, kept at least
     * 1303 out. */
    public static Vec3 knowhereSpace(Vec3 pos, double t) {
        Vec3 rk = pos.subtract(KNOWHERE_C).scale(5.0);
        double min = 1303.0;
        // The 1303-block minimum puts exits at least that far from Knowhere in space, so they do
        // not fall straight back into its landing check.
        if (rk.lengthSqr() < min * min)
            rk = rk.lengthSqr() < 1e-6 ? new Vec3(0, min, 0) : rk.normalize().scale(min);
        return SpaceSystem.position(SpaceSystem.Body.KNOWHERE, t).add(rk);
    }

    private static boolean upKnowhere(ServerPlayer p, Entity root, ServerLevel from, double t) {
        ServerLevel space = from.getServer().getLevel(SpaceSystem.SPACE);
        if (space == null) return true;
        return move(root, space, knowhereSpace(root.position(), t),
                root.getYRot(), root.getXRot(), root.getDeltaMovement(), 0);
    }

    private static void turnBack(Entity root, Vec3 rel, Vec3 relMotion) {
        Vec3 out = rel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : rel.normalize();
        // Only inward speed is reflected; 1.6 cancels it and sends back 60% outward, then a 0.6
        // outward push is added.
        double inward = Math.min(0.0, relMotion.dot(out));
        root.setDeltaMovement(relMotion.subtract(out.scale(inward * 1.6)).add(out.scale(0.6)));
        root.hurtMarked = true;
    }

    private static List<ServerPlayer> aboard(Entity root) {
        List<ServerPlayer> out = new ArrayList<>();
        if (root instanceof ServerPlayer sp) out.add(sp);
        // Indirect passengers include riders of riders, so players nested on a vehicle are all
        // moved and told.
        for (Entity e : root.getIndirectPassengers()) if (e instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public static boolean move(Entity root, ServerLevel to, Vec3 pos, float yaw, float pitch,
                               Vec3 speed, int face) {
        List<ServerPlayer> players = aboard(root);
        List<UUID> ids = new ArrayList<>();
        ids.add(root.getUUID());
        for (Entity e : root.getIndirectPassengers()) {
            ids.add(e.getUUID());
            e.resetFallDistance();
        }
        // Fall distance is cleared here and again for each player after arrival.
        root.resetFallDistance();
        // Tell the clients the move is starting.
        for (ServerPlayer sp : players)
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                    new SpaceTransferPayload(0, face, -1));
        int now = to.getServer().getTickCount();
        // changeDimension may hand back a different entity than the one we passed, and
        // everything after has to follow it.
        Entity[] result = new Entity[1];
        // While an id is in MOVING, carrying() reports the entity as mid-transfer, for code that
        // runs during changeDimension.
        MOVING.addAll(ids);
        try {
            DimensionTransition t = new DimensionTransition(to, pos, speed, yaw, pitch,
                    DimensionTransition.DO_NOTHING);
            com.melmelix.world.RealmGuard.authorized(() -> result[0] = root.changeDimension(t));
        } finally {
            // Ids are cleared in finally, so a failed or throwing change never leaves entities
            // marked as moving.
            ids.forEach(MOVING::remove);
        }
        Entity moved = result[0];
        if (moved == null) {
            // The move failed; tell the clients.
            for (ServerPlayer sp : players)
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                        new SpaceTransferPayload(2, face, -1));
            return false;
        }
        // Vehicle id for the clients, -1 when the player moved on foot.
        int vehicle = moved instanceof net.minecraft.world.entity.player.Player ? -1 : moved.getId();
        // The cooldown is keyed on the returned entity, whose UUID may differ from the one passed
        // in.
        LAST.put(moved.getUUID(), now);
        for (ServerPlayer sp : players) {
            LAST.put(sp.getUUID(), now);
            // Clearing the previous position stops the jump across dimensions being read as motion
            // on the next tick.
            PREV.remove(sp.getUUID());
            sp.resetFallDistance();
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                    new SpaceTransferPayload(1, face, vehicle));
        }
        return true;
    }

    private static void zeroG(LivingEntity e, boolean space) {
        AttributeInstance g = e.getAttribute(Attributes.GRAVITY);
        if (g == null) return;
        boolean has = g.hasModifier(ZERO_G);
        if (space && !has) {
            // A total multiplier of -1 scales gravity to zero while leaving other gravity
            // modifiers in place; it is transient, so it is never saved.
            g.addTransientModifier(new AttributeModifier(ZERO_G, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!space && has) {
            g.removeModifier(ZERO_G);
        }
    }

    /** Sets or clears weightlessness for a non-player entity. */
    public static void weigh(Entity e, boolean open) {
        boolean space = open;
        // Players are handled every tick.
        if (e instanceof net.minecraft.world.entity.player.Player) return;
        if (e instanceof net.minecraft.world.entity.LivingEntity living) {
            zeroG(living, space);
            return;
        }
        // Ship entities are left alone.
        if (e.getClass().getName().startsWith("com.melmelix.space.ship.")) return;
        CompoundTag data = e.getPersistentData();
        // No-gravity is only cleared when this code set it, tracked by a saved flag, so entities
        // that were already weightless stay that way.
        if (space && !e.isNoGravity()) {
            e.setNoGravity(true);
            data.putBoolean(GAVE_NO_GRAVITY, true);
        } else if (!space && data.getBoolean(GAVE_NO_GRAVITY)) {
            e.setNoGravity(false);
            data.remove(GAVE_NO_GRAVITY);
        }
    }

    private static final String GAVE_NO_GRAVITY = "melmelix_space_nograv";
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ANCHOR = "melmelix_space_anchor";

    private static final ResourceLocation ZERO_G =
            MelmeLixMod.id("space_zero_g");

    private static final Map<UUID, Integer> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> PREV = new ConcurrentHashMap<>();

    /** Distance from Knowhere's centre past which you leave for space. */
    public static final double KNOWHERE_EXIT = 262.0;
    private static final java.util.Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();

    public static final Vec3 KNOWHERE_C = new Vec3(SpaceSystem.KNOWHERE_CENTRE[0],
            SpaceSystem.KNOWHERE_CENTRE[1], SpaceSystem.KNOWHERE_CENTRE[2]);

    public static final double VOID_MARGIN = 240000.0;
    private static final double MIN_X, MAX_X, MIN_Z, MAX_Z;
    static {
        // Start from the widest values so the first galaxy sets every bound.
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (Galaxy g : Galaxy.values()) {
            x0 = Math.min(x0, g.x - g.limit);
            x1 = Math.max(x1, g.x + g.limit);
            z0 = Math.min(z0, g.z - g.limit);
            z1 = Math.max(z1, g.z + g.limit);
        }
        MIN_X = x0 - VOID_MARGIN;
        MAX_X = x1 + VOID_MARGIN;
        MIN_Z = z0 - VOID_MARGIN;
        MAX_Z = z1 + VOID_MARGIN;
    }

    /** Bodies that have a world, resolved once. */
    private static final SpaceSystem.Body[] LANDABLE = java.util.Arrays.stream(SpaceSystem.Body.values())
            .filter(SpaceTransfer::landable)
            .toArray(SpaceSystem.Body[]::new);

    /** Chunk ticket that preloads the far side of a crossing. */
    public static final TicketType<ChunkPos> TICKET = TicketType.create("melmelix_space_crossing",
            Comparator.comparingLong(ChunkPos::toLong), 100);

    private static void keepOut(ServerPlayer p, Entity root, Vec3 pos, Vec3 motion, double t, int now) {
        SpaceSystem.Body b = SpaceSystem.inside(pos, t);
        // Sites, and bodies with a loaded world, are handled elsewhere and don't bounce you.
        if (b == null || b.site()) return;
        if (landable(b) && p.server.getLevel(b.dimension()) != null) return;
        if (b.isSun()) return;
        Vec3 out = pos.subtract(SpaceSystem.position(b, t));
        out = out.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : out.normalize();
        Vec3 rel = motion.subtract(SpaceSystem.velocity(b, t));
        double inward = Math.min(0.0, rel.dot(out));
        // Push off relative to the body's own motion, with a small outward impulse.
        Vec3 v = rel.subtract(out.scale(inward * 1.6)).add(out.scale(0.25));
        root.setDeltaMovement(v);
        root.hurtMarked = true;
        Integer at = TOLD.get(p.getUUID());
        // The message repeats at most every 60 ticks; now < at resets it after the tick counter
        // starts over.
        if (at == null || now - at > 60 || now < at) {
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.space.no_landing",
                    net.minecraft.network.chat.Component.translatable(b.langKey()))
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }
    }

    private static void keepNear(ServerPlayer p, Entity root, Vec3 pos) {
        // A 32-block slack past the bounds keeps players sitting on the edge from being teleported
        // every tick.
        if (pos.x >= MIN_X - 32 && pos.x <= MAX_X + 32 && pos.z >= MIN_Z - 32 && pos.z <= MAX_Z + 32
                && Math.abs(pos.y) <= LIMIT_Y + 32) return;
        double x = Mth.clamp(pos.x, MIN_X, MAX_X);
        double z = Mth.clamp(pos.z, MIN_Z, MAX_Z);
        double y = Mth.clamp(pos.y, -LIMIT_Y, LIMIT_Y);
        // Players are moved with the player teleport so the client is synced; vehicles use the
        // plain entity teleport.
        if (root == p) p.teleportTo(p.serverLevel(), x, y, z, Set.of(), p.getYRot(), p.getXRot());
        else root.teleportTo(x, y, z);
        root.setDeltaMovement(Vec3.ZERO);
        root.hurtMarked = true;
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.melmelix.space.edge").withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Players are skipped because their gravity is set every tick in onPlayerTick.
        if (event.getLevel().isClientSide() || e instanceof Player) return;
        // Non-player entities take their gravity from where they join.
        weigh(e, com.melmelix.space.site.SpaceSites.open(event.getLevel(), e.position()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        PREV.remove(id);
        LAST.remove(id);
        TOLD.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // MOVING is also cleared on stop in case a transfer was cut off partway.
        MOVING.clear();
        LAST.clear();
        PREV.clear();
        TOLD.clear();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The payload's first field is 0 at the start, 1 on success and 2 on failure, as sent
            // by move.
            event.registrar("1").playToClient(SpaceTransferPayload.TYPE, SpaceTransferPayload.CODEC,
                    (payload, context) -> com.melmelix.space.transfer.client.SpaceTransferClient.handle(payload));
        }
    }
}
