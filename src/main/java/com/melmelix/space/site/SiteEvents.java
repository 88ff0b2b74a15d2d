package com.melmelix.space.site;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.transfer.SpaceTransfer;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.asgard.BifrostSummons;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Space's site rules: arriving in Asgard, being caught when falling out of it,
 * leaving the legacy Asgard dimension, weighing entities, and keeping Phantoms out.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SiteEvents {
    private SiteEvents() {}

    /** Who was in Asgard last tick, to hear about ARRIVING in it and not just be in it. */
    private static final Set<UUID> IN_ASGARD = new HashSet<>();

    /** Was this player in Asgard as of their last tick? */
    public static boolean inAsgard(Player p) {
        return p != null && IN_ASGARD.contains(p.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()) {
            return;
        }
        ServerLevel level = p.serverLevel();
        // A player in the legacy dimension is only moved out; none of the Asgard rules below run
        // there.
        if (level.dimension() == SpaceSites.ASGARD_LEGACY) {
            carryOn(p, level);
            return;
        }

        boolean in = SpaceSites.inAsgard(p);
        // A Set's add and remove report whether the player was already in it, giving last tick's
        // state in one step.
        boolean was = in ? !IN_ASGARD.add(p.getUUID()) : IN_ASGARD.remove(p.getUUID());
        if (in && !was) {
            RealmGuard.asgardEntered(p);
            BifrostSummons.arrived(p);
        }

        // A player who drops out of Asgard below y -128 while still over its column, on
        // foot, not flying and not gliding, is caught and set back at the Bifrost gate.
        if (!in && was && level.dimension() == SpaceSystem.SPACE && p.getVehicle() == null && !p.isSpectator()
                && !p.getAbilities().flying && p.getY() < -128 && SpaceSites.inAsgardColumn(p.getX(), p.getZ())
                && !p.isFallFlying()) {
            Vec3 gate = BifrostAbility.asgardGate();
            // The player faces yaw 180, pitch 0 at the gate.
            p.teleportTo(level, gate.x, gate.y, gate.z, Set.of(), 180, 0);
            p.setDeltaMovement(Vec3.ZERO);
            // Fall distance is cleared so landing at the gate does no damage.
            p.resetFallDistance();
            // Tells the server to send the zeroed motion to the client.
            p.hurtMarked = true;
            p.displayClientMessage(Component.translatable("message.melmelix.asgard.caught")
                    .withStyle(ChatFormatting.GOLD), true);
            level.playSound(null, gate.x, gate.y, gate.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1, 1.4f);
        }
    }

    /**
     * A player still in the legacy Asgard dimension is moved, with whatever they ride,
     * into Space: to the same spot if it lies in Asgard's box, otherwise to the gate.
     */
    private static void carryOn(ServerPlayer p, ServerLevel from) {
        ServerLevel space = from.getServer().getLevel(SpaceSystem.SPACE);
        Entity root = p.getRootVehicle();
        // Skips an entity already being carried, so a move is not started twice.
        if (space == null || root.isRemoved() || SpaceTransfer.carrying(root)) {
            return;
        }
        Vec3 at = root.position();
        // A spot inside Asgard is kept; anything else goes to the gate.
        if (!SpaceSites.inAsgardBox(at.x, at.y, at.z)) {
            at = BifrostAbility.asgardGate();
        }
        // The whole vehicle stack is moved, keeping facing and motion.
        SpaceTransfer.move(root, space, at, root.getYRot(), root.getXRot(), root.getDeltaMovement(), 0);
    }

    /**
     * Once a second while anyone is in Space, every non-player entity is weighed by
     * whether it is outside Asgard's box.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs once a second, at game time 9 modulo 20, and only while a player is in Space.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != SpaceSystem.SPACE || level.getGameTime() % 20L != 9L
                || level.players().isEmpty()) {
            return;
        }
        for (Entity e : level.getAllEntities()) {
            // Players are never weighed here; only the other entities are.
            if (e != null && !(e instanceof Player) && !e.isRemoved()) {
                SpaceTransfer.weigh(e, !SpaceSites.inAsgardBox(e.getX(), e.getY(), e.getZ()));
            }
        }
    }

    /** Newly spawned Phantoms are refused wherever Space's rules apply. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only Phantoms spawning on the server are refused; ones read back from disk are left in
        // place.
        if (!event.getLevel().isClientSide() && !event.loadedFromDisk()
                && event.getEntity() instanceof Phantom ph && SpaceSites.open(ph)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        IN_ASGARD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static per-world state must not carry into the next world.
        IN_ASGARD.clear();
    }
}
