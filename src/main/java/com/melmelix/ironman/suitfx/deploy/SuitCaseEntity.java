/*
 * Keeps a suit on the ground as a case entity and runs two timed scenes on the server. The folding
 * scene packs a suit into the case while the player stands by. The unfolding scene puts the stored
 * suit onto the player. Synced data gives clients the state, design id, opener entity id, timer
 * and scene yaw, and clients advance their own clock, snapping it to the timer when it drifts.
 * Each server tick, step holds the player through attribute modifiers, advances the timer, plays
 * the MOMENTS cues that the script position passed, and ends the scene through closeUp,
 * finishUnfold or abortUnfold. The static OPENING map is shared by every case and feeds the held
 * check in Cutscenes, and releaseOpener and the logout handler clear it.
 */
package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.ironman.pod.PodBond;
import com.melmelix.registry.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** A suit case resting on the ground, and the scenes that fold a suit
 *  into it or unfold it onto a player. While a scene runs the player is
 *  held in place and the scene's sound cues play as the timer passes
 *  them (see {@link CaseTimeline}). */
public class SuitCaseEntity extends Entity implements CutsceneSkip.Skippable {

    /**
     * Ordinals travel as the STATE byte, so reordering the constants changes what clients read;
     * state() maps any out-of-range byte to CASE.
     */
    public enum State { FOLDING, CASE, UNFOLDING }

    /**
     * Lengths in raw timer ticks, checked by step: a fold ends once timer reaches 70, an unfold
     * once it reaches 140; cue times are in script time instead, via CaseTimeline.
     */
    public static final int FOLD_TICKS = 70;
    public static final int UNFOLD_TICKS = 140;
    /** How far the opener may stray from the case before the scene ends. */
    public static final double REACH = 5.0;

    /**
     * One id for both held attributes; hold checks hasModifier with it so reapplying every tick
     * never stacks modifiers.
     */
    private static final ResourceLocation HOLD_ID =
            MelmeLixMod.id("suit_case_hold");

    /**
     * State ordinal as a byte; the default defined below is CASE, a resting case.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(SuitCaseEntity.class, EntityDataSerializers.BYTE);
    /**
     * Design UUID as a string, with the empty string meaning no design; designId() turns it back
     * and yields null for empty or malformed text.
     */
    private static final EntityDataAccessor<String> DESIGN =
            SynchedEntityData.defineId(SuitCaseEntity.class, EntityDataSerializers.STRING);
    /**
     * Network entity id of the opener, or -1 when no scene runs, so clients can resolve the player
     * through opener().
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(SuitCaseEntity.class, EntityDataSerializers.INT);
    /**
     * Server timer mirrored to clients, which use it only to correct their local clock.
     */
    private static final EntityDataAccessor<Integer> TIMER =
            SynchedEntityData.defineId(SuitCaseEntity.class, EntityDataSerializers.INT);
    /**
     * The opener's heading in degrees, wrapped by begin and used by moment to place cues sideways.
     */
    private static final EntityDataAccessor<Float> SCENE_YAW =
            SynchedEntityData.defineId(SuitCaseEntity.class, EntityDataSerializers.FLOAT);

    /** Players in a scene, mapped to the id of the case holding them. */
    private static final Map<UUID, Integer> OPENING = new ConcurrentHashMap<>();

    static {
        // Runs once when the class loads and makes Cutscenes count every player in OPENING as
        // held.
        Cutscenes.addHeldSource(p -> OPENING.containsKey(p.getUUID()));
    }

    /**
     * Set to EMPTY whenever the suit leaves the case, so a later remove() has nothing to drop.
     */
    private StoredSuit suit = StoredSuit.EMPTY;

    /**
     * Authoritative scene tick count on the server; it is reset by setState and incremented only
     * in step.
     */
    private int timer;
    /**
     * Server-side opener UUID, null when no scene runs; it is not saved, and loading forces it to
     * null.
     */
    private UUID target;
    /**
     * Latches true once the opener is seen without sneak; only releaseOpener clears it.
     */
    private boolean sneakFree;
    /**
     * Client-side scene clock, advanced by one per client tick while in a scene.
     */
    private float clock;

