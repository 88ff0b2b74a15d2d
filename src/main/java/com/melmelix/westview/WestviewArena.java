/*
 * Runs the Westview boss fights as a server-side state machine on an invisible entity: a quest
 * claims the idle arena, Vision's fight opens with a scripted pause that turns him into a giant,
 * his defeat rebuilds the town, and the fallen stone then summons Wanda for a fight with her own
 * pause, dark phase and fall. tick() advances whichever scripted phase is active, keeps boss-fight
 * tracking alive, resets an empty or half-torn arena, and calls boundary() to tether players
 * inside a radius that depends on the phase. The static FIGHTING set is shared by the teleport
 * lock and the damage and death handlers, so every path that leaves a fight removes the level from
 * it. reset() is the single full cleanup: it discards fight entities, rebuilds the realm and
 * returns to IDLE.
 */
package com.melmelix.westview;

import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.flight.Flight;
import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModEntities;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Invisible controller of the Westview arena: runs Vision's and Wanda's fights, their cutscene
 * pauses and the arena boundary. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "melmelix")
public class WestviewArena extends Entity implements com.melmelix.bossfight.CutsceneSkip.Skippable {

    /**
     * The fight runs QUEST, then VISION, PAUSE and GIANT, back to QUEST after Vision falls, then
     * WANDA_COMING, WANDA, WANDA_PAUSE, WANDA_DARK, WANDA_FALL and DONE; PAUSE, WANDA_PAUSE and
     * WANDA_FALL are the cutscene states that can be skipped.
     */
    public enum State { IDLE, VISION, PAUSE, GIANT, WANDA_COMING, WANDA, DONE,
        WANDA_PAUSE, WANDA_DARK, WANDA_FALL, QUEST }

    /** Ticks into Wanda's pause. */
    public static final int W_SPEAK = 30;
    /**
     * The house crumbles from W_SPEAK up to this tick, and the rate divisor in wandaPauseTick
     * reaches 1 at tick 94, so whatever is left lifts all at once from then on.
     */
    public static final int W_CRUMBLE_TO = 100;
    /**
     * The wither ring grows for ticks 41 to 140, which is 100 ticks at 0.8 blocks per tick, so its
     * outer radius ends at 80.
     */
    public static final int W_WITHER_FROM = 40;
    public static final int W_WITHER_TO = 140;
    /**
     * Shards are gathered once, at tick 60, by DarkholdArena.gatherShards with 90 as its argument.
     */
    public static final int W_GATHER = 60;
    /**
     * The spread ring runs from tick 71 to 150 and sweeps from radius 17 out to 36.
     */
    public static final int W_SPREAD_FROM = 70;
    public static final int W_SPREAD_TO = 150;
    /**
     * At this tick the floating blocks are cleared, stuck players are lifted and the state moves
     * to WANDA_DARK.
     */
    public static final int W_PAUSE_END = 220;
    /**
     * Tick of Wanda's fall at which her defeat line is spoken; she vanishes at tick 190.
     */
    public static final int W_FALL_SPEAK = 50;

    /**
     * Not read in this class.
     */
    public static final int FALL_SWAP = 25;
    /**
     * Works out to 25 + 95 = 120.
     */
    public static final int FALL_GREY = FALL_SWAP + 5 * 19;

    /** Ticks into Vision's pause. */
    public static final int CRUMBLE_FROM = 50;
    /**
     * Not read in this class; pauseTick itself acts on CRUMBLE_FROM, SWAP_AT - 40 (tick 110),
     * SWAP_AT and PAUSE_END.
     */
    public static final int FLASH_FROM = 125;
    public static final int SWAP_AT = 150;
    public static final int PAUSE_END = 205;

    /**
     * Damage protection, reset cleanup, boss-fight keep and the teleport lock all use 72 blocks,
     * the last three through the literal 72.
     */
    public static final double RADIUS = 72.0;

    /**
     * Passed to Cutscenes.hold every tick a player is held, so the hold is kept renewed while the
     * pause lasts.
     */
    private static final int HIDE = 5;

    /**
     * UUIDs of sealed stones that are waiting for Wanda's defeat, shared by every arena; wandaFell
     * and reset take them out again.
     */
    private static final Set<UUID> LOCKED = ConcurrentHashMap.newKeySet();

    /** Levels where a fight is running; teleports out of the arena are locked there. */
    private static final Set<ServerLevel> FIGHTING = ConcurrentHashMap.newKeySet();

    /**
     * Only DONE survives a save; every other state comes back as IDLE (see addAdditionalSaveData).
     */
    private State state = State.IDLE;
    /**
     * Counts up from 0 in the pause and fall phases, but counts down from 50 during WANDA_COMING.
     */
    private int timer;

    /** Players held in place during a pause, and where. */
    private final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> held = new java.util.HashMap<>();
    /**
     * Block positions still to be turned into falling blocks; a phase consumes them from the end
     * of the list.
     */
    private java.util.List<net.minecraft.core.BlockPos> crumbling = new java.util.ArrayList<>();
    private UUID vision;
    private UUID wanda;
    private UUID stone;
    /**
     * Consecutive ticks with no player in range during an active fight; 201 of them trigger a
     * reset.
     */
    private int absent;
    /**
     * Set when Vision's fight comes from the quest; while it is true onDeath leaves the arena
     * alone.
     */
    private boolean quest;

    /** Where Vision stands during his pause. */
    public static final net.minecraft.world.phys.Vec3 STAGE_SPOT;

    static {
        // Blocks teleports for any player whose level has a running fight and who stands within 72
        // blocks (distance squared under 5184) of the realm centre.
        com.melmelix.world.TeleportLock.add(p ->
                FIGHTING.contains(p.serverLevel())
                        && p.position().distanceToSqr(com.melmelix.westview.WestviewRealm.CENTRE) < 72 * 72);
        STAGE_SPOT = new net.minecraft.world.phys.Vec3(0.5, 83, -10.5);
    }

