/*
 * Runs a timed slide that strikes, once each, the living things in front of a moving server
 * player, trips the weaker ones, and shields the slider from projectiles. start opens a per-player
 * Slide in SLIDES, and each post-tick derives the slide direction from how far the player moved
 * since the last tick. The tick then sweeps a box ahead of the player. The projectile and damage
 * handlers read the same map through sliding, and expiry, death, losing Agility.able, end or
 * logout remove the entry.
 */
package com.melmelix.serum.moves.agility;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.moves.SerumShield;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.storm.StormArts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class ShieldSlide {

    /**
     * Active slide length in ticks; start adds GRACE, so sliding holds for 26 ticks, the same
     * length as the slide animation.
     */
    public static final int TICKS = 20;               // 1.0s
    public static final int GRACE = 6;
    public static final float DAMAGE = 3.0F;

    // weak knockdown
    public static final float TRIP_HP = 30.0F;
    public static final int TRIP_TICKS = 30;          // 1.5s
    public static final double TRIP_PUSH = 0.75;
    public static final double TRIP_LIFT = 0.32;

    /**
     * Per-slide state: until is the last game tick that counts as sliding, last is the position
     * seen on the previous tick, and hit holds entity ids already struck so each target takes the
     * hit at most once per slide.
     */
    private static final class Slide {
        long until; Vec3 last;
        final Set<Integer> hit = new HashSet<>();
    }
    private static final Map<UUID, Slide> SLIDES = new HashMap<>();
    private ShieldSlide() {}

    /** Is this player mid-slide? */
    public static boolean sliding(net.minecraft.world.entity.player.Player p) {
        // A null player or no entry both read as not sliding; an expired entry still in the map
        // also reads false because of the time check.
        Slide s = p == null ? null : SLIDES.get(p.getUUID());
        return s != null && p.level().getGameTime() <= s.until;
    }

    static void start(ServerPlayer p) {
        Slide s = new Slide();
        // Example: started at tick 1000, until is 1026, and sliding stays true through tick 1026.
        s.until = p.level().getGameTime() + TICKS + GRACE;
        // Replaces any slide already running for this player, so a fresh hit set lets earlier
        // targets be struck again.
        SLIDES.put(p.getUUID(), s);
        SerumShield.ready(p);
        SoldierAnims.play(p, SoldierMove.SLIDE, 26);
        ServerLevel sl = p.serverLevel();
        sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.7F, 0.6F);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.GRAVEL_STEP,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        Agility.award(p, 2.0F, "shield_slide", true);
    }

    static void end(ServerPlayer p, boolean early) {
        // The animation is stopped only when a slide was really removed and it ended early; a
        // natural end lets the animation run out by itself.
        if (SLIDES.remove(p.getUUID()) != null && early)
            SoldierAnims.stop(p, SoldierMove.SLIDE);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Slide s = SLIDES.get(p.getUUID());
        if (s == null) return;
        ServerLevel level = p.serverLevel();
        // Expiry, death or losing Agility.able ends the slide on the server without stopping the
        // animation.
        if (level.getGameTime() > s.until || !p.isAlive() || !Agility.able(p)) {
            SLIDES.remove(p.getUUID()); return;
        }

        Vec3 pos = p.position();
        Vec3 last = s.last == null ? pos : s.last;
        // The position is stored before the speed check below, so the first tick, where last
        // equals pos and speed is 0, only records a start point.
        s.last = pos;
        Vec3 dir = new Vec3(pos.x - last.x, 0, pos.z - last.z);
        double speed = dir.length();
        // Skips ticks with no horizontal movement and jumps over 8 blocks in one tick, which would
        // give a meaningless direction or an oversized sweep box.
        if (speed < 0.001 || speed > 8.0) return;
        dir = dir.scale(1.0 / speed);

        if (p.onGround() && level.getGameTime() % 2 == 0) SoldierMoves.dust(level, p, 4);

        // The box is capped 1.1 above the feet, widened 0.35 to each side and stretched forward by
        // 0.6 plus half the speed; at 0.4 blocks per tick it reaches 0.8 blocks ahead.
        AABB region = p.getBoundingBox().setMaxY(p.getY() + 1.1).inflate(0.35, 0, 0.35)
                .expandTowards(dir.scale(0.6 + speed * 0.5));
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, region,
                e -> e != p && e.isAlive() && !e.isSpectator() && !s.hit.contains(e.getId()))) {
            // Spared targets are skipped before being added to hit, so they are checked again on
            // every later tick.
            if (PowerBlast.spared(e, p)) continue;
            s.hit.add(e.getId());
            e.hurt(p.damageSources().playerAttack(p), DAMAGE * SerumMastery.damageMul(p));
            if (weak(e)) {
                // Vanilla knockback pushes away from the given x/z, so passing the negated
                // direction throws the target forward along the slide.
                e.knockback(TRIP_PUSH, -dir.x, -dir.z);
                e.setDeltaMovement(e.getDeltaMovement().add(0, TRIP_LIFT, 0));
                // Amplifier 3 is Slowness IV for 30 ticks.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        TRIP_TICKS, 3, false, false));
                if (e instanceof Mob m) m.getNavigation().stop();
                level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 0.4, e.getZ(),
                        6, 0.3, 0.2, 0.3, 0.1);
                level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                        SoundSource.PLAYERS, 0.9F, 0.9F);
                Agility.award(p, 1.5F, "slide_trip", false);
            } else {
                e.knockback(0.25, -dir.x, -dir.z);
                level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.PLAYER_ATTACK_WEAK,
                        SoundSource.PLAYERS, 0.7F, 1.0F);
            }
            // Flags the target so its changed velocity is sent to clients at once.
            e.hurtMarked = true;
        }

    }

    /** Weak targets trip. Players with abilities or a suit, tougher mobs and bosses only take the hit. */
    public static boolean weak(LivingEntity e) {
        if (e instanceof Player pl) {
            // A player trips only with no ability bars and no suit worn; every other entity needs
            // at most 30 max health and must not be a boss.
            return HeldAbilities.bars(pl).isEmpty()
                    && !SuitRuntime.worn(pl).isPresent();
        }
        return e.getMaxHealth() <= TRIP_HP && !StormArts.boss(e);
    }

    /** Projectiles from others miss a sliding player. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof ServerPlayer p
                && sliding(p) && event.getProjectile().getOwner() != p) {
            event.setCanceled(true);
        }
    }

    /** Sliding players take no projectile damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        if (sliding(p) && event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry so a stale slide does not stay in the map after logout.
        SLIDES.remove(event.getEntity().getUUID());
    }
}
