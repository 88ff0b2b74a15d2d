/*
 * Runs a scripted underground facility in the realm level as a phase machine saved with the world:
 * DORMANT, then LOCKDOWN, DESCENT and RESET up to RESTORED, with AWAKE and DARK around the ambush.
 * The server tick drives per-player story beats, the lockdown, reset and blackout timelines, the
 * machines and lift, the seal that pulls locked-in players back, and fall catching. A periodic
 * reconcile brings doors, lamps, pod and platform back in line with the saved phase. Block use
 * enters through use, and terminal screens answer through terminalDone, which moves the phase on.
 * Timeline counters and per-player maps live only in memory, so onServerStopped clears them, and
 * State.read turns an interrupted RESET or AWAKE into RESTORED.
 */
package com.melmelix.quantum.realm.construct.foundry;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.Flashback;
import com.melmelix.npc.Dialogue;
import com.melmelix.power.WorldRules;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.chronopolis.ChronoBlocks;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.quantum.realm.chronopolis.ChronoGuardianEntity;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.quantum.realm.chronopolis.ChronopolisGen;
import com.melmelix.quantum.realm.chronopolis.UltronAmbush;
import com.melmelix.quantum.realm.construct.ConstructPlan;
import com.melmelix.quantum.story.BeyondSite;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.StoryGate;
import com.melmelix.quantum.story.StoryRegistry;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The foundry beneath the lab: lockdown, reset and the machines, all driven by
 * one saved phase.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Foundry {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private Foundry() {}

    // ── Phases ───────────────────────────────────────────────────────────────

    public static final int DORMANT = 0, LOCKDOWN = 1, DESCENT = 2, RESET = 3, RESTORED = 4, AWAKE = 5, DARK = 6;

    /** The code the override terminal accepts. */
    public static final int OVERRIDE_CODE = 4716;

    /** Valve rotation each steam jet needs to be shut off. */
    static final int[] VALVE_GOAL = {1, 3, 2};

    // reset sequence timings, in ticks
    static final int R_COUNT = 200;
    /**
     * resetTick and power() use these same breakpoints as literals. The countdown runs to 200,
     * reactor arcs stop at 260, doors and pod open at 330, power comes back at 400, and the phase
     * becomes RESTORED at 470. machines reads R_COUNT to stop presses and hazards once the power
     * goes down.
     */
    static final int R_DOWN = 260;
    static final int R_DARK = 330;
    static final int R_UP = 400;
    static final int R_DONE = 470;

    /**
     * Dust options take an RGB colour as fractions from 0 to 1 plus a particle scale.
     */
    static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.0f, 0.12f, 0.08f), 1.0f);
    static final DustParticleOptions ARC = new DustParticleOptions(new Vector3f(0.55f, 0.8f, 1.0f), 0.9f);
    private static final String C = "comms.melmelix.foundry.";

    /** Current foundry phase, or DORMANT without a realm level. */
    public static int phase(MinecraftServer server) {
        ServerLevel l = QuantumRealm.level(server);
        return l == null ? DORMANT : state(l).phase;
    }

    /** The phases during which the seal holds the locked-in players. */
    static boolean lockedPhase(int ph) {
        // RESET counts as locked so the seal keeps holding players during the reset. Callers that
        // mean only the lockdown proper, such as the alarm loop and doors 0 and 1, add ph != RESET
        // themselves.
        return ph == LOCKDOWN || ph == DESCENT || ph == RESET;
    }

    // ── State ────────────────────────────────────────────────────────────────

    static final class State extends SavedData {
        /**
         * Saved foundry state. Every change is followed by setDirty so the data storage writes it
         * with the level.
         */
        int phase = DORMANT;
        int liftY = -9;                      // where the platform rests
        /**
         * liftTo is never written by save. read sets it equal to liftY, so after a restart the
         * lift always comes up at rest at the height it last arrived at.
         */
        int liftTo = -9;                     // platform destination
        boolean liftPower;                   // shaft power is up
        boolean doorC;                       // the override numpad has been answered
        /**
         * Each entry is kept in 0..3 by the & 3 mask, both on read and when a valve is turned.
         */
        int[] valves = new int[3];           // valve rotations, 0..3 each
        /**
         * Players the seal holds, by UUID. It is saved as a list of strings and cleared when the
         * reset finishes, on restoreNow and on resetWorld.
         */
        final Set<UUID> locked = new HashSet<>();

        /**
         * Writes every field except liftTo. Locked players go out as UUID strings in a ListTag.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("phase", phase);
            tag.putInt("liftY", liftY);
            tag.putBoolean("liftPower", liftPower);
            tag.putBoolean("doorC", doorC);
            tag.putIntArray("valves", valves);
            ListTag l = new ListTag();
            for (UUID id : locked) l.add(StringTag.valueOf(id.toString()));
            tag.put("locked", l);
            return tag;
        }

        /**
         * Absent keys fall back to the NBT getters' defaults: phase 0 (DORMANT), false for the
         * flags and an empty valve array. liftY is the exception and defaults to -9 explicitly.
         */
        static State read(CompoundTag tag, HolderLookup.Provider registries) {
            State s = new State();
            s.phase = tag.getInt("phase");
            s.liftY = tag.contains("liftY") ? tag.getInt("liftY") : -9;
            s.liftTo = s.liftY;
            s.liftPower = tag.getBoolean("liftPower");
            s.doorC = tag.getBoolean("doorC");
            int[] v = tag.getIntArray("valves");
            // A shorter saved array leaves the remaining valves at 0, and extra entries are
            // ignored. Example: [5, 2] loads as valves {1, 2, 0}.
            for (int i = 0; i < 3 && i < v.length; i++) s.valves[i] = v[i] & 3;
            // Type 8 is the NBT string tag id. Entries that are not valid UUIDs are skipped
            // without failing the load.
            for (net.minecraft.nbt.Tag t : tag.getList("locked", 8))
                try { s.locked.add(UUID.fromString(t.getAsString())); } catch (IllegalArgumentException ignored) {}
            if (s.phase == RESET) s.phase = RESTORED; // a reset in progress does not resume after a restart
            // AWAKE is likewise brought back to RESTORED on load, just as recover() drops it once
            // no ambush is running.
            if (s.phase == AWAKE) s.phase = RESTORED;
            return s;
        }
    }

    /**
     * Returns the one State stored under this id in the level's data storage, creating an empty
     * one if none is saved. Because callers mutate this shared instance, setDirty on it is enough
     * to persist a change.
     */
    static State state(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(State::new, State::read, null), "melmelix_foundry");
    }

    // ── Tick scaffolding ─────────────────────────────────────────────────────

    public static final int T_ARCHIVE = 0, T_MAINT = 1, T_OVERRIDE = 2, T_NOTE = 3, T_CORE = 4, T_CONSOLE = 5;

    /**
     * Timeline counters: -1 means not running, and any other value is the number of ticks handled
     * so far. onServerTick advances them only while someone is near the site, so a timeline pauses
     * when everyone leaves.
     */
    private static int resetT = -1;
    private static int lockT = -1;
    /**
     * Ticks with no eligible player inside the foundry. recover adds to it in steps of 20, because
     * it runs every 20 ticks.
     */
    private static int emptyFor;
    private static int alarmT;
    private static UUID lockBy;
    /**
     * The last position seen inside the sealed space for each held player. leash sends players
     * back here, and onRespawn sets it to the checkpoint they respawn at.
     */
    private static final Map<UUID, Vec3> INSIDE = new HashMap<>();
    /**
     * The last on-ground, out-of-lava position for each player. catchFall returns fallen players
     * here.
     */
    private static final Map<UUID, Vec3> SAFE = new HashMap<>();
    /**
     * The highest checkpoint index, 0 to 4, each player has reached during the current lockdown.
     * beginLockdown resets it to 0.
     */
    private static final Map<UUID, Integer> CHECKPOINTS = new HashMap<>();
    /**
     * The server tick at which each player's next scrape sound is due.
     */
    private static final Map<UUID, Integer> NEXT_SCRAPE = new HashMap<>();
    /**
     * Players freed from the seal by a command teleport. leash drops them from this set once they
     * are back inside the sealed space.
     */
    private static final Set<UUID> EXCUSED = new HashSet<>();
    /**
     * Per-chunk cache of the planned blocks, keyed by ChunkPos.asLong. resetWorld clears it before
     * and after rebuilding, so a plan is never carried from one rebuild to the next.
     */
    private static final Map<Long, ChronoBuf> PLAN = new HashMap<>();

    /**
     * Uses the first three entries of a FoundrySite coordinate array as x, y, z.
     */
    static BlockPos pos(int[] a) { return new BlockPos(a[0], a[1], a[2]); }

    /**
     * A player whose server reference is null counts as not in story mode, the same as sandbox.
     */
    static boolean story(ServerPlayer p) {
        MinecraftServer s = p.server;
        return s != null && !StoryMode.off(s);
    }

    /** Open once the city and the lab are reached — or always, in sandbox. */
    static boolean open(ServerPlayer p) {
        // && binds tighter than ||, so sandbox players are always let in, and story players need
        // the city open and the qm.lab mark.
        return !story(p) || QuantumQuest.cityOpen(p) && QuantumQuest.has(p, "qm.lab");
    }

    /**
     * The test for who hazards hurt and who can be sealed in: alive, not spectating and not in
     * creative.
     */
    static boolean player(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isCreative();
    }

    /**
     * Builds the keys id.0 up to id.(lines-1). For example, say(p, "pod", 2, 3) sends the keys
     * comms.melmelix.foundry.pod.0 to .2 under the once-only key foundry_pod. Nothing is sent in
     * sandbox or to a stranded player.
     */
    static void say(ServerPlayer p, String id, int noise, int lines) {
        if (!story(p) || QuantumQuest.stranded(p)) return;
        String[] keys = new String[lines];
        for (int i = 0; i < lines; i++) keys[i] = "comms.melmelix.foundry." + id + "." + i;
        Comms.callOnce(p, "foundry_" + id, "banner", noise, keys);
    }

    static Component security() {
        return Component.translatable("speaker.melmelix.foundry.security").withStyle(ChatFormatting.RED);
    }

    /** the facility's PA: a security line and its chime for everyone in the foundry */
    static void announce(ServerLevel level, String key, int ticks) {
        for (ServerPlayer p : inFoundry(level)) {
            Dialogue.line(p, security(),
                    Component.translatable("dialogue.melmelix.foundry.security." + key), ticks);
            p.playNotifySound(FoundryRegistry.ANNOUNCE.get(), SoundSource.MASTER, 0.9f, 1f);
        }
    }

    /**
     * Wraps the objective's own translated text inside the shared objective message and sends it
     * to chat, not the action bar (false), with a toast sound.
     */
    static void objective(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable("message.melmelix.foundry.objective",
                Component.translatable("message.melmelix.foundry.objective." + key))
                .withStyle(ChatFormatting.GOLD), false);
        p.playNotifySound(SoundEvents.UI_TOAST_IN, SoundSource.MASTER, 0.8f, 1f);
    }

    /**
     * true puts the message on the action bar rather than in chat.
     */
    static void tell(ServerPlayer p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable("message.melmelix.foundry." + key).withStyle(colour), true);
    }

    /** damage that never takes the player below one heart */
    static void hurt(ServerPlayer p, float amount) {
        if (!player(p)) return;
        float a = Math.min(amount, p.getHealth() - 2f);
        if (a > 0) p.hurt(p.damageSources().generic(), a);
    }

    /**
     * A null player argument means every nearby client hears the sound, including any player
     * standing there.
     */
    static void sound(ServerLevel level, double x, double y, double z, SoundEvent e, float vol, float pitch) {
        level.playSound(null, x, y, z, e, SoundSource.BLOCKS, vol, pitch);
    }

    /**
     * Spectators are left out but creative players are kept, unlike player(), so announcements and
     * screen effects still reach creative players.
     */
    static List<ServerPlayer> inFoundry(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (!p.isSpectator() && FoundrySite.inFoundry(p.getX(), p.getY(), p.getZ())) out.add(p);
        return out;
    }

    /** within r blocks of a block's centre */
    static boolean near(ServerPlayer p, int[] a, double r) {
        return p.distanceToSqr(a[0] + 0.5, a[1], a[2] + 0.5) < r * r;
    }

    /**
     * Each server tick for the realm level: it returns early unless someone is near the site,
     * advances any running timelines, runs the machines while the foundry is occupied, and then
     * runs per-player checks every 5 ticks, upkeep every 20 and reconciliation every 100.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = QuantumRealm.level(event.getServer());
        // With no realm level or nobody in it, the whole foundry is frozen, including any running
        // timelines.
        if (level == null || level.players().isEmpty()) return;
        var st = state(level);
        int now = event.getServer().getTickCount();

        // Nothing to do unless someone is near the site.
        boolean anyone = false;
        // Counts as near within 32 blocks horizontally of the site and below y 110. The first
        // match ends the loop.
        for (ServerPlayer p : level.players())
            if (BeyondSite.near(p.getX(), p.getZ(), 32) && p.getY() < 110) { anyone = true; break; }
        if (!anyone) return;

        List<ServerPlayer> here = inFoundry(level);
        // The timelines advance before machines runs, so machines sees this tick's resetT when it
        // decides whether the power is still up.
        if (resetT >= 0) resetTick(level, st);
        if (lockT >= 0) lockTick(level, st);
        if (darkT >= 0) darkTick(level);

        // Presses, hazards, relighting and the lift are only updated while someone is inside the
        // foundry.
        if (!here.isEmpty()) machines(level, st, now);

        // Per-player checks run for every non-spectator, including players outside the foundry.
        // That matters for leash, which has to catch held players who have already left.
        if (now % 5 == 0) {
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator()) continue;
                beats(level, st, p, now);
                leash(level, st, p);
                catchFall(level, st, p);
            }
        }
        // The atmos call here is not forced. It sends only when power, phase or alarm changed, or
        // on the 200-tick heartbeat, which always falls on one of these 20-tick runs.
        if (now % 20 == 0) {
            recover(level, st, here);
            keepPod(level, st);
            atmos(level, st, false);
        }
        // The offset 50 keeps reconciliation off the ticks of the 20-tick upkeep (50 mod 20 is 10)
        // and off the 200-tick atmosphere heartbeat.
        if (now % 100 == 50) reconcile(level, st);
    }

    // ── Per-player beats ─────────────────────────────────────────────────────

    static void beats(ServerLevel level, State st, ServerPlayer p, int now) {
        double x = p.getX(), y = p.getY(), z = p.getZ();
        // Beats apply only inside the foundry with the story open. space() sorts the position into
        // a numbered region of the site, with 0.5 as the margin passed to it.
        if (!FoundrySite.inFoundry(x, y, z) || !open(p)) return;
        int sp = FoundrySite.space(x, y, z, 0.5);

        // In this class the result of mark gates one-time reactions such as this line. say also
        // goes through Comms.callOnce under the key foundry_passage.
        if ((sp == 0 || sp == 1) && QuantumQuest.mark(p, "qm.passage")) say(p, "passage", 1, 2);

        // This runs on every pass that matches, but callOnce under foundry_hall keeps it from
        // repeating.
        if (sp == 1 && y < 18) say(p, "hall", 1, 2);

        if (sp == 2 && QuantumQuest.has(p, "qm.device")) say(p, "wing", 2, 2);

        boolean guardian = QuantumQuest.has(p, "qm.guardian");

        // The device pings louder and higher the closer the player gets.
        if (!QuantumQuest.has(p, "qm.device") && near(p, FoundrySite.device(), 24) && now % 40 == 0) {
            int[] d = FoundrySite.device();
            // k grows from 0 at 24 blocks to 1 at the device. Example: 12 blocks away gives k =
            // 0.5, volume 0.6 and pitch 1.15, while right at 24 blocks it is 0.3 and 0.9. The ping
            // sounds every 40 ticks, always on a beat tick because 40 is a multiple of 5.
            float k = (float) (1.0 - Math.sqrt(p.distanceToSqr(d[0] + 0.5, d[1], d[2] + 0.5)) / 24.0);
            p.playNotifySound(StoryRegistry.LOCATOR_PING.get(), SoundSource.PLAYERS, 0.3f + 0.6f * k, 0.9f + 0.5f * k);
        }

        // Standing at the mount with the prop gone hands the device over.
        if (!QuantumQuest.has(p, "qm.device") && QuantumQuest.has(p, "qm.passage")
                && near(p, FoundrySite.device(), 2.6)
                && !(level.getBlockState(pos(FoundrySite.device())).getBlock() instanceof ChronoBlocks.Prop))
            takeDevice(p, null);

        if (FoundrySite.inChamber(x, y, z)) {
            // Only marks qm.pod for players already holding the device.
            if (QuantumQuest.has(p, "qm.device") && QuantumQuest.mark(p, "qm.pod")) {
                say(p, "pod", 2, 3);
            }
            // phase >= RESTORED also admits AWAKE, and DARK is excluded by hand. unquiet runs
            // before say so the breach line gets through a quiet period.
            if (st.phase >= RESTORED && st.phase != DARK && QuantumQuest.has(p, "qm.core")
                    && QuantumQuest.mark(p, "qm.breach")) {
                Comms.unquiet(p);
                say(p, "breach", 2, 1);
                level.playSound(null, x, y + 1, z, FoundryRegistry.SCRAPE.get(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.7f);
            }
            // Within 6 blocks of the chamber door while locked, a logs holder sees the sealed
            // message and the maintenance objective once, gated by the qm.lockdown mark.
            if (lockedPhase(st.phase) && QuantumQuest.has(p, "qm.logs")
                    && near(p, FoundrySite.chamberDoor(), 6) && QuantumQuest.mark(p, "qm.lockdown")) {
                tell(p, "sealed", ChatFormatting.RED);
                objective(p, "maint");
            }
            // Coming back to the chamber door after the breach starts the ambush.
            if (story(p) && st.phase == RESTORED && player(p)
                    && QuantumQuest.has(p, "qm.breach") && !guardian
                    && !QuantumQuest.has(p, "qm.stranded") && !UltronAmbush.active()
                    && near(p, FoundrySite.chamberDoor(), 9)
                    && UltronAmbush.begin(level, p)) {
                // The phase becomes AWAKE only if the ambush actually began. recover returns it to
                // RESTORED once the ambush is no longer active, and a restart does the same
                // through State.read.
                st.phase = AWAKE;
                st.setDirty();
                atmos(level, st, true);
            }
        }
        // Scrapes heard on the way back with the core, before the breach.
        if (story(p) && st.phase == RESTORED && QuantumQuest.has(p, "qm.core")
                && !QuantumQuest.has(p, "qm.breach") && sp >= 3 && sp <= 4) {
            // The first visit schedules the scrape 60 ticks ahead and stores it through the else
            // branch. Example: first seen at tick 1000, so due at 1060; at 1060 it plays and the
            // next falls 160 to 319 ticks later.
            int due = NEXT_SCRAPE.getOrDefault(p.getUUID(), now + 60);
            if (now >= due) {
                // roughly from the far side of the player, seen from the chamber
                double a = Math.atan2(z - -4_522.0, x - 640.0)
                        + Math.PI + (p.getRandom().nextDouble() - 0.5);
                // The angle is taken from the point (640, -4522) to the player, turned by π, with
                // up to ±0.5 rad of jitter, and the sound sits 10 blocks along it. Example: a
                // player 10 blocks east of that point has angle 0, which becomes π, so the sound
                // lands about 10 blocks west of the player, near that point.
                level.playSound(null, x + Math.cos(a) * 10, y + 1, z + Math.sin(a) * 10,
                        FoundryRegistry.SCRAPE.get(), net.minecraft.sounds.SoundSource.HOSTILE,
                        1.2f, 0.7f + p.getRandom().nextFloat() * 0.2f);
                // Each scrape also knocks out some work lamps within 18 blocks of the player.
                flicker(level, p.blockPosition(), 18);
                NEXT_SCRAPE.put(p.getUUID(), now + 160 + p.getRandom().nextInt(160));
            } else if (!NEXT_SCRAPE.containsKey(p.getUUID())) {
                NEXT_SCRAPE.put(p.getUUID(), due);
            }
        }

        // Checkpoints only ever move forward.
        if (lockedPhase(st.phase)) {
            int cp = CHECKPOINTS.getOrDefault(p.getUUID(), 0);
            for (int i = cp + 1; i <= 4; i++) {
                if (near(p, FoundrySite.checkpoint(i), 4)) CHECKPOINTS.put(p.getUUID(), i);
            }
        }

        // Anyone with the logs who walks into the sealed space is locked in too.
        if (lockedPhase(st.phase) && QuantumQuest.has(p, "qm.logs")
                && !QuantumQuest.has(p, "qm.core") && FoundrySite.inSealed(x, y, z)
                && st.locked.add(p.getUUID())) st.setDirty();

        // phase >= RESTORED here also covers AWAKE and DARK. The objective shown is return in
        // story mode and gone in sandbox.
        if (st.phase >= RESTORED && QuantumQuest.has(p, "qm.maint")
                && QuantumQuest.mark(p, "qm.core"))
            objective(p, story(p) ? "return" : "gone");
    }

    // ── Flicker ──────────────────────────────────────────────────────────────

    /** knocks out some work lamps around a point; they relight shortly after */
    static void flicker(ServerLevel level, BlockPos at, int r) {
        for (int[] l : FoundrySite.workLamps()) {
            BlockPos b = new BlockPos(640 + l[0], l[1], -4_400 + l[2]);
            if (b.distSqr(at) < r * r && level.isLoaded(b) && level.random.nextFloat() < 0.6f) {
                BlockState s = level.getBlockState(b);
                if (s.is(FoundryRegistry.LAMP.get()))
                    level.setBlock(b, s.setValue(FoundryBlocks.LIT, false), Block.UPDATE_CLIENTS);
            }
        }
        sound(level, at.getX(), at.getY() + 3, at.getZ(), SoundEvents.REDSTONE_TORCH_BURNOUT, 0.6f, 0.6f);
        relightAt = level.getServer().getTickCount() + 8;
    }

    /**
     * -1 means no relight is pending. machines relights the phase's settled lamps once the server
     * tick reaches this value, which can only happen while someone is inside the foundry.
     */
    private static int relightAt = -1;

    // ── Interaction ──────────────────────────────────────────────────────────

    public static boolean use(ServerPlayer p, BlockPos pos, BlockState st) {
        // Returns true when the click was handled, which includes refusals, so the block gets no
        // further use handling. It returns false outside the realm level and for blocks it does
        // not know.
        ServerLevel level = p.serverLevel();
        if (!QuantumRealm.isLevel(level)) return false;
        var s = state(level);

        if (st.is(FoundryRegistry.NOTE.get())) {
            // The six placed notes open pages 0 to 5, and reading page 5 sets KEY_MARK.
            for (int i = 0; i < 6; i++) {
                if (pos.equals(pos(FoundrySite.note(i)))) {
                    if (i == 5) ChapterProgress.setMark(p, KEY_MARK);
                    FoundryNet.send(p, new FoundryNet.Open(T_NOTE, i));
                    level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1, 0.9f);
                    return true;
                }
            }
            // Other note blocks pick one of four pages from their position. floorMod keeps this in
            // 0..3 for negative sums, for example x 650 and z -4400 give floorMod(150, 4) = 2.
            FoundryNet.send(p, new FoundryNet.Open(T_NOTE, Math.floorMod(pos.getX() * 7 + pos.getZ(), 4)));
            return true;
        }
        if (st.is(FoundryRegistry.VALVE.get())) {
            for (int i = 0; i < 3; i++) {
                if (pos.equals(pos(FoundrySite.valve(i)))) { turnValve(level, s, p, i, pos, st); return true; }
            }
            // A valve block that is not one of the three still consumes the click without turning.
            return true;
        }
        if (st.is(FoundryRegistry.SWITCH.get())) {
            // The breaker powers the lift. Either lift switch calls it, and other switch blocks do
            // nothing.
            if (pos.equals(pos(FoundrySite.breaker()))) throwBreaker(level, s, p, pos, st);
            else if (pos.equals(pos(FoundrySite.liftSwitch(true))) || pos.equals(pos(FoundrySite.liftSwitch(false))))
                callLift(level, s, p);
            return true;
        }
        if (st.is(FoundryRegistry.TERMINAL.get())) {
            // The key sound plays for every terminal, even when the screen is then refused.
            level.playSound(null, pos, FoundryRegistry.TERMINAL_KEY.get(), SoundSource.BLOCKS, 0.8f, 1f);
            if (pos.equals(pos(FoundrySite.pymTerminal()))) {
                // The archive screen opens in variant 1 once the phase is RESTORED or later, and
                // in variant 0 before that.
                boolean active = s.phase >= RESTORED;
                // In story mode the archive stays locked until the pod has been reached.
                if (!active && story(p) && !QuantumQuest.has(p, "qm.pod") && !QuantumQuest.has(p, "qm.guardian")) {
                    tell(p, "terminal_locked", ChatFormatting.GRAY);
                    return true;
                }
                FoundryNet.send(p, new FoundryNet.Open(T_ARCHIVE, active ? 1 : 0));
            } else if (pos.equals(pos(FoundrySite.maintTerminal())))
                FoundryNet.send(p, new FoundryNet.Open(T_MAINT, s.phase == LOCKDOWN ? 1 : s.phase == DESCENT ? 2 : 0));
            else if (pos.equals(pos(FoundrySite.overrideTerminal())))
                FoundryNet.send(p, new FoundryNet.Open(T_OVERRIDE, !s.doorC && s.phase == DESCENT ? 0 : 1));
            else if (pos.equals(pos(FoundrySite.coreConsole())))
                FoundryNet.send(p, new FoundryNet.Open(T_CORE, s.phase == DESCENT && s.doorC ? 1 : s.phase == RESET ? 2 : 0));
            else if (st.getValue(FoundryBlocks.LIT))
                FoundryNet.send(p, new FoundryNet.Open(T_CONSOLE, Math.floorMod(pos.getX() * 31 + pos.getZ() * 17, 5)));
            else tell(p, "dead_screen", ChatFormatting.GRAY);
            return true;
        }
        return false;
    }

    /** A terminal screen reported back; advance the phase the way it asked. */
    static void terminalDone(ServerPlayer p, int kind, int arg) {
        ServerLevel level = p.serverLevel();
        // Every case re-checks distance to its terminal and the current phase before acting, so a
        // reply that arrives late or from far away changes nothing.
        if (!QuantumRealm.isLevel(level) || !FoundrySite.inFoundry(p.getX(), p.getY(), p.getZ())) return;
        var s = state(level);
        switch (kind) {
            case T_ARCHIVE -> {
                // Acts only on an archive reply of 5, within 8 blocks, before RESTORED. A lockdown
                // begins only from DORMANT, and never for a guardian holder or a creative or
                // spectating player.
                if (arg == 5 && near(p, FoundrySite.pymTerminal(), 8) && s.phase < RESTORED) {
                    if (!open(p) || story(p) && !QuantumQuest.has(p, "qm.pod")) return;
                    QuantumQuest.mark(p, "qm.logs");
                    if (s.phase == DORMANT && !QuantumQuest.has(p, "qm.guardian") && player(p))
                        beginLockdown(level, s, p);
                }
            }
            case T_MAINT -> {
                // The two checks run in order, so one reply can move LOCKDOWN to DESCENT, open
                // door 2, and then mark the same player past maintenance.
                if (arg == 1 && near(p, FoundrySite.maintTerminal(), 8)) {
                    if (s.phase == LOCKDOWN) {
                        s.phase = DESCENT;
                        s.setDirty();
                        setDoor(level, 2, false);
                        announce(level, "maint", 70);
                        atmos(level, s, true);
                    }
                    if (s.phase == DESCENT && QuantumQuest.has(p, "qm.logs")) {
                        QuantumQuest.mark(p, "qm.lockdown");
                        if (QuantumQuest.mark(p, "qm.maint")) objective(p, "core");
                    }
                }
            }
            case T_OVERRIDE -> {
                // Only DESCENT with the override door still shut takes input. Once doorC is set,
                // further replies are ignored.
                if (near(p, FoundrySite.overrideTerminal(), 8) && s.phase == DESCENT && !s.doorC) {
                    if (arg == OVERRIDE_CODE) {
                        s.doorC = true; s.setDirty();
                        setDoor(level, 3, false);
                        announce(level, "override", 60);
                    } else {
                        tell(p, "code_wrong", ChatFormatting.RED);
                        int[] t = FoundrySite.overrideTerminal();
                        sound(level, t[0] + 0.5, t[1] + 0.5, t[2] + 0.5, SoundEvents.VILLAGER_NO, 0.6f, 0.6f);
                    }
                }
            }
            case T_CORE -> {
                // The reset starts only from DESCENT with the override door open, within 8 blocks
                // of the console.
                if (arg == 1 && near(p, FoundrySite.coreConsole(), 8) && s.phase == DESCENT && s.doorC) {
                    // In story mode only a player past maintenance may start the reset.
                    if (story(p) && !QuantumQuest.has(p, "qm.maint")) return;
                    beginReset(level, s);
                }
            }
            default -> {}
        }
    }

    // ── The device ───────────────────────────────────────────────────────────

    /** Take the device, from its mount block or without one. */
    public static boolean takeDevice(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        // Not yet cleared to take it in story mode.
        if (story(p) && (!open(p) || !QuantumQuest.has(p, "qm.passage"))) {
            p.displayClientMessage(Component.translatable("message.melmelix.chrono.device_locked")
                    .withStyle(ChatFormatting.GOLD), true);
            // A refusal still returns true, so a click on the mount counts as handled.
            return true;
        }
        if (pos != null) {
            // Flag 3 sends a block update and syncs the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1, 1.6f);
        }
        // Only one device per inventory.
        if (!p.getInventory().contains(s -> s.is(ChronoRegistry.DEVICE_ITEM.get()))) {
            ItemStack it = new ItemStack(ChronoRegistry.DEVICE_ITEM.get());
            // If the inventory is full the device is dropped at the player instead of lost.
            if (!p.getInventory().add(it)) p.drop(it, false);
        }
        // signal_taken is set on every call, while the recovered message and search objective
        // depend on the qm.device mark.
        ChapterProgress.setMark(p, "qm.signal_taken");
        if (QuantumQuest.mark(p, "qm.device")) {
            say(p, "device", 1, 3);
            p.displayClientMessage(Component.translatable("message.melmelix.foundry.recovered")
                    .withStyle(ChatFormatting.AQUA), false);
            objective(p, "search");
        }
        StoryGate.sync(p, false);
        return true;
    }

    // ── Lockdown ─────────────────────────────────────────────────────────────

    /** Seal the triggering player and whoever is in the sealed space. */
    static void beginLockdown(ServerLevel level, State s, ServerPlayer by) {
        s.phase = LOCKDOWN;
        // Clears any earlier locked set first. The triggering player is locked even when standing
        // outside the sealed space, and everyone else inside it is locked too, provided player()
        // accepts them.
        s.locked.clear();
        for (ServerPlayer p : level.players()) {
            if (!player(p)) continue;
            if (p == by || FoundrySite.inSealed(p.getX(), p.getY(), p.getZ())) {
                s.locked.add(p.getUUID());
                CHECKPOINTS.put(p.getUUID(), 0);
                INSIDE.put(p.getUUID(), p.position());
            }
        }
        s.setDirty();
        // The lock timeline starts at 0, and lockTick increments before testing, so the first tick
        // it handles is 1.
        lockT = 0; lockBy = by.getUUID(); alarmT = 0;
        atmos(level, s, true);
    }

    static void lockTick(ServerLevel level, State s) {
        // Timeline in handled ticks: 4 alarm, shake and lamps; 14 titles and first announcement;
        // 30 door 0 shuts; 40 door 1 shuts; 62 and 110 further announcements; 200 comms quieted
        // for locked players; 900 end. Doors and lamps are placed here, which is why reconcile
        // waits for the first 50 ticks.
        lockT++;
        List<ServerPlayer> in = inFoundry(level);
        if (lockT == 4) {
            int[] c = FoundrySite.checkpoint(0);
            for (ServerPlayer p : in) {
                p.playNotifySound(FoundryRegistry.ALARM.get(), SoundSource.MASTER, 1f, 1f);
                ScreenFx.shake(p, 10, 0.3f);
                Comms.hangUp(p);
            }
            sound(level, c[0], c[1] + 4, c[2], FoundryRegistry.ALARM.get(), 3f, 1f);
            lamps(level, s.phase, -1);
        }
        if (lockT == 14) {
            for (ServerPlayer p : in) {
                // Sets title timings of 6 ticks fade in, 50 shown and 20 fade out. The subtitle is
                // sent before the title packet, which is what displays both.
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(6, 50, 20));
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                        Component.translatable("title.melmelix.foundry.lockdown.sub").withStyle(ChatFormatting.GRAY)));
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                        Component.translatable("title.melmelix.foundry.lockdown").withStyle(ChatFormatting.DARK_RED)));
            }
            announce(level, "0", 46);
        }
        if (lockT == 30) { setDoor(level, 0, true); }
        if (lockT == 40) { setDoor(level, 1, true); }
        if (lockT == 62) announce(level, "1", 46);
        if (lockT == 110) {
            announce(level, "2", 70);
            for (ServerPlayer p : in)
                if (story(p) && !QuantumQuest.stranded(p)) Comms.call(p, "banner", 2, "comms.melmelix.foundry.lockdown.0");
        }
        if (lockT == 200) {
            for (ServerPlayer p : in)
                if (s.locked.contains(p.getUUID())) {
                    Comms.quiet(p, 200);
                    if (!QuantumQuest.has(p, "qm.lockdown")) objective(p, "out");
                }
        }
        // At the end, locked logs holders get the qm.lockdown mark and the maintenance objective
        // once, and the timeline stops.
        if (lockT >= 900) {
            for (ServerPlayer p : in)
                if (s.locked.contains(p.getUUID()) && QuantumQuest.has(p, "qm.logs")
                        && QuantumQuest.mark(p, "qm.lockdown"))
                    objective(p, "maint");
            lockT = -1;
        }
    }

    // ── Reset ────────────────────────────────────────────────────────────────

    static void beginReset(ServerLevel level, State s) {
        // The guardian is discarded only at the 330-tick point of resetTick. keepPod keeps it in
        // place until then.
        s.phase = RESET; s.setDirty();
        resetT = 0;
        announce(level, "reset", 60);
        atmos(level, s, true);
    }

    static void resetTick(ServerLevel level, State s) {
        // Each call is one tick of the reset: a countdown to 200, arcs until 260, power down at
        // 200, lamps fading until 330, doors and pod opening at 330, power up at 400, lamps
        // returning until 470, then RESTORED.
        int t = ++resetT;
        // The reactor centre that the arcs and the reset sounds come from.
        double cx = 640.5, cy = -55.5, cz = -4_535.5;

        // Countdown to shutdown.
        List<ServerPlayer> in = inFoundry(level);
        if (t < 200 && t % 20 == 0) {
            // Whole seconds left. t 20 gives 9 and t 180 gives 1, and the beep rises in pitch once
            // 3 or fewer remain.
            int left = (200 - t) / 20;
            for (ServerPlayer p : in) {
                p.displayClientMessage(Component.translatable("message.melmelix.foundry.countdown", left)
                        .withStyle(ChatFormatting.RED), true);
                p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.MASTER, 0.8f, left <= 3 ? 1.4f : 1f);
            }
        }

        // Arcs from the reactor to one of four corners, coming faster over time.
        if (t < 260 && t % Math.max(3, 14 - t / 20) == 0) {
            // The arc interval is 14 - t/20, floored at 3: every 14 ticks at first, every 9 at t
            // 100, and every 3 from t 220. k picks a corner: 0 is (+15.5, +15.5), 1 is (-14.5,
            // +15.5), 2 is (+15.5, -14.5), 3 is (-14.5, -14.5), with a random height from -4 to
            // +4.
            int k = level.random.nextInt(4);
            double px = 640 + (k % 2 == 0 ? 15.5 : -14.5);
            double pz = -4_536 + (k < 2 ? 15.5 : -14.5);
            arc(level, new net.minecraft.world.phys.Vec3(cx, cy, cz),
                    new net.minecraft.world.phys.Vec3(px, cy + level.random.nextInt(9) - 4, pz));
            sound(level, cx, cy, cz, FoundryRegistry.ARC.get(), 3f, 0.7f + level.random.nextFloat() * 0.4f);
            // Only players inside the reactor are shaken, with strength rising from 0.15 toward
            // 0.55 as t nears 260.
            for (ServerPlayer p : in)
                if (FoundrySite.inReactor(p.getX(), p.getY(), p.getZ()))
                    ScreenFx.shake(p, 6, 0.15f + 0.4f * t / 260f);
        }

        if (t == 200) { // power goes down
            announce(level, "offline", 50);
            sound(level, cx, cy, cz, FoundryRegistry.POWER_DOWN.get(), 4f, 1f);
            for (ServerPlayer p : in) {
                p.playNotifySound(FoundryRegistry.POWER_DOWN.get(), SoundSource.MASTER, 0.9f, 1f);
                ScreenFx.shake(p, 30, 0.6f);
            }
        }
        // The lamps fade out.
        if (t >= 200 && t <= 330 && t % 4 == 0) {
            // k runs from 0 at t 200 to 1 at t 330. In lamps' RESET case a lamp stays lit only
            // while its hash is under 0.30 and above k × 0.3, so the lamps go out one by one.
            double k = (t - 200) / 130.0;
            lamps(level, RESET, k);
            if (t % 16 == 0)
                for (ServerPlayer p : in)
                    p.playNotifySound(FoundryRegistry.CLANK.get(), SoundSource.AMBIENT, 0.5f,
                            0.6f + level.random.nextFloat() * 0.2f);
        }

        if (t == 330) { // doors open, the pod opens and its guardian is removed
            lamps(level, RESET, 1);
            // Opens every door at the halfway point, even though the phase stays RESET.
            for (int i = 0; i < 4; i++) setDoor(level, i, false);
            openPod(level);
            for (ChronoGuardianEntity g : podUltrons(level)) g.discard();
        }
        if (t == 400) {
            sound(level, cx, cy, cz, FoundryRegistry.POWER_UP.get(), 4f, 1f);
            level.sendParticles(ParticleTypes.FLASH, cx, cy, cz, 2, 1, 1, 1, 0);
            for (ServerPlayer p : in) {
                p.playNotifySound(FoundryRegistry.POWER_UP.get(), SoundSource.MASTER, 0.9f, 1f);
                ScreenFx.shake(p, 20, 0.4f);
            }
        }
        // k runs from 0 at t 400 to 1 at t 470, lighting lamps whose hash is under k.
        if (t >= 400 && t <= 470 && t % 4 == 0) lamps(level, RESTORED, (t - 400) / 70.0);

        if (t == 470) {
            // The finish clears the locked set, so the seal releases everyone at once.
            s.phase = RESTORED; s.locked.clear(); s.setDirty();
            resetT = -1;
            lamps(level, RESTORED, -1);
            for (int i = 0; i < 4; i++) {
                setDoor(level, i, false);
                int[] b = FoundrySite.door(i);
                sound(level, (b[0] + b[3]) / 2.0, b[1] + 2, (b[2] + b[5]) / 2.0, FoundryRegistry.DOOR.get(), 2f, 1f);
            }
            announce(level, "restored", 80);
            for (ServerPlayer p : in) {
                Comms.unquiet(p);
                // Story players without the maintenance mark are skipped entirely, including the
                // restored line. In sandbox every player continues.
                if (!QuantumQuest.has(p, "qm.maint") && story(p)) continue;
                if (QuantumQuest.mark(p, "qm.core")) {
                    if (story(p)) {
                        objective(p, "return");
                    } else {
                        tell(p, "pod_empty", ChatFormatting.AQUA);
                        objective(p, "gone");
                    }
                }
                say(p, "restored", 1, 2);
            }
        }
        // Forced every 10 ticks so the falling and rising power value reaches clients. On other
        // ticks atmos still sends whenever power, phase or alarm differs from what was last sent.
        atmos(level, s, t % 10 == 0);
    }

    /** a jagged spark strand between two points */
    static void arc(ServerLevel level, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        net.minecraft.world.phys.Vec3 d = b.subtract(a);
        // One segment per half block, with at least 6: the 3.4-block hall arc uses 6 segments and
        // 7 particles, a roughly 21-block reactor arc about 42. The sideways jitter is scaled by
        // sin(kπ), so it is zero at both ends and the strand stays pinned to its end points.
        int n = (int) Math.max(6, d.length() * 2);
        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-d.z, 0, d.x).normalize();
        for (int i = 0; i <= n; i++) {
            double k = i / (double) n;
            double j = Math.sin(k * Math.PI) * (level.random.nextDouble() - 0.5) * 1.2;
            net.minecraft.world.phys.Vec3 q = a.add(d.scale(k))
                    .add(side.scale(j))
                    .add(0, (level.random.nextDouble() - 0.5) * 0.6, 0);
            // Every third particle is an end-rod spark, which makes the strand easier to see.
            level.sendParticles(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                    q.x, q.y, q.z, 1, 0, 0, 0, 0);
        }
    }

    // ── Ambush outcomes ──────────────────────────────────────────────────────

    /** The ambush ended: the foundry goes dark. */
    public static void ambushOver(ServerLevel level, List<ServerPlayer> who) {
        // darkT 0 starts the blackout timeline, and marking each player's quest progress dirty
        // lets their quest state be refreshed.
        var st = state(level);
        st.phase = DARK;
        st.setDirty();
        darkT = 0;
        atmos(level, st, true);
        for (ServerPlayer p : who) QuestProgress.dirty(p);
    }

    public static void stolen(ServerLevel level, List<ServerPlayer> who) {
        // Leaves the phase untouched and only marks each listed player's quest progress dirty.
        for (ServerPlayer p : who) QuestProgress.dirty(p);
    }

    /** The ambush was called off; stripped players leave the foundry dark. */
    public static void ambushAborted(ServerLevel level, boolean stripped) {
        var st = state(level);
        // Without a forced atmos here, clients learn of the change on the next unforced atmos
        // call, which sends because the phase differs. Only a stripped outcome starts the blackout
        // timeline.
        st.phase = stripped ? DARK : RESTORED;
        st.setDirty();
        if (stripped) darkT = 0;
    }

    /**
     * -1 when no blackout is running. Otherwise it counts the ticks handled since ambushOver or a
     * stripped abort.
     */
    private static int darkT = -1;

    /** one rolling blackout along the lamps */
    static void darkTick(ServerLevel level) {
        // Ticks 0 to 139 only hold the full power level that power() reports. At 140 the
        // announcement plays, every 6 ticks until 260 the lamps roll off, at 220 stranded players
        // get the home objective, and after 260 the timeline stops.
        int t = ++darkT;
        if (t == 140) {
            announce(level, "dark", 60);
            for (ServerPlayer p : inFoundry(level))
                p.playNotifySound(FoundryRegistry.POWER_DOWN.get(), SoundSource.MASTER, 0.7f, 0.8f);
        }
        // k goes from 0 to 1. In lamps' DARK case a lamp stays on when its hash is under 0.12 or
        // above k, so at k 0.5 the lamps with hashes from 0.12 to 0.5 are dark.
        if (t >= 140 && t <= 260 && t % 6 == 0) lamps(level, DARK, (t - 140) / 120.0);
        if (t == 220) {
            for (ServerPlayer p : inFoundry(level))
                if (QuantumQuest.stranded(p)) objective(p, "home");
        }
        if (t > 260) darkT = -1;
    }

    // ── The machines ─────────────────────────────────────────────────────────

    static void machines(ServerLevel level, State s, int now) {
        // Runs only while someone is inside the foundry. Presses run in DESCENT, RESTORED and
        // AWAKE and for the first R_COUNT ticks of a reset.
        int ph = s.phase;
        // The machines keep running through the first R_COUNT ticks of a reset; then the power
        // goes down.
        boolean running = ph == DESCENT || ph == RESTORED || ph == AWAKE || (ph == RESET && resetT < R_COUNT);
        // Arcs and steam run only in DESCENT and the first R_COUNT reset ticks, not after the
        // restore.
        boolean hazards = ph == DESCENT || (ph == RESET && resetT < R_COUNT);

        // Relight after a flicker.
        if (relightAt >= 0 && level.getServer().getTickCount() >= relightAt) {
            relightAt = -1;
            // Relights to the settled state of the current phase, which undoes lamps turned off by
            // a flicker.
            lamps(level, ph, -1);
        }

        if (running) presses(level, now);
        else for (int i = 0; i < FoundrySite.PRESS_V.length; i++) if (PRESS_K[i] != 0) press(level, i, 0);

        if (hazards) {
            arcs(level, now);
            jets(level, s, now);
        }
        lift(level, s, now);

        // The alarm and the repeated announcement while locked down.
        if (lockedPhase(ph) && ph != RESET && now % 100 == 0) {
            int[] c = FoundrySite.checkpoint(0);
            sound(level, c[0], c[1] + 4, c[2], FoundryRegistry.ALARM.get(), 2f, 1f);
        }
        if (lockedPhase(ph) && ph != RESET && now % 900 == 450)
            announce(level, "repeat", 50);
    }

    // ── The presses ──────────────────────────────────────────────────────────

    private static final int[] PRESS_K = new int[FoundrySite.PRESS_V.length]; // last height painted, per press

    /** Cycle every press on a staggered 66-tick stroke. */
    static void presses(ServerLevel level, int now) {
        for (int i = 0; i < FoundrySite.PRESS_V.length; i++) {
            // Each press runs a 66-tick cycle, offset by 17 ticks per press: ticks 0–39 up, 40 at
            // height 1, 41 at height 2, 42–54 fully down, 55–57 at 2, 58–60 at 1, 61–65 up. The
            // head drops in two ticks and rises in six. Example: press 1 at tick 23 gives 40,
            // height 1.
            int ph = Math.floorMod(now + i * 17, 66);
            // 0 = up, 1-2 = moving, 3 = fully down
            int k = ph < 40 ? 0 : ph == 40 ? 1 : ph == 41 ? 2 : ph <= 54 ? 3 : ph <= 57 ? 2 : ph <= 60 ? 1 : 0;
            if (k != PRESS_K[i]) {
                // going down past the middle crushes whoever is underneath
                if (k >= 2 && PRESS_K[i] < k) crush(level, i);
                press(level, i, k);
                // The slam effects fire only on the step from 2 to 3, tested against the old
                // height before it is stored.
                if (k == 3 && PRESS_K[i] == 2) {
                    double x = 686.5, y = -8.0, z = -4_400 + FoundrySite.PRESS_V[i] + 0.5;
                    sound(level, x, y, z, FoundryRegistry.PRESS.get(), 2.5f, 0.9f + level.random.nextFloat() * 0.2f);
                    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.2, z, 4, 2.0, 0.1, 1.2, 0.01);
                    level.sendParticles(ParticleTypes.LAVA,                x, y + 0.2, z, 3, 2.0, 0.1, 1.0, 0.0);
                    // Shakes players within 12 blocks horizontally, from 4 below to 8 above the
                    // slam point.
                    for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                            new net.minecraft.world.phys.AABB(x - 12, y - 4, z - 12, x + 12, y + 8, z + 12)))
                        ScreenFx.shake(p, 6, 0.25f);
                }
                PRESS_K[i] = k;
            }
        }
    }

    /** Paint one press head at height {@code k}. */
    static void press(ServerLevel level, int i, int k) {
        // The head spans x 684 to 688 and z from PRESS_V - 1 to PRESS_V + 1, moving within y -8 to
        // -4.
        BlockState beam = FoundryRegistry.BEAM.get().defaultBlockState();
        BlockState air  = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int u = 44; u <= 48; u++)
            for (int v = FoundrySite.PRESS_V[i] - 1; v <= FoundrySite.PRESS_V[i] + 1; v++) {
                m.set(640 + u, -8, -4_400 + v);
                if (!level.isLoaded(m)) return; // never force a chunk for a press
                for (int y = -8; y <= -4; y++) {
                    m.setY(y);
                    // a two-block head, k blocks below the top
                    boolean head = y == -5 - k || y == -4 - k;
                    BlockState want = head ? beam : air;
                    BlockState have = level.getBlockState(m);
                    // only air and beams are touched
                    if (have != want && (have.isAir() || have.is(FoundryRegistry.BEAM.get())))
                        level.setBlock(m, want, Block.UPDATE_CLIENTS);
                }
            }
    }

    /** Hurt anyone under a press and move them back to the first checkpoint. */
    static void crush(ServerLevel level, int i) {
        // The box covers the head's footprint at floor level, x 684 to 689, y -8 to -5, z from
        // PRESS_V - 1 to PRESS_V + 2.
        double z0 = -4_400 + FoundrySite.PRESS_V[i] - 1, z1 = -4_400 + FoundrySite.PRESS_V[i] + 2;
        net.minecraft.world.phys.AABB body = new net.minecraft.world.phys.AABB(684, -8, z0, 689, -5, z1);
        int now = level.getServer().getTickCount();
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, body)) {
            if (!player(p) || PRESSED.getOrDefault(p.getUUID(), Integer.MIN_VALUE) > now) continue;
            PRESSED.put(p.getUUID(), now + 40); // once per crush, not every tick
            hurt(p, 3);
            ScreenFx.shake(p, 8, 0.8f);
            sound(level, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.ANVIL_LAND, 0.9f, 0.6f);
            var id = p.getUUID();
            var server = level.getServer();
            // The move back runs after the fade, so it looks the player up again by UUID and gives
            // up if they left, died or are no longer in the realm level.
            Fade.fade(List.of(p), 4, 8, 14, 0, () -> {
                ServerPlayer q = server.getPlayerList().getPlayer(id);
                if (q == null || !q.isAlive() || !(q.level() instanceof ServerLevel ql) || !QuantumRealm.isLevel(ql)) return;
                int[] c = FoundrySite.checkpoint(1);
                // Checkpoint 1 is the fixed return point for crushes, whatever checkpoint the
                // player reached.
                q.teleportTo(ql, c[0] + 0.5, c[1], c[2] + 0.5, 0f, 0f);
                q.setDeltaMovement(Vec3.ZERO);
                q.resetFallDistance();
                tell(q, "press", ChatFormatting.RED);
            });
        }
    }

    /** who a press last caught, and until when they are spared */
    private static final Map<UUID, Integer> PRESSED = new HashMap<>();

    /** Arcs across the hall on a staggered 60-tick cycle. */
    static void arcs(ServerLevel level, int now) {
        for (int i = 0; i < FoundrySite.ARC_V.length; i++) {
            // Each arc runs a 60-tick cycle, offset by 15 ticks per arc. Ticks 0–19 warn with
            // sparks every 5 ticks, ticks 20–29 are live with a strand drawn every other tick, and
            // ticks 30–59 are quiet. Example: arc 2 at tick 10 gives 40, so it is quiet.
            int ph = Math.floorMod(now + i * 15, 60);
            double z = -4_400 + FoundrySite.ARC_V[i] + 0.5;
            double y = -42.5;
            double xa = 701.8, xb = 705.2; // the prongs
            if (ph < 20 && ph % 5 == 0) { // sparks warn before the arc
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, xa, y, z, 3, 0.1, 0.2, 0.1, 0.05);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, xb, y, z, 3, 0.1, 0.2, 0.1, 0.05);
                if (ph == 0) sound(level, (xa + xb) / 2, y, z, FoundryRegistry.ARC.get(), 0.4f, 1.6f);
                continue;
            }
            if (ph < 20 || ph >= 30) continue;
            if (ph % 2 == 0) arc(level, new net.minecraft.world.phys.Vec3(xa, y, z),
                    new net.minecraft.world.phys.Vec3(xb, y, z));
            if (ph == 20) sound(level, (xa + xb) / 2, y, z, FoundryRegistry.ARC.get(), 1.8f, 1f);
            var box = new net.minecraft.world.phys.AABB(701, -44, z - 0.8, 706, -41, z + 0.8);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box)) {
                // Skips players still within the first half of the damage cooldown that a hit
                // sets.
                if (!player(p) || p.invulnerableTime > 10) continue;
                hurt(p, 4);
                // The push sends the player up and toward +z. hurtMarked makes the server send the
                // new velocity to the client.
                p.setDeltaMovement(0, 0.35, 0.8); // thrown back, not killed
                p.hurtMarked = true;
                ScreenFx.shake(p, 10, 0.5f);
                ScreenFx.flash(p, 0xBFD8FF, 5);
            }
        }
    }

    /** Steam jets vent while their valve is off its goal. */
    static void jets(ServerLevel level, State s, int now) {
        for (int i = 0; i < FoundrySite.JET_V.length; i++) {
            // A jet stops once its valve matches the goal. Any other rotation vents steam.
            if (s.valves[i] == VALVE_GOAL[i]) continue; // shut off
            double z = -4_400 + FoundrySite.JET_V[i] + 0.5;
            if (now % 2 == 0)
                for (int u = 61; u <= 65; u++) {
                    level.sendParticles(ParticleTypes.CLOUD,
                            640 + u + 0.5, -39.6, z, 1, 0.2, 0, 0.2, 0);
                    level.sendParticles(ParticleTypes.POOF,
                            640 + u + 0.5, -43.0 + level.random.nextDouble() * 3, z, 1, 0.25, 0.4, 0.15, 0.02);
                }
            // With three jets the hisses fall on ticks 0, 10 and 20 of each 30.
            if (now % 30 == i * 10) // staggered so the jets never hiss together
                sound(level, 703.5, -42.0, z,
                        FoundryRegistry.STEAM.get(), 1.6f, 0.8f + level.random.nextFloat() * 0.2f);
            // Anyone in the jet's box is hurt and pushed toward +z every 10 ticks while it vents.
            if (now % 10 == 0) {
                var box = new net.minecraft.world.phys.AABB(701, -44, z - 0.9,
                        706, -40, z + 0.9);
                for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box)) {
                    if (!player(p)) continue;
                    hurt(p, 3);
                    p.setDeltaMovement(0, 0.2, 0.9);
                    p.hurtMarked = true;
                    tell(p, "steam", ChatFormatting.GOLD);
                }
            }
        }
    }

    /** Each use turns the valve a quarter; only during the descent or the reset. */
    static void turnValve(ServerLevel level, State s, ServerPlayer p, int i, BlockPos pos, BlockState st) {
        // Valves turn only in DESCENT or RESET. In other phases they report being stuck.
        if (s.phase != DESCENT && s.phase != RESET) {
            tell(p, "valve_stuck", ChatFormatting.GRAY); return;
        }
        boolean was = s.valves[i] == VALVE_GOAL[i];
        // Quarter turns wrap from 3 to 0. Example: valve 1 (goal 3) needs three uses from 0, and a
        // fourth goes back to 0 and restarts the hiss, because was was true.
        s.valves[i] = (s.valves[i] + 1) & 3;
        s.setDirty();
        level.setBlock(pos, st.setValue(FoundryBlocks.TURN, s.valves[i]), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1, 0.6f);
        boolean right = s.valves[i] == VALVE_GOAL[i];
        double z = -4_400 + FoundrySite.JET_V[i] + 0.5;
        if (right) sound(level, 703.5, -42.0, z, SoundEvents.FIRE_EXTINGUISH, 1.5f, 0.6f);
        else if (was) sound(level, 703.5, -42.0, z, FoundryRegistry.STEAM.get(), 2f, 0.7f);
        // One symbol per valve, filled when at its goal, so the message shows all three at a
        // glance.
        StringBuilder g = new StringBuilder();
        for (int j = 0; j < 3; j++) g.append(s.valves[j] == VALVE_GOAL[j] ? "◆" : "◇");
        p.displayClientMessage(Component.translatable(right
                        ? "message.melmelix.foundry.valve_right" : "message.melmelix.foundry.valve",
                        i + 1, g.toString())
                .withStyle(right ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
    }

    /** Powers the lift and lights its switches. */
    static void throwBreaker(ServerLevel level, State s, ServerPlayer p, BlockPos pos, BlockState st) {
        // The breaker works in DESCENT, RESET and RESTORED. liftPower is saved, and only
        // resetWorld turns it off again.
        if (s.phase != DESCENT && s.phase != RESTORED && s.phase != RESET) {
            tell(p, "no_power", ChatFormatting.GRAY); return;
        }
        if (!s.liftPower) {
            s.liftPower = true; s.setDirty();
            level.setBlock(pos, st.setValue(FoundryBlocks.LIT, true), Block.UPDATE_ALL);
            sound(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, FoundryRegistry.POWER_UP.get(), 1.2f, 1.4f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16, 0.3, 0.3, 0.3, 0.1);
            // Lights both lift switches. A switch position holding some other block is skipped.
            for (boolean top : new boolean[]{true, false}) {
                BlockPos sw = pos(FoundrySite.liftSwitch(top));
                BlockState ss = level.getBlockState(sw);
                if (ss.is(FoundryRegistry.SWITCH.get()))
                    level.setBlock(sw, ss.setValue(FoundryBlocks.LIT, true), Block.UPDATE_ALL);
            }
            tell(p, "lift_power", ChatFormatting.AQUA);
        } else tell(p, "lift_ready", ChatFormatting.GRAY);
    }

    /**
     * Set when note 5 is read.
     */
    public static final String KEY_MARK = "qm.f_key";

    /**
     * A lift call does nothing while the car is moving. Otherwise it sends the platform to the
     * other end: from -9 to -45, and from any other rest height to -9.
     */
    static void callLift(ServerLevel level, State s, ServerPlayer p) {
        if (!s.liftPower) {
            tell(p, "lift_dead", ChatFormatting.GRAY);
            // Smoke rises from the switch on the caller's side, the top one when they stand above
            // y -27.
            int[] w = FoundrySite.liftSwitch(p.getY() > -27.0);
            level.sendParticles(ParticleTypes.SMOKE, w[0] + 0.5, w[1] + 0.5, w[2] + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
            return;
        }
        if (s.liftY != s.liftTo) return; // already moving
        s.liftTo = s.liftY == -9 ? -45 : -9;
        sound(level, 703.5, s.liftY + 1, -4_471.5,
                FoundryRegistry.LIFT.get(), 1.5f, 1f);
        depart(level, s);
    }

    // ── The lift ─────────────────────────────────────────────────────────────

    static FoundryLiftCar car;

    /** The running lift car in this level, or {@code null}. */
    static FoundryLiftCar liveCar(ServerLevel level) {
        // The static car reference can outlive its entity or belong to another level, so it counts
        // only while alive, not removed and in this level.
        FoundryLiftCar c = car;
        return c != null && c.isAlive() && !c.isRemoved() && c.level() == level ? c : null;
    }

    /** Where the platform actually is right now: the car mid-run, the rest height otherwise. */
    static int liftNow(ServerLevel level, State s) {
        FoundryLiftCar c = liveCar(level);
        // catchFall uses this so the shaft check follows the moving car rather than the saved rest
        // height.
        return c != null ? c.platformY() : s.liftY;
    }

    /** Send the car off; whoever stands on the platform rides it. */
    static void depart(ServerLevel level, State s) {
        // Riders are players standing over the 3×3 platform, up to 3.5 blocks above it, who are
        // alive, not spectating and not already riding something.
        int from = s.liftY;
        net.minecraft.world.phys.AABB col = new net.minecraft.world.phys.AABB(
                702, from - 0.5, -4_473,
                705, from + 3.5, -4_470);
        List<ServerPlayer> riders = level.getEntitiesOfClass(ServerPlayer.class, col,
                rider -> !rider.isSpectator() && !rider.isPassenger() && rider.isAlive());
        FoundryLiftCar c = FoundryLiftCar.launch(level,
                703.5, from + 1.0, s.liftTo + 1.0, -4_471.5);
        // Without a car the lift arrives at once. The old platform is cleared first, and the
        // riders are then placed at the destination.
        if (c == null) { // no car: arrive at once
            platform(level, from, false);
            arrive(level, s, riders);
            return;
        }
        // The old platform is cleared and the riders are then mounted on the car, so nobody falls
        // through during the trip.
        platform(level, from, false);
        for (ServerPlayer p : riders) {
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.startRiding(c, true);
            p.resetFallDistance();
        }
        car = c;
    }

    /** Lay the platform at the destination and set the riders down on it. */
    static void arrive(ServerLevel level, State s, List<ServerPlayer> riders) {
        // The grate goes down before the riders are placed one block above the destination. liftY
        // is set to liftTo, which is what marks the trip as finished.
        int to = s.liftTo;
        platform(level, to, true);
        for (ServerPlayer p : riders) {
            if (p.isPassenger()) p.stopRiding();
            p.teleportTo(p.getX(), to + 1.0, p.getZ());
            p.resetFallDistance();
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
        s.liftY = to;
        s.setDirty();
        sound(level, 703.5, to + 1, -4_471.5,
                SoundEvents.ANVIL_LAND, 0.6f, 0.5f);
        for (ServerPlayer p : riders) ScreenFx.shake(p, 6, 0.18f);
    }

    /** Moves the lift along; without a live car it arrives at once. */
    static void lift(ServerLevel level, State s, int now) {
        // Nothing happens while the lift is at rest.
        if (s.liftY == s.liftTo) return;
        FoundryLiftCar c = liveCar(level);
        // While moving with no live car, any player anywhere in the shaft between the two heights
        // is collected, and the lift arrives at once.
        if (c == null) {
            car = null;
            int to = s.liftTo;
            net.minecraft.world.phys.AABB col = new net.minecraft.world.phys.AABB(
                    702, Math.min(to, s.liftY) - 0.5, -4_473,
                    705, Math.max(to, s.liftY) + 3.5, -4_470);
            List<ServerPlayer> riders = level.getEntitiesOfClass(ServerPlayer.class, col,
                    rider -> !rider.isSpectator() && !rider.isPassenger());
            platform(level, s.liftY, false);
            arrive(level, s, riders);
            return;
        }
        if (now % 24 == 0)
            sound(level, c.getX(), c.getY(), c.getZ(), FoundryRegistry.LIFT.get(), 1f, 0.9f);

        if (c.done()) {
            // Collect the riders while they are still seated.
            List<ServerPlayer> riders = new ArrayList<>();
            for (net.minecraft.world.entity.Entity e : c.getPassengers())
                if (e instanceof ServerPlayer p) riders.add(p);
            // The destination grate is laid before the car lets the riders go, so they have floor
            // under them.
            platform(level, s.liftTo, true);
            c.release();
            c.discard();
            car = null;
            arrive(level, s, riders);
        }
    }

    /** Lays or clears the 3x3 grate platform at height y; the bottom floor is never cleared. */
    static void platform(ServerLevel level, int y, boolean on) {
        // The platform is centred on (703, -4472). It is laid only over air or an existing grate,
        // and only grate blocks are cleared.
        BlockState grate = FoundryRegistry.GRATE.get().defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int du = -1; du <= 1; du++)
            for (int dv = -1; dv <= 1; dv++) {
                m.set(703 + du, y, -4_472 + dv);
                BlockState s = level.getBlockState(m);
                if (on && (s.isAir() || s == grate)) level.setBlock(m, grate, Block.UPDATE_CLIENTS);
                else if (!on && s == grate && y != -46)
                    level.setBlock(m, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
    }

    // ── Atmosphere ───────────────────────────────────────────────────────────
    //
    // Lamps are lit per position by a fixed hash, so every player sees the same
    // lamps on. k < 0 means the settled state of the phase, otherwise the
    // progress of a fade.

    static void lamps(ServerLevel level, int ph, double k) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int[] l : FoundrySite.workLamps()) {
            m.set(640 + l[0], l[1], -4_400 + l[2]);
            // A fixed hash of each lamp's offsets decides its place in every fade. Example: during
            // a DORMANT fade at k 0.4, exactly the lamps with hashes under 0.4 are lit.
            double h = FoundrySite.h(l[0] * 31L + l[1], l[2], 401L);
            boolean on = switch (ph) {
                case DORMANT, RESTORED, AWAKE -> k < 0 || h < k;      // lit, or lighting up as k rises
                case LOCKDOWN, DESCENT -> h < 0.30;                   // a few on, the rest out
                case RESET -> k < 0 ? false : h < 0.30 && h > k * 0.3;  // the few go out as k rises
                case DARK -> h < 0.12 || (k >= 0 && h > k);           // rolling blackout
                default -> true;
            };
            setLamp(level, m, FoundryRegistry.LAMP.get(), on);
        }
        for (int[] l : FoundrySite.warningLamps()) {
            m.set(640 + l[0], l[1], -4_400 + l[2]);
            // Warning lamps use their own hash salt. They are all on in LOCKDOWN and DESCENT, go
            // out in hash order during a RESET fade and are all off once RESET settles, and in
            // DARK only some flash early in the fade, below k 0.6.
            double h = FoundrySite.h(l[0] * 13L + l[1], l[2], 402L);
            boolean on = switch (ph) {
                case LOCKDOWN, DESCENT -> true;
                case RESET -> k >= 0 && h > k;
                case DARK -> k >= 0 && h < 0.20 && k < 0.6;
                default -> false;
            };
            setLamp(level, m, FoundryRegistry.WARNING.get(), on);
        }
    }

    /**
     * Skips unloaded positions, other blocks and lamps already in the wanted state, so only real
     * changes are sent.
     */
    static void setLamp(ServerLevel level, BlockPos.MutableBlockPos m, net.minecraft.world.level.block.Block kind, boolean on) {
        if (!level.isLoaded(m)) return;
        BlockState st = level.getBlockState(m);
        if (st.is(kind) && st.getValue(FoundryBlocks.LIT) != on)
            level.setBlock(m, st.setValue(FoundryBlocks.LIT, on), Block.UPDATE_CLIENTS);
    }

    // ── Doors and the pod ────────────────────────────────────────────────────

    static void setDoor(ServerLevel level, int d, boolean shut) {
        // door(d) gives an inclusive box as x0, y0, z0, x1, y1, z1. Shutting turns every block
        // that is not a door block into door, and opening removes only door blocks. Unloaded
        // positions are skipped.
        int[] b = FoundrySite.door(d);
        BlockState slab = FoundryRegistry.BLAST_DOOR.get().defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = b[0]; x <= b[3]; x++)
            for (int y = b[1]; y <= b[4]; y++)
                for (int z = b[2]; z <= b[5]; z++) {
                    m.set(x, y, z);
                    if (!level.isLoaded(m)) continue;
                    BlockState have = level.getBlockState(m);
                    if (shut && !have.is(FoundryRegistry.BLAST_DOOR.get())) {
                        level.setBlock(m, slab, Block.UPDATE_ALL);
                        changed = true;
                    } else if (!shut && have.is(FoundryRegistry.BLAST_DOOR.get())) {
                        level.setBlock(m, air, Block.UPDATE_ALL);
                        changed = true;
                    }
                }
        // Calling with the door already in place changes nothing and stays silent. That is what
        // lets reconcile reapply doors every 100 ticks.
        if (!changed) return;
        // The +1 reaches the far face of the last block, so the effects land at the doorway's true
        // centre.
        double x = (b[0] + b[3] + 1) / 2.0, y = b[1] + 2, z = (b[2] + b[5] + 1) / 2.0;
        sound(level, x, y, z, FoundryRegistry.DOOR.get(), 2.5f, shut ? 0.8f : 1.1f);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, 6, 1, 1, 1, 0.01);
        if (shut) {
            // push anyone caught in the doorway towards the chamber
            AABB box = new AABB(b[0] - 0.3, b[1], b[2] - 0.3, b[3] + 1.3, b[4] + 1, b[5] + 1.3);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box)) {
                Vec3 c = new Vec3(640.5, p.getY(), -4_521.5);
                Vec3 in = c.subtract(p.position()).multiply(1, 0, 1).normalize().scale(1.6);
                p.teleportTo(p.getX() + in.x, p.getY(), p.getZ() + in.z);
            }
        }
    }

    /** whether door d is shut in phase ph */
    static boolean doorShut(int ph, int d, boolean doorC) {
        // Doors 0 and 1 are shut only in LOCKDOWN and DESCENT. Door 2 is shut in DORMANT and
        // LOCKDOWN. Door 3, and any other index, is also shut in DESCENT until doorC is set. All
        // are open from RESET onward.
        return switch (d) {
            case 0, 1 -> lockedPhase(ph) && ph != RESET;
            case 2 -> ph == DORMANT || ph == LOCKDOWN;
            default -> ph == DORMANT || ph == LOCKDOWN || ph == DESCENT && !doorC;
        };
    }

    /** the glass ring of the pod, relative to the foundry origin */
    static boolean podGlass(int u, int v) {
        // The ring is centred on offset (0, -122). Example: u 4, v -122 gives distance 4, inside
        // the 3.2 to 4.3 band, so it is glass, while u 3 gives 3, which is not.
        double d = Math.hypot(u, v + 122);
        return d > 3.2 && d <= 4.3;
    }

    /**
     * Scans the 17×17 area around the pod at base height 6. The first unloaded column ends the
     * whole pass. It clears the glass ring from y 7 to 20, opens the struts' windows and turns off
     * the ring of warning lamps.
     */
    static void openPod(ServerLevel level) {
        int pb = 6;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState rust = FoundryRegistry.RUST.get().defaultBlockState();
        for (int u = -8; u <= 8; u++)
            for (int v = -130; v <= -114; v++) {
                m.set(640 + u, pb, -4_400 + v);
                if (!level.isLoaded(m)) return;
                double d = Math.hypot(u, v + 122);
                double a = Math.atan2(v + 122, u);
                if (podGlass(u, v))
                    for (int y = pb + 1; y <= pb + 14; y++) level.setBlock(m.setY(y), air, Block.UPDATE_CLIENTS);
                // distance from the nearest of the four diagonal struts
                double k4 = Math.PI / 4 + Math.round((a - Math.PI / 4) / (Math.PI / 2)) * (Math.PI / 2);
                // k4 is the nearest diagonal, π/4 plus a multiple of π/2, and off4 is the distance
                // from the strut line. Example: u 4, v -118 lies on the π/4 diagonal, so off4 is 0
                // at distance about 5.66, inside the strut band.
                double off4 = Math.abs(Math.sin(a - k4)) * d;
                // Strut pieces at y 9, 10, 17 and 18 are cleared, and at y 9 about half are left
                // as rust, chosen by hash.
                if (off4 < 1.0 && d > 4.3 && d <= 6.5)
                    for (int y : new int[]{pb + 3, pb + 4, pb + 11, pb + 12})
                        level.setBlock(m.setY(y), y == pb + 3 && FoundrySite.h(u, v, 403L) < 0.5 ? rust : air,
                                Block.UPDATE_CLIENTS);
                if (off4 < 1.0 && d > 6.5 && d <= 7.6) {
                    m.setY(pb + 6);
                    BlockState st = level.getBlockState(m);
                    if (st.is(FoundryRegistry.WARNING.get()))
                        level.setBlock(m, st.setValue(FoundryBlocks.LIT, false), Block.UPDATE_CLIENTS);
                }
            }
        double cx = 640.5, cz = -4_521.5;
        level.sendParticles(ParticleTypes.CLOUD, cx, pb + 3, cz, 30, 2.5, 3.0, 2.5, 0.02);
    }

    static boolean podOpen(ServerLevel level) {
        // Tests one block of the glass ring, u 4 and v -122 at y 9, which openPod clears. An
        // unloaded position counts as not open.
        BlockPos at = new BlockPos(644, 9, -4_522);
        return level.isLoaded(at) && level.getBlockState(at).isAir();
    }

    /**
     * Pod guardians are found by their tag within 26 blocks horizontally of the pod, between y 3
     * and 44.
     */
    static List<ChronoGuardianEntity> podUltrons(ServerLevel level) {
        double cx = 640.5, cz = -4_521.5;
        List<ChronoGuardianEntity> out = new ArrayList<>();
        for (ChronoGuardianEntity g : level.getEntitiesOfClass(ChronoGuardianEntity.class,
                new AABB(cx - 26, 3, cz - 26, cx + 26, 44, cz + 26)))
            if (g.getTags().contains("ib_foundry_pod")) out.add(g);
        return out;
    }

    /** Keeps exactly one guardian in stasis in the pod until the reset opens it. */
    static void keepPod(ServerLevel level, State s) {
        // A guardian is wanted before RESTORED, and during RESET only until tick 330. Example:
        // resetT 331 gives false, so any pod guardian is discarded.
        boolean want = s.phase < RESTORED && (s.phase != RESET || resetT < 330);
        double[] at = FoundrySite.podStand();
        BlockPos bp = BlockPos.containing(at[0], at[1], at[2]);
        if (!level.isLoaded(bp)) return;
        List<ChronoGuardianEntity> have = podUltrons(level);
        if (!want) {
            for (ChronoGuardianEntity g : have) g.discard();
            return;
        }
        boolean someone = false;
        // 9216 is 96 squared, so nobody is spawned unless a player is within 96 blocks.
        for (ServerPlayer p : level.players()) someone |= p.distanceToSqr(at[0], at[1], at[2]) < 9216.0;
        if (!someone) return;
        // Extra guardians beyond the first are removed. A missing one is created facing yaw 180
        // and put in stasis, and one that has drifted more than about 0.7 blocks is moved back.
        for (int i = 1; i < have.size(); i++) have.get(i).discard();
        if (have.isEmpty()) {
            ChronoGuardianEntity g = ChronoRegistry.GUARDIAN.get().create(level);
            if (g == null) return;
            g.moveTo(at[0], at[1], at[2], 180f, 0f);
            g.setYHeadRot(180f);
            g.yBodyRot = 180f;
            g.finalizeSpawn(level, level.getCurrentDifficultyAt(bp), MobSpawnType.EVENT, null);
            g.stasis(new Vec3(at[0], at[1], at[2]));
            level.addFreshEntity(g);
        } else {
            ChronoGuardianEntity g = have.get(0);
            if (g.position().distanceToSqr(at[0], at[1], at[2]) > 0.5) g.teleportTo(at[0], at[1], at[2]);
        }
    }

    // ── Restoring the site ───────────────────────────────────────────────────

    /** Puts the generated blocks back inside a box, in loaded chunks only. */
    static void restoreBox(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Works per chunk that the box touches, skipping chunks that are not loaded. Example: x
        // 632 to 648 spans chunk columns 39 and 40.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                long key = ChunkPos.asLong(cx, cz);
                ChronoBuf b = PLAN.get(key);
                if (b == null) {
                    b = new ChronoBuf(cx, cz);
                    // A chunk's plan is built once and kept in PLAN for later boxes in the same
                    // rebuild.
                    ConstructPlan.build(b);
                    PLAN.put(key, b);
                }
                for (int x = Math.max(x0, cx << 4); x <= Math.min(x1, (cx << 4) + 15); x++)
                    for (int z = Math.max(z0, cz << 4); z <= Math.min(z1, (cz << 4) + 15); z++)
                        for (int y = y0; y <= y1; y++) {
                            short id = b.raw(x - (cx << 4), y, z - (cz << 4));
                            if (id == -1) continue; // nothing planned here
                            BlockState st = ChronopolisGen.state(id);
                            m.set(x, y, z);
                            // Only blocks that differ from the plan are set.
                            if (level.getBlockState(m) != st) level.setBlock(m, st, Block.UPDATE_CLIENTS);
                        }
            }
    }

    /** Sets the foundry back to DORMANT and rebuilds what the run changed. */
    static void resetWorld(ServerLevel level, State s) {
        // Clears the run state before any rebuilding. The car is released and discarded, and the
        // platform at the old height is removed before liftY goes back to -9.
        s.phase = DORMANT; s.liftPower = false; s.doorC = false; s.valves = new int[3]; s.locked.clear();
        FoundryLiftCar lc = liveCar(level);
        if (lc != null) { lc.release(); lc.discard(); }
        car = null;
        if (s.liftY != -9) platform(level, s.liftY, false);
        s.liftY = -9; s.liftTo = -9; s.setDirty();
        resetT = -1; lockT = -1; darkT = -1;
        // Cleared before and after, so each rebuild starts from a freshly built plan and nothing
        // is kept afterwards.
        PLAN.clear();
        restoreBox(level, 632, 6, -4_530, 648, 24, -4_514); // the pod
        int[] e = FoundrySite.equipment();
        restoreBox(level, e[0] - 1, e[1], e[2] - 1, e[3] + 1, e[4] + 1, e[5] + 1);
        int[] d = FoundrySite.device();
        restoreBox(level, d[0] - 3, d[1], d[2], d[0] + 3, d[1], d[2]);
        for (int[] q : new int[][]{FoundrySite.breaker(), FoundrySite.liftSwitch(true), FoundrySite.liftSwitch(false),
                FoundrySite.valve(0), FoundrySite.valve(1), FoundrySite.valve(2)})
            restoreBox(level, q[0], q[1], q[2], q[0], q[1], q[2]);
        restoreBox(level, 702, -45, -4_473, 704, -9, -4_471); // the lift shaft
        PLAN.clear();
        for (int i = 0; i < FoundrySite.PRESS_V.length; i++) { press(level, i, 0); PRESS_K[i] = 0; }
        // Uses DORMANT's door table: doors 0 and 1 open, doors 2 and 3 shut.
        for (int i = 0; i < 4; i++)
            setDoor(level, i, doorShut(DORMANT, i, false));
        lamps(level, DORMANT, -1);
        atmos(level, s, true);
    }

    /** Brings doors, lamps, pod and platform in line with the saved phase. */
    static void reconcile(ServerLevel level, State s) {
        // && binds tighter than ||. Reconcile waits while the reset or the blackout runs and
        // during the first 50 lockdown ticks, when those timelines place doors and lamps
        // themselves. Example: lockT 20 waits, lockT 45 proceeds.
        if (resetT >= 0 || lockT >= 0 && lockT < 50 || darkT >= 0) return;
        for (int i = 0; i < 4; i++) setDoor(level, i, doorShut(s.phase, i, s.doorC));
        lamps(level, s.phase, -1);
        // Reopens the pod whenever the phase is RESTORED or AWAKE and the pod test block is not
        // air.
        if (s.phase >= RESTORED && s.phase != DARK && !podOpen(level)) openPod(level);
        int[] e = {703, s.liftY, -4_472};
        // The platform is relaid only while the lift is at rest and its centre block is loaded and
        // air.
        if (s.liftY == s.liftTo && level.isLoaded(pos(e)) && level.getBlockState(pos(e)).isAir())
            platform(level, s.liftY, true);
    }

    /**
     * Runs every 20 ticks. It drops AWAKE once no ambush is active, resets an abandoned or dark
     * foundry, and otherwise restores the world for a finished player or re-locks a returning one.
     */
    static void recover(ServerLevel level, State s, List<ServerPlayer> here) {
        if (s.phase == AWAKE && !UltronAmbush.active()) {
            s.phase = RESTORED;
            s.setDirty();
        }
        boolean someone = false;
        for (ServerPlayer p : here) someone |= player(p);
        // Any eligible player in the foundry resets the count. emptyFor only grows while
        // onServerTick gets past its near-the-site check.
        emptyFor = someone ? 0 : emptyFor + 20;
        if (!someone) {
            // An abandoned run resets after a minute; a dark foundry as soon as
            // someone waits in the lab to try again.
            boolean mid = s.phase != DORMANT && s.phase != DARK && !UltronAmbush.active() && resetT < 0;
            boolean waiting = false;
            if (s.phase == DARK)
                for (ServerPlayer p : level.players())
                    waiting |= player(p) && BeyondSite.inLab(p.getX(), p.getY(), p.getZ())
                            && !QuantumQuest.has(p, "qm.guardian") && open(p);
            // 1200 ticks is one minute with nobody inside. A dark foundry resets after 100 ticks
            // once an eligible player waits in the lab.
            if (mid && emptyFor >= 1200 || waiting && emptyFor >= 100) resetWorld(level, s);
            return;
        }
        for (ServerPlayer p : here) {
            if (!player(p) || !open(p) || QuantumQuest.has(p, "qm.guardian")
                    || !story(p) && QuantumQuest.has(p, "qm.core")) continue;
            // A story player who has the core while the foundry is unrestored or dark gets the
            // restored world at once.
            if (QuantumQuest.has(p, "qm.core") && (s.phase < RESTORED || s.phase == DARK) && resetT < 0) {
                restoreNow(level, s);
                break;
            }
            if (!QuantumQuest.has(p, "qm.logs") || QuantumQuest.has(p, "qm.core") || s.phase != DORMANT
                    || !FoundrySite.inSealed(p.getX(), p.getY(), p.getZ())) continue;
            // A logs holder without the core who stands in the sealed space while DORMANT is
            // locked again, straight into DESCENT if already past maintenance. Each call acts for
            // the first matching player only.
            s.phase = QuantumQuest.has(p, "qm.maint") ? DESCENT : LOCKDOWN;
            s.locked.add(p.getUUID());
            s.setDirty();
            for (int i = 0; i < 4; i++) setDoor(level, i, doorShut(s.phase, i, s.doorC));
            lamps(level, s.phase, -1);
            announce(level, "repeat", 50);
            atmos(level, s, true);
            break;
        }
    }

    static void restoreNow(ServerLevel level, State s) {
        // resetT is left as it is, which is why the release command clears it first.
        s.phase = RESTORED;
        s.locked.clear();
        s.setDirty();
        for (ChronoGuardianEntity g : podUltrons(level)) g.discard();
        for (int i = 0; i < 4; i++) setDoor(level, i, false);
        openPod(level);
        lamps(level, RESTORED, -1);
        atmos(level, s, true);
    }

    // ── The seal ─────────────────────────────────────────────────────────────

    static boolean held(ServerLevel level, State s, ServerPlayer p) {
        // Held means a locked phase, an eligible player, in the locked set, not excused, and
        // currently in the realm level.
        return lockedPhase(s.phase) && player(p) && s.locked.contains(p.getUUID()) && !EXCUSED.contains(p.getUUID())
                && QuantumRealm.isLevel(p.level());
    }

    /** Puts a sealed player who got out back inside. */
    static void leash(ServerLevel level, State s, ServerPlayer p) {
        // A player who is not held leaves the excused set once back in the sealed space, so the
        // seal applies to them again.
        if (!held(level, s, p)) {
            if (EXCUSED.contains(p.getUUID()) && FoundrySite.inSealed(p.getX(), p.getY(), p.getZ()))
                EXCUSED.remove(p.getUUID());
            return;
        }
        if (FoundrySite.inSealed(p.getX(), p.getY(), p.getZ())) {
            INSIDE.put(p.getUUID(), p.position());
            return;
        }
        Vec3 back = INSIDE.get(p.getUUID());
        if (back == null) {
            // Without a recorded inside position, the player goes to their latest checkpoint, or
            // checkpoint 0.
            int[] c = FoundrySite.checkpoint(CHECKPOINTS.getOrDefault(p.getUUID(), 0));
            back = new Vec3(c[0] + 0.5, c[1], c[2] + 0.5);
        }
        p.teleportTo(back.x, back.y, back.z);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        tell(p, "sealed", ChatFormatting.RED);
    }

    /** Catches long falls into the hall, the pit and the lift shaft. */
    static void catchFall(ServerLevel level, State s, ServerPlayer p) {
        // Players riding the lift car are ignored, because the car is carrying them down on
        // purpose.
        if (!player(p) || !FoundrySite.inFoundry(p.getX(), p.getY(), p.getZ())
                || p.getVehicle() instanceof FoundryLiftCar) return;
        int sp = FoundrySite.space(p.getX(), p.getY(), p.getZ(), 0.5);
        int liftY = liftNow(level, s);
        double y = p.getY();
        // Region 1 counts as a fall below y -55 or after more than 12 blocks of falling, region 5
        // below y -14, and the shaft, region 6, more than 4 blocks under the platform with more
        // than 4 blocks fallen. Example: platform at -45, player at -50 with 5 fallen, caught and
        // set at -44.
        boolean fell = sp == 1 && (y < -55 || p.fallDistance > 12f) || sp == 5 && y < -14
                || sp == 6 && y < liftY - 4 && p.fallDistance > 4f;
        if (!fell) {
            if (p.onGround() && !p.isInLava()) SAFE.put(p.getUUID(), p.position());
            return;
        }
        Vec3 back = SAFE.get(p.getUUID());
        // A saved position outside every region is ignored. The fallback is the station stand for
        // region 1, checkpoint 2 for region 5 and checkpoint 3 otherwise.
        if (back == null || FoundrySite.space(back.x, back.y, back.z, 0.5) < 0) {
            int[] c = sp == 1 ? FoundrySite.stationStand() : FoundrySite.checkpoint(sp == 5 ? 2 : 3);
            back = new Vec3(c[0] + 0.5, c[1], c[2] + 0.5);
        }
        // In the shaft the player always goes onto the platform's current height, whatever the
        // saved position.
        if (sp == 6) back = new Vec3(703.5, liftY + 1, -4_471.5);
        p.teleportTo(back.x, back.y, back.z);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.clearFire();
        p.setRemainingFireTicks(0);
        // The shaft costs 2 health and other falls 4, both through hurt, so no fall kills.
        hurt(p, sp == 6 ? 2f : 4f);
        ScreenFx.shake(p, 12, 0.5f);
        ScreenFx.flash(p, 0xFF7A20, 8);
        level.playSound(null, back.x, back.y, back.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1f, 0.6f);
        tell(p, sp == 6 ? "caught_lift" : "caught", ChatFormatting.GOLD);
    }

    /**
     * High priority cancels the break before later handlers treat it as done.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && QuantumRealm.isLevel(level)
                && event.getPlayer() instanceof ServerPlayer p && sealedNow(level, p, event.getPos())) {
            event.setCanceled(true);
            tell(p, "sealed_block", ChatFormatting.GRAY);
        }
    }

    /**
     * The same rule as breaking applies to placing blocks.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && QuantumRealm.isLevel(level)
                && event.getEntity() instanceof ServerPlayer p && sealedNow(level, p, event.getPos())) {
            event.setCanceled(true);
            tell(p, "sealed_block", ChatFormatting.GRAY);
        }
    }

    /** blocks of the foundry cannot be changed while it is sealed, except by privileged creative players */
    static boolean sealedNow(ServerLevel level, ServerPlayer p, BlockPos pos) {
        // Unlike player positions, blocks are tested with a 1.5 margin in space(). Privileged
        // creative players are exempt.
        if (p.isCreative() && WorldRules.privileged(p)) return false;
        State s = state(level);
        return lockedPhase(s.phase) && FoundrySite.space(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1.5) >= 0;
    }

    /**
     * While locked, foundry blocks are taken out of the explosion's block list. The explosion
     * still happens and still affects everything else.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level
                && QuantumRealm.isLevel(level) && lockedPhase(state(level).phase))
            event.getAffectedBlocks()
                    .removeIf(b -> FoundrySite.space(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5, 1.5) >= 0);
    }

    /**
     * Pearl throws that would carry a held player out of the sealed space are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        refuseTeleport(event.getPlayer(), event);
    }

    /**
     * Chorus fruit teleports follow the same rule as pearls.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChorus(EntityTeleportEvent.ChorusFruit event) {
        if (event.getEntityLiving() instanceof ServerPlayer p) refuseTeleport(p, event);
    }

    static void refuseTeleport(ServerPlayer p, EntityTeleportEvent event) {
        if (p == null || !(p.level() instanceof ServerLevel level) || !QuantumRealm.isLevel(level)) return;
        if (held(level, state(level), p)
                && !FoundrySite.inSealed(event.getTargetX(), event.getTargetY(), event.getTargetZ())) {
            event.setCanceled(true);
            tell(p, "sealed", ChatFormatting.RED);
        }
    }

    // Command teleports release the player from the seal until they come back inside.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCommandTeleport(EntityTeleportEvent.TeleportCommand event) {
        // Lowest priority plus the cancelled check means only command teleports that actually
        // happen excuse the player.
        if (event.getEntity() instanceof ServerPlayer p && !event.isCanceled()) EXCUSED.add(p.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpreadTeleport(EntityTeleportEvent.SpreadPlayersCommand event) {
        // The spreadplayers command excuses players the same way as a command teleport.
        if (event.getEntity() instanceof ServerPlayer p && !event.isCanceled()) EXCUSED.add(p.getUUID());
    }

    /**
     * Held players cannot change dimension unless Flashback is carrying them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.level() instanceof ServerLevel level
                && QuantumRealm.isLevel(level) && held(level, state(level), p) && !Flashback.carrying(p)) {
            event.setCanceled(true);
            tell(p, "sealed", ChatFormatting.RED);
        }
    }

    /** A sealed player respawns at their last checkpoint. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after the end credits are ignored. A held player is put back into the realm
        // level at their checkpoint, which is also stored as their inside position so leash does
        // not pull them elsewhere.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        ServerLevel level = QuantumRealm.level(p.server);
        if (level == null) return;
        State s = state(level);
        if (lockedPhase(s.phase) && s.locked.contains(p.getUUID()) && !EXCUSED.contains(p.getUUID()) && player(p)) {
            int[] c = FoundrySite.checkpoint(CHECKPOINTS.getOrDefault(p.getUUID(), 0));
            p.teleportTo(level, c[0] + 0.5, c[1], c[2] + 0.5, p.getYRot(), 0f);
            INSIDE.put(p.getUUID(), new Vec3(c[0] + 0.5, c[1], c[2] + 0.5));
            tell(p, "checkpoint", ChatFormatting.GRAY);
        }
    }

    /**
     * Every joining player gets the current atmosphere, wherever they are.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            ServerLevel level = QuantumRealm.level(p.server);
            if (level != null) atmosTo(p, state(level));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the position caches are dropped. Checkpoints, excuses and press cooldowns survive a
        // relog.
        UUID id = event.getEntity().getUUID();
        INSIDE.remove(id);
        SAFE.remove(id);
        NEXT_SCRAPE.remove(id);
    }

    /**
     * These statics outlive a server that stops inside a running game, so they are cleared here.
     * Saved state is untouched.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        resetT = -1;
        lockT = -1;
        darkT = -1;
        emptyFor = 0;
        relightAt = -1;
        car = null;
        PRESSED.clear();
        INSIDE.clear();
        SAFE.clear();
        CHECKPOINTS.clear();
        NEXT_SCRAPE.clear();
        EXCUSED.clear();
        PLAN.clear();
        Arrays.fill(PRESS_K, 0);
    }

    // ── Client atmosphere sync ───────────────────────────────────────────────

    private static int sentPhase = -1;
    /**
     * The last values atmos sent. The initial -1 makes the first call send.
     */
    private static int sentPower = -1;
    private static boolean sentAlarm;

    /** power level, 0..100, reported to clients */
    static int power(State s) {
        // Example: resetT 265 gives 55 × (1 - 65/130) = 27, and resetT 435 gives 35 × 100 / 70 =
        // 50. DARK reports full power for the blackout's first 140 ticks and 18 after that.
        return switch (s.phase) {
            case LOCKDOWN, DESCENT -> 55;
            case RESET -> resetT < 200 ? 55
                    : resetT < 330 ? (int) (55.0 * (1.0 - (resetT - 200) / 130.0))
                    : resetT < 400 ? 0 : Math.min(100, (resetT - 400) * 100 / 70);
            case DARK -> darkT >= 0 && darkT < 140 ? 100 : 18;
            default -> 100;
        };
    }

    static boolean alarm(State s) {
        // The alarm state for clients stays on through RESET until the doors open at 330.
        return s.phase == LOCKDOWN || s.phase == DESCENT || s.phase == RESET && resetT < 330;
    }

    /** Sends the atmosphere to players near the site when it changed, when forced, or every 200 ticks. */
    static void atmos(ServerLevel level, State s, boolean force) {
        // Sends only to players within 40 blocks of the site. The 200-tick heartbeat resends
        // unchanged values, which reaches players who walked into range since the last change.
        int pw = power(s);
        boolean al = alarm(s);
        if (!force && pw == sentPower && s.phase == sentPhase && al == sentAlarm
                && level.getServer().getTickCount() % 200 != 0) return;
        sentPhase = s.phase;
        sentPower = pw;
        sentAlarm = al;
        for (ServerPlayer p : level.players())
            if (BeyondSite.near(p.getX(), p.getZ(), 40)) FoundryNet.send(p, new FoundryNet.Atmos(s.phase, pw, al));
    }

    static void atmosTo(ServerPlayer p, State s) {
        // Sends to one player regardless of distance, with the same values atmos would send.
        FoundryNet.send(p, new FoundryNet.Atmos(s.phase, power(s), alarm(s)));
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Registers /melmelix foundry with status, reset, release and phase <0-6>, all needing
        // permission level 2.
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("foundry")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("status").executes(ctx -> status(ctx.getSource())))
                        .then(Commands.literal("reset").executes(ctx -> {
                            ServerLevel l = QuantumRealm.level(ctx.getSource().getServer());
                            if (l == null) return 0;
                            resetWorld(l, state(l));
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Foundry set back to its start (DORMANT)."), true);
                            return 1;
                        }))
                        .then(Commands.literal("release").executes(ctx -> {
                            ServerLevel l = QuantumRealm.level(ctx.getSource().getServer());
                            if (l == null) return 0;
                            // Stops any running reset timeline before forcing the restored state.
                            resetT = -1;
                            restoreNow(l, state(l));
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Foundry lockdown released (RESTORED)."), true);
                            return 1;
                        }))
                        .then(Commands.literal("phase")
                                .then(Commands.argument("phase", IntegerArgumentType.integer(0, 6)).executes(ctx -> {
                                    ServerLevel l = QuantumRealm.level(ctx.getSource().getServer());
                                    if (l == null) return 0;
                                    State s = state(l);
                                    int ph = IntegerArgumentType.getInteger(ctx, "phase");
                                    // RESTORED and DORMANT use the full restore and rebuild paths.
                                    // Other phases are stored directly, with RESET and AWAKE
                                    // replaced by DESCENT, so "phase 3" reports "Foundry phase 2".
                                    // reconcile may still wait while a timeline runs.
                                    if (ph == RESTORED) restoreNow(l, s);
                                    else if (ph == DORMANT) resetWorld(l, s);
                                    else {
                                        // RESET and AWAKE cannot be entered directly; they fall back to DESCENT
                                        s.phase = ph != RESET && ph != AWAKE ? ph : DESCENT;
                                        s.setDirty();
                                        reconcile(l, s);
                                        atmos(l, s, true);
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.literal("Foundry phase " + s.phase), true);
                                    return 1;
                                })))));
    }

    /**
     * Prints the saved state together with the in-memory reset counter and the number of tagged
     * pod guardians.
     */
    static int status(CommandSourceStack src) {
        ServerLevel l = QuantumRealm.level(src.getServer());
        if (l == null) return 0;
        State s = state(l);
        src.sendSuccess(() -> Component.literal("Foundry: phase " + s.phase + ", lift " + s.liftY
                + (s.liftPower ? " (powered)" : "") + ", valves " + Arrays.toString(s.valves) + ", override door "
                + (s.doorC ? "open" : "shut") + ", locked in " + s.locked.size() + ", reset t " + resetT
                + ", pod Ultrons " + podUltrons(l).size()), false);
        return 1;
    }
}
