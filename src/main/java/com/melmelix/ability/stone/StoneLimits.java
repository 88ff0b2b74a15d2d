package com.melmelix.ability.stone;

import com.melmelix.ability.stone.soul.BoundSouls;
import com.melmelix.boss.FlyingBoss;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Slayable;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.npc.Summoned;
import com.melmelix.power.BossSlayer;
import com.melmelix.power.UndeadArmy;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.melmelix.westview.UndeadEntity;
import com.melmelix.world.asgard.AsgardianEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Classifies entities the stones treat specially: modded bosses, story characters, Odin and vanilla
 * bosses; plus a helper that kills an entity outright.
 */
public final class StoneLimits {
    private StoneLimits() {}

    /** Map a multipart entity's part to its parent, leaving everything else untouched. */
    public static Entity root(Entity e) {
        // Ender dragon parts predate the NeoForge PartEntity type, so they are resolved
        // separately.
        if (e instanceof EnderDragonPart part) return part.parentMob;
        if (e instanceof PartEntity<?> part) return part.getParent();
        return e;
    }

    /** Modded bosses / special entities the stones show restraint toward. */
    public static boolean modBoss(Entity hit) {
        Entity e = root(hit);
        // A part with no parent resolves to null and counts as no boss.
        if (e == null) return false;
        return e instanceof Slayable || e instanceof FlyingBoss || e instanceof DoomEntity
                || e instanceof ConquerorEntity || e instanceof UndeadEntity || SkullDragon.is(e)
                || BossSlayer.soulStone(e) || BossFights.of(e) != null
                || BoundSouls.modBoss(e);
    }

    /** Non-player entities whose type is guarded by {@link Summoned}. */
    public static boolean storyCharacter(Entity hit) {
        Entity e = root(hit);
        // Players are never story characters, even when their type would be guarded.
        if (e == null || e instanceof Player) return false;
        return Summoned.guarded(e.getType());
    }

    /** True for the Asgardian of kind Odin. */
    public static boolean odin(Entity hit) {
        Entity e = root(hit);
        return e instanceof AsgardianEntity a && a.kind() == AsgardianEntity.Kind.ODIN;
    }

    /** A modded boss or Odin. */
    public static boolean bossOrOdin(Entity e) {
        return modBoss(e) || odin(e);
    }

    /** A modded boss or a story character. */
    public static boolean limited(Entity e) {
        return modBoss(e) || storyCharacter(e);
    }

    /**
     * Vanilla bosses — dragon, wither, warden, elder guardian, or any type in the bosses tag — excluding
     * {@link #limited} entities and risen undead.
     */
    public static boolean vanillaBoss(Entity hit) {
        Entity e = root(hit);
        // Limited entities and risen undead are left out, so the same mob never counts as both a
        // modded and a vanilla boss.
        if (e == null || limited(e) || UndeadArmy.isRisen(e)) return false;
        EntityType<?> t = e.getType();
        return e instanceof EnderDragon || e instanceof WitherBoss || e instanceof Warden
                || e instanceof ElderGuardian || t.is(Tags.EntityTypes.BOSSES);
    }

    /** Like {@link #vanillaBoss} but ender dragons only. */
    public static boolean vanillaDragon(Entity hit) {
        Entity e = root(hit);
        return e instanceof EnderDragon && !limited(e);
    }

    /**
     * Kill {@code e} outright, crediting {@code by} if given. Invulnerability frames are cleared; ender
     * dragons are hit through the head and forced into the dying phase if they survive; anything else takes
     * more than its health and absorption, and is killed directly if that damage does not land.
     */
    public static void killOutright(LivingEntity e, DamageSource src, ServerPlayer by) {
        if (e == null || !e.isAlive()) return;
        if (by != null) e.setLastHurtByPlayer(by);
        e.invulnerableTime = 0;
        if (e instanceof EnderDragon d) {
            // A dragon already dying is left alone, so its death is not triggered twice.
            if (d.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING) return;
            // Damage to the dragon body itself is routed through its parts, so it is dealt through
            // the head part.
            d.hurt(d.head, src, 1.0e30f); // damage through the head part
            // If the hit did not put the dragon into its dying phase, health is set to 1 and the
            // phase is forced, so its death still runs the normal way.
            if (d.isAlive() && d.getPhaseManager().getCurrentPhase().getPhase() != EnderDragonPhase.DYING) {
                d.setHealth(1f);
                d.getPhaseManager().setPhase(EnderDragonPhase.DYING);
            }
            return;
        }
        // Past the whole pool (health + absorption); kill() if the hit does not land.
        if (!e.hurt(src, e.getHealth() + e.getAbsorptionAmount() + 1000f) && e.isAlive()) e.kill();
    }
}