    /**
     * Carries no physics, gravity or visibility because it serves only as an anchor and a state
     * holder.
     */
    public WestviewArena(EntityType<? extends WestviewArena> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvisible(true);
    }

    /**
     * Looks only in a box 16 blocks out from the realm centre and returns the first match, or null
     * when there is none.
     */
    public static WestviewArena find(Level level) {
        List<WestviewArena> all = level.getEntitiesOfClass(WestviewArena.class,
                new AABB(WestviewRealm.CENTRE, WestviewRealm.CENTRE).inflate(16.0));
        return all.isEmpty() ? null : all.get(0);
    }

    public static boolean locked(ItemEntity i) { return LOCKED.contains(i.getUUID()); }

    public State state() { return state; }

    /**
     * The cast holds only on the server, so callers reach this only after a client-side check.
     */
    private ServerLevel server() { return (ServerLevel) level(); }

    /** Fight id for boss-fight tracking and worthiness. */
    private String fightId() { return "westview:" + getStringUUID(); }

    private void tell(String key, net.minecraft.ChatFormatting c) {
        for (ServerPlayer p : players()) p.sendSystemMessage(
                net.minecraft.network.chat.Component.translatable(key).withStyle(c));
    }

    /**
     * Everyone counted as present is a server player within 72 blocks of this entity, across the
     * whole level's player list.
     */
    private List<ServerPlayer> players() {
        return server().getPlayers(p -> p.position().distanceToSqr(position()) < 72 * 72);
    }

    // ---- Vision's pause ----

    public void startPause(VisionEntity v) {
        // Only a fight in progress can enter the pause; a second call while PAUSE is already
        // running is ignored.
        if (state != State.VISION) return;
        // Tethers are dropped because players are placed by hand during the pause, and boundary()
        // does not tether in the PAUSE state.
        ArenaTether.clear(server());
        state = State.PAUSE;
        timer = 0;
        vision = v.getUUID();
        // Spots are chosen fresh below; pauseTick fills in, on first sight, anyone who is not
        // placed here.
        held.clear();
        // put Vision on the stage, facing the watchers
        v.moveTo(STAGE_SPOT.x, STAGE_SPOT.y, STAGE_SPOT.z, 180, 0);
        v.setYHeadRot(180);
        v.yBodyRot = 180;
        v.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // The running index spreads the watchers along the row; see setDownInFront.
        int n = 0;
        java.util.List<ServerPlayer> watchers = players();
        for (ServerPlayer p : watchers) {
            com.melmelix.flight.Flight.stop(p);
            setDownInFront(p, STAGE_SPOT.add(0, 1.6, 0), n++, watchers.size());
            com.melmelix.npc.Dialogue.say(p, v,
                    net.minecraft.network.chat.Component.translatable("dialogue.melmelix.visionquest.ultron"), 140);
        }
        // Magic orbs left from the fight are discarded so they cannot hit the held players.
        for (net.minecraft.world.entity.Entity o : level().getEntities((net.minecraft.world.entity.Entity) null,
                getBoundingBox().inflate(72), e -> e instanceof com.melmelix.boss.MagicOrbEntity)) o.discard();
        v.pausing(0);
        server().playSound(null, v.getX(), v.getY(), v.getZ(),
                net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.5f);
    }

    /** Set a player down in a row in front of the stage, looking at {@code lookAt}. */
    private void setDownInFront(ServerPlayer p, net.minecraft.world.phys.Vec3 lookAt, int index, int count) {
        // Centres the row on x = 0.5 with 2 blocks between players, so three players get x = -1.5,
        // 0.5 and 2.5.
        double bx = 0.5 + (index - (count - 1) / 2.0) * 2.0;
        net.minecraft.world.phys.Vec3 spot = null;
        // Tries z = -16.5, -15.5, -14.5 and -13.5 in turn and stops at the first column with
        // ground.
        for (double bz = -16.5; bz <= -13.5 && spot == null; bz++) spot = ground(bx, bz);
        if (spot == null) { // no clear ground in front: fall back to a spot around the stage
            // Searches a 7-block ring around the look target instead, with the same index.
            setDownToWatch(p, lookAt, lookAt, 7, index);
            return;
        }
        double dx = lookAt.x - spot.x, dz = lookAt.z - spot.z;
        // Turns the direction into Minecraft yaw, where 0 faces +z: looking straight along +z
        // gives atan2 = 90°, minus 90 gives 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
        // Pitch is the negated elevation from eye height (feet plus 1.62) to the target, so a
        // target above the player gives a negative pitch, which looks up.
        float pitch = (float) (-Math.atan2(lookAt.y - (spot.y + 1.62), Math.hypot(dx, dz)) * 180 / Math.PI);
        p.teleportTo(server(), spot.x, spot.y, spot.z, java.util.Set.of(), yaw, pitch);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.fallDistance = 0;
        // Recording the spot lets pauseTick and holdPlayers pull the player back to it on every
        // tick.
        held.put(p.getUUID(), spot);
        Cutscenes.hold(p, HIDE);
    }

