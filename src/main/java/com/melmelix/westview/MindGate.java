package com.melmelix.westview;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossFights;
import com.melmelix.power.SoulRealm;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModAttachments;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Mind Gate into Westview: the bar on every other route in, the gate's own entry,
 * and the Mind quest steps tied to Odin around it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MindGate {
    /** Stages of the {@code mind_quest} attachment. */
    public static final int TRACKER_MADE = 4;
    public static final int SENT = 5;
    public static final int ENTERED = 6;

    private static final int COOLDOWN = 60;
    /**
     * Keyed by player UUID and never pruned; it holds the tick of the last press or crossing.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    /** Set while {@link #enter}'s own teleport runs, so {@link #onTravel} lets it through. */
    private static final ThreadLocal<Boolean> GATE = ThreadLocal.withInitial(() -> false);
    private static final String ODIN_WP = "mind_odin";

    /** The Westview dimension key. */
    public static ResourceKey<Level> westview() {
        return Realm.key("westview");
    }

    /** Is {@code key} the Westview dimension? */
    public static boolean isWestview(ResourceKey<Level> key) {
        return key != null && key.location().equals(MelmeLixMod.id("westview"));
    }

    /** An operator in creative passes every Westview gate. */
    public static boolean free(ServerPlayer p) {
        // Permission level 2 is required as well as creative, so a creative player without
        // operator rights is still barred.
        return p.isCreative() && p.hasPermissions(2);
    }

    /**
     * Is travel to {@code to} barred for {@code p}: bound for Westview from outside it,
     * and not {@link #free}?
     */
    public static boolean barred(ServerPlayer p, ResourceKey<Level> to) {
        return isWestview(to)
                && !isWestview(p.level().dimension())   // leaving or moving within Westview is never barred
                && !free(p);
    }

    /**
     * Tell a {@link #barred} player the road is closed. Returns true when the road is
     * denied, so the caller can veto the travel.
     */
    public static boolean denyWestview(ServerPlayer p, ResourceKey<Level> to) {
        if (!barred(p, to)) return false;
        p.displayClientMessage(Component
                .translatable("message.melmelix.westview.no_road")
                .withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /**
     * Cancel barred travel into Westview, except this gate's own teleport and travel
     * from the soul realm.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (GATE.get()) return; // this gate's own entry
        if (barred(p, event.getDimension())) {
            // The soul-realm check runs only after barred, so the exemption covers only travel
            // already headed into Westview.
            if (SoulRealm.isSoulRealm(p.level())) return; // travel from the soul realm is left alone
            event.setCanceled(true);
            denyWestview(p, event.getDimension());
        }
    }

    /** Step through the Mind Gate into Westview, if the player is {@link #free} or sent by Odin, and off the cooldown. */
    public static void enter(ServerPlayer p) {
        int now = p.server.getTickCount();
        Integer last = LAST.get(p.getUUID());
        // The now >= last check lets a tick count that went backwards through, so a reset counter
        // cannot lock the gate.
        if (last != null && now - last < COOLDOWN && now >= last) return;
        // The press is stamped even when refused, so repeat presses by a barred player also wait
        // out the 60 ticks.
        LAST.put(p.getUUID(), now);
        if (!free(p) && p.getData(ModAttachments.MIND_QUEST.get()) < SENT) {
            p.displayClientMessage(Component
                    .translatable("message.melmelix.mind_gate.closed")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (p.isPassenger() || p.isVehicle()) return;
        ResourceKey<Level> key = westview();
        ServerLevel target = p.server.getLevel(key);
        if (target == null) return; // Westview is not loaded
        // Mount, lock and boss-fight checks come before any sound or chunk load, so a refused
        // entry leaves no trace.
        if (TeleportLock.deny(p)) return;
        if (BossFights.denyTravel(p, key)) return;
        Realm realm = Realm.byId("westview");
        BlockPos land = realm == null ? new BlockPos(0, 81, -14) : realm.landing();
        // Loading the landing chunk first means the teleport finds the target blocks already
        // present.
        target.getChunkAt(land); // load the landing chunk
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.5F, 1.7F);
        // Set right before the teleport and cleared in finally, so an exception cannot leave the
        // exemption on.
        GATE.set(true); // exempt this teleport from onTravel
        try {
            // The cross-dimension teleport fires EntityTravelToDimensionEvent, which onTravel gates.
            p.teleportTo(target, land.getX() + 0.5, land.getY(), land.getZ() + 0.5, Set.of(), 0f, 0f);
        } finally {
            GATE.set(false);
        }
        // A cancelled teleport must not advance the quest.
        if (p.level() != target) return;
        p.resetFallDistance();
        LAST.put(p.getUUID(), p.server.getTickCount()); // cooldown from the crossing, not the press

        // Arriving marks the quest ENTERED once Odin has sent the player, or always outside story mode.
        int mind = p.getData(ModAttachments.MIND_QUEST.get());
        // Only advances; a stage already at ENTERED or beyond is never lowered.
        if (mind < ENTERED && (mind >= SENT || StoryMode.off(p.server))) {
            p.setData(ModAttachments.MIND_QUEST.get(), ENTERED);
        }

        target.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.6F);
        p.displayClientMessage(Component
                        .translatable("message.melmelix.mind_gate.through")
                        .withStyle(ChatFormatting.GOLD),
                true);
    }

    /** Odin's dialogue option for the player's Mind quest stage, or null for none. */
    public static String odinOption(ServerPlayer p) {
        if (p == null) {
            return null;
        }
        int stage = p.getData(ModAttachments.MIND_QUEST.get());
        if (stage == TRACKER_MADE) return "ask_tracker";
        if (stage == SENT) return "ask_tracker_again";
        return null;
    }

    /**
     * Every 40 ticks: point a story-mode player at {@link #TRACKER_MADE} to Odin in
     * Asgard, and clear that waypoint for everyone else.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Remainder 21 staggers this check off tick counts that are plain multiples of 40.
        if (p.tickCount % 40 != 21) return;
        if (p.getData(ModAttachments.MIND_QUEST.get()) == TRACKER_MADE && StoryMode.on(p.server)
                && p.server != null) {
            Waypoints.set(p, ODIN_WP, BifrostAbility.ASGARD, new Vec3(0.5, 120.3, -37.7),
                    "waypoint.melmelix.odin");
        } else {
            Waypoints.clear(p, ODIN_WP);
        }
    }

    /** May the tracker be found: outside story mode, or once Odin has sent the player. */
    public static boolean trackerMayFind(ServerPlayer p) {
        return StoryMode.off(p.server)
                || p.getData(ModAttachments.MIND_QUEST.get()) >= SENT;
    }

    /**
     * Odin sends the player on: a player at {@link #TRACKER_MADE} advances to
     * {@link #SENT}, and the Mind Gate site is revealed.
     */
    public static void odinSends(ServerPlayer p) {
        if (p.getData(ModAttachments.MIND_QUEST.get()) == TRACKER_MADE) {
            p.setData(ModAttachments.MIND_QUEST.get(), SENT);
            p.sendSystemMessage(Component
                            .translatable("message.melmelix.mind_gate.sent")
                            .withStyle(ChatFormatting.GOLD));
        }
        // The site is revealed on every call, even when the stage did not change.
        MindGateSite.reveal(p.server);
    }
}
