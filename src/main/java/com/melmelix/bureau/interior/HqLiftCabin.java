/*
 * Runs a lift car as a kinematic entity bound to one shaft by key. Requests queue floor indices,
 * and the server tick walks the car through its door phases and glides it between stops, swapping
 * bay floor blocks and landing door blocks as it goes. A departure mounts every living entity in
 * the car and clears the origin floor. Arrival restores the floor, drops the riders onto it and
 * opens the doors. Phase and the glide's end heights are synced, so clients run the same step()
 * between position updates and time door animation locally. Queue, stop and target persist in save
 * data and are bounded by the shaft on load.
 */
package com.melmelix.bureau.interior;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The lift car: an entity that travels a shaft between its floor stops,
 * carrying the living entities standing inside it. At each stop it places
 * the floor blocks of the bay and drives the landing door blocks.
 *
 * Phases drive the door: open dwell → closing → run → opening → open,
 * or shut while idle.
 */
public class HqLiftCabin extends Entity {

    /**
     * Phase codes kept in the synced PHASE value and in save data.
     */
    public static final int OPEN = 0, CLOSING = 1, MOVING = 2, OPENING = 3, SHUT = 4;
    /**
     * Durations in ticks: door travel, minimum dwell before leaving for a queued call, and how
     * long an open car with no calls and no nearby player waits before shutting.
     */
    public static final int DOOR_TICKS = 16, DWELL = 50, IDLE_SHUT = 400;
    /**
     * Speeds are blocks per tick. The cruise cap is reached about ten blocks from an end, since
     * sqrt(2*0.016*10)+0.035 ≈ 0.60.
     */
    public static final double VMAX = 0.6, ACCEL = 0.016, VMIN = 0.035;

    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(HqLiftCabin.class, EntityDataSerializers.INT);
    /**
     * Start and end stand heights of the glide; both equal the current stop's height while parked.
     */
    private static final EntityDataAccessor<Float> FROM_Y =
            SynchedEntityData.defineId(HqLiftCabin.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TO_Y =
            SynchedEntityData.defineId(HqLiftCabin.class, EntityDataSerializers.FLOAT);
    /**
     * Copy of the shaft's face value for clients; setDoors reads the shaft directly.
     */
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.defineId(HqLiftCabin.class, EntityDataSerializers.INT);

    /**
     * Resolved through HqShafts.byKey on every shaft() call; a key with no shaft makes the server
     * tick discard the car.
     */
    private long shaftKey;
    private int stop;            // current stop index (origin once in transit)
    private int target = -1;     // destination index while MOVING, else -1
    /**
     * Server ticks since the last setPhase; incremented before the phase switch, so the first tick
     * after a change sees 1.
     */
    private int phaseTicks;
    /**
     * Consecutive OPEN ticks with no non-spectator player near the bay.
     */
    private int idle;
    /**
     * Pending stop indices served first in, first out; request() adds each index once.
     */
    private final List<Integer> queue = new ArrayList<>();
    private boolean releasing;   // re-entrancy guard while we eject riders
    /**
     * tickCount when this side last saw PHASE change; doorOpen measures from it, so each side
     * times the doors on its own clock.
     */
    private int clientPhaseStart;
    private int lastPhase = -1;

    public HqLiftCabin(EntityType<? extends HqLiftCabin> type, Level level) {
        super(type, level);
        this.noPhysics = true;             // kinematic — position is driven by the phases, not physics
        this.setNoGravity(true);
    }

    // ---- spawning ---------------------------------------------------------

    static HqLiftCabin create(ServerLevel level, HqShafts.Shaft s, int k) {
        // Null when the entity type cannot create an instance, and callers get that null back.
        HqLiftCabin c = HqInteriorRegistry.LIFT_CABIN.get().create(level);
        if (c == null) return null;
        c.shaftKey = s.key();
        c.stop = k;
        c.entityData.set(FACE, s.face);
        c.entityData.set(PHASE, SHUT);
        c.entityData.set(FROM_Y, (float) s.standY(k));
        c.entityData.set(TO_Y, (float) s.standY(k));
        // x0 + 2 and z0 + 2 centre the car in the 4×4 bay.
        c.moveTo(s.x0 + 2.0, s.standY(k), s.z0 + 2.0, 0f, 0f);
        // Only the starting stop keeps floor blocks; every other bay is cleared and every landing
        // door closed, so the column is open for travel.
        for (int i = 0; i < s.floors.length; i++) { c.setFloor(s, i, i == k); c.setDoors(s, i, false); }
        level.addFreshEntity(c);
        return c;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(PHASE, SHUT);
        b.define(FROM_Y, 0f);
        b.define(TO_Y, 0f);
        b.define(FACE, 0);
    }

    // ---- readbacks --------------------------------------------------------

    public int phase() { return entityData.get(PHASE); }
    public int face() { return entityData.get(FACE); }
    long shaftKey() { return shaftKey; }
    int stop() { return stop; }
    HqShafts.Shaft shaft() { return HqShafts.byKey(shaftKey); }
    /** waiting at this floor with doors open or opening */
    boolean openAt(int k) { int p = phase(); return stop == k && (p == OPEN || p == OPENING); }
    /** at this floor and not in transit, whatever the doors are doing */
    boolean parkedAt(int k) { int p = phase(); return stop == k && p != MOVING; }
    /** the floor it is HEADING to while in transit, else the stop it is at */
    int heading() { return phase() == MOVING && target >= 0 ? target : stop; }
    /** 0 shut .. 1 open, interpolated over the door phases. */
    public float doorOpen(float pt) {
        int p = phase();
        // Example: 8 ticks into OPENING with pt 0 gives t = 8/16 = 0.5, half open; after 16 ticks
        // CLOSING yields 0.
        float t = (tickCount - clientPhaseStart + pt) / (float) DOOR_TICKS;
        return switch (p) {
            case OPENING -> Mth.clamp(t, 0f, 1f);
            case OPEN -> 1f;
            case CLOSING -> 1f - Mth.clamp(t, 0f, 1f);
            default -> 0f;
        };
    }
    /** true while the landing-side doors should be drawn open with the car present */
    public boolean drawsLandingDoors() { int p = phase(); return p == OPENING || p == OPEN || p == CLOSING; }

    // ---- commands (server) ------------------------------------------------

    void request(int k) {
        HqShafts.Shaft s = shaft();
        // Out-of-range indices, or a car whose shaft is gone, ignore the call.
        if (s == null || k < 0 || k >= s.floors.length) return;
        int p = phase();
        // A call for the floor the car is parked at is served on the spot: shut or closing doors
        // reopen, open doors just stop the idle count, and any queued copy is dropped.
        if (k == stop && p != MOVING) {
            if (p == SHUT || p == CLOSING) { setPhase(OPENING); setDoors(s, stop, true); playDoor(true); }
            idle = 0;
            queue.remove(Integer.valueOf(k));
            return;
        }
        // A call for the floor already being travelled to is dropped, since arrive() serves it.
        if (p == MOVING && k == target) return;
        if (!queue.contains(k)) queue.add(k);
    }

    /**
     * Every phase change goes through here so phaseTicks counts from that change.
     */
    private void setPhase(int p) { entityData.set(PHASE, p); phaseTicks = 0; }

    // ---- dispatch ---------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        int p = phase();
        // Runs on both sides, so the door animation clock restarts whenever the synced phase
        // changes.
        if (p != lastPhase) { lastPhase = p; clientPhaseStart = tickCount; }
        if (level().isClientSide) {
            // lerpTo leaves the height alone while MOVING, so this local glide is what keeps
            // motion smooth between position syncs.
            if (p == MOVING) step(); // smooth the glide between sync beats
            return;
        }
        HqShafts.Shaft s = shaft();
        if (s == null) { discard(); return; }
        // Checked on one tick in forty (tickCount 7, 47, 87 …); if this car removes itself, the
        // rest of the tick is skipped.
        if (tickCount % 40 == 7 && duplicate()) return; // periodic check for a second car on this shaft
        phaseTicks++;
        switch (p) {
            case OPEN -> {
                if (phaseTicks % 20 == 0) setFloor(s, stop, true); // re-assert the bay floor
                // A non-spectator player within 5 blocks sideways or 1 block vertically of the car
                // box keeps idle at zero.
                boolean near = !level().getEntitiesOfClass(Player.class,
                        inside(s, stop).inflate(5, 1, 5), e -> !e.isSpectator()).isEmpty();
                idle = near ? 0 : idle + 1;
                // A waiting call closes the doors after DWELL ticks; with no calls the doors close
                // only after IDLE_SHUT ticks with nobody near.
                if (!queue.isEmpty() && phaseTicks >= DWELL) { setPhase(CLOSING); playDoor(false); }
                else if (queue.isEmpty() && idle >= IDLE_SHUT) { setPhase(CLOSING); playDoor(false); }
            }
            case CLOSING -> {
                // Door blocks stay open throughout CLOSING, so reopening needs only the phase
                // change; anyone alive in the doorway holds the doors open.
                if (someoneInDoorway(s)) { setPhase(OPENING); playDoor(true); } // reopen for a late boarder
                else if (phaseTicks >= DOOR_TICKS) {
                    // Door blocks close only when the animation ends, and a waiting call then
                    // departs at once.
                    setDoors(s, stop, false);
                    setPhase(SHUT);
                    if (!queue.isEmpty()) depart(s);
                }
            }
            case MOVING -> {
                if (step()) arrive(s);
                else if (phaseTicks == 3) announce(s, target, true); // "going up/down"
                for (Entity e : getPassengers()) { positionRider(e, Entity::setPos); e.resetFallDistance(); } // keep the rider glued through the glide
            }
            // Restarting idle makes the idle count begin only once the doors are fully open.
            case OPENING -> { if (phaseTicks >= DOOR_TICKS) { setPhase(OPEN); idle = 0; } }
            case SHUT -> {
                if (phaseTicks % 20 == 0) setFloor(s, stop, true); // re-assert the bay floor
                if (!queue.isEmpty()) {
                    int k = queue.get(0);
                    // A head entry equal to the current stop opens the doors here instead of
                    // departing.
                    if (k == stop) { queue.remove(0); setPhase(OPENING); setDoors(s, stop, true); playDoor(true); }
                    else depart(s);
                }
            }
        }
    }

