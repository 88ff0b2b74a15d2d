package com.melmelix.ironman.hulkbuster;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Hulkbuster gantry's core. The frame is built once by paying the
 * {@link HulkbusterBill#GANTRY} bill. After that a Mark 44 blueprint is loaded, the
 * {@link HulkbusterBill#SUIT} bill is paid by the player who loaded it, and the build
 * runs for {@link #BUILD_TICKS} ticks before the suit is placed on the deck.
 */
public class HulkbusterGantryBlockEntity extends BlockEntity {

    /** The four arms. */
    public static final int SEGMENTS = 4;

    /** Ticks one segment of the build takes. */
    public static final int SEGMENT_TICKS = 400;

    /** Length of the whole build in ticks: eighty seconds. */
    public static final int BUILD_TICKS = SEGMENT_TICKS * SEGMENTS;

    /** End of the hoist phase, as a fraction of the build. */
    public static final float HOIST_END = 0.25f;

    /** End of the welding phase, as a fraction of the build. */
    public static final float WELD_END = 0.85f;

    /** The player who placed the rig. */
    private UUID owner;

    /** The player who loaded the blueprint and is paying for the suit. */
    private UUID assigned;

    /** Frame fully paid. */
    private boolean built;

    /** What has been laid in, one count per {@link HulkbusterBill#GANTRY} line and one 
     *  per {@link HulkbusterBill#SUIT} line. */
    private int[] paidGantry = new int[HulkbusterBill.GANTRY.size()];
    /**
     * Both arrays are indexed in the order of their bill's lines. They are sized from the bills
     * here and again in fit() on load, so their lengths always match the current bills.
     */
    private int[] paidSuit = new int[HulkbusterBill.SUIT.size()];

    /** The loaded Mark 44 blueprint, or empty while none is loaded. */
    private ItemStack blueprint = ItemStack.EMPTY;

    /** Level game time the build started, or -1 while no build is running. */
    private long buildStart = -1L;

    public HulkbusterGantryBlockEntity(BlockPos pos, BlockState state) {
        super(HulkbusterRegistry.GANTRY_BE.get(), pos, state);
    }

    /** Records the player who placed the rig. */
    void setup(UUID owner) {
        this.owner = owner;
        changed();
    }

    /**
     * Falls back to NORTH when the state has no FACING property, so every position derived from
     * front() or point() still resolves.
     */
    public Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(HulkbusterGantryBlock.FACING) ? s.getValue(HulkbusterGantryBlock.FACING) : Direction.NORTH;
    }

    public boolean built() {
        return built;
    }

    public boolean loaded() {
        return !blueprint.isEmpty();
    }

    public boolean building() {
        return buildStart >= 0L;
    }

    /**
     * Returns the live array, not a copy. Writing to it changes what is saved, but without calling
     * changed() nothing is sent to clients.
     */
    public int[] paidGantry() {
        return paidGantry;
    }

    public int[] paidSuit() {
        return paidSuit;
    }

    /** 0..1 through the build, counted by the server clock.  -1 while no build is running. */
    public float progress(float partial) {
        // Also -1 with no level. buildStart is server game time, and the update tag carries it to
        // the client, so the client can animate from its own clock. For example, 400 ticks in
        // gives 400 / 1600 = 0.25 (HOIST_END), and 1360 ticks gives 0.85 (WELD_END).
        if (buildStart < 0 || level == null) return -1f;
        float t = (level.getGameTime() - buildStart) + partial;
        return Math.max(0f, Math.min(1f, t / BUILD_TICKS));
    }

    /** Frame fraction paid, 0..1. */
    public float framePaid() {
        // Each line is capped at its count, so overpaying one line cannot make up for another or
        // push the result past 1.
        int paid = 0, all = 0;
        for (int i = 0; i < HulkbusterBill.GANTRY.size(); i++) {
            paid += Math.min(paidGantry[i], HulkbusterBill.GANTRY.get(i).count());
            all += HulkbusterBill.GANTRY.get(i).count();
        }
        // A bill with no lines counts as fully paid.
        return all == 0 ? 1f : (float) paid / all;
    }

    /** A right-click on the gantry; {@code held} is what was in the hand. */
    void use(Player player, ItemStack held) {
        // Only the server acts. On the client the call does nothing, and the part block still
        // reports success.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return;

        // Nothing else works until the frame is paid. Every click is a payment attempt, and a
        // click that pays nothing still lists what is owed.
        if (!built) {
            int took = HulkbusterBill.pay(HulkbusterBill.GANTRY, paidGantry, player, held);
            if (took > 0) {
                server.playSound(null, worldPosition, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.6f, 1.1f);
                server.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5f, 0.8f);
                if (HulkbusterBill.complete(HulkbusterBill.GANTRY, paidGantry)) {
                    built = true;
                    server.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 0.7f);
                    server.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.5f);
                    say(sp, "gantry_built", ChatFormatting.GREEN);
                } else {
                    owed(sp, HulkbusterBill.GANTRY, paidGantry, "gantry_needs");
                }
                changed();
            } else {
                owed(sp, HulkbusterBill.GANTRY, paidGantry, "gantry_needs");
            }
            return;
        }

        // While the clock runs, payments, cancelling and loading are all refused.
        if (building()) {
            say(sp, "assembling", ChatFormatting.GRAY);
            return;
        }

        if (!loaded()) {
            if (held.getItem() instanceof Mark44BlueprintItem) {
                // Exactly one blueprint is stored. Creative players keep theirs in hand.
                blueprint = held.copyWithCount(1);
                if (!player.getAbilities().instabuild) held.shrink(1);
                assigned = player.getUUID();
                // A fresh load starts the suit bill from zero.
                Arrays.fill(paidSuit, 0);
                server.playSound(null, worldPosition, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 1f);
                server.playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.6f, 1.4f);
                say(sp, "loaded", ChatFormatting.GREEN);
                changed();
            } else {
                say(sp, "needs_blueprint", ChatFormatting.GRAY);
            }
            return;
        }

        /* Only the player who loaded the blueprint, or a creative player, may pay in 
           or cancel. */
        boolean mine = player.getUUID().equals(assigned) || player.getAbilities().instabuild;
        if (!mine) {
            say(sp, "someone_elses", ChatFormatting.RED);
            return;
        }

        // Only an empty-hand sneak click cancels. Sneaking while holding an item pays instead.
        if (held.isEmpty() && player.isShiftKeyDown()) {
            cancel(server, player);
            say(sp, "cancelled", ChatFormatting.GRAY);
            return;
        }

        // Completing the bill starts the build in the same click.
        int took = HulkbusterBill.pay(HulkbusterBill.SUIT, paidSuit, player, held);
        if (took > 0) {
            server.playSound(null, worldPosition, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
            if (HulkbusterBill.complete(HulkbusterBill.SUIT, paidSuit)) {
                start(server);
                say(sp, "started", ChatFormatting.GREEN);
            } else {
                owed(sp, HulkbusterBill.SUIT, paidSuit, "suit_needs");
            }
            changed();
        } else {
            owed(sp, HulkbusterBill.SUIT, paidSuit, "suit_needs");
        }
    }

    /** Tell the player what is still missing, by count, listing at most four lines. */
    private void owed(ServerPlayer sp, java.util.List<HulkbusterBill.Line> bill, int[] paid, String key) {
        java.util.List<HulkbusterBill.Line> left = HulkbusterBill.owed(bill, paid);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (HulkbusterBill.Line l : left) {
            // From the fifth remaining line on, only ", ..." is added. Six lines owed shows four
            // names and then ", ...".
            if (n++ >= 4) { sb.append(", ..."); break; }
            if (sb.length() > 0) sb.append(", ");
            sb.append(l.count()).append(" ").append(new ItemStack(l.item()).getHoverName().getString());
        }
        sp.displayClientMessage(
                Component.translatable("message.melmelix.hulkbuster." + key, sb.toString())
                        .withStyle(ChatFormatting.GRAY), true);
    }

    /** Unload the blueprint before the build starts.  The suit payment and the blueprint 
     *  are dropped at the front; the frame payment stays. */
    private void cancel(ServerLevel server, Player player) {
        Vec3 at = front();
        for (ItemStack s : HulkbusterBill.refund(HulkbusterBill.SUIT, paidSuit)) {
            // Each refund stack and the blueprint drop at the block containing the front point,
            // not at the exact point.
            Block.popResource(server, BlockPos.containing(at), s);
        }
        if (!blueprint.isEmpty()) Block.popResource(server, BlockPos.containing(at), blueprint);
        blueprint = ItemStack.EMPTY;
        assigned = null;
        Arrays.fill(paidSuit, 0);
        changed();
    }

    /** The point in front of the gantry where items are dropped. */
    private Vec3 front() {
        // Three blocks forward and 0.6 up from the core centre. For a core at (10, 64, 10) facing
        // NORTH this gives (10.5, 64.6, 7.5).
        return HulkbusterGantryDesign.point(worldPosition, facing(), 0, 0.6, 3);
    }

    /** The suit bill is paid. Start the clock. */
    private void start(ServerLevel server) {
        // progress() measures from this value, so it must be server game time.
        buildStart = server.getGameTime();
        server.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 0.9f);
        changed();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HulkbusterGantryBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        be.decommission(server);
    }

    /** The gantry is retired.  Once a second, if a player is within 16 blocks, any 
     *  running build is finished, the core removes itself and the owner (or else the 
     *  assigned pilot) is told, if online. */
    private void decommission(ServerLevel server) {
        // Runs once a second, on ticks where game time % 20 == 7. It also does nothing once the
        // block at this position is no longer the gantry.
        if (isRemoved() || server.getGameTime() % 20 != 7
                || !server.getBlockState(worldPosition).is(HulkbusterRegistry.GANTRY.get())) return;

        Vec3 c = Vec3.atCenterOf(worldPosition);
        // With no player within 16 blocks of the core centre, the gantry is left alone.
        if (server.getNearestPlayer(c.x, c.y, c.z, 16.0, false) == null) return;

        // A running build is finished first, so the suit and the blueprint are handed out before
        // the core goes.
        if (buildStart >= 0) finish(server);
        // Picked before finish() would matter: the owner is preferred, and assigned is used only
        // when no owner was recorded.
        UUID who = owner != null ? owner : assigned;
        LogUtils.getLogger().info("Infinity Bound: retired Hulkbuster Gantry at {} taken down", worldPosition);
        // The block is removed without drops. Only what finish() placed comes out here.
        server.removeBlock(worldPosition, false);

        // getPlayer gives null for an offline player, and then no message is sent.
        ServerPlayer sp = who == null ? null : server.getServer().getPlayerList().getPlayer(who);
        if (sp != null) sp.displayClientMessage(
                Component.translatable("message.melmelix.r247eb.hb_gantry_retired").withStyle(ChatFormatting.GOLD), false);
    }

    private void sound(ServerLevel server, net.minecraft.sounds.SoundEvent s, float vol, float pitch) {
        Vec3 c = HulkbusterGantryDesign.point(worldPosition, facing(), 0, 2.0, 0);
        server.playSound(null, c.x, c.y, c.z, s, SoundSource.BLOCKS, vol, pitch);
    }

    /** The build is done.  Stop the clock, put the suit on the deck and hand back the 
     *  blueprint. */
    private void finish(ServerLevel server) {
        // The clock is stopped before anything else, so building() is already false for the rest
        // of this method.
        buildStart = -1L;

        /* The suit is placed on the deck, facing the same way as the gantry. */
        Vec3 at = HulkbusterGantryDesign.point(worldPosition, facing(), 0, HulkbusterGantryDesign.DECK, 0);
        // If create gives null, no suit appears, but the blueprint is still returned and the state
        // reset.
        HulkbusterEntity suit = HulkbusterRegistry.HULKBUSTER.get().create(server);
        if (suit != null) {
            float yaw = facing().toYRot();
            suit.moveTo(at.x, at.y, at.z, yaw, 0f);
            suit.setYBodyRot(yaw);
            suit.setYHeadRot(yaw);
            suit.setDurability(6000.0f);
            suit.setLastPilot(assigned);
            /* Move living entities standing where the suit appears out to the front. */
            AABB box = new AABB(at.x - 1.3, at.y, at.z - 1.3, at.x + 1.3, at.y + 4.0, at.z + 1.3);
            for (Entity e : server.getEntities(suit, box)) {
                if (e instanceof net.minecraft.world.entity.LivingEntity) {
                    Vec3 f = front();
                    // Every living entity in the 2.6 x 4 x 2.6 box over the deck point is moved to
                    // the same front point.
                    e.teleportTo(f.x, f.y, f.z);
                }
            }
            server.addFreshEntity(suit);
        }

        /* Hand back the blueprint. */
        if (!blueprint.isEmpty()) {
            Vec3 f = front();
            Block.popResource(server, BlockPos.containing(f), blueprint);
        }
        blueprint = ItemStack.EMPTY;
        Arrays.fill(paidSuit, 0);
        // The pilot is kept here for the message after assigned is cleared.
        UUID who = assigned;
        assigned = null;

        sound(server, SoundEvents.BEACON_POWER_SELECT, 1f, 0.8f);
        sound(server, SoundEvents.IRON_GOLEM_REPAIR, 1f, 0.6f);
        server.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.5, at.z, 40, 1.6, 0.4, 1.6, 0.05);

        if (who != null) {
            ServerPlayer sp = server.getServer().getPlayerList().getPlayer(who);
            if (sp != null) say(sp, "finished", ChatFormatting.GREEN);
        }
        changed();
    }

    /** The gantry is being broken. Drop what was paid in and the blueprint at the front. 
     *  The paper and the frame payment are only returned to a non-creative player or when 
     *  no player broke it. */
    void dropEverything(Player player) {
        if (!(level instanceof ServerLevel server)) return;
        Vec3 f = front();
        BlockPos at = BlockPos.containing(f);
        // Creative players get back neither the paper nor the frame payment. A null player,
        // meaning no player broke it, gets both.
        if (player == null || !player.getAbilities().instabuild) {
            Block.popResource(server, at, new ItemStack(Items.PAPER));
            for (ItemStack s : HulkbusterBill.refund(HulkbusterBill.GANTRY, paidGantry)) {
                Block.popResource(server, at, s);
            }
        }
        // The suit payment and the blueprint drop for everyone, creative players included.
        for (ItemStack s : HulkbusterBill.refund(HulkbusterBill.SUIT, paidSuit)) {
            Block.popResource(server, at, s);
        }
        if (!blueprint.isEmpty()) Block.popResource(server, at, blueprint);
        blueprint = ItemStack.EMPTY;
        Arrays.fill(paidSuit, 0);
        Arrays.fill(paidGantry, 0);
        buildStart = -1;
    }

    private static void say(ServerPlayer sp, String key, ChatFormatting colour) {
        sp.displayClientMessage(Component.translatable("message.melmelix.hulkbuster." + key)
                .withStyle(colour), true);
    }

    void changed() {
        setChanged();
        // Flag 2 sends the block to clients. The unchanged state makes the client take this
        // entity's update packet and tag.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Owner and assigned are written only when set. loadAdditional reads a missing key back as
        // null.
        if (owner != null) tag.putUUID("owner", owner);
        if (assigned != null) tag.putUUID("assigned", assigned);
        tag.putBoolean("built", built);
        tag.putIntArray("paidGantry", paidGantry);
        tag.putIntArray("paidSuit", paidSuit);
        tag.putLong("buildStart", buildStart);
        if (!blueprint.isEmpty()) tag.put("blueprint", blueprint.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        assigned = tag.hasUUID("assigned") ? tag.getUUID("assigned") : null;
        built = tag.getBoolean("built");
        // fit() pads or cuts the saved counts to the current bill length, so a bill that gained or
        // lost lines still loads.
        paidGantry = fit(tag.getIntArray("paidGantry"), HulkbusterBill.GANTRY.size());
        paidSuit = fit(tag.getIntArray("paidSuit"), HulkbusterBill.SUIT.size());
        // A save without buildStart loads as not building.
        buildStart = tag.contains("buildStart") ? tag.getLong("buildStart") : -1L;
        blueprint = tag.contains("blueprint") ? ItemStack.parseOptional(registries, tag.getCompound("blueprint")) : ItemStack.EMPTY;
    }

    /**
     * Copies as much as fits and leaves the rest at zero. For example, [3, 5] with n = 3 gives [3,
     * 5, 0]. A null input gives all zeros.
     */
    private static int[] fit(int[] in, int n) {
        int[] out = new int[n];
        if (in != null) System.arraycopy(in, 0, out, 0, Math.min(n, in.length));
        return out;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved state, including payments, buildStart and the blueprint.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
