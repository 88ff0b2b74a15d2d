/*
 * Keeps the server's record of which players have their suit faceplate open, as a concurrent set
 * of UUIDs, and keeps clients in sync with it. toggle flips a player's state only while they wear
 * a suit. set changes the set, and only on a real change does it play a sound and send a State
 * packet to the player and everyone tracking them. The tick handler closes the faceplate silently
 * once the suit comes off and resends a snap packet every 40 ticks. New trackers are told about an
 * open faceplate on first sight, and logout drops the entry. On the client side, open defers to
 * the clientOpen hook.
 */
package com.melmelix.ironman.suitfx.mask;

import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.registry.ModSounds;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(
   modid = "melmelix"
)
public final class Faceplate {
   public static final int SWING_TICKS = 8;
   /**
    * Only open players are stored; a missing UUID means closed.
    */
   private static final Set<UUID> OPEN = ConcurrentHashMap.newKeySet();
   /**
    * Returns false until FaceplateClient.Setup replaces it with FaceplateClient::open during
    * client setup.
    */
   public static Predicate<Player> clientOpen = (p) -> {
      return false;
   };

   private Faceplate() {
   }

   public static boolean open(Player player) {
      if(player == null) {
         return false;
      } else {
         return player.level().isClientSide()?clientOpen.test(player):OPEN.contains(player.getUUID());
      }
   }

   public static boolean wearing(Player player) {
      // Either a runtime-worn fabricated suit or a full Mark1 set counts as wearing.
      return SuitRuntime.worn(player).isPresent() || Mark1Armor.fullSet(player);
   }

   public static boolean toggle(ServerPlayer player) {
      if(!wearing(player)) {
         return false;
      } else {
         set(player, !OPEN.contains(player.getUUID()), true);
         return true;
      }
   }

   public static void set(ServerPlayer player, boolean open, boolean sound) {
      // add or remove returns false when the set already matched, so was is true for a no-op. For
      // example, set(open=true) on a player already in OPEN gives add false and was true, so
      // nothing plays or sends.
      boolean was = open?!OPEN.add(player.getUUID()):!OPEN.remove(player.getUUID());
      if(!was) {
         if(sound) {
            player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(), open?ModSounds.SUIT_MASK_OPEN.get():ModSounds.SUIT_MASK_CLOSE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
         }

         // Snap is false, so clients animate toward the new state instead of jumping.
         send(player, false);
      }
   }

   private static void send(ServerPlayer player, boolean snap) {
      // The open flag is read back from the set, not taken from a caller, so the packet always
      // matches current membership.
      PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new FaceplateNetwork.State(player.getId(), OPEN.contains(player.getUUID()), snap));
   }

   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      // Only open players are checked each tick; closed ones never reach the wear check.
      if(event.getEntity() instanceof ServerPlayer player && OPEN.contains(player.getUUID())) {
         if(!wearing(player)) {
            set(player, false, false);
         } else if(player.tickCount % 40 == 0) {
            // A snap resync every 40 ticks makes a client that missed earlier packets jump
            // straight to open.
            send(player, true);
         }

      }
   }

   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if(event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
         if(OPEN.contains(target.getUUID())) {
            // Only the open state is sent, because a client with no entry already treats the
            // player as closed. Snap makes the viewer see it open at once, without an animation.
            PacketDistributor.sendToPlayer(viewer, new FaceplateNetwork.State(target.getId(), true, true));
         }
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Drops the UUID so a later login does not start with the faceplate open.
      OPEN.remove(event.getEntity().getUUID());
   }
}
