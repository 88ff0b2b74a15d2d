/*
 * Runs a server-side scripted encounter as a tick-driven sequence held in a single static Scene.
 * begin spawns the guardian and builds the Scene, and each post server tick calls Scene.tick. That
 * method advances t through the grab, a bezier throw and a crash that breaks equipment blocks,
 * then an approach with camera shots and dialogue lines, then the stripping of player items. From
 * T_FIGHT on, control passes to fight, which counts its own ticks and runs grapples until an end
 * condition sets exiting. The key, clamp, frame and clear helpers pick camera spots that stay
 * inside the arena and can see their targets.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.realm.construct.foundry.Foundry;
import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;
import com.melmelix.quantum.story.BeyondSite;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.Stranding;
import com.melmelix.quantum.story.trail.TrailRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The Ultron confrontation — crash, strip, fight with grapples, then exit. */
@EventBusSubscriber(modid = "melmelix")
public final class UltronAmbush {

    // ── timings (ticks) ──────────────────────────────────────────────
    static final int T_GRAB = 12;
    /**
     * The primary is lifted between T_GRAB and T_THROW, then carried along arc from T_THROW to
     * T_LAND, which is 24 ticks.
     */
    static final int T_THROW = 22;
    static final int T_LAND = 46;
    static final int T_WALK = 66;
    /**
     * Stripping itself happens 16 ticks later, at t == 776; this tick starts the wide shot and the
     * sound.
     */
    static final int T_STRIP = 760;
    /**
     * Reached once: fightT becomes 0 here, and from then on tick routes to fight before
     * incrementing t, so t stays at 940.
     */
    static final int T_FIGHT = 940;

    /**
     * Compared against fightT, which counts fight ticks only; at 20 ticks a second 520 gives the
     * 26 seconds.
     */
    static final int FIGHT_TICKS = 520;    // ~26s cap
    /**
     * Compared against u.briefHits(), the hit count the guardian keeps during the brief fight.
     */
    static final int FIGHT_HITS = 12;      // or this many hits
    static final double PROWL = 0.27;      // prowl walk speed

    private UltronAmbush() {}

    /** Lines as {tick, duration}. */
    static final int[][] LINES = {
            {132, 50}, {186, 62}, {252, 50}, {318, 112}, {434, 82},
            {520, 46}, {570, 88}, {662, 90}, {796, 62}, {862, 66}};

    /**
     * Staged moments as {tick, action}. A value of 21 means "prowl": before tick 306
     * he walks to the first stop, after it to the second. Everything else plays that
     * action on the spot.
     */
    static final int[][] GESTURES = {
            {186, 22},
            {236, 21},
            {252, 23},
            {300, 21},
            {334, 24},
            {424, 21},
            {436, 23},
            {514, 25},
            {562, 26},
            {656, 21}};

    // ── the scene ────────────────────────────────────────────────────

    private static final class Scene {
        /**
         * The level every lookup, sound and particle in the scene uses; players on other levels
         * are filtered out.
         */
        final ServerLevel level;
        /**
         * The trigger comes first, then lab players not already listed. Membership feeds the
         * cutscene shown-source and the damage cap.
         */
        final List<UUID> who = new ArrayList<>();
        final UUID primary;
        final ChronoGuardianEntity u;
        /**
         * The arena centre as {x, y, z}, passed to clamp and frame as the ring's centre.
         */
        final double[] c = BeyondSite.arenaCentre();
        final Vec3 centre;

        /**
         * from is the trigger's position at the start, land is the crash point and ctrl is the
         * bezier control point used by arc.
         */
        Vec3 from, land, ctrl;           // flight path (bezier)
        /**
         * stop1 lies 6.5 blocks from land toward the centre and stop2 lies 3.4 blocks from it, so
         * moving from stop1 to stop2 closes in on the landed player.
         */
        Vec3 stop1, stop2;
        /**
         * Incremented before any check, so the first scripted tick has t == 1.
         */
        int t;
        /**
         * Stays at -1 through the script; once it is 0 or more, tick hands every call to fight.
         */
        int fightT = -1;
        int grappleT = -1;
        /**
         * The first grab can come at fight tick 110; after each grapple this moves to fightT +
         * 150.
         */
        int nextGrapple = 110;
        /**
         * stripped tells Foundry.ambushAborted whether items were already taken. exiting makes
         * tick return true without doing anything further.
         */
        boolean stripped, exiting;

