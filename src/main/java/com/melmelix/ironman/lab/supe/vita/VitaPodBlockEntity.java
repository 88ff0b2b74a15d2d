/*
 * Block entity at the origin of a multiblock rig that places and removes the rig's blocks, takes
 * potion loads, and runs a timed reaction on a player standing on its pad. A static busy flag
 * marks the rig edits made here so that listeners elsewhere ignore them. The integer state moves
 * from IDLE to ARMED through arm, stays ARMED while potions load, becomes RUNNING when
 * lookForRider accepts a powered rider, and returns to IDLE in finish. It falls back to ARMED if
 * the rider leaves. While running, the tick counter t drives every sound, stage change and effect.
 * Each change is pushed to clients as the full saved tag through sync.
 */
package com.melmelix.ironman.lab.supe.vita;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.eye.EyeItem;
import com.melmelix.flashback.sets.war.VitaRayChamber.Stage;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.lab.supe.SupeRegistry;
import com.melmelix.serum.SerumRegistry;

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
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Origin of a formed Vita-Pod. Arm it, then load it from outside the rig with two Speed and
 * two Strength potions. Once loaded and powered, a player standing on the pad is held in
 * place while the timed reaction plays, and ends up with the serum in their CORE slot.
 *
 * <p>The reaction is FX, timed sounds and one visual lightning bolt; the serum is handed out
 * when the cycle ends. A player whose core is taken, or who carries something bound, is
 * refused with a low bass note.
 */
public class VitaPodBlockEntity extends BlockEntity {
    /**
     * Rig states. loadAdditional clamps any saved value into this 0..2 range.
     */
    public static final int IDLE = 0, ARMED = 1, RUNNING = 2;
    /**
     * Number of each potion kind required; loaded() needs both counts at or above it.
     */
    public static final int NEED = 2;

    /**
     * Offsets on the reaction clock t, in ticks. The switch in reaction matches them exactly, so
     * each fires once per cycle. END at 640 ticks is 32 seconds at the standard 20 ticks per
     * second.
     */
    public static final int CLOSE = 0, INJECT = 40, CHARGE = 100, PEAK = 460, DOWN = 520, OPEN = 580, END = 640;

    /** Height of the pad the rider stands on. */
    public static final float PLINTH = 0.375f;

    /**
     * RGB colours that charging alternates between for its flashes.
     */
    private static final int ORANGE = 0xFF8C1A, BLUE = 0x4FA3FF;

    /**
     * Starts IDLE; saved and restored with the rest of the fields below.
     */
    private int state = IDLE;
    /**
     * Counts kept alongside the potions list; load increments them, and revert and finish zero
     * them.
     */
    private int speed, strength;
    /**
     * One single-item copy per accepted potion, so revert can spill exactly what went in.
     */
    private final java.util.List<ItemStack> potions = new java.util.ArrayList<>();
    /**
     * The rider is kept as a UUID and resolved again on every tick by riderPlayer, so no player
     * reference outlives a logout.
     */
    private UUID rider;
    /**
     * Reaction clock, advanced by one per running tick and reset to 0 when a cycle starts, aborts
     * or finishes.
     */
    private int t;
    /**
     * Visual stage; setStage also stamps since, which age() measures from.
     */
    private Stage stage = Stage.OPEN;
    /**
     * Game time of the last setStage call.
     */
    private long since;
    /**
     * gone makes revert run at most once per instance; shapesChecked makes reshape run once, on
     * this instance's first server tick.
     */
    private boolean gone, shapesChecked;
    /**
     * Starts far in the past so the first refusal always passes the 40-tick gap check for any
     * non-negative game time.
     */
    private long refusedAt = -1000;
    /** True while this class is editing the rig's blocks, so those changes don't trigger a revert. */
    static boolean busy;

    public VitaPodBlockEntity(BlockPos pos, BlockState state) {
        super(SupeRegistry.VITA_POD_BE.get(), pos, state);
    }

    public int state() { return state; }
    public int speed() { return speed; }
    public int strength() { return strength; }
    /**
     * True only when both counts have reached NEED; for example, 2 speed and 1 strength is not
     * loaded.
     */
    public boolean loaded() { return speed >= NEED && strength >= NEED; }
    public Stage stage() { return stage; }
    public float age(float partial) {
        // Ticks since the last stage change plus the render partial, clamped so it never goes
        // negative.
        return level == null ? 0 : Math.max(0, level.getGameTime() - since + partial);
    }
    /**
     * Reads 0 whenever the rig is not running, even if t still holds a value.
     */
    public int clock() { return state == RUNNING ? t : 0; }