    public SuitCaseEntity(EntityType<? extends SuitCaseEntity> type, Level level) {
        super(type, level);
        // A resting case falls through the manual gravity in tick; the scenes switch gravity off.
        setNoGravity(false);
    }

    /* ----- creation ----- */

    /** Spawns a case holding the suit, in the given state. */
    static SuitCaseEntity create(ServerLevel level, StoredSuit suit, Vec3 at,
                                 float yaw, State state) {
        // Shared by both constructors of scenes; the new entity is returned but not added to the
        // level here.
        SuitCaseEntity e = new SuitCaseEntity(DeployRegistry.SUIT_CASE_ENTITY.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        // Matching the previous yaw stops the first rendered frame from turning in from zero.
        e.yRotO = yaw;
        e.suit = suit;
        UUID id = suit.designId();
        // An absent design id is stored as the empty string, which designId() maps back to null.
        e.entityData.set(DESIGN, id == null ? "" : id.toString());
        // Also zeroes the timer and clock, so a scene starts at time 0.
        e.setState(state);
        return e;
    }

    /** A case that first folds the suit off the player, then rests. */
    static SuitCaseEntity folding(ServerLevel level, StoredSuit suit, Vec3 at,
                                  ServerPlayer player) {
        // The scene yaw is the player's body heading; the case gets the opposite heading.
        float yaw = player.yBodyRot;
        // The case faces the player.
        SuitCaseEntity e = create(level, suit, at, yaw + 180f, State.FOLDING);
        // Without gravity the case stays where it was placed for the whole fold; tick skips
        // falling.
        e.setNoGravity(true);
        e.begin(player, yaw);
        return e;
    }

    /* ----- synced state ----- */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults describe an idle case: resting state, no design, no opener (-1), timer 0.
        builder.define(STATE, (byte) State.CASE.ordinal());
        builder.define(DESIGN, "");
        builder.define(TARGET, -1);
        builder.define(TIMER, 0);
        builder.define(SCENE_YAW, 0f);
    }

    public State state() {
        byte b = entityData.get(STATE);
        // Guards against a bad byte from the network, falling back to CASE rather than throwing.
        return b >= 0 && b < State.values().length ? State.values()[b] : State.CASE;
    }

    private void setState(State state) {
        // Every state change restarts scene time, so an unfold begins at timer 0 on both sides.
        entityData.set(STATE, (byte) state.ordinal());
        timer = 0;
        entityData.set(TIMER, 0);
        // The client clock is reset too, and onSyncedDataUpdated snaps it to TIMER when STATE
        // arrives.
        clock = 0;
    }

    public UUID designId() {
        String s = entityData.get(DESIGN);
        if (s.isEmpty()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    public StoredSuit suit() { return suit; }

    /** The player in the scene, looked up by the synced entity id. */
    public Player opener() {
        // A value of -1 means no scene; the id is resolved in the local level, so it works on the
        // client too.
        int id = entityData.get(TARGET);
        return id < 0 ? null
                : level().getEntity(id) instanceof Player p ? p : null;
    }

    /** The player's heading, latched when the scene began. */
    public float sceneYaw() { return entityData.get(SCENE_YAW); }

    /**
     * Both FOLDING and UNFOLDING count as a scene; only CASE is at rest.
     */
    public boolean inScene() { return state() != State.CASE; }

    /** Scene time: the local clock on the client, the timer on the server. */
    public float time(float partial) {
        // The client adds partial ticks to its own clock for smooth animation between the server's
        // integer timer steps.
        return level().isClientSide ? clock + partial : timer + partial;
    }

    /** The position in the scene's script for the current scene time. */
    public float scriptTime(float partial) {
        // The folding flag picks which of the two scripts CaseTimeline maps the time through.
        return CaseTimeline.script(state() == State.FOLDING, time(partial));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only clients keep a local clock, so the server ignores data updates here.
        if (!level().isClientSide) return;
        if (STATE.equals(key)) {
            // A state change snaps the clock to TIMER, which setState has just zeroed on the
            // server.
            clock = entityData.get(TIMER);
        } else if (TIMER.equals(key)) {
            // Resync the local clock only when it drifts too far.
            int t = entityData.get(TIMER);
            // A tolerance of 3 ticks: with the clock at 10, a TIMER of 12 is ignored and a TIMER
            // of 14 snaps the clock to 14.
            if (Math.abs(t - clock) > 3) clock = t;
        }
    }

    /* ----- the clock ----- */

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The client only counts scene time; all scene logic runs on the server.
            if (inScene()) clock++;
            return;
        }
        if (!isNoGravity()) {
            // Plain falling while resting; no horizontal drift.
            setDeltaMovement(getDeltaMovement().add(0, -0.04, 0).multiply(0, 0.98, 0));
            move(MoverType.SELF, getDeltaMovement());
            // Landing clears all motion so the case does not keep building downward speed.
            if (onGround()) setDeltaMovement(Vec3.ZERO);
        }
        if (!inScene()) return;
        step();
    }

