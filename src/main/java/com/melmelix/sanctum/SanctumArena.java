/*
 * Runs one sanctum boss encounter as a server-side state machine held by an invisible, untouchable
 * entity. Callers start it with begin, then move it on with startPause, startFall, fallNow or
 * killed. tick drives the timed PAUSE and FALL cutscenes and keeps the fight zone, tethers and
 * fire control alive. The static FIGHTING and SEALED maps have one entry per level, which the
 * teleport lock, sealed() and fighting() read. reset, abandon, endTest, finish and remove all
 * close doors, seals and locks. Only DONE and an owed Eye survive a save.
 */
package com.melmelix.sanctum;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.world.WorldCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Invisible controller of the sanctum boss fight: runs the fight, the pause cutscene leading
 *  into the mirror realm, the mirror phase and the fall cutscene, and places the Eye at the seal. */
public class SanctumArena extends Entity implements CutsceneSkip.Skippable {
    /**
     * Reach of the arena around this entity. It is used squared for fighter membership and the
     * teleport lock, as an inflate radius for entity searches, and as the fight zone radius.
     */
    public static final double RADIUS = 72.0;
    /** Height of the mirror realm's floor. */
    public static final int MIRROR_Y = 280;
    /**
     * Radius of the round mirror floor around mirrorCentre. buildMirrorFloor lays blocks out to
     * MIRROR_R + 1.5, and realm() searches MIRROR_R + 4.
     */
    public static final double MIRROR_R = 36.0;
    /**
     * Passed to Cutscenes.hold each time a player is pinned, which holdPlayers repeats every
     * cutscene tick.
     */
    private static final int HIDE = 5;

    /**
     * The usual order is FIGHT, PAUSE, MIRROR, FALL, DONE. fallNow can jump from FIGHT straight to
     * FALL, and reset and abandon send any running state back to IDLE.
     */
    public enum State { IDLE, FIGHT, PAUSE, MIRROR, FALL, DONE }

    /**
     * Level to arena position for the running fight. It is rewritten every fight tick and removed
     * by finish, reset, abandon, endTest and remove.
     */
    private static final Map<ServerLevel, Vec3> FIGHTING = new ConcurrentHashMap<>();
    /**
     * Boxes where sealed() answers true. seal(true) replaces the level's whole list and
     * seal(false) drops it.
     */
    private static final Map<ServerLevel, List<net.minecraft.world.level.levelgen.structure.BoundingBox>>
            SEALED = new ConcurrentHashMap<>();

    static {
        // no teleporting while in a running arena or the mirror realm above it
        com.melmelix.world.TeleportLock.add(p -> {
            // Locks a player within RADIUS of the arena, or within 60 blocks of MIRROR_Y and
            // RADIUS horizontally. For example, a player at y=300 who is 50 blocks away sideways
            // is locked, since 20 < 60 and 50 < 72.
            Vec3 at = FIGHTING.get(p.serverLevel());
            return at != null && (p.position().distanceToSqr(at) < RADIUS * RADIUS
                    || Math.abs(p.getY() - MIRROR_Y) < 60
                        && horizontal(p.position(), at) < RADIUS);
        });
    }

    /**
     * Not synced to clients. On save every state but DONE is written as IDLE.
     */
    private State state = State.IDLE;
    /**
     * timer counts ticks inside the PAUSE or FALL cutscene. absent counts consecutive fight ticks
     * with no fighter present.
     */
    private int timer, absent;
    /**
     * checked makes the first-tick cleanup run once per load, because it is never saved. eyeOwed
     * comes from the save when the fall had faded, so that first tick spawns the Eye.
     */
    private boolean checked, eyeOwed;
    /**
     * Anchor for every layout offset. It stays ZERO until setOrigin or a load sets it.
     */
    private BlockPos origin = BlockPos.ZERO;
    /**
     * Cached sorcerer id. boss() falls back to a search when this entity is not loaded.
     */
    private UUID boss;
    /** Where each fighter is kept during the cutscenes. */
    private final java.util.Map<UUID, Vec3> held = new java.util.HashMap<>();

    /**
     * Distance in the XZ plane only, so a realm far above still counts as near.
     */
    private static double horizontal(Vec3 a, Vec3 b) { return Math.hypot(a.x - b.x, a.z - b.z); }
    /**
     * Players whose night vision came from this arena, so leaveMirror strips only theirs.
     */
    private final Set<UUID> sight = new HashSet<>();           // gave them the realm's full bright

    public SanctumArena(EntityType<? extends SanctumArena> type, Level level) {
        super(type, level);
        // A pure marker: no physics or gravity and unseen. The overrides at the end make it
        // undamageable and unpickable too.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvisible(true);
    }

    /**
     * immutable() keeps a mutable position passed in from changing the origin later.
     */
    public void setOrigin(BlockPos origin) { this.origin = origin.immutable(); }
    public BlockPos origin() { return origin; }
    public State state() { return state; }

    public static SanctumArena find(Entity near) { return find(near.level(), near.position()); }

