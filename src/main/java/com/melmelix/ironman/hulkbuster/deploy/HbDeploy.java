package com.melmelix.ironman.hulkbuster.deploy;

import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.hulkbuster.HulkbusterEntity;
import com.melmelix.ironman.hulkbuster.HulkbusterHangar;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Tracks each player's Hulkbuster drop pod and split-suit recall window, and guards pod mounting.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HbDeploy {
    private HbDeploy() {}

    /** One outgoing pod per owner. */
    private static final Map<UUID, HbDropPodEntity> PODS = new ConcurrentHashMap<>();

    /** Owners whose suit was split, mapped to the server tick until which they count as recalling. */
    private static final Map<UUID, Integer> RECALLING = new ConcurrentHashMap<>();

    // ---- queries ----

    /** Is this player's drop pod out and not dispersing? Dead or removed pods are dropped from the map. */
    public static boolean podOut(ServerPlayer player) {
        HbDropPodEntity pod = PODS.get(player.getUUID());
        // A stale pod is removed only if it is still the mapped value, so a newer pod put in the
        // meantime is not lost.
        if (pod != null && (pod.isRemoved() || !pod.isAlive())) {
            PODS.remove(player.getUUID(), pod);
            return false;
        }
        // A dispersing pod still counts as absent.
        return pod != null && pod.state() != HbDropPodEntity.State.DISPERSE;
    }

    /** The owner's pod if one is out, else null. */
    public static HbDropPodEntity pod(ServerPlayer player) {
        return podOut(player) ? PODS.get(player.getUUID()) : null;
    }

    /** Is this player's split suit still within its recall window? Expired entries are removed. */
    public static boolean recalling(ServerPlayer player) {
        Integer until = RECALLING.get(player.getUUID());
        // The window is inclusive, so the player is still recalling on the tick equal to until.
        if (until != null && player.server.getTickCount() > until) {
            RECALLING.remove(player.getUUID());
            return false;
        }
        return until != null;
    }

    /** Is the player riding a drop pod? */
    public static boolean busy(Player player) {
        return player != null && player.getVehicle() instanceof HbDropPodEntity;
    }

    // ---- may a pod be boarded now? ----

    /**
     * Returns false when the player is dead, spectating, sleeping, piloting, Gamma-formed or riding
     * something; in the latter cases a message is shown if {@code tell} is set.
     */
    static boolean mayBoard(ServerPlayer player, boolean tell) {
        String why = null;
        // An empty reason refuses without any message. Only the piloting, Gamma and riding cases
        // produce text.
        if (!player.isAlive() || player.isSpectator() || player.isSleeping()) why = "";
        else if (HulkbusterPilot.piloting(player) || GammaForm.formed(player) || player.getVehicle() != null)
            why = "message.melmelix.hulkbuster.not_now";
        if (why != null && tell && !why.isEmpty())
            player.displayClientMessage(Component.translatable(why).withStyle(net.minecraft.ChatFormatting.RED), true);
        return why == null;
    }

    // ---- split the suit into region pods at its feet ----

    /**
     * Discards the suit and spawns one region pod per region at its feet, then marks the owner as
     * recalling for a while.
     */
    public static void split(ServerLevel level, HulkbusterEntity suit, UUID owner) {
        Vec3 c = suit.position();
        float yaw = suit.getYRot();
        // A random offset of up to ±0.6 radians around π, shared by all region pods.
        float spread = (level.random.nextFloat() - 0.5f) * 1.2f + Mth.PI;
        suit.discard(); // position and yaw are already read
        for (HbRegion r : HbRegion.values()) {
            HbRegionPodEntity pod = HbRegionPodEntity.create(level, c, yaw, r, spread);
            level.addFreshEntity(pod);
        }
        // The recall window lasts 59 ticks (15 + 24 + 20) from the split. A null owner splits the
        // suit without tracking.
        if (owner != null)
            RECALLING.put(owner, level.getServer().getTickCount() + 15 + 24 + 20);
    }

    // ---- return the suit to the hangar ----

    /**
     * Sends the player's Hulkbuster to the hangar, stepping them out first if they are piloting it.
     * Refuses with a message when the hangar already holds a stored suit.
     */
    public static boolean recallWorn(ServerPlayer player) {
        // A player not piloting skips the full-hangar check and goes straight to the hangar
        // recall.
        if (!HulkbusterPilot.piloting(player)) return HulkbusterHangar.recall(player);
        // The hangar already holds a suit.
        if (HulkbusterHangar.storedDurability(player) != null) {
            player.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.hangar.full")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }
        // Step the pilot out before recalling.
        HulkbusterPilot.exit(player, false);
        return HulkbusterHangar.recall(player);
    }

    // ---- call in the drop pod ----

    /** Spawns the owner's drop pod toward {@code target} and tracks it. */
    public static boolean callIn(ServerPlayer player, Vec3 target) {
        ServerLevel level = player.serverLevel();
        HbDropPodEntity pod = HbDropPodEntity.create(level, player, target);
        // The pod is tracked only if the level accepted it, so a failed spawn leaves any earlier
        // map entry in place.
        if (!level.addFreshEntity(pod)) return false;
        PODS.put(player.getUUID(), pod);
        return true;
    }

    /**
     * Releases the pod, builds the suit from the hangar's stored durability and seats the player in it.
     */
    static boolean finish(ServerPlayer player, HbDropPodEntity pod) {
        // The stored suit is only taken once the player is in the new one.
        Float dura = HulkbusterHangar.storedDurability(player);
        // The pod is released on every path, including the failure returns below.
        pod.release();
        if (dura == null) return false;
        HulkbusterEntity suit = HulkbusterRegistry.HULKBUSTER.get().create(pod.level());
        if (suit == null) return false;
        float yaw = pod.facing();
        suit.moveTo(pod.getX(), pod.getY(), pod.getZ(), yaw, 0f);
        suit.setYBodyRot(yaw);
        suit.setYHeadRot(yaw);
        // Durability is floored at 1 so the new suit never starts at zero.
        suit.setDurability(Math.max(1f, dura));
        suit.setLastPilot(player.getUUID());
        // If entering fails, the stored suit stays in the hangar. The created suit is never added
        // to the level here.
        if (!HulkbusterPilot.enter(player, suit)) return false;
        HulkbusterHangar.takeStored(player);
        return true;
    }

    static void forget(HbDropPodEntity pod) {
        // Two-argument remove, so forgetting an old pod does not drop the owner's newer one.
        if (pod.ownerId() != null) PODS.remove(pod.ownerId(), pod);
    }

    // ---- guards ----

    /** Server side, cancels dismounting a pod unless the pod allows it. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (!event.isDismounting()) return;
        if (!(event.getEntityBeingMounted() instanceof HbDropPodEntity pod)) return;
        // The check applies only on the server; dismount events on the client are never cancelled.
        if (!pod.level().isClientSide && !pod.mayDismount(event.getEntityMounting())) event.setCanceled(true);
    }

    /** Releases a player's pod on logout and clears their recall window. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity v = player.getVehicle();
        // The pod is released on logout. The PODS entry is left for podOut or forget to clear.
        if (v instanceof HbDropPodEntity pod) pod.release();
        RECALLING.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Both maps are static, so they are cleared on server stop; otherwise entries would carry
        // over into the next server in the same JVM.
        PODS.clear();
        RECALLING.clear();
    }
}