        Scene(ServerLevel level, ServerPlayer trigger, ChronoGuardianEntity u) {
            this.level = level;
            this.u = u;
            this.centre = new Vec3(c[0], c[1], c[2]);
            this.primary = trigger.getUUID();
            who.add(trigger.getUUID());
            for (ServerPlayer p : UltronExit.inLab(level))
                if (!who.contains(p.getUUID())) who.add(p.getUUID());

            // — the crash: flight from the trigger's spot to the middle of the equipment —
            from = trigger.position();
            // Horizontal direction from the trigger to the centre. It falls back to +Z when the
            // trigger stands within about 0.03 blocks of the centre, so normalize never sees a
            // zero vector.
            Vec3 toC = centre.subtract(from).multiply(1, 0, 1);
            toC = toC.lengthSqr() < 1.0e-3 ? new Vec3(0, 0, 1) : toC.normalize();
            int[] eq = FoundrySite.equipment();
            // eq holds the box as min x, y, z then max x, y, z, as the crash loop reads it. The +1
            // centres on whole blocks: x from 10 to 13 gives (10 + 13 + 1) / 2 = 12.0, the middle
            // of the span from 10 to 14.
            land = new Vec3((eq[0] + eq[3] + 1) / 2.0, eq[1], (eq[2] + eq[5] + 1) / 2.0);
            Vec3 mid = from.add(land).scale(0.5);
            // The control point sits 17 blocks out from the centre, in the direction of the
            // flight's midpoint, and 7.5 up, so the arc bows outward and upward; -X is the
            // fallback.
            Vec3 out = mid.subtract(centre).multiply(1, 0, 1);
            out = out.lengthSqr() < 1.0e-3 ? new Vec3(-1, 0, 0) : out.normalize();
            ctrl = centre.add(out.scale(17.0)).add(0, 7.5, 0);
            // Two stops on the way from the landing spot back toward the centre.
            Vec3 back = centre.subtract(land).multiply(1, 0, 1).normalize();
            stop1 = land.add(back.scale(6.5));
            stop2 = land.add(back.scale(3.4));

            // Spawn him just ahead of the trigger, facing back at them.
            Vec3 at = from.add(toC.scale(1.5));
            // This uses the yaw convention atan2(z, x) in degrees minus 90, applied to -toC. With
            // toC = (0, 0, 1), atan2(-1, -0) is -90°, giving -180, which faces -Z, back at the
            // trigger.
            float yaw = (float) (Mth.atan2(-toC.z, -toC.x) * Mth.RAD_TO_DEG) - 90f;
            u.moveTo(at.x, from.y, at.z, yaw, 0);
            u.setYHeadRot(yaw);
            u.yBodyRot = yaw;
            // Home, scripted mode and the stasis pose are all set before addFreshEntity, so he
            // enters the world already posed.
            u.home(centre);
            u.scripted(true);
            u.act(ChronoGuardianEntity.ACT_STASIS);
            level.addFreshEntity(u);

            // — the opening frame —
            trigger.connection.teleport(from.x, from.y, from.z, yaw, 0);
            Vec3 side = new Vec3(-toC.z, 0, toC.x);
            // Both opening cameras sit behind the trigger, on the side away from the centre, and
            // are offset sideways. clamp keeps them inside the ring and out of blocks.
            Vec3 a = clamp(level, from.subtract(toC.scale(3.0)).add(side.scale(0.9)).add(0, 1.3, 0), c);
            Vec3 b = clamp(level, from.subtract(toC.scale(2.2)).add(side.scale(0.5)).add(0, 1.5, 0), c);
            List<SceneCam.Key> keys = List.of(key(a, from.add(0, 1.5, 0), 0), key(b, from.add(0, 1.7, 0), 22));
            // -1 is passed where the throw shot passes the primary's entity id.
            SceneCam.play(players(), new SceneCam.Path(keys, -1, true, false));

            // end any running call and keep comms quiet during the scene
            for (ServerPlayer p : players()) {
                Comms.hangUp(p);
                // 2400 is longer than T_FIGHT plus FIGHT_TICKS (1460). abort undoes the quiet with
                // Comms.unquiet.
                Comms.quiet(p, 2400);
            }
            level.playSound(null, at.x, at.y + 1, at.z, FoundryRegistry.SCRAPE.get(), SoundSource.HOSTILE, 2f, 0.8f);
        }

        /** Walk him to {@code to} at the prowl speed. */
        void prowl(Vec3 to) {
            // He is set awake before walkTo, so any prowl, including those from stasis or a
            // gesture pose, starts from the awake action.
            u.act(ChronoGuardianEntity.ACT_AWAKE);
            u.walkTo(to, PROWL);
        }

        /**
         * Rebuilt on every call, in the order of who. A player who dies, disconnects or changes
         * level drops out, and once none remain tick aborts.
         */
        List<ServerPlayer> players() {
            List<ServerPlayer> out = new ArrayList<>();
            for (UUID id : who)
                if (level.getPlayerByUUID(id) instanceof ServerPlayer p && p.isAlive()
                        && !p.hasDisconnected() && p.level() == level) out.add(p);
            return out;
        }

