package com.melmelix.gamma.chamber;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.GammaRegistry;
import com.melmelix.ironman.lab.supe.SupeFormed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

// Server side of the gamma chamber: arming the cell, sealing the wearer in, the timed sequence of sound,
// particles and screen effects, and filling his unit. Runs live only in memory; a restart drops them.

@EventBusSubscriber(modid = "melmelix")
public final class GammaReaction {

    private static final String M = "message.melmelix.gamma_chamber.";

    /** How long an armed cell waits for its wearer to step inside — one minute. */
    public static final int ARM_TICKS = 20 * 60;
    /** How far away others are shown a run happening. */
    private static final double SEEN  = 64.0D;

    /** Dust and flash colours. */
    private static final int GREEN       = 0x5CFF2A;
    private static final int WHITE_GREEN = 0xD8FFB0;

    private GammaReaction() {}

    // ===== live run ===================================================================================

    /**
     * One run, or one armed machine. {@link #t} is the tick of the sequence, counted from the instant he
     * entered; it stays negative while the machine only waits to be entered, which is what makes the
     * difference between the two.
     */
    public static final class Run {
        final ResourceKey<Level> dim;
        final SupeFormed formed;
        final UUID subject;
        final boolean story;
        int t = -1;
        /** Ticks spent waiting in an armed cell — only meaningful before {@link #t} has started. */
        int armed;
        Consumer<ServerPlayer> done;

        Run(ResourceKey<Level> dim, SupeFormed formed, UUID subject, boolean story) {
            this.dim = dim; this.formed = formed; this.subject = subject; this.story = story;
        }

        public boolean running()         { return t >= 0; }
        public UUID subject()            { return subject; }
        public SupeFormed formed()       { return formed; }
    }

    private record Key(ResourceKey<Level> dim, BlockPos origin) {}

    private static final Map<Key, Run> RUNS = new HashMap<>();

    public static Run at(ServerLevel level, SupeFormed f) { return RUNS.get(new Key(level.dimension(), f.origin())); }

    public static Run of(ServerPlayer p) {
        for (Run r : RUNS.values()) if (r.subject.equals(p.getUUID())) return r;
        return null;
    }

    // ===== arm / start ================================================================================

    /**
     * Arms the cell: the door opens and the machine waits for the wearer to step inside. Nothing fires
     * until he does.
     */
    public static void arm(ServerPlayer p, SupeFormed f, boolean story) {
        ServerLevel level = p.serverLevel();
        Key k = new Key(level.dimension(), f.origin());
        // There is one run per machine and one per player. Arming twice, or arming while already
        // in a run anywhere, does nothing.
        if (RUNS.containsKey(k) || of(p) != null) return;
        Run r = new Run(level.dimension(), f, p.getUUID(), story);
        r.armed = 0;
        RUNS.put(k, r);

        door(level, f, true, true);
        level.playSound(null, f.at(0, 3, 0), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1, 0.5F);
        level.playSound(null, f.at(0, 3, 0), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1, 0.5F);
        p.sendSystemMessage(Component.translatable(M + "armed").withStyle(ChatFormatting.GREEN));
    }

    /** Starts a run at once, skipping the armed wait. */
    public static boolean start(ServerPlayer p, SupeFormed f, boolean story, Consumer<ServerPlayer> done) {
        ServerLevel level = p.serverLevel();
        Key k = new Key(level.dimension(), f.origin());
        // This uses the same one-per-machine and one-per-player rule as arm(). It returns false so
        // the caller knows done will never be called.
        if (RUNS.containsKey(k) || of(p) != null) return false;
        Run r = new Run(level.dimension(), f, p.getUUID(), story);
        r.done = done;
        RUNS.put(k, r);
        begin(level, r, p);
        return true;
    }

    /** The machine was broken: any run at it stops. */
    static void broken(ServerLevel level, SupeFormed f) {
        Run r = at(level, f);
        if (r != null) stop(level, r, "broken");
    }

