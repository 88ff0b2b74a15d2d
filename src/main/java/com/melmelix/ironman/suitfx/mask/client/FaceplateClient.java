/*
 * Animates the faceplate on the client for each entity, keyed by network entity id. receive stores
 * the target sent by the server. Each tick moves the current amount toward that target by 1/8, or
 * by 1/14 for segmented helmet designs. amount blends the previous and current tick values using
 * the frame's partial tick, and applies smoothstep unless the design is segmented. Segmented
 * designs also play servo and plate-clack sounds as the amount crosses the seats in FaceplatePose.
 * Entries are removed once fully closed or when the entity is gone, and the map is cleared when
 * there is no level or on logout. Setup wires open and receive into the common hooks and adds a
 * FaceplateLayer to player renderers.
 */
package com.melmelix.ironman.suitfx.mask.client;

import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.client.FabClient;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.Mark1Model;
import com.melmelix.ironman.suit.client.MarkSuitLooks;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.melmelix.ironman.suitfx.mask.Faceplate;
import com.melmelix.ironman.suitfx.mask.FaceplateNetwork;
import com.melmelix.registry.ModSounds;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(
   modid = "melmelix",
   value = {Dist.CLIENT}
)
public final class FaceplateClient {
   // entity id -> {target, previous tick amount, current tick amount}
   private static final Map<Integer, float[]> STATE = new ConcurrentHashMap<>();

   private FaceplateClient() {
   }

   static void receive(FaceplateNetwork.State s) {
      float target = s.open()?1.0F:0.0F;
      float[] v = STATE.get(s.entityId());
      if(v == null) {
         // A close for an unknown entity is ignored, because having no entry already means closed.
         if(!s.open()) {
            return;
         }

         // A snap open starts fully open as {1,1,1}; a plain open starts at {1,0,0} and animates
         // up.
         float from = s.snap()?1.0F:0.0F;
         STATE.put(s.entityId(), new float[]{target, from, from});
      } else {
         v[0] = target;
         if(s.snap()) {
            // A snap sets both tick values to the target, so there is no interpolation.
            v[1] = v[2] = target;
         }

      }
   }

   public static boolean open(Player player) {
      float[] v = player == null?null:STATE.get(player.getId());
      // Checks the target, not the animated amount, so this is true as soon as an open packet
      // arrives.
      return v != null && v[0] > 0.5F;
   }

   public static float amount(Entity entity, float partial) {
      float[] v = entity == null?null:STATE.get(entity.getId());
      if(v == null) {
         return 0.0F;
      } else {
         // Partial is clamped to 0..1. For example, previous 0.25, current 0.375 and partial 0.5
         // give 0.3125.
         float k = v[1] + (v[2] - v[1]) * Math.max(0.0F, Math.min(1.0F, partial));
         // Non-segmented designs use smoothstep 3k²−2k³, so k = 0.25 gives 0.15625. Segmented
         // designs return the linear k, the same scale cues tests against the seats.
         return segmented(entity)?k:k * k * (3.0F - 2.0F * k);
      }
   }

   public static boolean segmented(Entity entity) {
      if(entity instanceof LivingEntity living) {
         SuitDesign look = helmetLook(living);
         return look != null && look.segmented();
      } else {
         return false;
      }
   }

