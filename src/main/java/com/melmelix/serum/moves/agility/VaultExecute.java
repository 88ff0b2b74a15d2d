package com.melmelix.serum.moves.agility;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.Stones;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.serum.moves.SerumShield;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.storm.StormArts;
import com.melmelix.vibranium.VibraniumShields;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The vault: a leap at an aimed target that strikes on contact, executes weakened
 * non-boss targets outright, and can chain on to further targets, up to three leaps.
 */
@EventBusSubscriber(modid = "melmelix")
public final class VaultExecute {
    /** Min/max reach to a target he can leap at, and the cone it has to sit inside. */
    public static final double MIN = 6.0;
    public static final double MAX = 16.0;
    public static final double CONE = 22.0;
    /** How far from him a chained target may be. */
    public static final double CHAIN_RANGE = 14.0;
    public static final float DAMAGE = 12.0F;
    /** Below this fraction of max health a strike is an execution: everything, absorption too. */
    public static final float EXECUTE_SHARE = 0.25F;
    /** How long after a hit he can chain to the next target, in ticks. */
    public static final int CHAIN_TICKS = 30;
    public static final int LEAPS = 3;
    /** Ticks of gather before the flight. */
    public static final int GATHER = 2;
    /** The vault clip's length and its impact frame. */
    public static final int ANIM_LENGTH = 24;
    public static final int ANIM_IMPACT = 14;

    private VaultExecute() {}

    private static final class Leap {
        int target = -1;
        int leaps;
        int flight;
        long start;
        long chainUntil = -1;
        long landBy = -1;
        final Set<Integer> hit = new HashSet<>();
    }

    private static final Map<UUID, Leap> LEAPS_UNDER_WAY = new HashMap<>();

