package com.melmelix.ironman.lab.gantry;

import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.fab.BlueprintData;
import com.melmelix.ironman.fab.BlueprintLibrary;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.ExoBay;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.FabGantries;
import com.melmelix.ironman.fab.GantryApi;
import com.melmelix.ironman.fab.SuitParts;
import com.melmelix.ironman.fab.SuitState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Suit Assembly Gantry's state: the crafting bench session, the exo-bay,
 * owner and colour, the running build, the racked suits and the blueprint
 * library. Changes are saved and sent to clients via {@code changed()}; the
 * update tag carries a summary view instead of the racked suits.
 */
public class SuitAssemblyGantryBlockEntity extends BlockEntity implements BenchHost {
    private final CraftSession craft = new CraftSession();

    @Override public CraftSession craft() { return craft; }

    @Override
    public BenchFrame benchFrame() {
        // the work point: the anchor of the region being crafted, placed
        // relative to the gantry's facing
        var ctx = craft.ctx();
        // A context with no "region" uses region 3.
        float[] anchor = GantryApi.anchorLocal(
                ctx.contains("region") ? ctx.getInt("region") : 3, ctx.getInt("n"));
        Vec3 origin = GantryDesign.point(getBlockPos(), facing(),
                anchor[0], anchor[1], anchor[2] + 0.16);
        // The frame yaw is the negated facing rotation, matching GantryDesign's local axes.
        return new BenchFrame(origin, -facing().toYRot(), 90f,
                0.3f, 0.3f,
                new Vec3(0, 0.78, 0.03), Vec3.ZERO, 54f);
    }

    @Override
    public void benchChanged() { changed(); }

    /**
     * A fixed kind number that identifies this host to the bench code.
     */
    @Override
    public int benchKind() { return 4; }

