/*
 * On server start the reset marker in the world folder is read once and cached, unless it is still
 * pending, and each later login is checked against its State. A failed marker gives the bearer the
 * Taken stones and retires the file as failed. A wiped marker freshens the singleplayer host once,
 * restores the bearer from the saved inventory, slots and worthiness, and shows every other player
 * the bearer's name. The HostFreshened and Restored flags are saved after each step so that a
 * later server start skips it, and the file is retired as done once both steps are finished. The
 * marker and markerFile fields are shared by the three handlers and are cleared when the server
 * stops.
 */
package com.melmelix.reset;

import com.melmelix.ability.stone.space.PocketRelics;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.registry.ModAttachments;
import com.melmelix.worthy.Worthiness;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Acts on the universe reset marker when players log in: restores the bearer,
 * freshens the singleplayer host, or gives the stones back after a failed reset.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ResetRestore {

    private ResetRestore() {}

    /** Parsed once at server start. */
    private static CompoundTag marker;
    /**
     * Resolved at start and used by save and retire; it is null between a stop and the next start.
     */
    private static Path markerFile;

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        markerFile = ResetMarker.file(event.getServer());
        // read returns null when the file is absent or unreadable, so onLogin then does nothing
        // for the whole session.
        marker = ResetMarker.read(markerFile);
        // A pending marker is not handled here.
        if (marker != null && ResetMarker.PENDING.equals(marker.getString("State"))) {
            // Only the cache is cleared; the pending file stays on disk untouched.
            marker = null;
        }
    }

    /** Drop the cached marker when the server stops. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        marker = null;
        markerFile = null;
    }

    /**
     * HIGHEST priority runs this before lower-priority listeners of the same login event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (marker == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        MinecraftServer server = player.server;
        String state = marker.getString("State");
        // A marker with no Bearer UUID makes no player the bearer, so nobody is ever restored or
        // given stones back.
        boolean isBearer = marker.hasUUID("Bearer")
                && marker.getUUID("Bearer").equals(player.getUUID());

        // The reset didn't finish — give the bearer back the stones that were taken.
        if (ResetMarker.FAILED.equals(state)) {
            if (isBearer) {
                giveBackStones(player);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.reset_universe.abandoned", marker.getString("Reason"))
                        .withStyle(ChatFormatting.RED), false);
                ResetMarker.retire(markerFile, "failed");
                marker = null;
            }
            // Non-bearers leave a failed marker in place; it waits until the bearer logs in.
            return;
        }
        // Any state other than failed or wiped is ignored.
        if (!ResetMarker.WIPED.equals(state)) return;

        // The singleplayer host kept their player data: freshen them once. Advancements
        // are revoked only when the host isn't the bearer.
        if (marker.getBoolean("HostTagKept") && !marker.getBoolean("HostFreshened")
                && server.isSingleplayerOwner(player.getGameProfile())) {
            // Freshening runs before restore, or it would wipe the restored inventory; a host who
            // is also the bearer gets freshen(player, false), so advancements are kept and the
            // inventory is then refilled below.
            freshen(player, !isBearer);
            marker.putBoolean("HostFreshened", true);
            // The in-memory flag is set even if the save fails, so the step still won't repeat
            // before the server stops.
            ResetMarker.save(markerFile, marker);
        }

        if (isBearer && !marker.getBoolean("Restored")) {
            restore(player);
            marker.putBoolean("Restored", true);
            ResetMarker.save(markerFile, marker);
        } else if (!isBearer) {
            // This message repeats on every login for as long as the wiped marker stays cached.
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.reset_universe.anew", marker.getString("BearerName"))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }

        // Only retire the marker once the bearer is restored and the host, if any, freshened.
        boolean allFinished = marker.getBoolean("Restored")
                && (!marker.getBoolean("HostTagKept") || marker.getBoolean("HostFreshened"));
        // For example, Restored true with HostTagKept false retires at once, while a kept host tag
        // waits for the host's login.
        if (allFinished) {
            ResetMarker.retire(markerFile, "done");
            marker = null;
        }
    }

    /** Put the bearer back together: saved inventory and slots, marked, then worthiness. */
    private static void restore(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Clearing first means no item from before the reset survives next to the loaded list; 10
        // is the compound tag type.
        inv.clearContent();
        inv.load(marker.getList("Inventory", 10));

        // Every slot that getContainerSize covers is marked as old-universe power.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            OldUniverse.mark(inv.getItem(i));
        }
        if (marker.contains("Accessory", 10)) {
            ItemStack accessory = ItemStack.parseOptional(
                    player.registryAccess(), marker.getCompound("Accessory"));
            OldUniverse.mark(accessory);
            // Only the accessory is marked; the cape and core below are set unmarked.
            AccessorySlot.set(player, accessory);
        }
        if (marker.contains("Cape", 10)) {
            CapeSlot.set(player,
                    ItemStack.parseOptional(player.registryAccess(), marker.getCompound("Cape")));
        }
        if (marker.contains("Core", 10)) {
            CoreSlot.set(player,
                    ItemStack.parseOptional(player.registryAccess(), marker.getCompound("Core")));
        }

        PocketRelics.markOldUniverse(
                player.server, player.getUUID());

        // With this flag set, OldUniverse.advancementsCount returns false for this player.
        OldUniverse.setPastLife(player);
        player.setData(ModAttachments.WORTHINESS.get(),
                marker.getInt("Worthiness"));
        // The captured value when present, otherwise derived from the legacy worthiness.
        Worthiness.restoreKept(player,
                marker.contains("WorthKept", Tag.TAG_INT)
                        ? marker.getInt("WorthKept")
                        : Math.round(Worthiness.legacyOf(player) / 5f));
        Worthiness.sync(player);
        Worthiness.health(player);

        // Pushes the changed inventory slots to the client's open menu.
        player.inventoryMenu.broadcastChanges();

        ResetMarker.LOGGER.info(
                "Infinity Bound: restored {} after the universe reset", player.getGameProfile().getName());

        player.displayClientMessage(Component.translatable(
                "message.melmelix.reset_universe.bearer").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // The backup line is shown only when the marker stored a non-empty Backup string.
        if (!marker.getString("Backup").isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.reset_universe.backup", marker.getString("Backup"))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        player.displayClientMessage(Component.translatable(
                "message.melmelix.reset_universe.worthiness_locked").withStyle(ChatFormatting.GRAY), false);
    }

    private static void giveBackStones(ServerPlayer player) {
        for (Tag raw : marker.getList("Taken", 10)) {
            // The cast holds because getList with type 10 returns only compound entries.
            ItemStack gem = ItemStack.parseOptional(player.registryAccess(), (CompoundTag) raw);
            // When add can't fit the whole stack it returns false, and whatever is left of the
            // stack is dropped at the player.
            if (!gem.isEmpty() && !player.getInventory().add(gem)) player.drop(gem, false);
        }
    }

    // ---- freshening the host ---------------------------------------------------------

    /**
     * Wipe the player's accumulated progression and send them to world spawn.
     * @param advancements whether vanilla advancements are revoked as well
     */
    private static void freshen(ServerPlayer player, boolean advancements) {
        // Inventories, ender chest, xp.
        player.getInventory().clearContent();
        // The ender chest is cleared too, so no items carry over through it.
        player.getEnderChestInventory().clearContent();
        player.setExperienceLevels(0);
        player.setExperiencePoints(0);
        // totalExperience is zeroed on its own, since it is a separate field from the level and
        // progress.
        player.totalExperience = 0;
        player.removeAllEffects();

        // All mod attachments.
        for (var holder : ModAttachments.ATTACHMENTS.getEntries()) {
            // Every registered attachment is removed, worthiness included, and the sync calls at
            // the end send the reset values.
            player.removeData(holder.get());
        }

        // Accessory, cape and core slots.
        AccessorySlot.set(player, ItemStack.EMPTY);
        CapeSlot.set(player, ItemStack.EMPTY);
        CoreSlot.set(player, ItemStack.EMPTY);

        // Vanilla advancements too.
        if (advancements) {
            // Every completed criterion of every advancement on the server is revoked;
            // getOrStartProgress also creates progress entries the player never had.
            for (AdvancementHolder adv :
                    player.server.getAdvancements().getAllAdvancements()) {
                AdvancementProgress progress =
                        player.getAdvancements().getOrStartProgress(adv);
                for (String criterion : progress.getCompletedCriteria()) {
                    player.getAdvancements().revoke(adv, criterion);
                }
            }
        }

        // Clear the respawn point and send them to world spawn.
        ServerLevel overworld = player.server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        // Passing a null position clears the respawn point, so the player respawns at world spawn.
        player.setRespawnPosition(overworld.dimension(), null, 0f, false, false);
        // Adding 0.5 puts the player at the centre of the spawn block.
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                0f, 0f);
        player.setHealth(player.getMaxHealth());
        // 20 is a full hunger bar.
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5f);

        Worthiness.sync(player);
        Worthiness.health(player);
    }
}
