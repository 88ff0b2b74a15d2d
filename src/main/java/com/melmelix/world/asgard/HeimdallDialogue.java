/*
 * Runs the gatekeeper NPC's conversation and the walk from that NPC through the Bifrost gate.
 * Talking to the NPC checks Worthiness against Gate.BIFROST. A worthy player gets a one-minute
 * permit in PERMITS and the client is told to open the "bifrost" screen. An unworthy player is
 * refused, or beamed home when sneaking. depart spends the permit, opens a nearby GateEntity and
 * records a Journey, which onTravelTick completes when the player steps into the open rift, or
 * cancels. onPlayerTick keeps the gate and the NPC present at the gate's home position.
 */
package com.melmelix.world.asgard;

import com.melmelix.network.OpenScreenPayload;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModEntities;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The gatekeeper's conversation. Worthy players get a permit and the Bifrost
 * screen; unworthy players are refused, or sent home when sneaking.
 */
@EventBusSubscriber(modid = "melmelix")
public class HeimdallDialogue implements NpcRole.Handler {

    /**
     * 20 * 60 = 1200 ticks, one minute at 20 ticks per second.
     */
    private static final int PERMIT_TICKS = 20 * 60;
    /**
     * Maps each player to the absolute game time at which their permit expires. Expired entries
     * stay in the map until a later open overwrites them or a successful usePermit removes them.
     */
    private static final Map<UUID, Long> PERMITS = new HashMap<>();