    /** one step from FROM toward TO, speeding up off FROM and slowing into TO; true on arrival */
    private boolean step() {
        // Both ends come from synced data, so client and server compute the same glide.
        double from = entityData.get(FROM_Y);
        double to = entityData.get(TO_Y);
        double y = getY();
        double rem = Math.abs(to - y);
        // Speed is the least of the cap, a braking term from the distance left and a start-up term
        // from the distance covered. Example: leaving with 10 blocks to go, braking gives
        // sqrt(0.32)+0.02 ≈ 0.59 and start-up gives 0.035, so the car moves 0.035.
        double v = Math.min(VMAX, Math.min(Math.sqrt(2 * ACCEL * rem) + 0.02, Math.sqrt(2 * ACCEL * Math.abs(y - from)) + VMIN));
        // Within one step of the target it snaps onto TO instead of overshooting; the braking term
        // never drops below 0.02, so the last approach cannot stall.
        if (rem <= v + 1.0e-4) { setPos(getX(), to, getZ()); return true; }
        setPos(getX(), y + Math.signum(to - y) * v, getZ());
        return false;
    }

    private void depart(HqShafts.Shaft s) {
        // The head entry is consumed even when it equals the current stop, and the car then simply
        // stays SHUT.
        int k = queue.remove(0);
        if (k == stop) return;
        target = k;
        // Mounting is forced for every living, non-spectator entity in the car that is not already
        // riding.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, inside(s, stop),
                e -> !e.isSpectator() && !e.isPassenger() && e.isAlive())) {
            e.startRiding(this, true);
        }
        // The origin floor becomes air so the car can leave through it; arrive() places only the
        // destination floor.
        setFloor(s, stop, false);
        // stop still names the origin while MOVING, so the heights come from it.
        entityData.set(FROM_Y, (float) s.standY(stop));
        entityData.set(TO_Y, (float) s.standY(target));
        setPhase(MOVING);
        level().playSound(null, getX(), getY() + 2, getZ(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.35f, 0.55f);
    }

    private void arrive(HqShafts.Shaft s) {
        stop = target;
        target = -1;
        // Resets the height to the exact stand height, since TO_Y was stored as a float.
        setPos(getX(), s.standY(stop), getZ());
        // Floor blocks go in before riders are released, so they land on a solid floor.
        setFloor(s, stop, true);
        // The finally block clears releasing even if a dismount throws.
        releasing = true;
        try {
            // Iterates a copy because each stopRiding removes the rider from the passenger list.
            for (Entity e : List.copyOf(getPassengers())) {
                e.stopRiding();
                e.teleportTo(e.getX(), s.standY(stop), e.getZ());
                e.resetFallDistance();
            }
        } finally { releasing = false; }
        queue.remove(Integer.valueOf(stop));
        setDoors(s, stop, true);
        setPhase(OPENING);
        level().playSound(null, getX(), getY() + 2, getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.8f, 1.26f);
        playDoor(true);
        announce(s, stop, false);
    }

    private void announce(HqShafts.Shaft s, int k, boolean going) {
        MutableComponent line = HqLifts.stopName(s, k);
        // Up or down comes from comparing the target's stand height with the car's current height.
        if (going) line = Component.translatable(s.standY(k) > getY() ? "hq.lift.going_up" : "hq.lift.going_down", line);
        line = line.withStyle(ChatFormatting.GOLD);
        // Going lines reach players in the car box at its current height (k = -1), arrival lines
        // players in the box at the stop, each widened by half a block; true puts the line above
        // the hotbar.
        for (Player p : level().getEntitiesOfClass(Player.class, inside(s, going ? -1 : k).inflate(0.5))) {
            p.displayClientMessage(line, true);
        }
        for (Entity e : getPassengers()) if (e instanceof ServerPlayer sp) sp.displayClientMessage(line, true);
    }

    private void playDoor(boolean open) {
        level().playSound(null, getX(), getY() + 1.5, getZ(),
                open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.45f, open ? 1.35f : 1.2f);
    }

    // ---- helpers ----------------------------------------------------------

    /** the car's interior at stop k, or at its current height when k < 0 */
    AABB inside(HqShafts.Shaft s, int k) {
        // Spans 4×4 from the shaft corner, from 0.25 below the stand height to 4 above.
        double y = k < 0 ? getY() : s.standY(k);
        return new AABB(s.x0, y - 0.25, s.z0, s.x0 + 4, y + 4.0, s.z0 + 4);
    }

    private boolean someoneInDoorway(HqShafts.Shaft s) {
        int z = s.doorZ();
        double y = s.standY(stop);
        // Covers the two door columns, three blocks up from the stand height, one block deep in
        // the door plane.
        AABB door = new AABB(s.x0 + 1, y, z, s.x0 + 3, y + 3, z + 1);
        return !level().getEntitiesOfClass(LivingEntity.class, door, e -> !e.isSpectator() && e.isAlive()).isEmpty();
    }

    /** {@code on} ⇒ the 4×4 bay at stop k is lift floor blocks;
     *  {@code off} ⇒ any lift floor blocks there become air so the car can pass through the column. */
    void setFloor(HqShafts.Shaft s, int k, boolean on) {
        BlockState want = on ? HqInteriorRegistry.LIFT_FLOOR.get().defaultBlockState() : Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = s.x0; x <= s.x0 + 3; x++) {
            for (int z = s.z0; z <= s.z0 + 3; z++) {
                m.set(x, s.floors[k], z);
                // Unloaded positions are skipped; the periodic floor re-assert in OPEN and SHUT
                // fills them in later.
                if (!level().isLoaded(m)) continue;
                BlockState have = level().getBlockState(m);
                // Placing skips blocks already in the wanted state; clearing touches only lift
                // floor blocks, so other blocks in the bay stay.
                if (on ? have == want : !have.is(HqInteriorRegistry.LIFT_FLOOR.get())) continue;
                level().setBlock(m, want, 3);
            }
        }
    }

    void setDoors(HqShafts.Shaft s, int k, boolean open) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        Direction f = s.face == 0 ? Direction.NORTH : Direction.SOUTH;
        for (int x = s.x0 + 1; x <= s.x0 + 2; x++) {
            for (int row = 0; row < 3; row++) {
                // Door blocks sit in the two middle columns, rows one to three above the floor
                // block, in the door plane.
                m.set(x, s.floors[k] + 1 + row, s.doorZ());
                if (!level().isLoaded(m)) continue;
                BlockState want = HqInteriorRegistry.LIFT_DOOR.get().defaultBlockState()
                        .setValue(HqLiftDoorBlock.FACING, f)
                        .setValue(HqLiftDoorBlock.OPEN, open)
                        .setValue(HqLiftDoorBlock.RIGHT, s.rightLeaf(x))
                        .setValue(HqLiftDoorBlock.ROW, row);
                // Writes only when the state differs, avoiding a block update on every call.
                if (level().getBlockState(m) != want) level().setBlock(m, want, 3);
            }
        }
    }

    /** if another car claims this shaft, the one with the higher id removes itself */
    private boolean duplicate() {
        HqShafts.Shaft s = shaft();
        // Searches the whole shaft height, from two below its bottom to six above its top.
        AABB col = new AABB(s.x0, s.bottom() - 2, s.z0, s.x0 + 4, s.top() + 6, s.z0 + 4);
        for (HqLiftCabin o : level().getEntitiesOfClass(HqLiftCabin.class, col, c -> c != this)) {
            // Comparing ids leaves the lowest-id car on a shaft running; every other one removes
            // itself at its next check.
            if (o.shaftKey == shaftKey && o.getId() < getId()) {
                releasing = true;
                ejectPassengers();
                releasing = false;
                discard();
                return true;
            }
        }
        return false;
    }

    /**
     * True only while the car itself is dismounting riders, in arrive(), duplicate() or
     * evacuate().
     */
    boolean releasing() { return releasing; }

    /** dismount a rider and put them just outside the door of the floor the car is at or heading to */
    void evacuate(Entity e) {
        // Without a shaft the rider is still dismounted but not moved.
        HqShafts.Shaft s = shaft();
        releasing = true;
        try { e.stopRiding(); } finally { releasing = false; }
        if (s != null) {
            // Mid-travel this is the target floor, so the rider lands where the car was headed.
            int k = heading();
            e.teleportTo(s.x0 + 2.0, s.standY(k), s.doorZ() + 0.5 + s.out() * 1.0);
        }
    }

    // ---- riding -----------------------------------------------------------

    @Override protected boolean canAddPassenger(Entity p) { return getPassengers().size() < 12; }
    @Override public boolean shouldRiderSit() { return false; } // stand in it

    @Override
    protected void positionRider(Entity p, Entity.MoveFunction move) {
        // Riders keep their own x and z and follow only the car's height, so several can stand
        // anywhere in the car.
        move.accept(p, p.getX(), getY(), p.getZ());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(passenger.getX(), getY(), passenger.getZ());
    }

    // ---- network smoothing ------------------------------------------------

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // During travel the client advances the glide itself between syncs;
        // only snap when idle or badly desynced so it never fights the motion.
        if (phase() != MOVING || Math.abs(y - getY()) > 3.0) setPos(x, y, z);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (level().isClientSide && key.equals(PHASE) && phase() != MOVING) {
            // landing: snap precisely to the rung
            double to = entityData.get(TO_Y);
            // An arriving client glide may stop short; OPENING within 3 blocks of TO_Y is snapped
            // onto it, and larger gaps are left to position sync.
            if (phase() == OPENING && Math.abs(getY() - to) < 3) setPos(getX(), to, getZ());
        }
    }

    // ---- world contract: it is scenery-on-rails ---------------------------

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public void push(Entity other) { }
    public boolean fireImmune() { return true; }

    /**
     * Culling box widened around the entity's own box so the drawn car
     * is not culled while still on screen.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Example: for an entity box from y to y+h this yields y−1.5 to y+h+1.5, widened 1.5
        // blocks on each horizontal side.
        return getBoundingBox().inflate(1.5, 1.0, 1.5).expandTowards(0, 1, 0).move(0, -0.5, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        shaftKey = tag.getLong("Shaft");
        stop = tag.getInt("Stop");
        // A missing Target reads as -1, matching the save side, which omits it while not
        // travelling.
        target = tag.contains("Target") ? tag.getInt("Target") : -1;
        int p = tag.getInt("Phase");
        queue.clear();
        for (int k : tag.getIntArray("Queue")) queue.add(k);
        HqShafts.Shaft s = shaft();
        if (s != null) {
            entityData.set(FACE, s.face);
            // stop is clamped and queue entries past the last floor dropped, so indices stay
            // within the shaft.
            stop = Mth.clamp(stop, 0, s.floors.length - 1);
            queue.removeIf(k -> k >= s.floors.length);
            // A saved journey with a valid target resumes from the origin stop toward the target.
            if (p == MOVING && target >= 0 && target < s.floors.length) {
                entityData.set(FROM_Y, (float) s.standY(stop));
                entityData.set(TO_Y, (float) s.standY(target));
            } else {
                target = -1;
                // Anything else loads parked: open or opening becomes OPEN, every other phase
                // SHUT.
                p = (p == OPEN || p == OPENING) ? OPEN : SHUT;
                entityData.set(FROM_Y, (float) s.standY(stop));
                entityData.set(TO_Y, (float) s.standY(stop));
            }
        }
        // With no shaft the saved phase is kept, and the first tick discards the car.
        entityData.set(PHASE, p);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putLong("Shaft", shaftKey);
        tag.putInt("Stop", stop);
        if (target >= 0) tag.putInt("Target", target);
        tag.putInt("Phase", phase());
        // Queue order is preserved, so the oldest call is still served first after loading.
        int[] q = new int[queue.size()];
        for (int i = 0; i < q.length; i++) q[i] = queue.get(i);
        tag.putIntArray("Queue", q);
    }
}
