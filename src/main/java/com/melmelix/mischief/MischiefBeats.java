package com.melmelix.mischief;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.ChitauriInvasion;
import com.melmelix.mischief.chitauri.CityDamage;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Story beats that run around the player during the invasion.
 *
 * <p><b>The evacuation.</b> At the Grand Central corner agents hold the line while
 * civilians run for safety and Chitauri squads arrive on a timer. Part way through,
 * a building collapses and traps three civilians; players free them by sneaking
 * within reach long enough, then hold out until the clock runs down.</p>
 *
 * <p><b>The respite.</b> Near the tower a medic patches up the players while a line
 * of agents gathers, played as a short cinematic for everyone close by.</p>
 *
 * There is at most one evacuation running at a time; everything it spawns is tagged
 * and removed when it ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefBeats {
    static final String EVAC = "gom.evac";
    static final String RESPITE = "gom.respite";
    /** Civilians to free at the station for the trip to count as a success. */
    static final int TRAPPED = 3;
    private static final String TAG = "melmelix_gom_beats";
    private MischiefBeats() {}

    private static final Vector3f GOLD = new Vector3f(1f, 0.82f, 0.4f);

    /** The running evacuation, if any. */
    private static Evac evac;

    /** Whether the player has reached the evacuation in the story and not yet finished it. */
    static boolean evacPending(ServerPlayer p) {
        return ChapterProgress.has2(p, 34359738368L) && !ChapterProgress.has2(p, 68719476736L)
                && !ChapterProgress.hasMark(p, EVAC);
    }

    static String evacStep(ServerPlayer p) {
        return evac != null && evac.who.contains(p.getUUID()) ? "evac" : "evac_go";
    }

    /** Trapped civilians freed so far at the station. */
    static int freed() {
        return evac == null ? 0 : evac.freed;
    }

    /** Where the corner lives. */
    static Vec3 site() {
        return NycCity.landmark("grand_central");
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = MischiefInvasion.level(event.getServer());
        if (level == null) return;
        int now = event.getServer().getTickCount();
        if (evac != null) evac.tick(level);
        // Evac.tick above runs every tick. The per-player checks below only run on one tick in
        // five (ticks 2, 7, 12, ...), which keeps the player scan cheap.
        if (now % 5 != 2) return;
        int stage = MischiefInvasion.stage(level);
        Vec3 site = site();
        for (ServerPlayer p : level.players()) {
            if (!MischiefTrip.inSet(p) || p.isSpectator() || MischiefScenes.busy(p) || SceneCam.playing(p)) continue;
            int s = MischiefInvasion.personal(p);
            if (s == 3 && stage == 1 && evacPending(p) && site != null) {
                // Only a player within the tighter 26/10 range can start the evacuation. Once it
                // runs, anyone within 40/14 joins. Set.add returns false for a player already in,
                // so joined() runs once per player.
                if (evac == null && MischiefTrail.near(p, site, 26, 10)) evac = new Evac(level, site);
                // A player who arrives while another evacuation is already running joins that one,
                // because only one Evac ever exists.
                if (evac != null && MischiefTrail.near(p, site, 40, 14) && evac.who.add(p.getUUID())) evac.joined(p);
            } else if (s == 4 && stage == 2 && !ChapterProgress.hasMark(p, RESPITE)) {
                Vec3 front = NycCity.landmark("tower");
                if (front != null && MischiefTrail.near(p, front, 16, 6)) {
                    List<ServerPlayer> who = new ArrayList<>();
                    who.add(p);
                    for (ServerPlayer o : level.players())
                        if (o != p && o.distanceTo(p) < 24 && MischiefInvasion.personal(o) == 4
                                && !ChapterProgress.hasMark(o, RESPITE) && !MischiefScenes.busy(o)
                                && !SceneCam.playing(o)) who.add(o);
                    MischiefScenes.start(new Respite(level, who, front));
                }
            }
        }
    }

    /** Drops the running evacuation and its cast. */
    static void cancel(ServerLevel level) {
        if (evac != null) {
            evac.clear();
            evac = null;
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // The tagged cast is removed while the level still exists. onStopped only drops the
        // reference.
        if (evac != null) evac.clear();
        evac = null;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        evac = null;
    }

    // ---- the evacuation --------------------------------------------------------------------

    /**
     * The running corner. Civilians run through the square, the agents fire on nearby
     * Chitauri, and after the collapse the rescue is a player holding sneak within reach
     * of a trapped civilian for long enough.
     */
    static final class Evac {
        /** Minimum length of the evacuation, in ticks (60 seconds). */
        static final int HOLD = 1200;
        /** Tick at which the station collapses. */
        static final int COLLAPSE = 260;
        /** Squad cadence and the cap on squads sent. */
        static final int SQUAD_EVERY = 260, SQUADS_MAX = 7;
        static final int CIVILIANS_MAX = 14;
        /** Per-civilian dig time, sneaking within reach, in ticks. */
        static final int DIG = 40;

        final ServerLevel level;
        final Vec3 site;
        final Set<UUID> who = new LinkedHashSet<>();
        final List<CastEntity> agents = new ArrayList<>();
        final List<CastEntity> civilians = new ArrayList<>();
        final List<CastEntity> trapped = new ArrayList<>();
        final int[] dig = new int[TRAPPED];
        final boolean[] out = new boolean[TRAPPED];
        int t, freed, squads, away, saved, variant;
        boolean collapsed, done;

        Evac(ServerLevel level, Vec3 site) {
            this.level = level;
            this.site = site;
            MischiefTrip.ensure(level, site, 2);
            // The agents already at the corner, tagged so they are cleaned up with the rest.
            double[][] line = {{-10.5, 1.5, 90}, {-5.5, -3.5, 90}, {5.5, -3.5, -90}, {10.5, 1.5, -90}};
            for (int i = 0; i < line.length; i++) {
                Vec3 at = MischiefScenes.spot(level, NycCity.world(line[i][0], 64, line[i][1]), 2);
                CastEntity a = CastEntity.spawn(level, i % 2 == 0 ? CastRole.AGENT : com.melmelix.cast.CastRole.AGENT_F, i + 1,
                        at.x, at.y, at.z, (float) line[i][2]);
                a.setActor(true);
                a.setPoseKey("point");
                a.addTag(TAG);
                level.addFreshEntity(a);
                agents.add(a);
            }
        }

        /** One more player at the corner; early arrivals get the opening camera move. */
        void joined(ServerPlayer p) {
            // Only the first joiner, or anyone who arrives in the first 40 ticks, gets the opening
            // camera and short resistance. Later arrivals only get the radio line and sound.
            if (who.size() == 1 || t < 40) {
                Vec3 cam = NycCity.world(0.5, 68.5, 30.5);
                Vec3 face = NycCity.world(0.5, 71, -17);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        MischiefScenes.look(cam, face, 0),
                        MischiefScenes.look(cam.add(0, -0.8, -6), face.add(0, -1.5, 0), 90)), -1, true, true));
                p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 110, 4));
            }
            MischiefScenes.comms(p, "agent", "evac.1", 160);
            p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                    MischiefRegistry.REVEAL.get(), SoundSource.NEUTRAL, 0.8f, 1.1f);
        }

        /** Joined players who are online, in this level, on the trip and still owe the beat. */
        List<ServerPlayer> online() {
            List<ServerPlayer> out = new ArrayList<>();
            for (UUID id : who) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                // A player who logged out, changed level, left the trip or already finished the
                // beat drops out of this tick's list but stays in who. They count again once they
                // return.
                if (p != null && p.level() == level && MischiefTrip.inSet(p) && evacPending(p))
                    out.add(p);
            }
            return out;
        }

        void tick(ServerLevel lv) {
            if (done || lv != level) return;
            t++;
            List<ServerPlayer> on = online();
            // The invasion moved on: count the beat as done and pack up.
            if (MischiefInvasion.stage(level) != 1) {
                on.forEach(p -> ChapterProgress.setMark(p, EVAC));
                end();
                return;
            }
            boolean near = false;
            // 96 blocks, compared as squared distance to avoid a square root.
            for (ServerPlayer p : on) near |= p.distanceToSqr(site) < 96 * 96;
            if (!near) {
                // After more than 400 ticks (20 seconds) with nobody near, the evacuation ends
                // without marking anyone. The clock t still advances meanwhile, but nothing else
                // runs.
                if (++away > 400) end();
                return; // nothing runs while nobody is near
            }
            away = 0;
            civilians(on);
            if (t % 2 == 0) fire();
            // A Chitauri squad every SQUAD_EVERY ticks, up to the cap.
            if (t >= 120 && t % SQUAD_EVERY == 120 && squads < SQUADS_MAX) {
                squads++;
                double x = squads % 2 == 0 ? -72.5 : 72.5; // alternating sides
                Vec3 at = MischiefScenes.spot(level, NycCity.world(x, 64, 0.5), 3);
                try {
                    // Squad size is 2 plus up to 3 more, one per online player: 1 player gives 3,
                    // and 3 or more players give 5.
                    ChitauriInvasion.spawnSquad(level, at, 2 + Math.min(3, on.size()));
                } catch (RuntimeException e) {
                    LogUtils.getLogger().error("Infinity Bound: a Chitauri squad wouldn't come", e);
                }
            }
            // The collapse happens on the first tick from 260 on when somebody is near, since the
            // early return above stops this line from running while nobody is near.
            if (t >= COLLAPSE && !collapsed) collapse(on);
            if (collapsed) rescue(on);
            if (t % 20 == 0)
                for (ServerPlayer p : on) {
                    if (digging(p)) continue; // that player's bar is the dig; spare them the numbers
                    // Seconds left, floored at zero once the hold passes. For example, t=500 gives
                    // (1200-500)/20 = 35 seconds, shown as 0:35.
                    int left = Math.max(0, (HOLD - t) / 20);
                    p.displayClientMessage(Component.translatable(
                            "message.melmelix.mischief." + (collapsed && freed < TRAPPED ? "evac_dig" : "evac_hold"),
                            left / 60, "%02d".formatted(left % 60)).withStyle(ChatFormatting.GOLD), true);
                }
            // Ending needs all three things at once: the collapse, all TRAPPED freed, and at least
            // HOLD ticks. Freeing everyone early still waits out the clock.
            if (collapsed && freed >= TRAPPED && t >= HOLD) finale(on);
        }

        /** Spawns running civilians and sends them off, counting those who make it out. */
        private void civilians(List<ServerPlayer> on) {
            // A civilian every 22 ticks, stopping 100 ticks before the hold ends and while fewer
            // than CIVILIANS_MAX are alive. Saved civilians leave the list, so more can spawn.
            if (t % 22 == 0 && t < HOLD - 100 && civilians.size() < CIVILIANS_MAX) {
                // variant cycles through the four spawn lanes in order.
                double x = new double[] {-14.5, -7.5, 7.5, 14.5}[variant++ % 4];
                Vec3 at = MischiefScenes.spot(level, NycCity.world(x, 64, -14.5), 2);
                CastEntity c = CastEntity.spawn(level, CastRole.NYC_CIVILIAN,
                        level.random.nextInt(8), at.x, at.y, at.z, 0);
                c.setActor(true);
                c.addTag(TAG);
                // The civilian is tracked only if the level accepted it. A rejected spawn is not
                // retried.
                if (level.addFreshEntity(c)) {
                    civilians.add(c);
                    Vec3 go = NycCity.world(x < 0 ? -11.5 : 11.5, 64, 14.5);
                    c.walkTo(go.x, go.y, go.z, 1.25);
                }
            }
            Iterator<CastEntity> it = civilians.iterator();
            while (it.hasNext()) {
                CastEntity c = it.next();
                if (c.isRemoved()) {
                    it.remove();
                    continue;
                }
                // The z value here is shifted by a fixed offset before the check below, so the 40
                // threshold applies to the shifted value, not to raw world z.
                double lz = c.getZ() + 632768.0;
                // Out past the square, or walking too long: gone to safety, counted.
                if (!c.walking() || c.tickCount > 400) {
                    if (lz > 40 || c.tickCount > 400) {
                        c.discard();
                        it.remove();
                        saved++;
                    } else {
                        Vec3 go = NycCity.world(c.getX() - 600000.0 < 0 ? -11.5 : 11.5, 64, 52.5);
                        c.walkTo(go.x, go.y, go.z, 1.25);
                    }
                }
            }
        }

        /** The agents take turns shooting the nearest visible Chitauri. */
        private void fire() {
            for (int i = 0; i < agents.size(); i++) {
                CastEntity agent = agents.get(i);
                // Each agent fires on a different phase of an 11-step cycle (offset i*3), so with
                // t%2 gating this gives about one shot per agent every 22 ticks, staggered.
                if (agent.isRemoved() || (t / 2 + i * 3) % 11 != 0) continue;
                ChitauriEntity best = null;
                // 1024 is 32 squared, so only targets within 32 blocks that are also in line of
                // sight are picked. The box around the agent is wider than that.
                double bd = 1024;
                for (ChitauriEntity c : level.getEntitiesOfClass(ChitauriEntity.class,
                        agent.getBoundingBox().inflate(32, 12, 32), c -> c.isAlive())) {
                    double d = c.distanceToSqr(agent);
                    if (d < bd && agent.hasLineOfSight(c)) {
                        bd = d;
                        best = c;
                    }
                }
                if (best == null) continue;
                agent.face(best.getX(), best.getEyeY(), best.getZ());
                Vec3 from = agent.getEyePosition().subtract(0, 0.25, 0);
                Vec3 to = best.position().add(0, best.getBbHeight() * 0.6, 0);
                Vec3 d = to.subtract(from);
                double len = d.length();
                // A gold dust trail every 0.6 blocks along the shot.
                for (double k = 0; k < len; k += 0.6) {
                    Vec3 q = from.add(d.scale(k / len));
                    level.sendParticles(new DustParticleOptions(GOLD, 0.5f), q.x, q.y, q.z, 1, 0, 0, 0, 0);
                }
                level.sendParticles(ParticleTypes.CRIT, to.x, to.y, to.z, 5, 0.15, 0.15, 0.15, 0.1);
                level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                        SoundSource.HOSTILE, 1.2f, 1.7f + level.random.nextFloat() * 0.2f);
                best.hurt(level.damageSources().mobAttack(agent), 4);
            }
        }

        /** The building comes down and traps three civilians at its foot. */
        private void collapse(List<ServerPlayer> on) {
            collapsed = true;
            Vec3 hit = null;
            // Scans along z at height 78 for the first solid block of the facade. If none is
            // found, a fixed base is used and no blocks are carved.
            for (int z = 4; z < 44 && hit == null; z++) {
                BlockPos q = BlockPos.containing(NycCity.world(-30.5, 78, z));
                if (!level.getBlockState(q).isAir()) hit = Vec3.atCenterOf(q);
            }
            Vec3 base = hit == null ? NycCity.world(-30.5, 64, 9.5) : new Vec3(hit.x, 64, hit.z - 4);
            if (hit != null) { // carve the hole down the facade
                for (int k = 0; k < 3; k++) {
                    Vec3 c = hit.add(level.random.nextDouble() * 4 - 2, -k * 6, 0);
                    CityDamage.carve(level, c, 3.4 - k * 0.4, null, 160, 16, new Vec3(0, -0.1, -0.45));
                }
            }
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.FALLING_DUST,
                    Blocks.GRAY_CONCRETE_POWDER.defaultBlockState());
            Vec3 top = hit == null ? base.add(0, 18, 4) : hit;
            level.sendParticles(dust, top.x, top.y, top.z, 160, 3, 4, 1.5, 0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, base.x, base.y + 1, base.z, 40, 3, 1, 2, 0.02);
            level.playSound(null, top.x, top.y, top.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4, 0.5f);
            level.playSound(null, base.x, base.y, base.z,
                    SoundEvents.DEEPSLATE_FALL, SoundSource.BLOCKS, 3, 0.5f);
            for (ServerPlayer p : on) {
                if (p.distanceToSqr(base) < 60 * 60) ScreenFx.shake(p, 30, 0.8f);
                MischiefScenes.comms(p, "agent", "evac.collapse", 140);
            }
            // Three trapped, under the rubble — spawned once.
            for (int i = 0; i < TRAPPED; i++) {
                // The three trapped civilians sit 4 blocks apart (offsets -4, 0 and +4), with the
                // middle one set 2 blocks further back.
                Vec3 at = MischiefScenes.spot(level, base.add((i - 1) * 4.0, 0,
                        -1.5 - (i % 2) * 2.0), 3);
                CastEntity c = CastEntity.spawn(level, CastRole.NYC_CIVILIAN,
                        2 * i + 1, at.x, at.y, at.z, level.random.nextFloat() * 360);
                c.setActor(true);
                c.setPoseKey("hands_up");
                c.addTag(TAG);
                level.addFreshEntity(c);
                trapped.add(c);
            }
        }

        /** Whether the player is sneaking within reach of a civilian still under the rubble. */
        private boolean digging(ServerPlayer p) {
            for (int i = 0; i < trapped.size(); i++)
                if (!out[i] && p.isShiftKeyDown() && p.distanceToSqr(trapped.get(i)) < 2.6 * 2.6) return true;
            return false;
        }

        private void rescue(List<ServerPlayer> on) {
            for (int i = 0; i < trapped.size(); i++) {
                CastEntity c = trapped.get(i);
                if (out[i]) continue;
                if (t % 8 == 0)
                    level.sendParticles(ParticleTypes.END_ROD, c.getX(), c.getY() + 2.4, c.getZ(), 2, 0.05, 0.3, 0.05, 0.01);
                // One digger per body: the first sneaking player within reach.
                ServerPlayer digger = null;
                for (ServerPlayer p : on)
                    if (p.isShiftKeyDown() && p.distanceToSqr(c) < 2.6 * 2.6) {
                        digger = p;
                        break;
                    }
                if (digger == null) {
                    // Without a digger, progress drops 1 per tick, so a dig of 30/40 that is
                    // abandoned fully drains in 30 ticks.
                    dig[i] = Math.max(0, dig[i] - 1); // progress drains slowly while nobody digs
                    continue;
                }
                dig[i]++;
                if (t % 4 == 0) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.STONE_BRICKS.defaultBlockState()),
                            c.getX(), c.getY() + 0.3, c.getZ(), 6, 0.4, 0.1, 0.4, 0.05);
                    level.playSound(null, c.getX(), c.getY(), c.getZ(),
                            SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 0.7f, 0.8f);
                }
                // For example, dig 10 of DIG 40 shows 25%.
                int pct = Math.min(100, dig[i] * 100 / DIG);
                digger.displayClientMessage(Component.translatable("message.melmelix.mischief.evac_digging", pct)
                        .withStyle(ChatFormatting.YELLOW), true);
                if (dig[i] >= DIG) {
                    out[i] = true;
                    // freed runs 1 to 3, which picks the evac.thanks.N line.
                    freed++;
                    c.setPoseKey(""); // up and off, under their own power
                    Vec3 go = NycCity.world(c.getX() - 600000.0 < 0 ? -11.5 : 11.5, 64, 40.5);
                    c.walkTo(go.x, go.y, go.z, 1.3);
                    level.playSound(null, c.getX(), c.getY(), c.getZ(),
                            SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.4f);
                    for (ServerPlayer p : on)
                        MischiefScenes.comms(p, "civilian", "evac.thanks." + freed, 90);
                }
            }
        }

        /** All trapped civilians are out and the hold is over: mark, reward and wrap up. */
        private void finale(List<ServerPlayer> on) {
            // done is set at once so tick() stops, but the cast stays for 100 ticks to salute.
            // end() then runs only if this is still the current evacuation.
            done = true;
            for (CastEntity a : agents) a.setPoseKey("salute");
            for (ServerPlayer p : on) {
                ChapterProgress.setMark(p, EVAC);
                TitleCard.show(p, Component.translatable("title.melmelix.mischief.evac"),
                        Component.translatable("title.melmelix.mischief.evac.sub"), 100);
                p.playNotifySound(MischiefRegistry.RALLY.get(), SoundSource.MASTER, 1, 1);
                p.giveExperiencePoints(160);
                MischiefScenes.comms(p, "director", "evac.done", 160);
            }
            MischiefPrelude.later(level.getServer(), 100, () -> {
                // Checked because cancel() or a server stop may already have dropped or replaced
                // this evacuation.
                if (evac == this) end();
            });
        }

        void clear() {
            for (CastEntity e : agents) e.discard();
            for (CastEntity e : civilians) e.discard();
            for (CastEntity e : trapped) e.discard();
            agents.clear();
            civilians.clear();
            trapped.clear();
        }

        void end() {
            done = true;
            clear();
            // A second sweep by tag, within 80 by 30 blocks of the site, catches tagged cast that
            // the lists no longer hold.
            for (CastEntity old : level.getEntitiesOfClass(CastEntity.class,
                    new AABB(site, site).inflate(80, 30, 80),
                    e -> e.getTags().contains(TAG)))
                old.discard();
            // Guarded so that ending a stale evacuation cannot clear a newer one.
            if (evac == this) evac = null;
        }
    }

    // ---- the respite -----------------------------------------------------------------------

    /**
     * A short scene near the tower: a medic patches up the players, a line of agents
     * gathers in front, and the camera ends looking up at the tower platform.
     */
    static final class Respite extends MischiefScenes.Scene {
        static final int LEN = 320;
        final Vec3 front;
        CastEntity medic;
        final List<CastEntity> line = new ArrayList<>();

        Respite(ServerLevel level, List<ServerPlayer> players, Vec3 front) {
            super(level, players);
            this.front = front;
        }

        @Override
        int length() {
            return LEN;
        }

        @Override
        boolean at(int t, List<ServerPlayer> here) {
            // Beats fire on exact scene ticks. The medic set in begin() at tick 0 is used at ticks
            // 95 and 160.
            switch (t) {
                case 0 -> begin(here);
                case 10 -> MischiefScenes.comms(here, "agent", "resp.1", 90);
                case 95 -> {
                    MischiefScenes.comms(here, "medic", "resp.2", 80);
                    medic.setPoseKey("hold");
                    for (ServerPlayer p : here) patch(p);
                }
                case 160 -> {
                    medic.setPoseKey("");
                    MischiefScenes.comms(here, "director", "resp.3", 80);
                }
                case 225 -> MischiefScenes.comms(here, "loki", "resp.4", 90);
                case 290 -> {
                    for (ServerPlayer p : here) {
                        TitleCard.show(p, Component.translatable("title.melmelix.mischief.storm"),
                                Component.translatable("title.melmelix.mischief.storm.sub"), 100);
                        p.playNotifySound(MischiefRegistry.RALLY.get(), SoundSource.MASTER, 1, 1);
                    }
                    for (CastEntity c : line) c.setPoseKey("salute");
                }
                default -> {
                }
            }
            // Green glow over the tower platform for the second half of the scene.
            if (t >= 200 && t % 4 == 0) {
                Vec3 top = NycCity.landmark("tower_platform");
                if (top != null)
                    level.sendParticles(new DustParticleOptions(new Vector3f(0.3f, 1f, 0.45f), 2f),
                            top.x, top.y + 1, top.z, 6, 0.6, 0.8, 0.6, 0.02);
            }
            // Ends at LEN (320 ticks). The last title comes at 290.
            return t >= LEN;
        }

        private void begin(List<ServerPlayer> here) {
            // With no players present, nobody is cast and the medic stays null.
            if (here.isEmpty()) return;
            ServerPlayer leader = here.get(0);
            Vec3 fwd = front.subtract(leader.position()).multiply(1, 0, 1);
            // If the leader is almost on top of the front, the direction falls back to +z instead
            // of normalizing a zero vector.
            fwd = fwd.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fwd.normalize();
            // right is fwd turned 90 degrees in the horizontal plane.
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            // The medic at the leader's shoulder, four agents in a line before the front.
            Vec3 mAt = MischiefScenes.spot(level, leader.position().add(right.scale(1.3)).add(fwd.scale(0.6)), 2);
            medic = MischiefScenes.cast(this, CastRole.MEDIC, 0, mAt,
                    MischiefScenes.yaw(mAt, leader.position()), "");
            double[][] semi = {{-4, -3}, {-1.5, -4.2}, {1.5, -4.2}, {4, -3}};
            for (int i = 0; i < semi.length; i++) {
                Vec3 at = MischiefScenes.spot(level, front.add(semi[i][0], 0, semi[i][1]), 2);
                CastEntity a = MischiefScenes.cast(this, i % 2 == 0 ? CastRole.AGENT : com.melmelix.cast.CastRole.AGENT_F, i + 2, at,
                        MischiefScenes.yaw(at, leader.position()), i == 1 ? "crossed" : "");
                line.add(a);
            }
            // Camera: wide on the front, close on the medic, then up towards the tower top.
            Vec3 wide = front.add(-fwd.x * 16, 3.2, -fwd.z * 16).add(right.scale(4));
            Vec3 med = mAt.add(fwd.scale(-1.6)).add(right.scale(1.4)).add(0, 1.7, 0);
            Vec3 foot = front.add(-fwd.x * 9, 1.8, -fwd.z * 9);
            Vec3 top = NycCity.landmark("tower_platform");
            Vec3 high = top == null ? front.add(0, 180, 0) : top;
            SceneCam.play(here, new SceneCam.Path(List.of(
                    MischiefScenes.look(wide, front.add(0, 2, 0), 0),
                    MischiefScenes.look(wide.add(fwd.scale(3)), front.add(0, 2.4, 0), 90),
                    MischiefScenes.look(med, leader.getEyePosition(), 0),
                    MischiefScenes.look(med, leader.getEyePosition(), 0),
                    MischiefScenes.look(med.add(right.scale(0.4)), leader.getEyePosition(), 75),
                    MischiefScenes.look(foot, front.add(0, 8, 0), 0),
                    MischiefScenes.look(foot, front.add(0, 8, 0), 0),
                    MischiefScenes.look(foot.add(0, 0.5, 0), high, 110),
                    MischiefScenes.look(foot.add(0, 0.5, 0), high, 45)), -1, true, false));
        }

        private void patch(ServerPlayer p) {
            p.setHealth(p.getMaxHealth());
            p.getFoodData().eat(20, 1f);
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1));
            p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1));
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 0));
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 2400, 0));
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1, p.getZ(), 12, 0.4, 0.6, 0.4, 0);
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 0.8f, 1.4f);
        }

        @Override
        void finish(List<ServerPlayer> here) {
            for (ServerPlayer p : here) {
                // The apples and message come only when the mark is newly set, so a repeat does
                // not give them twice. The radio line always plays.
                if (ChapterProgress.setMark(p, RESPITE)) {
                    MischiefPrelude.give(p, new ItemStack(Items.GOLDEN_APPLE, 2));
                    p.sendSystemMessage(Component.translatable("message.melmelix.mischief.respite")
                            .withStyle(ChatFormatting.GOLD));
                }
                MischiefScenes.comms(p, "director", "beasts_done", 120);
            }
        }
    }
}
