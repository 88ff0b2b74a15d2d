package com.melmelix.gamma.moves.client;

import com.melmelix.client.ClientAbilityState;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gamma.moves.RipChunkEntity;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.AbilityActionPayload;
import com.melmelix.network.UseAbilityPayload;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the Gamma grab.
 *
 * In Gamma form, an empty-hand right click with something living in reach is turned into
 * the crush ability instead of a normal use, unless the block looked at is interactive.
 * While a ripped chunk is held, the attack button throws it.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GammaGrabClient {
  /**
   * Base reach for a form scale of 2.4; anyoneInReach scales it by the form size.
   */
  private static final double REACH = 5.5;
  /** Cleared on a grab; set again once the use key is released. */
  private static boolean armed = true;
  /** A throw is answered once. Holding the button through the flight adds nothing. */
  private static boolean thrown;
  /** Whether a block class reacts to a right click, cached per class. */
  private static final Map<Class<?>, Boolean> INTERACTIVE = new HashMap<>();

  private GammaGrabClient() {}

  /** Resets the grab state and the client's held-chunk record when leaving a world. */
  @SubscribeEvent
  public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    armed = true;
    thrown = false;
    RipChunkEntity.clearClient();
  }

  /** Whether the player has been seen holding a chunk within the last two ticks. */
  public static boolean holdingChunk(LocalPlayer p) {
    // Stamps are game times written by the chunk entity; the two-tick slack covers gaps between
    // updates.
    Long seen = RipChunkEntity.CLIENT_HELD.get(p.getId());
    return seen != null && p.level().getGameTime() - seen <= 2L;
  }

  @SubscribeEvent
  public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    if (p == null || mc.level == null) return;
    if (!GammaForm.active(p) || !p.isAlive() || p.isSpectator()) return;

    if (event.isAttack()) {
      if (holdingChunk(p)) {
        // While holding a chunk, attack throws it instead of swinging.
        event.setSwingHand(false);
        event.setCanceled(true);
        // Only one throw packet per hold; onClientTick clears this once no chunk is held.
        if (!thrown) {
          thrown = true;
          PacketDistributor.sendToServer(
              new AbilityActionPayload(GemAbility.GAMMA_RIP.ordinal(), 3));
          GammaActions.playLocal(p, BruteAction.CRUSH_TOSS, 1.0f);
        }
      }
      return;
    }
    if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;
    BruteAction now = GammaActions.current(p);
    // A crush or toss animation already running owns the use key, so it goes through normally.
    if (now == BruteAction.CRUSH_ONE_HAND || now == BruteAction.CRUSH_TOSS_CHARGE
        || now == BruteAction.CRUSH_TOSS) return;
    if (holdingChunk(p)) return;
    if (!armed) {
      // Already grabbed on this press: keep swallowing the held use key.
      if (mc.options.keyUse.isDown()) {
        event.setSwingHand(false);
        event.setCanceled(true);
      }
      return;
    }
    if (!p.getMainHandItem().isEmpty()) return;
    if (p.isShiftKeyDown()) return;
    if (GammaMastery.locks(p, GemAbility.GAMMA_CRUSH)) return;
    if (ClientAbilityState.isOnCooldown(GemAbility.GAMMA_CRUSH)) return;

    // Leave the click alone for non-living entities and interactive blocks, and when
    // nothing living is in reach.
    HitResult hit = mc.hitResult;
    if (hit instanceof EntityHitResult eh && !(eh.getEntity() instanceof LivingEntity)) return;
    if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK
        && interactive(mc.level, bh.getBlockPos(), mc.level.getBlockState(bh.getBlockPos()))) return;
    // A direct hit on a living entity grabs without the reach scan; misses and plain blocks need
    // someone nearby.
    if (!(hit instanceof EntityHitResult) && !anyoneInReach(p)) return;

    event.setSwingHand(false);
    event.setCanceled(true);
    // Disarmed until the use key is released, so holding right click sends only one crush request.
    armed = false;
    PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.GAMMA_CRUSH.ordinal()));
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    // Without a player, for example between worlds, the state resets so the next session starts
    // armed.
    if (p == null) { armed = true; thrown = false; return; }
    if (!mc.options.keyUse.isDown()) armed = true;
    // While a chunk is held the body turns with the view.
    if (holdingChunk(p)) p.yBodyRot = p.getYRot(); else thrown = false;
  }

  /** Whether a living entity is within grab reach, scaled with the form's size, and not behind. */
  private static boolean anyoneInReach(LocalPlayer p) {
    // The size factor is never below 0.4, giving a reach of at least 2.2 blocks.
    float size = Math.max(0.4f, GammaForm.scale(p, 0.0f) / 2.4f);
    double r = REACH * size;
    Vec3 look = p.getLookAngle();
    Vec3 flat = new Vec3(look.x, 0, look.z);
    flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
        p.getBoundingBox().inflate(r + 1.0),
        other -> other != p && other.isAlive() && !other.isSpectator())) {
      Vec3 to = e.position().subtract(p.position());
      double d = Math.sqrt(to.x * to.x + to.z * to.z);
      if (d > r + e.getBbWidth() * 0.5) continue;
      if (Math.abs(to.y) > 3.0 * size) continue;
      // Farther than 1.5 blocks, it must not be behind the player.
      if (d >= 1.5 && (to.x * flat.x + to.z * flat.z) / d <= -0.20) continue;
      return true;
    }
    return false;
  }

  /**
   * Whether a right click on this block would do something on its own: it has a block
   * entity or a menu, or its class overrides a use method.
   */
  static boolean interactive(Level level, BlockPos pos, BlockState s) {
    if (s.isAir()) return false;
    if (s.hasBlockEntity() || s.getMenuProvider(level, pos) != null) return true;
    // Cached per block class, so the reflective scan runs once for each class.
    return INTERACTIVE.computeIfAbsent(s.getBlock().getClass(), GammaGrabClient::overridesUse);
  }

  /**
   * Whether this block class, or a superclass below Block, declares a use method.
   */
  private static boolean overridesUse(Class<?> c) {
    try {
      // Stops at Block and BlockBehaviour, whose own declarations would match every block.
      for (Class<?> k = c; k != null && k != Block.class
          && k != BlockBehaviour.class && k != Object.class;
          k = k.getSuperclass()) {
        for (Method m : k.getDeclaredMethods()) {
          String n = m.getName();
          // Matched by name only, whatever the signature.
          if (n.equals("useWithoutItem") || n.equals("useItemOn")) return true;
        }
      }
      return false;
    } catch (RuntimeException | LinkageError ex) {
      return true; // when in doubt, treat the block as interactive
    }
  }
}
