package com.melmelix.quantum.realm.fauna;

import com.melmelix.quantum.realm.QuantumCamps;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.creature.CreatureRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * One animal's decision-making. Each think picks an action and a goal position
 * from the species' profile in {@link FaunaEcoTable} and the creatures around it.
 */
final class EcoBrain {

    /** Think interval. */
    static final int THINK = 10;
    /** Range within which a player keeps the brain active. */
    static final double LOD = 8.0 * 8.0;
    /** Hunger at which a grazer looks for forage. */
    static final int GRAZE_AT = 60;
    /** Hunger at which a predator picks a victim. */
    static final int HUNT_AT = 150;

    // What the brain decided for this body.
    static final int NONE = 0, FLEE = 1, REST = 2, GRAZE = 3, FOLLOW = 4, TRAVEL = 5,
            LOOK = 6;
    // Bits passed to ecoFlags.
    static final int F_REST = 1, F_GRAZE = 2, F_ALERT = 4, F_DUG = 8,
            F_FROZEN = 16;

    private final RealmFaunaEntity me;
    private final FaunaEcology eco;
    int act = NONE;
    Vec3 goal;
    BlockPos home;
    BlockPos grazeAt;
    int hunger;
    int feeding;
    int warned;
    int alarm;       // thinks left running toward `goal`
    int restless;    // thinks without reaching the current graze or travel goal
    float heading;
    boolean settled;
    private int homeTries;

    EcoBrain(RealmFaunaEntity me) {
        this.me = me;
        this.eco = FaunaEcoTable.of(me.species().id());
        // Spreads starting headings by entity id using the golden-ratio fraction: id 3 gives
        // 3*0.618 mod 1 = 0.854, times 2π ≈ 5.37 radians.
        this.heading = (me.getId() * 0.618034f % 1f) * 6.2831855f;
        // Starts below GRAZE_AT so a fresh animal does not graze at once.
        this.hunger = me.getRandom().nextInt(GRAZE_AT);
    }

    /** The species' ecological profile. */
    FaunaEcology eco() {
        return eco;
    }

    void save(CompoundTag tag) {
        if (home != null) tag.put("EcoHome", NbtUtils.writeBlockPos(home));
        tag.putInt("EcoHunger", hunger);
        tag.putBoolean("EcoSettled", settled);
    }

    void load(CompoundTag tag) {
        home = NbtUtils.readBlockPos(tag, "EcoHome").orElse(null);
        hunger = tag.getInt("EcoHunger");
        settled = tag.getBoolean("EcoSettled");
        // The leash is not saved, so it is restored here from the saved home; radius 10 matches
        // settle.
        if (settled && home != null) me.restrictTo(home, 10);
    }

    /** Fixes this spot as home and keeps the animal near it. */
    void settle(BlockPos at) {
        home = at;
        settled = true;
        me.restrictTo(at, 10);
        // A settled animal must not despawn, or its home would be lost with it.
        me.setPersistenceRequired();
    }

    boolean awake() {
        return RealmClock.awake(eco.cycle(), me.level());
    }

    /** Whether the animal is roused for this entity: awake, close, or recently hurt. */
    boolean wakesFor(LivingEntity e) {
        // 36.0 is a squared distance, so within 6 blocks.
        return awake() || me.distanceToSqr(e) < 36.0 || me.getLastHurtByMob() != null;
    }

    /** A meal is had: the hunger is spent and a slow browse begins. */
    void fed() {
        hunger = 0;
        feeding = 6;
    }

