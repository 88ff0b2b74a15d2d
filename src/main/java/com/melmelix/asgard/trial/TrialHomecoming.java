/*
 * Returns players from the Asgard trial arena to the hall by way of a scripted Bifrost beam. A
 * persistent owed flag marks a player as due to go home, and start() adds an in-memory Run that
 * onServerTick advances each tick. The Run counts down, plays the opening effects at t = 0, fires
 * the beam at beamAt, pins the player, then carry() teleports them, settles pending wins and
 * cubes, and schedules Odin's greeting in GREET. Leaving the arena at any point ends the run
 * through settle. Once a second, watch() uses STUCK counters to start runs for players who linger
 * in the arena.
 */
package com.melmelix.asgard.trial;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.mischief.MischiefScenes;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.registry.ModEntities;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.world.RealmGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class TrialHomecoming {
    private TrialHomecoming() {}

    /**
     * Both keys live in the PlayerPersisted compound returned by kept().
     */
    static final String OWED = "melmelix_trial_home";
    static final String OWED_CUBES = "melmelix_trial_owed_cubes";

    /**
     * The timings below are in server ticks: BEAM_AT and RESUMED_BEAM_AT count from t = 0, and
     * LOGIN_DELAY is the countdown before t = 0.
     */
    static final int BEAM_AT = 20;
    static final int RESUMED_BEAM_AT = 4;
    static final int LOGIN_DELAY = 40;
    /**
     * Thresholds for watch(), whose counters grow 20 per check, so 60 starts a run on the third
     * check and 200 on the tenth.
     */
    static final int STUCK_OWED = 60;
    static final int STUCK_WON = 200;
    /**
     * Ticks since TrialOfTheRelic.takenTicks after which a player still in the trial is sent home.
     */
    static final int STALLED = 300;

    /**
     * Ticks after carry before Odin's greeting plays.
     */
    static final int GREET_AFTER = 52;

    private static final class Run {
        int t;
        final boolean resumed;
        final int beamAt;
        Run(int delay, boolean resumed) {
            // t starts negative so the first delay ticks are only counted; for example, delay 40
            // gives t = -40, and t = 0 comes on the 41st tick.
            this.t = -Math.max(0, delay);
            this.resumed = resumed;
            this.beamAt = resumed ? RESUMED_BEAM_AT : BEAM_AT;
        }
        /**
         * Gives 37 for a normal run and 21 for a resumed one.
         */
        int carryAt() {return beamAt + 14 + 3;}
    }

    private static final Map<UUID, Run> RUNS = new HashMap<>();
    private static final Map<UUID, Integer> STUCK = new HashMap<>();

    private static final Map<UUID, Integer> GREET = new HashMap<>();

    static CompoundTag kept(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag k = root.getCompound("PlayerPersisted");
        // Move keys stored directly in the root tag into the persisted compound
        if (root.contains(OWED)) {
            if (root.getBoolean(OWED)) k.putBoolean(OWED, true);
            root.remove(OWED);
        }
        if (root.contains(OWED_CUBES)) {
            k.putInt(OWED_CUBES, k.getInt(OWED_CUBES) + root.getInt(OWED_CUBES));
            root.remove(OWED_CUBES);
        }
        return k;
    }

    static void owe(ServerPlayer p) {
        if (p != null) kept(p).putBoolean(OWED, true);
    }

    static boolean owed(ServerPlayer p) {
        return p != null && kept(p).getBoolean(OWED);
    }

    static void clear(ServerPlayer p) {
        kept(p).remove(OWED);
    }

    static boolean inArena(ServerPlayer p) {
        return p != null
                && p.level().dimension() == BifrostAbility.ASGARD
                && TrialArena.near(p.position());
    }

    public static boolean running(ServerPlayer p) {
        return p != null && RUNS.containsKey(p.getUUID());
    }

    static void give(ServerPlayer p, ItemStack stack) {
        if (stack.isEmpty()) return;
        // add returns true only when the whole stack fit into the inventory.
        if (p.getInventory().add(stack)) return;
        if (inArena(p)) {
            CompoundTag d = kept(p);
            // The owed cube count is capped at 1, so repeated overflows still owe only one cube.
            d.putInt(OWED_CUBES, Math.min(1, d.getInt(OWED_CUBES) + 1));
            p.sendSystemMessage(Component.translatable("trial.melmelix.kept")
                                         .withStyle(ChatFormatting.AQUA));
        } else {
            p.drop(stack, false);
        }
    }

    private static void settle(ServerPlayer p) {
        // The flag is read before clear so a win is granted only to players who were actually
        // owed.
        boolean wasOwed = owed(p);
        clear(p);
        STUCK.remove(p.getUUID());
        if (wasOwed) TrialOfTheRelic.ensureWon(p);

        CompoundTag d = kept(p);
        // This is capped at 1 again, so at most one trial stack is handed out, and it is dropped
        // if the inventory is full.
        int cubes = Math.min(1, d.getInt(OWED_CUBES));
        d.remove(OWED_CUBES);
        for (int i = 0; i < cubes; i++) {
            ItemStack s = TrialOfTheRelic.trialStack();
            if (!p.getInventory().add(s)) p.drop(s, false);
        }
        if (cubes > 0) p.sendSystemMessage(Component.translatable("trial.melmelix.kept_given")
                                                     .withStyle(ChatFormatting.AQUA));
    }

    static void start(ServerPlayer p, int delay, boolean resumed) {
        if (p == null || p.hasDisconnected()) return;
        owe(p);
        STUCK.remove(p.getUUID());
        // putIfAbsent leaves an active run untouched, although the owed flag is set and the STUCK
        // counter is reset anyway.
        RUNS.putIfAbsent(p.getUUID(), new Run(delay, resumed));
    }

    static boolean loginInArena(ServerPlayer p) {
        // Proceeds when the player is owed, or has won and is in neither creative nor spectator
        // mode; it returns true once a resumed run is scheduled after LOGIN_DELAY.
        if (!owed(p) && !(TrialOfTheRelic.won(p) && !p.isCreative() && !p.isSpectator())) return false;
        start(p, LOGIN_DELAY, true);
        return true;
    }

    static void loginElsewhere(ServerPlayer p) {
        if (owed(p) || kept(p).getInt(OWED_CUBES) > 0) settle(p);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!RUNS.isEmpty()) {
            // The entries are copied because the loop body removes entries from RUNS.
            for (var it = new ArrayList<>(RUNS.entrySet()).iterator(); it.hasNext(); ) {
                var e = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p == null || p.hasDisconnected()) {
                    RUNS.remove(e.getKey());
                    continue;
                }
                if (tick(p, e.getValue())) RUNS.remove(e.getKey());
            }
        }
        if (!GREET.isEmpty()) {
            // A greeting is due once the server tick count reaches its stored tick.
            int now = server.getTickCount();
            for (var e : new ArrayList<>(GREET.entrySet())) {
                if (now < e.getValue()) continue;
                GREET.remove(e.getKey());
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null && !p.hasDisconnected()) {
                    MischiefScenes.comms(p, "odin", "trial.home", 110);
                }
            }
        }
        // This runs once every 20 ticks, at offset 7.
        if (server.getTickCount() % 20 == 7) watch(server);
    }

    private static boolean tick(ServerPlayer p, Run r) {
        // Leaving the arena mid-run settles the player, which grants the win if they were owed.
        if (!inArena(p)) {
            settle(p);
            return true;
        }
        // Post-increment means t holds this tick's value, and the first tick where t is 0 plays
        // the opening.
        int t = r.t++;
        if (t < 0) return false;

        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();

        if (t == 0) {
            // Resumed runs skip the camera flight and the Odin sting.
            if (!r.resumed) {
                Vec3 eye = p.getEyePosition();
                TrialScenes.fly(p, 12, TrialScenes.look(at.add(4.5, 2.6, 6.0), eye, 18),
                                     TrialScenes.look(at.add(2.2, 1.0, 3.2), at.add(0, 24, 0), 22));
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, SoundSource.NEUTRAL, 2.0F, 1.6F);
            level.playSound(null, at.x, at.y + 20, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.5F, 1.4F);
            p.displayClientMessage(Component.translatable("trial.melmelix.bifrost")
                                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }

        if (t < r.beamAt && t % 3 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.2, at.z, 6, 1.4, 0.1, 1.4, 0.02);
        }

        if (t == r.beamAt) {
            Vec3 home = TrialOfTheRelic.hallSpot(level);
            BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
            beam.moveTo(at.x, at.y, at.z, 180.0F, 0.0F);
            beam.setup(new Vec3(5.0, 88.0, 7.0), false, p.getUUID(), BifrostAbility.ASGARD,
                            home.x, home.y, home.z);
            beam.strikeOnly();
            level.addFreshEntity(beam);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT,
                             SoundSource.PLAYERS, 1.5F, 0.6F);
            if (!r.resumed) TrialScenes.sting(p, JotunRegistry.STING_ODIN.get(), 0.7F);
        }

        // In a normal run the player is pinned on ticks 21 to 36, sees the flash on tick 35, and
        // is carried on tick 37; hurtMarked makes the server send the zeroed velocity to the
        // client.
        if (t > r.beamAt && t < r.carryAt()) {
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
        }
        if (t == r.carryAt() - 2) ScreenFx.flash(p, 0xFFFFFF, 6);
        if (t >= r.carryAt()) {
            carry(p);
            return true;
        }
        return false;
    }

    private static void carry(ServerPlayer p) {
        // Ends the camera work, releases any cutscene hold, and sends a Storm packet that is all
        // false and zero before the teleport.
        TrialScenes.cut(p);
        Cutscenes.release(p);
        TrialNetwork.send(p, new TrialNetwork.Storm(false, 0, 0, 0, 0, 0, 0));

        MinecraftServer server = p.server;
        ServerLevel asgard = server.getLevel(BifrostAbility.ASGARD);
        if (asgard != null) {
            Vec3 home = TrialOfTheRelic.hallSpot(asgard);
            p.stopRiding();
            p.setYRot(180.0F);
            p.setXRot(0.0F);
            p.clearFire();
            RealmGuard.authorized(() ->
                    BifrostBeamEntity.deliver(p, BifrostAbility.ASGARD, home.x, home.y, home.z));
            // If the delivery still leaves the player inside the arena, putHome moves them.
            if (inArena(p)) TrialOfTheRelic.putHome(p, asgard);
            p.resetFallDistance();
        }

        TrialOfTheRelic.homeArrived(p);
        settle(p);
        TitleCard.show(p, Component.translatable("title.melmelix.trial.home"),
                            Component.translatable("title.melmelix.trial.home.sub"), 90);

        GREET.put(p.getUUID(), server.getTickCount() + GREET_AFTER);
    }

    private static void watch(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            // Players who are in a run, spectating, or dying build up no stuck time.
            if (RUNS.containsKey(id) || p.isSpectator() || p.isDeadOrDying()) {
                STUCK.remove(id);
                continue;
            }
            if (!inArena(p)) {
                STUCK.remove(id);
                // An owed player found outside the arena and outside the trial is settled here
                // without a beam.
                if (owed(p) && !TrialOfTheRelic.inTrial(p)) settle(p);
                continue;
            }
            int need;
            if (TrialOfTheRelic.inTrial(p)) {
                int since = TrialOfTheRelic.takenTicks(p);
                // A player still in the trial gets need 0 once STALLED is reached, which starts a
                // run on the next check, and is otherwise not tracked.
                need = since >= STALLED ? 0 : -1;
            } else if (owed(p)) {
                need = STUCK_OWED;
            } else if (!p.isCreative() && TrialOfTheRelic.won(p) && !TrialOfTheRelic.busyArena()) {
                need = STUCK_WON;
            } else {
                need = -1;
            }
            if (need < 0) {
                STUCK.remove(id);
                continue;
            }
            // Each check adds 20, matching the 20 ticks between checks, and start() resets the
            // counter.
            int n = STUCK.merge(id, 20, Integer::sum);
            if (n >= need) start(p, 0, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Only the in-memory state is dropped here; the owed flag stays in player data for the
        // login handlers.
        RUNS.remove(id);
        STUCK.remove(id);
        GREET.remove(id);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        RUNS.clear();
        STUCK.clear();
        GREET.clear();
    }
}