    // ===== ticking ====================================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // This iterates over a copy because stop(), finish() and the unload branch all remove from
        // RUNS during the loop.
        for (Run r : new ArrayList<>(RUNS.values())) {
            ServerLevel level = server.getLevel(r.dim);
            // If the level or the chamber's chunk is gone, the run is dropped without touching
            // blocks or tanks, since they cannot be edited while unloaded.
            if (level == null || !level.isLoaded(r.formed.origin())) {
                RUNS.remove(new Key(r.dim, r.formed.origin()));
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(r.subject);
            // A negative t means the machine is armed and waiting, and zero or more means the
            // sequence is running. begin() is the only place that turns one into the other.
            if (r.t < 0) { armedTick(level, r, p); continue; }
            runTick(level, r, p);
        }
    }

    /** On shutdown the tanks are refilled, the door is set by story mode, and every run is dropped. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Run r : new ArrayList<>(RUNS.values())) {
            ServerLevel level = event.getServer().getLevel(r.dim);
            if (level != null && level.isLoaded(r.formed.origin())) {
                // On shutdown the tanks are refilled to 4 only if the unit was not filled yet.
                if (r.t < 362) ChamberTanks.setFill(level, r.formed, 4);
                // In story mode the door is left open on shutdown, and otherwise it is closed. No
                // sound plays during shutdown.
                door(level, r.formed, r.story, false);
            }
        }
        RUNS.clear();
    }

    private static void armedTick(ServerLevel level, Run r, ServerPlayer p) {
        // The counter goes up before the check, so the cell disarms on tick ARM_TICKS + 1, which
        // is 1201 ticks.
        r.armed++;
        // Disarm when the wearer is gone, in another level, out of time, or no longer wears an empty unit.
        if (p == null || p.level() != level || r.armed > ARM_TICKS || !CoreSlot.emptyGammaWorn(p)) {
            RUNS.remove(new Key(r.dim, r.formed.origin()));
            door(level, r.formed, false, true);
            if (p != null) p.sendSystemMessage(Component.translatable(M + "disarmed").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (r.armed % 20 == 0) {
            if (!r.formed.machine().isFormed(level, r.formed)) { stop(level, r, "broken"); return; }
            // A player may swing the door shut while the cell waits. Forcing it open once a second
            // puts it back without extra noise.
            door(level, r.formed, true, false);      // held open; quiet, so a missed swing costs nothing
        }
        // The machine is awake: a slow drift of green dust over the core.
        if (r.armed % 8 == 0) {
            Vec3 c = r.formed.point(0.5D, 2.0D, 0.5D);
            level.sendParticles(new DustParticleOptions(vec(GREEN), 1.2F),
                    c.x, c.y, c.z, 2, 0.3D, 0.1D, 0.3D, 0.0D);
        }
        // Stepping inside starts the run on this same tick. The next server tick then goes to
        // runTick() with t = 0.
        if (inside(r.formed, p)) begin(level, r, p);
    }

    /** He is in the cell: the door shuts behind him and the sequence starts. */
    private static void begin(ServerLevel level, Run r, ServerPlayer p) {
        // t is set before anything else so that broadcast() below sends tick 0 and not -1, which
        // clients read as stopped.
        r.t = 0;
        door(level, r.formed, false, false);
        // the door slams and the floor growls under him
        BlockPos d = r.formed.at(-1, 0, -2);
        level.playSound(null, d, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 2, 0.55F);
        level.playSound(null, d, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6F, 0.45F);
        level.playSound(null, d, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.BLOCKS, 0.9F, 0.5F);
        ScreenFx.shake(p, 8, 1.1F);
        p.sendSystemMessage(Component.translatable(M + "sealed").withStyle(ChatFormatting.DARK_GREEN));
        broadcast(level, r);
    }