    public Direction facing() {
        BlockState s = getBlockState();
        // Falls back to NORTH when the current block state has no FACING property.
        return s.hasProperty(VitaPodBlock.FACING) ? s.getValue(VitaPodBlock.FACING) : Direction.NORTH;
    }

    public SupeFormed formed() {
        // A new SupeFormed is built on each call, with its rotation taken from the current facing.
        return new SupeFormed(SupeRegistry.VITA_POD_MACHINE, getBlockPos(), SupeFormed.rotOf(facing()));
    }

    /** Where the rider stands during the reaction: centered over the floor pad, at plinth height. */
    public Vec3 spot() {
        // atBottomCenterOf gives the block's x+0.5, y, z+0.5; adding PLINTH raises it to the pad's
        // surface.
        return Vec3.atBottomCenterOf(getBlockPos()).add(0, PLINTH, 0);
    }

    // =============================== forming & reverting ===============================

    /** Place the rig: the origin becomes the pod block, every other solid part a part block
     *  of the kind for its place; the stage starts open. */
    static void form(ServerLevel level, SupeFormed f) {
        // Set before any setBlock so the rig's own edits don't trigger revert. The finally clears
        // it even if placement throws.
        busy = true;
        try {
            for (var p : f.machine().solidParts()) {
                BlockPos at = f.at(p);
                // Offset (0,0,0) is the origin and gets the pod block with the rig's facing; every
                // other solid part gets a part block whose KIND comes from its offset.
                if (p.x() == 0 && p.y() == 0 && p.z() == 0) {
                    level.setBlock(at, SupeRegistry.VITA_POD.get().defaultBlockState()
                            .setValue(VitaPodBlock.FACING, f.facing()), Block.UPDATE_ALL);
                } else {
                    level.setBlock(at, SupeRegistry.VITA_POD_PART.get().defaultBlockState()
                            .setValue(VitaPodPartBlock.KIND, VitaPodPartBlock.kindAt(p.x(), p.y(), p.z())),
                            Block.UPDATE_ALL);
                }
            }
        } finally { busy = false; }
        // The block entity only exists once the origin block has been placed, so the stage is set
        // after the loop; setStage also syncs.
        if (level.getBlockEntity(f.origin()) instanceof VitaPodBlockEntity be) {
            be.setStage(Stage.OPEN);
        }
    }

