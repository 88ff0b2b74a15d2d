package com.melmelix.ironman.suitfx.hud;

import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.mask.Faceplate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * {@code LIFE_SUPPORT} — the suit's closed environmental loop. A powered suit
 * with the faceplate closed keeps its wearer's air full under water, and a
 * tier-2 loop also reaches deep space.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LifeSupport {

    public static final String ID = Passive.LIFE_SUPPORT.id();

    /** The tier that carries the loop to deep space. */
    public static final int SPACE_TIER = 2;

    private LifeSupport() {
    }

    /** Does the suit's loop reach deep space? (Live, tier ≥ 2.) */
    public static boolean space(Player player) {
        // A suit with no tier recorded for this passive counts as tier 0, so it never reaches
        // SPACE_TIER.
        return active(player) && SuitRuntime.worn(player)
                .map(s -> s.tier(ID))
                .orElse(0) >= SPACE_TIER;
    }

    /** A live loop: worn, powered, faceplate closed. */
    public static boolean active(Player player) {
        // Null or dead players never have a live loop. The faceplate check comes last, so the suit
        // must be present, have the passive and be powered before the faceplate state matters.
        return player != null && player.isAlive()
                && SuitRuntime.worn(player)
                .filter(s -> s.has(ID) && s.powered())
                .isPresent()
                && !Faceplate.open(player);
    }

    /** Keeps the wearer's air full while the loop is live. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs only on the server and only while the loop is live; client ticks are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) {
            return;
        }
        // Only refill while the eyes are under water and the air isn't full.
        if (player.isEyeInFluid(FluidTags.WATER)
                && player.getAirSupply() < player.getMaxAirSupply()) {
            // Sets air straight to full instead of adding to it, so the wearer never loses breath
            // while submerged.
            player.setAirSupply(player.getMaxAirSupply());
        }
    }
}
