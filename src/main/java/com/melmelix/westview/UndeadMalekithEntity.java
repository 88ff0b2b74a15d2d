/*
 * Drives a flying boss whose fight method first advances queued ground strikes and storms, then
 * swings its sword on its own cooldown. After that it takes the first case that applies: drain an
 * orb barrage, teleport after lingering close, run one randomly chosen ready special attack, or
 * fire a plain orb shot. Each next* field is a tickCount deadline that its attack pushes forward
 * when it runs. lightning and storm only queue entries in the strikes and storms lists, and
 * tickStrikes and tickStorms apply them on later calls.
 */
package com.melmelix.westview;

import com.melmelix.chambers.FrostShardEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Flying crimson caster boss: sword swings up close, orb shots and barrages,
 * ice shard fans, ground-strike lightning, a roaming storm, force pulses and
 * teleports away from the target.
 */
public class UndeadMalekithEntity extends UndeadEntity {

    private int meleeCd;
    /**
     * Compared against tickCount. No special attack can run before tick 50, because every special
     * first waits on nextBig.
     */
    private int nextShot = 30;
    private int nextBig = 50;
    private int nextBarrage = 120;
    private int nextIce = 70;
    private int nextLightning = 110;
    private int nextStorm = 220;
    private int nextTeleport = 140;
    private int nextPulse = 90;
    /**
     * Orb shots still owed by a running barrage. While this is above zero, fight does nothing
     * after the gathering particles except fire these shots.
     */
    private int barrageLeft;
    /**
     * Added by lightning and consumed by tickStrikes. A strike queued at tick 100 with i = 2 fires
     * at tick 100 + 20 + 12 = 132.
     */
    private final List<double[]> strikes = new ArrayList<>(); // x,y,z,fireTick
    /**
     * Added by storm with a fourth value of 100, which tickStorms lowers once per call. x and z
     * drift as the storm homes in on the target.
     */
    private final List<double[]> storms = new ArrayList<>();  // x,y,z,ticksLeft
    /**
     * Counts consecutive fight calls with the target under 4 blocks away, and any call at 4 or
     * more resets it. It is not updated while a barrage runs.
     */
    private int close;

    public UndeadMalekithEntity(EntityType<? extends UndeadMalekithEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
        // Gives him a netherite sword for melee. A zero drop chance keeps it from dropping on
        // death.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    public static AttributeSupplier.Builder attributes() {
        return undead(13.0, 0.42, 14.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.8)
                .add(Attributes.ARMOR_TOUGHNESS, 4);
    }

    @Override protected boolean flies() { return true; }
    @Override protected double keepAway() { return 7.5; }
    @Override protected double hoverHeight() { return 4.5; }

    public boolean winged() { return emerging() <= 0; }

    /**
     * Packed RGB value passed to MagicOrbEntity.shootFrom with every orb shot.
     */
    public static final int CRIMSON = 0x8E0B1E;

