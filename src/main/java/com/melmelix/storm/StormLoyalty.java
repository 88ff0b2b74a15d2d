package com.melmelix.storm;

import com.melmelix.ability.stone.space.PocketRelics;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.network.StormBondPayload;
import com.melmelix.registry.ModComponents;
import com.melmelix.world.ModAdvancements;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bonds between a player and their Stormbreaker or Mjölnir:
 *
 *  * <b>Binding.</b> An unbonded weapon binds to the player holding it, unless it carries
 *    the {@link ModComponents#RELEASED_BY} mark of that same player.
 *  * <b>Locations.</b> While a bonded weapon is carried, dropped or stored, its bond's record
 *    is refreshed — dimension, block, and what is holding it.
 *  * <b>Stale copies.</b> A bonded stack whose bond record is stale is removed wherever it
 *    turns up.
 *  * <b>Recall.</b> The bonded weapon can be called back to its owner.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StormLoyalty {
    private StormLoyalty() {}

    /** Within this many blocks in the same level, a recalled weapon flies back from where it lies. */
    public static final double NEAR = 64.0D;

    /** The client's bond ids, keyed by weapon. */
    public static final Map<Weapon, UUID> CLIENT_BONDS = new ConcurrentHashMap<>();

    public static StormBond bondOf(ItemStack stack) {
        return stack.get(ModComponents.BOND.get());
    }

    public static boolean isBond(ItemStack stack, UUID id) {
        StormBond b = bondOf(stack);
        return b != null && b.id().equals(id);
    }

    /** The bond id for a weapon, from this side's point of view. */
    public static UUID bondId(Player player, Weapon weapon) {
        // The client has no bond data of its own, only the ids pushed by sync, so it reads the
        // synced map; it is null until the first payload arrives.
        if (player.level().isClientSide) return CLIENT_BONDS.get(weapon);
        MinecraftServer server = player.getServer();
        // A null server yields null, the same as a player with no bond.
        StormBondData.Entry e = server == null ? null
            : StormBondData.get(server).get(weapon.key(player.getUUID()));
        return e == null ? null : e.id;
    }

    /** True when the bonded weapon is in the inventory, on the cursor, or in the accessory slot. */
    public static boolean carries(Player player, UUID bondId) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isBond(inv.getItem(i), bondId)) return true;
        }
        // The cursor stack is checked as well, so a weapon being dragged in a menu counts as
        // carried and cannot be recalled out of the player's hand.
        return isBond(player.containerMenu.getCarried(), bondId)
            || isBond(AccessorySlot.get(player), bondId);
    }

    /** True when the player has a bond for {@code weapon} but is not carrying it. */
    public static boolean isAway(Player player, Weapon weapon) {
        UUID id = bondId(player, weapon);
        return id != null && !carries(player, id);
    }

    // ---- binding --------------------------------------------------------------------------

    public static StormBond bindIfNeeded(ItemStack stack, ServerPlayer player) {
        return bindIfNeeded(stack, player, true);
    }

    /**
     * Returns the existing bond unchanged if the stack already has one, the new bond if it binds,
     * and null whenever binding is refused. With tell false the refusal messages are suppressed,
     * but a successful bind still shows its message.
     */
    public static StormBond bindIfNeeded(ItemStack stack, ServerPlayer player, boolean tell) {
        StormBond existing = bondOf(stack);
        if (existing != null) return existing;
        // The plain Mjölnir never binds.
        if (MjolnirItem.plain(stack)) return null;
        // A stack this player released is not bound back to them.
        if (player.getUUID().equals(stack.get(ModComponents.RELEASED_BY.get()))) return null;

        Weapon w = Weapon.of(stack);
        // A player holds at most one bond per weapon kind, so a second unbonded copy of the same
        // weapon is refused rather than replacing the first bond.
        if (StormBondData.get(player.server).get(w.key(player.getUUID())) != null) {
            if (tell) player.displayClientMessage(Component.translatable(
                "message.melmelix." + (w == Weapon.MJOLNIR ? "mjolnir" : "stormbreaker") + ".already_bonded"), true);
            return null;
        }
        if (CoreSlot.refuseBond(player, tell)) return null;

        // The release mark is cleared before binding so a stack bound again does not still refuse
        // its owner later.
        stack.remove(ModComponents.RELEASED_BY.get());
        StormBond bond = new StormBond(
            player.getUUID(), player.getGameProfile().getName(), UUID.randomUUID(), 0, w == Weapon.MJOLNIR);
        stack.set(ModComponents.BOND.get(), bond);
        // The record is written after the stack is marked, and sync follows it, because sync reads
        // the id back from the record.
        StormBondData.get(player.server).bond(bond);
        sync(player);
        ModAdvancements.award(player, w == Weapon.MJOLNIR ? "worthy" : "bring_me_thanos");
        player.displayClientMessage(Component.translatable(
            w == Weapon.MJOLNIR ? "message.melmelix.mjolnir.bonded"
                                : "message.melmelix.stormbreaker.bonded"), true);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.35F, 1.6F);
        return bond;
    }

    /**
     * Releases the stack's bond if this player owns it, marking the stack as released by them;
     * an unbonded stack is instead bound to the player.
     */
    public static boolean toggleBond(ItemStack stack, ServerPlayer player) {
        StormBond bond = bondOf(stack);
        Weapon w = Weapon.of(stack);
        String key = w == Weapon.MJOLNIR ? "mjolnir" : "stormbreaker";
        if (bond != null) {
            if (!bond.owner().equals(player.getUUID())) {
                player.displayClientMessage(
                    Component.translatable("message.melmelix." + key + ".not_yours"), true);
                return false;
            }
            // The record is dropped first so the owner's client learns through sync that the bond
            // is gone.
            StormBondData.get(player.server).unbond(bond);
            stack.remove(ModComponents.BOND.get());
            // Charge is tied to the bond, so a released weapon loses it.
            stack.remove(ModComponents.CHARGED.get());
            // Marking the stack with the releaser stops inventoryTick from binding it straight
            // back to the player still holding it.
            stack.set(ModComponents.RELEASED_BY.get(), player.getUUID());
            sync(player);
            player.displayClientMessage(
                Component.translatable("message.melmelix." + key + ".released"), true);
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 1.4F);
            return true;
        }
        // An explicit toggle overrides the player's own earlier release mark, which bindIfNeeded
        // would otherwise honour.
        stack.remove(ModComponents.RELEASED_BY.get());
        return bindIfNeeded(stack, player) != null;
    }

    /** Push this player's bond ids for both weapons to their own client. */
    public static void sync(ServerPlayer player) {
        // Absent bonds are sent as empty Optionals so the client can clear its entry for that
        // weapon.
        PacketDistributor.sendToPlayer(player, new StormBondPayload(
            java.util.Optional.ofNullable(bondId(player, Weapon.STORMBREAKER)),
            java.util.Optional.ofNullable(bondId(player, Weapon.MJOLNIR))));
    }

    // ---- upkeep ---------------------------------------------------------------------------

    /** Carried weapon: binds an unbonded one, destroys a stale one, otherwise refreshes its record. */
    public static void inventoryTick(ItemStack stack, ServerLevel level, Entity holder) {
        StormBond bond = bondOf(stack);
        if (bond == null) {
            // Bind silently to the player carrying it.
            if (holder instanceof ServerPlayer sp) bindIfNeeded(stack, sp, false);
            return;
        }

        MinecraftServer server = level.getServer();
        StormBondData data = StormBondData.get(server);
        // A stale copy is emptied rather than refreshed, so an old duplicate never overwrites the
        // live weapon's location.
        if (data.isStale(bond)) {
            stack.setCount(0);
            return;
        }
        // Refresh the location once a second.
        if (holder.tickCount % 20 == 0) {
            data.seen(bond, level.dimension(), holder.blockPosition(),
                StormBondData.Kind.PLAYER, holder.getUUID());
        }
    }

    /** Dropped weapon: a stale one is discarded, otherwise its record is refreshed. Returns true if discarded. */
    public static boolean entityTick(ItemStack stack, ItemEntity entity) {
        // The bond data lives on the server, so client-side item entities are skipped.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        StormBond bond = bondOf(stack);
        if (bond == null) return false;
        StormBondData data = StormBondData.get(level.getServer());
        if (data.isStale(bond)) {
            // Returns true so the caller can stop processing an entity that is already gone.
            entity.discard();
            return true;
        }
        if (entity.tickCount % 20 == 0) {
            data.seen(bond, level.dimension(), entity.blockPosition(),
                StormBondData.Kind.ENTITY, entity.getUUID());
        }
        return false;
    }

    // ---- containers -----------------------------------------------------------------------

    /**
     * Opening or closing a menu removes stale bonded weapons from it. On close, bonded weapons
     * left outside the player's own inventory have their location recorded.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) purge(event.getContainer(), player);
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        purge(event.getContainer(), player);
        StormBondData data = StormBondData.get(player.server);
        for (Slot slot : event.getContainer().slots) {
            StormBond bond = bondOf(slot.getItem());
            // Stacks in the player's own inventory are tracked by inventoryTick, so only stacks
            // left in other containers are recorded here.
            if (bond == null || slot.container == player.getInventory()) continue;
            // Containers that are not block entities have no position of their own, so the
            // player's position stands in for them.
            BlockPos where = slot.container instanceof net.minecraft.world.level.block.entity.BlockEntity be
                ? be.getBlockPos() : player.blockPosition();
            // The holder is null for containers, so recall searches blocks around the recorded
            // position instead.
            data.seen(bond, player.level().dimension(), where, StormBondData.Kind.CONTAINER, null);
        }
    }

    /** Empties every slot of the menu that holds a stale bonded weapon. */
    private static void purge(AbstractContainerMenu menu, ServerPlayer player) {
        StormBondData data = StormBondData.get(player.server);
        for (Slot slot : menu.slots) {
            StormBond bond = bondOf(slot.getItem());
            if (bond != null && data.isStale(bond)) slot.set(ItemStack.EMPTY);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears the static registry of thrown weapons so it holds no entities across a server
        // restart.
        ThrownStormbreaker.clearAll();
    }

    // ---- recall ---------------------------------------------------------------------------

    private record Found(ItemStack stack, ServerLevel level, Vec3 pos) {}

    /**
     * Recall the player's bonded {@code weapon} to their hand. False if the player has no bond
     * for it or is already carrying it; otherwise the weapon is sent back (a fresh one if it
     * cannot be found) and true is returned.
     */
    public static boolean recall(ServerPlayer player, Weapon weapon) {
        StormBondData data = StormBondData.get(player.server);
        StormBondData.Entry entry = data.get(weapon.key(player.getUUID()));
        if (entry == null) return false; // nothing bound
        // A weapon the player already carries is never recalled, which also keeps a stack from
        // being duplicated into the hand.
        if (carries(player, entry.id)) return false; // already carried

        // A weapon in flight in the same level is simply turned back to the player.
        ThrownStormbreaker flying = ThrownStormbreaker.find(entry.id);
        // Levels are compared by identity; only a projectile in the player's own level can simply
        // fly back.
        if (flying != null && flying.level() == player.level()) {
            flying.recall();
            return true;
        }
        // A weapon in flight in another level is taken out of the world and sent from there.
        Found f;
        if (flying != null) {
            // The projectile's stack is copied before discard so the returning weapon keeps its
            // components.
            f = new Found(flying.getItem().copy(), (ServerLevel) flying.level(), flying.position());
            flying.discard();
        } else {
            f = take(player, entry);
        }

        ItemStack stack = f != null ? f.stack() : new ItemStack(weapon.item());
        if (f == null) {
            // Nothing found: a new stack carries the existing bond id and generation.
            stack.set(ModComponents.BOND.get(), new StormBond(player.getUUID(),
                player.getGameProfile().getName(), entry.id, entry.generation, weapon == Weapon.MJOLNIR));
        }
        StormBond bond = bondOf(stack);
        // Every recall advances the generation, which makes any other copy that still carries the
        // older generation stale, so it is purged wherever it turns up. A fresh stack also goes
        // through this, so it is not itself stale.
        stack.set(ModComponents.BOND.get(), bond.withGeneration(data.nextGeneration(weapon.key(player.getUUID()))));
        stack.remove(ModComponents.CHARGED.get()); // the returning weapon arrives uncharged
        Vec3 from;
        if (f != null && f.level() == player.serverLevel()
                && f.pos().distanceTo(player.position()) <= NEAR) {
            from = f.pos(); // close by: fly back from where it lies
        } else {
            // Far away or not found: it comes down with thunder from above the player.
            float ang = player.getRandom().nextFloat() * (float) Math.PI * 2F;
            from = player.position().add(Mth.cos(ang) * 9.0D, 10.0D, Mth.sin(ang) * 9.0D);
            player.serverLevel().playSound(null, from.x, from.y, from.z,
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        ThrownStormbreaker.returning(player, stack, from);
        return true;
    }

    /** Find and remove the bonded stack: from the pocket relics, then where its record says it
     *  is, then among dropped items and containers around the player. Null if nothing is found. */
    private static Found take(ServerPlayer player, StormBondData.Entry entry) {
        UUID id = entry.id;

        // A pocketed weapon is pulled out beside the player.
        ItemStack capsuled = PocketRelics.takeBonded(player.server,
            entry.kind == StormBondData.Kind.PLAYER ? entry.holder : null, player.getUUID(),
            candidate -> isBond(candidate, id));
        if (!capsuled.isEmpty()) {
            Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot());
            // The offset (-look.z, look.x) lies at right angles to the facing direction, so the
            // weapon appears 3 blocks to the player's side at about eye height.
            Vec3 from = player.position().add(-look.z * 3.0D, 1.6D, look.x * 3.0D);
            player.serverLevel().sendParticles(ParticleTypes.REVERSE_PORTAL,
                from.x, from.y, from.z, 40, 0.3D, 0.3D, 0.3D, 0.05D);
            player.serverLevel().playSound(null, from.x, from.y, from.z,
                SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 0.6F, 1.6F);
            return new Found(capsuled, player.serverLevel(), from);
        }

        ServerLevel level = player.server.getLevel(entry.dimension);
        if (level != null) {
            switch (entry.kind) {
                case ENTITY -> {
                    Entity e = entry.holder == null ? null : level.getEntity(entry.holder);
                    if (e instanceof ItemEntity item && isBond(item.getItem(), id)) return lift(item);
                }
                case PLAYER -> {
                    ServerPlayer other = entry.holder == null ? null
                        : player.server.getPlayerList().getPlayer(entry.holder);
                    // The recalling player is skipped because carries already showed the weapon is
                    // not on them.
                    if (other != null && other != player) {
                        Inventory inv = other.getInventory();
                        for (int i = 0; i < inv.getContainerSize(); i++) {
                            if (isBond(inv.getItem(i), id)) {
                                // The stack is removed without an update and taken outright, so no
                                // copy stays behind in the other player's inventory.
                                ItemStack taken = inv.removeItemNoUpdate(i);
                                return new Found(taken, other.serverLevel(), other.getEyePosition());
                            }
                        }
                        ItemStack worn = AccessorySlot.get(other);
                        if (isBond(worn, id)) {
                            AccessorySlot.set(other, ItemStack.EMPTY);
                            return new Found(worn, other.serverLevel(), other.getEyePosition());
                        }
                    }
                }
                case CONTAINER -> {
                    // A radius of 8 blocks allows for the recorded position being the player's
                    // block rather than the container's.
                    Found f = searchContainers(level, entry.pos, 8, id);
                    if (f != null) return f;
                }
                default -> {}
            }
        }
        // Not where the record says: search around the player.
        for (ItemEntity item : player.serverLevel().getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(64.0D),
                dropped -> isBond(dropped.getItem(), id))) {
            // Only the first match is used; any later duplicates become stale once recall bumps
            // the generation.
            return lift(item);
        }
        return searchContainers(player.serverLevel(), player.blockPosition(), 12, id);
    }

    private static Found lift(ItemEntity item) {
        // The copy is made before discard, so the stack outlives the entity.
        ItemStack stack = item.getItem().copy();
        Found f = new Found(stack, (ServerLevel) item.level(), item.position().add(0, 0.6D, 0));
        item.discard();
        return f;
    }

    private static Found searchContainers(ServerLevel level, BlockPos centre, int radius, UUID id) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so the range also works across negative coordinates; for example,
        // centre x -3 with radius 8 covers chunks -1 to 0.
        for (int cx = (centre.getX() - radius) >> 4; cx <= (centre.getX() + radius) >> 4; cx++) {
            for (int cz = (centre.getZ() - radius) >> 4; cz <= (centre.getZ() + radius) >> 4; cz++) {
                // getChunk can load or generate chunks, so a larger radius means more chunk
                // loading.
                LevelChunk chunk = level.getChunk(cx, cz);
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    // The chunk range is square, so the distance check trims it to a sphere;
                    // closerThan is strict, so a container exactly at the radius is skipped.
                    if (!(be instanceof Container c) || !be.getBlockPos().closerThan(centre, radius)) continue;
                    for (int i = 0; i < c.getContainerSize(); i++) {
                        if (isBond(c.getItem(i), id)) {
                            ItemStack stack = c.removeItemNoUpdate(i);
                            // setChanged is needed because removeItemNoUpdate does not mark the
                            // block entity dirty, and without it the removal might not be saved.
                            c.setChanged();
                            return new Found(stack, level, Vec3.atCenterOf(be.getBlockPos()).add(0, 0.8D, 0));
                        }
                    }
                }
            }
        }
        return null;
    }
}