    /** The arena near `near`. From the mirror realm high above, the column below is searched. */
    public static SanctumArena find(Level level, Vec3 near) {
        // First looks in a cube RADIUS + 8 around the point.
        List<SanctumArena> all = level.getEntitiesOfClass(SanctumArena.class,
                new AABB(near, near).inflate(RADIUS + 8));
        // Above y = MIRROR_Y - 60 the point is taken to be in the mirror realm. The column below
        // is then searched, from the build floor up to that height, within the same horizontal
        // reach.
        if (all.isEmpty() && near.y > MIRROR_Y - 60) {
            all = level.getEntitiesOfClass(SanctumArena.class,
                    new AABB(near.x - RADIUS - 8, level.getMinBuildHeight(), near.z - RADIUS - 8,
                            near.x + RADIUS + 8, MIRROR_Y - 60, near.z + RADIUS + 8));
        }
        // If several arenas match, whichever the search lists first wins.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Whether pos lies inside the sealed sanctum (or mirror realm) of a running fight. */
    public static boolean sealed(Level level, BlockPos pos) {
        // Client levels are never sealed.
        if (!(level instanceof ServerLevel sl)) return false;
        List<net.minecraft.world.level.levelgen.structure.BoundingBox> boxes = SEALED.get(sl);
        if (boxes == null) return false;
        for (net.minecraft.world.level.levelgen.structure.BoundingBox b : boxes)
            if (b.isInside(pos)) return true;
        return false;
    }

    /**
     * Level-wide: true if any arena in this level is mid-fight.
     */
    public static boolean fighting(ServerLevel level) { return FIGHTING.containsKey(level); }

    /**
     * The cast holds only on the server. Every caller runs after a client-side check or from
     * server events.
     */
    private ServerLevel server() { return (ServerLevel) level(); }
    /**
     * The UUID makes the id unique per arena. It keys BossFights keep/get/end and the worthiness
     * award.
     */
    private String fightId() { return "sanctum:" + getStringUUID(); }

    /** Height offset from the sanctum floor up to the mirror realm. */
    public int dy() { return MIRROR_Y - origin.getY(); }
    public BlockPos mirrorOrigin() { return origin.offset(0, dy(), 0); }
    /**
     * Same offset as seal(), so the mirror centre sits straight above the seal.
     */
    public Vec3 mirrorCentre() { return Vec3.atBottomCenterOf(mirrorOrigin().offset(0, 1, 24)); }

    /** Centre of the seal on the sanctum floor. */
    public Vec3 seal() { return Vec3.atBottomCenterOf(origin.offset(0, 1, 24)); }
    public Vec3 home() { return Vec3.atBottomCenterOf(origin.offset(SanctumLayout.HOME)); }
    /**
     * Checks within 60 blocks of MIRROR_Y vertically and 80 horizontally of mirrorCentre.
     */
    public boolean inMirror(Entity e) {
        return Math.abs(e.getY() - MIRROR_Y) < 60
                && horizontal(e.position(), mirrorCentre()) < 80.0;
    }

    /** Fighters in the sanctum or in the mirror realm. */
    public List<ServerPlayer> players() {
        // Recomputed on each call: living non-spectators within RADIUS of the arena or within 70
        // blocks of the mirror centre (4900 = 70²).
        Vec3 here = position();
        Vec3 mirror = mirrorCentre();
        return server().getPlayers(p -> p.isAlive() && !p.isSpectator() && (
                p.position().distanceToSqr(here) < RADIUS * RADIUS
                || p.position().distanceToSqr(mirror) < 4900.0));
    }

    private void tell(String key, ChatFormatting color) {
        // Only current fighters receive the message.
        for (ServerPlayer p : players()) p.sendSystemMessage(Component.translatable(key).withStyle(color));
    }

    public SorcererEntity boss() {
        // Tries the cached id first. It then searches around the arena and then the mirror, in
        // both cases skipping sorcerers that report free().
        if (boss != null && server().getEntity(boss) instanceof SorcererEntity s) return s;
        List<SorcererEntity> all = server().getEntitiesOfClass(SorcererEntity.class,
                getBoundingBox().inflate(RADIUS), s -> !s.free());
        if (all.isEmpty()) all = server().getEntitiesOfClass(SorcererEntity.class,
                new AABB(mirrorCentre(), mirrorCentre()).inflate(80.0), s -> !s.free());
        return all.isEmpty() ? null : all.get(0);
    }

    public void begin(SorcererEntity sorcerer) {
        // Only IDLE may start, so repeated calls are ignored. A DONE arena must first go through
        // testOpen or restore.
        if (state != State.IDLE) return;
        // no boss fight in a flat overworld
        if (level().dimension() == Level.OVERWORLD && WorldCompat.flatOverworld(level().getServer())) {
            tell("message.melmelix.flat_world.boss", ChatFormatting.GRAY);
            return;
        }
        state = State.FIGHT;
        boss = sorcerer.getUUID();
        // The encounter lock is claimed for the fighters present now. Every exit path releases it.
        com.melmelix.stones.EncounterLock.of("eye").claimAll(players());
        FIGHTING.put(server(), position());
        // State is already FIGHT here, so only the sanctum box is sealed.
        seal(true);
        // Doors close with true. Every way out of the fight calls this again with false.
        SanctumLayout.doors(server(), origin, true);
        Vec3 door = Vec3.atBottomCenterOf(origin.offset(0, 1, 0));
        server().playSound(null, door.x, door.y, door.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 3f, 0.5f);
        server().playSound(null, door.x, door.y, door.z, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 3f, 0.6f);
        sorcerer.begin();
        server().playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2f, 1.2f);
        tell("message.melmelix.sanctum.begin", ChatFormatting.GOLD);
    }