    /** Runs the crafting bench while it has work, and settles the exo-bay
     *  every 10 ticks while it is not empty. */
    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  SuitAssemblyGantryBlockEntity be) {
        if (!be.craft.idle() && level instanceof ServerLevel sl) {
            BenchCrafting.tick(sl, pos, be);
        }
        // Adding the packed position spreads gantries across ticks, so they do not all settle on
        // the same tick.
        if ((level.getGameTime() + pos.asLong()) % 10 == 0
                && !be.exoBay.empty()) {
            ExoBay.settle(be);
        }
    }

    private final ExoBay exoBay = new ExoBay();

    public ExoBay exoBay() { return exoBay; }

    /** The exo-bay handlers' mutation hook: persist and sync, nothing else. */
    public void exoBayChanged() { changed(); }

    private UUID owner;
    private int colour = 0xE3B21C;
    private FabBuild build;

    /** The racked suits, each a list of its piece stacks. */
    private final List<List<ItemStack>> suits = new ArrayList<>();

    /** The blueprints stored in the gantry. */
    private final List<BlueprintData> blueprints
            = new ArrayList<>();

    public SuitAssemblyGantryBlockEntity(BlockPos pos, BlockState state) {
        super(GantryRegistry.GANTRY_BE.get(), pos, state);
    }

    public UUID owner() {
        return owner;
    }

    public FabBuild build() {
        return build;
    }

    public void setBuild(FabBuild build) {
        this.build = build;
        changed();
    }

    public List<List<ItemStack>> suits() {
        return suits;
    }

    public List<BlueprintData> blueprints() {
        return blueprints;
    }

    /** Inventory changed (insert/extract) - re-clamp the selection, re-sync. */
    public void suitsChanged() {
        // A pinned slot that no longer exists goes back to auto; selection inside range is kept.
        if (bay >= suits.size()) { bay = -1; bayPinned = false; }
        changed();
    }

    /** Client-side summary of the suit in the bay. */
    public record BayView(int slot, UUID design, String name, int mark,
                          int[] parts, int[] damage) {}

    /**
     * With bay at -1, auto picks the first damaged suit; an unpinned slot counts only while that
     * suit is still damaged.
     */
    private int bay = -1; // -1 = auto (first damaged suit); else a chosen slot
    private boolean bayPinned;

    /** Client-only: the suit in the bay, or null. */
    private BayView bayView;
    /** Client-only: racked and damaged suit counts. */
    private int rackCount, rackDamaged;

    public BayView bayView() { return bayView; }
    public int rackCount() { return rackCount; }
    public int rackDamaged() { return rackDamaged; }

    /** The slot in the bay: the pinned slot if still valid, else the first
     *  damaged suit, else -1. */
    public int bay() {
        // A pinned slot is kept even after its suit is repaired; an unpinned one counts only while
        // its suit is damaged.
        if (bay >= 0 && bay < suits.size() && (bayPinned || damaged(suits.get(bay)))) return bay;
        for (int i = 0; i < suits.size(); i++) if (damaged(suits.get(i))) return i;
        return -1;
    }

    /** Puts a slot in the bay (-1 = back to auto). */
    public void setBay(int slot) {
        // Out-of-range slots are treated as -1, which unpins.
        bay = slot >= 0 && slot < suits.size() ? slot : -1;
        bayPinned = bay >= 0;
        changed();
    }

    /** A suit was removed from the rack: shift or clear the selection. */
    public void rackRemoved(int slot) {
        // Does not call changed(); the caller must persist and sync.
        if (bay == slot) { bay = -1; bayPinned = false; }
        else if (bay > slot) bay--;
    }

    private static boolean damaged(List<ItemStack> suit) {
        return SuitState.tally(suit)[0] > 0;
    }

    /** Writes the rack counts and the bay suit's view for the client. */
    private void writeView(CompoundTag tag) {
        int damagedCount = 0;
        for (var suit : suits) if (damaged(suit)) damagedCount++;
        tag.putInt("rack_count", suits.size());
        tag.putInt("rack_damaged", damagedCount);
        int slot = bay();
        if (slot < 0) return;
        var suit = suits.get(slot);
        // Index 1 of the piece list is read as the chest piece; a suit with fewer than two pieces
        // gets no view.
        CustomSuitData chest = suit.size() < 2 ? null
                : CustomSuitItem.data(suit.get(1));
        // only a suit with custom-suit data gets a view
        if (chest == null) return;
        var parts = SuitState.parts(suit);
        int[] kinds = new int[parts.size()];
        int[] damage = new int[parts.size()];
        for (int i = 0; i < kinds.length; i++) {
            SuitParts.Type k = parts.get(i).kind();
            // Packs type and part number as type * 8 + (n & 7), so part 2 of type ordinal 3
            // becomes 26; -1 means no type. Only the low three bits of n survive.
            kinds[i] = k == null ? -1 : k.ordinal() * 8 + (parts.get(i).part().n() & 7);
            damage[i] = parts.get(i).part().percent();
        }
        CompoundTag v = new CompoundTag();
        v.putInt("slot", slot);
        v.putUUID("design", chest.designId());
        v.putString("name", chest.name());
        v.putInt("mark", chest.builtinMark());
        v.putIntArray("parts", kinds);
        v.putIntArray("damage", damage);
        tag.put("bay_view", v);
    }

    /** Client parse of {@link #writeView}. */
    private void readView(CompoundTag tag) {
        rackCount = tag.getInt("rack_count");
        rackDamaged = tag.getInt("rack_damaged");
        bayView = null;
        if (tag.contains("bay_view")) {
            var v = tag.getCompound("bay_view");
            if (v.hasUUID("design")) {
                int[] parts = v.getIntArray("parts");
                int[] damage = v.getIntArray("damage");
                // The damage array is trimmed or zero-padded to the parts length, so both arrays
                // line up by index.
                bayView = new BayView(v.getInt("slot"), v.getUUID("design"),
                        v.getString("name"), v.getInt("mark"),
                        parts, Arrays.copyOf(damage, parts.length));
            }
        }
    }

    public int colour() {
        return colour;
    }

    public Direction facing() {
        var s = getBlockState();
        // Falls back to NORTH if the current state lacks FACING, for example after the block was
        // replaced.
        return s.hasProperty(SuitAssemblyGantryBlock.FACING)
                ? s.getValue(SuitAssemblyGantryBlock.FACING) : Direction.NORTH;
    }

    void setup(UUID owner, int colour) {
        this.owner = owner;
        // Only the low 24 RGB bits are kept; any alpha byte is dropped.
        this.colour = colour & 0xFFFFFF;
        changed();
    }

    public void setColour(int colour) {
        this.colour = colour & 0xFFFFFF;
        changed();
    }

    private void changed() {
        setChanged();
        if (level != null) {
            var s = getBlockState();
            // Flag 2 sends the update to clients so the update tag with the view is resent.
            level.sendBlockUpdated(getBlockPos(), s, s, 2);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putInt("colour", colour);
        if (build != null) {
            CompoundTag b = new CompoundTag();
            build.save(b, registries);
            tag.put("build", b);
        }
        ListTag rack = new ListTag();
        for (var suit : suits) {
            ListTag pieces = new ListTag();
            for (ItemStack s : suit) pieces.add(s.saveOptional(registries));
            CompoundTag entry = new CompoundTag();
            entry.put("pieces", pieces);
            rack.add(entry);
        }
        tag.put("suits", rack);
        craft.save(tag, registries);
        exoBay.save(tag);
        // The default auto selection is not written; loading reads a missing bay as -1.
        if (bay >= 0) {
            tag.putInt("bay", bay);
            tag.putBoolean("bay_pinned", bayPinned);
        }
        if (!blueprints.isEmpty()) {
            tag.put("blueprints", BlueprintLibrary.save(blueprints));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        // a save without a colour reads back as the default colour
        colour = tag.contains("colour") ? tag.getInt("colour") & 0xFFFFFF : 0xE3B21C;
        build = tag.contains("build") ? FabBuild.load(tag.getCompound("build"), registries) : null;
        // The rack is replaced only when a suits list is present; update tags lack it, so a client
        // keeps its current list.
        if (tag.contains("suits", Tag.TAG_LIST)) {
            suits.clear();
            for (Tag t : tag.getList("suits", Tag.TAG_COMPOUND)) {
                List<ItemStack> suit = new ArrayList<>();
                for (Tag p : ((CompoundTag) t).getList("pieces", Tag.TAG_COMPOUND)) {
                    suit.add(ItemStack.parseOptional(registries, (CompoundTag) p));
                }
                // Suits whose pieces are all empty are dropped on load, which can shift slot
                // indexes against the saved bay.
                if (suit.stream().anyMatch(s -> !s.isEmpty())) suits.add(suit);
            }
        }
        // The last flag tells the session whether it is loading on the client.
        craft.load(tag, registries, level != null && level.isClientSide);
        // saves without exo-bay data adopt the legacy state; update tags are skipped
        if (!exoBay.load(tag) && !tag.contains("rack_count")) exoBay.adoptLegacy(!suits.isEmpty(), build);
        if (tag.contains("rack_count")) {
            // an update tag: read the client view
            readView(tag);
        } else {
            bay = tag.contains("bay") ? tag.getInt("bay") : -1;
            bayPinned = tag.getBoolean("bay_pinned");
        }
        if (tag.contains("blueprints", Tag.TAG_LIST)) {
            BlueprintLibrary.load(
                    tag.getList("blueprints", Tag.TAG_COMPOUND), blueprints);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        FabGantries.track(this, true);
    }

    @Override
    public void setRemoved() {
        // Untracks before removal so the registry never holds a removed gantry.
        FabGantries.track(this, false);
        super.setRemoved();
    }

    // The update tag leaves out the racked suits, the blueprints and the bay
    // selection; clients get the summary view from writeView instead.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the full save and strips the large or server-only parts; exo-bay, craft,
        // build, owner and colour still go out.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.remove("suits");
        tag.remove("blueprints");
        tag.remove("bay");
        tag.remove("bay_pinned");
        writeView(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
