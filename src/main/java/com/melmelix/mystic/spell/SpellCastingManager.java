package com.melmelix.mystic.spell;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.MysticServer;
import com.melmelix.mystic.net.MysticFx;
import com.melmelix.mystic.portal.PortalManager;
import com.melmelix.power.BeamDuels;
import com.melmelix.power.suppress.PowerSuppression;
import com.melmelix.sanctum.TimeJourney;
import com.melmelix.space.ship.ShipPilotLock;
import com.melmelix.time.TimeScale;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Authoritative casting. This class is the single place a cast is taken: the incantation check, the shared
 * stance/lock gate, knowledge, busy state, cooldown and energy, then dispatch into the spell's {@link SpellEffect}.
 */
public final class SpellCastingManager {

    private SpellCastingManager() {}

    /** The state gates shared by every spell cast. */
    public static boolean statePermits(ServerPlayer p) {
        // Every gate must pass; the stance grant is checked last, and a player locked by any
        // system fizzles even while in stance.
        return p.isAlive() && !p.isSpectator()
                && !ShipPilotLock.abilitiesLocked(p)
                && !BeamDuels.lockedOut(p)
                && !TimeScale.frozen(p)
                && !TimeJourney.held(p)
                && !PowerSuppression.silenced(p, PowerSuppression.Power.MAGIC)
                && HeldAbilities.grants(p, GemAbility.MYSTIC_STANCE);
    }

    /**
     * Handle a cast request for a spell without an explicit gesture sequence; the armed tier is used.
     */
    public static void requestCast(ServerPlayer p, String spellId, int targetHint) {
        requestCast(p, spellId, targetHint, null);
    }

    public static void requestCast(ServerPlayer p, String spellId, int targetHint, int[] seq) {
        SpellDef def = SpellRegistry.get(spellId);
        if (def == null) return;
        // The tier the caster asked for: named by the gesture sequence if one was sent, otherwise the armed tier.
        int asked;
        // An empty array is treated like no sequence at all and falls back to the armed tier.
        if (seq != null && seq.length > 0) {
            SpellTiers.Incantation in = Mystic.incantation(p, seq, seq.length);
            // The sequence must resolve to this very spell; a sequence naming some other spell
            // counts as a failed incantation, not a cast of that spell.
            if (in == null || !in.spell().equals(def.id())) {
                // A sequence that names an inactive tier of this spell just splutters, with no message.
                SpellTiers.Incantation idle = Mystic.inactiveIncantation(p, seq, seq.length);
                if (idle != null && idle.spell().equals(def.id())) {
                    // FX kind 3 with tier 0 and seed 0 is the same splutter fizzle() sends,
                    // without the action-bar note.
                    MysticFx.all(p, 3, 0, def.id(), 0L, p.getEyePosition(), p.getYRot(), 0);
                    return;
                }
                // A known spell fizzles silently here; the "unknown" note shows only when the
                // caster hasn't learned it.
                fizzle(p, def, Mystic.knows(p, def.id()) ? null : "message.melmelix.mystic.unknown");
                return;
            }
            asked = in.tier();
        } else {
            // An armed tier of 0 or less is raised to 1, so tier lookups below always get a valid
            // rank.
            asked = Math.max(1, Mystic.armedTier(p, def.id()));
        }
        if (!Mystic.ring(p) || !statePermits(p)) {
            fizzle(p, def, null);
            return;
        }
        if (!Mystic.knows(p, def.id())) {
            fizzle(p, def, "message.melmelix.mystic.unknown");
            return;
        }
        // A busy caster is dropped with no fizzle and no feedback.
        if (Mystic.busy(p)) {
            return;
        }
        // The portal wants a destination: it opens the picker instead of casting directly.
        if (SpellRegistry.PORTAL.equals(def.id())) {
            PortalManager.requestPicker(p, def);
            return;
        }
        SpellEffect effect = SpellRegistry.effect(def.id());
        // An already-open effect is dismissed by a repeat cast.
        if (effect.active(p, asked)) {
            effect.dismiss(p);
            MysticServer.dirty(p);
            return;
        }
        int tier = asked;
        SpellTiers.TierDef td = SpellTiers.def(def.id(), tier);
        if (Mystic.cooldownLeft(p, def.id(), tier) > 0) {
            fizzle(p, def, td.displayName(), "message.melmelix.mystic.cooldown");
            return;
        }
        float cost = td.energyCost();
        if (!Mystic.has(p, cost)) {
            fizzle(p, def, "message.melmelix.mystic.energy");
            return;
        }
        // The same seed goes into the context and the FX packet, so server effect and client
        // visuals can share one random stream.
        long seed = p.getRandom().nextLong();
        CastContext ctx = new CastContext(seed, targetHint, p.getEyePosition(), p.getLookAngle(), tier);
        boolean ok;
        try {
            ok = effect.cast(p, def, ctx);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().error("Infinity Bound: spell {} failed", def.id(), ex);
            ok = false;
        }
        if (!ok) {
            // No effect: fizzle without spending energy or starting a cooldown.
            fizzle(p, def, td.displayName(), "message.melmelix.mystic.no_effect");
            return;
        }
        // Energy is spent only after the effect reports success.
        Mystic.spend(p, cost);
        SpellTiers.noteCast(p, def.id(), tier);
        // Spells that pay their cooldown on dismiss, and sustained effects, don't start it here.
        boolean sustained = def.cooldownOnDismiss() || effect.sustained(p, tier);
        if (!sustained) {
            Mystic.startCooldown(p, def.id(), tier, td.cooldownTicks());
        }
        Mystic.countCast(p, def.id(), tier);
        // && binds tighter than ||: stance ends if the spell always exits it, or if a sustained
        // cast says it does, and in both cases only when the config flag is on.
        if ((def.exitsStance() || effect.sustained(p, tier) && effect.exitsStance(p, tier))
                && MysticConfig.get(MysticConfig.SWORD_EXITS_STANCE)) {
            MysticServer.setStance(p, false);
        }
        MysticFx.all(p, 5, tier, def.id(), seed, p.getEyePosition(), p.getYRot(), 0);
        MysticServer.dirty(p);
    }

    /** A fizzle naming a specific tier: visual splutter plus an action-bar note. */
    private static void fizzle(ServerPlayer p, SpellDef def, Component name, String why) {
        MysticFx.all(p, 3, 0, def.id(), 0L, p.getEyePosition(), p.getYRot(), 0);
        p.displayClientMessage(Component.translatable(why, name).withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * A fizzle for a spell: visual splutter, plus an action-bar note naming the spell when {@code why} is given.
     */
    public static void fizzle(ServerPlayer p, SpellDef def, String why) {
        // A null def still sends FX, with an empty id, and a note with an empty name.
        MysticFx.all(p, 3, 0, def == null ? "" : def.id(), 0L, p.getEyePosition(), p.getYRot(), 0);
        if (why != null) {
            p.displayClientMessage(Component.translatable(why, def == null ? "" : def.displayName())
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }
}
