/*
 * On the server, cancels the join of any marker armour stand whose custom name is a translatable
 * component with the key "label.melmelix." followed by a retired label, so such plaques never
 * enter the level. Stands that are not markers, or whose names are not translatable, join as
 * usual.
 */
package com.melmelix.world.asgard;

import com.melmelix.world.asgard.gen.ForgePieces;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Keeps marker armour stands whose label is one of
 * {@link ForgePieces#RETIRED_LABELS} from joining a server level.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StaleLabels {

    private StaleLabels() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;

        if (event.getEntity() instanceof ArmorStand stand && stand.isMarker()) {
            Component name = stand.getCustomName();
            if (name != null && name.getContents() instanceof TranslatableContents tc) {
                for (String retired : ForgePieces.RETIRED_LABELS) {
                    // The match is an exact key comparison, so a key with extra arguments or
                    // suffixes does not match.
                    if (tc.getKey().equals("label.melmelix." + retired)) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }
    }
}
