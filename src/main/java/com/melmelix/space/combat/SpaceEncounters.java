package com.melmelix.space.combat;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.JumpDrive;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCrew;
import com.melmelix.space.site.SpaceSites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Hostile encounters in space. Once a second each player in the space dimension who is valid prey
 * gets a roll against the threat of the sector around them; when their cooldown has run out and
 * there is room, a faction squad is spawned near them. Squads that have had no player near them
 * for {@link #FORGET} ticks warp out. At most {@link #MAX_SQUADS} squads roll in at a time.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SpaceEncounters {
    /**
     * Caps the squads alive at once; a roll made while this many squads exist is pushed back 200
     * ticks rather than dropped.
     */
    public static final int MAX_SQUADS = 3;

    /** Ticks without a player near any member before a squad warps out. */
    static final int FORGET = 20 * 15;
    /** Base delay before a player's first roll. */
    static final int GRACE = 25 * 20;
    /** Base rest between one spawned squad and the next roll. */
    static final int LULL = 100 * 20;

    private SpaceEncounters() {}

    /**
     * Squads are added only on the server tick thread, by spawn and adopt, and are pruned once a
     * second in onServerTick.
     */
    private static final List<Squad> SQUADS = new ArrayList<>();
    /** Player UUID to the game time of their next roll. Not persisted. */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    /** Registers a squad that was formed elsewhere. */
    static void adopt(Squad s) {
        // A list rather than a set, so the contains check keeps a squad that is adopted twice from
        // being aged and warped out twice.
        if (!SQUADS.contains(s)) SQUADS.add(s);
    }

    // ----- who is fair game -----------------------------------------------------------------

    /** The crew of a ship: who is at the helm, who is aboard, or who the ship's crew lookup finds. */
    @Nullable
    public static ServerPlayer crewOf(SpaceshipEntity ship) {
        // The helm comes first, so a ship carrying several players is always credited to its
        // pilot.
        if (ship.getControllingPassenger() instanceof ServerPlayer p) return p;
        for (Entity e : ship.getPassengers())
            if (e instanceof ServerPlayer p) return p;
        return ShipCrew.aboard(ship);
    }

    /**
     * Does this get attacked?
     *
     * @param provoked whether the target started the fight; a provoked target is attacked even in
     *     creative mode
     */
    public static boolean validPrey(Entity e, boolean provoked) {
        // A ship is only prey out in space and not while jumping.
        if (e instanceof SpaceshipEntity s) {
            // A ship that is docked or mid-jump is never prey, whoever is aboard.
            if (!s.inSpace() || JumpDrive.jumping(s)) return false;
            ServerPlayer p = crewOf(s);
            // An unmanned ship is not prey, and neither is one crewed only by a spectator.
            return p != null && !p.isSpectator() && (provoked || !p.isCreative());
        }
        // A player on foot counts only when riding nothing; a player in a ship is judged through
        // the ship instead.
        if (e instanceof Player p)
            return !p.isSpectator() && (provoked || !p.isCreative())
                    && p.getVehicle() == null && SpaceSites.open(p);
        return false;
    }

    /**
     * The nearest valid prey within range. A player riding a ship counts as their ship.
     */
    @Nullable
    public static Entity findPrey(ServerLevel level, Vec3 pos, double range) {
        Entity best = null;
        double bd = range * range;
        for (ServerPlayer p : level.players()) {
            // A player riding a ship is measured as the ship, so the distance is taken from the
            // hull.
            Entity e = p.getRootVehicle() instanceof SpaceshipEntity s ? s : p;
            double d = e.distanceToSqr(pos);
            // The distance check runs first because it is cheap; the strict less-than means that
            // on a tie the earlier player wins.
            if (d < bd && validPrey(e, false)) {
                bd = d;
                best = e;
            }
        }
        // Only when no player was found: ships with nobody at the helm.
        if (best == null) {
            // The search box is an axis-aligned cube, so the squared-distance check below still
            // limits the result to the sphere of the given range.
            for (SpaceshipEntity s : level.getEntitiesOfClass(SpaceshipEntity.class,
                    new AABB(pos, pos).inflate(range), s -> s.getControllingPassenger() == null)) {
                double d = s.distanceToSqr(pos);
                if (d < bd && validPrey(s, false)) {
                    bd = d;
                    best = s;
                }
            }
        }
        return best;
    }

    /** Every hostile currently alive near a point. */
    public static List<HostileShipEntity> hostilesNear(ServerLevel level, Vec3 pos, double radius) {
        List<HostileShipEntity> out = new ArrayList<>();
        double r2 = radius * radius;
        for (Squad s : SQUADS)
            for (HostileShipEntity m : s.members)
                if (m.isAlive() && !m.dying() && m.level() == level && m.distanceToSqr(pos) <= r2)
                    out.add(m);
        return out;
    }

    /** Is anything shooting at this ship right now? */
    public static boolean inCombat(Entity ship) {
        return SpaceCombat.inCombat(ship);
    }

    // ----- composition ----------------------------------------------------------------------

    /** What a faction sends at each strength, from 1 to 4. */
    static List<HostileKind> compose(Faction f, int strength) {
        // Out-of-range strengths are clamped, so 0 acts as 1 and 7 acts as 4.
        strength = Mth.clamp(strength, 1, 4);
        List<HostileKind> out = new ArrayList<>();
        HostileKind big = switch (f) {
            case KREE -> HostileKind.KREE_SENTINEL;
            case CHITAURI -> HostileKind.CHITAURI_LEVIATHAN;
            default -> HostileKind.PIRATE_MARAUDER;
        };
        HostileKind small = switch (f) {
            case KREE -> HostileKind.KREE_DRONE;
            case CHITAURI -> HostileKind.CHITAURI_SKIFF;
            default -> HostileKind.PIRATE_RAIDER;
        };
        if (strength >= 3) out.add(big); // one heavy ship leads the stronger squads
        // The number of escorts per faction and strength.
        int n = switch (f) {
            // The escort count drops at strength 3 because a heavy ship joins the squad from
            // strength 3 up. For the Chitauri, strength 2 gives 4 skiffs while strength 3 gives 1
            // leviathan and 3 skiffs.
            case CHITAURI -> strength == 1 ? 3 : strength == 2 ? 4 : strength == 3 ? 3 : 5;
            case KREE -> strength == 1 ? 4 : strength == 2 ? 6 : strength == 3 ? 4 : 6;
            default -> strength == 1 ? 2 : strength == 2 ? 3 : strength == 3 ? 2 : 4;
        };
        for (int i = 0; i < n; i++) out.add(small);
        return out;
    }

    // ----- spawning -------------------------------------------------------------------------

    public static List<HostileShipEntity> spawnSquad(ServerLevel level, Vec3 near, Faction f,
                                                     int strength, @Nullable Entity prey) {
        return spawnSquad(level, near, f, strength, prey, false);
    }

    /**
     * @param near where the fight will be; the squad forms at a distance from here
     * @return the ships actually spawned; empty if nothing could be placed
     */
    public static List<HostileShipEntity> spawnSquad(ServerLevel level, Vec3 near, Faction f,
                                                     int strength, @Nullable Entity prey,
                                                     boolean force) {
        return spawn(level, near, f, compose(f, strength), prey, force);
    }

    /**
     * Spawn a wing whose composition is decided by the caller.
     */
    static List<HostileShipEntity> spawn(ServerLevel level, Vec3 near, Faction f,
                                         List<HostileKind> kinds, @Nullable Entity prey,
                                         boolean force) {
        List<HostileShipEntity> out = new ArrayList<>();
        // Nothing spawns in a safe sector unless the spawn is forced.
        if (level.dimension() != SpaceSystem.SPACE || (!force && Sectors.safe(level, near))) return out;
        Vec3 spot = findSpot(level, near, prey, force);
        if (spot == null) return out;

        // The squad faces the point it was sent to.
        Vec3 facing = near.subtract(spot);
        // If the spot lies on top of the target point there is no direction to face, so a fixed +Z
        // heading keeps normalize from dividing by zero.
        if (facing.lengthSqr() < 1.0D) facing = new Vec3(0, 0, 1);
        facing = facing.normalize();
        Vec3 right = HostileBrain.right(facing);

        Squad squad = new Squad(f, spot, level.getGameTime(), level.random);
        // Formation: lead ship first, the rest alternating to either side and further back.
        // Spacing grows with the width of the first hull.
        double gap = 8.0 + kinds.get(0).width * 1.3;
        for (int i = 0; i < kinds.size(); i++) {
            HostileKind k = kinds.get(i);
            // Ship i goes in row (i+1)/2, on the right for even i and the left for odd i. Indices
            // 0 to 4 land in rows 0,1,1,2,2 on sides +,-,+,-,+.
            int row = (i + 1) / 2;
            int side = (i % 2 == 1) ? -1 : 1;
            Vec3 at = spot.add(right.scale(side * row * gap))
                    .add(facing.scale(-row * gap * 0.8))
                    .add(0, side * row * 1.5, 0);
            // Skip slots that are unloaded or would spawn the ship inside something.
            AABB box = new AABB(at, at).inflate(k.width * 0.5 + 1.0, k.height * 0.5 + 1.0, k.width * 0.5 + 1.0);
            // A blocked slot is skipped rather than moved, so a squad can arrive short. The slot
            // number is taken from the members actually placed.
            if (!level.isLoaded(BlockPos.containing(at)) || !level.noCollision(box)) continue;
            HostileShipEntity e = HostileShipEntity.create(level, k, at, facing);
            e.squad = squad;
            e.slot = squad.members.size();
            squad.members.add(e);
            level.addFreshEntity(e);
            out.add(e);
        }
        // The squad is registered only when at least one ship was placed, so a squad in the list
        // never starts out empty.
        if (out.isEmpty()) return out;
        SQUADS.add(squad);

        squad.forced = force;
        // The squad starts out hunting the prey it was sent for, if that is still valid prey.
        squad.hunt(prey != null && validPrey(prey, force) ? prey : null);

        level.sendParticles(ParticleTypes.FLASH, spot.x, spot.y, spot.z, 3, gap, 2, gap, 0);
        level.playSound(null, spot.x, spot.y, spot.z, CombatSounds.WARP_IN.get(), SoundSource.HOSTILE, 8.0F, 1.0F);
        return out;
    }

    /** A loaded, open point at a distance from {@code near}, preferably ahead of the prey. */
    @Nullable
    private static Vec3 findSpot(ServerLevel level, Vec3 near, @Nullable Entity prey, boolean force) {
        RandomSource r = level.random;
        // Distance scales with the simulation distance, within fixed bounds.
        int sim = level.getServer().getPlayerList().getSimulationDistance();
        // A simulation distance of 8 gives 88, which is raised to 90; a distance of 12 gives 152.
        // The bounds keep spawns between 90 and 230 blocks out.
        double far = Mth.clamp(sim * 16.0 - 40.0, 90.0, 230.0);
        // Prefer the direction the prey is moving, or else looking.
        Vec3 heading = prey == null ? Vec3.ZERO : prey.getDeltaMovement();
        // Below 0.2 blocks per tick the prey counts as still, and its look direction is used
        // instead.
        if (heading.lengthSqr() < 0.04D && prey != null) heading = prey.getLookAngle();
        for (int i = 0; i < 16; i++) {
            Vec3 dir;
            if (heading.lengthSqr() > 1.0E-4D) {
                Vec3 f = heading.normalize();
                Vec3 rt = HostileBrain.right(f);
                Vec3 up = rt.cross(f);
                // The yaw spread widens on each failed try, from 150 degrees up to 330 degrees on
                // the sixteenth.
                double yaw = (r.nextDouble() - 0.5D) * Math.toRadians(150 + i * 12);
                double pitch = (r.nextDouble() - 0.5D) * Math.toRadians(40);
                dir = f.scale(Math.cos(yaw) * Math.cos(pitch))
                        .add(rt.scale(Math.sin(yaw) * Math.cos(pitch)))
                        .add(up.scale(Math.sin(pitch)));
            } else {
                double a = r.nextDouble() * Math.PI * 2.0D;
                dir = new Vec3(Math.cos(a), (r.nextDouble() - 0.5D) * 0.5D, Math.sin(a)).normalize();
            }
            double d = far * (0.6D + 0.4D * r.nextDouble());
            // The spot is also pushed 20 ticks' worth of the prey's motion ahead.
            Vec3 at = near.add(dir.scale(d)).add(heading.scale(20));
            // The spot is kept 24 blocks clear of both build limits.
            if (at.y < level.getMinBuildHeight() + 24 || at.y > level.getMaxBuildHeight() - 24)
                at = new Vec3(at.x, Mth.clamp(at.y, level.getMinBuildHeight() + 24.0D,
                        level.getMaxBuildHeight() - 24.0D), at.z);
            if (!level.isLoaded(BlockPos.containing(at))) continue;
            // A spot needs a clear box of 24 blocks around it, which is larger than any single
            // slot check.
            if (!level.noCollision(new AABB(at, at).inflate(12.0))) continue;
            // No spawns in a safe sector unless forced.
            if (!force && Sectors.safe(level, at)) continue;
            return at;
        }
        // After sixteen failed tries nothing is spawned, and the caller gets an empty list.
        return null;
    }

    // ----- the word -------------------------------------------------------------------------

    private static List<ServerPlayer> crew(Entity prey) {
        List<ServerPlayer> out = new ArrayList<>();
        if (prey instanceof ServerPlayer p) {
            out.add(p);
        } else if (prey instanceof SpaceshipEntity s) {
            for (Entity e : s.getIndirectPassengers())
                if (e instanceof ServerPlayer p) out.add(p);
            ServerPlayer in = ShipCrew.aboard(s);
            // The crew lookup may return a player who is already a passenger, so the contains
            // check stops that player being told twice.
            if (in != null && !out.contains(in)) out.add(in);
        }
        return out;
    }

    static void announce(ServerLevel level, Squad s, Entity prey) {
        for (ServerPlayer p : crew(prey)) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.combat.contact." + s.faction.id(), s.alive())
                    .withStyle(ChatFormatting.RED), false);
            p.playNotifySound(CombatSounds.CONTACT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    static void brokeOff(ServerLevel level, Squad s, Entity prey) {
        for (ServerPlayer p : crew(prey))
            p.displayClientMessage(Component.translatable("message.melmelix.combat.broke_off",
                    Component.translatable(s.faction.langKey())).withStyle(ChatFormatting.AQUA), false);
    }

    // ----- the second -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(SpaceSystem.SPACE);
        if (level == null) return;
        // Server tick count is used for the pacing here, while cooldowns use game time.
        int tick = server.getTickCount();

        // Pull salvage pods toward ships flown by their crew.
        if (tick % 4 == 1)
            for (ServerPlayer p : level.players())
                if (p.getRootVehicle() instanceof SpaceshipEntity s && s.inSpace() && crewOf(s) == p)
                    SpaceLoot.tractor(level, s, p);

        // The aging and rolling below run once a second, at an offset from the tractor ticks.
        if (tick % 20 != 7) return;
        long now = level.getGameTime();

        // Age the squads: drop removed members, and warp out squads nobody has been near for a while.
        Iterator<Squad> it = SQUADS.iterator();
        while (it.hasNext()) {
            Squad s = it.next();
            s.members.removeIf(e -> e.isRemoved());
            if (s.members.isEmpty()) {
                it.remove();
                continue;
            }
            boolean near = false;
            for (HostileShipEntity m : s.members)
                if (level.getNearestPlayer(m.getX(), m.getY(), m.getZ(), 420.0, false) != null) {
                    near = true;
                    break;
                }
            if (near) s.lastNear = now;
            else if (now - s.lastNear > FORGET) {
                // The copy guards against warpOut changing the members list during the loop.
                for (HostileShipEntity m : new ArrayList<>(s.members)) m.warpOut();
                it.remove();
            }
        }

        // On peaceful difficulty no rolls happen and every cooldown is dropped, so each player
        // gets a fresh grace period when the difficulty goes back up.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            NEXT.clear();
            return;
        }
        for (ServerPlayer p : level.players()) roll(level, p, now);
    }

    private static void roll(ServerLevel level, ServerPlayer p, long now) {
        Entity root = p.getRootVehicle();
        // A player riding anything other than a ship rolls as themselves, and validPrey then
        // rejects them.
        Entity self = root instanceof SpaceshipEntity ? root : p;
        float threat = Sectors.threat(level, self.position());
        // No threat here or not valid prey: forget the cooldown.
        if (threat <= 0.0F || !validPrey(self, false)) {
            // Leaving a threat zone or becoming invalid resets the cooldown, so coming back starts
            // a new grace period.
            NEXT.remove(p.getUUID());
            return;
        }
        // Only the ship's crew member rolls for it.
        if (self instanceof SpaceshipEntity s && crewOf(s) != p) return;

        RandomSource r = level.random;
        Long next = NEXT.get(p.getUUID());
        if (next == null) {
            // The first roll lands between 25 and 50 seconds from now.
            NEXT.put(p.getUUID(), now + GRACE + r.nextInt(GRACE));
            return;
        }
        if (now < next) return;

        // Any hostile within 520 blocks postpones the roll, so squads do not stack on the same
        // player.
        if (SQUADS.size() >= MAX_SQUADS || !hostilesNear(level, self.position(), 520).isEmpty()) {
            // Try again shortly.
            NEXT.put(p.getUUID(), now + 200);
            return;
        }

        Vec3 at = self.position();
        Faction f = Sectors.pick(r, at.x, at.z);
        // A threat of 2 gives round(1.6 to 2.9), which is a strength of 2 or 3.
        int strength = Mth.clamp(Math.round(threat + r.nextFloat() * 1.3F - 0.4F), 1, 4);
        // Strength is capped by the ship's tier; a player on foot only ever gets strength 1.
        if (self instanceof SpaceshipEntity s) strength = Math.min(strength, s.tier().level() + 1);
        else strength = 1;

        List<HostileShipEntity> wing = spawnSquad(level, at, f, strength, self);
        float pace = 0.6F + threat * 0.4F; // higher threat shortens the rest
        // A failed spawn retries in 200 ticks. Otherwise, at threat 1 the pace is 1.0 and the rest
        // is 100 to 200 seconds; at threat 2 the pace is 1.4 and the rest is about 71 to 143
        // seconds.
        NEXT.put(p.getUUID(), now + (wing.isEmpty() ? 200 : (long) ((LULL + r.nextInt(LULL)) / pace)));
    }

    /** Warp out every squad at once; returns how many ships left. */
    static int clearAll() {
        int n = 0;
        for (Squad s : SQUADS)
            for (HostileShipEntity m : new ArrayList<>(s.members))
                if (!m.isRemoved()) {
                    m.warpOut();
                    n++;
                }
        // Every squad is removed, including members that were already gone.
        SQUADS.clear();
        return n;
    }

    // ----- lifecycle ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SQUADS.clear();
        // Cooldowns and squads live only in memory, so the next server start begins with none.
        NEXT.clear();
        SpaceCombat.clear();
    }
}
