package com.melmelix.ironman.suitfx;

import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.HowAboutThat;
import com.melmelix.ironman.suitfx.uru.UruConduction;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * Storm conduction: a powered suit conducts electricity. An electric hit is cancelled and feeds
 * the ability battery, a surge is cut down to {@link #SURGE_KEPT}, and a lightning strike is
 * cancelled outright; each overcharges the battery (more so from the Stormbreaker) and mends the
 * Uru parts ({@link UruConduction}).
 *
 * {@code HIGH} so the shock is handled before lower-priority damage listeners see it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitConduction {
    private SuitConduction() {}

    /** Share of a surge's damage that still reaches the wearer. */
    public static final float SURGE_KEPT = 0.25F;

    /** Battery charge per point of a shock taken while bolting. */
    public static final float BOLT_CHARGE = 4.0F;

    /** Harm a direct lightning strike counts as. */
    private static final float BOLT_HARM = 5.0F;

    /** Current-white arc. */
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(0.95F, 0.97F, 1.0F), 1.2F);
    /** Gold accent of a big discharge. */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.35F), 1.0F);

    /** Server tick of each player's last crackle — folds hits landing in one instant onto a
     *  single stamp of light and sound. */
    private static final Map<UUID, Integer> LAST_FX = new ConcurrentHashMap<>();

    /** A player, not spectating, whose suit is powered. */
    public static boolean covers(Player p) {
        return p != null && !p.isSpectator() && SuitRuntime.powered(p);
    }

    /**
     * Whether the shock came from the Stormbreaker: the weapon {@link Electric#weapon} names when
     * it names one, else an attacking player holding the Stormbreaker or with it in flight — but
     * not while also holding Mjølnir.
     */
    private static boolean stormbreaker(Entity attacker) {
        Weapon named = Electric.weapon();
        // A weapon named by Electric wins, even when the attacker holds something else.
        if (named != null) return named == Weapon.STORMBREAKER;
        if (attacker instanceof Player owner) {
            boolean storm = StormArts.holds(owner, Weapon.STORMBREAKER)
                || ThrownStormbreaker.inFlightFor(owner, Weapon.STORMBREAKER);
            return storm && !StormArts.holds(owner, Weapon.MJOLNIR);
        }
        return false;
    }

    /**
     * HIGH runs before SuitDefence's LOW handler, so a cancelled shock is never also reduced by
     * the resistances.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) return;
        DamageSource source = event.getSource();
        boolean electric = Electric.dealing() || source.is(DamageTypeTags.IS_LIGHTNING);
        boolean surge = Electric.surging();
        if (!electric && !surge) return;
        if (!covers(player)) return;

        float amount = event.getAmount();
        // absorbed is told of an electric hit before any of the branches below handle it.
        if (electric) HowAboutThat.absorbed(player, source);
        // A shock taken while bolting goes straight into the battery.
        if (electric && Electric.bolting()) {
            event.setCanceled(true);
            AbilityBattery.charge(player, amount * BOLT_CHARGE);
            UruConduction.mend(player, amount);
            crackle(player, amount, false);
            return;
        }
        if (electric) event.setCanceled(true); // the shock runs through the suit and burns nothing
        else event.setAmount(amount * SURGE_KEPT);
        absorb(player, stormbreaker(source.getEntity()), amount);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStruck(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!covers(player)) return;
        event.setCanceled(true);
        LightningBolt bolt = event.getLightning();
        // A bolt with no cause counts as not from the Stormbreaker.
        absorb(player, stormbreaker(bolt == null ? null : bolt.getCause()), BOLT_HARM);
    }

    /**
     * Run a conducted discharge through the reserve: overcharge the battery (more from the
     * Stormbreaker), mend the Uru parts, report the charge when it rose noticeably, and crackle.
     */
    private static void absorb(ServerPlayer player, boolean storm, float harm) {
        float before = AbilityBattery.over(player);
        float times = storm ? 6.0F : 4.0F;
        AbilityBattery.overcharge(player, times);
        UruConduction.mend(player, harm);
        // The overcharge message only appears when the overcharge rose by more than half a point,
        // so small gains stay silent.
        if (AbilityBattery.over(player) > before + 0.5F) {
            int pct = Math.round(
                (AbilityBattery.level(player) + AbilityBattery.over(player)) / AbilityBattery.max(player) * 100);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.suit_battery.overcharge", pct)
                .withStyle(ChatFormatting.YELLOW), true);
        }
        // A big discharge always shows at least 6 harm worth of particles, however small the hit.
        crackle(player, Math.max(harm, 6.0F), true);
    }

    /** The SFX stamp: sparks and current-white dust, with gold and end-rod light and a beacon
     *  note on a big discharge. Stamps are coalesced to one per 4 ticks per player
     *  ({@link #LAST_FX}); only the decoration is debounced. */
    private static void crackle(ServerPlayer player, float harm, boolean drunk) {
        int now = player.server.getTickCount();
        Integer last = LAST_FX.get(player.getUUID());
        // The now >= last check lets a tick counter that has gone backwards stamp anew instead of
        // being muted for a long time.
        if (last != null && now - last < 4 && now >= last) return; // coalesce within the window
        LAST_FX.put(player.getUUID(), now);
        ServerLevel level = player.serverLevel();
        double x = player.getX();
        double y = player.getY() + player.getBbHeight() * 0.5;
        double z = player.getZ();
        // Example: 3 harm gives 14 sparks; the cap is 18 for a plain crackle and 40 for a big
        // discharge, and the floor is always 8.
        int n = Mth.clamp(Mth.ceil(8 + harm * 2), 8, drunk ? 40 : 18);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, n, 0.4, 0.7, 0.4, 0.12);
        level.sendParticles(WHITE, x, y, z, n / 2, 0.35, 0.6, 0.35, 0);
        if (drunk) {
            level.sendParticles(GOLD, x, y, z, n / 3, 0.3, 0.55, 0.3, 0);
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 6, 0.3, 0.5, 0.3, 0.05);
        }
        // The crackle, the anchor charge winding under it, and the beacon select on a big discharge.
        level.playSound(null, x, y, z, ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS,
            drunk ? 1.0F : 0.6F, drunk ? 1.1F : 1.5F);
        level.playSound(null, x, y, z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS,
            drunk ? 0.8F : 0.4F, drunk ? 1.25F : 1.6F);
        if (drunk) level.playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.9F);
    }
}
