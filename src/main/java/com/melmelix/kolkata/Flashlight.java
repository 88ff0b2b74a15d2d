package com.melmelix.kolkata;

import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.pointbreak.jotun.Jotunheim;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side of the flashlight: charge and toggling, the low-battery stutter, light blocks stamped
 * along the view, the lit model on the item's CustomModelData, and keeping the flashlight in the
 * offhand while the facility stage is running. Where {@link HuntDark} is dark the light won't come
 * on, and one that is on gets switched off.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Flashlight {
    private Flashlight() {
    }

    /** Synced state bits sent to the client. */
    public static final int F_ON = 1, F_FLICKER = 2, F_DEAD = 4, F_SHOWN = 8, F_BLOCKED = 16, F_HELD = 32;
    /** Ticks of use per full charge. */
    public static final int BATTERY = 3000;
    /** Below this charge it stutters now and then. */
    public static final float LOW = 0.18F;
    /** Charge added by one recharge. */
    public static final float CELL = 0.6F;

    static final double REACH = 22;
    /** Block-light levels: the forward stamp outlights the side spill. */
    static final int NEAR_LIGHT = 14, FAR_LIGHT = 10, SPILL_LIGHT = 7;

    private static final class St {
        boolean on;
        float charge = 1F;
        int darkUntil; // end of a stutter burst, in clock ticks
        final List<BlockPos> lights = new ArrayList<>();
        int sentFlags = -1;
        float sentCharge = -1F;
        boolean tellBlocked;
    }

    private static final Map<UUID, St> STATES = new HashMap<>();
    private static int clock;

    private static St stateOf(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new St());
    }

    /** In Kolkata's facility and not inside Jotunheim or the NYC city. */
    static boolean here(ServerPlayer player) {
        return Kolkata.isLevel(player.level())
                && Kolkata.facility(player.getX())
                && !Jotunheim.here(player)
                && !NycCity.here(player);
    }

    /** The facility stage is running for this player and the hunt isn't past yet: the flashlight stays in the offhand. */
    static boolean locked(ServerPlayer player) {
        return here(player) && KolkataTrip.member(player) && KolkataTrip.inFacilityStage()
                && !player.isCreative() && !player.isSpectator()
                && !pastHunt(player);
    }

    /** The chapter progress flag that lifts the lock. */
    static boolean pastHunt(ServerPlayer player) {
        return ChapterProgress.has(player, 549755813888L);
    }

    // ---- the forced offhand -----------------------------------------------------------------

    /** Client-safe check: in Kolkata's level, survival, with the flashlight in the offhand. */
    public static boolean lockedSide(Player player) {
        return player != null && Kolkata.isLevel(player.level()) && !player.isCreative() && !player.isSpectator()
                && TrailGearItem.is(player.getOffhandItem(), 0);
    }

    // every menu click that could move the flashlight out of the offhand, denied while the offhand is locked
    public static boolean blocksClick(AbstractContainerMenu menu, int slotId, int button, ClickType type,
                                      Player player) {
        if (!lockedSide(player)) return false;
        if (TrailGearItem.is(menu.getCarried(), 0)) return true; // the flashlight is on the cursor
        if (type == ClickType.SWAP && button == 40) return true; // offhand swap key
        // Negative ids, such as clicks outside the window, fall through here. In that case only
        // the cursor check above applies.
        if (slotId < 0 || slotId >= menu.slots.size()) return false;
        Slot slot = menu.slots.get(slotId);
        // This matches the player's own offhand slot through any menu, by the container index 40,
        // whatever the menu's slot numbering.
        return slot.container instanceof Inventory && slot.getContainerSlot() == 40;
    }

    @SubscribeEvent
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof Player player && lockedSide(player)) event.setCanceled(true);
    }

    /** Last attack-click toggle per player, to ignore repeats within a few ticks. */
    private static final Map<UUID, Integer> LAST_CLICK = new HashMap<>();

    static void attackToggle(ServerPlayer player) {
        if (!TrailGearItem.is(player.getOffhandItem(), 0) || !here(player)) return;
        Integer last = LAST_CLICK.get(player.getUUID());
        // a click less than 4 ticks after the last one is ignored
        if (last != null && clock - last < 4 && clock >= last) return;
        LAST_CLICK.put(player.getUUID(), clock);
        toggle(player);
    }

    // what was in the offhand before the flashlight was moved there, handed back once the lock lifts
    private static final Map<UUID, ItemStack> ASIDE = new HashMap<>();

    private static void enforce(ServerPlayer player) {
        UUID id = player.getUUID();
        if (locked(player)) {
            ItemStack off = player.getOffhandItem();
            if (TrailGearItem.is(off, 0)) {
                // The empty marker records that the lock has taken hold. Without it, a flashlight
                // moved there later would keep this offhand item as the one to hand back.
                ASIDE.putIfAbsent(id, ItemStack.EMPTY); // already in the offhand, nothing to hand back
                return;
            }
            ItemStack light = ItemStack.EMPTY;
            ItemStack carried = player.containerMenu.getCarried();
            if (TrailGearItem.is(carried, 0)) {
                light = carried;
                player.containerMenu.setCarried(ItemStack.EMPTY);
            } else {
                Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    if (i != 40 && TrailGearItem.is(inv.getItem(i), 0)) {
                        light = inv.removeItemNoUpdate(i);
                        break;
                    }
                }
            }
            if (light.isEmpty()) return;
            // Only the first offhand item seen is kept to hand back. Anything placed in the
            // offhand after that is pocketed instead, so it is never overwritten or lost.
            if (!ASIDE.containsKey(id)) ASIDE.put(id, off.copy()); // keep the first offhand item to hand back
            else if (!off.isEmpty()) { // something else was put in the offhand since: pocket it
                ItemStack spare = off.copy();
                // If the inventory is full the item is dropped at the player, never deleted.
                if (!player.getInventory().add(spare)) player.drop(spare, false);
            }
            player.setItemSlot(EquipmentSlot.OFFHAND, light);
            player.inventoryMenu.broadcastChanges();
            return;
        }
        // past the hunt in the facility: the flashlight gear is taken away
        boolean take = Kolkata.facility(player.getX()) && KolkataTrip.member(player) && pastHunt(player);
        if (take) {
            boolean any = false;
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (TrailGearItem.is(stack, 0) || TrailGearItem.is(stack, 1)) {
                    inv.setItem(i, ItemStack.EMPTY);
                    any = true;
                }
            }
            ItemStack carried = player.containerMenu.getCarried();
            if (TrailGearItem.is(carried, 0) || TrailGearItem.is(carried, 1)) {
                player.containerMenu.setCarried(ItemStack.EMPTY);
                any = true;
            }
            if (any) {
                St s = STATES.get(id);
                // Switching off and clearing lights before the flag sync means no light block
                // outlives the taken item.
                if (s != null) { s.on = false; clear(player.serverLevel(), s); }
                player.inventoryMenu.broadcastChanges();
                player.displayClientMessage(Component.translatable("message.melmelix.og.flash.taken")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
        // the lock is off: hand back whatever was set aside
        ItemStack aside = ASIDE.remove(id);
        if (aside == null || aside.isEmpty()) return;
        if (player.getOffhandItem().isEmpty()) player.setItemSlot(EquipmentSlot.OFFHAND, aside);
        else if (!player.getInventory().add(aside)) player.drop(aside, false);
        player.inventoryMenu.broadcastChanges();
    }

    // ---- toggle, recharge -------------------------------------------------------------------

    static void toggle(ServerPlayer player) {
        St st = stateOf(player);
        if (!here(player)) {
            player.displayClientMessage(Component.translatable("message.melmelix.og.flash.not_here")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // can't be switched on in the hunt's dark; a lit one is switched off in tick()
        if (HuntDark.darkAt(player)) {
            player.displayClientMessage(Component.translatable("message.melmelix.og.flash.blocked")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // the click plays either way, also on a dead battery
        click(player, st.on ? 0.8F : 1.1F);
        // A dead battery is forced off even if the state says on, and it can only come back
        // through recharge or fresh.
        if (st.charge <= 0F) {
            st.on = false;
            player.displayClientMessage(Component.translatable("message.melmelix.og.flash.dead")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        st.on = !st.on;
        if (!st.on) clear(player.serverLevel(), st);
        send(player, st, true);
    }

    /** Adds one cell of charge. Returns false when the battery is already full. */
    static boolean recharge(ServerPlayer player) {
        St st = stateOf(player);
        // 0.98 counts as full, so a cell is never spent to top up a sliver.
        if (st.charge >= 0.98F) {
            player.displayClientMessage(Component.translatable("message.melmelix.og.flash.full")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // The charge is capped at 1. Worked example: 0.5 + 0.6 gives 1.0, not 1.1.
        st.charge = Math.min(1F, st.charge + CELL);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                KolkataRegistry.BATTERY_IN.get(), SoundSource.PLAYERS, 0.8F, 1F);
        player.displayClientMessage(Component.translatable("message.melmelix.og.flash.cell",
                        Math.round(st.charge * 100))
                .withStyle(ChatFormatting.YELLOW), true);
        send(player, st, true);
        return true;
    }

    /** Full charge, switched off. */
    static void fresh(ServerPlayer player) {
        St st = stateOf(player);
        st.charge = 1F;
        st.on = false;
        send(player, st, true);
    }

    /** Makes every flashlight stutter for at least the given number of ticks. */
    static void stutterAll(int ticks) {
        // Max is used so that a shorter call never cuts short a longer stutter already running.
        for (St st : STATES.values()) st.darkUntil = Math.max(st.darkUntil, clock + ticks);
    }

    private static void click(ServerPlayer player, float pitch) {
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                KolkataRegistry.FLASH_CLICK.get(), SoundSource.PLAYERS, 0.6F, pitch);
    }

    // ---- the beam ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        MinecraftServer server = event.getServer();
        ServerLevel shore = server.getLevel(Kolkata.KEY);
        // With no states and no players in the level there is nothing to enforce or clean up. The
        // clock still advances above so the stutter and click timing keep running.
        if (shore == null || STATES.isEmpty() && shore.players().isEmpty()) return;
        for (ServerPlayer player : shore.players()) {
            enforce(player);
            boolean carries = here(player) && TrailGearItem.carries(player, 0);
            // A player who no longer carries the flashlight keeps ticking only if a state already
            // exists, so that the lit state and lights can wind down. No new state is created for
            // them.
            St st = carries ? stateOf(player) : STATES.get(player.getUUID());
            if (st == null) continue;
            tick(player, shore, st, carries);
        }
        // players gone from the level: drop their state, remove their lights, switch their items off
        STATES.entrySet().removeIf(e -> {
            ServerPlayer there = server.getPlayerList().getPlayer(e.getKey());
            if (there == null || !Kolkata.isLevel(there.level())) {
                ASIDE.remove(e.getKey());
                // The lights are cleared in this level even when the player is gone, because the
                // stamped positions always belong to it.
                clear(shore, e.getValue());
                if (there != null) {
                    // Sending flags 0 hides the flashlight HUD on the client. The charge is still
                    // sent so the client keeps the last value.
                    TrailNetwork.gear(there, 0, e.getValue().charge);
                    mirror(there, false);
                    for (ItemStack stack : there.getInventory().items)
                        if (TrailGearItem.is(stack, 0)) mark(stack, false);
                }
                return true;
            }
            return false;
        });
    }

    private static void tick(ServerPlayer player, ServerLevel shore, St st, boolean carries) {
        // the hunt's dark switches it off
        boolean smothered = carries && HuntDark.darkAt(player);
        if (smothered && st.on) {
            st.on = false;
            click(player, 0.8F);
            if (!st.tellBlocked) {
                st.tellBlocked = true;
                player.displayClientMessage(Component.translatable("message.melmelix.og.flash.blocked")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
        boolean held = TrailGearItem.holding(player, 0);
        // The beam is lit only while carried, switched on and held, and not during a stutter. The
        // charge still drains through a stutter, because the drain check leaves out darkUntil.
        boolean lit = carries && st.on && held && !player.isSpectator()
                && clock >= st.darkUntil;
        if (st.on && held && carries) {
            // drains only while on and held
            st.charge = Math.max(0F, st.charge - 1F / BATTERY);
            if (st.charge <= 0F) {
                st.on = false;
                lit = false;
                player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                        KolkataRegistry.FLASH_DIE.get(), SoundSource.PLAYERS, 0.7F, 1F);
                player.displayClientMessage(Component.translatable("message.melmelix.og.flash.died")
                        .withStyle(ChatFormatting.GOLD), true);
            } else if (st.charge < LOW && shore.getRandom().nextInt(60) == 0) {
                st.darkUntil = clock + 3 + shore.getRandom().nextInt(7); // the low-battery stutter
            }
        }
        mirror(player, lit);
        if (!lit) {
            if (!st.lights.isEmpty()) clear(shore, st);
        } else if (clock % 2 == 0) {
            aim(player, shore, st);
        }
        // A player who has put the flashlight away gets one forced update to flags 0. After that
        // sentFlags is 0 and this stops.
        if (clock % 10 == 0 || (!carries && st.sentFlags != 0)) send(player, st, false);
    }

    // ---- the lit model ----------------------------------------------------------------------

    private static void mirror(ServerPlayer player, boolean lit) {
        ItemStack main = player.getMainHandItem(), off = player.getOffhandItem();
        boolean first = true;
        // The offhand comes first, so when both hands hold a flashlight only the offhand one shows
        // lit.
        for (ItemStack s : new ItemStack[] {off, main}) {
            if (TrailGearItem.is(s, 0)) {
                mark(s, lit && first);
                first = false; // only one hand shows the lit model, the offhand first
            }
        }
        // every 20 ticks, spares in the main inventory are switched back to the unlit model
        if (clock % 20 == 0) {
            // Skipping the main-hand stack keeps the model just set on it by the loop above.
            for (ItemStack s : player.getInventory().items)
                if (s != main && TrailGearItem.is(s, 0)) mark(s, false);
        }
    }

    private static void mark(ItemStack stack, boolean lit) {
        var cur = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        boolean is = cur != null && cur.value() == LIT_MODEL;
        if (lit && !is) stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(LIT_MODEL));
        else if (!lit && is) stack.remove(DataComponents.CUSTOM_MODEL_DATA);
    }

    /** CustomModelData value of the lit model. */
    public static final int LIT_MODEL = 1;

    /** True when this stack is currently wearing the powered-on model. */
    public static boolean lit(ItemStack stack) {
        var cur = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return TrailGearItem.is(stack, 0) && cur != null && cur.value() == LIT_MODEL;
    }

    // ---- client sync + the light stamp ------------------------------------------------------

    private static int flags(ServerPlayer player, St st) {
        if (!here(player) || !TrailGearItem.carries(player, 0)) return 0;
        int f = F_SHOWN;
        if (st.on) f |= F_ON;
        if (clock < st.darkUntil && st.on) f |= F_FLICKER;
        if (st.charge <= 0F) f |= F_DEAD;
        if (HuntDark.darkAt(player)) f |= F_BLOCKED;
        if (TrailGearItem.holding(player, 0)) f |= F_HELD;
        return f;
    }

    private static void send(ServerPlayer player, St st, boolean force) {
        int f = flags(player, st);
        // Unforced sends are skipped unless the flags change or the charge moves by at least 1%,
        // which is 30 ticks of drain.
        if (!force && f == st.sentFlags && Math.abs(st.charge - st.sentCharge) < 0.01F) return;
        st.sentFlags = f;
        st.sentCharge = st.charge;
        TrailNetwork.gear(player, f, st.charge);
    }

    /** The stamp: a light block where the beam lands within {@link #REACH}, dimmer with distance,
     *  plus a weaker spill near the player when the target is far enough. */
    private static void aim(ServerPlayer player, ServerLevel shore, St st) {
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getViewVector(1F);
        Vec3 end = eye.add(dir.scale(REACH));
        BlockHitResult hit = shore.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The point is pulled 0.6 back toward the eye so the stamp lands in the air in front of
        // the surface it hit, not inside the block.
        Vec3 where = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation().subtract(dir.scale(0.6));
        double dist = where.distanceTo(eye);
        // Worked example: a hit at the full reach gives 14 - 4 = 10 (FAR_LIGHT), one at 11 blocks
        // gives 14 - 2 = 12, and a point at the eye gives 14.
        int far = (int) Math.round(NEAR_LIGHT - 4.0 * Math.min(1.0, dist / REACH));

        List<BlockPos> want = new ArrayList<>(2);
        List<Integer> levels = new ArrayList<>(2);
        BlockPos core = air(shore, BlockPos.containing(where), dir);
        if (core != null) { want.add(core); levels.add(far); }
        if (dist > 5) {
            BlockPos side = air(shore, BlockPos.containing(eye.add(dir.scale(2.5))), dir);
            if (side != null && !side.equals(core)) { want.add(side); levels.add(SPILL_LIGHT); }
        }
        // keep what still matches, drop the rest
        for (int i = st.lights.size() - 1; i >= 0; i--) {
            BlockPos p = st.lights.get(i);
            int j = want.indexOf(p);
            if (j < 0) { unset(shore, p); st.lights.remove(i); }
        }
        for (int i = 0; i < want.size(); i++) {
            BlockPos p = want.get(i);
            BlockState at = shore.getBlockState(p);
            BlockState want_ = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, levels.get(i));
            if (at.is(Blocks.LIGHT)) {
                // The level is only rewritten when it differs, so a steady beam sends no block
                // updates.
                if (at.getValue(LightBlock.LEVEL).intValue() != levels.get(i).intValue())
                    shore.setBlock(p, want_, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                if (!st.lights.contains(p)) st.lights.add(p);
            } else if (at.isAir()) {
                shore.setBlock(p, want_, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                st.lights.add(p);
            }
        }
    }

    /** The first air or light cell, stepping back along the ray up to three cells; null if none
     *  is found or a cell isn't loaded. */
    private static BlockPos air(ServerLevel shore, BlockPos origin, Vec3 dir) {
        BlockPos at = origin;
        for (int i = 0; i < 3; i++) {
            // An unloaded cell gives up at once instead of reading or loading the chunk.
            if (!shore.isLoaded(at)) return null;
            BlockState s = shore.getBlockState(at);
            if (s.isAir() || s.is(Blocks.LIGHT)) return at;
            // This steps from the cell centre one unit against the view direction. On a diagonal
            // ray that can move more than one axis at once.
            at = BlockPos.containing(at.getX() + 0.5 - dir.x, at.getY() + 0.5 - dir.y,
                    at.getZ() + 0.5 - dir.z); // one block back along the ray
        }
        return null;
    }

    private static void unset(ServerLevel shore, BlockPos p) {
        if (shore.isLoaded(p) && shore.getBlockState(p).is(Blocks.LIGHT))
            shore.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    private static void clear(ServerLevel shore, St st) {
        // If the level is null the list is only emptied, and any stamped blocks are left in the
        // world.
        for (BlockPos p : st.lights) if (shore != null) unset(shore, p);
        st.lights.clear();
    }

    /** Removes every stamped light and forgets all flashlight states. */
    static void clearAll(ServerLevel shore) {
        for (St st : STATES.values()) clear(shore, st);
        // States are dropped after their lights are cleared, so no tracked position is lost first.
        STATES.clear();
    }

    /** Removes all light and decal blocks in the facility's area. */
    static void sweep(ServerLevel shore) {
        int bx = 96 * 64;
        int y0 = 35, y1 = 72;
        var at = new BlockPos.MutableBlockPos();
        int n = 0;
        // The scan covers x from 6141 to 6278, z from -38 to 38 and y from 35 to 72. That is about
        // 400k block reads, so it is meant for rare use, not for every tick.
        for (int x = bx - 3; x <= bx + 131 + 3; x++) for (int z = -38; z <= 38; z++) {
            // The chunk is fetched once per 16 z steps and at the first row, so the chunks along
            // the column are loaded before the block reads.
            if ((z & 15) == 0 || z == -38) shore.getChunk(x >> 4, z >> 4);
            for (int y = y0; y <= y1; y++) {
                at.set(x, y, z);
                BlockState s = shore.getBlockState(at);
                if (s.is(Blocks.LIGHT) || s.is(KolkataRegistry.DECAL.get())) {
                    shore.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    n++;
                }
            }
        }
        if (n > 0) KolkataTrip.LOG.info("Infinity Bound: took up {} stray lights and decals in Kolkata's facility", n);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // put the set-aside item back in the offhand rather than lose it
        ItemStack aside = ASIDE.remove(event.getEntity().getUUID());
        LAST_CLICK.remove(event.getEntity().getUUID());
        if (aside != null && !aside.isEmpty() && event.getEntity() instanceof ServerPlayer sp) {
            // The current offhand item, normally the flashlight, is moved into the inventory so
            // the saved player logs out with their own offhand item back.
            ItemStack off = sp.getOffhandItem(); // the flashlight goes into the inventory
            sp.setItemSlot(EquipmentSlot.OFFHAND, aside);
            if (!off.isEmpty() && !sp.getInventory().add(off)) sp.drop(off, false);
        }
        St st = STATES.remove(event.getEntity().getUUID());
        // The lights are removed in the level the player logs out from. If that is not a server
        // level, the state is dropped without clearing.
        if (st != null && event.getEntity().level() instanceof ServerLevel shore) clear(shore, st);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ASIDE.clear();
        LAST_CLICK.clear();
        clearAll(event.getServer().getLevel(Kolkata.KEY));
    }

}