    /** Seals the sanctum's box, plus the mirror realm's box while it is in use. */
    private void seal(boolean on) {
        if (!on) {
            SEALED.remove(server());
            return;
        }
        List<net.minecraft.world.level.levelgen.structure.BoundingBox> boxes = new ArrayList<>();
        // Grown by one block so the walls and the border are covered as well.
        boxes.add(SanctumLayout.box(origin).inflatedBy(1));
        // The mirror box joins only in the cutscene and mirror states. enterMirror sets PAUSE
        // before calling seal(true) for this reason. The list is not rebuilt later in MIRROR or
        // FALL, but it stays in the map.
        if (state == State.MIRROR || state == State.PAUSE || state == State.FALL)
            boxes.add(SanctumLayout.box(mirrorOrigin()).inflatedBy(1));
        SEALED.put(server(), boxes);
    }

    /** End of phase one: the fight stops for the cutscene leading into the mirror realm. */
    public void startPause(SorcererEntity s) {
        // Guards against a second pause or one outside the fight.
        if (state != State.FIGHT) return; // only pause mid-fight
        state = State.PAUSE;
        timer = 0;
        boss = s.getUUID();
        // clear tethers, magic and astral forms before the cutscene
        SanctumTether.clear(server());
        // Magic, tethers and astral forms are cleared before anyone is moved, so nothing is left
        // behind or carried along.
        clearMagic();
        Astral.endAll(server());
        held.clear();
        // the boss floats above the seal, the players are lined up facing him
        Vec3 spot = seal().add(0.0, 4.0, 0.0);
        // Four blocks above the seal, yaw 180.
        s.moveTo(spot.x, spot.y, spot.z, 180f, 0f);
        // The line stands 11 blocks toward -z from the seal, facing the boss's head 1.5 above his
        // spot.
        setDownBefore(seal().add(0.0, 0.0, -11.0), spot.add(0.0, 1.5, 0.0));
        // Starts at 0. pauseTick then passes each later timer value.
        s.pausing(0);
        server().playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);
    }

    /** Sets everyone down in a line at `at`, facing `lookAt`, and holds them there. */
    private void setDownBefore(Vec3 at, Vec3 lookAt) {
        List<ServerPlayer> all = players();
        for (int i = 0; i < all.size(); i++) {
            ServerPlayer p = all.get(i);
            com.melmelix.flight.Flight.stop(p);
            // Players are spaced 2 blocks apart around the centre, so 3 players land at -2, 0 and
            // 2. The clamp to ±10 makes the outermost players of 12 or more share the end spots.
            Vec3 to = at.add(Mth.clamp((i - (all.size() - 1) / 2.0) * 2.0, -10.0, 10.0), 0, 0);
            double dx = lookAt.x - to.x;
            double dz = lookAt.z - to.z;
            // radians to degrees
            float yaw = (float) (Mth.atan2(dz, dx) * 57.295776f) - 90f;
            // Aims from eye height 1.62. The result is negative when the target is higher, which
            // tilts the view up.
            float pitch = (float) (-Mth.atan2(lookAt.y - (to.y + 1.62), Math.hypot(dx, dz))
                    * 57.295776f);
            // An empty relative-flag set means absolute coordinates and rotation.
            p.teleportTo(server(), to.x, to.y, to.z, java.util.Set.of(), yaw, pitch);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
            held.put(p.getUUID(), to);
            com.melmelix.bossfight.Cutscenes.hold(p, HIDE);
        }
    }

    /** Keeps every player pinned to their held spot during a cutscene. */
    private void holdPlayers() {
        for (ServerPlayer p : players()) {
            // Players who arrive mid-cutscene are pinned where they first appear.
            Vec3 at = held.computeIfAbsent(p.getUUID(), id -> p.position());
            // Drift under 0.2 blocks (0.04 squared) is not corrected by teleport. Motion is still
            // zeroed each tick.
            if (p.position().distanceToSqr(at) > 0.04)
                p.teleportTo(server(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            // Makes the server send the zeroed motion to the client.
            p.hurtMarked = true;
            p.fallDistance = 0;
            com.melmelix.bossfight.Cutscenes.hold(p, HIDE);
        }
    }

    // ── cutscene skipping ───────────────────────────────────────────────────

    @Override
    public CutsceneSkip.Scene skippableScene() {
        // Captures the current state so the scene counts as live only while that state lasts. The
        // step is the cutscene's own tick method.
        State s = state;
        Runnable step = s == State.PAUSE ? this::pauseTick : s == State.FALL ? this::fallTick : null;
        return step != null && !level().isClientSide
                ? CutsceneSkip.Scene.of(this, () -> state == s, step)
                : null;
    }

    /**
     * Fast-forwards by calling the same tick method, so the timed events still fire in order. It
     * stops once the state changes or the arena is removed. 1200 is passed through to
     * Dialogue.fastForward.
     */
    public void skipScene(net.minecraft.world.entity.Entity speaker) {
        State s = state;
        Runnable step = s == State.PAUSE ? this::pauseTick : s == State.FALL ? this::fallTick : null;
        if (step != null)
            com.melmelix.npc.Dialogue.fastForward(speaker,
                    () -> state == s && !isRemoved(), step, 1200);
    }

    /**
     * Timeline: tick 70 breaks the glass, 72–104 play an amethyst crack every 8 ticks, 112 lifts
     * everyone into the mirror, 120 splits the realm, and from 215 the mirror phase begins.
     */
    private void pauseTick() {
        timer++;
        SorcererEntity s = boss();
        // A missing boss silently ends the fight.
        if (s == null) { reset(false); return; }
        ServerLevel level = server();
        s.pausing(timer);
        holdPlayers();
        // the glass breaks
        if (timer == 70) {
            level.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, 0.4f);
            level.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 3f, 0.5f);
        }
        if (timer > 70 && timer < 112 && timer % 8 == 0)
            level.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 2f, 0.5f + (timer - 70) / 60f);
        if (timer == 112) enterMirror(s);
        // the realm splits
        if (timer == 120) {
            MirrorRealmEntity realm = realm();
            if (realm != null) realm.split();
        }
        // Once the state becomes MIRROR, tick stops calling this method, so this block runs once.
        if (timer >= 215) {
            held.clear(); // the players are free to move again
            state = State.MIRROR;
            s.startMirror();
            tell("message.melmelix.sanctum.mirror", ChatFormatting.AQUA);
        }
    }

    /** Lifts the boss and the players into the mirror realm above the sanctum. */
    private void enterMirror(SorcererEntity s) {
        ServerLevel level = server();
        // The floor is laid before the realm entity and the players arrive above it.
        buildMirrorFloor(true);
        Vec3 c = mirrorCentre();
        MirrorRealmEntity realm = MirrorRealmEntity.create(level, c, mirrorOrigin());
        level.addFreshEntity(realm);
        int dy = dy();
        for (ServerPlayer p : players()) {
            // Keeps each player's line-up spot, just dy higher, and pins them there for the rest
            // of the pause.
            Vec3 at = held.getOrDefault(p.getUUID(), p.position()).add(0, dy, 0);
            p.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0f;
            held.put(p.getUUID(), at);
            sight.add(p.getUUID());
            // remember the matching spot on the sanctum floor to return them to
            ret(p, at.subtract(0, dy, 0));
            // 260 ticks of ambient night vision with no particles or icon. nightVision renews it
            // every 100 ticks, so it never lapses while they stay.
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
        }
        // The boss is raised by the same dy as the players.
        s.teleportTo(s.getX(), s.getY() + dy, s.getZ()); // he stands in it
        // The state remains PAUSE until tick 215. It is set before seal(true) so the mirror box is
        // included.
        state = State.PAUSE;
        seal(true);
        // Clear weather for 6000 ticks, applied to the whole level.
        level.setWeatherParameters(6000, 0, false, false); // clear weather
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 4f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 4f, 0.4f);
    }

    public MirrorRealmEntity realm() {
        List<MirrorRealmEntity> all = server().getEntitiesOfClass(MirrorRealmEntity.class,
                new AABB(mirrorCentre(), mirrorCentre()).inflate(MIRROR_R + 4));
        return all.isEmpty() ? null : all.get(0);
    }

    /** Lays (or clears) the mirror realm's floor: the sanctum's footprint and plaza copied,
     *  with an andesite grid around them. */
    private void buildMirrorFloor(boolean on) {
        ServerLevel level = server();
        BlockPos m = mirrorOrigin();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // r=38, so the scan covers x -38..38 and z -14..62, a square centred on z=24, which is the
        // mirror centre's offset.
        int r = (int) MIRROR_R + 2;
        int sz = 24;
        for (int x = -r; x <= r; x++) for (int z = sz - r; z <= sz + r; z++) {
            boolean house = SanctumLayout.footprint(x, z) || SanctumLayout.plaza(x, z);
            // Outside the footprint and plaza, only cells within 37.5 of the centre are laid.
            // House cells are always copied.
            if (!house && Math.hypot(x, z - sz) > MIRROR_R + 1.5) continue;
            // Loads the chunk first. + binds tighter than >>, so this is (m.getX()+x) >> 4.
            level.getChunk(m.getX() + x >> 4, m.getZ() + z >> 4);
            // The grid uses polished andesite where x or z is a multiple of 4. floorMod makes x=-4
            // count as a multiple. When clearing, every laid cell becomes air.
            BlockState s = !on ? Blocks.AIR.defaultBlockState()
                    : house ? SanctumLayout.at(x, 0, z)
                    : Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0
                        ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                        : Blocks.ANDESITE.defaultBlockState();
            // A null from SanctumLayout.at leaves that cell alone. Flag 18 is 2|16: clients are
            // told, and neighbour shape updates are skipped.
            if (s != null) level.setBlock(p.set(m.getX() + x, m.getY(), m.getZ() + z), s, 18);
        }
    }

    /** Keeps night vision on the players inside the mirror realm. */
    private void nightVision() {
        // Runs every 100 ticks, inside the 260-tick duration it grants.
        if (tickCount % 100 != 0) return;
        for (ServerPlayer p : players()) if (inMirror(p)) {
            sight.add(p.getUUID());
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
        }
    }

    /** Returns the players from the mirror realm and clears it away. */
    private void leaveMirror(boolean keepPlaces) {
        ServerLevel level = server();
        int dy = dy();
        for (ServerPlayer p : players()) {
            // Cleared for every fighter, not only those still in the mirror.
            p.getPersistentData().remove("melmelix_mirror_return");
            if (inMirror(p)) {
                com.melmelix.magic.MagicFreeze.unfreeze(p);
                // keepPlaces maps the player straight down by dy. Otherwise they go to the line
                // spot 11 blocks toward -z from the seal. Every call here passes false.
                Vec3 at = keepPlaces
                        ? p.position().subtract(0, dy, 0)
                        : seal().add(0.0, 0.0, -11.0);
                p.teleportTo(level, at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
                p.setDeltaMovement(Vec3.ZERO);
                p.fallDistance = 0f;
                // step up out of any blocks they landed in
                for (int i = 0; i < 20 && !level.noCollision(p); i++)
                    p.teleportTo(level, p.getX(), p.getY() + 1.0, p.getZ(), Set.of(), p.getYRot(), p.getXRot());
            }
            // take back the night vision given here, unless a longer one was applied since
            if (sight.remove(p.getUUID())) {
                MobEffectInstance nv = p.getEffect(MobEffects.NIGHT_VISION);
                // Removes the effect only if it is 260 ticks or less, so a longer night vision
                // from elsewhere stays.
                if (nv != null && nv.getDuration() <= 260) p.removeEffect(MobEffects.NIGHT_VISION);
            }
        }
        // Also forgets players who were no longer counted as fighters.
        sight.clear();
        MirrorRealmEntity realm = realm();
        if (realm != null) realm.discard();
        buildMirrorFloor(false);
        // Dropped items and projectiles within 80 of the mirror centre are discarded, since the
        // floor under them is gone.
        for (Entity e : level.getEntities((Entity) null, new AABB(mirrorCentre(), mirrorCentre())
                .inflate(80.0),
                e -> e instanceof ItemEntity || e instanceof Projectile))
            e.discard();
    }

    /** The fall is only entered from MIRROR. */
    public void startFall(SorcererEntity s) {
        if (state != State.MIRROR) return;
        fall(s);
    }

    /** Starts the fall straight from the fight or the mirror phase. Returns false if no fight
     *  is running. */
    public boolean fallNow(SorcererEntity sorcerer) {
        if (state != State.FIGHT && state != State.MIRROR) return false;
        // end any running time journeys first
        TimeJourney.endAll(server());
        fall(sorcerer);
        return true;
    }

    private void fall(SorcererEntity s) {
        state = State.FALL;
        timer = 0;
        boss = s.getUUID();
        // clear tethers, magic and astral forms before the cutscene
        SanctumTether.clear(server());
        clearMagic();
        Astral.endAll(server());
        held.clear();
        // Players are pinned where they stand, mostly still in the mirror, with flight stopped so
        // the hold can keep them.
        for (ServerPlayer p : players()) {
            com.melmelix.flight.Flight.stop(p);
            held.put(p.getUUID(), p.position());
        }
        s.falling(0);
    }

    /**
     * Timeline: 48 shatters the realm, 64 returns everyone and kneels the boss on the seal, 205
     * opens the rift, and 430 places the Eye and finishes. Unlike pauseTick, a missing boss does
     * not abort the fall.
     */
    private void fallTick() {
        timer++;
        SorcererEntity s = boss();
        ServerLevel level = server();
        if (s != null) s.falling(timer);
        holdPlayers();
        // the mirror realm shatters, then everyone is returned to the sanctum
        if (timer == 48) {
            MirrorRealmEntity realm = realm();
            if (realm != null) realm.shatter();
            Vec3 c = mirrorCentre();
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4f, 0.4f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 4f, 0.4f);
        }
        if (timer == 64) {
            // Returns everyone to the fixed line spot, clears the floor and mirror debris, and
            // then re-pins the players.
            leaveMirror(false);
            held.clear();
            Vec3 kneel = seal();
            if (s != null) {
                s.moveTo(kneel.x, kneel.y, kneel.z, 180f, 0f);
                s.kneelAt(kneel);
            }
            // This new line stands 7 blocks toward -z from the seal, facing a point one block
            // above it.
            setDownBefore(kneel.add(0.0, 0.0, -7.0), kneel.add(0.0, 1.0, 0.0));
            level.playSound(null, kneel.x, kneel.y, kneel.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);
        }
        if (timer == 205) {
            Vec3 at = seal().add(0.0, 0.0, 1.3);
            level.addFreshEntity(DarkRiftEntity.create(level, at, 180f));
        }
        // the Eye appears and the fight ends
        if (timer == 430) { spawnEye(); finish(); }
    }

    private void spawnEye() {
        ServerLevel level = server();
        // A test fight never places an Eye.
        if (testFight()) return;
        Vec3 at = seal().add(0.0, 1.4, 0.0);
        level.addFreshEntity(com.melmelix.container.ContainerEntity.spawn(
                level, com.melmelix.container.ContainerKind.EYE, at, true));
        // Records the Eye as lying at this block in the level's artifact registry.
        com.melmelix.world.ArtifactRegistry.get(level).lying("eye", level.dimension(),
                net.minecraft.core.BlockPos.containing(at));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.5f, 1.4f);
    }

    /**
     * True from 220 ticks into the fall, after the rift. From then on, reset and abandon finish
     * the fight with the Eye, and a save writes DONE with EyeOwed.
     */
    private boolean pastFade() { return state == State.FALL && timer >= 220; }

    public static final String RETURN = "melmelix_mirror_return";
    /**
     * The return spot is saved as a compound with X, Y and Z doubles.
     */
    private static void ret(ServerPlayer p, Vec3 at) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putDouble("X", at.x); tag.putDouble("Y", at.y); tag.putDouble("Z", at.z);
        p.getPersistentData().put(RETURN, tag);
    }

    private void finish() {
        state = State.DONE;
        // The lock is released on every fighter server-wide, not only those present.
        com.melmelix.stones.EncounterLock.of("eye").releaseAll(server().getServer());
        held.clear();
        SanctumTether.clear(server());
        FIGHTING.remove(server());
        // The worthiness award is recorded before the fight's BossFights entry is ended.
        com.melmelix.worthy.Worthiness.bossFight(server().getServer(), fightId(), "ancient_one");
        com.melmelix.bossfight.BossFights.end(fightId());
        seal(false);
        SanctumLayout.doors(server(), origin, false);
        if (!testFight()) tell("message.melmelix.sanctum.won", ChatFormatting.GOLD);
    }

    // ── boss test ────────────────────────────────────────────────────────────

    private boolean testFight() {
        return com.melmelix.bossfight.BossTest.test(level(),
                com.melmelix.bossfight.BossTest.Boss.TIME);
    }

    /**
     * Lets a finished arena be fought again. Any other state is left alone.
     */
    public void testOpen() { if (state == State.DONE) state = State.IDLE; }

    /** Ends whatever is happening in this sanctum. `done` leaves it finished; `sorcerer` keeps
     *  one sorcerer (or places a new one at home). */
    public void endTest(boolean done, boolean sorcerer) {
        ServerLevel level = server();
        clearMagic();
        Astral.endAll(level);
        TimeJourney.endAll(level);
        SanctumTether.clear(level);
        leaveMirror(false);
        held.clear();
        sight.clear();
        seal(false);
        SanctumLayout.doors(level, origin, false);
        FIGHTING.remove(level);
        // The state here is still the old one, because it is reassigned only at the end.
        if (state != State.IDLE) com.melmelix.stones.EncounterLock.of("eye").releaseAll(level.getServer());
        com.melmelix.bossfight.BossFights.end(fightId());
        absent = 0;
        timer = 0;
        eyeOwed = false;
        for (Entity e : level.getEntities((Entity) null, getBoundingBox().inflate(RADIUS),
                e -> e instanceof DarkRiftEntity))
            e.discard();
        // LinkedHashSet drops sorcerers found by both searches (arena RADIUS and mirror 90) and
        // keeps their order.
        Set<SorcererEntity> all = new LinkedHashSet<>(level.getEntitiesOfClass(SorcererEntity.class,
                getBoundingBox().inflate(RADIUS), s -> !s.free()));
        all.addAll(level.getEntitiesOfClass(SorcererEntity.class,
                new AABB(mirrorCentre(), mirrorCentre()).inflate(90.0),
                s -> !s.free()));
        boolean kept = false;
        for (SorcererEntity s : all) {
            // The first sorcerer still present is calmed and kept. Every other one is discarded.
            if (sorcerer && !kept && !s.isRemoved()) { s.calm(); kept = true; }
            else s.discard();
        }
        if (sorcerer && !kept) level.addFreshEntity(SorcererEntity.atHome(level, home()));
        state = done ? State.DONE : State.IDLE;
    }

    public void killed(SorcererEntity s) {
        // Ignored outside a running fight.
        if (state == State.IDLE || state == State.DONE) return;
        clearMagic();
        Astral.endAll(server());
        TimeJourney.endAll(server());
        // Players in the mirror or its cutscenes are brought down before the rewards.
        if (state == State.MIRROR || state == State.PAUSE || state == State.FALL) leaveMirror(false);
        java.util.List<ServerPlayer> el = com.melmelix.stones.StoneAwards.eligible(
                com.melmelix.quest.Milestones.Artifact.EYE, players());
        // The Eye is placed only if some fighter is eligible for it, or in a test.
        if (!el.isEmpty() || testFight()) spawnEye();
        // StoneAwards.handOthers gets the eligible list and a supplier of fresh Eye item stacks.
        if (!testFight()) com.melmelix.stones.StoneAwards.handOthers(com.melmelix.quest.Milestones.Artifact.EYE, el,
                () -> new net.minecraft.world.item.ItemStack(
                        com.melmelix.registry.ModItems.EYE_OF_AGAMOTTO.get()));
        finish();
    }

    /** Removes the clones, quake waves, mirror formations, gold beams and magic orbs from the
     *  sanctum and the mirror realm. */
    void clearMagic() {
        // Searches two areas: around the arena, and within 80 of the mirror centre.
        ServerLevel level = server();
        for (AABB box : new AABB[] {
                getBoundingBox().inflate(RADIUS),
                new AABB(mirrorCentre(), mirrorCentre()).inflate(80.0) })
            for (Entity e : level.getEntities((Entity) null, box, e -> e instanceof SorcererClone
                    || e instanceof QuakeWaveEntity
                    || e instanceof MirrorFormationEntity
                    || e instanceof GoldBeamEntity
                    || e instanceof com.melmelix.boss.MagicOrbEntity))
                e.discard();
    }

    /** Ends the fight and returns the sanctum to IDLE; once the fall has faded, the fight is
     *  finished instead. */
    public void reset() {
        // After the fade the fight counts as won, so this finishes it rather than resetting.
        if (pastFade()) { spawnEye(); finish(); return; }
        clearMagic();
        Astral.endAll(server());
        TimeJourney.endAll(server());
        SanctumTether.clear(server());
        leaveMirror(false);
        held.clear();
        SorcererEntity s = boss();
        // The boss is calmed, not removed, so the next begin can use him.
        if (s != null) s.calm();
        seal(false);
        SanctumLayout.doors(server(), origin, false);
        state = State.IDLE;
        FIGHTING.remove(server());
        com.melmelix.bossfight.BossFights.end(fightId());
        absent = 0;
        com.melmelix.stones.EncounterLock.of("eye").releaseAll(server().getServer());
    }

    /** A player leaves the fight. Returns false if no fight is running or they weren't part of
     *  it; resets the sanctum when no other fighter remains. */
    public boolean abandon(ServerPlayer p) {
        if (state == State.IDLE || state == State.DONE) return false;
        List<ServerPlayer> all = players();
        // Players held by a time journey still count, even when they are outside the arena.
        if (!all.contains(p)
                && !TimeJourney.held(p)) return false;
        // Exempt or dead fighters do not keep the fight going.
        boolean others = all.stream().anyMatch(o -> o != p && o.isAlive()
                && !com.melmelix.bossfight.BossFights.exempt(o));
        // Others remain: the player is let go and the fight goes on.
        if (others) return true;
        // Past the fade, the last fighter leaving finishes the fight and places the Eye.
        if (pastFade()) { spawnEye(); finish(); return true; }
        clearMagic();
        Astral.endAll(server());
        TimeJourney.endAll(server());
        SanctumTether.clear(server());
        leaveMirror(false);
        held.clear();
        SorcererEntity s = boss();
        if (s != null) s.calm();
        seal(false);
        SanctumLayout.doors(server(), origin, false);
        state = State.IDLE;
        timer = 0;
        FIGHTING.remove(server());
        com.melmelix.bossfight.BossFights.end(fightId());
        absent = 0;
        com.melmelix.stones.EncounterLock.of("eye").releaseAll(server().getServer());
        return true;
    }

    private void reset(boolean announce) {
        reset();
        if (announce) tell("message.melmelix.sanctum.reset", ChatFormatting.GRAY);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        ServerLevel level = server();
        // Once per load.
        if (!checked) {
            checked = true;
            // clear a mirror floor left over from before a reload
            if (state == State.IDLE && !level.getBlockState(
                    BlockPos.containing(mirrorCentre()).below()).isAir()) leaveMirror(false);
            // Opens the doors, which a reload may have left shut.
            SanctumLayout.doors(level, origin, false);
            if (eyeOwed) {
                eyeOwed = false;
                spawnEye();
            }
        }
        // Every 40 ticks, offset by one from the check near the arena below, this calms active
        // sorcerers within 90 of the mirror centre.
        if (state == State.IDLE && tickCount % 40 == 1) {
            for (SorcererEntity s : level.getEntitiesOfClass(SorcererEntity.class,
                    new AABB(mirrorCentre(), mirrorCentre()).inflate(90.0),
                    s -> s.isActive() && !s.free())) s.calm();
        }
        // The cutscenes advance here each tick. Skipping calls the same methods.
        switch (state) {
            case PAUSE -> pauseTick();
            case FALL -> fallTick();
            default -> {}
        }
        // the mirror realm is in use
        boolean mirrorPhase = state == State.MIRROR
                || state == State.PAUSE && timer >= 112
                || state == State.FALL && timer < 64;
        if (mirrorPhase) nightVision();
        if (state == State.FIGHT || state == State.PAUSE || state == State.MIRROR || state == State.FALL) {
            // Rewritten every tick, so the teleport lock follows this arena.
            FIGHTING.put(level, position());
            // the fight's zone follows the players into the mirror realm
            com.melmelix.bossfight.BossFights.Fight fight = com.melmelix.bossfight.BossFights
                    .keep(fightId(), level, mirrorPhase ? mirrorCentre() : position(), RADIUS)
                    .boss(boss())
                    .offense(1.5, 9.0).groupScaled();
            // The guard argument is false in FIGHT and true in MIRROR. No guard runs during the
            // cutscenes, but SanctumTether.tick always does.
            if (state == State.FIGHT)
                SanctumTether.guard(this, fight, false);
            else if (state == State.MIRROR)
                SanctumTether.guard(this, fight, true);
            SanctumTether.tick(level);
            // A reset comes after 101 consecutive ticks with no fighter, about five seconds.
            absent = players().isEmpty() ? absent + 1 : 0;
            if (absent > 100) {
                reset(false);
                // Returns at once so nothing more runs for the fight just reset.
                return;
            }
            // Fire is checked once every 20 ticks.
            if (tickCount % 20 == 0) douse();
        } else if (state == State.IDLE && tickCount % 40 == 0) {
            for (SorcererEntity s : level.getEntitiesOfClass(SorcererEntity.class,
                    getBoundingBox().inflate(RADIUS), e -> e.isActive() && !e.free())) s.calm();
        } else if (state == State.DONE && tickCount % 40 == 0) {
            // A finished arena checks every 40 ticks whether it may be restored.
            renew(level);
        }
    }

    /** Puts out fire in the sanctum that the fight didn't light. */
    private void douse() {
        ServerLevel level = server();
        BossFights.Fight fight = BossFights.get(fightId());
        net.minecraft.world.level.levelgen.structure.BoundingBox b = SanctumLayout.box(origin);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans the whole sanctum box. Fire the fight records as its own is kept. With no
        // registered fight, all fire goes out, using flag 3 so neighbours and clients update.
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++)
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    BlockState s = level.getBlockState(p.set(x, y, z));
                    if ((s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE))
                            && (fight == null || !fight.fireLitAt(p)))
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                }
    }

    /** After the fight, restores the sanctum when the rules allow more than one Eye, no Eye
     *  lies here and a player who may claim it stands inside. */
    private void renew(ServerLevel level) {
        // Test fights and single-Eye rules never renew.
        if (testFight() || !com.melmelix.stones.StoneRules.multiple(level.getServer())) return;
        // not while an Eye is still lying here
        boolean eyeHere = !level.getEntitiesOfClass(com.melmelix.container.ContainerEntity.class,
                getBoundingBox().inflate(RADIUS),
                c -> c.kind() == com.melmelix.container.ContainerKind.EYE).isEmpty();
        if (eyeHere) return;
        // The first non-creative fighter inside the sanctum box who may claim the Eye triggers a
        // restore.
        for (ServerPlayer p : players())
            if (!p.isCreative() && SanctumLayout.box(origin).isInside(p.blockPosition())
                    && com.melmelix.stones.StoneClaims.mayClaim(p, com.melmelix.quest.Milestones.Artifact.EYE)) {
                restore();
                return;
            }
    }

    public void fighterDied(ServerPlayer p) {
        if (state == State.IDLE || state == State.DONE) return;
        // Unlike abandon, exempt fighters count here as others.
        boolean others = players().stream().anyMatch(o -> o != p && o.isAlive());
        if (!others) reset(true);
    }

    public void restore() {
        // Clears any leftovers and returns to IDLE.
        reset();
        state = State.IDLE;
        // Places a new sorcerer at home only if none (apart from free ones) is near.
        if (server().getEntitiesOfClass(SorcererEntity.class,
                getBoundingBox().inflate(RADIUS), s -> !s.free()).isEmpty())
            server().addFreshEntity(SorcererEntity.atHome(server(), home()));
        // Rebuilds the sanctum structure inside its own box.
        SanctumLayout.build(server(), origin, SanctumLayout.box(origin));
    }

    @Override
    public void remove(RemovalReason reason) {
        // This runs for every removal reason, including unloading. The level's static entries go,
        // so a fight stops being known.
        if (!level().isClientSide && level() instanceof ServerLevel sl) {
            FIGHTING.remove(sl);
            SEALED.remove(sl);
            SanctumTether.clear(sl);
            com.melmelix.bossfight.BossFights.end(fightId());
            // release the Eye's encounter lock
            if (state != State.IDLE) com.melmelix.stones.EncounterLock.of("eye").releaseAll(sl.getServer());
        }
        super.remove(reason);
    }

    /**
     * Nothing is synced; clients need no state for this entity.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // only DONE survives a reload; anything else comes back IDLE
        state = "DONE".equals(tag.getString("State")) ? State.DONE : State.IDLE;
        // When set, the first tick after load places the Eye.
        eyeOwed = tag.getBoolean("EyeOwed");
        origin = new BlockPos(tag.getInt("OX"), tag.getInt("OY"), tag.getInt("OZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // A save taken past the fade is written as DONE with EyeOwed, so the reload completes the
        // win. Any other mid-fight save comes back IDLE.
        tag.putString("State", state == State.DONE || pastFade() ? "DONE" : "IDLE");
        tag.putBoolean("EyeOwed", pastFade() || eyeOwed);
        tag.putInt("OX", origin.getX());
        tag.putInt("OY", origin.getY());
        tag.putInt("OZ", origin.getZ());
    }

    /**
     * Cannot be hurt, picked or killed by commands, and is never rendered.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public void kill() {}
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return false; }
}