    /** One tick of the scene: hold the player, play the cues passed
     *  between the old and new timer, and end the scene when done. */
    private void step() {
        // Rechecked here because step is also handed to CutsceneSkip as the scene's advance, so it
        // may be called outside tick.
        if (isRemoved() || !inScene()) return;
        ServerPlayer p = openerServer();
        boolean folding = state() == State.FOLDING;
        // The scene ends early if the opener is gone or beyond REACH.
        if (p == null || !p.isAlive() || p.level() != level()
                || p.isSpectator() || p.distanceToSqr(this) > 25.0) {
            // An interrupted fold still closes the case with the suit inside; an interrupted
            // unfold returns to a resting case. The 25.0 above is REACH squared, so the limit is 5
            // blocks.
            if (folding) closeUp();
            else abortUnfold();
            return;
        }
        if (!p.isShiftKeyDown() && !CutsceneSkip.sneakHeld(p)) {
            // Once set it stays true for the rest of the scene, so a sneak pressed later can count
            // as a skip.
            sneakFree = true;
        }
        // Reapplied every tick in case something removed the modifier; hold adds it only when it
        // is missing.
        hold(p, true);
        // Horizontal motion is zeroed and vertical motion kept, so the player can still settle to
        // the ground.
        p.setDeltaMovement(p.getDeltaMovement().multiply(0, 1, 0));
        p.fallDistance = 0;
        // Script positions before and after this tick bound the window of cues to fire.
        float before = CaseTimeline.script(folding, timer);
        timer++;
        entityData.set(TIMER, timer);
        // The timer is synced before the cues play, keeping the client clock within its drift
        // tolerance.
        events(p, before, CaseTimeline.script(folding, timer), folding);
        // finishUnfold discards the case, so nothing may run after this branch.
        if (folding && timer >= FOLD_TICKS) closeUp();
        else if (!folding && timer >= UNFOLD_TICKS) finishUnfold(p);
    }

    /** Skippable only once the opener has released sneak since the
     *  scene began. */
    @Override
    public CutsceneSkip.Scene skippableScene() {
        // Returns null, meaning not skippable now, while resting, before sneak is released, or
        // with no opener.
        if (!inScene() || !sneakFree || target == null) return null;
        // inScene serves as the running test and step as the advance, so a skipped scene passes
        // through the same cues and endings as a played one.
        return CutsceneSkip.Scene.of(this, this::inScene, this::step)
                .watchedBy(() -> {
                    ServerPlayer p = openerServer();
                    return p == null ? List.of() : List.of(p);
                });
    }

    private ServerPlayer openerServer() {
        // Resolves through the server player list, so it yields null on the client and for a
        // player who has logged out.
        return target != null && level() instanceof ServerLevel sl
                ? sl.getServer().getPlayerList().getPlayer(target) : null;
    }

    /* ----- the cues ----- */