    void think() {
        if (!(me.level() instanceof ServerLevel level)) return;
        int flags = 0;

        // No player nearby: stay idle, resting while asleep.
        Player near = level.getNearestPlayer(me, LOD);
        // With no player within 8 blocks nothing advances, not even hunger, so distant animals
        // cost one player lookup per think.
        if (near == null) {
            act = NONE;
            // A sleeping animal shows rest unless it has a target; an awake one shows nothing.
            me.ecoFlags(awake() || me.getTarget() != null ? 0 : F_REST);
            return;
        }

        hunger++;
        if (alarm > 0) alarm--;
        LivingEntity target = me.getTarget();

        boolean awake = awake();

        // One scan of the neighbourhood answers who leads, who is my partner,
        // who hunts me and whom I hunt.
        List<RealmFaunaEntity> around = level.getEntitiesOfClass(RealmFaunaEntity.class,
                me.getBoundingBox().inflate(16, 8, 16), e -> e != me && e.isAlive());
        String id = me.species().id();
        // The leader is the lowest entity id among same-species neighbours, including itself, so
        // every member of a group picks the same leader without talking.
        RealmFaunaEntity leader = me;
        RealmFaunaEntity partner = null, hunter = null, quarry = null;
        // Hunters start capped at 100 squared, so none beyond 10 blocks counts even if targeting
        // this animal from up to 14.
        double hunterD = 100.0, quarryD = 1e9, partnerD = 1e9;
        for (int i = 0, n = around.size(); i < n; i++) {
            RealmFaunaEntity o = around.get(i);
            String oid = o.species().id();
            double d = me.distanceToSqr(o);
            if (oid.equals(id)) {
                if (o.getId() < leader.getId()) leader = o;
            } else {
                if (oid.equals(eco.partner()) && d < partnerD) {
                    partner = o;
                    partnerD = d;
                }
                // A hunter targeting me counts from further away; one hunting
                // something else only when it is close.
                if (o.brain().eco.hunts(id)
                        && (o.getTarget() == me ? d < 196.0 : d < 30.0)
                        && d < hunterD && o.getTarget() != null) {
                    hunter = o;
                    hunterD = d;
                }
                if (eco.hunts(oid) && d < quarryD) {
                    quarry = o;
                    quarryD = d;
                }
            }
        }

        int choice = NONE;
        Vec3 to = null;
        boolean real = !near.isCreative() && !near.isSpectator();
        double pd = me.distanceToSqr(near);

        char react = eco.react();
        // 'U' only sets the frozen flag; it leaves choice untouched so later steps still decide
        // the action.
        if (react == 'U') {
            // Freezes while a player within range is looking at it.
            boolean seen = real && pd < 32.0 * 32.0 && watched(near);
            if (seen) flags |= F_FROZEN;
        } else if (real && target == null) {
            if (react == 'F' && pd < 64.0) {
                choice = FLEE;
                to = near.position();
            } else if (react == 'W'
                    && (pd < 25.0 || (pd < 11.0 * 11.0 && near.isSprinting()))) {
                choice = FLEE;              // and warn the rest of the kind
                to = near.position();
                raise(around, id, near.position());
            } else if (react == 'C' && pd > 16.0 && pd < 12.0 * 12.0 && awake
                    && !near.isSprinting()) {
                // Curious: watch the player from a short distance.
                choice = LOOK;
                to = near.position();
            } else if (react == 'T' && !me.species().ambient()) {
                // Territorial: warn a player near it or its home, then attack.
                double hd = home != null ? near.distanceToSqr(Vec3.atCenterOf(home)) : pd;
                // Whichever is closer counts, the player to the animal or to its home, both
                // squared; within 6 blocks it warns.
                if (Math.min(hd, pd) < 36.0) {
                    flags |= F_ALERT;
                    me.getLookControl().setLookAt(near, 30, 30);
                    // The sound plays only on the first warning think, not every think.
                    if (++warned == 1) me.playAmbientSound();
                    // After more than six warning thinks, with the player within about 4.5 blocks,
                    // the warning turns into an attack and the count resets.
                    if (warned > 6 && Math.min(hd, pd) < 20.0) {
                        me.setTarget(near);
                        warned = 0;
                    }
                } else warned = Math.max(0, warned - 1);
            }
        }

        // A predator bears down — flee it, and alarm a guarding partner's kind.
        if (hunter != null && (me.species().ambient() || me.getHealth() < me.getMaxHealth() * 0.5f)) {
            choice = FLEE;
            to = hunter.position();
            if (eco.bond() == 'G' && partner != null) {
                partner.brain().raise(around, eco.partner(), hunter.position());
                partner.brain().alarmed(hunter.position());
            }
        }
        // A kin's alarm call sends us running, even though we "saw" nothing ourselves.
        if (alarm > 0 && goal != null && choice == NONE && target == null) {
            choice = FLEE;
            to = goal;
        }

        // A diet that names other creatures makes this species a predator: a fed
        // hunter stands down and lets its prey pass; a hungry one picks a victim.
        if (eco.prey().length > 0) {
            boolean fauna = target instanceof RealmFaunaEntity;
            // Dropping the target also when asleep keeps a predator from chasing prey through its
            // rest time.
            if (fauna && (hunger < HUNT_AT || !awake)) {
                me.setTarget(null);
                target = null;
            } else if (target == null && awake && hunger >= HUNT_AT && quarry != null
                    && choice == NONE) {
                me.setTarget(quarry);
                target = quarry;
                if (eco.social() == 'P') {
                    // A pack hunts together: idle kin join in on the same quarry.
                    for (int i = 0, n = around.size(); i < n; i++) {
                        RealmFaunaEntity o = around.get(i);
                        if (o.species().id().equals(id) && o.getTarget() == null) {
                            o.setTarget(quarry);
                            // Raising joined kin to HUNT_AT stops their own next think from
                            // dropping the shared target for lack of hunger.
                            o.brain().hunger = Math.max(o.brain().hunger, HUNT_AT);
                        }
                    }
                }
            }
        }

        // Ordinary life, when nothing pressing is on.
        if (target != null) {
            // With a target the body's own combat handles movement; the brain only clears its
            // choice.
            choice = NONE; // engage
        } else if (choice == NONE) {
            if (feeding > 0) {
                feeding--;
                flags |= F_GRAZE;
                choice = REST;
                to = me.position();
                if (grazeAt != null) {
                    BlockState s = level.getBlockState(grazeAt);
                    if (!s.isAir())
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                                grazeAt.getX() + 0.5, grazeAt.getY() + 0.6,
                                grazeAt.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.02);
                    // Eats on every other think; feeding counts down from 6, so three eating
                    // sounds per meal.
                    if (feeding % 2 == 0) me.playSound(SoundEvents.GENERIC_EAT, 0.35f, me.getVoicePitch());
                    if (feeding == 0) {
                        me.heal(2);
                        grazeAt = null;
                    }
                }
            } else if (!awake) {
                choice = REST;
                to = home != null ? Vec3.atBottomCenterOf(home) : me.position();
                // 6.0 is squared, about 2.4 blocks; with no home the animal rests wherever it is.
                boolean there = home == null || me.distanceToSqr(to) < 6.0;
                if (there) {
                    flags |= F_REST;
                    if (eco.home() == 'B' && home != null) flags |= F_DUG;
                }
            } else if (eco.graze() != null && hunger >= GRAZE_AT
                    && (grazeAt != null || findGraze(level))) {
                choice = GRAZE;
                // grazeAt is not null here, because findGraze sets it when it returns true.
                to = Vec3.atCenterOf(grazeAt);
                // Reach grows with body width: a 1-wide body reaches 0.5 + 1.9 = 2.4 blocks,
                // compared squared.
                double reach = me.getBbWidth() * 0.5 + 1.9;
                if (me.distanceToSqr(to) < reach * reach
                        || (me.species().airborne() && me.distanceToSqr(to) < 9)) {
                    fed();
                } else if (++restless > 40) { // can't get there — try another patch
                    grazeAt = null;
                    restless = 0;
                }
            } else if (partner != null && eco.bond() != '-' && eco.bond() != 'G') {
                // Bonded ways of being: share a perch, share the grooming.
                double keep = eco.bond() == 'S' ? 2.0 : 3.5;
                if (partnerD > keep * keep) {
                    choice = FOLLOW;
                    // A flier perches on its partner's back; walkers stand beside.
                    to = partner.position().add(0, partner.getBbHeight()
                            + (me.species().airborne() ? 0.6 : 0), 0);
                } else if (eco.bond() == 'C' && (hunger % THINK) == 0
                        && (partner.getHealth() < partner.getMaxHealth()
                                || me.getHealth() < me.getMaxHealth())) {
                    // Grooming heals both a little.
                    partner.heal(1);
                    me.heal(1);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            partner.getX(), partner.getY(0.9), partner.getZ(), 3,
                            0.4, 0.3, 0.4, 0);
                }
            } else if (eco.sociable() && leader != me) {
                // Herd or flock: stay within the spread around the leader.
                double sp = eco.spread();
                if (me.distanceToSqr(leader) > sp * sp) {
                    choice = FOLLOW;
                    // Each member gets one of seven fixed angles by id, so followers spread around
                    // the leader at 0.45 of the spread instead of stacking on it.
                    double a = (me.getId() % 7) * 0.9;
                    to = leader.position().add(Math.cos(a) * sp * 0.45, 0, Math.sin(a) * sp * 0.45);
                }
                if (home == null && leader.brain().home != null)
                    home = leader.brain().home; // share the leader's home
            } else if (eco.migrates() && !settled) {
                choice = TRAVEL;
                to = ahead(level);
            }