    /**
     * Advances a run by one tick. Before the unit is filled, leaving the cell or changing the unit stops it.
     */
    private static void runTick(ServerLevel level, Run r, ServerPlayer p) {
        int t = r.t;

        if (p == null || p.isRemoved() || !p.isAlive() || p.level() != level) { stop(level, r, "gone"); return; }
        // Until tick 362 the unit is still empty, so leaving the cell or swapping the unit stops
        // the run and refills the tanks. From 362 on he may walk out freely.
        if (t < 362 && !inside(r.formed, p))  { stop(level, r, "left");  return; }
        if (t < 362 && !CoreSlot.emptyGammaWorn(p)) { stop(level, r, "unit");  return; }

        // The structure is re-checked once a second.
        if (t % 20 == 10 && !r.formed.machine().isFormed(level, r.formed)) { stop(level, r, "broken"); return; }

        // Held shut until the door opens at the end.
        if (t < 384) door(level, r.formed, false, false);

        fx(level, r, p, t);
        // Watchers are resynced every ten ticks with the current t, so their local effects stay in
        // step.
        if (t % 10 == 0) broadcast(level, r);

        // The unit is filled.
        if (t == 362) fill(level, r, p);

        // The door opens and lets off steam.
        if (t == 384) {
            door(level, r.formed, true, true);
            Vec3 out = r.formed.point(-0.5D, 1.0D, -1.5D);
            level.sendParticles(ParticleTypes.CLOUD, out.x, out.y, out.z, 24, 0.3D, 0.6D, 0.3D, 0.05D);
        }

        // The run ends at tick 400, sixteen ticks after the door opens at 384. The counter is not
        // advanced on that last tick because the run is already removed.
        if (t >= 400) { finish(level, r, p); return; }
        r.t++;
    }

    // ===== effects ====================================================================================

    private static void fx(ServerLevel level, Run r, ServerPlayer p, int t) {
        SupeFormed f = r.formed;
        Vec3 mid = f.point(0.5D, 1.0D, 0.5D);
        Vec3 top = f.point(0.5D, 3.5D, 0.5D);
        float k = ChamberCurves.strain(t);

        // ----- the machine closes in, then the feed hisses on ----------------------------------------
        if (t == 8)  { sound(level, mid, SoundEvents.IRON_TRAPDOOR_CLOSE, 1.2F, 0.45F);
                       sound(level, mid, SoundEvents.PISTON_CONTRACT, 0.8F, 0.6F); }
        if (t == 16) { sound(level, top, SoundEvents.BEACON_POWER_SELECT, 1.5F, 0.5F);
                       sound(level, top, SoundEvents.FIRE_EXTINGUISH, 1.5F, 0.6F); }

        // ----- the tanks change level on the ticks the fill curve gives ------------------------------
        if (t >= 16 && t <= 300) {
            int want = ChamberCurves.fill(t);
            // Tanks are only touched when the curve's value changes, so blocks are not rewritten
            // every tick. Tick 16 always writes, to set the starting level even if it equals the
            // level at tick 15.
            if (want != ChamberCurves.fill(t - 1) || t == 16) {
                ChamberTanks.setFill(level, f, want);
                for (int i = 0; i < 4; i++) {
                    BlockPos tp = ChamberTanks.pos(f, i);
                    level.playSound(null, tp, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.7F, 0.8F);
                    level.playSound(null, tp, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS,
                            0.8F, 0.6F);
                }
            }
            if (t % 9 == 0) sound(level, top, SoundEvents.FIRE_EXTINGUISH, 0.35F, 0.5F + k * 0.4F);
        }

        // ----- the machine strains: low, building bass under everything that follows ---------------
        if (t >= 16 && t < 362 && t % 20 == 0) {
            sound(level, mid, SoundEvents.BEACON_AMBIENT, 1.6F, 0.5F + k * 1.0F);
        }

        // ----- the heartbeat, speeding up, heard only by him -----------------------------------------
        int beat = t < 90 ? 34 : t < 170 ? 22 : t < 240 ? 14 : 9;
        if (t >= 30 && t < 372 && t % beat == 0) {
            p.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.7F + k * 0.8F, 0.55F + k * 0.5F);
        }

