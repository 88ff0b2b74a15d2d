package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.pod.PodBond;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Server-side pod logic: sending the worn suit home in a pod, and calling it back. */
public final class PodDeploy {

    private PodDeploy() {}

    private static void say(ServerPlayer player, String key, ChatFormatting colour) {
        player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    // ------------------------------------------------------------ SEND: suit off, pod out

    /** Takes off the worn pod suit and sends it away with a collecting pod. */
    public static boolean sendHome(ServerPlayer player) {
        SuitRuntime.WornSuit worn = SuitRuntime.worn(player).orElse(null);
        // Only a worn suit with the pod passive can be sent. Other armour is left alone.
        if (worn == null || !worn.has(Passive.POD_DEPLOY)) return false;
        // The band must be bound to this suit's design.
        if (!PodBond.bind(player, worn.designId(), worn.name())) {
            say(player, "message.melmelix.pod.band_wrong", ChatFormatting.RED);
            return false;
        }
        // Read after bind so that the link just made is included. The stored suit is then written
        // into this same record.
        RecallBandData data = PodBond.get(player);
        if (SuitPodEntity.busy(player) || Cutscenes.isHeld(player)
                || SuitCaseEntity.opening(player)) {
            say(player, "message.melmelix.pod.busy", ChatFormatting.RED);
            return false;
        }
        // The id and tier are read before takeOff. Once the armour is stripped, worn no longer
        // describes the player.
        UUID designId = worn.designId();
        int podGrade = worn.tier(Passive.POD_DEPLOY);
        StoredSuit caught = StoredSuit.takeOff(player);
        // Nothing is stored, so nothing is sent. The bond stays linked with its old stored value.
        if (!caught.present()) return false;
        // The suit is stored before the pod spawns. If the pod is lost, the armour stays
        // recoverable from the bond.
        PodBond.set(player, data.with(caught));
        SuitPodEntity pod = SuitPodEntity.create(player.serverLevel(), player, designId, podGrade,
                SuitPodEntity.State.COLLECT);
        player.serverLevel().addFreshEntity(pod);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SUIT_PLATE_CLACK.get(), SoundSource.PLAYERS, 0.9f, 0.8f);
        // Pitched at head height (+1.6) for the mask sound.
        player.level().playSound(null, player.getX(), player.getY() + 1.6, player.getZ(),
                ModSounds.SUIT_MASK_OPEN.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        say(player, "message.melmelix.pod.sent_home", ChatFormatting.AQUA);
        return true;
    }

    // ------------------------------------------------------------ CALL: pod out, suit on

    /** Calls the pod carrying the stored suit back to the player. */
    public static boolean call(ServerPlayer player) {
        RecallBandData data = PodBond.get(player);
        // Requires a stored suit; otherwise there is nothing to deliver.
        if (!data.home()) return false;
        // Refuses while armour is worn, so putOn at arrival would not have to displace it.
        if (PodBond.armorOn(player)) {
            say(player, "message.melmelix.pod.armor_on", ChatFormatting.RED);
            return false;
        }
        if (SuitPodEntity.busy(player)) {
            say(player, "message.melmelix.pod.busy", ChatFormatting.RED);
            return false;
        }
        if (Cutscenes.isHeld(player) || SuitCaseEntity.opening(player)
                || player.isSpectator()) {
            say(player, "message.melmelix.pod.not_now", ChatFormatting.RED);
            return false;
        }
        // Tier comes from the stored suit, at least 1.
        int tier = Math.max(1, data.stored().passive(Passive.POD_DEPLOY));
        // A band with no linked design passes null. finish() then skips the design check.
        SuitPodEntity pod = SuitPodEntity.create(player.serverLevel(), player, data.design().orElse(null),
                tier, SuitPodEntity.State.ARRIVE);
        player.serverLevel().addFreshEntity(pod);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.5f, 1.9f);
        say(player, "message.melmelix.pod.called", ChatFormatting.AQUA);
        return true;
    }

    /** Called as the arriving pod reaches the player. Re-checks the band and dresses the
     *  player only if no armour is on. */
    static boolean finish(ServerPlayer player, SuitPodEntity pod) {
        RecallBandData data = PodBond.get(player);
        // Checked again on arrival, because the suit may have been taken or the band relinked
        // while the pod flew.
        if (!data.home() || (pod.designId() != null && !data.linkedTo(pod.designId()))) {
            say(player, "message.melmelix.pod.band_gone", ChatFormatting.RED);
            return false;
        }
        // Armour may have been put on during the flight. The suit then stays stored for a later
        // call.
        if (PodBond.armorOn(player)) {
            say(player, "message.melmelix.pod.armor_on", ChatFormatting.RED);
            return false;
        }
        StoredSuit suit = data.stored();
        // The bond is cleared before dressing, so the same suit cannot be delivered twice.
        PodBond.set(player, data.with(StoredSuit.EMPTY));
        suit.putOn(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SUIT_PLATE_CLACK.get(), SoundSource.PLAYERS, 1.0f, 0.9f);
        player.level().playSound(null, player.getX(), player.getY() + 1.6, player.getZ(),
                ModSounds.SUIT_MASK_CLOSE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    // ------------------------------------------------------------------ THE CATCH

    /** The pod catching the player: in the air, the fall is reset, a saved window opens and
     *  flight starts (or the fall is slowed if flight can't start); otherwise only a message. */
    static void caught(ServerPlayer player, boolean air) {
        // Grounded or swimming players only get the message. No save window or flight starts.
        if (!air || player.onGround() || player.isInWater()) {
            say(player, "message.melmelix.pod.worn", ChatFormatting.GOLD);
            return;
        }
        player.resetFallDistance();
        // Records the server tick when the window ends: now + 200. It is stored per player, and a
        // later catch overwrites it.
        SAVED.put(player.getUUID(), player.server.getTickCount() + (long) SAVED_TICKS);
        boolean glide = SuitFlight.start(player);
        if (!glide) {
            // No flight: halve horizontal speed and cap the fall speed.
            Vec3 v = player.getDeltaMovement();
            // The max() keeps an upward or slower velocity, and limits downward speed to 0.4
            // blocks per tick.
            player.setDeltaMovement(v.x * 0.5, Math.max(v.y, -0.4), v.z * 0.5);
            // Marks the velocity change so it is sent to the client.
            player.hurtMarked = true;
        }
        player.serverLevel().sendParticles(ParticleTypes.CLOUD,
                player.getX(), player.getY() + 0.2, player.getZ(), 16, 0.4, 0.1, 0.4, 0.12);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6f, 0.6f);
        say(player, glide ? "message.melmelix.pod.caught"
                : "message.melmelix.pod.caught_fall", ChatFormatting.GOLD);
    }

    /** UUID → the server tick the saved window closes. */
    static final Map<UUID, Long> SAVED = new ConcurrentHashMap<>();
    /** Length of the saved window: ten seconds. */
    public static final int SAVED_TICKS = 200;
}
