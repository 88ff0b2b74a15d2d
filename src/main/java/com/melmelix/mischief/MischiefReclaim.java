/*
 * Plays the scene that follows the trip, for players who have not seen it yet. `after` sorts the
 * cast, lines the viewers up in front of the tower landmark and starts a `Reclaim` scene. Each
 * tick number is passed to `at`. At tick 0 it casts the agent holding the tesseract. A Bifrost
 * beam then brings Odin, who speaks, takes the tesseract and leaves by a second beam. The fields
 * `land`, `agent`, `odin` and `facing` are filled by early ticks and read by later ones, so the
 * cases depend on ticks arriving in order from 0. `finish` marks every viewer as having seen the
 * scene and fades them home.
 */
package com.melmelix.mischief;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.registry.ModEntities;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.asgard.AsgardianEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Reclaim scene: Odin arrives by Bifrost in front of the tower and takes the tesseract from the agent.
 */
public final class MischiefReclaim {

    /** Progress mark set once a player has seen the reclaim scene. */
    static final String SEEN = "gom.reclaim";

    private MischiefReclaim() {}

    /** Places the players still on the trip in front of the tower and starts the scene; those who saw it go home. */
    static void after(ServerLevel level, List<ServerPlayer> cast) {
        // Collects the viewers. A player who has disconnected or is no longer on the trip is
        // skipped: neither staged nor sent home here. A player who already has the `SEEN` mark
        // goes home at once.
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer p : cast) {
            if (p.hasDisconnected() || !MischiefTrip.here(p)) continue;
            if (ChapterProgress.hasMark(p, SEEN)) MischiefScenes.homeNow(p);
            else here.add(p);
        }
        // Everyone was skipped or sent home, so no scene starts.
        if (here.isEmpty()) return;

        Vec3 door = NycCity.landmark("tower");
        // Without the tower landmark there is nowhere to stage the scene. The remaining players go
        // straight home and do not get the `SEEN` mark, so they would be staged again on a later
        // call.
        if (door == null) { here.forEach(MischiefScenes::homeNow); return; }

