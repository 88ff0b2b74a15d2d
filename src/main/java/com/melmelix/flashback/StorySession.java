package com.melmelix.flashback;

import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One run through the flashback, owning a single slot of the dimension.
 *
 * <p>Everything in here speaks <em>local</em> coordinates; the session carries its slot and turns a
 * local vector into the world one. The raw
 * {@link FlashbackLayout#world(FlashbackLayout.Area, int, double, double, double)} is still reachable
 * for code that has no session to ask.</p>
 *
 * <p>The step, the stage and the bookkeeping live here.</p>
 */
public final class StorySession
{
    /** The session id. Stored, with the epoch, in each tracked entity's persistent data. */
    public final String id;
    /** The slot this session owns. */
    public final int slot;
    /** The server, not the dimension; {@link #level()} is looked up on each call. */
    final MinecraftServer server;
    /**
     * Party members by UUID. present() narrows this to those online, in the flashback and standing
     * in this slot.
     */
    final List<UUID> members = new ArrayList<>();

    /* ---- orchestration ---- */

    SessionStep step;
    /**
     * Ticks spent in the current step. skippableUntil compares against this value.
     */
    int stepTicks;
    /** Per-session respawn point: local {@code (lx, y, lz, yaw)}. */
    double[] respawn = {0, 64, 0, 0};
    /**
     * Starts as the first step's space, so respawnPoint() resolves before any setRespawn call.
     */
    FlashbackLayout.Area respawnArea;
    /**
     * UUIDs of every entity passed to track(). Each call appends, with no check for one already
     * listed.
     */
    final List<UUID> tracked = new ArrayList<>();
    CompoundTag data = new CompoundTag();
    /**
     * Written with the id into each tracked entity's owner tag as "id:epoch". Entities stamped
     * under another epoch carry a different string.
     */
    int epoch;
    /** Per-player. */
    final Map<UUID, FlashbackPowers.Stage> stages = new HashMap<>();
    /**
     * A player with no entry reads as not greyscale.
     */
    final Map<UUID, Boolean> grey = new HashMap<>();
    float cloudScroll;
    boolean transition;
    Sessions.Gate gate;
    BooleanSupplier skip;
    int lastWaitNote = -100;
    boolean ended;
    boolean finishing;
    final Set<SessionStep> missingLogged = new HashSet<>();

    StorySession(String id, int slot, MinecraftServer server, final SessionStep first)
    {
        this.id = id;
        this.slot = slot;
        this.server = server;
        this.step = first;
        this.respawnArea = first.area;
    }

    public SessionStep step()
    {
        return step;
    }

    public int stepTicks()
    {
        return stepTicks;
    }

    public FlashbackLayout.Area area()
    {
        return step.area;
    }

    public ServerLevel level()
    {
        return server.getLevel(Flashback.KEY);
    }

    public MinecraftServer server()
    {
        return server;
    }

    public boolean live()
    {
        return !ended;
    }

    /** An unmodifiable copy. */
    public java.util.List<UUID> members()
    {
        // A copy, so callers can neither change the party nor see later joins and leaves through
        // it.
        return java.util.List.copyOf(members);
    }

    public boolean isMember(UUID player)
    {
        return members.contains(player);
    }

    public java.util.List<ServerPlayer> present()
    {
        final java.util.List<ServerPlayer> out = new ArrayList<>(members.size());

        for (UUID id : members)
        {
            final ServerPlayer p = server.getPlayerList().getPlayer(id);

            // Skips players who are offline, disconnecting or in another dimension.
            if (p == null || p.hasDisconnected() || !Flashback.isLevel(p.level()))
            {
                continue;
            }
            // Slots are told apart by z alone. A member standing in another slot's strip is not
            // counted as present.
            if (FlashbackLayout.slotAt(p.blockPosition().getZ()) == slot)
            {
                out.add(p);
            }
        }
        return out;
    }

    /* ---- per-session scratch data ---- */

    /** Whatever a step needed to remember for later. */
    public CompoundTag data()
    {
        return data;
    }

    /* ---- coordinates: heights are absolute, horizontals are this space's own ---- */

    /** A point on <em>the space the step is set in</em>. */
    public Vec3 at(double lx, double y, double lz)
    {
        // Resolved against the current step's space, so the same local point lands elsewhere after
        // advance().
        return FlashbackLayout.world(step.area, slot, lx, y, lz);
    }

    /** A point on some other space. */
    public Vec3 at(FlashbackLayout.Area a, double lx, double y, double lz)
    {
        return FlashbackLayout.world(a, slot, lx, y, lz);
    }

    public Vec3 at(Vec3 local)
    {
        return at(local.x, local.y, local.z);
    }

    /** The inverse: world to local. */
    public Vec3 local(Vec3 world)
    {
        // Only whole blocks go through localX/localZ, and the fraction is added back. Math.floor,
        // not an int cast, keeps negatives right: x = -3.25 gives block -4 plus 0.75, where a cast
        // would give -3. Height passes through, since heights are absolute.
        return new Vec3(FlashbackLayout.localX((int) Math.floor(world.x)) + (world.x - Math.floor(world.x)),
                        world.y,
                        FlashbackLayout.localZ((int) Math.floor(world.z)) + (world.z - Math.floor(world.z)));
    }

    public Vec3 local(final ServerPlayer p)
    {
        return local(p.position());
    }

    /**
     * Whether the player is in this session's slot and standing on the space this step plays on.
     */
    public boolean inArea(final ServerPlayer p)
    {
        if (p == null || !Flashback.isLevel(p.level()))
        {
            return false;
        }

        final int x = p.blockPosition().getX();
        final int z = p.blockPosition().getZ();

        // Both must hold: the right slot and the step's own space.
        return FlashbackLayout.slotAt(z) == slot && FlashbackLayout.areaAt(x, z) == step.area;
    }

    /* ---- respawn & hand-off ---- */

    /** This session's local {@code (lx, y, lz, yaw)}, on the step's own space. */
    public void setRespawn(double lx, double y, double lz, float yaw)
    {
        setRespawn(step.area, lx, y, lz, yaw);
    }

    public void setRespawn(FlashbackLayout.Area a, double lx, double y, double lz, float yaw)
    {
        this.respawnArea = a;
        this.respawn = new double[] {lx, y, lz, yaw};
    }

    public Vec3 respawnPoint()
    {
        // Resolved against respawnArea, not the current step's space, so a point set for one space
        // stays put after advance().
        return FlashbackLayout.world(respawnArea, slot, respawn[0], respawn[1], respawn[2]);
    }

    public float respawnYaw()
    {
        return (float) respawn[3];
    }

    /** Move to {@code next}. */
    public void advance(SessionStep next)
    {
        Sessions.advance(this, next);
    }

    /** Move on to whatever follows the step currently running. */
    public void advance()
    {
        advance(step.next());
    }

    /* ---- entities ---- */

    /**
     * Remember {@code e} as this session's and stamp it with the session id and epoch.
     */
    public <T extends Entity> T track(final T e)
    {
        if (e != null)
        {
            tracked.add(e.getUUID());
            // The tag holds the session id and the epoch at the moment of tracking.
            e.getPersistentData().putString("melmelix_fb_owner", id + ":" + epoch);
        }
        return e;
    }

    /** {@code track} and add to the level. */
    public <T extends Entity> T spawn(final T e)
    {
        final ServerLevel level = level();

        if (e == null || level == null)
        {
            return e;
        }

        // Make sure the entity's chunk is loaded before adding it.
        level.getChunk(e.blockPosition().getX() >> 4, e.blockPosition().getZ() >> 4);
        // Tracked before it is added, so the owner tag is already on it when it enters the level.
        track(e);
        level.addFreshEntity(e);
        return e;
    }

    /* ---- triggers ---- */

    /** Local corners of a trigger box. */
    public void touched(int lx0, int y0, int lz0, int lx1, int y1, int lz1)
    {
        Sessions.touched(this, lx0, y0, lz0, lx1, y1, lz1);
    }

    /**
     * Whether every member satisfies {@code ready}; {@code waitingKey} names the note shown while waiting.
     */
    public boolean allPresent(java.util.function.Predicate<ServerPlayer> ready, String waitingKey)
    {
        return Sessions.allPresent(this, ready, waitingKey);
    }

    /**
     * Move the members by {@code vehicle} to {@code to} and continue with {@code next}.
     */
    public void vehicleGate(SetVehicleEntity vehicle, FlashbackLayout.Area a, Vec3 to, float yaw,
                            SessionStep next)
    {
        Sessions.vehicleGate(this, vehicle, a, to, yaw, next);
    }

    /** Move every member to {@code to}, then continue with {@code next}. */
    public void moveAll(FlashbackLayout.Area a, Vec3 to, float yaw, SessionStep next)
    {
        Sessions.moveAll(this, a, to, yaw, next);
    }

    public boolean transitioning()
    {
        return transition;
    }

    /** Skippable for as long as {@code still} holds. */
    public void skippable(java.util.function.BooleanSupplier still)
    {
        this.skip = still;
    }

    /** Shorthand for a moment that times itself out by tick. */
    public void skippableUntil(int untilTick)
    {
        // The lambda reads stepTicks on each call, so skipping ends once stepTicks reaches
        // untilTick.
        this.skip = () -> stepTicks < untilTick;
    }

    /* ---- progress ---- */

    /** Mark the flag for every member and sync those who are online. */
    public void markAll(long flag)
    {
        for (UUID id : members)
        {
            // The flag is marked for offline members as well. Only the sync needs them online.
            ChapterProgress.mark(server, id, flag);

            final ServerPlayer p = server.getPlayerList().getPlayer(id);

            if (p != null)
            {
                ChapterProgress.sync(p);
            }
        }
    }

    /* ---- per-player presentation ---- */

    public FlashbackPowers.Stage stageOf(UUID player)
    {
        final FlashbackPowers.Stage s = stages.get(player);

        return s == null ? FlashbackPowers.Stage.NONE : s;
    }

    /** Set for one member of the party — never assume the party is one person. */
    public void setStage(final ServerPlayer p, FlashbackPowers.Stage stage)
    {
        if (p == null || !members.contains(p.getUUID()))
        {
            return;
        }
        // A null stage is stored as NONE, so stageOf never returns null for a member.
        stages.put(p.getUUID(), stage == null ? FlashbackPowers.Stage.NONE : stage);
    }

    // Like setStage, but only ever raises the stage.
    void raiseStage(final ServerPlayer p, FlashbackPowers.Stage stage)
    {
        // Rank follows the Stage enum's declaration order. p must not be null here, since its UUID
        // is read before any check.
        if (stageOf(p.getUUID()).ordinal() < stage.ordinal())
        {
            setStage(p, stage);
        }
    }

    public void setGreyscale(final ServerPlayer p, boolean on)
    {
        if (p == null || !members.contains(p.getUUID()))
        {
            return;
        }
        grey.put(p.getUUID(), on);
    }

    public boolean greyscale(UUID player)
    {
        // A missing entry or a false one both read as off.
        return Boolean.TRUE.equals(grey.get(player));
    }

    /**
     * Set the clouds' drift speed; a non-finite value becomes 0.
     */
    public void setCloudScroll(float blocksPerTick)
    {
        // NaN and both infinities become 0.
        this.cloudScroll = Float.isFinite(blocksPerTick) ? blocksPerTick : 0;
    }

    public float cloudScroll()
    {
        return cloudScroll;
    }
}