    @Override
    public void open(ServerPlayer player, NpcEntity npc) {
        if (!Worthiness.atLeast(player, Gate.BIFROST)) {
            if (player.isShiftKeyDown()) {
                sendHome(player);
            } else {
                player.displayClientMessage(
                        Component.translatable("message.melmelix.heimdall.unworthy")
                                .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        // A permit opened at game time 5000 stores 6200, and it stays valid through tick 6200
        // because the checks below use < and >=.
        PERMITS.put(player.getUUID(), player.level().getGameTime() + PERMIT_TICKS);
        PacketDistributor.sendToPlayer(player, new OpenScreenPayload("bifrost"));
    }

    @Override
    public void choose(ServerPlayer player, NpcEntity npc, int option) {
        // Option 0 sends an unworthy player home.
        if (option == 0 && !Worthiness.atLeast(player, Gate.BIFROST)) {
            sendHome(player);
        }
    }

    public static void sendHome(ServerPlayer player) {
        ResourceKey<Level> dim = player.getRespawnDimension();
        BlockPos at = player.getRespawnPosition();
        ServerLevel target = player.server.getLevel(dim);
        // Falls back to the overworld shared spawn when there is no respawn point, when the
        // respawn dimension is not loaded, or when the respawn point lies in the dimension the
        // player is already in.
        if (at == null || target == null || target.dimension().equals(player.level().dimension())) {
            target = player.server.overworld();
            at = target.getSharedSpawnPos();
        }
        // Adding 0.5 to x and z centres the player on the block.
        BifrostBeamEntity.deliver(player, target.dimension(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        player.displayClientMessage(
                Component.translatable("message.melmelix.heimdall.sent_home")
                        .withStyle(ChatFormatting.GOLD), true);
    }

    /** Whether this player holds a live permit. Consumes it. */
    public static boolean usePermit(ServerPlayer player) {
        Long until = PERMITS.get(player.getUUID());
        // An expired entry returns false but is left in the map.
        if (until == null || until < player.level().getGameTime()) return false;
        PERMITS.remove(player.getUUID());
        return true;
    }

    /**
     * Runs the same expiry test as usePermit without spending the permit.
     */
    public static boolean hasPermit(ServerPlayer player) {
        Long until = PERMITS.get(player.getUUID());
        return until != null && until >= player.level().getGameTime();
    }

    // ---- Departure: the walk to Bifrost ---------------------------------

    private record Journey(ResourceKey<Level> dimension, double x, double y, double z, long until) {
    }

    /**
     * Pending walks keyed by player. The gate is released only when this map is empty, so several
     * travellers can share one open gate.
     */
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
    private static final int WAIT_TICKS = 20 * 60;

    /** Spend the permit; the gate opens now and the traveller has a window to walk in. */
    public static boolean depart(ServerPlayer player, ResourceKey<Level> dim,
                                 double x, double y, double z) {
        // The quest check runs first, so a denied trip keeps its permit. After that the permit is
        // spent even when the player is delivered directly.
        if (StoneQuests.denyTravel(player, dim)) return false;
        if (!usePermit(player)) return false; // no permit, no passage
        // Looks for gates within 32 blocks of the player's bounding box and uses the first one
        // found.
        List<GateEntity> gates = player.level()
                .getEntitiesOfClass(GateEntity.class, player.getBoundingBox().inflate(32));
        if (gates.isEmpty()) {
            BifrostBeamEntity.deliver(player, dim, x, y, z); // no gate nearby — send directly
            return true;
        }
        // The journey deadline uses the same WAIT_TICKS as the gate activation.
        gates.get(0).activate(WAIT_TICKS);
        JOURNEYS.put(player.getUUID(), new Journey(dim, x, y, z, player.level().getGameTime() + WAIT_TICKS));
        player.displayClientMessage(
                Component.translatable("message.melmelix.heimdall.walk")
                        .withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    @SubscribeEvent
    public static void onTravelTick(PlayerTickEvent.Post event) {
        // The tick event also fires for client-side players, and those never have journeys.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Journey journey = JOURNEYS.get(player.getUUID());
        if (journey == null) return;
        // Searches around the gate's fixed home position, not around the player, so the gate is
        // found wherever the player walks.
        List<GateEntity> gates = player.level().getEntitiesOfClass(GateEntity.class,
                new AABB(BlockPos.containing(GateEntity.home())).inflate(32));
        GateEntity gate = gates.isEmpty() ? null : gates.get(0);
        // Tests the point halfway up the player. For a player 1.8 tall, that point is 0.9 above
        // the feet.
        boolean window = gate != null && gate.riftOpen()
                && GateEntity.inRift(player.position().add(0, player.getBbHeight() * 0.5, 0));
        // Uses > so the journey is still live on the exact deadline tick.
        if (player.level().getGameTime() > journey.until()
                || player.isDeadOrDying() || gate == null
                || !SpaceSites.inAsgard(player))
            // Expired, dead, gate gone or left Asgard: the journey is cancelled.
        {
            JOURNEYS.remove(player.getUUID());
            // Another traveller still waiting keeps the gate open.
            if (gate != null && JOURNEYS.isEmpty()) gate.release(); // the gate stands down
            return;
        }
        // The journey stays recorded and is rechecked on the next tick.
        if (!window) return; // not in the open rift yet — keep walking
        // Removed before delivery so the player is not sent a second time on a later tick.
        JOURNEYS.remove(player.getUUID());
        Vec3 w = GateEntity.window();
        player.serverLevel().playSound(null, w.x, w.y, w.z,
                SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.6f, 1.4f);
        BifrostBeamEntity.deliver(player, journey.dimension(), journey.x(), journey.y(), journey.z());
        // gate is non-null here because a null gate returned above.
        if (JOURNEYS.isEmpty()) gate.release();
    }

    /**
     * Every 100 ticks, a player near the gate in Asgard makes sure the gate and
     * Heimdall exist, and puts Heimdall back on his post.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The tick count modulo 100 limits the work to once every 5 seconds per player.
        if (player.tickCount % 100 != 0 || !SpaceSites.inAsgard(player)) return;
        Vec3 home = GateEntity.home();
        // Compares squared distance with 1024, which gives a 32-block radius.
        if (player.position().distanceToSqr(home) > 32.0 * 32.0) return;
        ServerLevel level = player.serverLevel();
        // Only act once the entities of the gate's chunk are loaded.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(home)))) return;
        // A 24-block box around the home block, narrower than the 32-block proximity test.
        AABB around = new AABB(BlockPos.containing(home)).inflate(24);
        List<GateEntity> gates = level.getEntitiesOfClass(GateEntity.class, around);
        if (gates.isEmpty()) level.addFreshEntity(GateEntity.create(level));

        List<NpcEntity> heimdalls = level.getEntitiesOfClass(NpcEntity.class, around,
                n -> n.role() == NpcRole.HEIMDALL);
        if (heimdalls.isEmpty()) {
            spawnHeimdall(level);
        } else {
            NpcEntity h = heimdalls.get(0);
            Vec3 at = grip();
            // A squared distance of 0.01 means a drift of more than 0.1 block resets the post.
            if (h.post() == null || h.post().distanceToSqr(at) > 0.01) {
                h.setPost(at, 0);
            }
        }
    }

    /**
     * If create returns null, nothing spawns, and the next 100-tick check tries again.
     */
    private static void spawnHeimdall(ServerLevel level) {
        NpcEntity heimdall = ModEntities.HEIMDALL.get().create(level);
        if (heimdall == null) return;
        Vec3 at = grip();
        heimdall.moveTo(at.x, at.y, at.z, 0, 0);
        heimdall.setYHeadRot(0);
        level.addFreshEntity(heimdall);
        heimdall.setPost(at, 0);
    }

    /** Where he stands, relative to the gate's home position. */
    public static Vec3 grip() {
        Vec3 h = GateEntity.home();
        // One block below home and 0.85 block toward negative z.
        return new Vec3(h.x, h.y - 1.0, h.z - 0.85);
    }
}