    /** The sound cues of the case scenes. */
    private enum Ev {
        CLICK,
        LAND, OPEN, PETAL, STEP, BOOT,
        SERVO, HAUL, GRAB,
        FRAME, WRAP,
        SHOULDER, SLEEVE, GLOVE, WAIST, LEG,
        CHEST, HELMET, MASK,
        POWER
    }

    /**
     * `at` is compared against script positions rather than raw ticks. Because events scans the
     * whole array, the MOMENTS entries need not be sorted, and entries sharing a time, such as the
     * two at 112, all fire.
     */
    private record Moment(int at, Ev ev, float up, float side) {}

    /** Cues by script time; {@code up} and {@code side} offset the sound
     *  from the player's feet. */
    private static final Moment[] MOMENTS = {
            new Moment(1, Ev.CLICK, 0.3f, 0f),

            new Moment(8, Ev.LAND, 0.05f, 0f), new Moment(9, Ev.OPEN, 0.05f, 0f),
            new Moment(13, Ev.PETAL, 0.05f, 0f), new Moment(17, Ev.PETAL, 0.05f, 0f),

            new Moment(19, Ev.STEP, 0.05f, -0.12f), new Moment(26, Ev.BOOT, 0.12f, -0.12f),
            new Moment(29, Ev.STEP, 0.05f, 0.12f), new Moment(36, Ev.BOOT, 0.12f, 0.12f),

            new Moment(34, Ev.SERVO, 0.4f, 0f),

            new Moment(46, Ev.LEG, 0.70f, -0.12f),
            new Moment(50, Ev.LEG, 0.70f, 0.12f),
            new Moment(56, Ev.WAIST, 0.85f, 0f),
            new Moment(52, Ev.SERVO, 0.3f, 0f),

            new Moment(62, Ev.GRAB, 0.55f, 0f), new Moment(66, Ev.HAUL, 0.6f, 0f),
            new Moment(84, Ev.FRAME, 1.3f, 0f), new Moment(80, Ev.SERVO, 1.2f, 0f),
            new Moment(90, Ev.WRAP, 1.2f, 0f), new Moment(92, Ev.SHOULDER, 1.45f, 0f),
            new Moment(86, Ev.SERVO, 1.4f, 0f),
            new Moment(100, Ev.SLEEVE, 1.4f, 0f),

            new Moment(104, Ev.GLOVE, 1.4f, 0f),

            new Moment(112, Ev.CHEST, 1.15f, 0f), new Moment(112, Ev.SERVO, 1.6f, 0f),
            new Moment(122, Ev.HELMET, 1.75f, 0f), new Moment(130, Ev.MASK, 1.62f, 0f),
            new Moment(132, Ev.POWER, 1.15f, 0f)
    };

    private void events(ServerPlayer p, float from, float to, boolean folding) {
        // Using min and max lets a window fire correctly even if a script runs backwards.
        float lo = Math.min(from, to), hi = Math.max(from, to);
        // The window is open below and closed above: a cue at 8 fires on a step from 7.5 to 8.0
        // but not again from 8.0 to 8.5. Several cues passed in one step all fire.
        for (Moment m : MOMENTS) if (m.at > lo && m.at <= hi) moment(p, m, folding);
    }

