package com.melmelix.forge;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.PlayerFx;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.client.LowPerf;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.item.SafeStacks;
import com.melmelix.power.ModDamage;
import com.melmelix.quest.QuestLog;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.realm.NidavellirRealm;
import com.melmelix.world.realm.NidavellirShape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The forge at the mold: an immovable entity that runs one forging at a time.
 * WAITING until someone stands in the target zone, then ALIGN (the door opens,
 * the ring turns, the metal melts), POUR (the crucible pours into the mold),
 * BEAM (the star beam burns everyone in the zone), COOL, and CRACK (the mould
 * is split and the forged item revealed).
 */
public class ForgeEntity extends Entity {

    /**
     * Stored in synced data as the ordinal, so reordering or inserting constants changes how saved
     * and synced phase numbers are read back.
     */
    public enum Phase { IDLE, WAITING, ALIGN, POUR, BEAM, COOL, CRACK }

    /** ticks in WAITING before the forge cancels and refunds (2 minutes). */
    public static final int WAIT_TICKS = 2400;
    /** the door: 75 ticks from shut to open or back — 3.75 s. */
    public static final int DOOR_TICKS = 75;
    /** ALIGN: the ring starts turning at t=90. */
    public static final int OPEN_TICKS = 90;
    /**
     * Unused here beside the other ALIGN timings; kept public with them.
     */
    public static final int SKY_TICKS = 70;
    /** ALIGN: metal melts in the crucible from t=160. */
    public static final int MELT_START = 160;
    /**
     * MELT_START + MELT_TICKS = 260, which equals ALIGN_TICKS, so ALIGN ends exactly when the pour
     * is due.
     */
    public static final int MELT_TICKS = 100;
    /** ALIGN: pour begins at t=260. */
    public static final int ALIGN_TICKS = 260;
    /** POUR: the spill starts at t=6 and the stream runs for 70 ticks. */
    public static final int POUR_SPILL = 6;
    /**
     * The stream sound runs from spill tick k=0 to k<70, i.e. POUR t=6..75, and the quench sounds
     * at k=70.
     */
    public static final int POUR_RUN = 70;
    /** POUR: metal crosses the notch for 110 ticks after the spill. */
    public static final int POUR_DRAIN = 110;
    /**
     * Not read in this class.
     */
    public static final int POUR_TAIL = 40;
    public static final int POUR_SHOT = 100;
    /** POUR: the ring locks into place at this tick. */
    public static final int LOCK_AT = 150;
    /** POUR: the beam fires at t=170. */
    public static final int POUR_TICKS = 170;
    /** the ring's travel: 270 ticks to the split, 50 more to seat. */
    public static final int RING_TICKS = 320;
    /** the ring's position at the split of its curve. */
    private static final float RING_SPLIT = 0.62f;
    /** the beam stands for 600 ticks (30 s). */
    public static final int BEAM_TICKS = 600;
    /** post-fire: the forge cools before it is cracked open. */
    public static final int COOL_TICKS = 200;
    /** CRACK: three blows (t=14, 30, 46); the last splits the mould and
     *  reveals the item; the phase ends at 72. */
    public static final int[] CRACK_BLOWS = { 14, 30, 46 };
    /**
     * Must be one of CRACK_BLOWS, or no blow is treated as the splitting one while reveal still
     * fires at this tick.
     */
    public static final int CRACK_SPLIT = 46;
    /**
     * Ends CRACK 26 ticks after the split, leaving room for the trickling chips shown after t=60.
     */
    public static final int CRACK_TICKS = 72;

    /** share of max health the beam burns each second, never below 1 HP. */
    public static final float BEAM_SHARE = 0.05f;
    /** held players with less max health than this are killed when the beam fires. */
    public static final float MIN_HEALTH = 400.0f;

    /**
     * Phase and tick count are synced so the client can time particles and rendering without its
     * own clock.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(ForgeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TICKS =
            SynchedEntityData.defineId(ForgeEntity.class, EntityDataSerializers.INT);
    /**
     * Door position 0..DOOR_TICKS, kept apart from TICKS because the door keeps moving across
     * phase changes.
     */
    private static final EntityDataAccessor<Integer> DOOR =
            SynchedEntityData.defineId(ForgeEntity.class, EntityDataSerializers.INT);
    /** the door's position, where its sounds are heard. */
    public static final Vec3 DOOR_AT = new Vec3(NidavellirRealm.STAR.x + 300.0,
            165.0, NidavellirRealm.STAR.z);
    /** the crafted result, revealed when the mould cracks. */
    private static final EntityDataAccessor<ItemStack> PRODUCT =
            SynchedEntityData.defineId(ForgeEntity.class, EntityDataSerializers.ITEM_STACK);

    /** Uru blocks to return if the forging is cancelled or abandoned — server only. */
    private int refundBlocks;
    /** other materials to return on refund. Server state, saved. */
    private final List<ItemStack> refundExtra = new ArrayList<>();
    /** players held by this forge. Server state. */
    private final Set<UUID> holding = new HashSet<>();

    /** players pinned to the mold while the forging runs (not persisted) */
    static final Set<UUID> HELD = ConcurrentHashMap.newKeySet();
    /** held players while the beam stands */
    static final Set<UUID> BEAMING = ConcurrentHashMap.newKeySet();
    /** modifier id for the movement hold */
    private static final ResourceLocation HOLD_ID = MelmeLixMod.id("forge_hold");