        // Stage in front of the tower door; players stand beside it in rows of three.
        Vec3 stage = MischiefScenes.spot(level, door.add(0.0, 0.0, -9.0), 3);
        for (int i = 0; i < here.size(); i++) {
            ServerPlayer p = here.get(i);
            // The grid puts three players in a row 1.4 apart. For i = 4: column 4 % 3 = 1 and row
            // 4 / 3 = 1, giving the offset (-5.6, 0, 3.9) from the stage. That point is adjusted
            // again by `spot`, and the player is turned to face the stage.
            Vec3 at = MischiefScenes.spot(level, stage.add(-7.0 + (i % 3) * 1.4, 0.0, 2.5 + (i / 3) * 1.4), 3);
            MischiefTrip.put(p, level, at, MischiefScenes.yaw(at, stage));
        }
        MischiefScenes.start(new Reclaim(level, here, stage, door));
    }

    static final class Reclaim extends MischiefScenes.Scene {
        static final int LEN = 560;
        static final int STRIKE = 70;      // Bifrost beam strikes the stage
        static final int ODIN = 92;        // Odin appears in the beam
        static final int L1 = 120;         // Odin's first line
        static final int L2 = 215;         // Odin's second line
        static final int L3 = 300;         // Odin's third line
        static final int HAND = 370;       // the tesseract is handed to Odin
        static final int L4 = 410;         // Odin's last line
        static final int AWAY = 500;       // Odin leaves by Bifrost

        /**
         * `land` is set to the stage in `begin`, so the beams and Odin all come down on the stage
         * point.
         */
        final Vec3 stage, door;
        CastEntity agent;
        AsgardianEntity odin;
        Vec3 land;
        /**
         * `facing` stays NaN until Odin appears. The turning code takes the wanted yaw directly
         * while it is NaN.
         */
        float facing = Float.NaN;

        Reclaim(ServerLevel level, List<ServerPlayer> players, Vec3 stage, Vec3 door) {
            super(level, players);
            this.stage = stage; this.door = door;
        }

        @Override int length() { return LEN; }

        /**
         * Runs the one-off event for tick t, then the per-tick updates for Odin and the agent. It
         * reports the scene as done once t reaches `LEN` (560).
         */
        @Override boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                // Must come first: `begin` sets `land` and `agent`, which every later case
                // dereferences.
                case 0 -> begin(here);
                case 20 -> MischiefScenes.comms(here, "agent", "reclaim.agent", 70);
                case 40 -> {
                    // Thunder and a shake announce the beam.
                    sound(land, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0f, 0.6f);
                    for (ServerPlayer p : here) ScreenFx.shake(p, 30, 0.35f);
                }
                case STRIKE -> {
                    BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
                    beam.moveTo(land.x, land.y, land.z, 0, 0);
                    beam.setup(BifrostBeamEntity.skyOrigin(0f), true, null,
                            level.dimension(), land.x, land.y, land.z);
                    add(beam);
                    sound(land, SoundEvents.BEACON_ACTIVATE, 3.0f, 0.6f);
                    // The agent raises their hands as the beam lands.
                    agent.setPoseKey("hands_up");
                }
                case ODIN -> {
                    // Odin spawns at the landing point, already facing the agent. The same yaw
                    // seeds `facing`, so the turning code starts from a real angle.
                    odin = AsgardianEntity.create(level, AsgardianEntity.Kind.ODIN, land,
                            MischiefScenes.yaw(land, agent.position()), 0);
                    odin.markSummoned(false);
                    odin.setInvulnerable(true);
                    facing = MischiefScenes.yaw(land, agent.position());
                    odin.facePost(facing, true);
                    add(odin);

                    // Flash and shake mark Odin's arrival.
                    for (ServerPlayer p : here) {
                        ScreenFx.flash(p, 0xFFFFFF, 10);
                        ScreenFx.shake(p, 20, 0.7f);
                    }
                    sound(land, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.5f);
                    level.sendParticles(ParticleTypes.END_ROD, land.x, land.y + 1.0, land.z,
                            60, 1.5, 1.5, 1.5, 0.05);
                    agent.setPoseKey("hold_cube");
                }
                // The close camera is built here, 10 ticks after Odin spawns, from where the agent
                // and Odin stand at this moment. It would fail before `ODIN` because `odin` is
                // still null then.
                case 102 -> SceneCam.play(here, close(here));
                case L1 -> MischiefScenes.comms(here, "odin", "reclaim.1", 90);
                case L2 -> MischiefScenes.comms(here, "odin", "reclaim.2", 80);
                case L3 -> MischiefScenes.comms(here, "odin", "reclaim.3", 70);
                case HAND -> {
                    // The tesseract passes from the agent to Odin.
                    agent.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    agent.setPoseKey("");
                    odin.setItemInHand(InteractionHand.MAIN_HAND, MischiefScenes.tesseract());
                    sound(odin.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.2f);
                    level.sendParticles(ParticleTypes.END_ROD, odin.getX(), odin.getY() + 1.3, odin.getZ(),
                            12, 0.3, 0.3, 0.3, 0.02);
                }
                case L4 -> MischiefScenes.comms(here, "odin", "reclaim.4", 90);
                case 480 -> sound(land, SoundEvents.BEACON_POWER_SELECT, 2.0f, 0.6f);
                case AWAY -> {
                    BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
                    beam.moveTo(land.x, land.y, land.z, 0, 0);
                    beam.setup(BifrostBeamEntity.skyOrigin(0f), false, null,
                            level.dimension(), land.x, land.y, land.z);
                    // The return beam only strikes; Odin leaves with it.
                    beam.strikeOnly();
                    add(beam);
                    sound(land, SoundEvents.BEACON_DEACTIVATE, 3.0f, 0.6f);
                    for (ServerPlayer p : here) ScreenFx.flash(p, 0xFFFFFF, 8);
                    // Discarding Odin makes `isRemoved` true, which also stops the turning block
                    // below. That block is already bounded by t < `AWAY`.
                    odin.discard();
                    level.sendParticles(ParticleTypes.END_ROD, land.x, land.y + 1.0, land.z,
                            40, 0.6, 2.0, 0.6, 0.1);
                }
                case 524 -> MischiefScenes.comms(here, "director", "reclaim.director", 80);
                default -> { }
            }

            // Runs only on the ticks strictly between Odin's arrival and departure, while Odin
            // still exists.
            if (odin != null && !odin.isRemoved() && t > ODIN && t < AWAY) {
                // Odin turns toward the agent, after the handover toward the first player, at most 6 degrees a tick.
                ServerPlayer first = here.isEmpty() ? null : here.get(0);
                // With no viewers left, `first` is null and Odin keeps facing the agent even after
                // the handover.
                Vec3 at = (t >= HAND && first != null) ? first.position() : agent.position();
                float want = MischiefScenes.yaw(odin.position(), at);
                // Wrapping to -180..180 makes Odin turn the short way. For example, facing 170
                // with want -170 gives d = 20. That is clamped to 6, so `facing` becomes 176.
                float d = Mth.wrapDegrees(want - facing);
                if (Float.isNaN(facing)) facing = want;
                else if (Math.abs(d) > 0.5f) facing = Mth.wrapDegrees(facing + Mth.clamp(d, -6f, 6f));
                odin.facePost(facing, true);
                // Faint Bifrost particles around the feet
                if (t % 3 == 0) level.sendParticles(ParticleTypes.END_ROD,
                        land.x, land.y + 0.2, land.z, 1, 0.9, 0.1, 0.9, 0.01);
            }

            // The agent walks to the stage until the beam strikes.
            if (agent != null && t > 10 && t < STRIKE && t % 10 == 0) {
                // The walk order is reissued every 10 ticks, at ticks 20 through 60. The target is
                // 2.5 along x from the stage, not the stage itself where the beam lands.
                Vec3 to = stage.add(2.5, 0, 0);
                agent.walkTo(to.x, to.y, to.z, 0.45);
            }
            // Becomes true at tick 560 and stays true for any later tick.
            return t >= LEN;
        }

        private void begin(List<ServerPlayer> here) {
            // Must be set before any use of `land`, including `wide` below.
            land = stage;
            // The agent starts at the tower door.
            Vec3 start = MischiefScenes.spot(level, door.add(0.0, 0.0, -1.5), 2);
            agent = MischiefScenes.cast(this, CastRole.AGENT, 3, start,
                    MischiefScenes.yaw(start, stage), "hold_cube");
            // The agent carries the tesseract until the handover.
            agent.setItemInHand(InteractionHand.MAIN_HAND, MischiefScenes.tesseract());
            // The wide path is built here, after `land` is set, because two of its keyframes aim
            // at `land`.
            SceneCam.play(here, wide(here));
        }

        private SceneCam.Path wide(List<ServerPlayer> here) {
            // A fixed spot beside and behind the stage. The path looks at the door, rises to look
            // 14 above the landing point where the beam comes from, then settles on the landing
            // point at head height.
            Vec3 cam = stage.add(-9.0, 2.6, 6.0);
            return new SceneCam.Path(List.of(
                    MischiefScenes.look(cam, door.add(0, 1.5, 0), 0),
                    MischiefScenes.look(cam, door.add(0, 1.5, 0), 30),
                    MischiefScenes.look(cam.add(0, 1.0, 0), land.add(0, 14.0, 0), 20),
                    MischiefScenes.look(cam.add(0, 1.0, 0), land.add(0, 14.0, 0), 30),
                    MischiefScenes.look(cam, land.add(0, 1.6, 0), 12),
                    MischiefScenes.look(cam, land.add(0, 1.6, 0), LEN)),
                    -1, true, true);
        }

        private SceneCam.Path close(List<ServerPlayer> here) {
            Vec3 a = agent.position(), o = odin.position();
            // Takes the horizontal direction from the agent to Odin. If the two stand less than
            // 0.01 apart, normalizing would divide by almost zero, so +x is used instead.
            Vec3 f = o.subtract(a).multiply(1, 0, 1);
            f = f.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : f.normalize();
            // `f` turned 90 degrees in the horizontal plane, e.g. f = (1,0,0) gives right =
            // (0,0,1).
            Vec3 right = new Vec3(-f.z, 0, f.x);
            // An over-the-shoulder spot: 2.2 behind the agent (away from Odin), 1.2 to the right,
            // 2.1 up.
            Vec3 shoulder = a.subtract(f.scale(2.2)).add(right.scale(1.2)).add(0, 2.1, 0);
            Vec3 side = o.add(right.scale(4.5)).subtract(f.scale(1.0)).add(0, 1.9, 0);
            // A spot 3 from Odin on the agent's side and 1.5 to the left. The path's final
            // keyframes then tilt from Odin up to 6 above the landing point for the departure.
            Vec3 cube = o.add(f.scale(-3.0)).add(right.scale(-1.5)).add(0, 1.8, 0);
            return new SceneCam.Path(List.of(
                    MischiefScenes.look(shoulder, o.add(0, 1.8, 0), 0),
                    MischiefScenes.look(shoulder, o.add(0, 1.8, 0), L1 + 78),
                    MischiefScenes.look(side, o.add(0, 1.5, 0), 0),
                    MischiefScenes.look(side.add(f.scale(0.6)), o.add(0, 1.5, 0), 100),
                    MischiefScenes.look(cube, o.add(0, 1.6, 0), 0),
                    MischiefScenes.look(cube.add(0, 0.3, 0), o.add(0, 1.6, 0), 100),
                    MischiefScenes.look(cube.add(0, 0.3, 0), land.add(0, 6.0, 0), 30),
                    MischiefScenes.look(cube.add(0, 0.3, 0), land.add(0, 6.0, 0), LEN)),
                    -1, true, true);
        }

        /**
         * Every remaining viewer gets the `SEEN` mark, so a later `after` sends them home instead
         * of replaying the scene.
         */
        @Override void finish(List<ServerPlayer> here) {
            List<ServerPlayer> cast = new ArrayList<>();
            for (ServerPlayer p : here) {
                SceneCam.stop(p);
                ChapterProgress.setMark(p, SEEN);
                cast.add(p);
            }
            // No viewers remain, so there is no fade to run.
            if (cast.isEmpty()) return;
            cast.forEach(MischiefScenes::hold);
            // Players are held first, and `homeNow` runs only from the fade's callback, so they
            // are moved home while the screen is faded.
            Fade.fade(cast, 20, 30, 25, 0, () -> cast.forEach(MischiefScenes::homeNow));
        }
    }
}