    static void register() {
        ServerAbilities.register(GemAbility.SERUM_VAULT_EXECUTE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return use(player);
            }

            @Override
            public int state(ServerPlayer player) {
                Leap l = LEAPS_UNDER_WAY.get(player.getUUID());
                // State 1 means a leap is in flight or a chain window is open.
                boolean steer = l != null
                        && (l.target >= 0 || l.chainUntil >= player.level().getGameTime());
                return steer ? 1 : 0;
            }
        });
    }

    private static boolean use(ServerPlayer p) {
        if (!Agility.able(p) || !SerumMastery.unlocked(p, SerumUnlock.VAULT_EXECUTE)) {
            return false;
        }
        Leap cur = LEAPS_UNDER_WAY.get(p.getUUID());
        // Only an active flight blocks a new press; during a chain window or while landing a press
        // starts a fresh vault with a new leap count and hit set.
        if (cur != null && cur.target >= 0) {
            return false; // already flying at a target
        }
        if (!SerumShield.ready(p)) {
            SerumShield.tellNeeded(p);
            return false;
        }
        LivingEntity target = aimed(p);
        if (target == null) {
            p.displayClientMessage(Component.translatable("message.melmelix.serum.vault_none")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        Leap l = new Leap();
        LEAPS_UNDER_WAY.put(p.getUUID(), l);
        leap(p, l, target);
        return true;
    }

    /** The target nearest the aim line within the cone, in range and in sight. */
    private static LivingEntity aimed(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double cos = Math.cos(Math.toRadians(CONE));
        LivingEntity best = null;
        // Starting at the cone's cosine means only targets strictly inside the cone can win; the
        // highest dot wins, the one closest to the aim line.
        double bestDot = cos;
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(MAX), o -> o != p && o.isAlive()
                        && !o.isSpectator())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // The far limit grows by half the target's width so a large target whose centre is
            // just past MAX can still be picked.
            if (d < MIN || d > MAX + e.getBbWidth() * 0.5
                    || PowerBlast.spared(e, p)) {
                continue;
            }
            double dot = to.scale(1.0 / d).dot(look);
            if (dot > bestDot && sees(p, e)) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    private static boolean sees(ServerPlayer p, LivingEntity e) {
        Vec3 eye = p.getEyePosition();
        Vec3 to = e.getBoundingBox().getCenter();
        return p.level().clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS;
    }

    private static void leap(ServerPlayer p, Leap l, LivingEntity target) {
        double dist = Math.sqrt(p.distanceToSqr(target));
        l.target = target.getId();
        // Seven to fourteen ticks, longer for farther targets.
        l.flight = Mth.clamp((int) Math.round(5.0 + dist * 0.5), 7, 14);
        l.start = p.level().getGameTime();
        l.chainUntil = -1;
        l.leaps++;
        p.resetFallDistance();
        Agility.sync(p, 2, l.flight, 0.0F,
                List.of(target.getId()));
        SoldierAnims.play(p, SoldierMove.VAULT_LEAP,
                GATHER + l.flight + (ANIM_LENGTH - ANIM_IMPACT));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9F, 0.75F);
        SoldierMoves.dust(p.serverLevel(), p, 8);
    }

    /** The client reports contact with the target; checked here against distance. */
    static void clientHit(ServerPlayer p, int id) {
        Leap l = LEAPS_UNDER_WAY.get(p.getUUID());
        // Reports for anything but the current target are dropped, including stale ones after an
        // impact or miss has reset target to -1.
        if (l == null || l.target != id) {
            return;
        }
        Entity e = p.level().getEntity(id);
        if (e instanceof LivingEntity t && t.isAlive()
                && t.distanceTo(p) <= 4.5 + t.getBbWidth()) {
            impact(p, l, t);
        }
    }

    /** Picks the next target in reach and leaps at it while the chain window is open. */
    static void chain(ServerPlayer p) {
        Leap l = LEAPS_UNDER_WAY.get(p.getUUID());
        long now = p.level().getGameTime();
        // Chaining needs no current target, an open window and fewer than LEAPS leaps; the leap
        // count is only raised inside leap.
        if (l == null || l.target >= 0 || l.chainUntil < now || l.leaps >= LEAPS || !Agility.able(p)) {
            return;
        }
        // Not hit yet in this vault, in range, an enemy and in sight.
        LivingEntity next = null;
        double best = Double.MAX_VALUE;
        Vec3 look = p.getLookAngle();
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(CHAIN_RANGE), o -> o != p && o.isAlive()
                        && !o.isSpectator() && !l.hit.contains(o.getId())
                        && o.distanceToSqr(p) <= CHAIN_RANGE * CHAIN_RANGE)) {
            if (!TacticalFocus.enemy(e, p) || !sees(p, e)) {
                continue;
            }
            Vec3 to = e.position().subtract(p.position());
            double d = to.length();
            // Guards the divide when the target stands on him; such a target counts as straight
            // ahead.
            double facing = d < 0.001 ? 1.0 : to.scale(1.0 / d).dot(look);
            // Prefer what's near and ahead.
            double score = d * (1.6 - 0.6 * facing);
            if (score < best) {
                best = score;
                next = e;
            }
        }
        if (next == null) {
            // Closing the window lets the tick handler drop the vault once he lands or landBy
            // passes.
            l.chainUntil = -1; // nothing to chain to: the vault ends here
            Agility.sync(p, 4, 0, 0.0F, List.of());
            return;
        }
        leap(p, l, next);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Leap l = LEAPS_UNDER_WAY.get(p.getUUID());
        if (l == null) {
            return;
        }
        long now = p.level().getGameTime();
        if (!p.isAlive() || !Agility.able(p)) {
            LEAPS_UNDER_WAY.remove(p.getUUID());
            return;
        }
        // Reset every tick while a vault is on record, not only during flight, so the landing
        // after the last leap deals no fall damage.
        p.resetFallDistance(); // a vault down from a roof is not a fall
        if (l.target >= 0) {
            Entity e = p.level().getEntity(l.target);
            int age = (int) (now - l.start);
            if (!(e instanceof LivingEntity t) || !t.isAlive()
                    || age > GATHER + l.flight + 12) {
                miss(p, l);
                return;
            }
            // No contact counts before the fourth tick, so a target touching him at take-off is
            // not struck before the leap starts.
            if (age >= 4 && p.getBoundingBox().inflate(0.9).intersects(t.getBoundingBox())) {
                impact(p, l, t);
            }
        } else {
            // Done once the chain window is over and he has landed or run out of time.
            if (l.chainUntil < now && (p.onGround() || now > l.landBy)) {
                LEAPS_UNDER_WAY.remove(p.getUUID());
            }
        }
    }

    private static void miss(ServerPlayer p, Leap l) {
        l.target = -1;
        l.chainUntil = -1;
        // After a miss he has 60 ticks to land before the vault is dropped anyway.
        l.landBy = p.level().getGameTime() + 60;
        SoldierAnims.stop(p, SoldierMove.VAULT_LEAP);
        Agility.sync(p, 4, 0, 0.0F, List.of());
    }

    private static void impact(ServerPlayer p, Leap l, LivingEntity t) {
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        l.target = -1;
        l.hit.add(t.getId());

        boolean boss = StormArts.boss(t);
        boolean execute = !boss && t.getHealth() <= t.getMaxHealth() * EXECUTE_SHARE;
        // Off the ground and out of water.
        boolean airborne = !t.onGround() && !t.isInWater();

        // An execution deals current health plus absorption plus 1000, so it kills through
        // absorption and any ordinary armor or resistance reduction; a normal strike is the base
        // damage scaled by mastery.
        float dmg = execute ? t.getHealth() + t.getAbsorptionAmount() + 1000.0F
                : DAMAGE * SerumMastery.damageMul(p);
        // Cleared so the strike lands even if the target was hurt within its invulnerability
        // window; a chained leap can arrive within those ticks.
        t.invulnerableTime = 0;
        t.hurt(p.damageSources().playerAttack(p), dmg);
        Vec3 away = t.position().subtract(p.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 0.0001 ? p.getLookAngle().multiply(1, 0, 1) : away.normalize();
        if (airborne) {
            // Knock airborne targets out of the air and down.
            grounded(level, t);
            // Horizontal speed is cut to 30 percent and a strong downward push added to bring the
            // target down.
            t.setDeltaMovement(t.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, -1.4, 0));
        } else {
            // Knockback takes the direction the push comes from, so the negated away vector sends
            // the target away from him.
            t.knockback(0.6, -away.x, -away.z);
            t.setDeltaMovement(t.getDeltaMovement().add(0, -0.2, 0));
        }
        t.hurtMarked = true;

        // Shield slam sound, crit crack and particles.
        level.playSound(null, t.getX(), t.getY(), t.getZ(), VibraniumShields.SLAM.get(),
                SoundSource.PLAYERS, 1.1F, 1.05F + p.getRandom().nextFloat() * 0.1F);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        double top = t.getY() + t.getBbHeight();
        level.sendParticles(ParticleTypes.CRIT, t.getX(), top, t.getZ(), 14, 0.4, 0.2, 0.4, 0.3);
        if (execute) {
            level.sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY() + t.getBbHeight() * 0.5,
                    t.getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.4F, 1.5F);
        }
        if (t.onGround()) {
            SoldierMoves.dust(level, t, 12);
        }
        SoldierAnims.impact(p, SoldierMove.VAULT_LEAP);
        Agility.award(p, execute ? 6.0F : 3.0F, execute ? "execute" : "vault_hit", false);

        l.landBy = now + 80; // time to get down if nothing else is happening
        // The final leap never opens a chain window; the vault then ends on landing.
        if (l.leaps < LEAPS) {
            l.chainUntil = now + CHAIN_TICKS;
            Agility.sync(p, 3, CHAIN_TICKS, 0.0F, List.of());
        } else {
            l.chainUntil = -1;
            Agility.sync(p, 4, 0, 0.0F, List.of());
        }
    }

    /** Grounds a flying player without a gauntlet for a while, unless they fly by mind. */
    private static void grounded(ServerLevel level, LivingEntity e) {
        // Only players without a gauntlet are grounded; any other entity is only pushed down by
        // the caller.
        if (!(e instanceof ServerPlayer p) || !Stones.gauntlet(p).isEmpty()) {
            return;
        }
        Flight.State fs = Flight.state(p);
        if (fs != null && fs.source() == Flight.Source.MIND) {
            return;
        }
        // Flight is blocked for 40 ticks from now.
        Flight.ground(p, level.getGameTime() + 40);
        SuitFlight.stop(p);
        if (p.isFallFlying()) {
            p.stopFallFlying();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cleared on logout so an entry does not outlive the player's session.
        LEAPS_UNDER_WAY.remove(event.getEntity().getUUID());
    }

    public static boolean leaping(Player p) {
        return LEAPS_UNDER_WAY.containsKey(p.getUUID());
    }
}