    /**
     * No physics and no gravity: the forge must stay on the mold, since tick() discards it once it
     * drifts more than 2 blocks away.
     */
    public ForgeEntity(EntityType<? extends ForgeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** true while a player is pinned in the forging hold */
    public static boolean isHeld(Player player) {
        // Static and not saved, so after a restart nobody counts as held.
        return HELD.contains(player.getUUID());
    }

    /**
     * Ends a player's hold, server-side: restores gravity and movement and
     * releases the cutscene hold. Returns true if the player was held.
     */
    public static boolean abort(ServerPlayer player) {
        // Returns early when the player was not held, so gravity and attributes are left alone for
        // players this class never pinned.
        if (!HELD.remove(player.getUUID())) return false;
        BEAMING.remove(player.getUUID());
        player.setNoGravity(false);
        // Removes the movement and jump modifiers; without this the player stays unable to move
        // after the hold ends.
        stuck(player, false);
        Cutscenes.release(player);
        return true;
    }

    /** Ends the player's hold; any running forging that held them and now
     *  holds nobody is called off, its Uru and materials dropped at the
     *  forge, and it goes idle. Otherwise a plain abort. */
    public static boolean abortAndRefund(ServerPlayer player) {
        UUID id = player.getUUID();
        // Without a server level or a hold there is nothing to refund, so this falls back to the
        // plain abort.
        if (!HELD.contains(id) || !(player.level() instanceof ServerLevel level)) {
            return abort(player);
        }
        // Only forges within 64 blocks of the mold that list this player are looked at.
        List<ForgeEntity> forges = level.getEntitiesOfClass(ForgeEntity.class,
                new AABB(NidavellirRealm.MOLD, NidavellirRealm.MOLD).inflate(64.0),
                f -> f.holding.contains(id));
        // The abort must come before the checks below: it clears the player from HELD, so held()
        // drops them from the forge's list and finds out whether anyone else remains.
        abort(player);
        for (ForgeEntity f : forges) {
            Phase ph = f.phase();
            // only a running forging (ALIGN, POUR, BEAM) is refunded
            if (!(ph == Phase.ALIGN || ph == Phase.POUR || ph == Phase.BEAM)) continue;
            // held() also prunes holding of players no longer in HELD.
            if (f.held(level)) continue; // someone else is still held — the forging goes on
            // Dropped one block above the forge so the items don't spawn inside it.
            if (f.refundBlocks > 0) dropUru(level, f.position().add(0, 1, 0), f.refundBlocks);
            for (ItemStack part : f.refundExtra) {
                ItemEntity back = new ItemEntity(level, f.getX(), f.getY() + 1.0,
                        f.getZ(), part.copy());
                // Unlimited lifetime so refunded materials don't despawn before the owner returns.
                back.setUnlimitedLifetime();
                level.addFreshEntity(back);
            }
            // Zeroed after dropping so a later cancel, fail or save can't refund the same
            // materials again.
            f.refundBlocks = 0;
            f.refundExtra.clear();
            f.entityData.set(PRODUCT, ItemStack.EMPTY); // no forged item
            // Release before going idle so no player is left pinned with the forge already idle.
            f.release(level);
            f.setPhase(Phase.IDLE);
        }
        return true;
    }

    /**
     * Always placed on the mold; anywhere farther than 2 blocks would be discarded on the first
     * server tick.
     */
    public static ForgeEntity create(Level level) {
        ForgeEntity forge = new ForgeEntity(ModEntities.FORGE.get(), level);
        Vec3 at = NidavellirRealm.MOLD;
        forge.moveTo(at.x, at.y, at.z, 0, 0);
        return forge;
    }

    /**
     * An out-of-range ordinal, such as from a bad save tag, reads as IDLE instead of throwing.
     */
    public Phase phase() {
        Phase[] all = Phase.values();
        int i = entityData.get(PHASE);
        return (i >= 0 && i < all.length) ? all[i] : Phase.IDLE;
    }

    public int ticks() { return entityData.get(TICKS); }
    public ItemStack product() { return entityData.get(PRODUCT); }

    /**
     * Every phase change restarts the tick count, so all phase timings count from the tick they
     * begin.
     */
    private void setPhase(Phase phase) {
        entityData.set(PHASE, phase.ordinal());
        entityData.set(TICKS, 0);
    }

    public boolean isBusy() { return phase() != Phase.IDLE; }

    /** true while a forged item still lies at the forge */
    public boolean hasUncollected() {
        // Looks 2 blocks to the sides and 3 up or down around the forge for a display item that is
        // still alive and not empty.
        return !level().getEntitiesOfClass(HeavyItemEntity.class,
                getBoundingBox().inflate(2.0, 3.0, 2.0),
                e -> e.isAlive() && !e.getItem().isEmpty()).isEmpty();
    }

    /** Starts a forging: waits for someone to stand in the target zone. */
    public void begin(ItemStack product, int uruBlocks) {
        begin(product, uruBlocks, List.of());
    }

    /** Server-side: also records extra materials to refund besides the Uru blocks. */
    public void begin(ItemStack product, int uruBlocks, List<ItemStack> extraParts) {
        // Copied so later changes to the caller's stack can't change what the forge reveals.
        entityData.set(PRODUCT, product.copy());
        this.refundBlocks = uruBlocks;
        this.refundExtra.clear();
        // Empty stacks are skipped so a refund never drops empty item entities.
        for (ItemStack s : extraParts) if (!s.isEmpty()) this.refundExtra.add(s.copy());
        setPhase(Phase.WAITING);
    }

    /** Ring alignment for rendering: follows the ring through ALIGN and POUR,
     *  1 while the beam stands, easing back to 0 while cooling. */
    public float alignment(float partialTick) {
        // partialTick keeps the ring moving smoothly between the 20-per-second server ticks.
        float t = ticks() + partialTick;
        return switch (phase()) {
            case WAITING -> 0;
            case ALIGN, POUR -> ringCurve(ringTime(phase(), t));
            case BEAM -> 1;
            // Eases from 1 back to 0 over the first 60 COOL ticks, then holds at 0.
            case COOL -> 1.0f - smooth(Math.min(1, t / 60.0f));
            case CRACK, IDLE -> 0;
        };
    }

    /** Ticks of ring travel: starts at ALIGN t=90, continues through POUR,
     *  and holds at RING_TICKS. */
    public static float ringTime(Phase phase, float t) {
        // ALIGN and POUR join without a jump: ALIGN ends at t=260, giving 170 ring ticks, and POUR
        // t=0 resumes at 260 − 90 = 170. POUR reaches the 320 clamp at t=150, which is LOCK_AT.
        return switch (phase) {
            case ALIGN -> Math.max(0, t - OPEN_TICKS);
            case POUR -> Math.min(RING_TICKS, ALIGN_TICKS - OPEN_TICKS + t);
            case BEAM -> RING_TICKS;
            default -> 0;
        };
    }

    /** Piecewise ring travel: eases in, runs to RING_SPLIT at 270 ticks, then
     *  eases out until fully seated. */
    private static float ringCurve(float rt) {
        // First half: a quadratic ease-in over the first 15% of the way, then constant speed. At
        // x=0.15 both forms give 0.075, so the curve has no step.
        final float HALF = 270, ACCEL = 0.15f;
        if (rt < HALF) {
            float x = rt / HALF;
            float g = x < ACCEL ? x * x / (2 * ACCEL) : x - ACCEL / 2;
            // Dividing by 1 − 0.075 = 0.925 makes g reach exactly 1 at rt=270, so this half ends
            // at RING_SPLIT (0.62).
            return RING_SPLIT * (g / (1 - ACCEL / 2));
        }
        // Second half: a quadratic ease-out over 50 ticks (270..320), from 0.62 up to 1. x is
        // clamped, so rt beyond 320 stays seated at 1.
        float x = Math.min(1, (rt - HALF) / (RING_TICKS - HALF));
        return RING_SPLIT + (1 - RING_SPLIT) * (1 - (1 - x) * (1 - x));
    }

    /**
     * Smoothstep: 0→0, 0.5→0.5, 1→1, flat at both ends. Callers clamp t to 0..1 first.
     */
    private static float smooth(float t) { return t * t * (3 - 2 * t); }

    /** The forging zone: the area around the target. */
    public static AABB targetZone() {
        Vec3 c = NidavellirRealm.TARGET;
        // The zone reaches 2.2 blocks each way from the target and runs from the target's height
        // up to a fixed top of 167.5.
        return new AABB(c.x - 2.2, c.y, c.z - 2.2, c.x + 2.2, 167.5, c.z + 2.2);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientEffects();
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // discarded if it is ever moved off the mold
        if (position().distanceToSqr(NidavellirRealm.MOLD) > 4.0) {
            discard();
            return;
        }

        Phase phase = phase();
        // The count is bumped before the phase logic, so the first tick a phase is handled sees
        // t=1 and never 0.
        int t = ticks() + 1;
        entityData.set(TICKS, t);
        // the door opens while the forging runs and shuts otherwise
        door(level, phase == Phase.ALIGN || phase == Phase.POUR || phase == Phase.BEAM);

        switch (phase) {
            case WAITING -> {
                // Spectators and dead players don't start a forging.
                List<ServerPlayer> standing = level.getEntitiesOfClass(ServerPlayer.class,
                        targetZone(), p -> p.isAlive() && !p.isSpectator());
                if (!standing.isEmpty()) {
                    // everyone in the zone is held for the forging
                    for (ServerPlayer p : standing) { holding.add(p.getUUID()); HELD.add(p.getUUID()); }
                    // Returns straight away, so none of the ALIGN start sounds play when skipping.
                    if (ForgeSkip.allSkip(standing)) {
                        skipToBeam(level);
                        return;
                    }
                    sound(SoundEvents.PISTON_EXTEND, 3, 0.4f);
                    sound(SoundEvents.ANVIL_PLACE, 2, 0.4f);
                    setPhase(Phase.ALIGN);
                } else if (t >= WAIT_TICKS) {
                    // WAIT_TICKS counts from begin(), because setPhase(WAITING) reset the ticks.
                    cancel(level);
                }
            }
            case ALIGN, POUR, BEAM -> {
                // keep the held players pinned; with nobody left, the forging fails
                hold(level);
                if (!held(level)) {
                    fail(level);
                    return;
                }
                tickRunning(level, phase, t);
            }
            case COOL -> {
                // A hiss every 15 ticks with a pitch between 0.5 and 0.8.
                if (t % 15 == 0) sound(SoundEvents.FIRE_EXTINGUISH, 1, 0.5f + random.nextFloat() * 0.3f);
                // the lever releases at t=40
                if (t == 40) {
                    soundAt(LEVER, SoundEvents.LEVER_CLICK, 1.5f, 0.5f);
                    soundAt(LEVER, SoundEvents.CHAIN_PLACE, 1.2f, 0.6f);
                }
                if (t >= COOL_TICKS) setPhase(Phase.CRACK);
            }
            case CRACK -> {
                // Each blow fires on exactly one tick; t only ever rises by one per tick, so none
                // is skipped.
                for (int b : CRACK_BLOWS) if (t == b) blow(b == CRACK_SPLIT);
                // the splitting blow reveals the item
                if (t == CRACK_SPLIT) reveal(level);
                if (t >= CRACK_TICKS) setPhase(Phase.IDLE);
            }
            default -> {}
        }
    }

    /** door 0 (shut) .. {@link #DOOR_TICKS} (open), as the client reads it */
    public int doorTicks() { return entityData.get(DOOR); }

    /** which direction the door is moving */
    public boolean doorOpening() {
        // Must agree with the open condition in tick() and doorOpen(), or the client smooths the
        // door the wrong way.
        Phase p = phase();
        return p == Phase.ALIGN || p == Phase.POUR || p == Phase.BEAM;
    }

    /** A sound to play: event, volume, pitch. */
    @FunctionalInterface public interface Cue { void play(SoundEvent e, float vol, float pitch); }

    /** The door's sounds at door tick d, moving in the given direction. */
    public static void doorCue(int d, boolean opening, Cue cue) {
        // k counts ticks since the motion began in either direction. When closing, d=74 gives k=1
        // and d=0 gives k=75.
        int k = opening ? d : DOOR_TICKS - d;
        // A d of 0 while opening, or 75 while closing, means no motion, so nothing plays.
        if (k <= 0 || k > DOOR_TICKS) return;
        if (k == 1) {
            // first motion
            cue.play(SoundEvents.PISTON_EXTEND, 4, 0.30f);
            cue.play(SoundEvents.IRON_DOOR_OPEN, 4, 0.35f);
            cue.play(SoundEvents.DEEPSLATE_BRICKS_BREAK, 4, 0.40f);
        }
        // the drive running under the plates
        if (k % 5 == 2) cue.play(SoundEvents.GRINDSTONE_USE, 4, 0.26f + 0.05f * ((k / 5) % 3));
        // panels finding their seats
        if (k % 9 == 4) {
            cue.play(SoundEvents.DEEPSLATE_BRICKS_PLACE, 4, 0.45f);
            if (opening) cue.play(SoundEvents.DEEPSLATE_BRICKS_BREAK, 3, 0.35f);
        }
        if (opening && k % 15 == 8) {
            cue.play(SoundEvents.PISTON_CONTRACT, 4, 0.30f);
            cue.play(SoundEvents.CHAIN_PLACE, 3, 0.35f);
        }
        if (k == DOOR_TICKS) {
            cue.play(SoundEvents.ANVIL_LAND, 4, 0.35f);
            cue.play(SoundEvents.IRON_DOOR_CLOSE, 4, 0.30f);
            cue.play(SoundEvents.DEEPSLATE_BRICKS_PLACE, 4, 0.30f);
        }
    }

    /**
     * Ring travel sounds at ring tick rt: a grinding drive rising in pitch,
     * clamps every 20 ticks, and heavier seating every 40.
     */
    public static void ringCue(int rt, Cue cue) {
        // rt≤0 is the ALIGN stretch before t=90, when the ring has not begun to move.
        if (rt <= 0) return;
        // the drive, pitch climbing with the ring's travel
        if (rt % 8 == 0) cue.play(SoundEvents.GRINDSTONE_USE, 4, 0.3f + rt / 600.0f);
        // the clamps
        if (rt % 20 == 10) {
            cue.play(SoundEvents.PISTON_CONTRACT, 4, 0.35f);
            cue.play(SoundEvents.CHAIN_PLACE, 3, 0.4f);
        }
        // the deck falls into register
        if (rt % 40 == 0) {
            cue.play(SoundEvents.IRON_DOOR_CLOSE, 4, 0.4f);
            cue.play(SoundEvents.DEEPSLATE_BRICKS_PLACE, 4, 0.4f);
        }
    }

    /** the ring locks into place */
    public static void lockCue(Cue cue) {
        cue.play(SoundEvents.ANVIL_LAND, 4, 0.4f);
        cue.play(SoundEvents.IRON_DOOR_CLOSE, 4, 0.3f);
        cue.play(SoundEvents.BEACON_POWER_SELECT, 4, 0.5f);
    }

    /** the synced door, smoothed, for the renderer */
    public float doorOpen(float partialTick) {
        int d = entityData.get(DOOR);
        boolean opening = phase() == Phase.ALIGN || phase() == Phase.POUR || phase() == Phase.BEAM;
        // Extrapolates by partialTick in the direction of motion and clamps to 0..75 before
        // scaling to 0..1.
        float f = Math.max(0, Math.min(DOOR_TICKS, d + (opening ? partialTick : -partialTick))) / DOOR_TICKS;
        return smooth(Math.min(1, Math.max(0, f)));
    }

    /** Moves the door a step toward open or shut, plays its sounds for those
     *  outside the hold, and keeps the doorway's barrier in step with it. */
    private void door(ServerLevel level, boolean open) {
        int d = entityData.get(DOOR);
        // Clamped so the door rests at 0 or 75 while idle or while the beam stands.
        int next = Math.max(0, Math.min(DOOR_TICKS, d + (open ? 1 : -1)));
        if (next != d) {
            entityData.set(DOOR, next);
            // The cue reads next > d as the direction, so the sound schedule follows the actual
            // step.
            doorCue(next, next > d, (s, v, p) -> heardAt(level, DOOR_AT, s, v, p));
        }
        // barrier while the door is less than half open; rechecked every 100 ticks
        boolean sealed = next < DOOR_TICKS / 2;
        // The barrier is set only when the door reaches 36 or 37, or every 100 ticks at
        // tickCount%100==7, not every tick, since seal() checks a wall of blocks 13 high.
        if (next != d && (next == DOOR_TICKS / 2 || next == DOOR_TICKS / 2 - 1)
                || tickCount % 100 == 7) seal(level, sealed);
    }

    /**
     * Seals or opens the doorway: fills air in the ring wall around the door
     * with barrier blocks, or clears those barriers again.
     */
    private static void seal(ServerLevel level, boolean shut) {
        // The ring wall around STAR at radius 300. Only blocks with centres from 299.5 to under
        // 300.6 from the star, within 7 of z=0 and y 159..171, are touched.
        double ri = 300.0;
        for (int x = (int) Math.floor(NidavellirRealm.STAR.x + ri - 3);
             x <= (int) Math.ceil(NidavellirRealm.STAR.x + ri + 1); x++) {
            for (int z = -7; z <= 7; z++) {
                double cx = x + 0.5 - NidavellirRealm.STAR.x, cz = z + 0.5 - NidavellirRealm.STAR.z;
                double r = Math.hypot(cx, cz);
                if (r < ri - 0.5 || r >= ri + 0.6) continue;
                for (int y = 159; y <= 171; y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    BlockState now = level.getBlockState(at);
                    // Only air becomes barrier and only barrier becomes air, so the wall's own
                    // blocks are never replaced. Flag 2 sends the change to clients without
                    // neighbour updates.
                    if (shut && now.isAir()) level.setBlock(at, Blocks.BARRIER.defaultBlockState(), 2);
                    else if (!shut && now.is(Blocks.BARRIER)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** true while any held player is alive in this level */
    private boolean held(ServerLevel level) {
        // Players freed elsewhere (abort, tooWeak) leave HELD first; this prunes them from
        // holding.
        holding.removeIf(u -> !HELD.contains(u)); // drop players no longer held
        for (UUID id : holding) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            // A held player only counts when online, alive and in this same level.
            if (p != null && p.isAlive() && p.level() == level) return true;
        }
        return false;
    }

    /**
     * Pins each held player at the hold point: no gravity, no motion, no
     * crouching or gliding, movement and jumping blocked, facing the forge.
     */
    private void hold(ServerLevel level) {
        Vec3 h = NidavellirRealm.HOLD;
        for (UUID id : holding) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            // Players outside this level or no longer in HELD are skipped, not removed; held()
            // does the removal.
            if (p == null || !p.isAlive() || p.level() != level || !HELD.contains(id)) continue;
            p.setNoGravity(true);
            p.setDeltaMovement(Vec3.ZERO);
            p.setShiftKeyDown(false);
            p.setPose(Pose.STANDING);
            if (p.isFallFlying()) p.stopFallFlying();
            // Flying is turned off every tick, so creative flight can't undo the pin.
            p.getAbilities().flying = false;
            p.fallDistance = 0.0f;
            stuck(p, true);
            // teleport only when they drift off the hold point
            if (p.position().distanceToSqr(h) > 0.04)
                p.teleportTo(h.x, h.y, h.z);
            p.setYBodyRot(90.0f);
            // Re-holds the cutscene for 10 ticks every tick, so the cutscene hold lapses about
            // half a second after the forge stops calling this.
            Cutscenes.hold(p, 10);
        }
    }

    /** blocks or restores movement speed and jumping on a held player */
    private static void stuck(ServerPlayer p, boolean on) {
        // Attributes a player lacks are skipped.
        for (Holder<Attribute> a : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance inst = p.getAttribute(a);
            if (inst == null) continue;
            // A transient multiply-total of −1 scales speed and jump to zero; it is not saved with
            // the player. The hasModifier check keeps it from being added twice.
            if (on && !inst.hasModifier(HOLD_ID))
                inst.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            else if (!on && inst.hasModifier(HOLD_ID))
                inst.removeModifier(HOLD_ID);
        }
    }

    /** releases everyone held by this forge */
    private void release(ServerLevel level) {
        // Clears both global sets so the player loses the root effect and the teleport lock too.
        for (UUID id : holding) {
            HELD.remove(id);
            BEAMING.remove(id);
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            // An offline player is only dropped from the sets; their attribute modifier was
            // transient anyway.
            if (p != null) { p.setNoGravity(false); stuck(p, false); }
        }
        holding.clear();
    }

    /** nobody left in the hold: the forge breaks; no item and no refund. */
    private void fail(ServerLevel level) {
        sound(SoundEvents.BEACON_DEACTIVATE, 4, 0.5f);
        sound(SoundEvents.FIRE_EXTINGUISH, 2, 0.6f);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48))) {
            p.displayClientMessage(Component.translatable("message.melmelix.forge.broken"), true);
        }
        // Something is still revealed on a failure, but it is obsidian, not the recipe item.
        entityData.set(PRODUCT, new ItemStack(Items.OBSIDIAN)); // wreckage, not the recipe
        refundBlocks = 0;
        refundExtra.clear();
        release(level);
        // COOL is followed by CRACK, so the wreckage is revealed the same way a success reveals
        // its item.
        setPhase(Phase.COOL); // cools, then cracks open to reveal the wreckage
    }

    private void tickRunning(ServerLevel level, Phase phase, int t) {
        switch (phase) {
            case ALIGN -> {
                // In ALIGN the ring tick is t − 90; ringCue plays nothing before that.
                ringCue(t - OPEN_TICKS, (s, v, p) -> ringSound(level, s, v, p));
                meltSounds(t - MELT_START);
                // Switches at t=260, so POUR picks up the ring with no gap (see ringTime).
                if (t >= MELT_START + MELT_TICKS) setPhase(Phase.POUR);
            }
            case POUR -> {
                // The ring sounds stop at LOCK_AT, when ringTime reaches its 320 clamp, and the
                // lock sound plays once.
                if (t < LOCK_AT) ringCue((int) ringTime(Phase.POUR, t), (s, v, p) -> ringSound(level, s, v, p));
                else if (t == LOCK_AT) lockCue((s, v, p) -> ringSound(level, s, v, p));
                pourSounds(t);
                if (t == 1) { // the lever catches
                    soundAt(LEVER, SoundEvents.LEVER_CLICK, 1.5f, 0.45f);
                    soundAt(LEVER, SoundEvents.PISTON_CONTRACT, 1.5f, 0.5f);
                } else if (t == 8) { // the notch opens
                    soundAt(LEVER, SoundEvents.CHAIN_PLACE, 1.5f, 0.5f);
                    soundAt(NOTCH, SoundEvents.IRON_TRAPDOOR_OPEN, 2.0f, 0.5f);
                }
                // Fires at t=170. fireBeam() changes the phase, so it runs once.
                if (t >= POUR_TICKS) fireBeam(level);
            }
            case BEAM -> {
                // the burn once a second, the hum every 30 ticks
                if (t % 20 == 0) burn(level);
                if (t % 30 == 0) sound(SoundEvents.BEACON_AMBIENT, 4, 1.6f);
                if (t >= BEAM_TICKS) {
                    sound(SoundEvents.BEACON_DEACTIVATE, 4, 0.5f);
                    sound(SoundEvents.FIRE_EXTINGUISH, 2, 0.6f);
                    // Called before release(), while holding still lists the survivors.
                    QuestLog.forgeSurvived(level.getServer(), holding, product());
                    release(level);
                    setPhase(Phase.COOL); // cool, then the item is revealed
                }
            }
            default -> {}
        }
    }

    /** POUR→BEAM: awards the held players, fires the beam, and kills those
     *  too weak to stand in it. */
    private void fireBeam(ServerLevel level) {
        // Everyone held is awarded before any of them is checked for strength, so those killed
        // next still get the advancement.
        for (UUID id : holding) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) ModAdvancements.award(p, "dwarves_forge");
        }
        sound(SoundEvents.BEACON_ACTIVATE, 4, 0.5f);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 3, 0.6f);
        // The phase is set before tooWeak(): when that fails the forge it sets COOL, and setting
        // BEAM after it would undo the failure.
        setPhase(Phase.BEAM);
        if (tooWeak(level)) return; // nobody strong enough was left; the forge failed
        // Only players who survived tooWeak() are in holding at this point.
        BEAMING.addAll(holding);
    }

    /** Skips straight to the beam when every held player opted to skip. */
    private void skipToBeam(ServerLevel level) {
        // Sets the door fully open at once and clears the barrier, since the opening animation is
        // skipped.
        entityData.set(DOOR, DOOR_TICKS); // door fully open
        seal(level, false);                // no barrier in the doorway
        // Pins the players first so they stand at the hold point when the beam fires.
        hold(level);
        fireBeam(level);
    }

    /** sounds of one hammer blow; the splitting blow is heavier */
    private void blow(boolean split) {
        Vec3 at = position().add(0, 0.45, -0.6);
        // The splitting blow uses a fixed low pitch; the others vary between 0.6 and 0.7.
        soundAt(at, SoundEvents.ANVIL_LAND, 1.4f, split ? 0.5f : 0.6f + random.nextFloat() * 0.1f);
        soundAt(at, SoundEvents.DEEPSLATE_BREAK, 1.6f, 0.6f);
        soundAt(at, SoundEvents.STONE_BREAK, 1.2f, 0.5f);
        if (split) {
            soundAt(at, SoundEvents.DEEPSLATE_BRICKS_BREAK, 2.0f, 0.4f);
            soundAt(at, SoundEvents.ANVIL_DESTROY, 1.2f, 0.6f);
        }
    }

    /** crucible sounds while the metal melts */
    private void meltSounds(int m) {
        // m is ALIGN t − 160, so this covers t=160..260.
        if (m < 0 || m > MELT_TICKS) return;
        if (m == 0) {
            soundAt(CRUCIBLE, SoundEvents.FIRECHARGE_USE, 2.5f, 0.5f);
            soundAt(CRUCIBLE, SoundEvents.BLAZE_SHOOT, 1.5f, 0.4f);
        }
        if (m % 6 == 3) soundAt(CRUCIBLE, SoundEvents.LAVA_POP, 1.5f, 0.6f + random.nextFloat() * 0.4f);
        if (m % 25 == 10) soundAt(CRUCIBLE, SoundEvents.LAVA_AMBIENT, 2.0f, 0.6f);
        if (m % 20 == 15) soundAt(CRUCIBLE, SoundEvents.FIRE_AMBIENT, 2.0f, 0.6f);
    }

    /** the pour: the spill, the stream, the quench, the settling. */
    private void pourSounds(int t) {
        // k counts from the spill at POUR t=6.
        int k = t - POUR_SPILL;
        if (k == 0) soundAt(NOTCH, SoundEvents.BUCKET_EMPTY_LAVA, 2.5f, 0.5f);
        // the stream, moving from the notch toward the mold
        if (k >= 0 && k < POUR_RUN && k % 8 == 4)
            soundAt(NOTCH.lerp(position(), k / (double) POUR_RUN),
                    SoundEvents.LAVA_POP, 1.5f, 0.6f + random.nextFloat() * 0.3f);
        if (k == POUR_RUN) { // the quench
            sound(SoundEvents.LAVA_EXTINGUISH, 2, 0.5f);
            sound(SoundEvents.BUCKET_EMPTY_LAVA, 2, 0.6f);
        }
        // the metal settling in the mold
        if (k > POUR_RUN && k < LOCK_AT && k % 10 == 0)
            sound(SoundEvents.LAVA_POP, 1.5f, 0.7f);
    }

    /** a sound at a given position */
    private void soundAt(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to everyone in range, the held players included.
        level().playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * Kills held players (not creative or spectator) whose max health is
     * below {@link #MIN_HEALTH}. If that leaves nobody held, the forge shuts
     * down and fails, and this returns true.
     */
    private boolean tooWeak(ServerLevel level) {
        boolean killed = false;
        var source = ModDamage.source(level, ModDamage.STAR_BEAM);
        // Iterates a copy because players are removed from holding inside the loop.
        for (UUID id : List.copyOf(holding)) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null || !p.isAlive() || p.isCreative() || p.isSpectator()) continue;
            // A max health of exactly 400 passes.
            if (p.getMaxHealth() >= MIN_HEALTH) continue;
            p.displayClientMessage(Component.translatable("message.melmelix.forge.too_weak"), true);
            p.setNoGravity(false);
            stuck(p, false);
            holding.remove(id);
            HELD.remove(id);
            // Zeroed so the damage lands even during the victim's post-hit immunity.
            p.invulnerableTime = 0;
            p.hurt(source, Float.MAX_VALUE);
            // If the huge hit is absorbed or cancelled, health is forced to 0 and death is run
            // directly.
            if (p.isAlive()) { p.setHealth(0); p.die(source); }  // in case the hit did not kill
            killed = true;
        }
        // The forge only fails if this removed someone; a beam started with nobody held is left to
        // tick() to fail.
        if (killed && !held(level)) {
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(64))) {
                // false sends the message to chat, not the action bar.
                p.displayClientMessage(Component.translatable("message.melmelix.forge.shut_down"), false);
            }
            fail(level);
            return true;
        }
        return false;
    }

    /** the beam's burn on everything alive in the zone, sized by max health */
    private void burn(ServerLevel level) {
        var source = ModDamage.source(level, ModDamage.STAR_BEAM);
        // Hits every living entity in the zone, not only held players.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, targetZone(), LivingEntity::isAlive)) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            // each burn takes a share of max health, but never below 1 HP
            float after = Math.max(1.0f, e.getHealth() - e.getMaxHealth() * BEAM_SHARE);
            e.invulnerableTime = 0;
            // A tiny hit, only above 1 HP, for the hurt animation and sound; the real loss is set
            // below.
            if (e.getHealth() > 1.0f) e.hurt(source, 0.01f); // hurt effects + sound
            // Keeps whichever is lower, the health after the hit or the target, but never below 1,
            // so the burn alone never kills.
            if (e.isAlive()) e.setHealth(Math.max(1.0f, Math.min(e.getHealth(), after)));
            // Clears fire so burning can't take the last HP the burn leaves.
            e.clearFire();
        }
    }

    private void reveal(ServerLevel level) {
        sound(SoundEvents.GLASS_BREAK, 2, 0.5f);
        sound(SoundEvents.TOTEM_USE, 1, 1.4f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.4, getZ(), 12, 0.4, 0.2, 0.4, 0.02);
        // the mould opens: the finished item rests on display at the forge
        ItemStack product = product();
        // Empty means there is nothing to show, as after a cancel.
        if (!product.isEmpty()) {
            HeavyItemEntity item = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level);
            item.setItem(product.copy());
            item.moveTo(getX(), getY() + 0.02, getZ(), 0, 0);
            // No gravity and no motion hold it in place on the mold.
            item.setNoGravity(true);
            item.setDeltaMovement(Vec3.ZERO);
            item.setForgeDisplay(true);
            item.setUnlimitedLifetime();
            // No pickup delay, so it can be taken as soon as it appears.
            item.setNoPickUpDelay();
            level.addFreshEntity(item);
        }
        entityData.set(PRODUCT, ItemStack.EMPTY);
        // The refund is cleared once the item exists, so it can't also be refunded.
        refundBlocks = 0;
        refundExtra.clear();
    }

    /** nobody came in time: the forge refunds what it was paid */
    private void cancel(ServerLevel level) {
        // Refunds only from WAITING. A running forging refunds only through abortAndRefund().
        if (refundBlocks > 0) dropUru(level, position().add(0, 1, 0), refundBlocks);
        for (ItemStack s : refundExtra) {
            ItemEntity back = new ItemEntity(level, getX(), getY() + 1.0, getZ(), s.copy());
            back.setUnlimitedLifetime();
            level.addFreshEntity(back);
        }
        refundExtra.clear();
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(32))) {
            p.displayClientMessage(Component.translatable("message.melmelix.forge.cancelled"), true);
        }
        entityData.set(PRODUCT, ItemStack.EMPTY);
        refundBlocks = 0;
        setPhase(Phase.IDLE);
    }

    /** a ring sound at the forge, heard by players outside the hold */
    private void ringSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        heardAt(level, position(), sound, volume, pitch);
    }

    /**
     * Sends a sound at a position to every player in range who is not held;
     * the range grows with the volume.
     */
    private void heardAt(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        // Range is 16 blocks per unit of volume, at least 16: volume 4 reaches 64 blocks.
        double range = Math.max(16, volume * 16);
        // One seed for all receivers, so every client plays the same variant.
        long seed = random.nextLong();
        for (ServerPlayer p : level.players()) {
            // held players don't get these
            if (HELD.contains(p.getUUID())) continue;
            if (p.distanceToSqr(at.x, at.y, at.z) > range * range) continue;
            p.connection.send(new ClientboundSoundPacket(holder, SoundSource.BLOCKS,
                    at.x, at.y, at.z, volume, pitch, seed));
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.BLOCKS, volume, pitch);
    }

    private void sound(Holder<SoundEvent> sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.BLOCKS, volume, pitch);
    }

    private void clientEffects() {
        hearthFire(); // the hearth burns in every phase
        Phase phase = phase();
        // the stream runs from POUR t=68 to t=156
        boolean running = phase == Phase.POUR && ticks() >= 68 && ticks() < 156;
        if ((running || phase == Phase.POUR && ticks() >= 156 || phase == Phase.BEAM && ticks() < 40)
                && random.nextInt(3) == 0) {
            level().addParticle(running ? ParticleTypes.LAVA : ParticleTypes.SMOKE,
                    313.1, 162.1, 0.5 + (random.nextDouble() - 0.5) * 1.6, 0, 0, 0);
        }
        // the pour notch: it drips only while metal crosses it.
        if (phase == Phase.POUR && ticks() >= POUR_SPILL && ticks() < POUR_SPILL + 110 && random.nextInt(3) == 0) {
            level().addParticle(ParticleTypes.LAVA, NOTCH.x - 0.3, NOTCH.y, NOTCH.z, 0, 0, 0);
        }
        // the crucible flares and smokes from ALIGN t=140
        if (phase == Phase.ALIGN && ticks() >= 140) {
            double cx = 329.5, cz = 0.5, top = 181.2;
            if (random.nextInt(2) == 0) {
                level().addParticle(random.nextBoolean() ? ParticleTypes.SMALL_FLAME : ParticleTypes.ELECTRIC_SPARK,
                        cx + (random.nextDouble() - 0.5) * 3.0,
                        top - random.nextDouble() * 3.0,
                        cz + (random.nextDouble() - 0.5) * 3.0, 0, 0.03, 0);
            }
            if (random.nextInt(4) == 0) {
                level().addParticle(ParticleTypes.SMOKE,
                        cx + (random.nextDouble() - 0.5) * 2.0, top + 0.3,
                        cz + (random.nextDouble() - 0.5) * 2.0, 0, 0.05, 0);
            }
        }
        // the cracking: chips and smoke with each blow
        if (phase == Phase.CRACK) crackEffects(); else seenCrack = -1;
        if (phase == Phase.COOL) {
            // steam venting while the forge cools
            for (int i = 0; i < 3; i++) {
                level().addParticle(ParticleTypes.CLOUD,
                        getX() + (random.nextDouble() - 0.5) * 1.2, getY() + 0.3,
                        getZ() + (random.nextDouble() - 0.5) * 1.2,
                        0, 0.06 + random.nextDouble() * 0.05, 0);
            }
            if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + 0.5, getZ(), 0, 0.07, 0);
            }
        } else if (phase == Phase.BEAM) {
            // the beam standing
            Vec3 c = NidavellirRealm.TARGET;
            level().addParticle(ParticleTypes.END_ROD, c.x + (random.nextDouble() - 0.5) * 3.0, 164.5,
                    c.z + (random.nextDouble() - 0.5) * 3.0, 0, 0.02, 0);
            // the mould glowing
            level().addParticle(ParticleTypes.LAVA, getX(), getY() + 0.2, getZ(), 0, 0, 0);
            // sparks over the mould after the first half second
            if (ticks() >= 10) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        getX() + (random.nextDouble() - 0.5) * 1.2, getY() + 0.5,
                        getZ() + (random.nextDouble() - 0.5) * 1.2,
                        (random.nextDouble() - 0.5) * 0.3, 0.1 + random.nextDouble() * 0.15,
                        (random.nextDouble() - 0.5) * 0.3);
            }
        } else if (running) {
            // the stream falling into the mould
            level().addParticle(ParticleTypes.FALLING_LAVA,
                    getX() + (random.nextDouble() - 0.5) * 0.6, getY() + 1.5,
                    getZ() + (random.nextDouble() - 0.5) * 0.6, 0, 0, 0);
        }
    }

    /** the last CRACK tick shown — each blow's burst fires once */
    private int seenCrack = -1;

    /**
     * The cracking, client-side: each blow throws stone chips (and, unless
     * low-performance mode is on, smoke; the split also sparks). After t=60
     * chips keep trickling from the sides.
     */
    private void crackEffects() {
        int t = ticks();
        boolean low = LowPerf.on();
        ParticleOptions ore = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        for (int b : CRACK_BLOWS) {
            // The check for seenCrack below b lets each blow burst once; the 4-tick window still
            // catches a blow when synced ticks skip past its exact tick.
            if (seenCrack < b && t >= b && t < b + 4) { // burst once per blow
                boolean split = b == CRACK_SPLIT;
                // Low-performance mode cuts the chips from 14 to 3 per blow, and from 36 to 6 on
                // the split.
                int n = low ? (split ? 6 : 3) : (split ? 36 : 14);
                for (int i = 0; i < n; i++) {
                    double x = getX() + (random.nextDouble() - 0.5) * (split ? 0.3 : 0.8);
                    double z = split ? getZ() + (random.nextDouble() - 0.5) * 1.4
                            : getZ() - 0.6 + random.nextDouble() * 0.3; // the impact face
                    level().addParticle(ore, x, getY() + 0.45, z,
                            (random.nextDouble() - 0.5) * 0.3, 0.10 + random.nextDouble() * 0.20, (random.nextDouble() - 0.5) * 0.3);
                }
                if (!low) {
                    // smoke at the impact face (skipped on low)
                    for (int i = 0; i < (split ? 8 : 3); i++) {
                        level().addParticle(split ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                                getX() + (random.nextDouble() - 0.5) * 0.8, getY() + 0.5,
                                getZ() + (random.nextDouble() - 0.5) * 0.8, 0, 0.04, 0);
                    }
                    if (split) {
                        for (int i = 0; i < 6; i++) {
                            level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.3,
                                    getZ() + (random.nextDouble() - 0.5) * 1.0,
                                    (random.nextDouble() - 0.5) * 0.25, 0.15 + random.nextDouble() * 0.1, (random.nextDouble() - 0.5) * 0.1);
                        }
                    }
                }
            }
        }
        // chips trickling from the sides after the split
        if (!low && t > 60 && random.nextInt(2) == 0) {
            double side = random.nextBoolean() ? 1 : -1;
            level().addParticle(ore, getX() + side * (0.6 + random.nextDouble() * 0.4),
                    getY() + 0.1, getZ() + (random.nextDouble() - 0.5) * 1.2, 0, 0.02, 0);
        }
        // The tick is recorded after the bursts, so a later frame on the same tick doesn't burst
        // again.
        seenCrack = t;
    }

    /**
     * The hearth under the forge: one particle a tick, picked at random from
     * soul fire, flame, reverse portal, and a coloured glow.
     */
    private void hearthFire() {
        double x = 325.9;
        double y = 159.2;
        double z = 0.5;
        double dz = (random.nextDouble() - 0.5) * 2.6;
        double dy = random.nextDouble() * 3.4;
        switch (random.nextInt(4)) {
            case 0 -> level().addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                    x + random.nextDouble() * 0.6,
                    y + dy * 0.5, z + dz, -0.01, 0.03, 0);
            case 1 -> level().addParticle(ParticleTypes.FLAME,
                    x + random.nextDouble() * 0.6,
                    y + dy * 0.4, z + dz, -0.01, 0.025, 0);
            case 2 -> level().addParticle(ParticleTypes.REVERSE_PORTAL,
                    x + 0.8, y + dy, z + dz, -0.02, 0.01, 0);
            default -> {
                // coloured glow
                int[] glow = {0x5a7cff, 0xa24af0, 0xff8a2a};
                // Colours are 0xRRGGBB; the shifts below split each into red, green and blue
                // floats from 0 to 1.
                int c = glow[random.nextInt(glow.length)];
                level().addParticle(new DustParticleOptions(new Vector3f(
                        ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f), 1.4f),
                        x + 0.4, y + dy, z + dz, -0.02, 0.02, 0);
            }
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, 0);
        builder.define(TICKS, 0);
        builder.define(DOOR, 0);
        builder.define(PRODUCT, ItemStack.EMPTY);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag reads as 0, so an empty save loads IDLE at tick 0.
        entityData.set(PHASE, tag.getInt("Phase"));
        entityData.set(TICKS, tag.getInt("Ticks"));
        // A missing or unreadable product loads as empty.
        entityData.set(PRODUCT, ItemStack.parse(registryAccess(), tag.getCompound("Product")).orElse(ItemStack.EMPTY));
        refundBlocks = tag.getInt("Refund");
        refundExtra.clear();
        if (tag.contains("RefundExtra")) {
            // 10 is the compound tag type; entries that fail to parse are skipped.
            ListTag list = tag.getList("RefundExtra", 10);
            for (int i = 0; i < list.size(); i++)
                ItemStack.parse(registryAccess(), list.getCompound(i)).ifPresent(refundExtra::add);
        } else if (refundBlocks > 0 && product().is(ModItems.STORMBREAKER.get())) {
            // saves without RefundExtra: a pending Stormbreaker also refunds its two sticks
            refundExtra.add(new ItemStack(ModItems.STAR_INFUSED_STICK.get(), 2));
        }
    }

    /** drops Uru blocks at a position in stacks no larger than SafeStacks allows. */
    private static void dropUru(Level level, Vec3 at, int blocks) {
        ItemStack kind = new ItemStack(ModItems.URU_BLOCK.get());
        int cap = SafeStacks.cap(kind);
        // Splits the total into stacks of at most cap, e.g. 150 blocks with a cap of 64 gives 64,
        // 64 and 22.
        for (int n = blocks; n > 0; ) {
            int k = Math.min(n, cap);
            HeavyItemEntity.dropNear(level, at, kind.copyWithCount(k));
            n -= k;
        }
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // The held players are not saved. After a reload a running phase finds nobody held and
        // fails on its first tick.
        tag.putInt("Phase", entityData.get(PHASE));
        tag.putInt("Ticks", entityData.get(TICKS));
        // Product is left out when empty; reading it back falls to ItemStack.EMPTY.
        if (!product().isEmpty()) tag.put("Product", product().save(registryAccess()));
        tag.putInt("Refund", refundBlocks);
        ListTag list = new ListTag();
        for (ItemStack s : refundExtra) SafeStacks.saveInto(list, s, registryAccess());
        tag.put("RefundExtra", list);
    }

    /**
     * Immune to all damage, including the creative and /kill sources that usually bypass
     * invulnerability.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public void kill() {} // the forge can't be killed
    /** frees the held players when the forge is removed, so they aren't left pinned. */
    @Override public void remove(RemovalReason reason) {
        // Without this, removing the forge mid-forging would leave players pinned, rooted and
        // unable to teleport.
        if (!level().isClientSide && !holding.isEmpty()) release((ServerLevel) level());
        super.remove(reason);
    }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Rendered out to 320 blocks, further than the entity default, so the forge stays visible from
     * the door.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 320 * 320; }
    /** culling box covering the door and the whole forge. */
    @Override public AABB getBoundingBoxForCulling() {
        // Covers from 2 blocks inside the door out past the crucible, so the forge is drawn
        // whenever any of it is on screen.
        double x0 = NidavellirRealm.STAR.x + 300.0 - 2.0;
        return new AABB(x0, 158, -17, 335.5, 184, 17);
    }

    static {
        // held players get the root effect
        PlayerFx.addSource(p -> HELD.contains(p.getUUID()) ? 4096 : 0);
        // held players can't teleport away
        TeleportLock.add(p -> HELD.contains(p.getUUID()));
    }

    // the working places, in world coordinates
    private static final Vec3 CRUCIBLE = new Vec3(329.5, 180.0, 0.5);
    /**
     * Taken from the first chute entry as x, y and z.
     */
    private static final Vec3 NOTCH = new Vec3(
            NidavellirShape.CHUTES[0][0], NidavellirShape.CHUTES[0][1], NidavellirShape.CHUTES[0][2]);
    private static final Vec3 LEVER = EitriForging.LEVER_PIVOT;
}
