package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.bench.part.PartCosts;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.workshop.WorkbenchUnlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The suit library: every design a gantry remembers, which can also be folded
 * into a blueprint kit and taught to another gantry.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class BlueprintLibrary {

    /** How many blueprints a gantry will remember. Pooled across everyone. */
    public static final int CAPACITY = 64;

    /**
     * States sent to the client for each library row: OK is usable, GONE means the design no
     * longer exists, CANT means it exists but this player can't use it or it needs an update.
     */
    public static final int OK = 0, GONE = 1, CANT = 2;

    private static final String KIT_KEY = "melmelix_blueprints";

    /**
     * Reach is compared squared against distanceToSqr, so 8.0 blocks becomes 64.0.
     */
    private static final double REACH = 8.0;

    private BlueprintLibrary() {}

    // --------------------------------------------------------------- recording

    /** Adds a sheet, or moves an already remembered design to the newest end.
     *  The oldest sheets fall off past {@link #CAPACITY}. */
    static void record(SuitAssemblyGantryBlockEntity gantry, BlueprintData sheet) {
        List<BlueprintData> lib = gantry.blueprints();
        // Removing any earlier copy first keeps design ids unique and moves a repeat to the newest
        // end.
        lib.removeIf(b -> b.designId().equals(sheet.designId()));
        lib.add(sheet);
        while (lib.size() > CAPACITY) lib.remove(0);
        gantry.suitsChanged();
    }

    /** Records unless the library is full and this design is new. */
    static boolean store(SuitAssemblyGantryBlockEntity gantry, BlueprintData sheet) {
        // A design already on file only moves to the newest end and never grows the list, so it is
        // accepted even when the library is full.
        if (find(gantry, sheet.designId()) == null
                && gantry.blueprints().size() >= CAPACITY) return false;
        record(gantry, sheet);
        return true;
    }

    // ------------------------------------------------------------------- reads

    /**
     * Everything on file, newest first, each tagged OK / GONE / CANT against
     * what {@code player} can use, plus the parts bill for a design that still
     * exists.
     */
    static List<Entry> entries(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        List<Entry> out = new ArrayList<>();
        List<BlueprintData> lib = gantry.blueprints();
        // The list is stored oldest first and shown newest first.
        for (int i = lib.size() - 1; i >= 0; i--) {          // stored oldest-first, show newest-first
            BlueprintData b = lib.get(i);
            SuitDesignData d = SuitDesigns.find(player.server, b.designId());
            // A design that exists but needs an update shows as CANT even when the player may
            // otherwise use it.
            int state = d == null ? GONE : (SuitDesigns.usable(player, d) && !d.needsUpdate() ? OK : CANT);
            // Show the live design's name and mark where the design still exists.
            BlueprintData shown = d == null ? b
                    : new BlueprintData(b.designId(), b.owner(), d.name(), d.builtinMark());
            // GONE rows carry an empty bill because there is no live design to price.
            out.add(new Entry(shown, state, d == null ? List.of() : partsBill(d)));
        }
        return out;
    }

    /** The gantry {@code player} is using, or {@code null} if it is out of
     *  reach, not loaded, not a gantry, or a mirage. */
    private static SuitAssemblyGantryBlockEntity gantryAt(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Every packet-driven action goes through here, so spectators, dead players, unloaded
        // chunks, positions beyond REACH and mirage blocks are all turned away before the block
        // entity is touched.
        if (player.isSpectator() || !player.isAlive() || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getCenter()) > REACH * REACH
                || Mirage.isMirageBlock(level, pos)) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof SuitAssemblyGantryBlockEntity g ? g : null;
    }

    private static BlueprintData find(SuitAssemblyGantryBlockEntity gantry, UUID design) {
        for (BlueprintData b : gantry.blueprints()) if (b.designId().equals(design)) return b;
        return null;
    }

    // ---------------------------------------------------------------- gantry

    /**
     * Loads a remembered design into the gantry, if the player has it
     * unlocked. Does nothing while the player is suiting up.
     */
    static void load(ServerPlayer player, BlockPos pos, UUID design) {
        SuitAssemblyGantryBlockEntity gantry = gantryAt(player, pos);
        if (gantry == null) return;
        // Loading is refused while the player is suiting up, even if the design is on file.
        if (SuitUp.inSuitUp(player)) return;
        BlueprintData b = find(gantry, design);
        if (b == null) {
            FabGantry.say(player, "message.melmelix.fab.design_gone", ChatFormatting.RED);
            return;
        }
        // The gantry visit is counted before the unlock check.
        WorkbenchUnlocks.gantryVisit(player, gantry);
        if (!WorkbenchUnlocks.hasDesign(player, b.designId())) {
            FabGantry.say(player, "message.melmelix.r269.fab.not_unlocked",
                    ChatFormatting.YELLOW, b.name());
            return;
        }
        // The empty stack means no kit or item comes with this load.
        FabGantry.loadDesign(player, gantry, b, ItemStack.EMPTY);
    }

    /** Drops a design from the library; anyone who can reach the gantry may. */
    static void forget(ServerPlayer player, BlockPos pos, UUID design) {
        SuitAssemblyGantryBlockEntity gantry = gantryAt(player, pos);
        if (gantry == null) return;
        // The change and the sound happen only when something was actually removed; an unknown id
        // does nothing.
        if (gantry.blueprints().removeIf(b -> b.designId().equals(design))) {
            gantry.suitsChanged();
            player.serverLevel().playSound(null, pos, SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.BLOCKS, 0.6f, 0.7f);
        }
    }

    // ----------------------------------------------------------- persistence

    public static ListTag save(List<BlueprintData> lib) {
        ListTag list = new ListTag();
        // An entry that fails to encode is skipped rather than aborting the whole save.
        for (BlueprintData b : lib) BlueprintData.CODEC.encodeStart(NbtOps.INSTANCE, b)
                .result().ifPresent(list::add);
        return list;
    }

    public static void load(ListTag list, List<BlueprintData> into) {
        into.clear();
        // Entries that fail to parse are dropped, and a repeated id keeps only its last
        // occurrence, moved to the newest end.
        for (Tag t : list) BlueprintData.CODEC.parse(NbtOps.INSTANCE, t).result()
                .ifPresent(b -> {                           // a repeated id keeps the last entry
                    into.removeIf(o -> o.designId().equals(b.designId()));
                    into.add(b);
                });
        while (into.size() > CAPACITY) into.remove(0);      // keep within capacity
    }

    // ------------------------------------------------------------------- kits

    /** Writes the library into the kit's custom data; an empty library leaves
     *  the kit untouched. */
    public static void toKit(ItemStack kit, List<BlueprintData> lib) {
        // An empty library leaves the kit as it was, so its old contents survive.
        if (lib.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        tag.put(KIT_KEY, save(lib));
        // This replaces the kit's whole custom data tag, not just the library key.
        kit.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Replaces the gantry's library with the one the kit carries, if any. */
    public static void fromKit(ItemStack kit, SuitAssemblyGantryBlockEntity gantry) {
        CustomData cd = kit.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return;
        CompoundTag tag = cd.copyTag();
        if (!tag.contains(KIT_KEY, Tag.TAG_LIST)) return;
        // The gantry's current library is cleared and replaced completely; nothing is merged.
        load(tag.getList(KIT_KEY, Tag.TAG_COMPOUND), gantry.blueprints());
        gantry.suitsChanged();
    }

    /** How many blueprints a kit remembers. */
    public static int kitCount(ItemStack kit) {
        CustomData cd = kit.get(DataComponents.CUSTOM_DATA);
        // A missing key yields an empty list, so the count is 0.
        return cd == null ? 0 : cd.copyTag().getList(KIT_KEY, Tag.TAG_COMPOUND).size();
    }

    // ------------------------------------------------------------------- bill

    /**
     * The parts bill for a whole design: every slot's part costs, summed per
     * item, skipping zero counts.
     */
    public static List<ItemCost> partsBill(SuitDesignData design) {
        // A LinkedHashMap keeps items in the order each first appears, slot by slot, so the bill
        // order is stable.
        Map<String, Integer> sum = new LinkedHashMap<>();
        for (SuitParts.Slot slot : SuitParts.of(design)) {
            for (ItemCost c : PartCosts.of(design, slot.type().id)) {
                // Zero and negative counts are left out, and repeated item ids across slots are
                // added together.
                if (c.count() > 0) sum.merge(c.itemId(), c.count(), Integer::sum);
            }
        }
        List<ItemCost> out = new ArrayList<>(sum.size());
        for (var e : sum.entrySet()) out.add(ItemCost.of(e.getKey(), e.getValue()));
        return out;
    }

    /** One library row: the sheet, its state and its parts bill. */
    public record Entry(BlueprintData sheet, int state, List<ItemCost> cost) {

        static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.of(
                (buf, e) -> {
                    BlueprintData.STREAM.encode(buf, e.sheet);
                    buf.writeVarInt(e.state);
                    buf.writeVarInt(e.cost.size());
                    for (ItemCost c : e.cost) {
                        buf.writeUtf(c.itemId(), 256);
                        buf.writeVarInt(c.count());
                    }
                },
                buf -> {
                    BlueprintData sheet = BlueprintData.STREAM.decode(buf);
                    int state = buf.readVarInt();
                    // The initial capacity is capped at 64 so a large count can't force a huge
                    // allocation; every entry the writer sent is still read, keeping the stream
                    // aligned.
                    int n = buf.readVarInt();
                    List<ItemCost> cost = new ArrayList<>(Math.min(n, 64));
                    for (int i = 0; i < n; i++) {
                        String id = buf.readUtf(256);
                        int count = buf.readVarInt();
                        // Each pair is still read even when it is dropped, so the stream stays
                        // aligned for the next entry.
                        if (!id.isEmpty() && count >= 0) cost.add(ItemCost.of(id, count));
                    }
                    return new Entry(sheet, state, cost);
                });

        public List<Item> items() {
            List<Item> out = new ArrayList<>(cost.size());
            for (ItemCost c : cost) out.add(c.item());
            return out;
        }
    }

    static void writeEntries(net.minecraft.network.RegistryFriendlyByteBuf buf, List<Entry> list) {
        buf.writeVarInt(list.size());
        for (Entry e : list) Entry.CODEC.encode(buf, e);
    }

    static List<Entry> readEntries(net.minecraft.network.RegistryFriendlyByteBuf buf) {
        // The number of rows is capped at CAPACITY, matching what a library can hold.
        int n = Math.min(buf.readVarInt(), CAPACITY);
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(Entry.CODEC.decode(buf));
        return out;
    }

    // --------------------------------------------------------------- network

    /** {@code forget} chooses forgetting over loading; both are reach-checked
     *  on arrival. */
    public record LibraryAction(BlockPos pos, UUID design, boolean forget)
            implements CustomPacketPayload {

        public static final Type<LibraryAction> TYPE =
                new Type<>(MelmeLixMod.id("suit_library_action"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LibraryAction> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeBlockPos(p.pos);
                            buf.writeUUID(p.design);
                            buf.writeBoolean(p.forget);
                        },
                        buf -> new LibraryAction(buf.readBlockPos(), buf.readUUID(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar name is the version tag for these payloads.
        PayloadRegistrar registrar = event.registrar("suitlib1");
        registrar.playToServer(LibraryAction.TYPE, LibraryAction.CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                // The work runs on the server thread. Only server-side players are acted on.
                if (!(context.player() instanceof ServerPlayer player)) return;
                if (payload.forget) forget(player, payload.pos, payload.design);
                else load(player, payload.pos, payload.design);
            });
        });
    }
}
