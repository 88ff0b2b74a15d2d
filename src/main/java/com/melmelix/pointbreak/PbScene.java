package com.melmelix.pointbreak;

import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSkips;
import com.melmelix.network.DialoguePayload;
import com.melmelix.npc.Dialogue;
import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.melmelix.world.asgard.AsgardianEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The common base of the Pointbreak's scripted scenes.
 *
 * <p>A scene is a queue of beats, each running its action and then holding for its ticks, plus per-tick work in
 * {@link #update}. It owns the actors it raised and releases the camera and the player when it stops.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public abstract class PbScene {
    /** Marks the scene's own actors, so a tagged entity no live scene raised is refused when it joins. */
    static final String TAG = "melmelix_pb_actor";
    private static final Logger LOG = LogUtils.getLogger();

    final UUID who;
    final MinecraftServer server;
    /** Everything this scene raised, discarded when it stops. */
    final List<Entity> actors = new ArrayList<>();
    private final Deque<Beat> beats = new ArrayDeque<>();
    private int wait;
    /**
     * Starts at -1 so the first tick hands 0 to update.
     */
    int t = -1;
    boolean over;

    private record Beat(Runnable run, int ticks) {
    }

    PbScene(ServerPlayer p) {
        this.who = p.getUUID();
        this.server = p.server;
    }

    /** The player, or {@code null} once they are gone, so a callback never touches a body that has left. */
    ServerPlayer player() {
        ServerPlayer p = server.getPlayerList().getPlayer(who);
        // A player who has left or died counts as gone, which makes tick stop the scene as cut.
        return p != null && !p.hasDisconnected() && p.isAlive() ? p : null;
    }

    /** Queue a beat: its action, then hold for {@code ticks} before the next. */
    PbScene then(Runnable r, int ticks) {
        // Negative holds are clamped to zero, so such a beat lets the next one run in the same
        // tick.
        beats.add(new Beat(r, Math.max(0, ticks)));
        return this;
    }

    /** Queue a pure hold. */
    PbScene wait(int ticks) {
        return then(null, ticks);
    }

    /**
     * Say a line and hold for as long as it takes to read, plus {@code after}. The line is voiced when its beat
     * fires.
     */
    PbScene line(Supplier<Entity> speaker, String key, int after) {
        Component text = Component.translatable(key);
        // The read time is fixed when the beat is queued, not when it fires.
        int ticks = CastTalk.readTicks(text);
        return then(() -> {
            ServerPlayer p = player();
            // The speaker is looked up when the beat fires, so a supplier can name an actor raised
            // by an earlier beat.
            if (p != null) say(p, speaker == null ? null : speaker.get(), text, ticks);
        }, ticks + after);
    }

    /** Read time for a line by key, for beats that voice the text but lay their own action under it. */
    static int len(String key) {
        return CastTalk.readTicks(Component.translatable(key));
    }

    /**
     * Voice a line from {@code speaker}. Asgardians, cast members and the trickster speak through {@link Dialogue};
     * any other entity gets a plain dialogue payload under its display name.
     */
    static void say(ServerPlayer p, Entity speaker, Component text, int ticks) {
        if (speaker instanceof AsgardianEntity a && !a.isRemoved()) {
            Dialogue.say(p, a, text, ticks);
        } else if (speaker instanceof CastEntity c && !c.isRemoved()) {
            Dialogue.say(p, c, text, ticks);
        } else if (speaker instanceof TricksterEntity t && !t.isRemoved()) {
            Dialogue.say(p, t, text, ticks);
        } else if (speaker != null) {
            PacketDistributor.sendToPlayer(p,
                    new DialoguePayload(p.getId(), speaker.getDisplayName(), text, List.of(), ticks));
        }
    }

    /**
     * Per-tick work on top of the beats, run after the due beats. The scene ends once this returns {@code true}
     * and no beat or hold is left.
     */
    boolean update(int t, ServerPlayer p) {
        return true;
    }

    /** Called when the scene plays through to its end. */
    void finish(ServerPlayer p) {
    }

    /** Called when the scene is cut short; {@code p} may be {@code null}. */
    void cut(ServerPlayer p) {
    }

    /** Whether a click may jump it. */
    boolean skippable() {
        return true;
    }

    /** The scene's length in ticks, handed to the skip. */
    int length() {
        return 2400;
    }

    /** Advance the scene one tick. */
    final void tick() {
        if (over) return;
        t++;
        ServerPlayer p = player();
        if (p == null) {
            stop(null, false);
            return;
        }
        boolean done;
        try {
            // The hold counts down before beats run, so a beat of n ticks lets the next beat run n
            // ticks later; several zero-tick beats all run in one tick.
            if (wait > 0) wait--;
            while (wait <= 0 && !beats.isEmpty()) {
                Beat b = beats.poll();
                if (b.run != null) b.run.run();
                wait = b.ticks;
                // A beat that stops the scene ends the tick at once; update and the remaining
                // beats are not run.
                if (over) return;
            }
            // update runs every tick while beats remain, but its true only ends the scene once the
            // queue and the hold are both spent.
            done = update(t, p) && beats.isEmpty() && wait <= 0;
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: a Pointbreak scene failed", e);
            // Any failure in a beat or in update cuts the scene rather than leaving it half run.
            stop(p, false);
            return;
        }
        if (done) stop(p, true);
    }

    /**
     * End it: discard the actors, release the camera and the player, then run {@link #finish} if it played through
     * or {@link #cut} otherwise.
     */
    final void stop(ServerPlayer p, boolean through) {
        if (over) return;
        // Set before any cleanup, so re-entrant calls from finish, cut or actor removal return at
        // once.
        over = true;
        for (Entity e : actors) {
            // Removed from LIVE first, so a discarded actor that later reloads from disk is
            // refused by onJoin.
            LIVE.remove(e.getUUID());
            if (!e.isRemoved()) e.discard();
        }
        actors.clear();
        SCENES.remove(this);
        // The camera is released even when the player is no longer counted as present, as long as
        // they are still on the server.
        ServerPlayer here = p != null ? p : server.getPlayerList().getPlayer(who);
        if (here != null) {
            SceneCam.stop(here);
            Cutscenes.release(here);
        }
        try {
            // finish needs a live player; a scene that ended through with no player runs cut
            // instead.
            if (through && p != null) finish(p);
            else cut(p);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: a Pointbreak scene's end failed", e);
        }
    }

    /** Spawn and track an actor, and mark it sanctioned for {@link #onJoin}. */
    <T extends Entity> T add(ServerLevel level, T e) {
        e.addTag(TAG);
        // Registered in LIVE before the level sees it, because onJoin fires during addFreshEntity
        // and would cancel an unknown tagged entity.
        LIVE.add(e.getUUID());
        level.addFreshEntity(e);
        actors.add(e);
        return e;
    }

    /** Track an actor the caller added to the level itself. */
    <T extends Entity> T own(T e) {
        e.addTag(TAG);
        LIVE.add(e.getUUID());
        actors.add(e);
        return e;
    }

    /** Play a sound at a point. */
    static void sound(ServerLevel level, Vec3 at, SoundEvent s, float vol, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.NEUTRAL, vol, pitch);
    }

    /** A key that looks from {@code cam} at {@code subject}. */
    static SceneCam.Key key(Vec3 cam, Vec3 subject, int ticks) {
        return new SceneCam.Key(cam, yaw(cam, subject), pitch(cam, subject), ticks);
    }

    /** The yaw that looks from {@code cam} at {@code subject}, in the game's own convention. */
    static float yaw(Vec3 cam, Vec3 subject) {
        double dx = subject.x - cam.x;
        double dz = subject.z - cam.z;
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** The pitch that looks from {@code cam} at {@code subject}. */
    static float pitch(Vec3 cam, Vec3 subject) {
        double dx = subject.x - cam.x;
        double dz = subject.z - cam.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        return (float) -Math.toDegrees(Math.atan2(subject.y - cam.y, h));
    }

    /** Play a camera path through {@code keys} for the player, holding the last key for another 600 ticks. */
    void cam(ServerPlayer p, SceneCam.Key... keys) {
        List<SceneCam.Key> all = new ArrayList<>(List.of(keys));
        // At least one key is required; an empty call throws here.
        SceneCam.Key last = keys[keys.length - 1];
        all.add(new SceneCam.Key(last.pos(), last.yaw(), last.pitch(), 600));
        SceneCam.play(List.of(p), new SceneCam.Path(all, -1, true, false));
    }

    // ---------------------------------------------------------------------------------------------- registry

    private static final List<PbScene> SCENES = new ArrayList<>();
    /** Actors this process raised, so a join that is not one of ours is refused. */
    private static final Set<UUID> LIVE = new HashSet<>();

    static void start(PbScene s) {
        // One scene a player: any earlier scene of the same player is stopped first.
        for (PbScene o : new ArrayList<>(SCENES)) {
            // Stopped as cut, so the earlier scene's actors are discarded before the new one runs.
            if (o.who.equals(s.who)) o.stop(o.player(), false);
        }
        SCENES.add(s);
        // Offer a click to skip, which fast-forwards the scene and its camera.
        if (s.skippable()) {
            ServerPlayer p = s.player();
            if (p != null) {
                SceneSkips.offer(new CutsceneSkip.Scene(s, p.serverLevel(), p.position(), () -> !s.over, () -> {
                    // The skip drives the scene through the same tick, so beats, holds and update
                    // all fast-forward together.
                    s.tick();
                    ServerPlayer q = s.player();
                    if (q != null) SceneCam.advance(q);
                }, s.length(), () -> {
                    ServerPlayer q = s.player();
                    return q == null ? List.of() : List.of(q);
                }));
            }
        }
    }

    /** The scene running over {@code p}, if one is. */
    static PbScene of(ServerPlayer p) {
        if (p == null) return null;
        for (PbScene s : SCENES) {
            if (s.who.equals(p.getUUID()) && !s.over) return s;
        }
        return null;
    }

    /** Whether a running banner briefing is using this entity as its banner. */
    static boolean busyWith(Entity e) {
        for (PbScene s : SCENES) {
            if (!s.over && s instanceof BannerBriefing b && b.banner == e) return true;
        }
        return false;
    }

    /** Is this player inside a scene of this kind? */
    static boolean in(ServerPlayer p, Class<? extends PbScene> kind) {
        PbScene s = of(p);
        return s != null && kind.isInstance(s);
    }

    // ---------------------------------------------------------------------------------------------- events

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SCENES.isEmpty()) return;
        // A copy is iterated because a tick can stop a scene and remove it from SCENES.
        for (PbScene s : new ArrayList<>(SCENES)) s.tick();
    }

    /** A player who leaves mid-scene is unwound, so their actors do not outlive them. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        for (PbScene s : new ArrayList<>(SCENES)) {
            if (s.who.equals(event.getEntity().getUUID())) s.stop(null, false);
        }
    }

    /** Refuse a tagged actor that this process did not raise. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // A tagged actor saved with the world is not in LIVE after a restart and is refused when
        // it loads, so no scene actor outlives its scene.
        if (event.getEntity().getTags().contains(TAG) && !LIVE.contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    /** Stop every live scene and forget all actors when the server stops. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        for (PbScene s : new ArrayList<>(SCENES)) s.stop(null, false);
        SCENES.clear();
        // LIVE is cleared so no actor carries over to the next server start within the same
        // process.
        LIVE.clear();
    }
}
