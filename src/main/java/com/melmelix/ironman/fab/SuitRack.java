package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.pod.PodBond;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.deploy.RecallBandData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The suit rack of the assembly gantry. Each stored entry is a complete four-piece set whose
 * charge is written into the pieces; suits are stored from the player's body or inventory and
 * equipped again through {@link SuitUp}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SuitRack {

    /**
     * The capacity must stay at or below the 64 suits that RackOpen's decoder reads.
     */
    public static final int CAPACITY = 30;

    /** {@link #refusal} codes. */
    public static final int OK = 0;
    public static final int REFUSE_ARMOUR = 1;
    public static final int REFUSE_POD = 2;
    public static final int REFUSE_EXO = 3;

    /**
     * This is the squared-distance limit for packets: 8 blocks, compared as 64.
     */
    private static final double REACH = 8.0D;

    /** Client-side handler for {@link RackOpen}; a no-op until set. */
    public static Consumer<RackOpen> clientOpen = p -> {};

    private SuitRack() {
    }

    /** Stores the worn suit, or opens the rack screen when no suit is worn. */
    static void use(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        if (player.isSpectator() || SuitUp.inSuitUp(player)) {
            return;
        }
        SuitRuntime.WornSuit worn = SuitRuntime.worn(player).orElse(null);
        if (worn != null) {
            store(player, gantry);
            return;
        }
        // This hint applies only when the player wears PodBond armour and the gantry has neither
        // suits nor blueprints. Otherwise the screen opens even when empty.
        if (PodBond.armorOn(player) && gantry.suits().isEmpty() && gantry.blueprints().isEmpty()) {
            // Nothing stored and nothing to build: hint instead of opening an empty screen.
            FabGantry.say(player, "message.melmelix.fab.load_hint", ChatFormatting.GRAY);
            return;
        }
        open(player, gantry);
    }

    /** Why the player may not equip a rack suit right now, or {@link #OK}. */
    static int refusal(Player player) {
        // Wearing PodBond armour is allowed only when it is the full exo set. A partial set
        // refuses with REFUSE_ARMOUR before the pod check runs.
        if (PodBond.armorOn(player) && !ExoArmor.full(player)) {
            return REFUSE_ARMOUR;
        }
        // A bound pod refuses the equip even when the armour check passed.
        return PodBond.hasBoundPod(player) ? REFUSE_POD : OK;
    }

    /** {@link #refusal}, plus {@link #REFUSE_EXO} when the exo armour isn't available at this gantry. */
    static int rackRefusal(Player player, SuitAssemblyGantryBlockEntity gantry) {
        int why = refusal(player);
        // The exo availability check runs only when refusal() returned OK, so the earlier reason
        // wins.
        return why == OK ? (ExoArmor.available(player, gantry) ? OK : REFUSE_EXO) : why;
    }

    /** Checks {@link #refusal} and tells the player the reason when equipping is refused. */
    static boolean mayEquip(ServerPlayer player) {
        int why = refusal(player);
        if (why == REFUSE_ARMOUR) {
            FabGantry.say(player, "message.melmelix.fab.rack_armour", ChatFormatting.YELLOW);
        } else if (why == REFUSE_POD) {
            FabGantry.say(player, "message.melmelix.fab.rack_pod", ChatFormatting.YELLOW);
        }
        return why == OK;
    }

    /** Opens the rack screen with no suits and no blueprints. */
    static void openEmpty(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        if (player.isSpectator() || SuitUp.inSuitUp(player)) {
            return;
        }
        player.serverLevel().playSound(null, gantry.getBlockPos(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 0.4F, 1.9F);
        // An empty open always reports REFUSE_EXO. The client therefore shows equipping as
        // refused.
        PacketDistributor.sendToPlayer(player,
                new RackOpen(gantry.getBlockPos(), List.of(), REFUSE_EXO, List.of()));
    }

    private static void open(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        // ExoBay is settled before the snapshot so the copied entries reflect its current state.
        ExoBay.settle(gantry);
        List<List<ItemStack>> snapshot = new ArrayList<>();
        for (List<ItemStack> suit : gantry.suits()) {
            // Stacks are copied so that the packet never shares the rack's own ItemStacks.
            List<ItemStack> copy = new ArrayList<>(4);
            for (ItemStack stack : suit) {
                copy.add(stack.copy());
            }
            snapshot.add(copy);
        }
        player.serverLevel().playSound(null, gantry.getBlockPos(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 0.4F, 1.9F);
        PacketDistributor.sendToPlayer(player,
                new RackOpen(gantry.getBlockPos(), snapshot, rackRefusal(player, gantry),
                        BlueprintLibrary.entries(player, gantry)));
    }

    private static void store(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        if (!FabGantry.onDeck(player, gantry)) {
            FabGantry.say(player, "message.melmelix.fab.rack_deck", ChatFormatting.YELLOW);
            return;
        }
        if (gantry.suits().size() >= CAPACITY) {
            FabGantry.say(player, "message.melmelix.fab.rack_full", ChatFormatting.YELLOW, CAPACITY);
            return;
        }
        CustomSuitData data = CustomSuitItem.data(player.getItemBySlot(EquipmentSlot.CHEST));
        if (data == null) {
            return;
        }
        List<ItemStack> suit = new ArrayList<>(4);
        // Take the worn pieces off, then write the battery's charge fraction into the stored set.
        for (var slot : SuitRuntime.SLOTS) {
            suit.add(player.getItemBySlot(slot).copy());
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        // The battery fraction is taken while the suit is still counted as removed from the body.
        // The game time is recorded with it for SuitState.
        SuitState.setCharge(suit, AbilityBattery.fraction(player), player.serverLevel().getGameTime());
        gantry.suits().add(suit);
        gantry.suitsChanged();
        player.getInventory().setChanged();
        // A pod bond linked to this design that isn't at home is released.
        RecallBandData bond = PodBond.get(player);
        // The bond is released only when it is linked to this design and is not at home.
        if (bond.linkedTo(data.designId()) && !bond.home()) {
            PodBond.unbind(player);
        }

        // Play the storing sequence; if it didn't start, finish at once.
        FabBuild build = scene(player, data, gantry.suits().size() - 1, true);
        gantry.setBuild(build);
        SuitUp.start(player, gantry);
        // If the suit-up sequence did not start, the pieces have already been moved to the rack.
        // The build is cleared and the stored message is sent here rather than at the end of the
        // sequence.
        if (!SuitUp.inSuitUp(player)) {
            gantry.setBuild(null);
            FabGantry.say(player, "message.melmelix.fab.stored", ChatFormatting.AQUA, data.name());
        }
    }

    /**
     * Stores the complete set the held piece belongs to, gathered from the player's inventory.
     * A partial set is refused.
     */
    static void storeHeld(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
        CustomSuitData data = CustomSuitItem.data(held);
        if (data == null || player.isSpectator() || SuitUp.inSuitUp(player)) {
            return;
        }
        if (gantry.suits().size() >= CAPACITY) {
            FabGantry.say(player, "message.melmelix.fab.rack_full", ChatFormatting.YELLOW, CAPACITY);
            return;
        }
        // The first pass looks only at the held stack, the second at every other slot, so the
        // held piece is always used for its own kind.
        Inventory inv = player.getInventory();
        ArmourPiece[] order = ArmourPiece.values();
        int[] found = new int[order.length];
        Arrays.fill(found, -1);
        int heldSlot = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // This is an identity comparison, not an equality check. Only the very stack object
            // passed in counts as held, and an equal stack elsewhere does not.
            if (inv.getItem(i) == held) {
                heldSlot = i;
            }
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                // Pass 0 admits only the held slot and pass 1 admits every slot but it. The held
                // stack therefore claims its own kind before any other stack of the same design
                // can. When the held stack is not found in the inventory, heldSlot stays -1 and
                // pass 0 matches nothing.
                if ((pass == 0) != (i == heldSlot)) {
                    continue;
                }
                ItemStack s = inv.getItem(i);
                CustomSuitData d = CustomSuitItem.data(s);
                if (d == null || !d.designId().equals(data.designId())) {
                    continue;
                }
                int k = ((CustomSuitItem) s.getItem()).piece().ordinal();
                // found[k] < 0 keeps the first match per kind. The k < found.length test skips a
                // piece whose ordinal lies outside ArmourPiece.values().
                if (k < found.length && found[k] < 0) {
                    found[k] = i;
                }
            }
        }
        for (int f : found) {
            if (f < 0) {
                FabGantry.say(player, "message.melmelix.fab.rack_set", ChatFormatting.YELLOW);
                return;
            }
        }
        List<ItemStack> suit = new ArrayList<>(4);
        for (int f : found) {
            // Each entry takes exactly one item from its stack. A stacked piece leaves the rest in
            // the inventory.
            suit.add(inv.getItem(f).copyWithCount(1));
            inv.getItem(f).shrink(1);
        }
        // Re-stamp the set's own stored charge with the current time.
        SuitState.setCharge(suit, SuitState.charge(suit, -1L), player.serverLevel().getGameTime());
        gantry.suits().add(suit);
        gantry.suitsChanged();
        inv.setChanged();
        player.containerMenu.broadcastChanges();
        // Same bond rule as storing a worn suit.
        RecallBandData bond = PodBond.get(player);
        if (bond.linkedTo(data.designId()) && !bond.home()) {
            PodBond.unbind(player);
        }
        player.serverLevel().playSound(null, gantry.getBlockPos(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.BLOCKS, 0.8F, 0.8F);
        player.serverLevel().playSound(null, gantry.getBlockPos(), SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 0.5F, 1.2F);
        FabGantry.say(player, "message.melmelix.fab.stored", ChatFormatting.AQUA, data.name());
    }

    private static FabBuild scene(ServerPlayer player, CustomSuitData data, int slot, boolean reverse) {
        FabBuild build = new FabBuild();
        build.design = data.designId();
        build.player = player.getUUID();
        build.name = data.name();
        build.builtinMark = data.builtinMark();
        build.done = 255;
        build.rack = slot;
        build.reverse = reverse;
        return build;
    }

    /** Equips the rack entry at {@code index}; refused when that entry no longer holds
     *  {@code design}. */
    static void equip(ServerPlayer player, BlockPos pos, int index, UUID design) {
        ServerLevel level = player.serverLevel();
        // The packet comes from the client, so everything is checked again. This covers liveness,
        // the chunk being loaded, distance within REACH (8 blocks, so squared 64), a real gantry
        // at pos, not being mid suit-up, and not a mirage block.
        if (player.isSpectator() || !player.isAlive() || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getCenter()) > REACH * REACH
                || !(level.getBlockEntity(pos) instanceof SuitAssemblyGantryBlockEntity gantry)
                || SuitUp.inSuitUp(player) || Mirage.isMirageBlock(level, pos)) {
            return;
        }
        // Any active build blocks equipping. act() blocks only builds that are suiting up.
        if (gantry.build() != null) {
            FabGantry.say(player, "message.melmelix.fab.rack_busy", ChatFormatting.YELLOW);
            return;
        }
        List<ItemStack> suit = index >= 0 && index < gantry.suits().size()
                ? gantry.suits().get(index) : null;
        // Exo entries go to ExoBay before the design check. A null suit falls through, because it
        // is not an entry.
        if (ExoArmor.isEntry(suit)) {
            ExoBay.equip(player, gantry, index);
            return;
        }
        // The design is read from suit.get(1), so an entry needs at least 4 pieces. A mismatch
        // means the rack changed after the client's screen was sent.
        CustomSuitData data = suit != null && suit.size() >= 4
                ? CustomSuitItem.data(suit.get(1)) : null;
        if (data == null || !data.designId().equals(design)) {
            FabGantry.say(player, "message.melmelix.fab.rack_gone", ChatFormatting.RED);
            return;
        }
        if (!FabGantry.onDeck(player, gantry)) {
            FabGantry.say(player, "message.melmelix.fab.stand_on_deck", ChatFormatting.YELLOW);
            return;
        }
        if (!mayEquip(player)) {
            return;
        }
        if (!ExoArmor.available(player, gantry)) {
            FabGantry.say(player, "message.melmelix.exo.need_worn", ChatFormatting.YELLOW);
            return;
        }
        // Stow the worn exo armour into the gantry first.
        ExoArmor.stowWorn(player, gantry);
        // Play the equip sequence; drop the build if it didn't start.
        gantry.setBuild(scene(player, data, index, false));
        SuitUp.start(player, gantry);
        // If the sequence did not start, the build is dropped. The suit stays in the rack, because
        // only takeOut removes it.
        if (!SuitUp.inSuitUp(player)) {
            gantry.setBuild(null);
        }
    }

    /**
     * Finishes an equip: removes the suit from the rack, puts it on the player (anything already
     * in those slots goes to the inventory or is dropped) and restores the stored charge.
     */
    static boolean takeOut(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, FabBuild build) {
        List<List<ItemStack>> suits = gantry.suits();
        // The index and design are checked again, since the rack may have changed during the
        // sequence. On false nothing is moved.
        if (build.rack < 0 || build.rack >= suits.size()) {
            return false;
        }
        List<ItemStack> suit = suits.get(build.rack);
        CustomSuitData data = suit.size() < 4 ? null : CustomSuitItem.data(suit.get(1));
        if (data == null || !data.designId().equals(build.design)) {
            return false;
        }
        // The charge is taken before the entry is removed, while the pieces are still in the list.
        float charge = SuitState.takeCharge(suit, player.serverLevel().getGameTime());
        // rackRemoved is told about the index before the list shifts.
        gantry.rackRemoved(build.rack);
        suits.remove(build.rack);
        gantry.suitsChanged();
        for (int i = 0; i < 4; i++) {
            var slot = SuitRuntime.SLOTS[i];
            ItemStack old = player.getItemBySlot(slot);
            if (!old.isEmpty()) {
                player.setItemSlot(slot, ItemStack.EMPTY);
                // A worn piece that does not fit in the inventory is dropped at the player rather
                // than lost.
                if (!player.getInventory().add(old)) {
                    player.drop(old, false);
                }
            }
            // SLOTS[i] pairs with suit.get(i), so the stored order must match SuitRuntime.SLOTS.
            player.setItemSlot(slot, suit.get(i));
        }
        // Bring the battery to the stored fraction, ignoring differences of half a unit or less.
        float max = com.melmelix.ironman.suitfx.AbilityBattery.max(player);
        float have = com.melmelix.ironman.suitfx.AbilityBattery.level(player);
        // The fraction is scaled to the player's current maximum. For example, 0.5 × 200 gives
        // 100.
        float want = charge * max;
        // Differences of 0.5 or less are left alone, to avoid a drain or charge for rounding
        // noise.
        if (have > want + 0.5F) {
            com.melmelix.ironman.suitfx.AbilityBattery.drain(player, have - want);
        } else if (want > have + 0.5F) {
            com.melmelix.ironman.suitfx.AbilityBattery.charge(player, want - have);
        }
        return true;
    }

    /** Drops every stored suit above the gantry and empties the rack. */
    static void dropAll(Level level, BlockPos pos, SuitAssemblyGantryBlockEntity gantry) {
        for (List<ItemStack> suit : gantry.suits()) {
            // Settle the stored charge before the pieces drop.
            SuitState.takeCharge(suit, level.getGameTime());
            for (ItemStack stack : suit) {
                if (!stack.isEmpty()) {
                    // Empty stacks are skipped, and everything pops one block above the gantry.
                    Block.popResource(level, pos.above(), stack);
                }
            }
        }
        // The list is cleared only after every suit has been dropped.
        gantry.suits().clear();
        gantry.suitsChanged();
    }

    /** Highest-tier carried part that can replace {@code type} and fits the design. */
    public static ItemStack carriedPart(Player player, SuitParts.Type type, UUID design) {
        ItemStack best = ItemStack.EMPTY;
        int bestTier = -1;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            GantryParts.Part p = GantryParts.read(inv.getItem(i));
            // Only a tier strictly higher replaces the best one, so on ties the earliest slot
            // wins. If nothing fits, the method returns EMPTY.
            if (p != null && SuitParts.replaces(p.type(), type) && GantryParts.fits(p, design)
                    && p.tier() > bestTier) {
                best = inv.getItem(i);
                bestTier = p.tier();
            }
        }
        return best;
    }

    /** One rack-screen button press; {@code action} is one of the constants below. */
    public record RackAction(BlockPos pos, int action, int slot, int part) implements CustomPacketPayload {
        public static final int REPAIR = 1;
        public static final int SWAP = 2;
        public static final int BAY = 3;
        public static final int EXO = 4;
        public static final Type<RackAction> TYPE = new Type<>(MelmeLixMod.id("suit_rack_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RackAction> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.action);
                    buf.writeVarInt(p.slot); buf.writeVarInt(p.part); },
                buf -> new RackAction(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Handles a {@link RackAction} after re-checking the player, the gantry and the entry. */
    static void act(ServerPlayer player, RackAction a) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = a.pos();
        if (player.isSpectator() || !player.isAlive() || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getCenter()) > REACH * REACH
                || !(level.getBlockEntity(pos) instanceof SuitAssemblyGantryBlockEntity gantry)
                || SuitUp.inSuitUp(player) || Mirage.isMirageBlock(level, pos)) {
            return;
        }
        // Only a build that is suiting up blocks these actions, unlike equip().
        if (gantry.build() != null && gantry.build().suitingUp()) {
            FabGantry.say(player, "message.melmelix.fab.rack_busy", ChatFormatting.YELLOW);
            return;
        }
        if (a.action() == RackAction.EXO) {
            // The exo bay opens only when no custom suit is worn. Otherwise the action does
            // nothing and the screen is not refreshed.
            if (SuitRuntime.worn(player).isEmpty()) {
                ExoBay.use(player, gantry);
            }
            return;
        }
        List<ItemStack> suit = a.slot() >= 0 && a.slot() < gantry.suits().size()
                ? gantry.suits().get(a.slot()) : null;
        // Exo entries take no rack actions and only report that they were serviced.
        if (ExoArmor.isEntry(suit)) {
            FabGantry.say(player, "message.melmelix.exo.serviced", ChatFormatting.AQUA);
            return;
        }
        if (suit == null) {
            // The entry is gone: tell the player and resend the current rack.
            FabGantry.say(player, "message.melmelix.fab.rack_gone", ChatFormatting.RED);
            // The current rack is resent so that the client's stale indices are replaced.
            open(player, gantry);
            return;
        }
        if (a.action() == RackAction.REPAIR) {
            GantryRepairs.begin(player, gantry, a.slot(), a.part());
            return;
        } else if (a.action() == RackAction.SWAP) {
            List<SuitState.Ref> parts = SuitState.parts(suit);
            CustomSuitData data = suit.size() < 2 ? null : CustomSuitItem.data(suit.get(1));
            // An out-of-range part index gives a null kind, which leads to an EMPTY replacement
            // and the no-swap message.
            SuitParts.Type kind = a.part() >= 0 && a.part() < parts.size() ? parts.get(a.part()).kind() : null;
            ItemStack with = kind == null || data == null ? ItemStack.EMPTY
                    : carriedPart(player, kind, data.designId());
            // A null result from swap means the swap was refused. A non-null, non-empty result is
            // the removed part.
            ItemStack old = with.isEmpty() ? null : GantryApi.swap(gantry, a.slot(), a.part(), with, player);
            if (old == null) {
                FabGantry.say(player, "message.melmelix.gantry.part_no_swap", ChatFormatting.YELLOW);
            } else {
                // The removed part goes to the inventory, or is dropped when it's full.
                if (!old.isEmpty() && !player.getInventory().add(old)) {
                    player.drop(old, false);
                }
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
            }
        } else if (a.action() == RackAction.BAY) {
            // Toggle: choosing the current bay slot again clears it.
            gantry.setBay(gantry.bay() == a.slot() ? -1 : a.slot());
        }

        // Refresh the client's rack screen.
        PacketDistributor.sendToPlayer(player, new RackOpen(gantry.getBlockPos(), copies(gantry),
                rackRefusal(player, gantry), BlueprintLibrary.entries(player, gantry)));
    }

    /** Copies of the stored suits, so the client packet never shares the rack's stacks. */
    private static List<List<ItemStack>> copies(SuitAssemblyGantryBlockEntity gantry) {
        List<List<ItemStack>> snapshot = new ArrayList<>();
        for (List<ItemStack> suit : gantry.suits()) {
            List<ItemStack> copy = new ArrayList<>(4);
            for (ItemStack stack : suit) {
                copy.add(stack.copy());
            }
            snapshot.add(copy);
        }
        return snapshot;
    }

    // ---- network -------------------------------------------------------------------------------

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar name is the network version string for these payloads. Both sides must
        // agree on it.
        PayloadRegistrar registrar = event.registrar("suitrack2");
        registrar.playToClient(RackOpen.TYPE, RackOpen.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientOpen.accept(payload)));
        registrar.playToServer(RackAction.TYPE, RackAction.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The player is checked to be a ServerPlayer before act() runs.
                    if (context.player() instanceof ServerPlayer player) {
                        act(player, payload);
                    }
                }));
        registrar.playToServer(RackEquip.TYPE, RackEquip.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        equip(player, payload.pos(), payload.index(), payload.design());
                    }
                }));
    }

    /** Client -> server: equip the rack entry at {@code index}, expected to hold {@code design}. */
    public record RackEquip(BlockPos pos, int index, UUID design) implements CustomPacketPayload {
        public static final Type<RackEquip> TYPE = new Type<>(MelmeLixMod.id("suit_rack_equip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RackEquip> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.index); buf.writeUUID(p.design); },
                buf -> new RackEquip(buf.readBlockPos(), buf.readVarInt(), buf.readUUID()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server -> client: the rack's contents, the {@code refuse} code for equipping, and the
     * blueprint entries.
     */
    public record RackOpen(BlockPos pos, List<List<ItemStack>> suits, int refuse,
                           List<BlueprintLibrary.Entry> blueprints) implements CustomPacketPayload {
        public static final Type<RackOpen> TYPE = new Type<>(MelmeLixMod.id("suit_rack_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RackOpen> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.suits.size());
                    for (List<ItemStack> suit : p.suits) {
                        buf.writeVarInt(suit.size());
                        for (ItemStack stack : suit) {
                            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                        }
                    }
                    buf.writeVarInt(p.refuse);
                    BlueprintLibrary.writeEntries(buf, p.blueprints);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    // Counts read from the wire are capped (64 suits, 8 stacks each). A sender can
                    // send more than that, and any excess bytes are then read as the next fields,
                    // so the cap only bounds allocation. CAPACITY stays below 64 so that a full
                    // rack is never cut off.
                    int n = Math.min(buf.readVarInt(), 64);
                    List<List<ItemStack>> suits = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Cap the counts read from the wire.
                        int k = Math.min(buf.readVarInt(), 8);
                        List<ItemStack> suit = new ArrayList<>(k);
                        for (int j = 0; j < k; j++) {
                            suit.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                        }
                        suits.add(suit);
                    }
                    int refuse = buf.readVarInt();
                    return new RackOpen(pos, suits, refuse, BlueprintLibrary.readEntries(buf));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
