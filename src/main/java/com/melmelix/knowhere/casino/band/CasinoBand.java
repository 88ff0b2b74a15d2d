package com.melmelix.knowhere.casino.band;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.knowhere.KnowhereAcoustics;
import com.melmelix.knowhere.casino.CasinoSpots;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/// The casino band in the Knowhere: choose a song from the shuffled rotation,
/// count in, play the score, applaud when it ends, take a break, repeat. A
/// longer break follows every third song.
///
/// Every note is sent as a direct `ClientboundSoundPacket` to the players near
/// the stage only, positioned toward the musician playing it.
@EventBusSubscriber(modid = "melmelix")
public final class CasinoBand {
    /// Players within this distance of the stage hear the band.
    public static final double LISTEN = 48.0;

    private CasinoBand() {}

    /// Maps each instrument role to its slot in [CasinoSpots.BAND_SPOTS].
    static final int[] SPOT_OF_ROLE = { 4, 1, 2, 3, 0 };

    private static final int RING = 30; // ticks the last notes ring out after the score ends
    private static final int APPLAUSE = 70;
    private static final int BREAK = 50; // 2.5 s
    private static final int BREAK_SPREAD = 110; // random extra ticks added to a short break
    private static final int COUNT_IN_GAP = 10; // ticks before the count-in begins
    private static final int SET = 3; // short breaks between, a long one after every third
    private static final int SET_BREAK = 400;
    private static final int SET_BREAK_SPREAD = 300;

    private enum Phase { IDLE, PLAYING, APPLAUSE, BREAK }

    private static WeakReference<ServerLevel> levelRef = new WeakReference<>(null);
    private static Phase phase = Phase.IDLE;
    private static long phaseStart;
    private static long songStart;
    private static int songIndex = -1;
    private static int cursor;
    private static final ArrayDeque<Integer> QUEUE = new ArrayDeque<>();
    private static int inSet;
    private static int breakLength = BREAK;
    private static BandScore score;

