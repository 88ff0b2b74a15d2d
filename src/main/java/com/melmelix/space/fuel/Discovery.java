package com.melmelix.space.fuel;

import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.GalaxyCharts;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The known-worlds set drives the navigation map. Earth is always known, plus any body the player has
 * been at - it lives in the {@link Oil#DISCOVERED} player data as a bitmask of {@link SpaceSystem.Body}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Discovery {

    private Discovery() {
    }

    /**
     * The player's discovered set. Earth is masked in so the read is never empty.
     */
    public static long mask(Player player) {
        // Earth is ORed in on every read rather than stored, so it reads as known even while the
        // stored mask is still zero.
        return player.getData(Oil.DISCOVERED) | bit(SpaceSystem.Body.EARTH);
    }

    public static long bit(SpaceSystem.Body b) {
        // One bit per enum ordinal, so the mask holds at most 64 bodies; a higher ordinal wraps
        // the shift and collides with a low bit.
        return 1L << b.ordinal();
    }

    public static boolean known(Player player, SpaceSystem.Body b) {
        return b != null && (mask(player) & bit(b)) != 0;
    }

    /** Known-ness against a raw mask - client state, where the live player isn't on hand. */
    public static boolean known(long mask, SpaceSystem.Body b) {
        // Same rule as the player overload, so client and server agree that Earth is known.
        return b != null && ((mask | bit(SpaceSystem.Body.EARTH)) & bit(b)) != 0;
    }

    /** @return true the first time this body is touched. */
    public static boolean discover(ServerPlayer player, SpaceSystem.Body b) {
        // The sun is never recorded; a body already known returns false, so the message and sound
        // play only once.
        if (b == null || b.isSun() || known(player, b)) return false;
        // Bodies of a map-only galaxy are discovered only once it is charted, and never during a story scene.
        if (GalaxyCharts.mapOnly(b.galaxy())
                && (!GalaxyCharts.charted(player, b.galaxy()) || PointbreakStory.inStoryScene(player))) {
            return false;
        }
        // Reads the raw stored mask, not mask(), so Earth never gets written into the saved data.
        player.setData(Oil.DISCOVERED, player.getData(Oil.DISCOVERED) | bit(b));
        player.sendSystemMessage(Component.translatable("message.melmelix.nav.discovered",
                Component.translatable(b.langKey()).withStyle(ChatFormatting.AQUA)).withStyle(ChatFormatting.GRAY));
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second on the server (tick count 7 of every 20), so the check is spread off
        // tick 0 and spectators never discover anything.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 7 || p.isSpectator()) return;
        if (p.level().dimension() == SpaceSystem.SPACE) {
            // In space, discover the body of the current frame and, for a moon, its parents up to the sun.
            SpaceSystem.Body b = SpaceSystem.frame(p.position(), p.level().getGameTime());
            // A planet's frame ends the walk after itself; a moon also records its parent, and the
            // walk stops at the sun or a null parent.
            while (b != null && !b.isSun()) {
                discover(p, b);
                b = b.isMoon() ? b.parent : null;
            }
        } else {
            // bodyOf may return null for a dimension outside the system; discover then returns
            // false.
            discover(p, SpaceSystem.bodyOf(p.level().dimension()));
        }
    }
}
