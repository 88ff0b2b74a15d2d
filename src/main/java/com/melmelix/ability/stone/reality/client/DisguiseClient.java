package com.melmelix.ability.stone.reality.client;

import com.melmelix.ability.stone.reality.Disguise;
import com.melmelix.ability.stone.reality.DisguisePayload;
import com.melmelix.client.ClientFx;
import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The client half of the Wand of Reality's disguises.
 *
 * <ul>
 *   <li><b>The look.</b> Per disguised player, the skin of the profile they are
 *       disguised as, held as a {@link CompletableFuture} so nothing waits on the
 *       fetch; the default skin for that profile is used until it completes.
 *   <li><b>The name.</b> The disguise name is cached in {@link Disguise#CLIENT_NAMES}
 *       and the player's display name refreshed.
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DisguiseClient {

    private record Look(CompletableFuture<PlayerSkin> skin, PlayerSkin fallback) {}

    private static final Map<UUID, Look> LOOKS = new ConcurrentHashMap<>();

    private DisguiseClient() {}

    /**
     * Caches the name and starts loading the disguise's skin. A payload without a
     * look drops the entry, reverting the player to their own skin and name.
     */
    public static void receive(DisguisePayload payload) {
        UUID id = payload.player();
        if (payload.look().isPresent()) {
            GameProfile look = payload.look().get();
            PlayerSkin fallback = DefaultPlayerSkin.get(look);
            // A failure to start the skin load must not escape the packet handler;
            // the default skin is used instead.
            CompletableFuture<PlayerSkin> skin;
            try {
                // The skin is loaded asynchronously; skin() reads it without blocking through
                // getNow.
                skin = Minecraft.getInstance().getSkinManager().getOrLoad(look);
            } catch (RuntimeException ex) {
                skin = CompletableFuture.completedFuture(fallback);
            }
            // A later payload for the same player replaces the previous look, even while its skin
            // is still loading.
            LOOKS.put(id, new Look(skin, fallback));
            Disguise.CLIENT_NAMES.put(id, look.getName());
        } else {
            LOOKS.remove(id);
            Disguise.CLIENT_NAMES.remove(id);
        }
        // Refresh the cached display name right away if the player is in the local level.
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, only the caches are updated.
        Player p = mc.level == null ? null : mc.level.getPlayerByUUID(id);
        if (p != null) p.refreshDisplayName();
    }

    /** The skin to draw for this player: {@code null} if not disguised, otherwise the
     *  loaded disguise skin, or its default skin while loading. The empty check keeps
     *  the common undisguised case cheap. */
    public static PlayerSkin skin(UUID player) {
        // The map is concurrent because the skin futures may complete off the render thread, while
        // receive and skin stay on the client thread.
        Look l = LOOKS.isEmpty() || player == null ? null : LOOKS.get(player);
        return l == null ? null : l.skin().getNow(l.fallback());
    }

    /** The profile name of the copied icon if it is marked as a sample, else {@code null}. */
    public static String sampleName() {
        ItemStack icon = ClientFx.copyIcon();
        if (icon.isEmpty()) return null;
        CustomData data = icon.get(DataComponents.CUSTOM_DATA);
        ResolvableProfile profile = icon.get(DataComponents.PROFILE);
        // The profile must carry a name; a profile with no name gives null just as an unmarked
        // item does.
        return (data != null && profile != null && data.copyTag().getBoolean("melmelix_sample"))
                ? profile.name().orElse(null) : null;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Disguises are per server session, so entries must not carry over to the next world.
        LOOKS.clear();
        Disguise.CLIENT_NAMES.clear();
    }
}
