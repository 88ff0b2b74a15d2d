package com.melmelix.ability.stone.soul;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mastery.SoulCharge;
import com.melmelix.power.Aim;
import com.melmelix.power.BeamCut;
import com.melmelix.power.BossSlayer;
import com.melmelix.power.HealthGuard;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * SOUL STONE — <b>SOUL REND</b>. Costs {@code COST} Soul Charge; aim at a living thing within {@link #RANGE}.
 * Targets bound to a Soul Stone are immune; spared targets, your own echoes and pets are not valid targets.
 * <ul>
 *   <li>Light targets (not a mod boss, not a player, max health at most {@link #LIGHT_HEALTH}) are slain
 *       outright.</li>
 *   <li>Otherwise a wound: {@link #HEAVY_FLAT} {@code +} {@link #HEAVY_SHARE} of max HP (mod bosses take
 *       {@link #MBOSS_SHARE} of max HP, clamped to {@link #MBOSS_MIN}–{@link #MBOSS_MAX}; players take
 *       {@link #PLAYER_DAMAGE}), dealt as indirect magic damage and scaled by the shared Stone offense.</li>
 *   <li>A surviving target is {@linkplain SoulStun stunned}: {@link #HEAVY_STUN}, {@link #MBOSS_STUN} or
 *       {@link #PLAYER_STUN} ticks, grown by {@link #STUN_PER_LEVEL} per power level.</li>
 *   <li>A <b>beam-cuttable</b> shield catches the soul-thread and snaps it — the Rend aborts.</li>
 * </ul>
 * Parts coalesce to their whole body.
 */
public final class SoulRend {
    private SoulRend() {}

    /** Wires {@link GemAbility#SOUL_REND} to the targeted rend. */
    public static void register() {
        ServerAbilities.register(GemAbility.SOUL_REND, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return rend(player);
            }
        });
    }

    public static final double RANGE = 14;
    public static final int COST = 20;
    /** Light-target cap: at or under this much max health the foe is claimed outright (slain). */
    public static final float LIGHT_HEALTH = 40f;
    public static final float HEAVY_FLAT = 20f;
    public static final float HEAVY_SHARE = 0.25f;
    public static final float MBOSS_SHARE = 0.04f;
    public static final float MBOSS_MIN = 10f;
    public static final float MBOSS_MAX = 60f;
    public static final float PLAYER_DAMAGE = 8f;
    public static final int HEAVY_STUN = 60;
    public static final int MBOSS_STUN = 50;
    public static final int PLAYER_STUN = 30;
    /** Stun growth per power level, as a fraction of the base stun. */
    public static final float STUN_PER_LEVEL = 0.25f;

    private static Entity whole(Entity e) {
        return e instanceof EnderDragonPart p ? p.parentMob : CrowdControl.root(e);
    }

    private static boolean rend(ServerPlayer p) {
        // Aim picks living entities or multipart pieces within RANGE, never the caster, and skips
        // creative or spectator players; the last argument is passed to Aim as 0.3.
        ServerLevel lvl = (ServerLevel) p.level();
        EntityHitResult hit = Aim.entity(p, RANGE,
                e -> e != p && (e instanceof LivingEntity || e instanceof PartEntity<?>)
                        && !(e instanceof Player plr && (plr.isCreative() || plr.isSpectator())),
                0.3);
        Entity targetAny = hit == null ? null : hit.getEntity();
        if (targetAny == null) {
            p.displayClientMessage(Component.translatable("message.melmelix.soul_rend.none"), true);
            return false;
        }
        // Immunity is checked on both the piece hit and its whole body, so hitting a part of a
        // Soul Stone holder still refuses the Rend.
        if (BossSlayer.soulStone(targetAny) || BossSlayer.soulStone(whole(targetAny))) {
            p.displayClientMessage(Component.translatable("message.melmelix.soul_rend.immune")
                    .withStyle(ChatFormatting.GOLD), true);
            return false;
        }
        // A whole body that is not living leaves target null, and the check below turns that into
        // the same "none" message as a miss.
        LivingEntity target = whole(targetAny) instanceof LivingEntity il ? il : null;
        if (target == null || !target.isAlive() || PowerBlast.spared(target, p)
                || BoundEchoes.ownerOf(target) == p || PriceOfTheStone.ownPet(p, target)
                || (target instanceof ServerPlayer tp && !p.canHarmPlayer(tp))) {
            p.displayClientMessage(Component.translatable("message.melmelix.soul_rend.none"), true);
            return false;
        }
        // Charge is spent only after every target check passes, so a miss or refusal costs
        // nothing.
        if (!SoulCharge.tryUse(p, COST)) {
            p.displayClientMessage(Component.translatable("message.melmelix.soul.charge_short",
                    COST, SoulCharge.get(p)).withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The soul-thread leaves you from chest height; a beam-cuttable shield snaps it.
        Vec3 eye = p.getEyePosition().add(0, -0.35, 0);
        Vec3 mid = SoulFx.middle(target);
        BeamCut.Cut cut = BeamCut.intercept(lvl, eye, mid, p);
        lvl.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.6F, 0.6F);
        if (cut != null) {
            SoulFx.near(lvl, 0, p.getId(), -1, 0, cut.point());
            return true;
        }
        // The rend — shared Stone scaling, magic damage.
        float scale = Stones.offenseScale(p) * (Stones.allSix(p) ? 1.5f : 1f);
        DamageSource src = p.damageSources().indirectMagic(p, p);
        int stun;
        float wound;
        boolean mboss = BoundSouls.modBoss(target);
        // Light-target claim — slay attempt.
        if (!mboss && !(target instanceof Player) && target.getMaxHealth() <= LIGHT_HEALTH) {
            SoulFx.near(lvl, 1, p.getId(), target.getId(), SoulFx.height(target), mid);
            target.setLastHurtByPlayer(p);
            // Clearing invulnerableTime lets this hit land even right after other damage; 1.0E30
            // is meant to exceed any health.
            target.invulnerableTime = 0;
            target.hurt(src, 1.0E30F);
            lvl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SOUL_SAND_BREAK,
                    SoundSource.PLAYERS, 1.5F, 0.6F);
            lvl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                    SoundSource.PLAYERS, 0.6F, 1.8F);
            return true;
        }
        if (mboss) {
            // Example: a 500 HP mod boss takes 20; 100 HP clamps up to 10 and 2000 HP clamps down
            // to 60.
            wound = Mth.clamp(target.getMaxHealth() * MBOSS_SHARE, MBOSS_MIN, MBOSS_MAX);
            stun = MBOSS_STUN;
        } else if (target instanceof Player) {
            wound = PLAYER_DAMAGE;
            stun = PLAYER_STUN;
        } else {
            // Example: a 100 HP mob takes 20 + 25 = 45 before scaling.
            wound = HEAVY_FLAT + target.getMaxHealth() * HEAVY_SHARE;
            stun = HEAVY_STUN;
        }
        // Scaling is applied before HealthGuard.sane, so a large scale still passes through it.
        wound = HealthGuard.sane(wound * scale);
        // Example: base 60 at power level 2 gives 60 × 1.5 = 90 ticks.
        stun = Math.round(stun * (1f + STUN_PER_LEVEL * PowerUp.level(p)));
        target.setLastHurtByPlayer(p);
        target.invulnerableTime = 0;
        // The dragon's own hurt is called with its head part so the hit counts as landing on the
        // head.
        if (target instanceof EnderDragon d) d.hurt(d.head, src, wound);
        else target.hurt(src, wound);
        // The target only stays stunned if it survived the hit; the effect is then told a stun of
        // 0.
        if (target.isAlive()) SoulStun.stun(target, stun);
        SoulFx.near(lvl, 0, p.getId(), target.getId(), target.isAlive() ? stun : 0, mid);
        lvl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.0F, 1.4F);
        lvl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0F, 0.5F);
        return true;
    }
}