            // The group leader (or a loner) finds or makes a home while awake.
            if (eco.home() != 'N' && home == null && awake
                    && leader == me && homeTries < 6 && me.getRandom().nextInt(12) == 0) {
                makeHome(level);
            }
        }

        // Other paths reset restless so a graze or travel count starts fresh.
        if (choice != act || choice != GRAZE && choice != TRAVEL) restless = 0;
        act = choice;
        // A null destination leaves the previous goal, which alarmed or ahead may still use.
        if (to != null) goal = to;
        me.ecoFlags(flags);
    }

    /** Call every same-kind body within range to flee {@code from} too. */
    private void raise(List<RealmFaunaEntity> around, String kind, Vec3 from) {
        for (int i = 0, n = around.size(); i < n; i++) {
            RealmFaunaEntity o = around.get(i);
            // Animals busy fighting ignore the call.
            if (o.species().id().equals(kind) && o.getTarget() == null) o.brain().alarmed(from);
        }
    }

    /** A kin's alarm passes the order along. */
    void alarmed(Vec3 from) {
        // Eight thinks of fleeing, counted down in think.
        alarm = 8;
        goal = from;
        act = FLEE;
    }

    /** Whether the player is looking toward this animal and can see it. */
    private boolean watched(Player p) {
        Vec3 look = p.getViewVector(1f).normalize();
        Vec3 to = new Vec3(me.getX() - p.getX(),
                me.getY(0.6) - p.getEyeY(), me.getZ() - p.getZ());
        double d = to.length();
        // A near-zero distance would divide by zero; above 0.55 the animal is within about 57
        // degrees of the view line.
        if (d <= 1.0e-3 || look.dot(to.scale(1 / d)) <= 0.55) return false;
        return p.hasLineOfSight(me);
    }

    /** Samples random nearby columns for a block in the species' graze tag.
     *  On failure, lowers hunger so the search waits a while. */
    private boolean findGraze(ServerLevel level) {
        TagKey<Block> tag = eco.grazeTag();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = me.getBlockX(), by = me.getBlockY(), bz = me.getBlockZ();
        boolean air = me.species().airborne();
        for (int i = 0; i < 12; i++) {
            int x = bx + me.getRandom().nextInt(17) - 8;
            int z = bz + me.getRandom().nextInt(17) - 8;
            // Fliers search down from the surface; walkers from 2 above their feet, 6 and 4 blocks
            // deep.
            int top = air ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1 : by + 2;
            for (int y = top; y >= top - (air ? 6 : 4); y--) {
                if (level.getBlockState(m.set(x, y, z)).is(tag)) {
                    grazeAt = m.immutable();
                    return true;
                }
            }
        }
        // Resetting to 48 means twelve more active thinks before GRAZE_AT is reached again.
        hunger = 48; // nothing here either; give it a while
        return false;
    }

    /** Next travel point for a migrating animal. Keeps the current goal until it
     *  is reached or too many thinks pass; otherwise steps along the heading,
     *  turning away from spots outside its region, camps or steep drops. */
    private Vec3 ahead(ServerLevel level) {
        if (goal != null && act == TRAVEL
                && me.distanceToSqr(goal.x, me.getY(), goal.z) > 16.0 && ++restless < 30) {
            return goal;
        }
        restless = 0;
        for (int i = 0; i < 4; i++) {
            double x = me.getX() + Math.cos(heading) * 14.0;
            double z = me.getZ() + Math.sin(heading) * 14.0;
            BlockPos at = BlockPos.containing(x, me.getY(), z);
            boolean ok = QuantumRegions.at(at.getX(), at.getZ()) == me.species().region()
                    && CreatureRegistry.wild(at)
                    && !QuantumCamps.padNear(x, z, 6.0);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.getX(), at.getZ());
            // Rejects voids near the floor and, for walkers, drops or climbs of 8 or more blocks.
            if (ok && y > level.getMinBuildHeight() + 2
                    && (me.species().airborne() || Math.abs(y - me.getY()) < 8)) {
                heading += (me.getRandom().nextFloat() - 0.5f) * 0.3f;
                return new Vec3(x, y, z);
            }
            // Turns at least a quarter circle plus up to one radian so the four tries face
            // different ways.
            heading += 1.5707964f + me.getRandom().nextFloat(); // turn, varying direction
        }
        // All four headings failed, so the animal stays put this time.
        return me.position();
    }

    private void makeHome(ServerLevel level) {
        homeTries++;
        BlockPos at = me.blockPosition();
        if (eco.home() == 'R') {
            // A roost is found, not built: the surface above the current column.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.getX(), at.getZ());
            if (y > level.getMinBuildHeight() + 2) {
                home = new BlockPos(at.getX(), y, at.getZ());
            }
            return;
        }
        Block want = eco.home() == 'B' ? EcoBlocks.BURROW.get() : EcoBlocks.NEST.get();
        // An existing nest or burrow within 12 across and 4 up or down is reused before building a
        // new one.
        BlockPos old = BlockPos.findClosestMatch(at, 12, 4,
                p -> level.getBlockState(p).is(want)).orElse(null);
        if (old != null) {
            home = old;
            return;
        }
        // Builds only on the ground, in the wild, away from camp pads, into a dry air block over a
        // full solid block.
        if (!me.onGround() || !CreatureRegistry.wild(at)
                || QuantumCamps.padNear(at.getX(), at.getZ(), 8.0)
                || !level.getBlockState(at).isAir()
                || !level.getBlockState(at.below()).isSolidRender(level, at.below())
                || !level.getFluidState(at).isEmpty()) return;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(at, want.defaultBlockState(), 3);
        home = at;
    }
}