        /**
         * Returns null when the trigger is gone; the lift, throw and crash teleports are then
         * skipped while the script goes on.
         */
        ServerPlayer primary() {
            ServerPlayer p = level.getPlayerByUUID(primary) instanceof ServerPlayer sp ? sp : null;
            return p != null && p.isAlive() && !p.hasDisconnected() ? p : null;
        }

        /** The flight arc — quadratic bezier from the lifted start through ctrl to land. */
        Vec3 arc(double k) {
            // Bernstein weights that always sum to 1. At k = 0.5 they are 0.25, 0.5 and 0.25, so
            // the midpoint is pulled halfway toward ctrl.
            double a = (1 - k) * (1 - k), b = 2 * (1 - k) * k, c = k * k;
            // The start is raised by 1.2, matching the lift during the grab, so the arc begins
            // where the grab left the player.
            return from.add(0, 1.2, 0)
                    .scale(a).add(ctrl.scale(b)).add(land.scale(c));
        }

        /** Plays a camera path for every player in the scene. */
        void shot(List<SceneCam.Key> keys) {
            SceneCam.play(players(), new SceneCam.Path(keys, -1, true, false));
        }

        /**
         * Returns false only after abort has run, which tells onServerTick to drop the scene.
         * Every other path returns true.
         */
        boolean tick() {
            List<ServerPlayer> ps = players();
            if (ps.isEmpty() || !u.isAlive()) {
                abort();
                return false;
            }
            // Once exiting, each tick only checks for lost players or a dead guardian; the scene
            // stays set until one of those aborts it.
            if (exiting) return true;
            if (fightT >= 0) { fight(ps); return true; }
            t++;
            ServerPlayer pr = primary();
            // everyone is held for the scripted part
            for (ServerPlayer p : ps) {
                // The 6-tick hold is renewed every tick, so players stay held only while the
                // script keeps running.
                Cutscenes.hold(p, 6);
                // The primary is teleported through the air, so fall distance is reset to keep the
                // landing from causing fall damage.
                p.resetFallDistance();
            }

            /* — the crash — */
            if (t == T_GRAB) {
                u.act(ChronoGuardianEntity.ACT_ENOUGH);
                level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.CLANG.get(),
                        SoundSource.HOSTILE, 3f, 0.7f);
                for (ServerPlayer p : ps) ScreenFx.shake(p, 12, 0.7f);
            }
            if (pr != null && t > T_GRAB && t < T_THROW) {
                // k runs from 0.1 at t = 13 to 0.9 at t = 21. At t = 17 it is 0.5, so the primary
                // is 0.6 up; the full 1.2 is reached by arc at T_THROW.
                double k = (t - T_GRAB) / (double) (T_THROW - T_GRAB);
                pr.teleportTo(from.x, from.y + 1.2 * k, from.z);
            }
            if (t == T_THROW) {
                level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.CHARGE.get(),
                        SoundSource.HOSTILE, 2.5f, 0.7f);
                if (pr != null) {
                    // Key positions here are built from out alone, with yaw and pitch 0, and the
                    // path carries the primary's entity id in place of -1.
                    Vec3 out = land.subtract(centre).multiply(1, 0, 1).normalize();
                    List<SceneCam.Key> keys = List.of(
                            new SceneCam.Key(out.scale(3.0).add(0, 2.6, 0), 0, 0, 0),
                            new SceneCam.Key(out.scale(4.2).add(0, 1.6, 0), 0, 0, 32));
                    SceneCam.play(ps, new SceneCam.Path(keys, pr.getId(), true, false));
                }
            }
            if (pr != null && t >= T_THROW && t <= T_LAND) {
                // k runs from 0 at T_THROW to 1 at T_LAND, so t = 34 places the primary at the
                // arc's midpoint. Motion is zeroed each tick so only the teleports move them.
                Vec3 at = arc((t - T_THROW) / (double) (T_LAND - T_THROW));
                pr.teleportTo(at.x, at.y, at.z);
                pr.setDeltaMovement(Vec3.ZERO);
                // Cloud particles are sent only on even ticks, halving the count along the trail.
                if (t % 2 == 0) level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.8, at.z,
                        2, 0.2, 0.2, 0.2, 0.01);
            }
            if (t == T_LAND) crash(ps, pr);

            /* — the approach — */
            if (t == T_WALK) {
                // He reappears off to the side of the centre and walks to the first stop.
                Vec3 startDir = land.subtract(centre).multiply(1, 0, 1).normalize();
                Vec3 perp = new Vec3(-startDir.z, 0, startDir.x);
                // He reappears 4 blocks from the centre toward land and 8.5 blocks to the side,
                // then walks to stop1 at 0.3105.
                Vec3 st = centre.add(startDir.scale(4.0)).add(perp.scale(8.5));
                u.teleportTo(st.x, centre.y, st.z);
                u.act(ChronoGuardianEntity.ACT_IGNITE);
                u.walkTo(stop1, 0.3105);

                // — his arrival, filmed from beside the landing spot —
                Vec3 side = new Vec3(-startDir.z, 0, startDir.x);
                // frame is asked to see the start, the midpoint of the walk and stop1 from a low
                // spot beside the wreck, so the whole walk stays in view.
                Vec3 cam = frame(level, c,
                        land.add(startDir.scale(0.3)).add(side.scale(-1.7)).add(0, 0.60, 0), land,
                        st.add(0, 1.9, 0), st.add(stop1).scale(0.5).add(0, 2.0, 0), stop1.add(0, 2.0, 0),
                        stop1.add(0, 2.35, 0));
                shot(List.of(
                        key(cam, st.add(0, 1.9, 0), 0),
                        key(cam, stop1.add(0, 2.0, 0), 70),
                        key(cam.add(0, 0.15, 0), stop1.add(0, 2.2, 0), 180)));
            }
            // Each of these checks is an exact tick match, so their order in the code does not
            // matter. He is halted at 96, the wake sound plays at 100 and the prowl to stop1
            // starts at 130.
            if (t == 100) level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.WAKE.get(),
                    SoundSource.HOSTILE, 2.5f, 0.9f);
            if (t == 96) u.getNavigation().stop();
            if (t == 130) prowl(stop1);

            // The staged moments: 21 prowls to the current stop, anything else plays on the spot.
            for (int[] g : GESTURES) {
                if (t != g[0]) continue;
                if (g[1] == 21) {
                    // Gestures at 236 and 300 walk him to stop1; those at 424 and 656 walk him to
                    // stop2. Any other action also stops navigation, so it plays in place.
                    prowl(t < 306 ? stop1 : stop2);
                } else { u.act(g[1]); u.getNavigation().stop(); }
            }
            // While walking he faces his travel; otherwise he turns to the landing spot.
            if (t > T_WALK) {
                Vec3 v = u.getDeltaMovement();
                // 0.0009 is a horizontal speed of 0.03 blocks per tick. Below that, or without a
                // path, he turns slowly toward land at 5°.
                if (u.getNavigation().isInProgress() && v.horizontalDistanceSqr() > 0.0009)
                    u.face(u.position().add(v.x, 0, v.z), 9f);
                else u.face(land, 5f);
            }
            // This walk is not listed in GESTURES; it is the switch point the gesture rule
            // compares against.
            if (t == 306) prowl(stop2);

            if (t == 318) {           // close on his face at the second stop
                Vec3 toP = land.subtract(stop2).multiply(1, 0, 1).normalize();
                Vec3 side = new Vec3(-toP.z, 0, toP.x);
                Vec3 face = stop2.add(0, 2.25, 0);
                Vec3 a = frame(level, c, stop2.add(toP.scale(2.4)).add(side.scale(1.1)).add(0, 2.0, 0), stop2, face);
                Vec3 b = frame(level, c, stop2.add(toP.scale(1.9)).add(side.scale(0.7)).add(0, 2.15, 0), stop2, face);
                // The 250 on the second key is handed to SceneCam unchanged, like every key's tick
                // argument.
                shot(List.of(key(a, face, 0), key(b, stop2.add(0, 2.3, 0), 250)));
            }
            // Line i at LINES[i][0] uses translation key suffix i and passes LINES[i][1] as the
            // display duration.
            for (int i = 0; i < LINES.length; i++) {
                if (t == LINES[i][0])
                    for (ServerPlayer p : ps)
                        Dialogue.line(p, UltronExit.ultron(),
                                Component.translatable("dialogue.melmelix.ultron.awake." + i), LINES[i][1]);
            }

            if (t == 568) {                       // from behind the landing spot toward his face
                Vec3 toU = stop2.subtract(land).multiply(1, 0, 1).normalize();
                Vec3 side = new Vec3(-toU.z, 0, toU.x);
                Vec3 a = frame(level, c, land.subtract(toU.scale(1.6)).add(side.scale(0.9)).add(0, 1.5, 0), land,
                        stop2.add(0, 2.2, 0), stop2.add(0, 1.0, 0), land.add(0, 1.2, 0));
                // The end key is raised 0.2 only if the raised spot still passes clear toward his
                // face; otherwise it keeps the framed spot.
                Vec3 a2 = clear(level, a.add(0, 0.2, 0), stop2.add(0, 2.3, 0)) ? a.add(0, 0.2, 0) : a;
                shot(List.of(key(a, stop2.add(0, 2.2, 0), 0), key(a2, stop2.add(0, 2.3, 0), 192)));
            }

            /* — the strip — */
            if (t == 760) {
                u.act(ChronoGuardianEntity.ACT_ENOUGH);
                level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 2.0f, 0.6f);
                Vec3 mid = stop2.add(land).scale(0.5);
                Vec3 toU = stop2.subtract(land).multiply(1, 0, 1).normalize();
                Vec3 side = new Vec3(-toU.z, 0, toU.x);
                Vec3 a = frame(level, c, mid.add(side.scale(4.6)).add(0, 1.5, 0), mid,
                        mid.add(0, 1.6, 0), land.add(0, 0.9, 0), stop2.add(0, 2.2, 0));
                Vec3 b = frame(level, c, mid.add(side.scale(3.8)).add(toU.scale(-0.8)).add(0, 1.7, 0), mid,
                        mid.add(0, 1.7, 0), land.add(0, 0.9, 0), stop2.add(0, 2.2, 0));
                shot(List.of(
                        key(a, mid.add(0, 1.6, 0), 0),               // wide, from the side
                        key(b, mid.add(0, 1.7, 0), 156),
                        key(land.add(0, 1.62, 0), stop2.add(0, 2.0, 0), 24)));   // from the landing spot at him
            }
            // victims is called before any items are taken, and the stolen list gets one geo
            // tracker per player.
            if (t == T_STRIP + 16) {
                stripped = true;
                UltronExit.victims(u, ps);
                for (ServerPlayer p : ps) {
                    // The returned list must accept add, since the tracker is appended to it.
                    List<ItemStack> taken = Stranding.strip(p);
                    // a geo tracker is flung out along with the stripped items
                    taken.add(new ItemStack(TrailRegistry.GEO_TRACKER.get()));
                    int i = 0;
                    for (ItemStack s : taken)
                        UltronExit.fling(level, u, p.position().add(0, 1.0 + 0.15 * (i % 3), 0), s, i++);
                    level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CHAIN_BREAK,
                            SoundSource.HOSTILE, 1.5f, 0.6f);
                    level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ANVIL_LAND,
                            SoundSource.HOSTILE, 0.6f, 1.8f);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1, p.getZ(),
                            24, 0.4, 0.5, 0.4, 0.2);
                    ScreenFx.shake(p, 14, 0.6f);
                    p.displayClientMessage(Component.translatable("message.melmelix.ultron.ripped")
                            .withStyle(ChatFormatting.RED), true);
                }
                Foundry.stolen(level, ps);
            }

            /* — the fight — */
            if (t >= T_FIGHT) {
                // Runs on exactly one tick: fightT is set to 0 below, so the next tick goes
                // straight to fight.
                for (ServerPlayer p : ps) {
                    SceneCam.stop(p);
                    Cutscenes.release(p);
                    // turn each player to face him
                    Vec3 d = u.position().subtract(p.position());
                    // Turns each player toward the guardian with the same yaw formula as key,
                    // keeping their position.
                    p.connection.teleport(p.getX(), p.getY(), p.getZ(),
                            (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f, 0);
                }
                u.scripted(false);
                // Scripted mode ends before beginBrief, so the guardian's own fight logic takes
                // over.
                u.beginBrief(centre);
                level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.ROAR.get(),
                        SoundSource.HOSTILE, 2.5f, 1.0f);
                fightT = 0;
            }
            return true;
        }

        /**
         * Walks the whole equipment box, both bounds inclusive, and breaks blocks without drops.
         */
        void crash(List<ServerPlayer> ps, ServerPlayer pr) {
            int[] eq = FoundrySite.equipment();
            Vec3 outC = land.subtract(centre).multiply(1, 0, 1).normalize();
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int x = eq[0]; x <= eq[3]; x++)
                for (int y = eq[1]; y <= eq[4]; y++)
                    for (int z = eq[2]; z <= eq[5]; z++) {
                        m.set(x, y, z);
                        double d = Math.hypot(x + 0.5 - land.x, z + 0.5 - land.z);
                        // always clear near the impact and a corridor outward from it;
                        // the rest of the equipment breaks at random
                        double along = (x + 0.5 - land.x) * outC.x + (z + 0.5 - land.z) * outC.z;
                        double across = Math.abs((x + 0.5 - land.x) * outC.z - (z + 0.5 - land.z) * outC.x);
                        boolean way = along < 1.2 && across < 4.5;
                        // Air is skipped. Other blocks within 2.6 of land or in the corridor
                        // always break; the rest break with chance 0.45.
                        if (!level.getBlockState(m).isAir()
                                && (d < 2.6 || way || level.random.nextFloat() < 0.45f)) level.destroyBlock(m, false);
                    }
            level.playSound(null, land.x, land.y, land.z, ChronoRegistry.SLAM.get(), SoundSource.HOSTILE, 3f, 0.9f);
            level.playSound(null, land.x, land.y, land.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2f, 0.7f);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, land.x, land.y + 0.5, land.z, 14, 1.4, 0.4, 1.4, 0.01);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, land.x, land.y + 0.8, land.z, 40, 1.4, 0.6, 1.4, 0.3);
            for (ServerPlayer p : ps) ScreenFx.shake(p, 28, 1.0f);
            if (pr != null) {
                Vec3 d = centre.subtract(land);
                // Places the primary exactly on land, facing the centre.
                pr.connection.teleport(land.x, land.y, land.z,
                        (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f, 0);
                // Takes up to 6 health but never goes below the smaller of current health and 6.
                // At 20 this gives max(6, 14) = 14; at 5 it gives max(5, -1) = 5.
                pr.setHealth(Math.max(Math.min(pr.getHealth(), 6f), pr.getHealth() - 6f));
            }
            // — the landing shot: from beside the wreck, then up toward the room —
            Vec3 out = outC;
            Vec3 side = new Vec3(-out.z, 0, out.x);
            // The shot rises toward a point 60% of the way from land to the centre, 2.5 up.
            Vec3 room = land.lerp(centre, 0.6).add(0, 2.5, 0);
            Vec3 cam = frame(level, c, land.add(out.scale(0.5)).add(side.scale(2.0)).add(0, 0.9, 0), land,
                    land.add(0, 0.6, 0), land.add(0, 1.2, 0), room, land.lerp(centre, 0.5).add(0, 1.5, 0));
            Vec3 cam2 = clear(level, cam.add(0, 0.2, 0), room) ? cam.add(0, 0.2, 0) : cam;
            shot(List.of(key(cam, land.add(0, 0.6, 0), 0), key(cam2, room, 20)));
        }

        void fight(List<ServerPlayer> ps) {
            // ACT_ENOUGH while unscripted means the guardian ended the fight itself. A grapple
            // sets ACT_ENOUGH only with scripted on, so it does not trigger this.
            if (u.action() == ChronoGuardianEntity.ACT_ENOUGH && !u.scripted()) { exiting = true; return; }
            fightT++;
            if (grappleT >= 0) { grapple(ps); return; }

            boolean spent = false;
            // spent is true if any scene player is at 6 health or less.
            for (ServerPlayer p : ps) spent |= p.getHealth() <= 6f;
            boolean enough = fightT >= FIGHT_TICKS || u.briefHits() >= FIGHT_HITS
                    || (spent && fightT > 100);              // low health only ends it after 100 ticks
            if (enough) {
                // victims is called before enoughNow, mirroring the strip; exiting then freezes
                // the scene.
                UltronExit.victims(u, ps);
                u.enoughNow();
                exiting = true;
                return;
            }
            // the grapple — only from action 3, on the nearest player within reach
            if (fightT >= nextGrapple && u.action() == ChronoGuardianEntity.ACT_IDLE) {
                ServerPlayer near = null;
                for (ServerPlayer p : ps)
                    if (p.distanceToSqr(u) < 5.5 * 5.5 && (near == null || p.distanceToSqr(u) < near.distanceToSqr(u)))
                        near = p;
                if (near != null) {
                    seized = near.getUUID();
                    grappleT = 0;
                    u.scripted(true);
                    u.act(ChronoGuardianEntity.ACT_ENOUGH);
                    level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.CLANG.get(),
                            SoundSource.HOSTILE, 2f, 1.2f);
                }
            }
        }

        UUID seized;

        /**
         * Ticks 1 to 16 pull the seized player in, tick 17 throws them, and tick 26 ends the
         * grapple. If the player is lost it ends at once.
         */
        void grapple(List<ServerPlayer> ps) {
            grappleT++;
            // The seized player must still be in the scene list; otherwise p is null.
            ServerPlayer p = level.getPlayerByUUID(seized) instanceof ServerPlayer sp && ps.contains(sp) ? sp : null;
            if (p != null && grappleT <= 16) {
                u.face(p.position(), 30f);
                // pulled toward a point below and ahead of his hand
                Vec3 hold = UltronExit.hand(u).add(Vec3.directionFromRotation(0, u.yBodyRot).scale(0.6))
                        .add(0, -1.3, 0);
                // Each tick closes 45% of the remaining gap, so after 16 ticks about 0.55^16,
                // under 0.0001 of it, is left.
                Vec3 at = p.position().lerp(hold, 0.45);
                p.teleportTo(at.x, at.y, at.z);
                p.setDeltaMovement(Vec3.ZERO);
                p.resetFallDistance();
                Cutscenes.hold(p, 3);
            }
            if (grappleT == 17 && p != null) {
                Cutscenes.release(p);
                // thrown along his facing
                Vec3 dir = Vec3.directionFromRotation(0, u.yBodyRot);
                // The requested damage is min(5, health - 3), floored at 0: 20 health gives 5, 6
                // gives 3, and 3 or less gives 0.
                p.hurt(level.damageSources().mobAttack(u), Math.max(0f, Math.min(5f, p.getHealth() - 3f)));
                p.setDeltaMovement(dir.x * 1.9, 0.75, dir.z * 1.9);
                // hurtMarked makes the server send the new velocity to the client, so the throw is
                // seen.
                p.hurtMarked = true;
                ScreenFx.shake(p, 16, 0.8f);
                level.playSound(null, u.getX(), u.getY() + 2, u.getZ(), ChronoRegistry.CHARGE.get(),
                        SoundSource.HOSTILE, 2f, 0.9f);
            }
            if (grappleT >= 26 || p == null) {
                grappleT = -1;
                // The cooldown is counted from when the grapple ends, not from when it began.
                nextGrapple = fightT + 150;          // ~7.5s before the next grab
                u.scripted(false);
                u.resumeBrief();
            }
        }

        /**
         * Releases cameras, holds and comms for every player still present, then removes the
         * guardian if it is alive.
         */
        void abort() {
            UltronExit.abort(u);
            for (ServerPlayer p : players()) { SceneCam.stop(p); Cutscenes.release(p); Comms.unquiet(p); }
            if (u.isAlive()) {
                u.stopFight();
                u.discard();
                // stripped lets the foundry know whether items were already taken before the
                // abort.
                Foundry.ambushAborted(level, stripped);
            }
        }
    }

    // ── entry ────────────────────────────────────────────────────────

    private static Scene scene;

    static {
        // Players in a running scene count as a shown source for cutscenes.
        Cutscenes.addShownSource(p -> scene != null && scene.who.contains(p.getUUID()));
    }

    /**
     * Only one scene can exist at a time; begin refuses while this is true.
     */
    public static boolean active() {
        return scene != null;
    }

    /**
     * Returns false without side effects if a scene runs, the trigger is missing or dead, or the
     * entity type cannot create a guardian.
     */
    public static boolean begin(ServerLevel level, ServerPlayer trigger) {
        if (scene != null || trigger == null || !trigger.isAlive()) return false;
        ChronoGuardianEntity u = ChronoRegistry.GUARDIAN.get().create(level);
        if (u == null) return false;
        scene = new Scene(level, trigger, u);
        return true;
    }

    // ── camera helpers ───────────────────────────────────────────────

    /** A cam key looking from {@code at} toward {@code look}. */
    static SceneCam.Key key(Vec3 at, Vec3 look, int ticks) {
        // Pitch is negative when looking up. With d = (0, -1, 1), yaw is atan2(1, 0) = 90° minus
        // 90 = 0, and pitch is -atan2(-1, 1) = 45° down.
        Vec3 d = look.subtract(at);
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        return new SceneCam.Key(at, yaw, pitch, ticks);
    }

    /** Keeps a point within the arena ring and height band, stepping up out of solid blocks. */
    static Vec3 clamp(ServerLevel level, Vec3 at, double[] c) {
        // The horizontal offset is kept between 8.2 and arenaRadius - 4. With a radius of 30, a
        // point 40 out is scaled by 26/40. A point within 0.001 of the centre is left where it is.
        double dx = at.x - c[0], dz = at.z - c[2];
        double d = Math.sqrt(dx * dx + dz * dz);
        double max = BeyondSite.arenaRadius() - 4;
        double min = 8.2;
        if (d > max) { dx *= max / d; dz *= max / d; }
        else if (d < min && d > 1.0e-3) { dx *= min / d; dz *= min / d; }
        // Height is kept between 0.45 and 14 above the centre before the step-up. Five 0.8 steps
        // can lift it up to 4.0 more.
        double y = Mth.clamp(at.y, c[1] + 0.45, c[1] + 14);
        Vec3 out = new Vec3(c[0] + dx, y, c[2] + dz);
        // not inside a block: step up until clear (bounded)
        for (int i = 0; i < 5 && !level.getBlockState(BlockPos.containing(out))
                .getCollisionShape(level, BlockPos.containing(out)).isEmpty(); i++)
            out = out.add(0, 0.8, 0);
        return out;
    }

    /**
     * Finds a camera spot near {@code want}: tries rotations around {@code pivot}, scales and
     * raises, cheapest first, until the spot is clear and sees all {@code looks}. Otherwise
     * pulls in toward {@code pivot}, and as a last resort returns a point 1.2 from it.
     */
    static Vec3 frame(ServerLevel level, double[] c, Vec3 want, Vec3 pivot, Vec3... looks) {
        // 11 angles, 4 scales and 3 heights make 132 candidates. Scale 0.8 costs 0.6, 20° costs
        // 1.0 and raising 0.9 costs 1.17, so a small pull-in is tried before a turn, and a turn
        // before a raise.
        Vec3 rel = want.subtract(pivot);
        List<double[]> tries = new java.util.ArrayList<>();
        for (int a : new int[] {0, 20, -20, 40, -40, 65, -65, 90, -90, 120, -120})
            for (double sc : new double[] {1.0, 0.8, 1.25, 0.6})
                for (double h : new double[] {0.0, 0.9, 1.8})
                    // cost: prefer the requested shot, changing it as little as possible
                    tries.add(new double[] {Math.abs(a) / 20.0 + h * 1.3 + Math.abs(sc - 1) * 3.0, a, sc, h});
        // List.sort is stable, so candidates with equal cost keep their loop order.
        tries.sort((x, y) -> Double.compare(x[0], y[0]));
        for (double[] tr : tries) {
            double r = Math.toRadians(tr[1]);
            double cs = Math.cos(r), sn = Math.sin(r);
            // Rotates the offset around the vertical axis through pivot, scales it horizontally
            // and adds the raise.
            Vec3 v = new Vec3((rel.x * cs - rel.z * sn) * tr[2], rel.y + tr[3], (rel.x * sn + rel.z * cs) * tr[2]);
            Vec3 at = clamp(level, pivot.add(v), c);
            if (clear(level, at, looks)) return at;
        }
        // nothing survived — same direction, 1.2 from the pivot, raised by rel.y
        Vec3 best = clamp(level, pivot.add(rel.normalize().scale(1.2)).add(0,
                Math.max(0, rel.y), 0), c);
        // Steps from the full offset down to 0.2 of it, needing only a clear view of the pivot
        // itself.
        for (double k = 1.0; k >= 0.2; k -= 0.1) {
            Vec3 at = clamp(level, pivot.add(rel.scale(k)), c);
            if (clear(level, at, pivot)) return at;
        }
        return best;
    }

    /** The spot and a small box around it are free of blocks, and every look target is in sight. */
    static boolean clear(ServerLevel level, Vec3 at, Vec3... looks) {
        // Seven probes: the spot, 0.3 either way along x and z, and 0.25 up and down.
        Vec3[] pts = new Vec3[] {Vec3.ZERO, new Vec3(0.3, 0, 0), new Vec3(-0.3, 0, 0),
                new Vec3(0, 0, 0.3), new Vec3(0, 0, -0.3), new Vec3(0, 0.25, 0),
                new Vec3(0, -0.25, 0) };
        for (Vec3 o : pts) {
            BlockPos b = BlockPos.containing(at.add(o));
            if (!level.getBlockState(b).getCollisionShape(level, b).isEmpty()) return false;
        }
        for (Vec3 l : looks) {
            // stop the ray 0.3 short of the target, so the target's own block doesn't count
            Vec3 d = at.subtract(l);
            // When the target is within 0.6 blocks, the ray runs all the way to it.
            Vec3 end = d.lengthSqr() > 0.6 * 0.6 ? l.add(d.normalize().scale(0.3)) : l;
            // Only block colliders count and fluids are ignored; any hit fails the spot.
            if (level.clip(new ClipContext(at, end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty())).getType()
                    != HitResult.Type.MISS) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The scene is cleared only when tick returns false, which happens after abort.
        if (scene != null && !scene.tick()) scene = null;
    }

    /** While a scene runs, damage that would bring a scene player near death is cut to leave them at 2 health. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        // A local copy is read once, so the checks below all use the same scene.
        Scene s = scene;
        if (s == null || !(event.getEntity() instanceof ServerPlayer p)) return;
        // Only damage that would leave a scene player with 1 health or less is changed.
        if (!s.who.contains(p.getUUID()) || event.getNewDamage() < p.getHealth() - 1f) return;
        // At 10 health, a hit of 9.5 is cut to 8, leaving 2. At 1.5 health, the damage becomes 0.
        event.setNewDamage(Math.max(0f, p.getHealth() - 2f));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops the scene without calling abort.
        scene = null;
    }
}
