package com.melmelix.ironman.suit;

import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.storm.Electric;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.world.ModAdvancements;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * <b>"How About That?"</b> — awarded to a Mark 6 wearer struck by electric
 * or lightning damage from another player wielding Mjolnir (in hand or in
 * flight), or by lightning near a thrown Mjolnir.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HowAboutThat {

    public static final String ADVANCEMENT = "how_about_that";

    private HowAboutThat() {
    }

    /** Damage that reached a Mark 6 wearer. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Only server players can earn advancements, so client-side and non-player entities are
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!markSix(victim) || caster(victim, event.getSource()) == null) return;
        ModAdvancements.award(victim, ADVANCEMENT);
    }

    /** Damage from {@code source} that the wearer absorbed. */
    public static void absorbed(ServerPlayer victim, DamageSource source) {
        // Same check as the damage event, for hits the suit absorbed before any damage event would
        // fire.
        if (!markSix(victim) || caster(victim, source) == null) return;
        ModAdvancements.award(victim, ADVANCEMENT);
    }

    /**
     * Either the fixed Mark 6 armour set or a fabricated suit built on mark 6 counts.
     */
    public static boolean markSix(Player player) {
        return MarkSuit.MARK6.fullSet(player)
                || SuitRuntime.worn(player).map(s -> s.builtinMark() == 6).orElse(false);
    }

    /**
     * The Mjolnir wielder responsible for electric or lightning
     * {@code source}, or {@code null} if there is none other than the victim.
     */
    private static ServerPlayer caster(ServerPlayer victim, DamageSource source) {
        // Requires either an electric hit in progress or lightning-tagged damage; anything else
        // never qualifies.
        if (!Electric.dealing() && !source.is(DamageTypeTags.IS_LIGHTNING)) return null;
        if (source.getEntity() instanceof ServerPlayer p) {
            // Self-inflicted damage never counts, and the attacker must hold or have thrown
            // Mjolnir.
            return p != victim && wieldsMjolnir(p) ? p : null;
        }
        // Lightning with no attacker is credited to a nearby thrower instead; the first qualifying
        // Mjolnir found wins.
        if (source.getEntity() == null && source.is(DamageTypeTags.IS_LIGHTNING)) {
            // Source-less lightning: credit the thrower of a Mjolnir within 4 blocks.
            for (ThrownStormbreaker t : victim.serverLevel().getEntitiesOfClass(
                    ThrownStormbreaker.class, victim.getBoundingBox().inflate(4.0))) {
                ServerPlayer thrower = t.thrower();
                if (thrower != null && thrower != victim
                        && Weapon.of(t.getItem()) == Weapon.MJOLNIR) {
                    return thrower;
                }
            }
        }
        return null;
    }

    /** Mjolnir in either hand, or thrown and in flight. */
    private static boolean wieldsMjolnir(Player p) {
        return MjolnirItem.enchanted(p.getMainHandItem())
                || MjolnirItem.enchanted(p.getOffhandItem())
                || ThrownStormbreaker.inFlightFor(p, Weapon.MJOLNIR);
    }
}
