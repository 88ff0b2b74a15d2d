package com.melmelix.ironman.suitfx.uru;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.UruPlating;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.SuitConduction;
import com.melmelix.storm.Electric;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * Uru plating on the suit. Electric damage is conducted away by the plating: the conducted part
 * is taken off the hit (or the hit is cancelled when all of it conducts), worn plates are mended
 * and the suit's battery is charged (see {@link AbilityBattery}). A full-strength plating also
 * cancels lightning strikes outright.
 *
 * <p>Damage carrying the {@link #RESISTS} tag is reduced by {@link UruPlating#magicResist}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UruConduction {

    /**
     * Damage types the plating resists through {@link UruPlating#magicResist}. Sources that bypass
     * invulnerability are never resisted, even when tagged.
     */
    public static final TagKey<DamageType> RESISTS =
            TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("uru_resists"));

    /**
     * Passed to absorb when a strike is cancelled: mends 10 durability points per damaged plate
     * and charges the battery by 12.5.
     */
    private static final float BOLT_HARM = 5.0F;            // harm absorbed from a cancelled lightning strike
    private static final DustParticleOptions GLOW = new DustParticleOptions(
            new Vector3f(0.53F, 0.75F, 0.90F), 1.0F);

    /** When each player's crackle effect last played, in server ticks. */
    private static final Map<UUID, Integer> LAST_FX = new ConcurrentHashMap<>();

    private UruConduction() {}

    /** The plating the wearer carries, 0..1. */
    public static float strength(Player player) {
        // A player with no suit worn counts as strength 0, so both handlers return early for them.
        return SuitRuntime.worn(player).map(s -> s.data().uruStrength()).orElse(0F);
    }

    /** Is this hit electric — dealt by an electric source or tagged as lightning? */
    public static boolean electric(DamageSource source) {
        return Electric.dealing() || source.is(DamageTypeTags.IS_LIGHTNING);
    }

    /**
     * Does the suit resist this source — it carries {@link #RESISTS} and does not bypass
     * invulnerability.
     */
    public static boolean magic(DamageSource source) {
        return source.is(RESISTS) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Only server-side players with a positive hit are handled; zero or negative amounts fall
        // straight through.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0F) return;
        DamageSource source = event.getSource();
        boolean electric = electric(source);
        boolean magic = magic(source);
        if (!electric && !magic) return;
        float strength = strength(player);
        if (strength <= 0F) return;
        float amount = event.getAmount();

        if (electric) {
            // Left to SuitConduction when it covers the player.
            if (SuitConduction.covers(player)) return;
            // The conducted part is taken off the hit and absorbed by the plating.
            float took = amount * UruPlating.conducted(strength);
            // The small tolerance cancels the hit when conduction is full but float rounding
            // leaves took a hair under amount. Without it a near-zero sliver of damage would still
            // land.
            if (took >= amount - 0.0001F) event.setCanceled(true);
            else event.setAmount(amount - took);
            absorb(player, took);
        } else {
            // A plain resist: no mending, no charge, no effect.
            event.setAmount(amount * (1F - UruPlating.magicResist(strength)));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onStruck(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only plating that conducts fully cancels a strike. Below that the strike goes through
        // and its damage is handled by onIncoming.
        if (UruPlating.conducted(strength(player)) < 1F) return;  // partial plating still takes the strike
        if (SuitConduction.covers(player)) return;
        event.setCanceled(true);
        absorb(player, BOLT_HARM);
    }

    /**
     * Mends worn plates by the part of {@code harm} the plating conducts, without charging the
     * battery or playing the effect.
     */
    public static void mend(ServerPlayer player, float harm) {
        float took = harm * UruPlating.conducted(strength(player));
        if (took <= 0F) return;
        // Durability points restored per damaged plate, rounded up. For example, took = 2.3 gives
        // ceil(4.6) = 5.
        int repair = Mth.ceil(took * 2F);
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty() || !stack.isDamageableItem() || stack.getDamageValue() <= 0) continue;
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - repair));
        }
    }

    /**
     * The plating absorbs {@code harm}: every damaged plate is mended, the battery is charged and
     * the crackle effect plays.
     */
    public static void absorb(ServerPlayer player, float harm) {
        if (harm <= 0F) return;
        // Each damaged plate is mended by twice the harm, rounded up. Harm 5 repairs 10 points per
        // plate and charges 12.5.
        int repair = Mth.ceil(harm * 2F);
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty() || !stack.isDamageableItem() || stack.getDamageValue() <= 0) continue;
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - repair));
        }
        AbilityBattery.charge(player, harm * 2.5F);
        crackle(player, harm);
    }

    /** The crackle, played at most once every 4 ticks per player. */
    private static void crackle(ServerPlayer player, float harm) {
        int now = player.server.getTickCount();
        Integer last = LAST_FX.get(player.getUUID());
        // If the tick count is below the stored tick, the effect plays and the entry is reset, so
        // a stale entry never blocks it.
        if (last != null && now - last < 4 && now >= last) return;
        LAST_FX.put(player.getUUID(), now);

        ServerLevel level = player.serverLevel();
        double x = player.getX(), y = player.getY() + player.getBbHeight() * 0.5, z = player.getZ();
        // Harm 3 gives 12 sparks. The count stays within 6..30, so any harm of 12 or more gives
        // 30.
        int count = Mth.clamp(Mth.ceil(6 + harm * 2), 6, 30);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, count, 0.35, 0.6, 0.35, 0.08);
        level.sendParticles(GLOW, x, y, z, count / 2, 0.3, 0.55, 0.3, 0.0);
        level.playSound(null, x, y, z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS,
                0.7F, 1.5F);
        level.playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                0.35F, 1.8F);
    }
}
