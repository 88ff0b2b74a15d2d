package com.melmelix.ability.stone.soul;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.DrainChannel;
import com.melmelix.ability.stone.DrainTether;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mastery.SoulCharge;
import com.melmelix.npc.Summoned;
import com.melmelix.power.Aim;
import com.melmelix.power.BossSlayer;
import com.melmelix.power.HealthGuard;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.Stones;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

import org.joml.Vector3f;

/**
 * Essence Drain: siphon a target's experience and vitality.
 * <p>
 * An ordinary mob at or below {@link #UNMAKE_MAX_HEALTH} is unmade outright:
 * its own loot and experience drops are suppressed and the caster absorbs
 * experience in their place. Stronger mobs, mod bosses and the dragon are
 * drained over a channel instead. Players take a hit and spill part of their
 * experience, or all of it if the hit kills them. Creative and spectator
 * players cannot be targeted.
 */
@EventBusSubscriber(modid = "melmelix")
public final class EssenceDrain {

    private EssenceDrain() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.ESSENCE_DRAIN, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return drain(player);
            }
        });
    }

    /** Targeting reach in blocks. */
    public static final double RANGE = 16.0D;
    /** Charge spent per cast. */
    public static final int COST = 25;

    /** Experience an unmade body yields per point of its max health. */
    public static final float XP_PER_HEALTH = 0.5F;
    /** Most a single unmade body can pay. */
    public static final int XP_MAX = 500;

    /** Non-boss mobs at or below this max health are unmade outright; stronger ones are channelled. */
    public static final float UNMAKE_MAX_HEALTH = 100.0F;

    // --- the channel, for bodies too strong to unmake outright.
    /** Channel length in ticks (six seconds). */
    public static final int CHANNEL_TICKS = 120;
    /** Pulse cadence in ticks. */
    public static final int CHANNEL_EVERY = 10;
    /** Per pulse as a share of the target's max health, clamped to the bounds below. */
    public static final float MOB_SHARE = 0.04F;
    public static final float MOB_MIN = 4.0F;
    public static final float MOB_MAX = 40.0F;
    public static final float MBOSS_SHARE = 0.01F;
    public static final float MBOSS_MIN = 3.0F;
    public static final float MBOSS_MAX = 15.0F;
    /** Share of drained health passed back to the caster. */
    public static final float LIFESTEAL = 0.5F;
    /** Mod-boss experience as a share of the health drained. */
    public static final float BOSS_XP_SHARE = 0.25F;
    public static final int BOSS_XP_MAX = 100;

    /** Damage dealt to a player: a flat part plus a share of their max health. */
    public static final float PLAYER_FLAT = 8.0F;
    public static final float PLAYER_SHARE = 0.10F;

    /** Share of a surviving player's experience that is spilled. */
    public static final float PLAYER_SPILL = 0.15F;

    /** Extra experience dropped when the hit kills a player. */
    public static final float PLAYER_DEATH_PER_HEALTH = 0.5F;
    public static final int PLAYER_DEATH_BONUS_MAX = 2000;

    /** Channel specs for strong mobs and for mod bosses. */
    private static final DrainChannel.Spec MOB_SPEC = new DrainChannel.Spec(
            GemAbility.ESSENCE_DRAIN, 2, CHANNEL_EVERY, EssenceDrain::pulse,
            EssenceDrain::channelSource, LIFESTEAL, XP_PER_HEALTH, XP_MAX, 1,
            "essence_drain", EssenceDrain::ended);

    /**
     * Mod bosses pay experience as a share of the health drained, capped at BOSS_XP_MAX, where
     * strong mobs pay per point of max health.
     */
    private static final DrainChannel.Spec BOSS_SPEC = new DrainChannel.Spec(
            GemAbility.ESSENCE_DRAIN, 2, CHANNEL_EVERY, EssenceDrain::pulse,
            EssenceDrain::channelSource, LIFESTEAL, BOSS_XP_SHARE, BOSS_XP_MAX, -1,
            "essence_drain", EssenceDrain::ended);

    /**
     * Example: a 300-health mob takes clamp(12, 4, 40) = 12 per pulse; a 1000-health mod boss
     * takes clamp(10, 3, 15) = 10; both are then multiplied by the caster's offence scale.
     */
    private static float pulse(ServerPlayer caster, LivingEntity t) {
        float damage;
        if (BoundSouls.modBoss(t)) {
            damage = Mth.clamp(t.getMaxHealth() * MBOSS_SHARE, MBOSS_MIN, MBOSS_MAX);
        } else {
            damage = Mth.clamp(t.getMaxHealth() * MOB_SHARE, MOB_MIN, MOB_MAX);
        }
        return damage * Stones.offenseScale(caster);
    }

    private static DamageSource channelSource(ServerPlayer caster) {
        return caster.damageSources().indirectMagic(caster, caster);
    }

    /** Report how a channel ended, unless the caster stopped it. */
    private static void ended(ServerPlayer caster, DrainChannel.Channel channel, DrainChannel.End why) {
        // A stop by the caster is not reported back to them.
        if (why == DrainChannel.End.STOPPED) {
            return;
        }
        say(caster, "channel_end", channel.target.getDisplayName(),
                Math.round(channel.drained), channel.xpGiven);
    }

    /** Entities the drain is currently hurting, so their own loot/XP drops are suppressed. */
    private static final Set<UUID> UNMAKING = new HashSet<>();

    /** Resolve a hit part to its whole body. */
    private static Entity whole(Entity hit) {
        // Dragon parts resolve through their parent; every other entity resolves through
        // CrowdControl.root.
        if (hit instanceof EnderDragonPart part) {
            return part.parentMob;
        }
        return CrowdControl.root(hit);
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable(
                "message.melmelix.essence_drain." + key, args), true);
    }

    private static boolean drain(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        EntityHitResult hit = Aim.entity(player, RANGE,
                e -> e != player && (e instanceof LivingEntity || e instanceof PartEntity<?>)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())), 0.3D);
        if (hit == null) {
            say(player, "none");
            return false;
        }

        // Soul Stone carriers are immune, checked on both the struck part and the whole body.
        Entity struck = hit.getEntity();
        Entity whole = whole(struck);
        // Both are checked because a hit part may carry the stone while its root does not, or the
        // reverse.
        if (BossSlayer.soulStone(struck) || BossSlayer.soulStone(whole)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.essence_drain.immune").withStyle(ChatFormatting.GOLD), true);
            return false;
        }

        if (!(whole instanceof LivingEntity target) || !target.isAlive()
                || !(target instanceof Mob || target instanceof Player) || BoundEchoes.isEcho(target)
                || PowerBlast.spared(target, player) || PriceOfTheStone.ownPet(player, target)
                || (target instanceof ServerPlayer tp && !player.canHarmPlayer(tp))) {
            say(player, "none");
            return false;
        }

        boolean modBoss = BoundSouls.modBoss(target);

        // Story-guarded summons cannot be drained.
        if (!modBoss && !(target instanceof Player) && Summoned.guarded(target.getType())) {
            say(player, "story", target.getDisplayName());
            return false;
        }

        // Every refusal above returns false before any charge is taken.
        if (!SoulCharge.tryUse(player, COST)) {
            player.displayClientMessage(Component.translatable("message.melmelix.soul.charge_short",
                    COST, SoulCharge.get(player)).withStyle(ChatFormatting.RED), true);
            return false;
        }

        // From here on the charge is spent, whatever happens next.
        Vec3 middle = SoulFx.middle(target);
        SoulFx.near(level, 8, player.getId(), target.getId(), SoulFx.height(target), middle);
        stream(level, middle, player.getEyePosition().add(0.0D, -0.4D, 0.0D));

        DamageSource source = player.damageSources().indirectMagic(player, player);
        float scale = Stones.offenseScale(player);

        // Checked after the charge is spent, so a tether block still costs the cast and returns
        // true.
        if (DrainTether.blocked(target, player)) {
            DrainTether.blockFx(target);
            say(player, "blocked", target.getDisplayName());
            return true;
        }

        // Bosses, the dragon and strong mobs are drained over a channel.
        if (modBoss || StoneLimits.vanillaDragon(target) || !(target instanceof Player)
                && target.getMaxHealth() > UNMAKE_MAX_HEALTH) {
            DrainChannel.start(player, target, modBoss ? BOSS_SPEC : MOB_SPEC, CHANNEL_TICKS);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.6F, 1.2F);
            say(player, modBoss ? "boss" : "strong", target.getDisplayName());
            return true;
        }

        // A player takes a hit and spills experience.
        if (target instanceof ServerPlayer victim) {
            drainPlayer(player, victim, source, scale);
            return true;
        }

        // An ordinary mob: killed at once, its own drops suppressed, its worth paid to the caster.
        int xp = Mth.clamp(Math.round(target.getMaxHealth() * XP_PER_HEALTH), 1, XP_MAX);
        Component name = target.getDisplayName();
        // The UUID must be in UNMAKING before hurt() runs, because the drop and experience events
        // fire during the death inside hurt(); the finally removes it even if hurt throws, so
        // later natural deaths of the same entity drop normally.
        UNMAKING.add(target.getUUID());
        try {
            target.setLastHurtByPlayer(player); // credit the kill to the caster
            // Clearing invulnerableTime makes the hit land even when the target was struck within
            // its recent hurt cooldown.
            target.invulnerableTime = 0;
            target.hurt(source, 1.0E30F);
            // If the huge hit was absorbed or cancelled, kill() still ends the body while it is
            // marked as unmaking.
            if (target.isAlive()) {
                target.kill();
            }
        } finally {
            UNMAKING.remove(target.getUUID());
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.8F, 0.7F);
        absorb(player, xp);
        say(player, "drained", name, xp);
        return true;
    }

    /**
     * Hits a player for a flat amount plus a share of their max health. If
     * that kills them, all their stored experience plus a bonus drops as orbs;
     * otherwise a share of it is taken from them and dropped.
     */
    private static void drainPlayer(ServerPlayer player, ServerPlayer victim, DamageSource source,
                                  float scale) {
        ServerLevel level = player.serverLevel();
        // Read before the hit, because death may reset the victim's experience.
        int total = totalXp(victim);
        float maxHealth = victim.getMaxHealth();
        // Example at 20 max health and scale 1: 8 + 2 = 10 damage.
        float amount = HealthGuard.sane((PLAYER_FLAT + maxHealth * PLAYER_SHARE) * scale);
        Vec3 at = victim.position().add(0.0D, 0.6D, 0.0D);
        // The victim is marked so that, if the hit kills them, their own experience drop is zeroed
        // in onExperience; the orbs below stand in for it.
        UNMAKING.add(victim.getUUID());
        try {
            victim.invulnerableTime = 0;
            victim.hurt(source, amount);
        } finally {
            UNMAKING.remove(victim.getUUID());
        }
        if (victim.isDeadOrDying()) {
            // Killed: everything they had plus a bonus drops.
            int bonus = Math.min(PLAYER_DEATH_BONUS_MAX, Math.round(maxHealth * PLAYER_DEATH_PER_HEALTH));
            victim.experienceLevel = 0;
            victim.experienceProgress = 0.0F;
            victim.totalExperience = 0;
            ExperienceOrb.award(level, at, total + bonus);
            say(player, "player_killed", victim.getDisplayName(), total + bonus);
        } else {
            // Survived: a share is taken, at least one point if they have any.
            int spill = Math.min(total, Math.round(total * PLAYER_SPILL));
            if (spill <= 0 && total > 0) {
                spill = 1;
            }
            if (spill > 0) {
                victim.giveExperiencePoints(-spill);
                ExperienceOrb.award(level, at, spill);
            }
            say(player, "player", victim.getDisplayName(), spill);
            victim.displayClientMessage(Component.translatable(
                    "message.melmelix.essence_drain.victim", player.getDisplayName(), spill)
                    .withStyle(ChatFormatting.RED), true);
        }
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    /** The player's whole stored experience (vanilla level formula plus the current bar's progress). */
    static int totalXp(Player p) {
        // Vanilla total-experience formula by level band: 0-16 is l²+6l, 17-31 is 2.5l²-40.5l+360,
        // 32 and up is 4.5l²-162.5l+2220. Example: level 30 gives 2250-1215+360 = 1395 points
        // before the current bar.
        int l = Math.max(0, p.experienceLevel);
        long base = (l <= 16) ? (long) l * l + 6L * l
                : (l <= 31) ? Math.round(2.5D * l * l - 40.5D * l + 360.0D)
                : Math.round(4.5D * l * l - 162.5D * l + 2220.0D);
        long all = base + Math.round(p.experienceProgress * p.getXpNeededForNextLevel());
        // Capped at half of Integer.MAX_VALUE so that adding the death bonus in drainPlayer cannot
        // overflow an int; a negative level or progress floors at zero.
        return (int) Math.min(Integer.MAX_VALUE / 2L, Math.max(0L, all));
    }

    /** Gives the caster experience, with pickup and level-up sounds. */
    private static void absorb(ServerPlayer player, int xp) {
        player.giveExperiencePoints(xp);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                0.9F, 0.8F + player.getRandom().nextFloat() * 0.4F);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.35F, 1.4F);
    }

    private static final Vector3f XP_GREEN = new Vector3f(0.75F, 0.95F, 0.25F);
    private static final Vector3f REALITY_RED = new Vector3f(0.88F, 0.15F, 0.17F);

    /** A green particle stream from the body toward the caster, with red dust on every other step. */
    private static void stream(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // About two samples per block, and never fewer than 6 so that short streams stay visible.
        int steps = Math.max(6, (int) (delta.length() * 2.0D));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / steps));
            level.sendParticles(new DustParticleOptions(XP_GREEN, 1.2F), p.x, p.y, p.z,
                    2, 0.08D, 0.08D, 0.08D, 0.0D);
            if (i % 2 == 0) {
                level.sendParticles(new DustParticleOptions(REALITY_RED, 0.9F), p.x, p.y, p.z,
                        1, 0.2D, 0.2D, 0.2D, 0.0D);
            }
        }
        level.sendParticles(ParticleTypes.SOUL, from.x, from.y, from.z, 12, 0.3D, 0.4D, 0.3D, 0.03D);
    }

    /** An unmade mob drops no loot. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        // Players are skipped so a killed victim keeps their item drops; only the experience
        // handler below applies to them.
        if (!UNMAKING.isEmpty() && !(event.getEntity() instanceof Player)
                && UNMAKING.contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onExperience(LivingExperienceDropEvent event) {
        // Runs at low priority so that the zero is set after other handlers have changed the
        // amount.
        if (!UNMAKING.isEmpty() && UNMAKING.contains(event.getEntity().getUUID())) {
            event.setDroppedExperience(0);
        }
    }
}
