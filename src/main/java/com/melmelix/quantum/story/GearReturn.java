package com.melmelix.quantum.story;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.Stash;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.kolkata.TripStash;
import com.melmelix.panther.TempLoadout;
import com.melmelix.pointbreak.jotun.JotunStash;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.RealmReset;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Returns the gear taken from a stranded player once they are back out of the Quantum Realm.
 * What was taken is kept in the player's persisted data, so it survives death, and the return
 * happens once per player, guarded by a chapter mark.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GearReturn {

  static final String RETURNED = "qm.gear_back";
  private static final String PERSISTED = "PlayerPersisted";
  // The list of stacks taken, and the index within it of the piece that was worn.
  private static final String TAKEN = "melmelix_ultron_took";
  private static final String WORN = "melmelix_ultron_took_worn";

  private GearReturn() {}

  /** Record stacks taken from the player. */
  static void record(ServerPlayer player, List<ItemStack> search) {
    record(player, search, false);
  }

  /**
   * Record stacks taken from the player. With {@code carried}, the first recorded stack of this
   * batch is remembered as the worn piece, unless one is already on file.
   */
  static void record(ServerPlayer player, List<ItemStack> search, boolean carried) {
    // getCompound returns a detached empty tag when the key is absent, so the tag is written back
    // at the end rather than relied on to be live.
    CompoundTag owned = player.getPersistentData().getCompound(PERSISTED);

    if (carried && !owned.contains(WORN)) {
      // The worn index is the ledger size before this batch, which is the index the batch's first
      // non-empty stack will take. If every stack in the batch is empty, that index may point past
      // the ledger or at a later batch's first stack.
      owned.putInt(WORN, owned.getList(TAKEN, 10).size());
    }
    ListTag parts = owned.getList(TAKEN, 10);
    for (ItemStack s : search) {
      if (!s.isEmpty()) parts.add(s.save(player.registryAccess()));
    }
    owned.put(TAKEN, parts);

    player.getPersistentData().put(PERSISTED, owned);
  }

  /**
   * Hand the gear back, once per player. Never inside the Quantum Realm or Flashback, and never
   * while another stash is holding the player's inventory.
   */
  public static void giveBack(ServerPlayer player) {
    if (player == null || player.hasDisconnected() || !player.isAlive()) return;
    if (QuantumRealm.isLevel(player.level())
        || Flashback.isLevel(player.level())
        || elsewhere(player)) return;
    // RETURNED is the once-only guard, and owed() relies on it to stop the periodic retry.
    if (!QuantumQuest.has(player, "qm.stranded") || ChapterProgress.hasMark(player, RETURNED)) return;
    CompoundTag owned = player.getPersistentData().getCompound(PERSISTED);
    boolean freed = QuantumQuest.has(player, "qm.freed") || ChapterProgress.hasMark(player, "hx.escape");
    // Before the player is freed, only a recorded ledger is returned.
    if (!freed && !owned.contains(TAKEN)) return;
    // This check is skipped once the player is freed, so a freed player can be handed the gear
    // during a realm reset.
    if (!freed && RealmReset.settling(player)) return;

    List<ItemStack> back = new ArrayList<>();
    int worn = owned.contains(WORN) ? owned.getInt(WORN) : -1;
    int wornAt = -1;
    if (owned.contains(TAKEN)) {
      ListTag list = owned.getList(TAKEN, 10);
      for (int i = 0; i < list.size(); i++) {
        ItemStack s = ItemStack.parseOptional(player.registryAccess(), list.getCompound(i));
        if (!s.isEmpty()) {
          // Empty or unparseable entries are skipped. The worn index is therefore remapped from
          // ledger position to position in back, so it still points at the same stack.
          if (i == worn) wornAt = back.size();
          back.add(s);
        }
      }
    } else {
      // No ledger on file: hand back the default kit, belt worn.
      back.add(new ItemStack(BeltRegistry.QUANTUM_BELT.get()));
      back.add(new ItemStack(BeltRegistry.SHRINK_DISC.get(), 16));
      back.add(new ItemStack(BeltRegistry.GROW_DISC.get(), 16));
      wornAt = 0;
    }

    // The mark is set and the ledger cleared before any item is handed over. A second trigger in
    // the same tick then finds RETURNED and cannot duplicate the gear.
    ChapterProgress.setMark(player, RETURNED);
    owned.remove(TAKEN);
    owned.remove(WORN);
    player.getPersistentData().put(PERSISTED, owned);
    if (back.isEmpty()) return;

    ServerLevel level = player.serverLevel();
    for (int i = 0; i < back.size(); i++) {
      ItemStack s = back.get(i);
      // The belt is restored to the core slot only if it is the recorded worn piece, the item is
      // still a belt, and the slot is empty and open. Otherwise it goes to the inventory like any
      // other stack.
      if (i == wornAt
          && s.is(BeltRegistry.QUANTUM_BELT.get())
          && CoreSlot.get(player).isEmpty()
          && !CoreSlot.closed(player)) {
        // The worn belt goes straight back into the open core slot.
        CoreSlot.set(player, s);
      } else if (!player.getInventory().add(s) && !s.isEmpty()) {
        ItemEntity item =
            new ItemEntity(level, player.getX(), player.getY() + 0.1, player.getZ(), s);
        item.setDeltaMovement(0, 0.05, 0);
        item.setNoPickUpDelay();
        item.setTarget(player.getUUID());
        item.setUnlimitedLifetime();
        level.addFreshEntity(item);
      }
    }
    player.inventoryMenu.broadcastChanges();
    player.displayClientMessage(
        Component.translatable("message.melmelix.quantum.gear_back")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
        false);
  }

  /** Whether another stash is currently holding the player's inventory. */
  private static boolean elsewhere(ServerPlayer player) {
    UUID id = player.getUUID();
    return TempLoadout.POCKET.has(player.server, id)
        || TripStash.POCKET.has(player.server, id)
        || JotunStash.POCKET.has(player.server, id)
        || Hellfire.POCKET.has(player.server, id)
        || Stash.FLASHBACK.has(player.server, id);
  }

  /** Whether a gear return is still owed while outside the Quantum Realm. */
  private static boolean owed(ServerPlayer player) {
    return QuantumQuest.has(player, "qm.stranded")
        && !ChapterProgress.hasMark(player, RETURNED)
        && !QuantumRealm.isLevel(player.level());
  }

  /** Whether the item is part of the quantum gear: the belt or one of its discs. */
  static boolean gear(Item item) {
    return item == BeltRegistry.QUANTUM_BELT.get()
        || item == BeltRegistry.SHRINK_DISC.get()
        || item == BeltRegistry.GROW_DISC.get()
        || item == BeltRegistry.SUBATOMIC_DISC.get();
  }

  // ---------- triggers ----------

  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
    if (e.getEntity() instanceof ServerPlayer player) giveBack(player);
  }

  @SubscribeEvent
  public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
    if (e.getEntity() instanceof ServerPlayer player
        && QuantumRealm.isLevel(e.getFrom())) giveBack(player);
  }

  @SubscribeEvent
  public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
    if (e.getEntity() instanceof ServerPlayer player) giveBack(player);
  }

  /** Periodic retry, every 100 ticks, while a return is owed. */
  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post e) {
    if (!(e.getEntity() instanceof ServerPlayer player)) return;
    // The remainder 37 staggers the check so it runs once every 100 ticks of the player's own age,
    // rather than on the same tick as other modulo-100 work.
    if (player.tickCount % 100 != 37 || player.isSpectator() || !owed(player)) return;

    giveBack(player);
  }

  /** Carries the taken-gear ledger over to the cloned player on death. */
  @SubscribeEvent
  public static void onClone(PlayerEvent.Clone e) {
    CompoundTag owned = e.getOriginal().getPersistentData().getCompound(PERSISTED);
    if (!owned.contains(TAKEN)) return;
    CompoundTag now = e.getEntity().getPersistentData().getCompound(PERSISTED);
    // A ledger already on the new player is kept, not merged or overwritten. The worn index
    // travels only together with the list.
    if (now.contains(TAKEN)) return;
    // The list is copied so the clone does not share the tag with the discarded original.
    now.put(TAKEN, owned.getList(TAKEN, 10).copy());
    if (owned.contains(WORN)) now.putInt(WORN, owned.getInt(WORN));
    e.getEntity().getPersistentData().put(PERSISTED, now);
  }

}