    /** Plays one cue's sounds and particles around the player. */
    private void moment(ServerPlayer p, Moment m, boolean folding) {
        ServerLevel level = (ServerLevel) level();
        float yaw = sceneYaw() * Mth.DEG_TO_RAD;
        // (cos yaw, sin yaw) is the sideways axis: at yaw 0, side -0.12 moves the sound 0.12
        // blocks toward -x, and `up` lifts it from the feet.
        Vec3 at = p.position().add(Mth.cos(yaw) * m.side, m.up, Mth.sin(yaw) * m.side);
        boolean hands = m.ev == Ev.SLEEVE || m.ev == Ev.GLOVE;
        // Folding raises some pitches by 1.25: SERVO plays at 0.95 × 1.25 = 1.1875 when folding
        // and at 0.95 when unfolding.
        float up = folding ? 1.25f : 1f;
        switch (m.ev) {
            case CLICK -> sound(at, SoundEvents.LEVER_CLICK, 0.7f, 1.2f);
            case LAND -> {
                sound(at, ModSounds.SUIT_BOOT_LOCK.get(), 0.45f, 1.3f);
                level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 4, 0.2, 0.02, 0.2, 0.01);
            }
            case OPEN -> {
                sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 0.8f, 1f);
                sound(at, ModSounds.SUIT_SERVO_WHIR.get(), 0.6f, folding ? 1.05f : 1.15f);
            }
            case PETAL -> sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 0.5f, 1.25f * up);
            case STEP -> sound(at, ModSounds.SUIT_WALK.get(), 0.5f, 1.1f);
            case BOOT -> {
                sound(at, ModSounds.SUIT_BOOT_LOCK.get(), 0.9f, 1.05f * up);
                clank(at, folding, 1.5f);
            }
            case SERVO -> sound(at, ModSounds.SUIT_SERVO_WHIR.get(), 0.6f, 0.95f * up);
            case SHOULDER, SLEEVE, LEG, WAIST -> {
                sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 0.85f, 1.05f * up);
                clank(at, folding, 1.3f);
            }
            case GRAB -> {
                sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 0.6f, 1.2f);
                sound(at, ModSounds.SUIT_SERVO_WHIR.get(), 0.5f, 1.1f);
            }
            case HAUL -> {
                sound(at, ModSounds.SUIT_SERVO_WHIR.get(), 0.7f, 0.8f);
                sound(at, ModSounds.SUIT_HYDRAULIC_HISS.get(), 0.6f, 0.95f);
            }
            case FRAME -> {
                sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 0.9f, 0.8f);
                sound(at, ModSounds.SUIT_HYDRAULIC_HISS.get(), 0.6f, 1f);
                level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0.02);
            }
            case WRAP, CHEST, HELMET -> {
                sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 1f, 0.9f * up);
                clank(at, folding, 1.2f);
            }
            case GLOVE -> {
                sound(at, ModSounds.SUIT_PLATE_CLACK.get(), 0.8f, 1.15f);
                clank(at, folding, 1.6f);
            }
            // The mask opens when folding and closes when unfolding, at full volume.
            case MASK -> level.playSound(null, at.x, at.y, at.z,
                    folding ? ModSounds.SUIT_MASK_OPEN.get() : ModSounds.SUIT_MASK_CLOSE.get(),
                    SoundSource.PLAYERS, 1f, 1f);
            case POWER -> {
                // Power goes down when folding and up with sparks when unfolding.
                sound(at, folding ? SoundEvents.BEACON_DEACTIVATE : SoundEvents.BEACON_ACTIVATE, 0.6f, 1.6f);
                if (!folding) {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                            8, 0.15, 0.15, 0.15, 0.08);
                }
            }
        }
        // Only when unfolding, sparks appear 0.85 blocks to either side of the cue point, along
        // the same sideways axis.
        if (hands && !folding) {
            for (float side : new float[]{-0.85f, 0.85f}) {
                Vec3 w = at.add(Mth.cos(yaw) * side, 0, Mth.sin(yaw) * side);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        w.x, w.y, w.z, 3, 0.05, 0.05, 0.05, 0.08);
            }
        }
    }

    private void clank(Vec3 at, boolean folding, float pitch) {
        sound(at, ModSounds.SUIT_DRILL.get(), 0.5f,
                Mth.clamp(pitch * 0.75f, 0.9f, 1.2f) * (folding ? 0.95f : 1f));
        if (!folding) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 4, 0.08, 0.08, 0.08, 0.1);
        }
    }

    private void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player means the sound goes to every listener nearby, the opener included.
        level().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /* ----- scene control ----- */

    private void begin(ServerPlayer player, float yaw) {
        // The UUID gives server lookups; the entity id below is what clients can resolve.
        target = player.getUUID();
        entityData.set(TARGET, player.getId());
        // Wrapped into the range −180 to 180 so the synced heading stays small.
        entityData.set(SCENE_YAW, Mth.wrapDegrees(yaw));
        // From here Cutscenes treats the player as held, until releaseOpener or logout removes the
        // entry.
        OPENING.put(player.getUUID(), getId());
        // A sneak already held at the start must be released before the
        // scene can be skipped.
        sneakFree = !player.isShiftKeyDown();
        // Held at once rather than waiting for the first step.
        hold(player, true);
    }

    /** Starts unfolding the suit onto the player, unless the player is
     *  busy, airborne, riding, already armoured or bound to a pod. */
    private boolean startUnfold(ServerPlayer player) {
        // The state check keeps a second player out of a case that is mid-scene; the OPENING check
        // keeps each player in at most one case scene.
        if (state() != State.CASE || !suit.present()
                || OPENING.containsKey(player.getUUID())
                || Cutscenes.isHeld(player) || player.isPassenger()
                || player.isFallFlying() || !player.onGround()) return false;
        // Armour is checked before the pod bond, so a player with both sees only the armour
        // message.
        if (PodBond.armorOn(player)) {
            player.displayClientMessage(Component.translatable(
                            "message.melmelix.suit_case.armor_on")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (PodBond.hasBoundPod(player)) {
            player.displayClientMessage(Component.translatable(
                            "message.melmelix.suit_case.pod_bound")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        Vec3 to = position().subtract(player.position());
        // Yaw from the player toward the case: with the case 2 blocks along +z, atan2(0, 2) gives
        // 0°. Within 0.01 blocks horizontally the direction is undefined, so the body heading is
        // used.
        float yaw = to.horizontalDistanceSqr() > 1.0e-4
                ? (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG) : player.yBodyRot;
        // The state is set before begin so the timer restarts before the hold starts.
        setState(State.UNFOLDING);
        setNoGravity(true);
        // The case turns to face the player.
        setYRot(yaw + 180f);
        begin(player, yaw);
        player.displayClientMessage(Component.translatable(
                        "message.melmelix.suit_case.opening")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /** Puts the suit on the player and removes the emptied case. */
    private void finishUnfold(ServerPlayer player) {
        // The suit is emptied before discard so remove() does not drop a second copy.
        suit.putOn(player);
        suit = StoredSuit.EMPTY;
        // The hold is released while the player is still at hand; remove() would call this again,
        // but with target null it does nothing more.
        releaseOpener();
        player.displayClientMessage(Component.translatable(
                        "message.melmelix.suit_case.worn")
                .withStyle(ChatFormatting.GOLD), true);
        discard();
    }

    /** Ends an interrupted unfold, leaving the suit in the case. */
    private void abortUnfold() {
        releaseOpener();
        // The suit stays inside, and gravity returns so the case drops back to rest.
        setState(State.CASE);
        setNoGravity(false);
        sound(position(), SoundEvents.IRON_TRAPDOOR_CLOSE, 0.6f, 1f);
    }

    private void closeUp() {
        releaseOpener();
        setState(State.CASE);
        // After a fold the case now holds the suit and falls to the ground.
        setNoGravity(false);
        sound(position(), SoundEvents.LEVER_CLICK, 0.6f, 1.3f);
    }

    private void releaseOpener() {
        if (target != null) {
            ServerPlayer p = openerServer();
            if (p != null) hold(p, false);
            // Removed only if the entry still maps to this case id, so an entry for another case
            // stays.
            OPENING.remove(target, getId());
        }
        target = null;
        sneakFree = false;
        // -1 tells clients that no one is in the scene.
        entityData.set(TARGET, -1);
    }

    private static void hold(ServerPlayer player, boolean on) {
        for (Holder<Attribute> a : List.of(
                Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance inst = player.getAttribute(a);
            if (inst == null) continue;
            if (on && !inst.hasModifier(HOLD_ID)) {
                // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by 1 + (-1) = 0, so
                // speed and jump strength become zero.
                inst.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!on && inst.hasModifier(HOLD_ID)) {
                inst.removeModifier(HOLD_ID);
            }
        }
    }

    /** Whether the player is currently held by a case scene. */
    public static boolean opening(Player player) {
        // A null player counts as not held.
        return player != null && OPENING.containsKey(player.getUUID());
    }

    /* ----- the rules of touching a case ----- */

    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide) {
            // Frees a player caught mid-scene whatever the removal reason.
            releaseOpener();
            // A destroyed case drops its suit; picking it up empties the
            // case before removing it.
            if (reason.shouldDestroy() && suit.present()) {
                suit.dropAt(this);
                suit = StoredSuit.EMPTY;
            }
        }
        super.remove(reason);
    }

    /** Sneak-use unfolds the suit onto the player, an empty hand picks
     *  the case up, and anything else in the hand passes through. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // No interaction while a scene runs.
        if (state() != State.CASE) return InteractionResult.PASS;
        if (level().isClientSide) {
            // Mirrors the cases the server acts on: sneak, or an empty hand.
            return player.isShiftKeyDown() || player.getItemInHand(hand).isEmpty()
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (isRemoved() || !(player instanceof ServerPlayer sp)) return InteractionResult.FAIL;
        // Sneak is tested before the hand, so sneak-use with an item still tries to unfold.
        if (player.isShiftKeyDown()) {
            if (startUnfold(sp)) return InteractionResult.CONSUME;
            return InteractionResult.FAIL;
        }
        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty()) {
            // PASS lets the held item's own use go ahead.
            return InteractionResult.PASS;
        }
        pickUp(sp);
        return InteractionResult.CONSUME;
    }

    /** Hitting a resting case picks it up. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        if (!level().isClientSide && attacker instanceof ServerPlayer sp
                && state() == State.CASE && !isRemoved()) {
            pickUp(sp);
        }
        return true;
    }

    private void pickUp(ServerPlayer player) {
        // The item takes the suit, and the case is emptied before discard so remove() drops
        // nothing.
        ItemStack stack = SuitCaseItem.of(suit);
        suit = StoredSuit.EMPTY;
        if (!player.getInventory().add(stack)) {
            // With a full inventory the item is dropped at the player instead.
            player.drop(stack, false);
        }
        sound(position(), SoundEvents.ITEM_PICKUP, 0.6f, 0.8f);
        sound(position(), SoundEvents.CHAIN_BREAK, 0.4f, 1.5f);
        discard();
    }

    /**
     * Only a resting case can be targeted or collided with.
     */
    @Override public boolean isPickable() { return !isRemoved() && state() == State.CASE; }

    @Override public boolean canBeCollidedWith() { return state() == State.CASE; }
    @Override public boolean isPushable() { return false; }

    /** The case cannot be damaged. */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean isInvulnerableTo(DamageSource source) { return true; }

    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }

    /**
     * Does nothing, so killing does not remove the case.
     */
    @Override public void kill() { }
    @Override public boolean fireImmune() { return true; }

    /* ----- persistence ----- */

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing or wrong-typed tag loads as an empty case.
        suit = tag.contains("suit", Tag.TAG_LIST)
                ? StoredSuit.load(tag.getList("suit", Tag.TAG_COMPOUND), registryAccess())
                : StoredSuit.EMPTY;
        UUID id = suit.designId();
        // The suit's own design id wins; the saved string is only a fallback when the suit has
        // none.
        entityData.set(DESIGN, id == null ? tag.getString("design") : id.toString());
        // Scenes are not saved: a case loaded mid-scene comes back resting, with gravity on and no
        // opener.
        setState(State.CASE);
        setNoGravity(false);
        target = null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("suit", suit.save(registryAccess()));
        // The synced design is saved even when the suit has no id, which readAdditionalSaveData
        // falls back on.
        tag.putString("design", entityData.get(DESIGN));
    }

    /**
     * Always saved, whatever the state.
     */
    @Override public boolean shouldBeSaved() { return true; }

    /** Releases the hold on a player who logs out mid-scene. */
    @EventBusSubscriber(modid = "melmelix")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // The hold and OPENING entry are cleared whichever case held the player. The case
            // still has its target, but openerServer then finds no player, so step ends the scene
            // on its next tick.
            if (event.getEntity() instanceof ServerPlayer p) {
                hold(p, false);
                OPENING.remove(p.getUUID());
            }
        }
    }
}
