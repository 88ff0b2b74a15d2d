package com.melmelix.mischief;

import com.melmelix.cinema.SceneCam;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.story.ChapterProgress;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * COSMIC - the {@code gom.epilogue} cinematic. Holds the camera where the player stands, plays the cosmic sound and
 * steps through four captions; when it ends the {@code gom.epilogue} mark is set.
 */
public final class MischiefEpilogue {
    private MischiefEpilogue() {
    }

    static final String SEEN = "gom.epilogue";

    /** Play the epilogue on {@code p}, unless they are gone or already in a scene. */
    static void play(ServerPlayer p) {
        // Does nothing for a missing or disconnected player, or one already in a mischief or
        // camera scene, so a scene is never stacked.
        if (p == null || p.hasDisconnected() || MischiefScenes.busy(p) || SceneCam.playing(p)) return;
        MischiefScenes.start(new Cosmic(p.serverLevel(), List.of(p)));
    }

    /** The epilogue, end to end. */
    static final class Cosmic extends MischiefScenes.Scene {
        /**
         * The length in ticks; captions change at 0, 120, 240 and 370.
         */
        static final int LEN = 520;

        Cosmic(ServerLevel level, List<ServerPlayer> players) {
            super(level, players);
        }

        @Override
        int length() {
            return LEN;
        }

        @Override
        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> {
                    for (ServerPlayer p : here) {
                        Vec3 e = p.getEyePosition();
                        // Both keys hold the same eye position and rotation, so the camera stays
                        // still for the whole LEN.
                        SceneCam.play(List.of(p), new SceneCam.Path(
                                List.of(new SceneCam.Key(e, p.getYRot(), p.getXRot(), 0),
                                        new SceneCam.Key(e, p.getYRot(), p.getXRot(), LEN)),
                                -1, false, false));
                        MischiefScenes.feed(p, 4, "cosmic.1", false);
                        p.playNotifySound(MischiefRegistry.COSMIC.get(), SoundSource.MASTER, 1f, 1f);
                    }
                }
                case 120 -> here.forEach(p -> MischiefScenes.feed(p, 4, "cosmic.2", false));
                case 240 -> here.forEach(p -> MischiefScenes.feed(p, 4, "cosmic.3", false));
                case 370 -> here.forEach(p -> MischiefScenes.feed(p, 4, "cosmic.4", false));
                default -> {
                }
            }
            // The scene ends on the tick t reaches LEN.
            return t >= LEN;
        }

        @Override
        void finish(List<ServerPlayer> here) {
            for (ServerPlayer p : here) {
                // Mode 0 with an empty caption clears the feed plane before the camera is
                // released.
                MischiefScenes.feed(p, 0, "", false);
                SceneCam.stop(p);
                // The mark is set only in finish, so an epilogue that is cut short does not count
                // as seen.
                ChapterProgress.setMark(p, SEEN);
            }
        }
    }
}