    /// Live musicians, one per role, refreshed once a second.
    private static final BandMusicianEntity[] BAND = new BandMusicianEntity[5];

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().location().equals(MelmeLixMod.id("knowhere"))) return;
        tick(level);
    }

    private static Vec3 stage() {
        double[] c = CasinoSpots.STAGE_CENTER;
        return new Vec3(c[0], c[1] + 1.0, c[2]);
    }

    private static void tick(ServerLevel level) {
        // A new or reloaded level object resets all band state, so nothing keeps pointing into a
        // level that is gone.
        if (levelRef.get() != level) {
            levelRef = new WeakReference<>(level);
            phase = Phase.IDLE;
            score = null; songIndex = -1; QUEUE.clear();
            inSet = 0; java.util.Arrays.fill(BAND, null);
        }
        // With nobody in the dimension, musicians are neither upkept nor searched for.
        if (level.players().isEmpty()) {
            if (phase != Phase.IDLE) stop(level);
            return;
        }
        long now = level.getGameTime();
        // The offsets 7 and 3 keep upkeep and the band search on different ticks, since a tick
        // where now % 100 == 7 always has now % 20 == 7.
        if (now % 100 == 7) upkeep(level);
        if (now % 20 == 3) findBand(level);

        List<ServerPlayer> listeners = listeners(level);
        // When the last listener leaves, the song stops and the band waits idle until someone
        // comes back.
        if (listeners.isEmpty()) {
            if (phase != Phase.IDLE) stop(level);
            return;
        }

        switch (phase) {
            case IDLE -> start(level, now);
            case PLAYING -> play(level, listeners, now);
            case APPLAUSE -> {
                if (now - phaseStart >= APPLAUSE) {
                    phase = Phase.BREAK;
                    phaseStart = now;
                    takeBreak(level);
                }
            }
            case BREAK -> {
                if (now - phaseStart >= breakLength) start(level, now);
            }
        }
    }

    private static List<ServerPlayer> listeners(ServerLevel level) {
        Vec3 st = stage();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // The distance is compared squared to avoid a square root per player. Spectators never
            // count as listeners.
            if (p.distanceToSqr(st) < LISTEN * LISTEN) out.add(p);
        }
        return out;
    }

    private static void start(ServerLevel level, long now) {
        if (QUEUE.isEmpty()) shuffle(level);
        Integer next = QUEUE.pollFirst();
        songIndex = next == null ? 0 : next;
        score = BandScore.get(BandScore.SONGS[songIndex]);
        // The song is skipped with a short break instead of being retried every tick.
        if (score == null) { // missing resource: skip rather than stall
            phase = Phase.BREAK; phaseStart = now; breakLength = BREAK; return;
        }
        phase = Phase.PLAYING;
        // With tpb = 10 the song starts 10 + 40 = 50 ticks from now. The musicians get the same
        // start time, so they animate in sync with the sound.
        songStart = now + COUNT_IN_GAP + 4L * score.tpb; // gap plus a four-beat count-in
        cursor = 0;
        for (BandMusicianEntity m : BAND) {
            if (m != null && m.isAlive()) m.setSong(score.id, songStart);
        }
        // announce the song on the action bar to players inside the hall
        Component title = Component.translatable("message.melmelix.band.now_playing",
                Component.translatable("band.melmelix.song." + score.id));
        for (ServerPlayer p : level.players()) {
            if (CasinoSpots.inside(p.getX(), p.getY(), p.getZ()))
                p.displayClientMessage(title, true);
        }
    }

    private static void play(ServerLevel level, List<ServerPlayer> listeners, long now) {
        long t = now - songStart;
        if (t < 0) {
            // count-in: a hi-hat tick on each of the four beats before the song
            long before = -t;
            // With tpb = 5 the ticks fall at 20, 15, 10 and 5 ticks before the song. The last one,
            // at before == tpb, is louder and leads straight into beat one.
            if (before % score.tpb == 0 && before <= 4L * score.tpb) {
                send(level, listeners, source(0), NoteBlockInstrument.HAT.getSoundEvent(),
                        before == score.tpb ? 0.7f : 0.5f, pitch(20));
            }
            return;
        }
        int sent = 0;
        while (cursor < score.tick.length && score.tick[cursor] <= t) {
            // Notes more than 4 ticks late are dropped, and at most 48 are sent per tick, so a
            // stalled server catches up quietly instead of playing a burst. The cursor advances
            // past dropped notes either way.
            if (t - score.tick[cursor] <= 4 && sent < 48) {
                int part = score.part[cursor];
                Holder<SoundEvent> snd = instrument(score.inst[cursor]);
                if (snd != null) {
                    send(level, listeners, source(part), snd, score.vol[cursor], pitch(score.note[cursor]));
                    sent++;
                }
            }
            cursor++;
        }
        // The phase changes only after RING extra ticks, so the final notes are not cut off by the
        // applause.
        if (t >= score.length + RING) {
            phase = Phase.APPLAUSE;
            phaseStart = now;
            // applause comes from the audience, not the stage
            send(level, listeners, stage().add(0, 0, -6), BandRegistry.APPLAUSE, 0.9f, 1.0f);
            for (BandMusicianEntity m : BAND) {
                // Musicians leave the song and bow 20 ticks before the applause phase ends.
                if (m != null && m.isAlive()) { m.setSong("", 0); m.bow(now + APPLAUSE - 20); }
            }
        }
    }

    private static void shuffle(ServerLevel level) {
        int n = BandScore.SONGS.length;
        int[] order = new int[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // This is a Fisher-Yates shuffle, so every order is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = level.getRandom().nextInt(i + 1);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        // Moving the first song to the end prevents the last song of one shuffle from repeating as
        // the first of the next. With a single song a repeat cannot be avoided.
        if (n > 1 && order[0] == songIndex) { // never the same song twice across a wrap
            order[0] = order[n - 1]; order[n - 1] = songIndex;
        }
        for (int i : order) QUEUE.addLast(i);
    }

    private static void takeBreak(ServerLevel level) {
        inSet++;
        // A long break of 400 to 699 ticks follows every third song. The other breaks last 50 to
        // 159 ticks.
        if (inSet >= SET) {
            inSet = 0;
            breakLength = SET_BREAK + level.getRandom().nextInt(SET_BREAK_SPREAD);
            Component msg = Component.translatable("message.melmelix.band.set_break");
            for (ServerPlayer p : level.players()) {
                if (CasinoSpots.inside(p.getX(), p.getY(), p.getZ()))
                    p.displayClientMessage(msg, true);
            }
        } else {
            breakLength = BREAK + level.getRandom().nextInt(BREAK_SPREAD);
        }
    }

    /// Nobody is listening: requeue the song that was playing so it comes
    /// first when someone returns, and go quiet.
    private static void stop(ServerLevel level) {
        // Only a song that was cut off mid-play goes back to the front of the queue. One that had
        // already finished stays consumed.
        if (phase == Phase.PLAYING && songIndex >= 0) QUEUE.addFirst(songIndex);
        phase = Phase.IDLE; score = null;
        for (BandMusicianEntity m : BAND) {
            if (m != null && m.isAlive()) m.setSong("", 0);
        }
    }

    private static Holder<SoundEvent> instrument(String i) {
        return switch (i) {
            case "harp" -> NoteBlockInstrument.HARP.getSoundEvent();
            case "bass" -> NoteBlockInstrument.BASS.getSoundEvent();
            case "basedrum" -> NoteBlockInstrument.BASEDRUM.getSoundEvent();
            case "snare" -> NoteBlockInstrument.SNARE.getSoundEvent();
            case "hat" -> NoteBlockInstrument.HAT.getSoundEvent();
            case "flute" -> NoteBlockInstrument.FLUTE.getSoundEvent();
            case "bell" -> NoteBlockInstrument.BELL.getSoundEvent();
            case "guitar" -> NoteBlockInstrument.GUITAR.getSoundEvent();
            case "chime" -> NoteBlockInstrument.CHIME.getSoundEvent();
            case "xylophone" -> NoteBlockInstrument.XYLOPHONE.getSoundEvent();
            case "iron_xylophone" -> NoteBlockInstrument.IRON_XYLOPHONE.getSoundEvent();
            case "cow_bell" -> NoteBlockInstrument.COW_BELL.getSoundEvent();
            case "didgeridoo" -> NoteBlockInstrument.DIDGERIDOO.getSoundEvent();
            case "bit" -> NoteBlockInstrument.BIT.getSoundEvent();
            case "banjo" -> NoteBlockInstrument.BANJO.getSoundEvent();
            case "pling" -> NoteBlockInstrument.PLING.getSoundEvent();
            default -> null;
        };
    }

    /// Note-block pitch: note 12 plays at 1.0, one octave per 12 steps.
    static float pitch(int note) {
        // Note 0 plays at 0.5, note 12 at 1.0 and note 24 at 2.0, the note-block range.
        return (float) Math.pow(2.0, (note - 12) / 12.0);
    }

    private static Vec3 source(int role) {
        BandMusicianEntity m = BAND[role];
        // Without a live musician, the note still comes from that role's stage spot.
        if (m != null && m.isAlive()) return m.position().add(0, 1.1, 0);
        double[] s = CasinoSpots.BAND_SPOTS[SPOT_OF_ROLE[role]];
        return new Vec3(s[0], s[1] + 1.1, s[2]);
    }

    private static final net.minecraft.world.phys.Vec3 DOOR = new net.minecraft.world.phys.Vec3(-26, 127, 22.5);

    /// How loud a direct note is: inside the hall, full volume up to 12 blocks,
    /// then fading over 25 blocks down to a floor of 20%.
    static float falloff(double d, boolean inHall, net.minecraft.world.phys.Vec3 ear) {
        // Inside the hall, d = 24 gives 1 - 12/25 = 0.52. From about d = 32 onward the result
        // holds at the 0.2 floor.
        if (inHall) return d <= 12 ? 1f : (float) Math.max(0.2, 1 - (d - 12) / 25);
        // outside the hall: the casino's leak at the listener's ear, fading to
        // silence at 44 blocks
        float vol = (float) (KnowhereAcoustics.casinoLeak(ear.x, ear.y, ear.z)
                * Math.max(0.0, 1 - d / 44.0));
        return vol;
    }

    /// Sends the sound directly to each listener, positioned and attenuated
    /// per player.
    private static void send(ServerLevel level, List<ServerPlayer> listeners, Vec3 src,
                              Holder<SoundEvent> sound, float volume, float pitch) {
        for (ServerPlayer p : listeners) {
            net.minecraft.world.phys.Vec3 ear = p.getEyePosition();
            double d = ear.distanceTo(src);
            boolean inHall = CasinoSpots.inside(p.getX(), p.getY() + 0.5, p.getZ());
            float gain = volume * falloff(d, inHall, ear);
            // Listeners who would hear almost nothing get no packet at all.
            if (gain < 0.01f) continue;
            // Place the emitter at most 3 blocks from the ear, toward the source
            // inside the hall or toward the door outside it, so the sound pans
            // toward the music while its volume is decided here.
            Vec3 toward = inHall ? src : DOOR;
            double dt = ear.distanceTo(toward);
            double r = Math.min(dt, 3.0);
            // The sound is sent from a point at most 3 blocks from the ear, so pan follows the
            // music, while loudness is decided here rather than by the client's distance fade.
            Vec3 at = dt < 0.001 ? toward : ear.add(toward.subtract(ear).scale(r / dt));
            // pre-compensate for the attenuation curve so it lands where `gain`
            // says
            float out = (float) Math.min(1.0, gain / (1.0 - r / 16.0));
            p.connection.send(new ClientboundSoundPacket(sound, SoundSource.RECORDS,
                    at.x, at.y, at.z, out, pitch, level.getRandom().nextLong()));
        }
    }

    private static AABB stageBox() {
        // covers the whole area where the musicians stand
        return new AABB(-46, 122, 30, -24, 134, 48);
    }

    /// Finds the live musicians, the first one found per role, and hands each
    /// the current song state when it differs from what it has.
    private static void findBand(ServerLevel level) {
        // The array is rebuilt from scratch each time, so dead or removed musicians drop out
        // within a second.
        java.util.Arrays.fill(BAND, null);
        List<BandMusicianEntity> all = level.getEntities(BandRegistry.MUSICIAN.get(), stageBox(), CasinoBand::ours);
        for (BandMusicianEntity m : all) {
            if (BAND[m.role()] == null) {
                BAND[m.role()] = m;
                String want = phase == Phase.PLAYING && score != null ? score.id : "";
                // The song is handed over only when it differs, so musicians already in sync are
                // not restarted. An empty song ignores the start time.
                if (want.equals(m.song()) && (want.isEmpty() || m.songStart() == songStart)) continue;
                m.setSong(want, want.isEmpty() ? 0 : songStart);
            }
        }
    }

    private static boolean ours(BandMusicianEntity m) {
        // Mirage copies are never treated as band members.
        return m.isAlive() && !Mirage.isMirage(m);
    }

    /// Keeps one musician per role at its spot, for spots whose chunk is loaded
    /// and entity-ticking: discards extra musicians of a role, spawns a missing
    /// one, and puts one that drifted or turned back in place.
    private static void upkeep(ServerLevel level) {
        List<BandMusicianEntity> all = level.getEntities(BandRegistry.MUSICIAN.get(), stageBox(), CasinoBand::ours);
        for (int role = 0; role < 5; role++) {
            double[] s = CasinoSpots.BAND_SPOTS[SPOT_OF_ROLE[role]];
            net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(s[0], s[1], s[2]);
            // Roles at spots in unloaded or non-ticking chunks are skipped. A musician there
            // cannot be found yet, and spawning one would leave a duplicate once the chunk loads.
            if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(at))) continue;
            if (!level.isPositionEntityTicking(at)) continue;
            float yaw = (float) s[3];
            BandMusicianEntity keep = null;
            for (BandMusicianEntity m : all) {
                if (m.role() != role) continue;
                // Only the first musician found for a role is kept, and any others of that role
                // are removed.
                if (keep == null) keep = m; else m.discard();
            }
            if (keep == null) {
                keep = BandRegistry.MUSICIAN.get().create(level);
                if (keep != null) {
                    keep.setRole(role);
                    keep.moveTo(s[0], s[1], s[2], yaw, 0f);
                    keep.setYHeadRot(yaw);
                    keep.yBodyRot = yaw;
                    level.addFreshEntity(keep);
                    // The new musician is usable right away, before the next band search.
                    BAND[role] = keep;
                }
            } else if (keep.distanceToSqr(s[0], s[1], s[2]) > 0.25
                    || Math.abs(keep.getYRot() - yaw) > 1f) {
                // head and body rotation are set separately from the yaw
                keep.moveTo(s[0], s[1], s[2], yaw, 0f);
                keep.setYHeadRot(yaw);
                keep.yBodyRot = yaw;
                // Clearing momentum keeps the musician from sliding off the spot again.
                keep.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            }
        }
    }
}
