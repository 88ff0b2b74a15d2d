package com.melmelix.space.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A patrol of hostiles: server-side bookkeeping that groups members
 * around one anchor and one shared target.
 */
public final class Squad {
    public final UUID id = UUID.randomUUID();
    public final Faction faction;
    final List<HostileShipEntity> members = new ArrayList<>();
    Vec3 anchor;        // the point it holds over (or loiters at)
    Vec3 waypoint;
    /** The shared target the whole pack swings toward. */
    @Nullable private Entity prey;
    boolean forced;
    boolean retreat;
    int retreatTicks;
    final long born;
    long lastNear;      // last tick some member was inside the bubble
    // fixed attack-ring frame and the member currently diving
    final Vec3 ringU, ringV;
    final double ringSpin;
    int diver = -1;
    long nextDive;
    boolean announced;  // the one line a patrol gets per aggro

    Squad(Faction faction, Vec3 anchor, long now, RandomSource random) {
        this.faction = faction;
        this.anchor = anchor;
        this.waypoint = anchor;
        this.born = now;
        this.lastNear = now;
        // The ring normal leans mostly upward with a random tilt, so each squad circles in its own
        // slightly skewed plane.
        Vec3 n = new Vec3(random.nextGaussian() * 0.5, 1, random.nextGaussian() * 0.5).normalize();
        Vec3 u = n.cross(new Vec3(1, 0, 0));
        // If the normal lies almost along X the cross product nearly vanishes, so Z is used as the
        // second axis instead.
        if (u.lengthSqr() < 1.0E-4) u = n.cross(new Vec3(0, 0, 1));
        this.ringU = u.normalize();
        // ringU and ringV are unit vectors at right angles to each other and to the normal,
        // forming an orthonormal frame for the attack ring.
        this.ringV = n.cross(this.ringU).normalize();
        this.ringSpin = random.nextBoolean() ? 1 : -1;
        // The first dive comes 80 to 159 ticks after spawning, so squads spawned on the same tick
        // do not all dive together.
        this.nextDive = now + 80 + random.nextInt(80);
    }

    public List<HostileShipEntity> members() { return members; }

    /**
     * Counts members that are alive and not yet dying; a hull that is breaking up no longer counts
     * as strength.
     */
    public int alive() {
        int n = 0;
        for (HostileShipEntity m : members) if (m.isAlive() && !m.dying()) n++;
        return n;
    }

    /**
     * The leader is the first living, non-dying member in list order, so leadership passes down
     * the list as members fall. Returns null once none are left.
     */
    @Nullable
    public HostileShipEntity leader() {
        for (HostileShipEntity m : members) if (m.isAlive() && !m.dying()) return m;
        return null;
    }

    @Nullable
    public Entity prey() {
        return prey;
    }

    /**
     * Focus the pack on one entity. Only a change of prey resets the
     * velocity tracker, seeded from the new target's current motion.
     */
    public void hunt(@Nullable Entity e) {
        // Re-hunting the same entity keeps the smoothed velocity; only a real change resets it.
        if (e != this.prey) {
            this.prey = e;
            preyTick = -1;
            preySafe = 0;
            preyVel = e == null ? Vec3.ZERO : e.getDeltaMovement();
            preyAt = e == null ? Vec3.ZERO : e.position();
        }
    }

    // The tracker: one position-derived velocity per tick, however many
    // members ask, smoothed against the previous estimate.
    private Vec3 preyAt = Vec3.ZERO, preyVel = Vec3.ZERO;
    private long preyTick = -1;
    int preySafe;

    /**
     * Only the first call in a game tick samples the prey; later calls that tick get the cached
     * estimate.
     */
    Vec3 preyVelocity(ServerLevel level) {
        if (prey == null) return Vec3.ZERO;
        long now = level.getGameTime();
        if (now != preyTick) {
            Vec3 at = prey.position();
            // A velocity sample is taken only from reads exactly one tick apart; after a gap the
            // position is just re-anchored.
            if (preyTick >= 0 && now - preyTick == 1) {
                Vec3 d = at.subtract(preyAt);
                // a jump between reads is a blink, not a speed
                if (d.lengthSqr() < 30 * 30) preyVel = preyVel.scale(0.5).add(d.scale(0.5));
            }
            preyAt = at;
            preyTick = now;
        }
        return preyVel;
    }

}
