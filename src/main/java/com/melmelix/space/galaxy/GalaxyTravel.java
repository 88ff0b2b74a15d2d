/*
 * Gates travel into body dimensions by visited status, where dimensions that are not bodies and
 * Earth count as visited. deny blocks a survival player, shows a grey message and returns true,
 * but lets creative, spectator and story-road travel with story mode on pass. barred is the same
 * check with no story exception and no message.
 */
package com.melmelix.space.galaxy;

import com.melmelix.quest.StoryMode;
import com.melmelix.space.SpaceSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class GalaxyTravel {
    private GalaxyTravel() {}

    public static boolean visited(ServerPlayer p, ResourceKey<Level> dim) {
        SpaceSystem.Body b = SpaceSystem.bodyOf(dim);
        return b == null || b == SpaceSystem.Body.EARTH || GalaxyCharts.visited(p, b);
    }

    public static boolean deny(ServerPlayer p, ResourceKey<Level> dim, boolean storyRoad) {
        if (p.isCreative() || p.isSpectator() || visited(p, dim)) return false;
        if (storyRoad && StoryMode.on(p.server)) return false;
        // b is non-null here, because visited returned false and that needs a body other than
        // Earth.
        SpaceSystem.Body b = SpaceSystem.bodyOf(dim);
        p.displayClientMessage(Component.translatable(
                        "message.melmelix.galaxy.unvisited",
                        Component.translatable(b.langKey())).withStyle(ChatFormatting.GRAY),
                true);
        return true;
    }

    public static boolean barred(ServerPlayer p, ResourceKey<Level> dim) {
        return !p.isCreative() && !p.isSpectator() && !visited(p, dim);
    }
}