   public static float amount(Entity entity) {
      // An empty map returns 0 without reading the timer.
      return entity != null && !STATE.isEmpty()?amount(entity, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)):0.0F;
   }

   @SubscribeEvent
   public static void onTick(ClientTickEvent.Post event) {
      Minecraft mc = Minecraft.getInstance();
      if(mc.level == null) {
         STATE.clear();
      } else {
         Iterator<Map.Entry<Integer, float[]>> it = STATE.entrySet().iterator();

         while(true) {
            while(it.hasNext()) {
               Map.Entry<Integer, float[]> e = it.next();
               float[] v = e.getValue();
               Entity entity = mc.level.getEntity(e.getKey());
               boolean plates = segmented(entity);
               float step = 1.0F / (float)(plates?14:8);
               // Previous takes the current value before it advances, so amount blends across the
               // most recent step.
               v[1] = v[2];
               // The step is clamped at the target so it never overshoots. For example, with a
               // step of 1/8, current 0.875 moving toward target 1 lands exactly on 1.
               v[2] = v[0] > v[2]?Math.min(v[0], v[2] + step):Math.max(v[0], v[2] - step);
               // Sounds play only on ticks where the amount actually moved.
               if(plates && v[1] != v[2]) {
                  cues(entity, v[1], v[2]);
               }

               // Removes the entry once it is settled closed, or when the level no longer holds
               // the entity, in which case segmented also returned false.
               if(v[0] == 0.0F && v[1] == 0.0F && v[2] == 0.0F || entity == null) {
                  it.remove();
               }
            }

            return;
         }
      }
   }

   private static void cues(Entity entity, float from, float to) {
      boolean opening = to > from;
      float start = opening?0.0F:1.0F;
      // The whir plays only on the step that leaves the resting end: 0 when opening, 1 when
      // closing.
      if(from == start) {
         play(entity, ModSounds.SUIT_SERVO_WHIR.get(), 0.45F, opening?1.25F:1.1F);
      }

      float[] seats = FaceplatePose.SEGMENT_SEATS;

      for(int i = 0; i < seats.length; ++i) {
         // When closing, each seat's threshold is moved 0.1 lower.
         float at = opening?seats[i]:seats[i] - 0.1F;
         // A clack plays when this tick's step crosses a seat threshold, in either direction.
         if(from < at && to >= at || from > at && to <= at) {
            // When opening, pitch rises with the seat index (seat 2 plays at 1.46). When closing,
            // the offset counts down from seats.length.
            play(entity, ModSounds.SUIT_PLATE_CLACK.get(), 0.35F, 1.3F + 0.08F * (float)(opening?i:seats.length - i));
         }
      }

   }

   private static void play(Entity entity, SoundEvent sound, float volume, float pitch) {
      Minecraft mc = Minecraft.getInstance();
      if(mc.level != null) {
         // Plays at the entity's eye position, with no distance delay.
         mc.level.playLocalSound(entity.getX(), entity.getEyeY(), entity.getZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
      }

   }

   @SubscribeEvent
   public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
      STATE.clear();
   }

   // Checks in order: empty head slot, Mark1 helmet, MarkSuit helmet, custom suit item. Anything
   // else returns null.
   public static SuitDesign helmetLook(LivingEntity entity) {
      ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
      if(head.isEmpty()) {
         return null;
      } else if(Mark1Armor.is(head)) {
         return Mark1Model.DESIGN;
      } else {
         MarkSuit mark = MarkSuit.of(head);
         if(mark != null) {
            return MarkSuitLooks.design(mark);
         } else {
            return CustomSuitItem.is(head)?FabClient.look(head):null;
         }
      }
   }

   @EventBusSubscriber(
      modid = "melmelix",
      bus = EventBusSubscriber.Bus.MOD,
      value = {Dist.CLIENT}
   )
   public static final class Setup {
      private Setup() {
      }

      @SubscribeEvent
      public static void clientSetup(FMLClientSetupEvent event) {
         // Replaces the default hooks, so the common classes reach this client state only through
         // them.
         Faceplate.clientOpen = FaceplateClient::open;
         FaceplateNetwork.clientReceive = FaceplateClient::receive;
      }

      @SubscribeEvent
      public static void addLayers(EntityRenderersEvent.AddLayers event) {
         for(PlayerSkin.Model skin : event.getSkins()) {
            // Only renderers that are PlayerRenderer instances get the layer.
            if(event.getSkin(skin) instanceof PlayerRenderer renderer) {
               renderer.addLayer(new FaceplateLayer(renderer));
            }
         }

      }
   }
}