    /** Standing spot on solid ground in the column at (gx, gz), or null. */
    private net.minecraft.world.phys.Vec3 ground(double gx, double gz) {
        net.minecraft.server.level.ServerLevel level = server();
        int fx = net.minecraft.util.Mth.floor(gx), fz = net.minecraft.util.Mth.floor(gz);
        // Scans from y 84 down to 78, so the highest standing spot in that band wins.
        for (int y = 84; y >= 78; y--) {
            net.minecraft.core.BlockPos floor = new net.minecraft.core.BlockPos(fx, y, fz);
            // Needs a full solid block with two collision-free blocks above it, which is room for
            // a standing player; the spot returned is the centre of the top face.
            if (level.getBlockState(floor).isCollisionShapeFullBlock(level, floor)
                    && level.getBlockState(floor.above()).getCollisionShape(level, floor.above()).isEmpty()
                    && level.getBlockState(floor.above(2)).getCollisionShape(level, floor.above(2)).isEmpty())
                return new net.minecraft.world.phys.Vec3(fx + 0.5, y + 1, fz + 0.5);
        }
        return null;
    }

    private void setDownToWatch(ServerPlayer p, net.minecraft.world.phys.Vec3 from,
                                net.minecraft.world.phys.Vec3 watch, double range, int index) {
        // search around `from` for ground, starting on the player's side
        double a0 = Math.atan2(p.getZ() - from.z, p.getX() - from.x) + index * 0.4;
        net.minecraft.world.phys.Vec3 spot = null;
        outer:
        for (int k = 0; k < 24; k++) {
            // (k+1)/2 is integer division, so the offsets run 0, -1, +1, -2, +2 … steps of 15°;
            // the 24 tries cover -12 to +11 steps, almost a full circle.
            double a = a0 + ((k % 2 == 0 ? 1 : -1) * ((k + 1) / 2)) * (Math.PI / 12); // 15 deg steps
            // Tries four distances moving inward; with range 7 these are 7, 5, 3 and 1.
            for (double d = range; d >= range - 6; d -= 2) {
                double bx = from.x + Math.cos(a) * d, bz = from.z + Math.sin(a) * d;
                // Skips candidates more than 16 blocks, measured flat, from the realm centre.
                if (Math.hypot(bx - com.melmelix.westview.WestviewRealm.CENTRE.x,
                        bz - com.melmelix.westview.WestviewRealm.CENTRE.z) > 16) continue;
                // Also skips the rectangle |x| < 9, -10 < z < 8.
                if (Math.abs(bx) < 9 && bz > -10 && bz < 8) continue;
                spot = ground(bx, bz);
                if (spot != null) break outer;
            }
        }
        // A fixed spot is used when no candidate has ground, so the player is still placed and
        // held.
        if (spot == null) spot = new net.minecraft.world.phys.Vec3(0.5, 81, -14.5);
        double dx = watch.x - spot.x, dz = watch.z - spot.z;
        float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
        float pitch = (float) (-Math.atan2(watch.y - (spot.y + 1.62), Math.hypot(dx, dz)) * 180 / Math.PI);
        p.teleportTo(server(), spot.x, spot.y, spot.z, java.util.Set.of(), yaw, pitch);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.fallDistance = 0;
        held.put(p.getUUID(), spot);
        Cutscenes.hold(p, HIDE);
    }

    /**
     * Looks the UUID up again on every call, so a removed Vision yields null rather than a stale
     * reference.
     */
    private VisionEntity vision() {
        return vision != null && server().getEntity(vision) instanceof VisionEntity v ? v : null;
    }

    // ---- cutscene skip ----

    @Override
    public com.melmelix.bossfight.CutsceneSkip.Scene skippableScene() {
        // Each cutscene state maps to the tick method that drives it; any other state has nothing
        // to skip.
        Runnable step = switch (state) {
            case PAUSE -> this::pauseTick;
            case WANDA_PAUSE -> this::wandaPauseTick;
            case WANDA_FALL -> this::wandaFallTick;
            default -> null;
        };
        // The scene stays valid only while the state is the one it started in, so it ends as soon
        // as the phase moves on.
        State s = state;
        return (step == null || level().isClientSide) ? null
                : com.melmelix.bossfight.CutsceneSkip.Scene.of(this, () -> state == s, step);
    }

    public void skipScene(net.minecraft.world.entity.Entity speaker) {
        // Repeats the current phase's tick through Dialogue.fastForward while the state is
        // unchanged and the arena is not removed, with 1200 passed on as the final argument.
        State s = state;
        Runnable step = switch (s) {
            case PAUSE -> this::pauseTick;
            case WANDA_PAUSE -> this::wandaPauseTick;
            case WANDA_FALL -> this::wandaFallTick;
            default -> null;
        };
        if (step != null)
            com.melmelix.npc.Dialogue.fastForward(speaker, () -> state == s && !isRemoved(), step, 1200);
    }

