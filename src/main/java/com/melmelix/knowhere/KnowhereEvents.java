/*
 * On the server side, every player who is inside the Knowhere dimension triggers a batch of upkeep
 * calls that put the realm's NPCs, exhibits, arcade and casino in place. Because the check uses
 * each player's own tick count, several visitors run the batch on their own staggered five-second
 * cycles.
 */
package com.melmelix.knowhere;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.arcade.ArcadeSign;
import com.melmelix.knowhere.arcade.ArcadeWorld;
import com.melmelix.knowhere.casino.CasinoWorld;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class KnowhereEvents {

    private KnowhereEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // PlayerTickEvent fires on both logical sides. This check lets only server-side players
        // trigger the upkeep.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Every 5 s while someone is in Knowhere: keep its NPCs, exhibits,
        // arcade and casino in place.
        if (player.tickCount % 100 == 0
                && player.level().dimension().location().equals(MelmeLixMod.id("knowhere"))) {
            KnowhereRealm.ensureSpacers(player.serverLevel());
            KnowhereRealm.migrate(player.serverLevel());
            KnowhereJobs.ensureGivers(player.serverLevel());
            KnowhereSpecimens.ensure(player.serverLevel());
            ArcadeWorld.ensure(player.serverLevel());
            ArcadeSign.ensure(player.serverLevel());
            CasinoWorld.ensure(player.serverLevel());
            CasinoWorld.cleanCables(player.serverLevel());
        }
    }
}
