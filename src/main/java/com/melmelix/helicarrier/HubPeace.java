package com.melmelix.helicarrier;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps the helicarrier peaceful: damage is cancelled there, and outside creative only the
 * abilities in {@link #ALLOWED} keep working.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HubPeace {

    private HubPeace() { }

    /**
     * Abilities that still work in the helicarrier: travel, flight, suit utilities, vision and
     * detection, the serum's movement moves and the gamma transform.
     */
    public static final Set<GemAbility> ALLOWED = EnumSet.of(
            GemAbility.SUMMON_BIFROST, GemAbility.ASGARD_BIFROST, GemAbility.OPEN_RIFT,
            GemAbility.RECALL_STORMBREAKER, GemAbility.RECALL_MJOLNIR,
            GemAbility.FLIGHT, GemAbility.MARK1_HOVER, GemAbility.EXO_HOVER,
            GemAbility.SUIT_THRUSTERS_1, GemAbility.SUIT_THRUSTERS_2, GemAbility.SUIT_THRUSTERS_3,
            GemAbility.SUIT_THRUSTERS_4, GemAbility.SUIT_THRUSTERS_5, GemAbility.SUIT_THRUSTERS_6,
            GemAbility.SUIT_AIR_BRAKES, GemAbility.SUIT_BOOST, GemAbility.SUIT_ICING,
            GemAbility.SUIT_BARREL_ROLL, GemAbility.SUIT_FLAPS, GemAbility.THANOSCOPTER,
            GemAbility.NIGHT_VISION, GemAbility.ALL_SIGHT, GemAbility.LOCATE,
            GemAbility.HALO_HUD, GemAbility.LIFE_SUPPORT,
            GemAbility.SUIT_FACEPLATE, GemAbility.SUIT_DIAGNOSTICS, GemAbility.SUIT_FOLD_UP,
            GemAbility.SUIT_POD_STORE, GemAbility.SUIT_POD_CALL,
            GemAbility.SERUM_COMBAT, GemAbility.SERUM_DOUBLE_JUMP, GemAbility.SERUM_BACKFLIP,
            GemAbility.SERUM_ROLL, GemAbility.SERUM_WALL_RUN, GemAbility.SERUM_TACTICAL_FOCUS,
            GemAbility.SERUM_RALLY,
            GemAbility.GAMMA_TRANSFORM);

    /** Whether {@code p}'s ability stays mute in the helicarrier's peace. */
    public static boolean mutes(Player p, GemAbility ability) {
        // Null player or ability gives false; creative players are never muted.
        return p != null && ability != null && Helicarrier.isLevel(p.level())
                && !p.isCreative() && !ALLOWED.contains(ability);
    }

    /** Cancels all damage in the helicarrier except damage that bypasses invulnerability. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only the server side decides; the client copy of the event is left alone.
        if (event.getEntity().level().isClientSide()
                || !Helicarrier.isLevel(event.getEntity().level())) return;
        // Damage types tagged as bypassing invulnerability, such as the void or /kill, still land,
        // so a player can still die there.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    /** Silences the muted abilities of a non-creative player entering the helicarrier. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Only entry is handled; leaving the helicarrier does nothing here.
        if (Helicarrier.isLevel(event.getTo()) && !sp.isCreative()) {
            // Only abilities muted by the same rule as mutes are silenced, so the two cannot
            // disagree about which ones stop.
            ServerAbilities.silence(sp, a -> mutes(sp, a));
        }
    }
}