    private void pauseTick() {
        timer++;
        VisionEntity v = vision();
        // With Vision gone the cutscene cannot go on, so the whole arena resets.
        if (v == null) { reset(false); return; }
        v.pausing(timer);
        ServerLevel level = server();
        // players are held in place until the swap
        for (ServerPlayer p : players()) {
            // A player who arrived after the pause began is held 2.5 blocks above where they first
            // stood.
            net.minecraft.world.phys.Vec3 at = held.computeIfAbsent(p.getUUID(), k -> p.position().add(0, 2.5, 0));
            if (timer < SWAP_AT) {
                // Only a drift over 0.2 blocks (squared 0.04) triggers a teleport; smaller drift
                // just has its velocity zeroed.
                if (p.position().distanceToSqr(at) > 0.04)
                    p.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot());
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                // hurtMarked makes the server send the zeroed velocity to the client.
                p.hurtMarked = true;
                p.fallDistance = 0;
                Cutscenes.hold(p, HIDE);
            }
        }
        if (timer == CRUMBLE_FROM) {
            // The list is taken once, at tick 50, and then used up until the swap at tick 150.
            crumbling = MindArena.houseBlocks(level);
            level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.WITHER_BREAK_BLOCK,
                    net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.5f);
        }
        // the house crumbles into falling blocks
        if (timer >= CRUMBLE_FROM && timer < SWAP_AT && !crumbling.isEmpty()) {
            // Spreads the blocks so they finish by tick 140: with 900 blocks at tick 50 that is
            // 900 / 90 = 10 per tick; from tick 139 the divisor is 1 and whatever remains drops in
            // one tick.
            int n = Math.max(1, crumbling.size() / Math.max(1, 140 - timer));
            for (int i = 0; i < n && !crumbling.isEmpty(); i++) {
                // Picks at random from the last 40 entries, or fewer when fewer remain, so the
                // collapse looks uneven while still using up the list from its end.
                net.minecraft.core.BlockPos pos = crumbling.remove(crumbling.size() - 1
                        - level.random.nextInt(Math.min(crumbling.size(), 40)));
                net.minecraft.world.level.block.state.BlockState s = level.getBlockState(pos);
                // Positions that are already air are skipped but still count toward n for this
                // tick.
                if (s.isAir()) continue;
                net.minecraft.world.entity.item.FallingBlockEntity f =
                        net.minecraft.world.entity.item.FallingBlockEntity.fall(level, pos, s);
                // With drops off, the flying blocks leave no items when they land.
                f.disableDrop();
                f.setDeltaMovement((level.random.nextDouble() - .5) * .5, .1 + level.random.nextDouble() * .3,
                        (level.random.nextDouble() - .5) * .5);
            }
            if (timer % 20 == 0)
                level.playSound(null, getX(), getY() + 4, getZ(), net.minecraft.sounds.SoundEvents.STONE_BREAK,
                        net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.5f);
        }
        if (timer == SWAP_AT - 40)
            level.playSound(null, v.getX(), v.getY(), v.getZ(),
                    net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.HOSTILE, 4, 0.5f);
        if (timer == SWAP_AT) {
            // Falling blocks and rock formations are cleared before MindArena builds the new
            // terrain.
            for (net.minecraft.world.entity.Entity o : level.getEntities((net.minecraft.world.entity.Entity) null, getBoundingBox().inflate(72),
                    e -> e instanceof net.minecraft.world.entity.item.FallingBlockEntity
                            || e instanceof com.melmelix.westview.RockFormationEntity))
                o.discard();
            MindArena.build(level);
            MindArena.spawnFormations(level);
            v.becomeGiant();
            // spread the players in a ring around the centre
            int i = 0;
            java.util.List<ServerPlayer> all = players();
            for (ServerPlayer p : all) {
                // Spaces players evenly round a 4-block circle at y 81; a lone player stands at
                // the centre (d = 0). With 4 players the angles are 0°, 90°, 180° and 270°.
                double a = Math.PI * 2 * i++ / Math.max(1, all.size());
                double d = all.size() > 1 ? 4 : 0;
                p.teleportTo(level, com.melmelix.westview.WestviewRealm.CENTRE.x + Math.cos(a) * d,
                        81, com.melmelix.westview.WestviewRealm.CENTRE.z + Math.sin(a) * d,
                        java.util.Set.of(), p.getYRot(), p.getXRot());
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                p.fallDistance = 0;
            }
            level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
                    net.minecraft.sounds.SoundSource.HOSTILE, 4, 0.7f);
        }
        // Until tick 205 players are no longer held after the swap but the pause goes on; at 205
        // the hold list empties and the giant phase starts.
        if (timer >= PAUSE_END) {
            held.clear();
            state = State.GIANT;
            v.questThird();
        }
    }

    /**
     * Only the giant phase takes this path; fallNow also accepts the VISION phase and clears the
     * hold list first.
     */
    public void startFall(VisionEntity v) {
        if (state != State.GIANT) return;
        fall(v);
    }

    /** Vision may fall while he is fought, before or after becoming a giant. */
    public boolean fallOpen() { return state == State.VISION || state == State.GIANT; }

    public void fallNow(VisionEntity v) {
        if (!fallOpen()) return;
        held.clear();
        fall(v);
    }

    /**
     * Every path by which Vision falls ends in questWon.
     */
    private void fall(VisionEntity v) {
        questWon(v);
    }

    public void visionFell(VisionEntity vision) {
        // Guards against a second fall once questWon has moved the state back to QUEST.
        if (state != State.VISION && state != State.GIANT) return;
        questWon(vision);
    }

    /** Quest: claims the idle arena for the quest. */
    public boolean questScene() {
        // Fails when another phase is running, so only one quest run can claim the arena.
        if (state != State.IDLE) return false;
        state = State.QUEST;
        return true;
    }

    /** Quest: Vision's fight starts, opening with the pause. */
    public void questUltron(VisionEntity u) {
        if (state != State.QUEST) return;
        // Setting quest makes onDeath skip both reset and fellFightingOn for the rest of Vision's
        // fight.
        quest = true;
        state = State.VISION;
        FIGHTING.add(server());
        vision = u.getUUID();
        // The state is set to VISION first because startPause acts only from that state, so the
        // fight opens straight into the pause.
        startPause(u);
    }

    /** Vision is beaten: clear the fight, rebuild Westview and hand back to the quest. */
    private void questWon(VisionEntity v) {
        ServerLevel level = server();
        ArenaTether.clear(level);
        // Discards the fight's leftovers within 72 blocks of the arena entity before Vision
        // himself.
        for (net.minecraft.world.entity.Entity o : level.getEntities((net.minecraft.world.entity.Entity) null,
                getBoundingBox().inflate(72), e -> e instanceof com.melmelix.westview.RockFormationEntity
                || e instanceof com.melmelix.westview.MindStoneCore
                || e instanceof com.melmelix.westview.UltronSentryEntity
                || e instanceof com.melmelix.westview.UltronOrbEntity
                || e instanceof com.melmelix.boss.MagicOrbEntity
                || e instanceof net.minecraft.world.entity.item.FallingBlockEntity)) o.discard();
        level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(1, 0.4f, 0.1f), 3), v.getX(), v.getY() + v.getBbHeight() * 0.5,
                v.getZ(), 120, 2, 4, 2, 0);
        v.discard();
        vision = null;
        // The rebuild box spans x and z from -56 to 56 and y from 66 to 104, the same box reset
        // uses.
        com.melmelix.world.realm.Realm.byId("westview").rebuild(level,
                -56, 66, -56, 56, 104, 56, false);
        held.clear();
        crumbling.clear();
        quest = false;
        // The arena goes back to QUEST rather than IDLE, so questFell can start Wanda's part next.
        state = State.QUEST;
        FIGHTING.remove(level);
        com.melmelix.bossfight.BossFights.end(fightId());
        // Called last, after the arena is rebuilt and its state set, to hand control back to the
        // quest.
        VisionQuest.ultronBeaten(level);
    }

    /** Quest: the stone fell at {@code stone}; Wanda comes for it. */
    public void questFell(net.minecraft.world.phys.Vec3 stone) {
        // Ignored unless the arena is in QUEST, so the stone can summon Wanda only once per run.
        if (state != State.QUEST) return;
        FIGHTING.add(server());
        // Boss-fight tracking reopens under the same fight id that questWon just ended.
        com.melmelix.bossfight.BossFights.keep(fightId(), server(), com.melmelix.westview.WestviewRealm.CENTRE, 72).wholeDimension();
        com.melmelix.worthy.Worthiness.bossFight(server().getServer(), fightId(), "vision");
        witchComes(stone);
    }

    private void witchComes(net.minecraft.world.phys.Vec3 from) {
        SealedStoneEntity sealed = new SealedStoneEntity(com.melmelix.registry.ModEntities.SEALED_STONE.get(), level());
        sealed.moveTo(from.x, from.y, from.z, 0, 0);
        level().addFreshEntity(sealed);
        // The stone's UUID goes into LOCKED until Wanda falls or the arena resets.
        stone = sealed.getUUID();
        LOCKED.add(stone);
        state = State.WANDA_COMING;
        // In this state tick() counts timer down rather than up; Wanda arrives once it reaches 0.
        timer = 50; // ticks until Wanda appears
        server().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 1.4f);
    }

    /** Wanda is beaten: the fight ends and the sealed stone is released. */
    public void wandaFell() {
        // Accepts every Wanda fight phase except WANDA_COMING, so her fall completes only once.
        if (state != State.WANDA && state != State.WANDA_PAUSE && state != State.WANDA_DARK
                && state != State.WANDA_FALL) return;
        state = State.DONE;
        FIGHTING.remove(server());
        com.melmelix.worthy.Worthiness.bossFight(server().getServer(), fightId(), "wanda");
        com.melmelix.bossfight.BossFights.end(fightId());
        held.clear();
        // The return comes before the stone code, so in a test fight the stone stays in LOCKED
        // until a reset.
        if (testFight()) return; // a test fight releases no stone
        if (stone != null) {
            LOCKED.remove(stone);
            // The stone is released only if its entity is still loaded in this level.
            if (server().getEntity(stone) instanceof SealedStoneEntity sealed) sealed.release();
        }
        tell("message.melmelix.westview.won", net.minecraft.ChatFormatting.GOLD);
    }

    // ---- boss test ----

    public void endTest(boolean won) {
        // A test always ends in a full reset; on a win the state is then set to DONE, overwriting
        // the IDLE that reset left.
        reset(false);
        if (won) { VisionQuest.disarm(server()); state = State.DONE; }
    }

    private boolean testFight() {
        return com.melmelix.bossfight.BossTest.test(level(), com.melmelix.bossfight.BossTest.Boss.MIND);
    }

    /**
     * Moves a finished arena back to IDLE so a new fight can start.
     */
    public void testOpen() { if (state == State.DONE) state = State.IDLE; }

    /** A player leaves the fight; the arena resets if nobody else is still fighting. False if the
     * player wasn't in a running fight. */
    public boolean abandon(ServerPlayer p) {
        // Idle and finished arenas have no fight to leave, and a player in another level cannot be
        // part of this one.
        if (state == State.IDLE || state == State.DONE || p.level() != level()) return false;
        java.util.List<ServerPlayer> all = players();
        if (!all.contains(p)) return false;
        // Players who are dead or exempt from boss fights do not keep the fight going.
        boolean others = all.stream().anyMatch(o -> o != p && o.isAlive()
                && !com.melmelix.bossfight.BossFights.exempt(o));
        if (!others) { reset(false); }
        return true;
    }

    // ---- Wanda ----

    private WandaEntity wanda() {
        return wanda != null && server().getEntity(wanda) instanceof WandaEntity w ? w : null;
    }

    /**
     * Applies to Wanda's pause the same per-tick hold that pauseTick applies to Vision's.
     */
    private void holdPlayers() {
        for (ServerPlayer p : players()) {
            net.minecraft.world.phys.Vec3 at = held.computeIfAbsent(p.getUUID(), k -> p.position().add(0, 2.5, 0));
            if (p.position().distanceToSqr(at) > 0.04)
                p.teleportTo(server(), at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot());
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            Cutscenes.hold(p, HIDE);
        }
    }

    public void startWandaPause(WandaEntity w) {
        // Only the WANDA phase enters her pause, so a repeat call while it runs is ignored.
        if (state != State.WANDA) return;
        ArenaTether.clear(server());
        state = State.WANDA_PAUSE;
        timer = 0;
        wanda = w.getUUID();
        held.clear();
        // Clears leftovers from Vision's collapse, since wandaPauseTick refills the list at
        // W_SPEAK.
        crumbling.clear();
        int n = 0;
        List<ServerPlayer> watchers = players();
        for (ServerPlayer p : watchers) {
            Flight.stop(p);
            // Players face a point 1.1 blocks above Wanda's lotus.
            setDownInFront(p, WandaEntity.LOTUS.add(0, 1.1, 0), n++, watchers.size());
        }
        for (Entity o : level().getEntities((Entity) null, getBoundingBox().inflate(72),
                e -> e instanceof MagicOrbEntity)) o.discard();
        w.pausing(0);
        server().playSound(null, w.getX(), w.getY(), w.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.HOSTILE, 3f, 0.5f);
    }

    private void wandaPauseTick() {
        timer++;
        WandaEntity w = wanda();
        // Losing Wanda in mid-pause resets the arena; in her fall it counts as her defeat instead.
        if (w == null) { reset(false); return; }
        ServerLevel level = server();
        w.pausing(timer);
        holdPlayers();
        if (timer == W_SPEAK) {
            for (ServerPlayer p : players())
                Dialogue.say(p, w, Component.translatable("dialogue.melmelix.wanda.darkhold"), 170);
            crumbling = MindArena.houseBlocks(level);
        }
        // the house lifts apart into floating blocks
        if (timer >= W_SPEAK && timer < W_CRUMBLE_TO && !crumbling.isEmpty()) {
            // Spreads the lift over ticks 30 to 94: with 650 blocks at tick 30 that is 650 / 65 =
            // 10 per tick.
            int n = Math.max(1, crumbling.size() / Math.max(1, 95 - timer));
            for (int i = 0; i < n && !crumbling.isEmpty(); i++) {
                // Takes from the end in order with no random pick, unlike Vision's collapse.
                BlockPos pos = crumbling.remove(crumbling.size() - 1);
                BlockState s = level.getBlockState(pos);
                if (s.isAir()) continue;
                FallingBlockEntity f = FallingBlockEntity.fall(level, pos, s);
                f.disableDrop();
                // With gravity off the blocks keep drifting up on their small upward push.
                f.setNoGravity(true);
                f.setDeltaMovement((level.random.nextDouble() - .5) * .15, .08 + level.random.nextDouble() * .12,
                        (level.random.nextDouble() - .5) * .15);
            }
            if (timer % 15 == 0)
                level.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE,
                        2f, 0.5f);
        }
        // At tick 130 the floating blocks burst into dark red dust and are discarded.
        if (timer == 130) {
            for (Entity o : level.getEntities((Entity) null, getBoundingBox().inflate(72),
                    e -> e instanceof FallingBlockEntity)) {
                level.sendParticles(new DustParticleOptions(new Vector3f(0.8f, 0.05f, 0.12f), 1.5f), o.getX(),
                        o.getY() + 0.5, o.getZ(), 6, 0.3, 0.3, 0.3, 0);
                o.discard();
            }
        }
        if (timer > W_WITHER_FROM && timer <= W_WITHER_TO) {
            double span = 0.8;
            // Each tick hands over a band 0.8 blocks wide that picks up where the last one ended,
            // so the ring grows with no gaps: tick 41 covers 0 to 0.8 and tick 140 covers 79.2 to
            // 80.
            DarkholdArena.witherRing(level, (timer - 1 - W_WITHER_FROM) * span, (timer - W_WITHER_FROM) * span);
            if (timer % 10 == 0)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE,
                        3f, 0.5f);
        }
        if (timer == W_GATHER) {
            DarkholdArena.gatherShards(level, 90);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 3f, 0.6f);
        }
        if (timer > W_SPREAD_FROM && timer <= W_SPREAD_TO) {
            double from = 17.0;
            double to = 36.0;
            // k = 19 / 80 = 0.2375 blocks per tick, so tick 71 covers 17 to 17.2375 and tick 150
            // ends exactly at 36.
            double k = (to - from) / (W_SPREAD_TO - W_SPREAD_FROM);
            DarkholdArena.spreadRing(level, from + (timer - 1 - W_SPREAD_FROM) * k, from + (timer - W_SPREAD_FROM) * k);
            if (timer % 12 == 0)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.ROOTED_DIRT_PLACE, SoundSource.HOSTILE,
                        3f, 0.5f);
        }
        if (timer >= W_PAUSE_END) {
            for (Entity o : level.getEntities((Entity) null, getBoundingBox().inflate(72),
                    e -> e instanceof FallingBlockEntity)) o.discard();
            held.clear();
            // lift anyone stuck inside blocks
            for (ServerPlayer p : players())
                for (int i = 0; i < 12 && !level.noCollision(p); i++)
                    p.teleportTo(level, p.getX(), p.getY() + 1, p.getZ(), Set.of(), p.getYRot(), p.getXRot());
            state = State.WANDA_DARK;
            w.startDark();
            level.playSound(null, w.getX(), w.getY(), w.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE,
                    4f, 0.6f);
        }
    }

    public void startWandaFall(WandaEntity w) {
        // Only the dark phase enters the fall this way; wandaFallNow also accepts the WANDA phase
        // and clears the hold list first.
        if (state != State.WANDA_DARK) return;
        wandaFall(w);
    }

    public boolean wandaFallOpen() { return state == State.WANDA || state == State.WANDA_DARK; }

    public void wandaFallNow(WandaEntity w) {
        if (!wandaFallOpen()) return;
        held.clear();
        wandaFall(w);
    }

    private void wandaFall(WandaEntity w) {
        // Tethers are dropped because boundary() does not tether in WANDA_FALL.
        ArenaTether.clear(server());
        state = State.WANDA_FALL;
        timer = 0;
        wanda = w.getUUID();
        w.falling(0);
        server().playSound(null, w.getX(), w.getY(), w.getZ(),
                net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 3, 0.5f);
    }

    private void wandaFallTick() {
        timer++;
        WandaEntity w = wanda();
        // A Wanda who disappears in mid-fall is counted as beaten.
        if (w == null) { wandaFell(); return; }
        w.falling(timer);
        if (timer == W_FALL_SPEAK) { // her defeat line
            for (ServerPlayer p : players()) com.melmelix.npc.Dialogue.say(p, w,
                    net.minecraft.network.chat.Component.translatable(w.zombie()
                            ? "dialogue.melmelix.wanda.zombie_defeated" : "dialogue.melmelix.wanda.defeated"), 140);
        }
        // At tick 190 she vanishes first, and then the fight closes.
        if (timer >= 190) {
            w.vanish();
            wandaFell();
        }
    }

    // ---- tick ----

    @Override
    public void tick() {
        // Each scripted tick runs in the state it starts in; none of them moves to another of
        // these three states, so at most one runs per tick.
        super.tick();
        if (level().isClientSide) return;
        if (state == State.WANDA_PAUSE) wandaPauseTick();
        if (state == State.WANDA_FALL) wandaFallTick();
        if (state == State.PAUSE) pauseTick();
        if (state == State.VISION || state == State.PAUSE || state == State.GIANT || state == State.WANDA_COMING
                || state == State.WANDA || state == State.WANDA_PAUSE || state == State.WANDA_DARK
                || state == State.WANDA_FALL) {
            // Re-added on every tick because this set is static and not saved, so a reload or
            // another arena's cleanup is made good again.
            FIGHTING.add(server());
            WandaEntity w = wanda();
            // Registers both bosses and offense weights every tick; when Wanda is absent her
            // weight falls back to 2.7.
            BossFights.keep(fightId(), server(), WestviewRealm.CENTRE, RADIUS).wholeDimension().boss(vision()).boss(w)
                    .offense(2.2, 9.0).offense(vision(), 2.0, 9.0).offense(w, w == null ? 2.7 : w.offenseWeight(), 9.0);
            // reset once the arena has been empty for 10 seconds
            absent = players().isEmpty() ? absent + 1 : 0;
            // Fires after 201 empty ticks in a row; at 20 ticks a second that is about 10 seconds.
            if (absent > 200) { reset(false); return; }
        }
        // Checked only every 40 ticks (2 seconds) to keep the entity scans cheap.
        if (state == State.IDLE && tickCount % 40 == 0) {
            // an idle arena with bosses about or a broken house is cleaned up
            boolean mid = !level().getEntities((Entity) null, getBoundingBox().inflate(72),
                    e -> e instanceof WandaEntity
                            || e instanceof VisionEntity v && (v.isActive() || v.getScale() > 1.5f)).isEmpty();
            // Both blocks at y 83, at x 0 and 6 on z 0, being air counts as a torn house.
            boolean torn = level().getBlockState(new BlockPos(0, 83, 0)).isAir()
                    && level().getBlockState(new BlockPos(6, 83, 0)).isAir();
            if (mid || torn) reset(false);
        }
        if (state == State.WANDA_COMING && --timer <= 0) {
            WandaEntity w = new WandaEntity(ModEntities.WANDA.get(), level());
            // Wanda appears at a fixed spot facing yaw 180, which is toward -z.
            Vec3 at = new Vec3(0.5, 85.0, -8.5);
            w.moveTo(at.x, at.y, at.z, 180, 0);
            w.setYHeadRot(180);
            w.yBodyRot = 180;
            // turn every player toward her
            for (ServerPlayer p : players()) {
                double dx = at.x - p.getX(), dz = at.z - p.getZ();
                float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
                float pitch = (float) (-Math.atan2(at.y + 1.6 - p.getEyeY(), Math.hypot(dx, dz)) * 180 / Math.PI);
                // Teleporting to the player's own position only turns their view toward a point
                // 1.6 blocks above her spawn.
                p.teleportTo(server(), p.getX(), p.getY(), p.getZ(), Set.of(), yaw, pitch);
            }
            // She is activated before she is added, so she spawns already fighting.
            w.setActive(true);
            level().addFreshEntity(w);
            wanda = w.getUUID();
            server().sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.15f), 3f), at.x, at.y + 1,
                    at.z, 120, 1.5, 1.5, 1.5, 0);
            server().playSound(null, at.x, at.y, at.z, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE,
                    3f, 0.5f);
            tell("message.melmelix.westview.wanda", ChatFormatting.RED);
            state = State.WANDA;
        }
        // Runs in every state; idle and cutscene states only clear tethers and sync.
        boundary();
    }

    /** Keeps fighting players inside the arena's radius for the current phase. */
    private void boundary() {
        ServerLevel level = server();
        double r;
        ArenaTether.Style style;
        switch (state) {
            // Each phase has its own radius: 29 for the normal fights, 42 for the giant and 37 for
            // the dark phase.
            case VISION -> { r = 29; style = ArenaTether.Style.MIND; }
            case GIANT -> { r = 42; style = ArenaTether.Style.MIND; }
            case WANDA_COMING, WANDA -> { r = 29; style = ArenaTether.Style.CHAOS; }
            case WANDA_DARK -> { r = 37; style = ArenaTether.Style.CHAOS; }
            default -> {
                // Tethers are cleared only when any exist, and the sync still runs so the bosses
                // receive the cleared state.
                if (ArenaTether.any(level)) { ArenaTether.clear(level); }
                sync(level);
                return;
            }
        }
        WandaEntity w = wanda();
        // -1 stands for no grabbed player when Wanda is absent; otherwise grabbed() gives an
        // entity id to compare with.
        int heldByHer = w == null ? -1 : w.grabbed();
        // Uses every player in the level, not only those within 72 blocks, so anyone outside the
        // radius is pulled back.
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || com.melmelix.bossfight.BossFights.exempt(p) || ArenaTether.carried(p))
                continue;
            if (p.getId() == heldByHer) continue; // the player Wanda is holding
            // Outside the radius a tether starts; inside it, a player above the ceiling is pushed
            // down, and anyone else is braked near the edge.
            if (ArenaTether.outside(p.position(), r)) ArenaTether.start(p, style, r);
            else if (p.getY() > ArenaTether.ceilingY()) ArenaTether.ceiling(p, style);
            else ArenaTether.brake(p, r);
        }
        ArenaTether.tick(level);
        sync(level);
    }

    private void sync(ServerLevel level) {
        // One encoded tag goes to whichever bosses are loaded, so each sees the same tethers.
        CompoundTag tag = ArenaTether.encode(level);
        VisionEntity v = vision();
        if (v != null) v.setTethers(tag);
        WandaEntity w = wanda();
        if (w != null) w.setTethers(tag);
    }

    // ---- lifecycle ----

    public void reset(boolean glitch) {
        ServerLevel level = server();
        // VisionQuest is informed before anything is cleared, and armed again at the end with the
        // test flag.
        VisionQuest.cleared(level);
        if (glitch) {
            for (ServerPlayer p : players())
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                        com.melmelix.network.GlitchPayload.INSTANCE);
            level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ELDER_GUARDIAN_CURSE,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2, 0.6f);
        }
        ArenaTether.clear(level);
        // The box is 72 blocks around this entity, which is where every fight entity is discarded.
        net.minecraft.world.phys.AABB arena = new net.minecraft.world.phys.AABB(position(), position()).inflate(RADIUS);
        for (net.minecraft.world.entity.Entity e : level.getEntities((net.minecraft.world.entity.Entity) null, arena,
                e -> e instanceof WandaEntity || e instanceof VisionEntity
                        || e instanceof com.melmelix.boss.MagicOrbEntity
                        || e instanceof com.melmelix.westview.RockFormationEntity
                        || e instanceof com.melmelix.westview.MindStoneCore
                        || e instanceof net.minecraft.world.entity.item.FallingBlockEntity
                        || e instanceof com.melmelix.westview.UltronSentryEntity
                        || e instanceof SealedStoneEntity
                        || e instanceof com.melmelix.westview.WitchOrbEntity
                        || (e instanceof net.minecraft.world.entity.Mob m
                                && m.getTags().contains("melmelix_thrall"))
                        || (e instanceof net.minecraft.world.entity.item.ItemEntity ie
                                // loose Mind Stones are removed, except old-universe ones
                                && (ie.getItem().is(com.melmelix.registry.ModItems.MIND_STONE.get())
                                        && !com.melmelix.reset.OldUniverse.is(ie.getItem()))))) {
            // Wanda first lets go of any held player and clears her magic, and only then is she
            // discarded.
            if (e instanceof WandaEntity w) { w.release(); w.clearMagic(); }
            e.discard();
        }
        if (stone != null) LOCKED.remove(stone);
        stone = null;
        wanda = null;
        // The same rebuild box questWon uses, so the town comes back whole.
        com.melmelix.world.realm.Realm.byId("westview").rebuild(level, -56, 66, -56, 56, 104, 56, false);
        held.clear();
        crumbling.clear();
        vision = null;
        state = State.IDLE;
        quest = false;
        FIGHTING.remove(level);
        com.melmelix.bossfight.BossFights.end(fightId());
        // absent is zeroed so a later fight does not reset after fewer empty ticks.
        absent = 0;
        VisionQuest.arm(level, BossTest.test(level, BossTest.Boss.MIND));
    }

    /** Players in the arena take no damage during cutscene pauses. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onHurt(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Only server players in a level with a running fight are checked, and damage that
        // bypasses invulnerability still gets through.
        if (!(event.getEntity() instanceof ServerPlayer p) || !FIGHTING.contains(p.serverLevel())
                || event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        WestviewArena a = find(p.level());
        // Damage is cancelled only in the three cutscene states and only within RADIUS of the
        // arena entity.
        if (a != null && (a.state == State.PAUSE || a.state == State.WANDA_PAUSE
                || a.state == State.WANDA_FALL)
                && p.position().distanceToSqr(a.position()) < RADIUS * RADIUS) event.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !FIGHTING.contains(p.serverLevel())) return;
        WestviewArena a = find(p.level());
        // Deaths in quest runs are left to other code; this handler acts only in non-quest fights.
        if (a == null || a.state == State.IDLE || a.state == State.DONE || a.quest
                || a.state == State.QUEST) return;
        boolean others = a.players().stream().anyMatch(o -> o != p && o.isAlive()
                && !com.melmelix.bossfight.BossFights.exempt(o));
        // While someone else is still fighting, the death is recorded and the fight goes on;
        // otherwise the arena resets with the glitch effect.
        if (others) { com.melmelix.bossfight.BossFights.fellFightingOn(p); return; }
        a.reset(true);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing or unknown name makes valueOf throw, which falls back to IDLE.
        try { state = State.valueOf(tag.getString("State")); }
        catch (IllegalArgumentException e) { state = State.IDLE; }
        if (tag.hasUUID("Stone")) stone = tag.getUUID("Stone");
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        // only a finished arena survives a restart; anything in progress comes back idle
        tag.putString("State", state == State.DONE ? "DONE" : "IDLE");
    }

    // ---- misc ----

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Damage is always refused, so nothing can kill the controller this way.
        return false;
    }

    @Override
    public void kill() {
    }

    /**
     * Not pickable, so players cannot target or interact with the invisible controller.
     */
    @Override
    public boolean isPickable() {
        return false;
    }
}
