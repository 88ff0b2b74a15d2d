package com.melmelix.ability.stone.reality;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player's two Reality form selections (Unravel and Bubble, four forms each). The chosen indices
 * are stored in the player's persisted data, carried over on clone and synced to the client on login
 * and after every change.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RealityForms {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String KEY = "melmelix_reality_forms";

    private RealityForms() {}

    private static CompoundTag data(ServerPlayer player) {
        // getCompound returns an empty tag when a key is absent, so a player with no saved choice
        // reads 0 for both forms.
        return player.getPersistentData().getCompound(PERSISTED).getCompound(KEY);
    }

    private static void put(ServerPlayer player, String what, int value) {
        CompoundTag persisted = player.getPersistentData().getCompound(PERSISTED);
        CompoundTag data = persisted.getCompound(KEY);
        data.putInt(what, value);
        // Both tags are put back explicitly so the write also lands when the compounds were
        // freshly created empty rather than already stored.
        persisted.put(KEY, data);
        player.getPersistentData().put(PERSISTED, persisted);
        sync(player);
    }

    public static int unravel(ServerPlayer player) {
        // floorMod keeps stored values in 0..3 even if the saved int is negative or out of range,
        // e.g. -1 → 3, 5 → 1.
        return Math.floorMod(data(player).getInt("unravel"), 4);
    }

    public static void setUnravel(ServerPlayer player, int form) {
        put(player, "unravel", Math.floorMod(form, 4));
    }

    public static int bubble(ServerPlayer player) {
        return Math.floorMod(data(player).getInt("bubble"), 4);
    }

    public static void setBubble(ServerPlayer player, int form) {
        put(player, "bubble", Math.floorMod(form, 4));
    }

    /** Mirror both selections to one client (login + after every change). */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new RealityFormsPayload(unravel(player), bubble(player)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /** A clone of the player takes over the persisted form choices. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData().getCompound(PERSISTED);
        // Nothing to carry over if the old player never chose a form.
        if (!old.contains(KEY)) return;
        CompoundTag now = event.getEntity().getPersistentData().getCompound(PERSISTED);
        // Does not overwrite a selection the clone already has.
        if (!now.contains(KEY)) {
            // Copied so the new player does not share a tag instance with the discarded one.
            now.put(KEY, old.getCompound(KEY).copy());
            event.getEntity().getPersistentData().put(PERSISTED, now);
        }
    }
}