        // ----- lights pop and sparks crack -----------------------------------------------------------
        if (t >= 70 && t < 362 && t % 7 == 0
                && level.random.nextFloat() < 0.3F + 0.7F * k) {
            sound(level, mid, SoundEvents.REDSTONE_TORCH_BURNOUT, 0.6F + k * 0.6F, 0.8F + level.random.nextFloat() * 0.8F);
        }
        if (t >= 120 && t < 362 && t % 23 == 0) {
            sound(level, mid, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.25F + k * 0.5F, 1.4F + level.random.nextFloat() * 0.5F);
        }

        // ----- screen shake and green flashes, growing with the strain --------------------------------
        if (t % 6 == 0 && t < 384) {
            // Before the feed starts at 16 the shake is a fixed tremor. After that it goes from
            // 0.04 at k = 0 up to 1.49 at k = 1.
            float s = t < 16 ? 0.05F : 0.04F + k * 1.45F;
            ScreenFx.shake(p, 10, s);
        }
        if (t >= 100 && t < 362) {
            // Flashes come more often as the run goes on: every 40 ticks, then 24, then 12, then 8
            // from tick 300.
            int every = t < 180 ? 40 : t < 240 ? 24 : t < 300 ? 12 : 8;
            if (t % every == 0) ScreenFx.flash(p, GREEN, 6 + (int) (k * 6));
        }
        // Two set groans along the way.
        if (t == 150 || t == 225)
            p.playNotifySound(SoundEvents.RAVAGER_STUNNED, SoundSource.PLAYERS, 0.5F, t == 150 ? 0.7F : 0.6F);
        if (t == 290) {
            sound(level, mid, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.9F, 1.5F);
            sound(level, mid, SoundEvents.WARDEN_ROAR, 1.0F, 0.75F);
            ScreenFx.flash(p, WHITE_GREEN, 14);
            ScreenFx.shake(p, 16, 2.0F);
        }