    /**
     * Dust particle in a fixed dark red at the given size, used by each red effect in this class.
     */
    private static net.minecraft.core.particles.DustParticleOptions red(float size) {
        return new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.75f, 0.04f, 0.1f), size);
    }

    /**
     * Point 0.7 above the top of the bounding box, where orb shots start and the gathering
     * particles appear.
     */
    private net.minecraft.world.phys.Vec3 orbAt() {
        return position().add(0, getBbHeight() + 0.7, 0);
    }

    @Override
    protected void move(Player target) {
        // Occasional swooping flyby pass plants him on the player.
        if (meleeCd <= 0 && distanceToSqr(target) < 36 && random.nextInt(60) == 0) {
            // This dive needs him within 6 blocks (36 is the squared distance) with melee ready.
            // About one call in 60 it sends him at speed 2.2 to half a block above the target's
            // feet and skips the base movement.
            getMoveControl().setWantedPosition(target.getX(), target.getY() + 0.5, target.getZ(), 2.2);
            return;
        }
        super.move(target);
    }

    @Override
    protected void fight(Player target) {
        // Strikes and storms advance before any early return below, so they keep running during
        // barrages, teleports and special attacks.
        tickStrikes();
        tickStorms(target);
        if (meleeCd > 0) meleeCd--;
        double d = distanceTo(target);
        boolean sees = hasLineOfSight(target);

        // Melee fires at most once per 18 calls, independent of the ranged actions later in the
        // same call.
        if (d < 3.2 && meleeCd <= 0) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
            meleeCd = 18;
        }

        // Crimson orb gathering above his head.
        if (tickCount % 3 == 0) {
            net.minecraft.world.phys.Vec3 o = orbAt();
            ((ServerLevel) level()).sendParticles(red(1.1f), o.x, o.y, o.z, 2, 0.25, 0.25, 0.25, 0);
        }

        // A barrage blocks every other ranged action. It fires one 6-damage orb every fifth tick
        // while the target is visible, so six shots take at least 30 ticks.
        if (barrageLeft > 0) {
            if (tickCount % 5 == 0 && sees) { orbShot(target, 6f); barrageLeft--; }
            return;
        }

        // Close-range telecast: stand in his face too long, he's teleporting.
        close = d < 4 ? close + 1 : 0;
        // Fires on the 41st straight close call and resets the counter first. This path skips
        // nextBig, but teleportAway still pushes nextTeleport.
        if (close > 40) {
            close = 0;
            teleportAway(target);
            return;
        }

        // Ready attacks are collected as Runnables and one is picked uniformly, so each keeps its
        // own cooldown while nextBig spaces them apart. If none qualifies, nextBig is unchanged
        // and the plain shot gets its turn.
        if (tickCount >= nextBig) {
            List<Runnable> can = new ArrayList<>();
            // This entry only arms the barrage with six owed shots and a 170 to 219 tick cooldown.
            // The shots come from the barrageLeft branch on later calls.
            if (tickCount >= nextBarrage && sees) can.add(() -> {
                nextBarrage = tickCount + 170 + random.nextInt(50);
                barrageLeft = 6;
                cast(30);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 3f, 0.5f);
            });
            if (tickCount >= nextIce && sees) can.add(() -> ice(target));
            if (tickCount >= nextLightning) can.add(() -> lightning(target));
            // Only one storm at a time: a new one waits until the last entry has expired.
            if (tickCount >= nextStorm && storms.isEmpty()) can.add(() -> storm(target));
            if (tickCount >= nextTeleport) can.add(() -> teleportAway(target));
            // Beyond 7 blocks the pulse pulls the target in and otherwise pushes it away. It is
            // not offered at 26 blocks or more.
            if (tickCount >= nextPulse && sees && d < 26) can.add(() -> pulse(target, d > 7));
            if (!can.isEmpty()) {
                can.get(random.nextInt(can.size())).run();
                // The next special check comes 40 to 69 ticks later, whichever attack ran.
                nextBig = tickCount + 40 + random.nextInt(30);
                return;
            }
        }

        if (tickCount >= nextShot && sees) {
            // Plain shots come every 22 to 35 ticks, and only when nothing earlier returned.
            nextShot = tickCount + 22 + random.nextInt(14);
            cast(8);
            orbShot(target, 7f);
        }
    }

    private void orbShot(Player target, float damage) {
        // Aims 0.4 below the eyes, leading the target by four ticks of its velocity. For example,
        // 0.25 per tick east shifts the aim 1 block east.
        net.minecraft.world.phys.Vec3 at = target.getEyePosition().subtract(0, 0.4, 0)
                .add(target.getDeltaMovement().scale(4));
        net.minecraft.world.phys.Vec3 o = orbAt();
        com.melmelix.boss.MagicOrbEntity.shootFrom(this, o, at, CRIMSON, 0.4f, damage, 1.6);
        ((ServerLevel) level()).sendParticles(red(1.6f), o.x, o.y, o.z, 8, 0.25, 0.25, 0.25, 0.05);
    }

    private void ice(Player target) {
        nextIce = tickCount + 90 + random.nextInt(40);
        cast(12);
        net.minecraft.world.phys.Vec3 start = getEyePosition().add(getLookAngle().scale(0.9)).subtract(0, 0.3, 0);
        net.minecraft.world.phys.Vec3 aim = target.getEyePosition().subtract(0, 0.3, 0)
                .add(target.getDeltaMovement().scale(6));
        net.minecraft.world.phys.Vec3 dir = aim.subtract(start);
        // Seven shards fan around the vertical axis at offsets from -0.36 to 0.36 radians in 0.12
        // steps (i = 0 gives (0 - 3) × 0.12). The middle shard flies straight at a six-tick lead.
        int n = 7;
        for (int i = 0; i < n; i++) {
            double off = (i - (n - 1) / 2.0) * 0.12;
            FrostShardEntity.throwAt(this, start, start.add(dir.yRot((float) off)), 6f, 1.5);
        }
        ((ServerLevel) level()).sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE, start.x, start.y, start.z, 20, 0.4, 0.4, 0.4, 0.05);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Snap a horizontal target to the floor below it. */
    private net.minecraft.world.phys.Vec3 ground(double x, double y, double z) {
        // Scans down at most 12 cells for the first passable cell whose cell below has collision,
        // keeping x and z unfloored. It returns null if no such floor is found.
        net.minecraft.core.BlockPos.MutableBlockPos pos =
                new net.minecraft.core.BlockPos.MutableBlockPos(net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(y), net.minecraft.util.Mth.floor(z));
        for (int i = 0; i < 12; i++) {
            net.minecraft.core.BlockPos below = pos.below();
            if (!level().getBlockState(below).getCollisionShape(level(), below).isEmpty()
                    && level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty())
                return new net.minecraft.world.phys.Vec3(x, pos.getY(), z);
            pos.move(0, -1, 0);
        }
        return null;
    }

    private void lightning(Player target) {
        nextLightning = tickCount + 180 + random.nextInt(50);
        cast(16);
        // Seven to nine strikes. The first lands on the target's spot and the rest land 1.5 to 7
        // blocks out at random angles, each searching for floor from one block above the target's
        // feet.
        int n = 7 + random.nextInt(3);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2, d = i == 0 ? 0 : 1.5 + random.nextDouble() * 5.5;
            net.minecraft.world.phys.Vec3 g = ground(target.getX() + Math.cos(a) * d, target.getY() + 1, target.getZ() + Math.sin(a) * d);
            // Landings are six ticks apart from 20 ticks out, so with nine strikes the last lands
            // 68 ticks after the cast. Points with no floor are dropped.
            if (g != null) strikes.add(new double[] { g.x, g.y, g.z, tickCount + 20 + i * 6 });
        }
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 2f, 0.6f);
    }

    /** Telegraphs ground-strike bolts and deals damage + a lifted vector on impact. */
    private void tickStrikes() {
        if (strikes.isEmpty()) return;
        ServerLevel level = (ServerLevel) level();
        // Walks backwards so that remove(i) cannot shift an unvisited entry into the current
        // index.
        for (int i = strikes.size() - 1; i >= 0; i--) {
            double[] s = strikes.get(i);
            int left = (int) s[3] - tickCount;
            if (left > 0) {
                // The warning shows only in the last 20 ticks, on even ticks, as four dust points
                // on a 1.2-radius ring turning 0.6 radians per tick.
                if (left <= 20 && tickCount % 2 == 0) {
                    double a = tickCount * 0.6;
                    for (int k = 0; k < 4; k++) {
                        double b = a + k * Math.PI / 2;
                        level.sendParticles(red(1.0f), s[0] + Math.cos(b) * 1.2, s[1] + 0.1, s[2] + Math.sin(b) * 1.2, 1, 0, 0, 0, 0);
                    }
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, s[0], s[1] + 0.2, s[2], 2, 0.4, 0.1, 0.4, 0.05);
                }
                continue;
            }
            strikes.remove(i);
            level.addFreshEntity(com.melmelix.chambers.RedBoltEntity.create(level, new net.minecraft.world.phys.Vec3(s[0], s[1], s[2])));
            level.playSound(null, s[0], s[1], s[2], SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2f, 0.8f);
            // The box reaches 2.4 blocks sideways and 3 up or down. The upward kick is added only
            // when strike reports a hit, and hurtMarked sends the new velocity to the client.
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(s[0], s[1], s[2], s[0], s[1], s[2]).inflate(2.4, 3, 2.4),
                    e -> e.isAlive() && !ally(e))) {
                if (strike(e, 6.5f)) {
                    e.setDeltaMovement(e.getDeltaMovement().add(0, 0.5, 0));
                    e.hurtMarked = true;
                }
            }
            level.sendParticles(red(2.0f), s[0], s[1] + 0.5, s[2], 20, 0.5, 0.5, 0.5, 0.05);
        }
    }

    private void storm(Player target) {
        nextStorm = tickCount + 260 + random.nextInt(60);
        cast(16);
        net.minecraft.world.phys.Vec3 g = ground(target.getX(), target.getY() + 1, target.getZ());
        net.minecraft.world.phys.Vec3 at = g == null ? target.position() : g;
        // Spawn it 4 blocks short of the target, on his side.
        net.minecraft.world.phys.Vec3 off = at.subtract(position()).multiply(1, 0, 1);
        // The horizontal boss-to-target offset is flipped and scaled to length 4, so the storm
        // spawns 4 blocks toward him. If he is straight above, the offset is zero.
        off = off.lengthSqr() < 1e-4 ? net.minecraft.world.phys.Vec3.ZERO : off.normalize().scale(-4.0);
        storms.add(new double[] { at.x + off.x, at.y, at.z + off.z, 100 });
        level().playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 2f, 0.5f);
    }

    /**
     * The lingering cyclone. A slow pursuer: swirl + drag applied to anyone in
     * 8 blocks, and a lift with damage inside 2.5.
     */
    private void tickStorms(Player target) {
        if (storms.isEmpty()) return;
        ServerLevel level = (ServerLevel) level();
        for (int i = storms.size() - 1; i >= 0; i--) {
            double[] s = storms.get(i);
            // Pre-decrement, so a storm starting at 100 is active for 99 calls and is removed with
            // a cloud burst on the 100th.
            if (--s[3] <= 0) {
                storms.remove(i);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, s[0], s[1] + 1.5, s[2], 30, 1, 1.2, 1, 0.1);
                continue;
            }
            // Lazy homing toward the target.
            net.minecraft.world.phys.Vec3 to = target.position().subtract(s[0], s[1], s[2]).multiply(1, 0, 1);
            // Moves 0.06 blocks per call toward the target, so over its life a storm travels at
            // most about 6 blocks.
            if (to.lengthSqr() > 0.01) { to = to.normalize().scale(0.06); s[0] += to.x; s[2] += to.z; }

            double t = tickCount * 0.5;
            for (int k = 0; k < 6; k++) {
                // Six particles climb a helix up to about 5.25 blocks, with radius 0.5 + 0.45 ×
                // height, alternating red dust and smoke.
                double h = (k + (tickCount % 6) / 6.0) * 0.9;
                double a = t + k * 1.1, r = 0.5 + h * 0.45;
                level.sendParticles(k % 2 == 0 ? red(1.5f) : net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        s[0] + Math.cos(a) * r, s[1] + h, s[2] + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
            }
            if (tickCount % 10 == 0)
                level.playSound(null, s[0], s[1], s[2], SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 0.8f, 0.4f);

            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(s[0], s[1], s[2], s[0], s[1], s[2]).inflate(8, 5, 8),
                    e -> e.isAlive() && !ally(e))) {
                net.minecraft.world.phys.Vec3 in = new net.minecraft.world.phys.Vec3(s[0] - e.getX(), 0, s[2] - e.getZ());
                double d = in.length();
                // Trims the square query box to a cylinder of radius 8.
                if (d > 8) continue;
                net.minecraft.world.phys.Vec3 swirl = d < 0.01 ? net.minecraft.world.phys.Vec3.ZERO
                        : new net.minecraft.world.phys.Vec3(-in.z, 0, in.x).normalize().scale(0.06);
                // Pull has magnitude 0.1 × (1 − d / 9): 0.05 at 4.5 blocks and about 0.011 at 8.
                // Swirl is a fixed 0.06 perpendicular to it, and the zero cases avoid dividing by
                // a near-zero distance.
                net.minecraft.world.phys.Vec3 pull = d < 0.01 ? net.minecraft.world.phys.Vec3.ZERO
                        : in.scale(0.05 * (1 - d / 9) / d * 2);
                // Adds to current velocity. Inside 2.5 blocks there is also a 0.06 lift and 2
                // damage every tenth tick.
                e.setDeltaMovement(e.getDeltaMovement().add(pull).add(swirl).add(0, d < 2.5 ? 0.06 : 0, 0));
                e.hurtMarked = true;
                if (d < 2.5 && tickCount % 10 == 0) strike(e, 2f);
            }
        }
    }

    /** Crimson beam that knocks the target away, or pulls it in when far. */
    private void pulse(Player t, boolean pull) {
        nextPulse = tickCount + 150 + random.nextInt(60);
        cast(16);
        ServerLevel level = (ServerLevel) level();
        net.minecraft.world.phys.Vec3 hand = position()
                .add(getLookAngle().multiply(1, 0, 1).normalize().scale(0.8)).add(0, 1.4, 0);
        net.minecraft.world.phys.Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0);
        // Seventeen points, i = 0 to 16, draw the beam from in front of him to the target's
        // mid-height.
        for (int i = 0; i <= 16; i++) {
            net.minecraft.world.phys.Vec3 p = hand.lerp(to, i / 16.0);
            level.sendParticles(red(1.3f), p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0);
        }
        // No knockback unless strike reports a hit.
        if (!strike(t, 4f)) return;

        net.minecraft.world.phys.Vec3 away = t.position().subtract(position()).multiply(1, 0, 1);
        double dist = away.length();
        // Unit horizontal direction toward the target, falling back to +x when both share a
        // column.
        away = dist < 1e-3 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : away.scale(1 / dist);
        if (pull) {
            // Yank toward him.
            double k = Math.min(2.2, 0.3 + dist * 0.12);
            // Both branches replace rather than add to velocity, so the target's own motion is
            // discarded.
            t.setDeltaMovement(-away.x * k, 0.4, -away.z * k);
        } else {
            t.setDeltaMovement(away.x * 1.9, 0.5, away.z * 1.9);
        }
        t.hurtMarked = true;
        t.fallDistance = 0;
        level.sendParticles(red(2f), to.x, to.y, to.z, 20, 0.4, 0.5, 0.4, 0.05);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.8f, pull ? 1.1f : 1.5f);
    }

    private void teleportAway(Player target) {
        // The cooldown and the departure puff happen before the collision check, so a blocked jump
        // still uses both up.
        nextTeleport = tickCount + 140 + random.nextInt(60);
        puff();
        net.minecraft.world.phys.Vec3 c = huntCentre();
        // The destination is 6 to 14 blocks from the target horizontally and 5 to 8 blocks above
        // its feet.
        double a = random.nextDouble() * Math.PI * 2, r = 6 + random.nextDouble() * 8;
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
                target.getX() + Math.cos(a) * r, target.getY() + 5 + random.nextDouble() * 3, target.getZ() + Math.sin(a) * r);
        // Keep jumps within 28 blocks of the hunt centre unless he roams free.
        double off = Math.hypot(to.x - c.x, to.z - c.z);
        // Scales the offset back onto the 28-block limit along the same line. A point 35 blocks
        // out is pulled in by 28 / 35 = 0.8, and height is unchanged.
        if (off > 28 && !free()) to = new net.minecraft.world.phys.Vec3(c.x + (to.x - c.x) * 28 / off, to.y, c.z + (to.z - c.z) * 28 / off);
        // Tests his box shifted to the destination, and if anything collides he stays put.
        if (!level().noCollision(this, getBoundingBox().move(to.subtract(position())))) return;
        teleportTo(to.x, to.y, to.z);
        // Clears leftover velocity and the navigation path so he does not drift along the old
        // route.
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        getNavigation().stop();
        puff();
    }

    private void puff() {
        ServerLevel sl = (ServerLevel) level();
        sl.sendParticles(red(1.6f), getX(), getY() + 1, getZ(), 30, 0.4, 0.9, 0.4, 0.02);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 16, 0.3, 0.8, 0.3, 0.02);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5f, 0.4f);
    }

    @Override
    protected void arrived(ServerLevel level) {
        super.arrived(level);
        level.sendParticles(red(2f), getX(), getY() + 1.2, getZ(), 40, 0.8, 0.6, 0.8, 0.02);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 2.5f, 0.5f);
    }
}
