/*
 * Puts the faceplate toggle into the suit effects hooks through one shared provider, registered by
 * hook(). It adds SUIT_FACEPLATE both to a worn suit's bar and to a design's book, returns true
 * from keepsWhenBroken, and registers a server handler for the ability.
 */
package com.melmelix.ironman.suitfx.mask;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.SuitFxHooks;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class MaskAbilities implements SuitFxHooks.Provider {
   private static final MaskAbilities INSTANCE = new MaskAbilities();

   private MaskAbilities() {
   }

   public static void hook() {
      SuitFxHooks.register(INSTANCE);
   }

   @Override
   public boolean keepsWhenBroken() {
      return true;
   }

   @Override
   public void bar(SuitRuntime.WornSuit suit, List<GemAbility> into) {
      into.add(GemAbility.SUIT_FACEPLATE);
   }

   @Override
   public void book(SuitDesignData design, List<GemAbility> into) {
      into.add(GemAbility.SUIT_FACEPLATE);
   }

   @Override
   public void handlers() {
      ServerAbilities.register(GemAbility.SUIT_FACEPLATE, new AbilityHandler() {
         @Override
         public boolean press(ServerPlayer player) {
            // Returns false and changes nothing when the player wears no suit.
            return Faceplate.toggle(player);
         }

         @Override
         public int state(ServerPlayer player) {
            // Reports 1 when open and 0 when closed.
            return Faceplate.open(player)?1:0;
         }
      });
   }
}