        // ----- absorption: a rising charge around him -------------------------------------------------
        if (t >= 300 && t < 362) {
            if (t % 8 == 0) {
                float a = ChamberCurves.absorb(t);
                Vec3 at = p.position().add(0, 0.8D, 0);
                sound(level, at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 0.6F + a * 1.2F);
                if (t % 16 == 0) sound(level, at, SoundEvents.BEACON_POWER_SELECT, 0.6F, 0.8F + a * 1.0F);
            }
        }
    }

    /** Gives the wearer the filled unit with a burst of effects, and empties the tanks. */
    private static void fill(ServerLevel level, Run r, ServerPlayer p) {
        // The empty unit in the core slot is replaced with a new filled one.
        CoreSlot.set(p, new ItemStack(GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()));

        Vec3 at = p.position().add(0, 0.9D, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 1.2F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 1.0F, 0.8F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4F, 0.5F);
        level.sendParticles(new DustParticleOptions(vec(GREEN), 1.8F),
                at.x, at.y, at.z, 30, 0.4D, 0.6D, 0.4D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 20, 0.3D, 0.5D, 0.3D, 0.3D);

        ScreenFx.flash(p, WHITE_GREEN, 26);
        ScreenFx.shake(p, 10, 0.6F);
        // The tanks are empty after the fill.
        ChamberTanks.setFill(level, r.formed, 0);
    }

    private static void finish(ServerLevel level, Run r, ServerPlayer p) {
        RUNS.remove(new Key(r.dim, r.formed.origin()));
        broadcastStop(level, r);
        // finish() is reached only from runTick(), which has already returned if the player is
        // null.
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 0.7F);
        // If a done callback is given, it replaces the "done" message.
        if (r.done != null) r.done.accept(p);
        else p.sendSystemMessage(Component.translatable(M + "done").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Ends a run early: the tanks are refilled if the unit was not filled yet, the door opens, and the
     * wearer is told why.
     */
    private static void stop(ServerLevel level, Run r, String why) {
        RUNS.remove(new Key(r.dim, r.formed.origin()));
        broadcastStop(level, r);
        // From tick 362 the tanks were already drained by fill(). Refilling only before then means
        // an aborted run loses no gamma.
        if (r.t < 362) ChamberTanks.setFill(level, r.formed, 4);
        door(level, r.formed, true, true);
        level.playSound(null, r.formed.at(0, 1, 0), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2F, 0.5F);

        ServerPlayer p = level.getServer().getPlayerList().getPlayer(r.subject);
        if (p != null) {
            // Zero duration and strength cancel any shake still running on the client.
            ScreenFx.shake(p, 0, 0f);
            p.sendSystemMessage(Component.translatable(M + "stopped." + why).withStyle(ChatFormatting.RED));
        }
    }

    // ===== helpers ====================================================================================

    /** Whether the wearer is standing inside the cell, as the chamber layout defines it. */
    public static boolean inside(SupeFormed f, ServerPlayer p) {
        if (p == null) return false;
        // The 0.2 lift looks at the block the feet are in, not the one under them, even when
        // standing on a slab or the floor's top edge.
        BlockPos l = f.local(BlockPos.containing(p.getX(), p.getY() + 0.2D, p.getZ()));
        return ChamberLayout.inside(l.getX(), l.getY(), l.getZ());
    }

    /** Opens or closes the chamber door, both halves, if it is not already so. */
    public static void door(ServerLevel level, SupeFormed f, boolean open, boolean loud) {
        BlockPos lo = f.at(-1, 0, -2);
        BlockState s = level.getBlockState(lo);
        // If the block here is not a door the call does nothing. It also does nothing if the door
        // is already in the wanted state, so calling it every tick costs nothing and plays no
        // sound.
        if (!(s.getBlock() instanceof DoorBlock) || s.getValue(DoorBlock.OPEN) == open) return;
        level.setBlock(lo, s.setValue(DoorBlock.OPEN, open), 3);
        BlockState up = level.getBlockState(lo.above());
        // The upper half is set separately because setBlock with flag 3 changes only the lower
        // block's state.
        if (up.getBlock() instanceof DoorBlock && up.getValue(DoorBlock.OPEN) != open)
            level.setBlock(lo.above(), up.setValue(DoorBlock.OPEN, open), 3);
        if (loud) level.playSound(null, lo, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, 0.8F);
    }

    private static void broadcast(ServerLevel level, Run r) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(r.subject);
        if (p == null) return;
        // Clients get the player's entity id and the current tick, so they can draw the effects
        // around him.
        ChamberNet.RunMsg msg = new ChamberNet.RunMsg(r.formed.origin(), r.formed.rot(), p.getId(), r.t);
        for (ServerPlayer q : near(level, r)) ChamberNet.send(q, msg);
    }

    private static void broadcastStop(ServerLevel level, Run r) {
        // Entity id 0 with tick -1 tells clients to end their effects for this machine.
        ChamberNet.RunMsg msg = new ChamberNet.RunMsg(r.formed.origin(), r.formed.rot(), 0, -1);
        for (ServerPlayer q : near(level, r)) ChamberNet.send(q, msg);
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(r.subject);
        // If the wearer has changed level he is not in near(), but he still gets the stop message
        // so his effects end.
        if (p != null && p.level() != level) ChamberNet.send(p, msg);
    }

    private static List<ServerPlayer> near(ServerLevel level, Run r) {
        List<ServerPlayer> out = new ArrayList<>();
        BlockPos o = r.formed.origin();
        for (ServerPlayer q : level.players())
            if (q.distanceToSqr(o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5) < SEEN * SEEN) out.add(q);
        return out;
    }

    /** Plays a block sound with its pitch clamped to 0.5–2. */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent e, float vol, float pitch) {
        // The clamp keeps the strain-scaled pitches within range. For example, 0.5 + k * 1.0
        // reaches 1.5 and 0.8 + rand * 0.8 reaches 1.6, and nothing ever goes past 2.
        level.playSound(null, at.x, at.y, at.z, e, SoundSource.BLOCKS, vol, Mth.clamp(pitch, 0.5F, 2.0F));
    }

    private static Vector3f vec(int rgb) {
        // This splits 0xRRGGBB into floats from 0 to 1. For example, 0x5CFF2A gives 92/255, 1.0
        // and 42/255.
        return new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }
}
