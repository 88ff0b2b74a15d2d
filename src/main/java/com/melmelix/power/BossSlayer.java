/*
 * Turns one beam shot into an instant kill of a listed boss. The shot is resolved to the root
 * entity of a part, and soul-stone entities and bosses of the soul_stone fight are excluded. The
 * kill is blocked by sparing rules or a beam interception. Each boss is then killed in a way that
 * fits its type. SLAIN records the game time of each kill, so further beam shots at the same boss
 * within FORGET ticks report success without slaying it again. SLAIN is cleared when the server
 * stops.
 */
package com.melmelix.power;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Slayable;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.hydra.SkullDragonFight;
import com.melmelix.soulstone.SoulStoneEntity;
import com.melmelix.soulstone.SoulStonePart;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.westview.UndeadEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The soul stone's signature: one beam shot instantly kills any included boss.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BossSlayer {
    private BossSlayer() {
    }

    /**
     * Boss UUID to the game time it was slain; concurrent map, pruned on each new kill.
     */
    private static final Map<UUID, Long> SLAIN = new ConcurrentHashMap<>();
    /**
     * Window in game ticks, 60 seconds at 20 ticks per second.
     */
    private static final long FORGET = 1200L;

    /**
     * True for soul-stone entities, their parts and forms, and any entity whose boss fight has the
     * id soul_stone.
     */
    public static boolean soulStone(Entity e) {
        if (e instanceof SoulStoneEntity
                || e instanceof SoulStonePart
                || e instanceof SoulForm) return true;
        BossFights.Fight f = BossFights.of(e);
        return f != null && "soul_stone".equals(f.id());
    }

    public static Entity boss(Entity hit) {
        Entity e = hit;
        // Dragon parts and other part entities are resolved to their parent, since the kill must
        // land on the whole mob.
        if (e instanceof EnderDragonPart part) e = part.parentMob;
        else if (e instanceof PartEntity<?> partEntity) e = partEntity.getParent();
        if (e == null || !e.isAlive()) return null;
        // The check runs on both the hit part and its parent, so hitting a soul-stone part or body
        // never counts.
        if (soulStone(hit) || soulStone(e)) return null;
        if (e instanceof Slayable || e instanceof EnderDragon || e instanceof WitherBoss
                || e instanceof Warden || e instanceof UndeadEntity) {
            return e;
        }
        return null;
    }

    public static boolean beam(ServerPlayer player, double range) {
        ServerLevel level = player.serverLevel();
        EntityHitResult hit = Aim.entity(player, range,
                x -> SkullDragon.beamable(x) || x instanceof PartEntity<?>, 0.2);
        if (hit == null) return false;

        Entity boss = boss(hit.getEntity());
        if (boss == null || PowerBlast.spared(boss, player)) return false;
        // A non-null result from BeamCut.intercept along the eye-to-hit line stops the kill.
        if (BeamCut.intercept(level, player.getEyePosition(), hit.getLocation(), player) != null) return false;

        long now = level.getGameTime();
        Long at = SLAIN.get(boss.getUUID());
        // A kill stamped up to 1199 ticks ago reports success without slaying again. A stamp later
        // than now does not count.
        if (at != null && now - at >= 0 && now - at < FORGET) return true;
        if (!slay(player, boss)) return false;
        SLAIN.put(boss.getUUID(), now);
        // Prunes entries past the window or stamped later than now, so the map only holds recent
        // kills.
        SLAIN.entrySet().removeIf(en -> now - en.getValue() >= FORGET || now < en.getValue());
        fx(level, hit.getLocation());
        return true;
    }

    private static boolean slay(ServerPlayer player, Entity boss) {
        if (boss instanceof Slayable s) return s.slay();

        if (boss instanceof EnderDragon d) {
            if (SkullDragon.is(d)) return SkullDragonFight.slay(d);
            // A vanilla dragon already in its dying phase counts as slain.
            if (d.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING) return true;
            d.setLastHurtByPlayer(player);
            // The huge hit goes through the head. If the dragon is still alive and not dying, its
            // health is forced to 1 and it is put into the dying phase, so its death sequence
            // still plays.
            d.hurt(d.head, source(player), 1.0e30f);
            if (d.isAlive() && d.getPhaseManager().getCurrentPhase().getPhase() != EnderDragonPhase.DYING) {
                d.setHealth(1f);
                d.getPhaseManager().setPhase(EnderDragonPhase.DYING);
            }
            return true;
        }

        if (boss instanceof LivingEntity l) {
            l.setLastHurtByPlayer(player);
            l.invulnerableTime = 0;
            l.hurt(l.damageSources().genericKill(), 1.0e30f);
            // Success means the entity is dead or dying after the generic kill damage.
            return !l.isAlive() || l.isDeadOrDying();
        }
        return false;
    }

    private static DamageSource source(ServerPlayer player) {
        return ModDamage.source(player.serverLevel(), ModDamage.COSMIC_BEAM, player, player);
    }

    private static void fx(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 60, 0.6, 0.6, 0.6, 0.35);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 3f, 0.5f);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SLAIN.clear();
    }
}
