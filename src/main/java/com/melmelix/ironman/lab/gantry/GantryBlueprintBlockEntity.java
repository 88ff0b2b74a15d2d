package com.melmelix.ironman.lab.gantry;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.workshop.WorkbenchAnims;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * State of a partially-built gantry.
 *
 * <p>First the bill of materials is placed piece by piece ({@code placed} 0..{@link GantryDesign#TOTAL}),
 * then three hand finishes run as timed work animations. When the last finish completes, the
 * blueprint is replaced by the real {@link SuitAssemblyGantryBlock}.
 */
public class GantryBlueprintBlockEntity extends BlockEntity {

    private static final ResourceLocation HOLD_ID =
            MelmeLixMod.id("gantry_hold");

    public static final Set<GantryBlueprintBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    private UUID owner;
    private UUID worker;
    private final Set<UUID> contributors = new HashSet<>();
    /** Pieces placed across the full {@link GantryDesign#TOTAL} bill. */
    private int placed;
    /** Finish stage: 0..2. */
    private int finish;
    private int anim;
    private long animStart;
    /** Server game-time when the last piece was placed. {@code MIN_VALUE} = never placed.
     *  Persisted. */
    private long lastPlaced = Long.MIN_VALUE;
    /** The player auto-applying the whole bill ({@code SHIFT}+empty-hand). While set, each
     *  completed finish starts the next one for that player. */
    private UUID autoBy;

    public GantryBlueprintBlockEntity(BlockPos pos, BlockState state) {
        super(GantryRegistry.BLUEPRINT_BE.get(), pos, state);
    }

    public UUID owner() { return owner; }

    public int placed() { return placed; }

    public int finish() { return finish; }

    public int anim() { return anim; }

    public long animStart() { return animStart; }

    /** Server: game-time of the last placed piece. */
    public long lastPlaced() { return lastPlaced; }

    public Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(GantryBlueprintBlock.FACING)
                ? s.getValue(GantryBlueprintBlock.FACING) : Direction.NORTH;
    }

    void setOwner(UUID owner) {
        this.owner = owner;
        if (owner != null) contributors.add(owner);
        changed();
    }

    public boolean isOwner(Player player) {
        return player != null && owner != null && owner.equals(player.getUUID());
    }

    /** Does {@code player} want to interact? True once the bill is complete, when holding a
     *  bill material, or for an empty-handed shift-use that triggers an auto-apply. */
    public boolean wants(Player player, ItemStack held) {
        return player != null && (placed >= GantryDesign.TOTAL
                || GantryDesign.Mat.of(held) != null
                || (held.isEmpty() && player.isShiftKeyDown()));
    }

    public UUID worker() { return worker; }

    /**
     * Player used the blueprint. While the bill is incomplete, a held item matching the current
     * stage's material places one piece (consumed unless creative); once complete, the next
     * finish starts. Returns true when the click was consumed.
     */
    public boolean use(Player player, ItemStack held, boolean direct) {
        // The client cannot place pieces; it only reports whether the click would be consumed, so
        // the server decides the outcome.
        if (!(level instanceof ServerLevel server)) return direct || wants(player, held);
        // Every use is swallowed while an animation is playing, so a new finish cannot start on
        // top of a running one.
        if (anim != WorkbenchAnims.NONE) return true;
        // SHIFT + empty hand auto-applies the whole bill from the player's inventory.
        if (held.isEmpty() && player.isShiftKeyDown()) {
            autoApply(server, player);
            return true;
        }
        boolean creative = player.getAbilities().instabuild;
        if (placed < GantryDesign.TOTAL) {
            int stage = GantryDesign.stageOf(placed);
            GantryDesign.Stage st = GantryDesign.STAGES[stage];
            GantryDesign.Mat got = GantryDesign.Mat.of(held);
            // Also true for an empty or unrelated item, because Mat.of gives null there. Indirect
            // clicks with such items are passed on instead of consumed.
            if (got != st.mat()) {
                // Wrong material for this stage (or empty-handed direct use): name the needed one.
                if (got != null || direct) {
                    AssemblyBlueprintItem.say(player,
                            Component.translatable("message.melmelix.gantry.needs",
                                    st.mat().label()),
                            ChatFormatting.YELLOW);
                }
                return got != null || direct;
            }
            // The held stack is shrunk in place; creative players place without spending items.
            if (!creative) held.shrink(1);
            placed++;
            contributors.add(player.getUUID());
            lastPlaced = server.getGameTime();
            changed();
            Vec3 at = GantryDesign.point(getBlockPos(), facing(), 0.0, 1.0, 0.0);
            server.playSound(null, getBlockPos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                    0.3f, 1.0f + stage * 0.06f);
            server.playSound(null, getBlockPos(), SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS,
                    0.2f, 1.9f);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 1.0, 0.6, 1.0, 0.05);
            // This is true only on the piece that fills the stage, so the stage-complete feedback
            // plays once per stage.
            if (GantryDesign.inStage(stage, placed) == st.count()) {
                server.playSound(null, getBlockPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS,
                        0.8f, 0.9f);
                if (placed >= GantryDesign.TOTAL) {
                    AssemblyBlueprintItem.say(player,
                            "message.melmelix.gantry.all_in", ChatFormatting.GOLD);
                } else {
                    AssemblyBlueprintItem.say(player,
                            Component.translatable("message.melmelix.gantry.stage_done",
                                    Component.translatable("gantry.melmelix.stage." + st.key())),
                            ChatFormatting.GOLD);
                }
            }
            return true;
        }
        // The bill is complete: any use starts the next finish.
        startFinish(server, player);
        return true;
    }

    private void startFinish(ServerLevel server, Player player) {
        // The gantry area must be clear before a finish can start.
        if (!GantryDesign.clear(server, getBlockPos(), facing(), true)) {
            AssemblyBlueprintItem.say(player,
                    "message.melmelix.gantry.no_room", ChatFormatting.RED);
            return;
        }
        // Finish 0 plays animation kind 1 (hammer), finish 1 plays kind 2 (weld), and finish 2
        // plays kind 5, which spot and workTick treat as the default calibration case.
        int kind = finish == 0 ? WorkbenchAnims.HAMMER
                : finish == 1 ? WorkbenchAnims.SOLDER : WorkbenchAnims.SCREW;
        anim = kind;
        animStart = server.getGameTime();
        worker = player.getUUID();
        hold(player, true);
        changed();
        AssemblyBlueprintItem.say(player,
                "message.melmelix.gantry.working." + finish, ChatFormatting.GOLD);
    }

    /**
     * SHIFT + empty hand: apply as much of the bill as possible from the player's inventory
     * (all of it in creative), stage by stage. When the bill is full, the next finish starts and
     * {@link #autoBy} is set so the finishes advance on their own. A short inventory places what
     * it can and names the missing material.
     */
    private void autoApply(ServerLevel server, Player player) {
        // Any new shift-use cancels an earlier auto run first, so the flag never survives from a
        // previous attempt.
        autoBy = null;
        boolean creative = player.getAbilities().instabuild;
        int before = placed;
        Inventory inv = player.getInventory();
        ApplyLoop:
        while (placed < GantryDesign.TOTAL) {
            int stage = GantryDesign.stageOf(placed);
            GantryDesign.Stage st = GantryDesign.STAGES[stage];
            Item item = st.mat().item();
            // Pieces still missing in the current stage. Example: a stage of 8 with 3 already in
            // gives want = 5.
            int want = st.count() - GantryDesign.inStage(stage, placed);
            // Creative fills the whole shortfall without touching the inventory. Otherwise take
            // removes items as it counts them, so a partial take still uses up what it found.
            int n = creative ? want : Math.min(want, take(inv, item, want));
            placed += n;
            // A shortfall ends the whole loop, so stages are never skipped: later stages stay
            // untouched until this material is supplied.
            if (n < want) break ApplyLoop; // short on this material
        }
        int put = placed - before;
        if (put > 0) {
            contributors.add(player.getUUID());
            lastPlaced = server.getGameTime();
            inv.setChanged();
            changed();
            Vec3 at = GantryDesign.point(getBlockPos(), facing(), 0.0, 1.0, 0.0);
            server.playSound(null, getBlockPos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                    0.4f, 1.2f);
            server.playSound(null, getBlockPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS,
                    0.8f, 0.9f);
            server.playSound(null, getBlockPos(), SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS,
                    0.3f, 1.9f);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 24, 1.0, 0.6, 1.0, 0.05);
        }
        if (placed < GantryDesign.TOTAL) {
            GantryDesign.Mat need = GantryDesign.STAGES[GantryDesign.stageOf(placed)].mat();
            AssemblyBlueprintItem.say(player, put > 0
                    ? Component.translatable("message.melmelix.gantry.auto_short", put, need.label())
                    : Component.translatable("message.melmelix.gantry.needs", need.label()),
                    ChatFormatting.YELLOW);
            return;
        }
        if (put > 0) AssemblyBlueprintItem.say(player, "message.melmelix.gantry.all_in", ChatFormatting.GOLD);
        startFinish(server, player);
        // Mark this player auto-driven so the finishes advance themselves.
        if (anim != WorkbenchAnims.NONE) autoBy = player.getUUID();
    }

    /** Pull up to {@code n} of {@code item} out of the player's inventory; returns how many it got. */
    private static int take(Inventory inv, Item item, int n) {
        // An AIR material is never pulled, so the stage reads as short instead of consuming empty
        // slots.
        if (item == Items.AIR) return 0;
        int got = 0;
        // Stops as soon as n items are gathered; stacks are shrunk in place, in slot order.
        for (int i = 0; i < inv.getContainerSize() && got < n; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) continue;
            int k = Math.min(n - got, s.getCount());
            s.shrink(k);
            got += k;
        }
        return got;
    }

    /** Freeze the worker in place (no movement or jumping), or release. */
    private static void hold(Player player, boolean on) {
        if (player == null) return;
        for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance inst = player.getAttribute(attribute);
            if (inst == null) continue;
            if (on) {
                if (!inst.hasModifier(HOLD_ID)) {
                    // Adding -1.0 with ADD_MULTIPLIED_TOTAL multiplies the final value by 0, so
                    // movement speed and jump strength become zero. The hasModifier check prevents
                    // adding the same id twice, because workTick re-applies this every tick.
                    inst.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (inst.hasModifier(HOLD_ID)) {
                inst.removeModifier(HOLD_ID);
            }
        }
    }

    /** A finish was cut short: free the worker and stop the animation. */
    public void released() {
        // The modifier is only removed while an animation is running and the worker is online; an
        // offline worker cannot be looked up here.
        if (anim != WorkbenchAnims.NONE && level instanceof ServerLevel server && worker != null) {
            hold(server.getPlayerByUUID(worker), false);
        }
        anim = WorkbenchAnims.NONE;
        worker = null;
        autoBy = null;
    }

    /** Where the worker's hand is, {@code t} ticks into the current animation. */
    private Vec3 spot(long t) {
        Direction f = facing();
        // The hand position cycles through three spots, changing every 10 ticks. Example: t = 25
        // gives i = 2.
        int i = (int) ((t / 10) % 3);
        return switch (anim) {
            // Low, moving between the sides and the back.
            case WorkbenchAnims.HAMMER -> GantryDesign.point(getBlockPos(), f,
                    i == 0 ? -1.6 : i == 1 ? 1.6 : 0.0, 0.70, i == 2 ? -1.6 : 0.0);
            // High, moving between the sides and over the top at the back.
            case WorkbenchAnims.SOLDER -> {
                double s = i == 0 ? -1.9 : i == 1 ? 1.9 : 0.0;
                double h = i == 2 ? 3.1 : 2.0;
                double d = i == 2 ? -2.1 : 0.0;
                yield GantryDesign.point(getBlockPos(), f, s, h, d);
            }
            // Small moves near the centre.
            default -> GantryDesign.point(getBlockPos(), f, (i - 1) * 0.9,
                    0.42, (t / 30 % 2) * 0.9 - 0.45);
        };
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  GantryBlueprintBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        // During a work animation the server plays the swings, sounds and particles.
        if (be.anim != WorkbenchAnims.NONE) be.workTick(server);
    }

    private void workTick(ServerLevel server) {
        long t = server.getGameTime() - animStart;
        Player player = worker == null ? null : server.getPlayerByUUID(worker);
        // Re-applied each tick because transient modifiers are not saved; a worker who logs back
        // in or reloads mid-animation gets frozen again.
        if (player != null) hold(player, true);
        Vec3 p = spot(t);
        if (anim == WorkbenchAnims.HAMMER) {
            // Hammer strikes: anvil sound, crits and sparks.
            if (t % 8 == 4) {
                if (player != null) player.swing(InteractionHand.MAIN_HAND, true);
                server.playSound(null, BlockPos.containing(p), SoundEvents.ANVIL_USE,
                        SoundSource.BLOCKS, 0.45f, 0.8f + server.getRandom().nextFloat() * 0.3f);
                server.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 6, 0.1, 0.05, 0.1, 0.15);
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 3, 0.05, 0.03, 0.05, 0.2);
            }
        } else if (anim == WorkbenchAnims.SOLDER) {
            // Welding: sparks and a small flame at the hand, swing out of phase with the sparks.
            if (t % 10 == 2 && player != null) player.swing(InteractionHand.MAIN_HAND, true);
            if (t % 3 == 0) {
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 3, 0.03, 0.03, 0.03, 0.2);
                server.sendParticles(ParticleTypes.SMALL_FLAME, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.0);
            }
            if (t % 12 == 0) {
                server.playSound(null, BlockPos.containing(p), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.15f, 1.8f);
            }
        } else {
            // Calibration: soft status ticks.
            if (t % 6 == 0) {
                if (player != null && t % 12 == 0) player.swing(InteractionHand.MAIN_HAND, true);
                server.playSound(null, BlockPos.containing(p), SoundEvents.LEVER_CLICK,
                        SoundSource.BLOCKS, 0.25f, 1.8f + server.getRandom().nextFloat() * 0.2f);
                server.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.02, 0.0, 0.02, 0.02);
            }
            if (t % 15 == 14) {
                server.playSound(null, BlockPos.containing(p), SoundEvents.CHAIN_STEP,
                        SoundSource.BLOCKS, 0.4f, 1.6f);
            }
        }
        // Ends the phase once t reaches the duration, and also when t is negative: a game time
        // earlier than animStart (a loaded value ahead of the clock) would otherwise keep the
        // animation running for an unbounded time.
        if (t < WorkbenchAnims.duration(anim) && t >= 0) return;
        // Phase done.
        anim = WorkbenchAnims.NONE;
        worker = null;
        hold(player, false);
        // autoBy must be read before it is cleared, because startFinish below only re-arms the
        // auto run when the finishing player matches it.
        UUID by = autoBy; // who was auto-driving (read before clearing)
        autoBy = null;
        if (finish < 2) {
            finish++;
            changed();
            server.playSound(null, getBlockPos(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.3f, 1.6f);
            if (player != null) {
                AssemblyBlueprintItem.say(player,
                        "message.melmelix.gantry.done." + (finish - 1), ChatFormatting.GOLD);
                // Auto build: start the next finish without further input.
                if (player.getUUID().equals(by)) {
                    startFinish(server, player);
                    // startFinish can refuse when the area is blocked, leaving anim at 0; autoBy
                    // is set only if a new finish actually began, so a blocked run stops instead
                    // of retrying.
                    if (anim != WorkbenchAnims.NONE) autoBy = by; // the auto run continues across the stages
                }
            }
            return;
        }
        complete(server, player);
    }

    private void complete(ServerLevel server, Player player) {
        BlockPos pos = getBlockPos();
        Direction f = facing();
        // The gantry area must be clear before the finished gantry is built.
        if (!GantryDesign.clear(server, pos, f, true)) {
            changed();
            if (player != null) {
                AssemblyBlueprintItem.say(player,
                        "message.melmelix.gantry.no_room", ChatFormatting.RED);
            }
            return;
        }
        // Copied so the finishing player can be credited without being added to the saved
        // contributor set.
        Set<UUID> credited = new HashSet<>(contributors);
        if (player != null) credited.add(player.getUUID());
        SuitAssemblyGantryBlock.build(server, pos, f,
                owner != null ? owner : (player != null ? player.getUUID() : null), 0xE3B21C);
        server.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6f, 0.8f);
        server.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.9f, 0.7f);
        server.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.3f);
        Vec3 c = GantryDesign.point(pos, f, 0.0, 1.5, 0.0);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 40, 1.6, 1.2, 1.6, 0.1);
        server.sendParticles(ParticleTypes.CLOUD, c.x, pos.getY() + 0.3, c.z, 12, 1.2, 0.05, 1.2, 0.02);
        for (UUID id : credited) {
            LabProgress.mark(server.getServer(), id, 128);
            // Only credited players who are online get a message; LabProgress is marked for every
            // credited player either way.
            if (server.getServer().getPlayerList().getPlayer(id) instanceof ServerPlayer sp) {
                AssemblyBlueprintItem.say(sp,
                        "message.melmelix.gantry.built", ChatFormatting.AQUA);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        LOADED.remove(this);
        // Client-side animation state for this position is dropped together with the block entity.
        if (level != null && level.isClientSide) WorkbenchAnims.clearBench(getBlockPos());
    }

    private void changed() {
        setChanged();
        if (level != null) {
            BlockState s = getBlockState();
            // Flag 2 sends the update to clients, and this is how the block entity data reaches
            // them through getUpdatePacket.
            level.sendBlockUpdated(getBlockPos(), s, s, 2);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The contributor set, worker and animation are saved so clients can rebuild the
        // animation; autoBy is not saved, so an auto run ends on reload.
        if (owner != null) tag.putUUID("owner", owner);
        if (worker != null) tag.putUUID("worker", worker);
        ListTag ids = new ListTag();
        for (UUID id : contributors) ids.add(NbtUtils.createUUID(id));
        tag.put("contributors", ids);
        tag.putInt("placed", placed);
        tag.putInt("finish", finish);
        tag.putInt("anim", anim);
        tag.putLong("anim_start", animStart);
        tag.putLong("last_placed", lastPlaced);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        worker = tag.hasUUID("worker") ? tag.getUUID("worker") : null;
        contributors.clear();
        for (Tag id : tag.getList("contributors", Tag.TAG_INT_ARRAY)) {
            contributors.add(NbtUtils.loadUUID(id));
        }
        // Loaded counts are clamped into their valid ranges so indexing STAGES and the finish
        // logic stay in bounds. anim is not clamped.
        placed = Math.max(0, Math.min(GantryDesign.TOTAL, tag.getInt("placed")));
        finish = Math.max(0, Math.min(2, tag.getInt("finish")));
        anim = tag.getInt("anim");
        animStart = tag.getLong("anim_start");
        // An absent tag means the blueprint was never placed on.
        lastPlaced = tag.contains("last_placed") ? tag.getLong("last_placed") : Long.MIN_VALUE;
        if (level != null && level.isClientSide) {
            // Client resync: clear this bench's animation, then register the current one.
            WorkbenchAnims.clearBench(getBlockPos());
            WorkbenchAnims.set(worker, anim, animStart, getBlockPos());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