    /**
     * The rig broke: spill anything loaded, reset, and turn the remaining parts back into
     * their SUPE ghost blocks.
     */
    void revert(BlockPos broken) {
        // Does nothing on the client, during this class's own edits, after a revert has already
        // begun, or while Mirage is swapping or owns the origin. The pattern variable shadows the
        // level field.
        if (!(level instanceof ServerLevel level) || busy || gone || Mirage.swapping()
                || Mirage.isMirageBlock(level, getBlockPos())) return;
        // Marked before any block changes, so any later revert calls return at once.
        gone = true;

        SupeFormed f = formed();
        busy = true;
        try {
            Vec3 c = Vec3.atCenterOf(getBlockPos()).add(0, 0.5, 0);
            // Loaded potions pop out above the origin as copies, then the list is cleared so
            // nothing can be spilled twice.
            for (ItemStack s : potions) Block.popResource(level, getBlockPos().above(), s.copy());
            potions.clear();
            strength = speed = 0;
            rider = null;
            state = IDLE;
            for (var p : f.machine().solidParts()) {
                BlockPos at = f.at(p);
                // The broken position is skipped and left to whatever is already removing it.
                if (at.equals(broken)) continue;
                BlockState now = level.getBlockState(at);
                // Only blocks that are still pod or part blocks turn back into ghosts; anything
                // else placed there is left alone.
                if (now.is(SupeRegistry.VITA_POD.get()) || now.is(SupeRegistry.VITA_POD_PART.get()))
                    level.setBlock(at, SupeMachines.ghost(f, p), Block.UPDATE_ALL);
            }
            level.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.5f);
            level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12, 0.8, 0.8, 0.8, 0.02);
        } finally { busy = false; }
        // Called after busy is cleared, once every block change is done.
        SupeMachines.forget(level, f);
    }

    /** The block the rig part at {@code pos} stands in for, or null if no part is there. */
    BlockState originalAt(BlockPos pos) {
        // Returns null for positions that are not a part of this rig.
        SupeFormed f = formed();
        SupeMachine.Part p = SupeMachines.partAt(f, pos);
        return p == null ? null : SupeMachines.ghost(f, p);
    }

    // =============================== arming & loading ===============================

    /** Arms an idle rig. */
    void arm(ServerPlayer player) {
        // Only an idle rig can be armed; calls in any other state change nothing.
        if (state != IDLE || level == null) return;
        state = ARMED;
        sync();
        level.playSound(null, getBlockPos(), SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8f, 1.6f);
        level.playSound(null, getBlockPos(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7f, 1.2f);
        player.sendSystemMessage(Component.translatable("message.melmelix.vita_pod.armed").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatable("message.melmelix.vita_pod.load_hint",
                NEED, NEED).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Only the drinkable POTION item counts, so splash and lingering variants are rejected. The
     * normal, long and strong swiftness potions all qualify.
     */
    private static boolean isSpeed(ItemStack s) {
        var c = s.is(net.minecraft.world.item.Items.POTION)
                ? s.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS) : null;
        return c != null && (c.is(net.minecraft.world.item.alchemy.Potions.SWIFTNESS)
                || c.is(net.minecraft.world.item.alchemy.Potions.LONG_SWIFTNESS)
                || c.is(net.minecraft.world.item.alchemy.Potions.STRONG_SWIFTNESS));
    }

    private static boolean isStrength(ItemStack s) {
        var c = s.is(net.minecraft.world.item.Items.POTION)
                ? s.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS) : null;
        return c != null && (c.is(net.minecraft.world.item.alchemy.Potions.STRENGTH)
                || c.is(net.minecraft.world.item.alchemy.Potions.LONG_STRENGTH)
                || c.is(net.minecraft.world.item.alchemy.Potions.STRONG_STRENGTH));
    }

    /** Whether {@link #load} accepts this stack. */
    static boolean isLoadable(ItemStack s) {
        return isSpeed(s) || isStrength(s);
    }

    /** An item used on the rig: a Speed or Strength potion loads the matching slot;
     *  anything else passes on to normal interaction. */
    ItemInteractionResult load(Player player, InteractionHand hand, ItemStack stack) {
        // Checks run in order: running, then not armed, then the matching slot already full. Every
        // potion case returns SUCCESS, including refusals, so the potion is not used in some other
        // way.
        boolean sp = isSpeed(stack), st = isStrength(stack);
        if (!sp && !st) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (state == RUNNING) bar(player, "message.melmelix.vita_pod.busy", ChatFormatting.GRAY);
        else if (state == IDLE) bar(player, "message.melmelix.vita_pod.not_armed", ChatFormatting.GOLD);
        else if (sp ? speed >= NEED : strength >= NEED)
            bar(player, sp ? "message.melmelix.vita_pod.speed_full"
                    : "message.melmelix.vita_pod.strength_full", ChatFormatting.GRAY);
        else {
            // Only one item is kept per use, whatever the stack size.
            potions.add(stack.copyWithCount(1));
            if (sp) speed++; else strength++;
            // Creative players keep the potion and get no bottle.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
                ItemStack bottle = new ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE);
                // An emptied stack is replaced in the hand by the bottle. Otherwise the bottle
                // goes into the inventory, or is dropped if the inventory is full.
                if (stack.isEmpty()) player.setItemInHand(hand, bottle);
                else if (!player.getInventory().add(bottle)) player.drop(bottle, false);
            }
            // Effects where the potion pours in.
            Vec3 c = spot().add(0, 1.0, 0);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 1f, 0.9f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.7f, 1.3f);
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(sp
                                ? new org.joml.Vector3f(0.49f, 0.69f, 0.77f)
                                : new org.joml.Vector3f(1.0f, 0.78f, 0.0f), 1.2f),
                        c.x, c.y, c.z, 12, 0.5, 0.6, 0.5, 0);
            }
            // Synced before the messages so clients already hold the new counts.
            sync();
            if (loaded()) {
                player.displayClientMessage(Component.translatable("message.melmelix.vita_pod.loaded")
                        .withStyle(ChatFormatting.GREEN), false);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE,
                        SoundSource.BLOCKS, 0.8f, 1.5f);
            } else {
                // Progress goes to the action bar, while the loaded notice above goes to chat.
                player.displayClientMessage(Component.translatable("message.melmelix.vita_pod.loading",
                        speed, NEED, strength, NEED).withStyle(ChatFormatting.AQUA), true);
            }
        }
        return ItemInteractionResult.SUCCESS;
    }

    private static void bar(Player p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    // =============================== the tick ===============================

    public static void serverTick(Level level, BlockPos pos, BlockState bs, VitaPodBlockEntity be) {
        // All of the rig's logic runs on the server only.
        if (!(level instanceof ServerLevel sl)) return;
        if (!be.shapesChecked) {
            be.shapesChecked = true;
            // Corrects part kinds once for each block entity instance, for example after the chunk
            // loads.
            be.reshape(sl);
        }
        // An armed, loaded rig only scans for riders on game times divisible by 5; a running rig
        // advances every tick.
        if (be.state == ARMED && be.loaded() && sl.getGameTime() % 5 == 0) {
            be.lookForRider(sl);
        } else if (be.state == RUNNING) {
            be.reaction(sl);
        }
    }

    /** Runs once after loading: sets every part block to the kind that matches its place in the rig. */
    private void reshape(ServerLevel level) {
        // Only part blocks whose KIND differs are rewritten, using UPDATE_CLIENTS, with busy set
        // so revert ignores the change.
        SupeFormed f = formed();
        busy = true;
        try {
            for (var p : f.machine().solidParts()) {
                if (p.x() == 0 && p.y() == 0 && p.z() == 0) continue;
                BlockPos at = f.at(p);
                BlockState now = level.getBlockState(at);
                int want = VitaPodPartBlock.kindAt(p.x(), p.y(), p.z());
                if (now.is(SupeRegistry.VITA_POD_PART.get()) && now.getValue(VitaPodPartBlock.KIND) != want)
                    level.setBlock(at, now.setValue(VitaPodPartBlock.KIND, want), Block.UPDATE_CLIENTS);
            }
        } finally { busy = false; }
    }

    // =============================== riders & the reaction ===============================

    private void lookForRider(ServerLevel level) {
        // No rider is taken while Mirage owns the origin.
        if (Mirage.isMirageBlock(level, getBlockPos())) return;
        Vec3 s = spot();
        // A 0.9-wide box running from 0.4 below the spot to 0.9 above it. With PLINTH 0.375, that
        // is about 0.025 below the block floor up to 1.275 above it.
        AABB cell = new AABB(s.x - 0.45, s.y - 0.40, s.z - 0.45, s.x + 0.45, s.y + 0.90, s.z + 0.45);
        // The first player found decides the outcome; a refusal or missing power returns without
        // checking anyone else.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, cell,
                e -> !e.isSpectator() && e.isAlive())) {
            Component no = refusal(p);
            if (no != null) {
                // Refusals are limited to one message and note per 40 ticks, shared by every
                // player.
                if (level.getGameTime() - refusedAt >= 40) {
                    refusedAt = level.getGameTime();
                    p.displayClientMessage(no, true);
                    level.playSound(null, s.x, s.y + 1, s.z, SoundEvents.NOTE_BLOCK_BASS.value(),
                            SoundSource.BLOCKS, 0.7f, 0.6f);
                }
                return;
            }
            if (!SupeMachines.powered(level, getBlockPos())) {
                // Scans happen on multiples of 5, so this warning appears on game times divisible
                // by 40, once every two seconds.
                if (level.getGameTime() % 40 == 0)
                    bar(p, "message.melmelix.vita_pod.no_power", ChatFormatting.RED);
                return;
            }
            // Starting at t = 0 makes the next reaction tick hit the CLOSE case.
            rider = p.getUUID();
            state = RUNNING;
            t = 0;
            sync();
            return;
        }
    }

    /** Why the pad won't take this player (null = accept): a worn serum or other core, a
     *  storm weapon bond, a bound gauntlet in the inventory, or an eye accessory. */
    static Component refusal(Player p) {
        // Checks run in order: worn serum, any other core item, a storm weapon bond, a bound
        // gauntlet anywhere in the inventory, then an eye accessory. The first match wins.
        ItemStack core = CoreSlot.get(p);
        if (CoreSlot.isSerum(core))
            return Component.translatable("message.melmelix.vita_pod.refuse_serum").withStyle(ChatFormatting.GOLD);
        if (!core.isEmpty())
            return Component.translatable("message.melmelix.vita_pod.refuse_core", core.getHoverName())
                    .withStyle(ChatFormatting.RED);
        var bound = com.melmelix.accessory.CoreSlot.closedBy(p);
        if (bound != null)
            return Component.translatable(bound == com.melmelix.storm.Weapon.MJOLNIR
                            ? "message.melmelix.vita_pod.refuse_mjolnir"
                            : "message.melmelix.vita_pod.refuse_stormbreaker")
                    .withStyle(ChatFormatting.RED);
        var inv = p.getInventory();
        // Every slot in the inventory container is scanned, not just the hotbar.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof com.melmelix.gauntlet.GauntletItem
                    && com.melmelix.gauntlet.GauntletData.isBound(s))
                return Component.translatable("message.melmelix.vita_pod.refuse_gauntlet")
                        .withStyle(ChatFormatting.RED);
        }
        ItemStack acc = AccessorySlot.get(p);
        if (acc.getItem() instanceof EyeItem)
            return Component.translatable("message.melmelix.vita_pod.refuse_accessory", acc.getHoverName())
                    .withStyle(ChatFormatting.RED);
        return null;
    }

    private ServerPlayer riderPlayer(ServerLevel level) {
        // Returns null if no rider is set, the player is offline, in another level, dead, or more
        // than 4 blocks from the spot (squared distance 16).
        if (rider == null) return null;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(rider);
        if (p == null || p.serverLevel() != level || !p.isAlive()) return null;
        return p.position().distanceToSqr(spot()) < 16 ? p : null;
    }

    private void reaction(ServerLevel level) {
        ServerPlayer p = riderPlayer(level);
        Vec3 spot = spot();
        // An abort keeps the potions and counts, so the pad is still loaded and the next scan can
        // start a new cycle.
        if (p == null) {
            // The rider left or wandered off: the rig opens, nothing happens. The pad stays
            // armed and loaded; anyone walking back on re-cycles.
            state = ARMED;
            rider = null;
            t = 0;
            setStage(Stage.OPENING);
            sound(level, spot, SoundEvents.IRON_DOOR_OPEN, 1f, 0.6f);
            return;
        }

        float yaw = facing().toYRot();
        // The rider is pulled back only when more than 0.2 blocks off the spot, but motion and
        // fall distance are cleared every tick.
        if (p.position().distanceToSqr(spot) > 0.2 * 0.2) {
            p.teleportTo(level, spot.x, spot.y, spot.z, java.util.Set.of(), yaw, p.getXRot());
        }
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.fallDistance = 0;
        Vec3 mid = spot.add(0, 1.0, 0);

        // t rises by exactly one per tick, so each case runs once per cycle; ticks between the
        // cases fall to default.
        switch (t) {
            case CLOSE -> {
                setStage(Stage.CLOSING);
                // A second teleport here resets pitch to 0 at the start of the cycle.
                p.teleportTo(level, spot.x, spot.y, spot.z, java.util.Set.of(), yaw, 0); // face forward, level view
                sound(level, mid, SoundEvents.IRON_DOOR_CLOSE, 1f, 0.6f);
                sound(level, mid, SoundEvents.PISTON_EXTEND, 0.8f, 0.5f);
            }
            case INJECT -> setStage(Stage.INJECT);
            case CHARGE -> {
                setStage(Stage.CHARGING);
                sound(level, mid, SoundEvents.BEACON_ACTIVATE, 2f, 0.6f);
            }
            case PEAK -> {
                sound(level, mid, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 1.3f);
                sound(level, mid, SoundEvents.BEACON_POWER_SELECT, 2f, 1.6f);
                // create can return null, in which case no bolt is spawned.
                LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    // The bolt appears three blocks above the origin and is visual only.
                    Vec3 top = net.minecraft.world.phys.Vec3.atBottomCenterOf(getBlockPos().above(3));
                    bolt.moveTo(top.x, top.y, top.z);
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
            }
            case DOWN -> {
                setStage(Stage.POWER_DOWN);
                sound(level, mid, SoundEvents.BEACON_DEACTIVATE, 2f, 0.5f);
                sound(level, mid, SoundEvents.LAVA_EXTINGUISH, 1.5f, 0.6f);
            }
            case OPEN -> {
                setStage(Stage.OPENING);
                sound(level, mid, SoundEvents.FIRE_EXTINGUISH, 1.5f, 0.5f);
                sound(level, mid, SoundEvents.IRON_DOOR_OPEN, 1f, 0.6f);
            }
            default -> {}
        }

        // With INJECT at 40, the jolts fall on ticks 50, 64 and 78.
        if (t == INJECT + 10 || t == INJECT + 24 || t == INJECT + 38) {
            // Three needle jolts during the injection stage.
            p.connection.send(new ClientboundHurtAnimationPacket(p));
            com.melmelix.cinema.ScreenFx.flash(p, 0x6A0A0A, 6);
            p.playNotifySound(SoundEvents.BEE_STING, SoundSource.PLAYERS, 0.9f, 0.7f);
        }
        // Charging effects run for ticks 100 through 519.
        if (t >= CHARGE && t < DOWN) charging(level, p, mid);
        // Exhaust after the power-down: denser smoke while the door is shut, lighter once it opens.
        if (t >= DOWN && t < END && t % 3 == 0) {
            int n = t < OPEN ? 10 : 6;
            level.sendParticles(ParticleTypes.CLOUD, spot.x, spot.y + 1.2, spot.z, n, 0.6, 0.8, 0.6, 0.03);
            level.sendParticles(ParticleTypes.POOF, spot.x, spot.y + 0.3, spot.z, n / 2, 0.9, 0.2, 0.9, 0.02);
        }
        // Checked before the increment, so finish runs on the tick when t equals 640 and t is not
        // advanced further.
        if (t >= END) {
            finish(level, p);
            return;
        }

        // Only setChanged is called, with no client sync, marking the chunk for saving every 20
        // ticks.
        t++;
        // The clock IS the state: a reload picks the rig back up where it left off.
        if (t % 20 == 0) setChanged();
    }

    /** The charge-up phase (CHARGE..DOWN): flashes and screen shake for the rider that
     *  tighten toward the peak, a lighter shake for players nearby, a rising hum, sparks and
     *  dust around the rider, and sparks at the rod tops. */
    private void charging(ServerLevel level, ServerPlayer p, Vec3 mid) {
        // Charge fraction, 0 at tick 100 and 1 at tick 460 (PEAK). For example, tick 280 gives
        // 180/360 = 0.5.
        float k = net.minecraft.util.Mth.clamp((t - CHARGE) / 360f, 0f, 1f);
        // Flash interval: 12 ticks before tick 240, 9 before 380, then 6.
        int every = t < 240 ? 12 : t < 380 ? 9 : 6;
        if ((t - CHARGE) % every == 0) {
            // Colours alternate by flash count: tick 100 is orange and tick 112 is blue. In the
            // 460–469 window a long pale flash replaces them, and 360 is divisible by 6, so one
            // lands at 460.
            boolean orange = ((t - CHARGE) / every) % 2 == 0;
            boolean peak = t >= PEAK && t < PEAK + 10;
            com.melmelix.cinema.ScreenFx.flash(p,
                    peak ? 0xFFF0D8 : orange ? ORANGE : BLUE, peak ? 24 : every - 2);
        }
        if ((t - CHARGE) % 10 == 0) {
            // Shake builds with the charge and holds at full from the peak on; nearby players
            // get a lighter one.
            float strength = t >= PEAK ? 1.9f : 0.2f + 1.5f * k;
            com.melmelix.cinema.ScreenFx.shake(p, 12, strength);
            // Nearby means inside the origin's block box grown by 10 in each direction, excluding
            // the rider.
            for (ServerPlayer o : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(getBlockPos()).inflate(10), x -> x != p))
                com.melmelix.cinema.ScreenFx.shake(o, 12, 0.1f + 0.4f * k);
        }
        if (t % 20 == 0)
            sound(level, mid, SoundEvents.BEACON_AMBIENT, 2f, 0.6f + 1.2f * k);
        if (t % 14 == 0)
            sound(level, mid, SoundEvents.REDSTONE_TORCH_BURNOUT, 0.8f, 0.6f + level.random.nextFloat() * 0.6f);

        // Sparks and dust around the rider.
        if (t % 4 == 0)
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y + 0.4, mid.z,
                    3 + (int) (k * 5), 0.8, 0.9, 0.8, 0.25);
        if (t % 6 == 0) {
            boolean orange = (t / 6) % 2 == 0;
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(orange
                            ? new org.joml.Vector3f(1.0f, 0.55f, 0.1f) : new org.joml.Vector3f(0.3f, 0.65f, 1.0f), 1.6f),
                    mid.x, mid.y, mid.z, 4, 0.4, 0.8, 0.4, 0);
        }

        // Sparks at a random one of the nine rod tops, more often as the charge builds.
        int pulse = k < 0.4f ? 8 : k < 0.8f ? 4 : 2;
        if (t % pulse == 0) {
            SupeFormed f = formed();
            int cell = level.random.nextInt(9);
            // The cell 0..8 maps to a 3x3 grid two blocks up; cell 5, for example, gives offset
            // (1, 2, 0).
            BlockPos rod = f.at(cell % 3 - 1, 2, cell / 3 - 1);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, rod.getX() + 0.5, rod.getY() + 0.9,
                    rod.getZ() + 0.5, 2 + (int) (k * 4), 0.08, 0.15, 0.08, 0.15);
            // Occasional click at the rod, likelier as the charge builds.
            if (level.random.nextFloat() < 0.15f + 0.3f * k)
                sound(level, Vec3.atCenterOf(rod), SoundEvents.COPPER_BULB_TURN_ON,
                        0.5f, 1.4f + level.random.nextFloat() * 0.4f);
        }
    }

    private void finish(ServerLevel level, ServerPlayer p) {
        // Stop the shake, one last flash, then hand over the serum.
        com.melmelix.cinema.ScreenFx.shake(p, 0, 0);
        com.melmelix.cinema.ScreenFx.flash(p, 0xFFF2DC, 30);
        ItemStack serum = new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get());
        // If the core slot does not take the serum, it goes into the inventory, or is dropped at
        // the player if that is full.
        boolean worn = CoreSlot.wear(p, serum);
        if (!worn && !p.getInventory().add(serum)) p.drop(serum, false);
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 0.8f);
        p.displayClientMessage(Component.translatable(worn
                ? "message.melmelix.vita_pod.done_worn" : "message.melmelix.vita_pod.done")
                .withStyle(ChatFormatting.GOLD), false);
        // The potions are used up here rather than spilled, and the rig returns to IDLE and must
        // be armed again.
        potions.clear();
        strength = speed = 0;
        rider = null;
        state = IDLE;
        t = 0;
        setStage(Stage.OPEN);
    }

    private static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent e, float vol, float pitch) {
        level.playSound(null, at.x, at.y, at.z, e, SoundSource.BLOCKS, vol, pitch);
    }

    private void setStage(Stage s) {
        stage = s;
        // Falls back to 0 when no level is attached yet.
        since = level == null ? 0 : level.getGameTime();
        sync();
    }

    private void sync() {
        // setChanged marks the data for saving. On the server, sendBlockUpdated makes clients
        // receive getUpdatePacket.
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("state", state);
        tag.putInt("speed", speed);
        tag.putInt("strength", strength);
        tag.putInt("t", t);
        tag.putString("stage", stage.name());
        tag.putLong("since", since);
        if (rider != null) tag.putUUID("rider", rider);
        var list = new net.minecraft.nbt.ListTag();
        // Empty stacks are left out of the list.
        for (ItemStack s : potions) if (!s.isEmpty()) list.add(s.save(registries));
        tag.put("potions", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The state is clamped into range; the counts and t are read back as stored.
        state = net.minecraft.util.Mth.clamp(tag.getInt("state"), IDLE, RUNNING);
        speed = tag.getInt("speed");
        strength = tag.getInt("strength");
        t = tag.getInt("t");
        Stage s = Stage.OPEN;
        // A missing or unknown stage name falls back to OPEN.
        try { if (tag.contains("stage")) s = Stage.valueOf(tag.getString("stage")); }
        catch (IllegalArgumentException ignored) {}
        stage = s;
        since = tag.getLong("since");
        rider = tag.hasUUID("rider") ? tag.getUUID("rider") : null;
        potions.clear();
        var list = tag.getList("potions", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++)
            ItemStack.parse(registries, list.getCompound(i)).ifPresent(potions::add);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same fields as a save, so state, counts, clock, stage, rider and potions
        // all reach the renderer.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
