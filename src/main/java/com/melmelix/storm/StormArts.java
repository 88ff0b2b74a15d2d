package com.melmelix.storm;

import com.melmelix.ability.stone.reality.RealityFx;
import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.power.PowerBlast;
import com.melmelix.registry.ModSounds;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shared helpers for the storm weapons: what their arts spare and what counts as a foe,
 * which hand holds which hammer, the damage scaling, knockback, chain lightning, sending
 * effects to nearby players, and finding ground and living bodies in a region.
 */
public final class StormArts {
    /** How long a struck body stays an honest foe. */
    private static final int FIGHT_TICKS = 200;

    private StormArts() {}

    // ------------------------------------------------------------------ doctrine

    /** What the arts of {@code owner} spare — their own, their party, their kin. */
    public static boolean spared(ServerPlayer owner, Entity e) {
        // Null, the owner, and anything the owner rides or is ridden by are always spared, before
        // any team or pet rule is looked at.
        if (e == null || e == owner || e.getVehicle() == owner || owner.getVehicle() == e) return true;
        if (PowerBlast.spared(e, owner)) return true;
        if (BoundEchoes.isEcho(e)) {
            // an echo is spared unless it belongs to another player
            ServerPlayer o = BoundEchoes.ownerOf(e);
            // An echo with no known owner is spared, so a chain never strikes an echo it cannot
            // assign.
            return o == null || o == owner;
        }
        if (e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID())) return true;
        // Spectators and players the owner may not harm, such as when PvP is off, are spared like
        // allies.
        if (e instanceof Player p && (p.isSpectator() || !owner.canHarmPlayer(p))) return true;
        return owner.isAlliedTo(e); // teams
    }

    /** {@code e} is an honest foe: living, not spared, and hostile to or fighting the owner. */
    public static boolean foe(ServerPlayer owner, LivingEntity e) {
        // Spared bodies are never foes, even hostile ones, so the spared check must stay ahead of
        // the hostility tests.
        if (!e.isAlive() || e.isSpectator() || spared(owner, e)) return false;
        // other bodies count only if they recently traded blows with the owner
        if (e instanceof Enemy || (e instanceof Mob m && m.getTarget() == owner)) return true;
        // Both timestamps are compared with the owner's tickCount, so the window is measured in
        // the owner's ticks: a hit at tick 1000 counts until tick 1199.
        return (owner.getLastHurtMob() == e
                        && owner.tickCount - owner.getLastHurtMobTimestamp() < FIGHT_TICKS)
                || (owner.getLastHurtByMob() == e
                        && owner.tickCount - owner.getLastHurtByMobTimestamp() < FIGHT_TICKS);
    }

    /** Bosses and anything resisting crowd control. */
    public static boolean boss(Entity e) {
        return e != null
                && (RealityFx.boss(e)
                        || CrowdControl.resist(e) > 0
                        || DoomEntity.isDoom(e));
    }

    // ------------------------------------------------------------------ the hammers

    /** Whether either of {@code p}'s hands holds a non-plain {@code weapon}. */
    public static boolean holds(Player p, Weapon weapon) {
        return is(p.getMainHandItem(), weapon) || is(p.getOffhandItem(), weapon);
    }

    static boolean is(ItemStack stack, Weapon weapon) {
        // Plain hammers never count, even when the weapon kind matches.
        return stack.getItem() instanceof StormbreakerItem && Weapon.of(stack) == weapon
                && !MjolnirItem.plain(stack);
    }

    // ------------------------------------------------------------------ strength

    /**
     * The damage multiplier of {@code player} with {@code weapon}: higher while lightning mode is on,
     * scaled by the bearer's worth ({@link Worthiness#strength}), and four times again for Storm Breaker.
     */
    public static float scale(ServerPlayer player, Weapon weapon) {
        boolean storm = LightningMode.isOn(player);
        // Base factors are 1.0 or 1.2 for Mjolnir and 200/30 (about 6.67) or 11.11 for Storm
        // Breaker, each times 3. Storm Breaker in lightning mode at strength 1 gives 11.11 × 3 × 4
        // ≈ 133.3; Mjolnir without lightning mode gives 3.0.
        double s = weapon == Weapon.MJOLNIR ? (storm ? 1.2 : 1.0) : (storm ? 11.111111111111112 : 200.0 / 30.0);
        return (float) (s * 3.0) * Worthiness.strength(player) * (weapon == Weapon.STORMBREAKER ? 4.0f : 1.0f);
    }

    // ------------------------------------------------------------------ the lightning's hand

    /** A blow of the hammer itself, credited to {@code player} so the kill is his. */
    public static DamageSource blow(ServerPlayer player) {
        return player.damageSources().mobAttack(player);
    }

    /** Indirect magic damage credited to {@code player}, used for the lightning. */
    public static DamageSource lightning(ServerPlayer player) {
        return player.damageSources().indirectMagic(player, player);
    }

    // ------------------------------------------------------------------ the force of a strike

    /**
     * Pushes {@code e} along the horizontal part of {@code dir} by {@code push} and up by {@code lift},
     * reduced by its knockback resistance and cut to 0.3 for bosses. Flying creative players are left alone.
     */
    public static void knock(Entity e, Vec3 dir, double push, double lift) {
        if (e instanceof Player p && p.isCreative() && p.getAbilities().flying) return;
        // Resistance is clamped to 0 to 1 so the push never reverses. Non-living entities take the
        // full force.
        double resist = e instanceof LivingEntity l
                ? Mth.clamp(l.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1)
                : 0;
        // Example: a boss with 0.5 resistance takes 0.5 × 0.3 = 0.15 of the push and lift.
        double s = (1.0 - resist) * (boss(e) ? 0.3 : 1.0);
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A nearly vertical direction has no reliable horizontal heading, so it gives lift only
        // and avoids normalizing a near-zero vector.
        flat = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize();
        e.setDeltaMovement(e.getDeltaMovement().add(flat.x * push * s, lift * s, flat.z * push * s));
        // hurtMarked makes the server send the new velocity to clients; without it, player
        // knockback would not be seen.
        e.hurtMarked = true;
    }

    // ------------------------------------------------------------------ the ways a bolt can come

    /** The point halfway up {@code e}'s bounding box — where every art aims its bolt. */
    public static Vec3 centre(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * Leaps the lightning from {@code from} to up to {@code count} bodies in turn: each bolt jumps to the
     * nearest un-struck, sight-true foe within {@code reach}, carrying {@code damage} and scorching its
     * mark, until the jumps or the bodies run out. {@code struck} accumulates every id struck. Returns how
     * many were struck.
     */
    public static int chain(
            ServerPlayer owner, Weapon weapon, Vec3 from, int count, double reach, float damage,
            Set<Integer> struck) {
        ServerLevel level = owner.serverLevel();
        Vec3 at = from;
        int done = 0;
        for (int i = 0; i < count; i++) {
            LivingEntity next = nearestFoe(owner, level, at, reach, struck);
            if (next == null) break;
            // The id is recorded before the hit, so a chain can never strike the same body twice,
            // even one that dies from the hit.
            struck.add(next.getId());
            Vec3 to = centre(next);
            // Each arc starts where the last leap ended, so the bolt is drawn as one connected
            // path.
            arc(level, weapon, at, to, 6);
            // clear invulnerability frames so every leap lands
            next.invulnerableTime = 0;
            // Fire is applied only when the hit lands.
            if (Electric.hurt(next, lightning(owner), damage)) next.igniteForSeconds(2); // the storm's fire
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z, 8, 0.25, 0.3, 0.25, 0.3);
            // a crackle plus a bolt per leap; the bolt's pitch climbs and its volume falls with each jump
            level.playSound(
                    null,
                    to.x,
                    to.y,
                    to.z,
                    ModSounds.LIGHTNING_CRACKLE.get(),
                    SoundSource.PLAYERS,
                    0.7f,
                    1.5f + level.random.nextFloat() * 0.3f);
            level.playSound(
                    null,
                    to.x,
                    to.y,
                    to.z,
                    ModSounds.STORM_BOLT.get(),
                    SoundSource.PLAYERS,
                    Math.max(0.7f, 2f - 0.4f * i),
                    1.05f + 0.05f * i);
            done++;
            at = to;
        }
        return done;
    }

    /**
     * Nearest living honest foe to {@code at} within {@code reach}, with a clear sightline from there — the
     * body the next leap of a chain finds. {@code excluded} keeps the chain from doubling back.
     */
    public static LivingEntity nearestFoe(
            ServerPlayer owner, ServerLevel level, Vec3 at, double reach, Set<Integer> excluded) {
        LivingEntity best = null;
        // Starting at reach² limits the search to a sphere; the AABB corners beyond reach are
        // never chosen.
        double bestD = reach * reach;
        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(at, at).inflate(reach),
                e -> !excluded.contains(e.getId()) && foe(owner, e))) {
            Vec3 c = centre(e);
            double d = c.distanceToSqr(at);
            // Distance is checked before the costlier ray cast. Ties keep the later entity,
            // because only strictly farther bodies are skipped.
            if (d > bestD) continue;
            // skip foes behind blocks
            if (level.clip(new ClipContext(at, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).getType()
                    != HitResult.Type.MISS) continue;
            best = e;
            bestD = d;
        }
        return best;
    }

    /** A jagged bolt between two points, in the weapon's colours, lasting {@code life} ticks. */
    public static void arc(ServerLevel level, Weapon weapon, Vec3 a, Vec3 b, int life) {
        send(
                level,
                a,
                StormFxPayload.at(
                        0,
                        weapon == Weapon.MJOLNIR ? 1 : 0,
                        a.x,
                        a.y,
                        a.z,
                        b.x,
                        b.y,
                        b.z,
                        life));
    }

    /** Sends an effect to every player within 96 blocks of {@code at}. */
    public static void send(ServerLevel level, Vec3 at, StormFxPayload payload) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96, payload);
    }

    // ------------------------------------------------------------------ where things stand

    /**
     * Where a blow of the art lands on the floor: scanning down from {@code up} above
     * {@code at}, the first spot where solid ground meets the clear air above it, so
     * the arts land on steps and hillsides. Null if the scan finds no such spot
     * within {@code depth} below {@code at}.
     */
    public static Vec3 ground(ServerLevel level, Vec3 at, int up, int depth) {
        BlockPos p = BlockPos.containing(at.x, at.y + up, at.z);
        // The scan covers up + depth + 1 blocks, from up above at down to depth below it.
        for (int i = 0; i <= up + depth; i++) {
            BlockPos b = p.below(i);
            BlockPos above = b.above();
            VoxelShape shape = level.getBlockState(b).getCollisionShape(level, b);
            // The top of a solid block with empty collision above it counts as ground. Example: a
            // bottom slab at y=64 gives y=64.5.
            if (!shape.isEmpty()
                    && level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                return new Vec3(at.x, b.getY() + shape.max(Direction.Axis.Y), at.z);
            }
        }
        return null;
    }

    /** The living, non-spectator entities within {@code box}. */
    public static List<LivingEntity> living(ServerLevel level, AABB box) {
        return new ArrayList<LivingEntity>(
                level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator()));
    }
}
