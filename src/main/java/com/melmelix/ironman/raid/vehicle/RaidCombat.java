package com.melmelix.ironman.raid.vehicle;

/**
 * Combat helpers shared by the raid vehicles and their projectiles: target choice, target
 * tracking, lead solving and explosions.
 */
public final class RaidCombat {
    private RaidCombat() {
    }

    /** Ticks one target stays fixed to before we're allowed to rethink it. */
    public static final int STICK_TICKS = 100;

    /** Score reduction for keeping the current target. */
    static final double STAY_BONUS = 40;
    /** Score reduction for the owner player. */
    static final double OWNER_BONUS = 15;
    /** Score added for every peer already targeting the player. */
    static final double LOAD_COST = 70;

    /**
     * Entities that vehicle fire never damages: the tank and jet themselves, insurgents and
     * villagers.
     */
    public static boolean spared(net.minecraft.world.entity.Entity e) {
        return e instanceof RaidTank
                || e instanceof FighterJet
                || e instanceof com.melmelix.ironman.story.InsurgentEntity
                || e instanceof net.minecraft.world.entity.npc.AbstractVillager;
    }

    /** Is this player a legitimate hunt for {@code by}? */
    public static boolean huntable(net.minecraft.world.entity.player.Player p, net.minecraft.world.entity.Entity by) {
        return p != null && p.isAlive() && !p.isSpectator() && !p.isCreative()
                && p.level() == by.level()
                // Players hidden in smoke can't be hunted.
                && !com.melmelix.ironman.suitfx.weapons.SmokeCloudEntity.hides(p);
    }

