package com.melmelix.stones;

import com.melmelix.container.ContainerItem;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.quest.Milestones;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Handing earned artifacts out to players: eligibility through {@link StoneClaims#eligible},
 * extra copies for the other eligible players when {@link StoneRules#multiple} allows it, and
 * the give itself, gated by {@link StoneClaims#mayClaim}.
 */
public final class StoneAwards {

    private StoneAwards() {}

    /** Lang stem: message.melmelix.stones.* */
    static final String PREFIX = "message.melmelix.stones.";

    /** playerUUID:artifactId → server tick when the player was last found eligible. */
    private static final Map<String, Integer> RECENT = new ConcurrentHashMap<>();
    /**
     * 2400 ticks at 20 ticks a second is 120 seconds.
     */
    private static final int RECENT_TICKS = 2400; // 2 minutes

    /**
     * The eligibility gate from {@link StoneClaims#eligible}. Records the current tick for each
     * eligible player.
     */
    public static List<ServerPlayer> eligible(Milestones.Artifact artifact, List<? extends ServerPlayer> present) {
        List<ServerPlayer> out = StoneClaims.eligible(artifact, new ArrayList<>(present));
        for (ServerPlayer p : out) {
            // The key is the UUID text, a colon and the artifact id; a repeat overwrites the
            // earlier tick.
            RECENT.put(p.getUUID() + ":" + artifact.id(), p.server.getTickCount());
        }
        return out;
    }

    /**
     * Whether this player already held the artifact before: they have it, and were not found
     * eligible for it within the recent window.
     */
    public static boolean heldBefore(ServerPlayer player, Milestones.Artifact artifact) {
        if (player == null || artifact == null) return false;
        if (!StoneClaims.has(player, artifact)) return false;
        Integer last = RECENT.get(player.getUUID() + ":" + artifact.id());
        // Found eligible within the window means the player is receiving it now, not holding it
        // from before.
        if (last != null && player.server.getTickCount() - last <= RECENT_TICKS) {
            return false;
        }
        // A stale entry is removed so the map does not keep it.
        RECENT.remove(player.getUUID() + ":" + artifact.id());
        return true;
    }

    /**
     * When the rules allow multiple copies, every eligible player after the first gets their own
     * copy; returns the players who received one.
     */
    public static List<ServerPlayer> handOthers(Milestones.Artifact artifact, List<ServerPlayer> order,
                                                Supplier<ItemStack> stack) {
        List<ServerPlayer> split = new ArrayList<>();
        // The first player in order is left out; the caller hands theirs out. The rule is read
        // from the first player's server.
        if (order.size() < 2 || !StoneRules.multiple(order.get(0).server)) return split;
        for (int i = 1; i < order.size(); i++) {
            ServerPlayer p = order.get(i);
            // A fresh stack for each player, so they never share one ItemStack.
            if (give(p, artifact, stack.get())) split.add(p);
        }
        return split;
    }

    /**
     * Gives the stack to the player if they may claim the artifact. If the inventory is full,
     * the item is dropped at the player's feet instead.
     */
    public static boolean give(ServerPlayer player, Milestones.Artifact artifact, ItemStack stack) {
        if (player == null || stack.isEmpty()) return false;
        if (!StoneClaims.mayClaim(player, artifact)) return false;

        // Copied before the add, which may shrink the stack, so the report and message still see
        // the full item.
        ItemStack logged = stack.copy();
        // A partial add leaves only the rest in the stack, and only that rest is dropped.
        if (!player.getInventory().add(stack)) {
            if (stack.getItem() instanceof ContainerItem) {
                // Containers drop as a plain item entity with a short pickup delay.
                ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY() + 0.5,
                        player.getZ(), stack, 0, 0, 0);
                drop.setPickUpDelay(10);
                player.level().addFreshEntity(drop);
            } else {
                HeavyItemEntity.dropNear(player.level(), player.position().add(0, 0.5, 0), stack);
            }
        }
        // Report the pickup, then record ownership.
        Milestones.pickedUp(player, logged);
        // Ownership is recorded even when the item landed on the ground.
        StoneClaims.record(player, artifact);
        player.displayClientMessage(Component.translatable(
                PREFIX + "own", logged.getHoverName()).withStyle(ChatFormatting.GOLD), false);
        return true;
    }
}