    /**
     * Pick what to kill. Sticks while the current choice is still huntable, within the keep radius
     * and held for fewer than {@link #STICK_TICKS}; otherwise the player with the lowest
     * {@code distance − stay bonus − owner bonus + load cost × peers on them}.
     *
     * @param owner UUID of a player to prefer (nullable)
     */
    public static net.minecraft.world.entity.player.Player chooseTarget(
            net.minecraft.world.entity.Mob self, net.minecraft.world.entity.player.Player current,
            int heldTicks, java.util.UUID owner, double range, double keep) {
        // The keep radius is compared squared, so keep must be non-negative; a null current fails
        // huntable before distanceToSqr is reached.
        boolean valid = huntable(current, self) && current.distanceToSqr(self) < keep * keep;
        // A valid target held for STICK_TICKS or more is re-scored below, where the stay bonus
        // still favours it but a closer or less crowded player can win.
        if (valid && heldTicks < STICK_TICKS) {
            return current;
        }
        // Nearby mobs of the same class; each one already on a player makes that player less attractive.
        java.util.List<? extends net.minecraft.world.entity.Mob> peers = self.level().getEntitiesOfClass(
                self.getClass(), self.getBoundingBox().inflate(320),
                m -> m != self && m.isAlive());
        net.minecraft.world.entity.player.Player best = null;
        double bestScore = Double.MAX_VALUE;
        for (net.minecraft.world.entity.player.Player p : self.level().players()) {
            if (!huntable(p, self)) {
                continue;
            }
            // Scores are in blocks: a target at 50 blocks with one peer on it scores 50 - 40 + 70
            // = 80, losing to a fresh player at 70.
            double d = Math.sqrt(p.distanceToSqr(self));
            // The current target is held to the keep radius; new ones must be within range.
            if (d > (p == current ? keep : range)) {
                continue;
            }
            double score = d;
            if (p == current) {
                score -= STAY_BONUS;
            }
            // equals is called on the player's UUID, so a null owner simply never matches.
            if (p.getUUID().equals(owner)) {
                score -= OWNER_BONUS;
            }
            for (net.minecraft.world.entity.Mob m : peers) {
                if (m.getTarget() == p) {
                    score += LOAD_COST;
                }
            }
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        // Null when no huntable player is in reach; callers get no fallback target.
        return best;
    }

    /**
     * What the gunner keeps of a target between solves: last position and a smoothed velocity.
     */
    public static final class Track {
        private int id = -1;
        private net.minecraft.world.phys.Vec3 last;
        private net.minecraft.world.phys.Vec3 vel = net.minecraft.world.phys.Vec3.ZERO;

        /**
         * Passing null resets the track, so the next target starts from zero velocity instead of
         * inheriting the old one.
         */
        public void update(net.minecraft.world.entity.Entity t) {
            if (t == null) {
                id = -1;
                last = null;
                vel = net.minecraft.world.phys.Vec3.ZERO;
                return;
            }
            net.minecraft.world.phys.Vec3 p = t.position();
            // A change of entity id also restarts tracking, since a delta between two different
            // entities is not motion.
            if (t.getId() == id && last != null) {
                net.minecraft.world.phys.Vec3 d = p.subtract(last);
                last = p;
                // Jumps of more than 10 blocks in a tick are teleports, not velocity.
                vel = d.lengthSqr() > 100 ? net.minecraft.world.phys.Vec3.ZERO
                        : vel.scale(0.6).add(d.scale(0.4));
            } else {
                id = t.getId();
                last = p;
                vel = net.minecraft.world.phys.Vec3.ZERO;
            }
        }

        public net.minecraft.world.phys.Vec3 velocity() {
            return vel;
        }
    }

    /** Point to aim at: the entity's position at half its height. */
    public static net.minecraft.world.phys.Vec3 centre(net.minecraft.world.entity.Entity t) {
        return t.position().add(0, t.getBbHeight() * 0.5, 0);
    }

    /**
     * Where to aim so that a round of {@code speed} fired from {@code from} right now meets a
     * target at {@code at} moving with {@code vel} ({@code |at + vel·t − from| = speed·t}, solved
     * for the smallest {@code t > 0}). Without a usable solution, {@code t} falls back to
     * distance / speed; it is capped at 80 ticks.
     */
    public static net.minecraft.world.phys.Vec3 intercept(net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 vel, double speed) {
        net.minecraft.world.phys.Vec3 d = at.subtract(from);
        // Coefficients of (|v|² − s²)t² + 2(d·v)t + |d|² = 0; a is near zero when the target moves
        // about as fast as the round.
        double a = vel.lengthSqr() - speed * speed;
        double b = 2 * d.dot(vel);
        double c = d.lengthSqr();
        double t;
        if (Math.abs(a) < 1e-6) {
            // The linear case gives t = −c/b, which is positive only when the target is closing;
            // otherwise the fallback below applies.
            t = Math.abs(b) < 1e-9 ? 0 : -c / b;
        } else {
            double disc = b * b - 4 * a * c;
            if (disc < 0) {
                // No real root means the target outruns the round, so aim at where it will be
                // after the plain flight time.
                t = Math.sqrt(c) / speed;
            } else {
                double sq = Math.sqrt(disc);
                double t1 = (-b - sq) / (2 * a);
                double t2 = (-b + sq) / (2 * a);
                // Take the smaller positive root; if both are negative the larger is kept and the
                // fallback catches it.
                t = Math.min(t1, t2) > 0 ? Math.min(t1, t2) : Math.max(t1, t2);
            }
        }
        // The negated comparison also catches NaN. Example: 40 blocks at speed 4 falls back to t =
        // 10 ticks.
        if (!(t > 0) || t > 80) {
            t = Math.min(80, Math.sqrt(c) / speed);
        }
        return at.add(vel.scale(t));
    }

    /** Facing angles from a direction vector (MC convention: +z south, yaw 0). [degrees] */
    public static float yawOf(net.minecraft.world.phys.Vec3 v) {
        return (float) (Math.atan2(-v.x, v.z) * (180 / Math.PI));
    }

    /**
     * Pitch above the horizontal in degrees; positive is up, the opposite sign of Minecraft's
     * xRot.
     */
    public static float climbOf(net.minecraft.world.phys.Vec3 v) {
        return (float) (Math.atan2(v.y, v.horizontalDistance()) * (180 / Math.PI));
    }

    /** Direction vector from yaw + climb. [degrees] */
    public static net.minecraft.world.phys.Vec3 dir(float yaw, float climb) {
        double y = Math.toRadians(yaw);
        double c = Math.toRadians(climb);
        // Inverse of yawOf and climbOf: yaw 0, climb 0 gives (0, 0, 1), south.
        return new net.minecraft.world.phys.Vec3(-Math.sin(y) * Math.cos(c), Math.sin(c), Math.cos(y) * Math.cos(c));
    }

    /**
     * The shared detonation for shells and missiles. Splash damage falls off with distance;
     * blocks are chipped only when allowed, mob griefing is on and the burst is not in a village.
     *
     * @param struck  an entity the round already hit (takes direct damage), or null
     * @param by      the exploding entity
     * @param owner   the entity credited with the damage, or null
     * @param at      the burst point
     * @param breakBlocks whether this shot may break blocks
     * @param boom     scales the effects; above 1.5 uses the large explosion particle
     */
    public static void blast(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity by,
            net.minecraft.world.entity.Entity owner, net.minecraft.world.phys.Vec3 at,
            net.minecraft.world.entity.LivingEntity struck, float direct, float splash, double radius,
            boolean breakBlocks, float boom) {
        net.minecraft.world.damagesource.DamageSource src = level.damageSources().explosion(by, owner);
        if (struck != null && struck.isAlive()) {
            // Clearing invulnerableTime lets several hits in the same tick all land.
            struck.invulnerableTime = 0;
            struck.hurt(src, direct);
        }
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(radius),
                e -> e != struck && e.isAlive() && !spared(e) && !e.isSpectator())) {
            // Distance is taken to the body centre, so tall entities are measured from mid-height.
            double d = e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(at);
            if (d > radius) {
                continue;
            }
            e.invulnerableTime = 0;
            // Splash falls off linearly to half at the edge: 4 splash at 1.25 of 2.5 blocks deals
            // 3.
            e.hurt(src, splash * (float) (1 - 0.5 * d / radius));
        }
        level.sendParticles(boom > 1.5f
                        ? net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER
                        : net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                at.x, at.y, at.z, boom > 1.5f ? 1 : 2, 0.3, 0.3, 0.3, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, at.x, at.y, at.z,
                (int) (10 * boom), 0.5, 0.5, 0.5, 0.06);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z,
                (int) (8 * boom), 0.6, 0.6, 0.6, 0.03);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 1.2f + boom * 0.6f, 0.95f + level.random.nextFloat() * 0.2f);
        // Even with breakBlocks, terrain stays intact when mob griefing is off or the burst is in
        // a village.
        if (breakBlocks && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING)
                && !level.isVillage(net.minecraft.core.BlockPos.containing(at))) {
            crater(level, by, at);
        }
    }

    /**
     * Small crater at the burst: breaks weak, non-fluid, breakable blocks close to the burst where
     * story protection allows it; about 30% of them drop.
     */
    private static void crater(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity by,
            net.minecraft.world.phys.Vec3 at) {
        net.minecraft.core.BlockPos c = net.minecraft.core.BlockPos.containing(at);
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                c.offset(-2, -2, -2), c.offset(2, 2, 2))) {
            // Keeps a rough sphere of radius about 1.66 inside the 5×5×5 box.
            if (p.distToCenterSqr(at) > 2.75) {
                continue;
            }
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
            // Skips air, unbreakable blocks (negative hardness), blast resistance above 3 and
            // anything holding fluid.
            if (s.isAir() || s.getDestroySpeed(level, p) < 0 || s.getBlock().getExplosionResistance() > 3
                    || !s.getFluidState().isEmpty()
                    || !com.melmelix.world.StoryProtection.canBreakByEffect(level, p, by)) {
                continue;
            }
            // betweenClosed reuses one mutable position, so it is copied before being handed on.
            level.destroyBlock(p.immutable(), level.random.nextFloat() < 0.3f, by);
        }
    }
}
