/*
 * Runs the first four scripted scenes of chapter 4 (briefing, sighting, lab and accelerator
 * spectacle) and a small delayed-callback queue. Each static entry point checks that its place
 * exists (Helicarrier level, city landmark or accelerator position) and, if it does not, grants
 * the scene's outcome at once; otherwise it hands a MischiefScenes.Scene subclass to
 * MischiefScenes.start. A scene's at(t, here) fires cues keyed on exact tick values and returns
 * true once t reaches LEN, and finish(here) grants the marks and follow-ups. The static LATER list
 * is shared state: later() appends to it, onServerTick drains due entries, and onStopped empties
 * it.
 */
package com.melmelix.mischief;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Chapter 4's opening scenes: the briefing, the sighting, the lab and the spectacle at the
 * accelerator. Each one is a scripted scene run by {@link MischiefScenes}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefPrelude {

    /**
     * Static members only; no instances are made.
     */
    private MischiefPrelude() {}

    /**
     * Mark key passed to ChapterProgress.setMark by gear; a false result from setMark makes gear
     * hand out nothing, which keeps the kit to one per player.
     */
    static final String GEAR = "gom.gear";
    /**
     * Set on both briefing paths: at once outside the Helicarrier, and in Briefing.finish inside
     * it.
     */
    static final String BRIEFED = "gom.brief";

    // ---- Colour ---------------------------------------------------------------------------

    private static final Vector3f BLUE = new Vector3f(0.35F, 0.75F, 1.0F);
    /**
     * Dust colours as RGB components in 0..1, shared by the particle drawings of all scenes below.
     */
    private static final Vector3f PALE = new Vector3f(0.75F, 0.92F, 1.0F);
    private static final Vector3f RED = new Vector3f(1.0F, 0.32F, 0.25F);
    private static final Vector3f VIOLET = new Vector3f(0.62F, 0.42F, 1.0F);
    private static final Vector3f GOLD = new Vector3f(1.0F, 0.8F, 0.35F);

    // ---- A tiny cue sheet -------------------------------------------------------------------

    private record Later(int at, Runnable run) {}

    /**
     * Pending cues, each holding an absolute server tick rather than a delay, in the order they
     * were added; static, so one list serves every scene and every player.
     */
    private static final List<Later> LATER = new ArrayList<>();

    /** Run {@code what} once, at least one tick and otherwise {@code ticks} ticks from now. Cues survive only this server process. */
    static void later(MinecraftServer server, int ticks, Runnable what) {
        // Clamping to at least one tick means a zero or negative delay still waits for a later
        // tick, e.g. at tick count 1000 a delay of 0 gives 1001 and a delay of 150 gives 1150.
        LATER.add(new Later(server.getTickCount() + Math.max(1, ticks), what));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Cheap exit for the common case where nothing is queued.
        if (LATER.isEmpty()) return;
        int now = event.getServer().getTickCount();
        // Due cues are first moved out of the list and only run afterwards, so a cue that calls
        // later() adds to LATER after iteration has ended; the new cue waits until at least the
        // next tick.
        List<Runnable> due = new ArrayList<>();
        var it = LATER.iterator();
        while (it.hasNext()) {
            Later l = it.next();
            // Comparing with >= rather than == lets a cue whose tick has already passed still
            // fire, late rather than never.
            if (now >= l.at()) {
                due.add(l.run());
                it.remove();
            }
        }
        for (Runnable r : due) {
            // Each cue runs in its own try so one failing cue is logged and the rest of the batch
            // still runs; the failed cue was already removed and is not retried.
            try {
                r.run();
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Infinity Bound: a Chapter 4 cue failed", e);
            }
        }
    }

    /** Cues belong to the server run that scheduled them — a restart must not fire them into the next one. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Without this the static list would outlive the server and, with tick counts starting
        // over, its old cues could fire in the next world.
        LATER.clear();
    }

    // =========================================================================================
    // Beat 1 — the briefing and the field kit.
    // =========================================================================================

    /** Give the field kit once per player, with a message and a sound. */
    static void gear(ServerPlayer p) {
        // A false return from setMark (mark already present) stops here, so repeat calls give no
        // second kit, message or sound.
        if (!ChapterProgress.setMark(p, GEAR)) return;
        // The kit is two strong healing potions and three golden apples, each passed through give
        // so a full inventory drops the rest at the player's feet.
        give(p, PotionContents.createItemStack(Items.POTION, Potions.STRONG_HEALING));
        give(p, PotionContents.createItemStack(Items.POTION, Potions.STRONG_HEALING));
        give(p, new ItemStack(Items.GOLDEN_APPLE, 3));
        p.sendSystemMessage(Component.translatable("message.melmelix.mischief.gear").withStyle(ChatFormatting.GOLD));
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Adds the stack to the inventory, dropping whatever does not fit. */
    static void give(ServerPlayer p, ItemStack stack) {
        // Inventory.add shrinks the stack by what it stores, so what is left after a failed add is
        // only the part that did not fit; an empty remainder is not dropped.
        if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
    }

    /**
     * Plays the briefing at the Helicarrier's table; outside the Helicarrier the kit and the
     * briefing mark are given at once and {@code after} runs straight away.
     *
     * @param director the director, turned toward the hologram if still present
     * @param after run once the briefing ends
     */
    static void briefing(ServerPlayer p, CastEntity director, Runnable after) {
        // Off the Helicarrier level the outcome is applied synchronously: kit, BRIEFED mark, then
        // after, all before this method returns.
        if (!Helicarrier.isLevel(p.level())) {
            // No briefing room here: hand out the kit and move on.
            gear(p);
            ChapterProgress.setMark(p, BRIEFED);
            after.run();
            return;
        }
        // Only the calling player is placed in the scene's player list.
        MischiefScenes.start(new Briefing(p.serverLevel(), List.of(p), director, after));
    }

    /**
     * A 450-tick briefing: cast members are placed at tick 0, dialogue and poses follow at fixed
     * ticks, and a particle hologram over the table is redrawn every third tick. The kit can be
     * given twice, at tick 385 and in finish, and the GEAR mark turns the second call into a
     * no-op.
     */
    static final class Briefing extends MischiefScenes.Scene {

        /**
         * 450 ticks, 22.5 seconds at the standard 20 ticks per second; the camera keys built in
         * begin add up to exactly this length.
         */
        static final int LEN = 450;
        /** The briefing table's position in the Helicarrier. */
        static final Vec3 TABLE = new Vec3(120.5, 150.0, 0.5);

        final Runnable after;
        final CastEntity director;
        /**
         * Hologram anchor 1.25 above the table, i.e. (120.5, 151.25, 0.5).
         */
        final Vec3 holo = TABLE.add(0.0, 1.25, 0.0);
        /**
         * Filled by cues, not the constructor: sci, agent and agentF at tick 0, quarter at tick
         * 300; later cues (175, 215, 345, 385) dereference them and rely on those earlier cues
         * having run.
         */
        CastEntity sci, agent, agentF, quarter;

        Briefing(ServerLevel level, List<ServerPlayer> players, CastEntity director, Runnable after) {
            super(level, players);
            this.director = director;
            this.after = after;
        }

        @Override
        int length() {
            return LEN;
        }

        @Override
        boolean at(int t, List<ServerPlayer> here) {
            // Cues match exact tick values, so each fires only if at is called with that precise
            // t.
            switch (t) {
                case 0 -> begin(here);
                case 12 -> MischiefScenes.comms(here, "director", "brief.1", 140);
                case 95 -> MischiefScenes.comms(here, "analyst", "brief.2", 130);
                case 175 -> {
                    sci.setPoseKey("point");
                    MischiefScenes.comms(here, "scientist", "brief.3", 140);
                }
                case 215 -> sci.setPoseKey("");
                case 255 -> MischiefScenes.comms(here, "director", "brief.4", 150);
                case 300 -> {
                    // An agent walks up to the table carrying the case with the gear.
                    Vec3 at = MischiefScenes.spot(level, TABLE.add(-1.6, 0.0, 3.4), 2);
                    quarter = MischiefScenes.cast(this, CastRole.AGENT, 4, at.add(-4.0, 0.0, 1.0),
                            MischiefScenes.yaw(at, TABLE), "hold");
                    quarter.setItemInHand(InteractionHand.MAIN_HAND, MischiefScenes.caseItem());
                    quarter.walkTo(at.x, at.y, at.z, 0.6);
                }
                case 345 -> {
                    // With no viewer left the agent turns to yaw 0 instead of toward the first
                    // player.
                    MischiefScenes.turn(quarter, here.isEmpty() ? 0.0F
                            : MischiefScenes.yaw(quarter.position(), here.get(0).position()));
                    MischiefScenes.comms(here, "agent", "brief.5", 120);
                }
                case 385 -> {
                    // The case is set down, the agent salutes and the kit is handed out.
                    quarter.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    quarter.setPoseKey("salute");
                    // Gives the kit mid-scene; finish calls gear again for everyone, which the
                    // GEAR mark makes harmless.
                    for (ServerPlayer p : here) gear(p);
                }
                case 405 -> MischiefScenes.comms(here, "director", "brief.6", 90);
                default -> {}
            }
            // The hologram runs on every third tick, from tick 0 through the final tick.
            if (t % 3 == 0) hologram(t);
            return t >= LEN;
        }

        /**
         * Places three cast members around the table, each turned toward its centre, then starts
         * the camera path and the hologram sound.
         */
        private void begin(List<ServerPlayer> here) {
            // The scientist and two agents take their places around the table.
            sci = MischiefScenes.cast(this, CastRole.HUB_SCIENTIST, 0,
                    MischiefScenes.spot(level, TABLE.add(0.0, 0.0, -2.4), 1),
                    MischiefScenes.yaw(TABLE.add(0.0, 0.0, -2.4), TABLE), "");
            agent = MischiefScenes.cast(this, CastRole.AGENT, 2,
                    MischiefScenes.spot(level, TABLE.add(2.2, 0.0, -1.6), 1),
                    MischiefScenes.yaw(TABLE.add(2.2, 0.0, -1.6), TABLE), "crossed");
            agentF = MischiefScenes.cast(this, CastRole.AGENT_F, 1,
                    MischiefScenes.spot(level, TABLE.add(2.2, 0.0, 2.4), 1),
                    MischiefScenes.yaw(TABLE.add(2.2, 0.0, 2.4), TABLE), "");
            // The director may be absent or already removed; only a live one is turned toward the
            // hologram.
            if (director != null && !director.isRemoved()) director.face(holo.x, holo.y, holo.z);
            // The orbit around the table, the push-in to the hologram, the slow pull to the whole team.
            List<SceneCam.Key> k = new ArrayList<>();
            // Six orbit keys on a 4.6-block radius at 205° to 355° in 30° steps, sinking from 2.3
            // to 1.9 above the table; for i = 0, cos 205° ≈ -0.906 and sin 205° ≈ -0.423, giving
            // an offset of about (-4.17, 2.3, -1.94).
            double r = 4.6;
            for (int i = 0; i <= 5; i++) {
                double a = Math.toRadians(205 + i * 30);
                Vec3 c = TABLE.add(Math.cos(a) * r, 2.3 - i * 0.08, Math.sin(a) * r);
                // Only the first key gets 0 as its third argument; the other five get 52, and 5 ×
                // 52 + 40 + 40 + 0 + 0 + 110 = 450, the scene length.
                k.add(MischiefScenes.look(c, holo.add(0.0, 0.35, 0.0), i == 0 ? 0 : 52));
            }
            Vec3 close = holo.add(-1.4, 0.9, -1.2);
            k.add(MischiefScenes.look(close, holo.add(0.0, 0.6, 0.0), 40));
            k.add(MischiefScenes.look(close.add(0.2, 0.1, 0.3), holo.add(0.0, 0.7, 0.0), 40));
            Vec3 wide = TABLE.add(-2.8, 2.6, 4.6);
            k.add(MischiefScenes.look(wide, TABLE.add(-1.0, 1.4, 1.6), 0));
            k.add(MischiefScenes.look(wide, TABLE.add(-1.0, 1.4, 1.6), 0));
            k.add(MischiefScenes.look(wide.add(0.3, 0.0, -0.3), TABLE.add(-1.2, 1.4, 2.0), 110));
            SceneCam.play(here, new SceneCam.Path(k, -1, true, false));
            sound(holo, SoundEvents.BEACON_ACTIVATE, 0.7F, 1.6F);
        }

        /**
         * Draws a flat map: two lines along x at z ±0.55 and two along z at x ±0.55, each sampled
         * every 0.3 from -1.2 to 1.2, plus a short bar, a post, and a column whose points above
         * 0.85 are gold.
         */
        private void hologram(int t) {
            double y0 = holo.y;
            for (int i = -1; i <= 1; i += 2)
                for (double s = -1.2; s <= 1.2; s += 0.3) {
                    dot(holo.x + s, y0, holo.z + i * 0.55, PALE, 0.35F);
                    dot(holo.x + i * 0.55, y0, holo.z + s, PALE, 0.35F);
                }
            for (double x = -0.45; x <= -0.05; x += 0.2) dot(holo.x + x, y0 + 0.12, holo.z - 0.85, PALE, 0.45F);
            for (double h = 0.0; h <= 0.7; h += 0.14) dot(holo.x + 0.95, y0 + h, holo.z - 0.2, PALE, 0.45F);
            for (double h = 0.0; h <= 1.0; h += 0.1)
                dot(holo.x + 0.15, y0 + h, holo.z + 0.3, h > 0.85 ? GOLD : BLUE, 0.55F);
            // A red marker runs a looping path over the map every 120 ticks.
            double u = (t % 120) / 120.0;
            // The marker path has two legs: from (-0.25, -0.85) at u = 0 to (-1.05, -0.15) at u =
            // 0.5, both branches agreeing there, then on toward (0.15, 0.3), the column's own x
            // and z, as u nears 1, after which it jumps back to the start.
            double tx = u < 0.5 ? -0.25 - u * 1.6 : -1.05 + (u - 0.5) * 2.4;
            double tz = u < 0.5 ? -0.85 + u * 1.4 : -0.15 + (u - 0.5) * 0.9;
            dot(holo.x + tx, y0 + 0.08, holo.z + tz, RED, 0.8F);
            // After tick 190 a violet ring spins above the gold-topped column.
            if (t > 190) {
                // The ring turns 0.12 radians per tick; its eight dots sit 45° apart on a 0.38
                // radius, centred on the column at x + 0.15, z + 0.3, 1.45 above the anchor.
                double a0 = t * 0.12;
                for (int i = 0; i < 8; i++) {
                    double a = a0 + i * Math.PI / 4.0;
                    dot(holo.x + 0.15 + Math.cos(a) * 0.38, y0 + 1.45, holo.z + 0.3 + Math.sin(a) * 0.38, VIOLET, 0.6F);
                }
                // Since hologram runs only on multiples of 3, this fills the gap between column
                // top and ring only on multiples of 12.
                if (t % 12 == 0) {
                    for (double h = 1.0; h < 1.45; h += 0.09) dot(holo.x + 0.15, y0 + h, holo.z + 0.3, BLUE, 0.4F);
                }
            }
        }

        private void dot(double x, double y, double z, Vector3f c, float size) {
            // A count of 1 with zero spread and speed puts a single particle exactly at the given
            // point.
            level.sendParticles(new DustParticleOptions(c, size), x, y, z, 1, 0D, 0D, 0D, 0D);
        }

        @Override
        void finish(List<ServerPlayer> here) {
            for (ServerPlayer p : here) {
                ChapterProgress.setMark(p, BRIEFED);
                gear(p);
            }
            if (!here.isEmpty()) after.run();
        }
    }

    // =========================================================================================
    // Beat 2 — the sighting at the Grand Central concourse.
    // =========================================================================================

    static void sighting(ServerLevel level, List<ServerPlayer> players) {
        // The scene is built around the concourse landmark; a null result counts as the place not
        // existing.
        Vec3 c = NycCity.landmark("grand_central_concourse");
        if (c == null || players.isEmpty()) {
            // No concourse landmark or no players: set the clue mark without the scene.
            players.forEach(p -> ChapterProgress.setMark(p, "gom.clue1"));
            return;
        }
        MischiefScenes.start(new Sighting(level, players, c));
    }

    /**
     * A 170-tick scene at the concourse: a scientist carrying the case is shown, walks off, an
     * illusion appears between player and concourse, and both vanish at tick 130. Spots are worked
     * out once in the constructor from the first player's position.
     */
    static final class Sighting extends MischiefScenes.Scene {

        static final int LEN = 170;

        final Vec3 c;
        final Vec3 eye, sciAt, illAt;
        CastEntity sci;
        TricksterEntity ill;

        Sighting(ServerLevel level, List<ServerPlayer> players, Vec3 c) {
            super(level, players);
            this.c = c;
            // Everything is framed for the first player only; sighting checks for an empty list
            // before getting here.
            ServerPlayer p = players.get(0);
            eye = p.getEyePosition();
            Vec3 dir = c.subtract(p.position()).multiply(1, 0, 1);
            // dir is the horizontal direction from player to concourse; within one block of it
            // (length squared below 1) it falls back to (0, 0, -1).
            dir = dir.lengthSqr() < 1.0 ? new Vec3(0, 0, -1) : dir.normalize();
            // Nine blocks past the concourse and three to the side, using dir turned 90° as
            // (-dir.z, 0, dir.x); for dir = (0, 0, -1) this is about the concourse plus (3, 0,
            // -9).
            sciAt = MischiefScenes.spot(level, c.add(dir.scale(9.0)).add(-dir.z * 3.0, 0, dir.x * 3.0), 3);
            // Between player and concourse at half their distance but never more than 7 blocks
            // out, e.g. 20 blocks away gives 7 and 10 blocks gives 5.
            illAt = MischiefScenes.spot(level, p.position().add(dir.scale(Math.min(7.0, p.position().distanceTo(c) * 0.5))), 2);
        }

        @Override
        int length() {
            return LEN;
        }

        @Override
        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> {
                    sci = MischiefScenes.cast(this, CastRole.HUB_SCIENTIST, 1, sciAt, MischiefScenes.yaw(sciAt, eye), "hold");
                    sci.setItemInHand(InteractionHand.MAIN_HAND, MischiefScenes.caseItem());
                    // Dolly from the player's eye to about six blocks from the scientist's head.
                    Vec3 head = sciAt.add(0, 1.6, 0);
                    // The camera moves along the eye-to-head line and stops six blocks short of
                    // the head; Math.max keeps it at the eye when the head is already within six
                    // blocks.
                    Vec3 in = eye.add(head.subtract(eye).normalize().scale(Math.max(0.0, eye.distanceTo(head) - 6.0)));
                    // A side angle on the spot where the illusion will appear.
                    Vec3 side = illAt.add(head.subtract(illAt).normalize().scale(-3.2)).add(1.6, 1.2, 0);
                    // The third arguments sum to 45 + 15 + 70 + 40 = 170, matching LEN.
                    SceneCam.play(here, new SceneCam.Path(List.of(
                            MischiefScenes.look(eye, head, 0),
                            MischiefScenes.look(in, head, 45),
                            MischiefScenes.look(in, head, 15),
                            MischiefScenes.look(side, illAt.add(0, 1.5, 0), 0),
                            MischiefScenes.look(side, illAt.add(0, 1.5, 0), 0),
                            MischiefScenes.look(side.add(0, 0.2, 0), illAt.add(0, 1.6, 0), 70),
                            MischiefScenes.look(eye, sciAt.add(0, 1.4, 0), 0),
                            MischiefScenes.look(eye, sciAt.add(0, 1.4, 0), 40)),
                            -1, true, false));
                    sound(sciAt, MischiefRegistry.REVEAL.get(), 1.6F, 1.0F);
                    MischiefScenes.comms(here, "analyst", "sight.1", 90);
                }
                case 30 -> {
                    // A burst of blue sparks at the scientist's head.
                    Vec3 e = sci.getEyePosition();
                    level.sendParticles(new DustParticleOptions(BLUE, 0.8F), e.x, e.y, e.z, 8, 0.12, 0.04, 0.12, 0D);
                    sound(e, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 1.7F);
                }
                case 42 -> {
                    // The scientist walks ten blocks on, away from the player.
                    sci.setPoseKey("");
                    // Walks ten blocks further along the horizontal line from the player's eye
                    // through the scientist, so the scientist moves away from the viewer.
                    Vec3 away = sciAt.add(sciAt.subtract(eye).multiply(1, 0, 1).normalize().scale(10.0));
                    sci.walkTo(away.x, away.y, away.z, 0.9);
                }
                case 60 -> {
                    // illusion may return null; only a real entity is added to actors, and later
                    // cues test for null before using it.
                    ill = MischiefTrail.illusion(level, illAt, MischiefScenes.yaw(illAt, eye), 170);
                    if (ill != null) actors.add(ill);
                    MischiefScenes.comms(here, "loki", "sight.2", 90);
                }
                case 130 -> {
                    // Both entities are checked for null and removal, since either may already be
                    // gone by tick 130.
                    if (ill != null && !ill.isRemoved()) MischiefTrail.burst(level, ill);
                    if (sci != null && !sci.isRemoved()) {
                        MischiefScenes.puff(level, sci.position());
                        sci.discard();
                    }
                }
                default -> {}
            }
            return t >= LEN;
        }

        @Override
        void finish(List<ServerPlayer> here) {
            // The clue mark and the analyst's follow-up line go to each player still in the scene
            // when it ends.
            for (ServerPlayer p : here) {
                ChapterProgress.setMark(p, "gom.clue1");
                MischiefScenes.comms(p, "analyst", "sight.3", 170);
            }
        }
    }

    // =========================================================================================
    // Beat 3 — the lab in the tower penthouse.
    // =========================================================================================

    static void lab(ServerLevel level, List<ServerPlayer> players) {
        // The penthouse landmark anchors the scene; without it, or without players, only the lab
        // mark is set.
        Vec3 l = NycCity.landmark("tower_penthouse_upper");
        if (l == null || players.isEmpty()) {
            players.forEach(p -> ChapterProgress.setMark(p, "gom.lab"));
            return;
        }
        MischiefScenes.start(new Lab(level, players, l));
    }

    /**
     * A 250-tick lab scene: the scientist types under a spinning hologram, turns at tick 105, an
     * illusion appears behind the player at 155, the scientist vanishes at 205 and the illusion
     * bursts at 240.
     */
    static final class Lab extends MischiefScenes.Scene {

        static final int LEN = 250;

        final Vec3 desk, holo, eye, illAt;
        CastEntity sci;
        TricksterEntity ill;

        Lab(ServerLevel level, List<ServerPlayer> players, Vec3 l) {
            super(level, players);
            ServerPlayer p = players.get(0);
            eye = p.getEyePosition();
            // The desk sits five blocks toward +z from the landmark, passed through
            // MischiefScenes.spot.
            desk = MischiefScenes.spot(level, l.add(0.0, 0.0, 5.0), 3);
            // The hologram hangs halfway between the landmark and the desk, 1.5 blocks up.
            holo = l.add(desk.subtract(l).scale(0.5)).add(0.0, 1.5, 0.0);
            Vec3 f = p.getLookAngle().multiply(1, 0, 1);
            // f is the player's horizontal look direction; looking nearly straight up or down
            // leaves almost no horizontal part, so it falls back to (0, 0, 1).
            f = f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
            // 2.5 blocks behind the player and two to the side: with f = (0, 0, 1) the offset is
            // (2, 0, -2.5).
            illAt = MischiefScenes.spot(level, p.position().add(f.scale(-2.5)).add(f.z * 2.0, 0, -f.x * 2.0), 2);
        }

        @Override
        int length() {
            return LEN;
        }

        @Override
        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> {
                    sci = MischiefScenes.cast(this, CastRole.HUB_SCIENTIST, 1, desk, MischiefScenes.yaw(desk, holo), "typing");
                    // Over the hologram, to its side, behind the desk, then onto the spot where the illusion will stand.
                    Vec3 side = holo.add(holo.subtract(eye).multiply(1, 0, 1).normalize().scale(-2.0)).add(2.2, 0.4, 0);
                    Vec3 behind = desk.add(desk.subtract(holo).multiply(1, 0, 1).normalize().scale(1.6)).add(0, 1.9, 0);
                    Vec3 back = illAt.add(illAt.subtract(eye).multiply(1, 0, 1).normalize().scale(-3.2)).add(0, 1.7, 0);
                    // The third arguments sum to 50 + 55 + 50 + 95 = 250, matching LEN.
                    SceneCam.play(here, new SceneCam.Path(List.of(
                            MischiefScenes.look(eye, holo, 0),
                            MischiefScenes.look(eye.add(0, 0.3, 0), holo, 50),
                            MischiefScenes.look(side, holo, 0),
                            MischiefScenes.look(side, holo, 0),
                            MischiefScenes.look(side.add(0.4, 0, 0.4), holo, 55),
                            MischiefScenes.look(behind, eye.subtract(0, 0.2, 0), 0),
                            MischiefScenes.look(behind, eye.subtract(0, 0.2, 0), 50),
                            MischiefScenes.look(back, illAt.add(0, 1.6, 0), 0),
                            MischiefScenes.look(back, illAt.add(0, 1.6, 0), 95)),
                            -1, true, false));
                    sound(holo, MischiefRegistry.REVEAL.get(), 1.4F, 0.9F);
                    MischiefScenes.comms(here, "scientist", "lab.1", 110);
                }
                case 105 -> {
                    // The scientist turns to the player, with a burst of blue sparks.
                    MischiefScenes.turn(sci, MischiefScenes.yaw(desk, eye));
                    sci.setPoseKey("");
                    Vec3 e = sci.getEyePosition();
                    level.sendParticles(new DustParticleOptions(BLUE, 0.9F), e.x, e.y, e.z, 12, 0.12, 0.04, 0.12, 0D);
                    sound(e, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.6F);
                    MischiefScenes.comms(here, "scientist", "lab.2", 90);
                }
                case 155 -> {
                    // LEN is passed as the last argument here, where Sighting passes the literal
                    // 170.
                    ill = MischiefTrail.illusion(level, illAt, MischiefScenes.yaw(illAt, eye), LEN);
                    if (ill != null) actors.add(ill);
                    MischiefScenes.comms(here, "loki", "lab.3", 90);
                }
                case 205 -> {
                    // The scientist vanishes in a puff.
                    MischiefScenes.puff(level, sci.position());
                    sci.discard();
                    MischiefScenes.comms(here, "loki", "lab.4", 80);
                }
                case 240 -> {
                    if (ill != null && !ill.isRemoved()) MischiefTrail.burst(level, ill);
                }
                default -> {}
            }
            // The hologram stops at tick 205, the same tick the scientist disappears.
            if (t % 3 == 0 && t < 205) plans(t);
            return t >= LEN;
        }

        /** Three counter-spinning rings and a turning cube over the desk; after tick 60 a column rises through them. */
        private void plans(int t) {
            // One spin value drives both the rings (0.08 rad per tick) and the cube (1.3 times as
            // fast).
            double spin = t * 0.08;
            double[] rr = {0.62, 0.48, 0.34};
            for (int k = 0; k < 3; k++)
                for (int i = 0; i < 10; i++) {
                    // Rings 0 and 2 turn one way and ring 1 the other; each has ten dots 36°
                    // apart, stacked at heights -0.35, -0.03 and 0.29 around the hologram centre,
                    // with the middle ring pale.
                    double a = spin * (k % 2 == 0 ? 1 : -1) + i * Math.PI / 5.0;
                    level.sendParticles(new DustParticleOptions(k == 1 ? PALE : BLUE, 0.45F),
                            holo.x + Math.cos(a) * rr[k], holo.y - 0.35 + k * 0.32, holo.z + Math.sin(a) * rr[k], 1, 0D, 0D, 0D, 0D);
                }
            // The cube's eight corners, rotated about the vertical axis.
            double c = Math.cos(spin * 1.3), s = Math.sin(spin * 1.3);
            double h = 0.14;
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i select the sign of x, y and z, so the eight values of i
                // give the eight corners of a cube with half-size 0.14; e.g. i = 5 (binary 101)
                // gives (+h, -h, +h).
                double x = (i & 1) == 0 ? -h : h, y = (i & 2) == 0 ? -h : h, z = (i & 4) == 0 ? -h : h;
                // A rotation about the vertical axis: x' = x·c - z·s and z' = x·s + z·c, with y
                // unchanged.
                level.sendParticles(new DustParticleOptions(BLUE, 0.6F), holo.x + x * c - z * s, holo.y + y,
                        holo.z + x * s + z * c, 1, 0D, 0D, 0D, 0D);
            }
            if (t > 60) {
                // Eight points from 0.3 to 1.56 above the centre, the next step 1.74 being past
                // the 1.6 limit.
                for (double y = 0.3; y < 1.6; y += 0.18)
                    level.sendParticles(new DustParticleOptions(PALE, 0.35F), holo.x, holo.y + y, holo.z, 1, 0D, 0D, 0D, 0D);
            }
        }

        @Override
        void finish(List<ServerPlayer> here) {
            // Each remaining player gets the lab mark and the analyst's line.
            for (ServerPlayer p : here) {
                ChapterProgress.setMark(p, "gom.lab");
                MischiefScenes.comms(p, "analyst", "lab.5", 160);
            }
        }
    }

    // =========================================================================================
    // Beat 4 — the spectacle: the accelerator starts, the portal opens and the players are
    // moved in front of the tower.
    // =========================================================================================

    static void spectacle(ServerLevel level, List<ServerPlayer> players) {
        // The accelerator position decides whether the scene can be staged at all.
        BlockPos a = MischiefInvasion.acceleratorPos();
        if (a == null || players.isEmpty()) {
            // No accelerator position or no players: open the portal without the scene.
            MischiefInvasion.open(level, 1);
            players.forEach(MischiefTrail::traced);
            return;
        }
        // Prepare the area and place the accelerator before the camera looks at it.
        MischiefTrip.ensure(level, Vec3.atCenterOf(a), 2);
        MischiefInvasion.placeAccelerator(level);
        MischiefScenes.start(new Spectacle(level, players, a));
    }

    /**
     * Cues in ticks: the accelerator spins up, the beam fires, the portal opens, a wide shot from
     * the city, Loki's close-up, and the final flare that fades the players out to the tower.
     */
    static final class Spectacle extends MischiefScenes.Scene {

        /**
         * Cue ticks are compile-time constants so the switch can use them as labels; the camera
         * paths line up with them: 172 ticks from begin end at VANTAGE, 110 from vantage end at
         * BACK (282), and 118 from BACK end at LEN (400).
         */
        static final int LEN = 400;
        static final int SPIN = 75, BEAM = 118, OPEN = 145, VANTAGE = 172, BACK = 282, FLARE = 330;

        TricksterEntity loki;
        CastEntity sci;
        final Vec3 m;

        Spectacle(ServerLevel level, List<ServerPlayer> players, BlockPos a) {
            super(level, players);
            // m is the bottom centre of the accelerator block; all effects and camera targets are
            // offsets from it.
            this.m = Vec3.atBottomCenterOf(a);
        }

        @Override
        int length() {
            return LEN;
        }

        @Override
        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> begin(here);
                case SPIN -> {
                    MischiefInvasion.setRunning(level, true);
                    sound(m, SoundEvents.BEACON_ACTIVATE, 3.0F, 0.6F);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y + 2.0, m.z, 50, 0.6, 0.8, 0.6, 0.3);
                    MischiefScenes.comms(here, "scientist", "spect.2", 70);
                }
                case BEAM -> {
                    // The beam fires: the portal sound, a flash for every viewer and a flash particle.
                    level.playSound(null, m.x, m.y + 4.0, m.z, MischiefRegistry.PORTAL.get(), SoundSource.MASTER, 6.0F, 1.0F);
                    for (ServerPlayer p : here) ScreenFx.flash(p, 0xBFE8FF, 6);
                    level.sendParticles(ParticleTypes.FLASH, m.x, m.y + 3.0, m.z, 1, 0D, 0D, 0D, 0D);
                }
                case OPEN -> {
                    // After opening, watchers get Resistance with amplifier 4 (Resistance V) for
                    // 315 ticks, i.e. until tick 460, past the scene's end at 400.
                    MischiefInvasion.open(level, 1);
                    // Resistance for the watchers; shake and flash for everyone at the site.
                    for (ServerPlayer p : here)
                        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 315, 4));
                    // Shake and flash reach every player on the level for whom MischiefTrip.here
                    // is true, not only the scene's viewers.
                    for (ServerPlayer p : level.players()) {
                        if (MischiefTrip.here(p)) {
                            ScreenFx.shake(p, 50, 0.45F);
                            ScreenFx.flash(p, 0xDDEEFF, 12);
                        }
                    }
                    sound(m.add(0, 30, 0), SoundEvents.LIGHTNING_BOLT_THUNDER, 9.0F, 0.55F);
                }
                case VANTAGE -> vantage(here);
                // Three strikes at ticks 200, 236 and 262; only the first one also plays the
                // director's line.
                case 200, 236, 262 -> {
                    // Three thunder strikes with a flash while the portal stands open.
                    for (ServerPlayer p : here) ScreenFx.flash(p, 0xCFE6FF, 5);
                    sound(m.add(0, 40, 0), SoundEvents.LIGHTNING_BOLT_THUNDER, 7.0F, 0.75F);
                    if (t == 200) MischiefScenes.comms(here, "director", "spect.3", 90);
                }
                case BACK -> {
                    // Loki turns to the team; a close-up from in front of him.
                    MischiefScenes.turn(loki, here.isEmpty() ? loki.getYRot() : MischiefScenes.yaw(loki.position(), here.get(0).position()));
                    Vec3 e = loki.getEyePosition();
                    float y = loki.getYRot();
                    // The forward vector follows Minecraft's yaw convention (-sin, 0, cos): yaw 0
                    // faces +z, so the camera sits at about eye plus (0.9, -0.15, 2.8).
                    Vec3 f = new Vec3(-Math.sin(Math.toRadians(y)), 0, Math.cos(Math.toRadians(y)));
                    Vec3 cam = e.add(f.scale(2.8)).add(f.z * 0.9, -0.15, -f.x * 0.9);
                    SceneCam.play(here, new SceneCam.Path(List.of(
                            MischiefScenes.look(cam, e, 0), MischiefScenes.look(cam, e, 0),
                            MischiefScenes.look(cam.add(f.scale(-0.6)), e, 118)),
                            -1, true, false));
                    MischiefScenes.comms(here, "loki", "spect.4", 80);
                }
                case 312 -> {
                    loki.setAct(2);
                    loki.swing(InteractionHand.MAIN_HAND);
                    Vec3 h = loki.position().add(0.0, 2.6, 0.0);
                    // Thirty blue dust particles 2.6 blocks above Loki, paired with the swing.
                    level.sendParticles(new DustParticleOptions(BLUE, 1.6F), h.x, h.y, h.z, 30, 0.2, 0.3, 0.2, 0.02);
                    sound(h, SoundEvents.BEACON_POWER_SELECT, 1.4F, 0.7F);
                }
                case FLARE -> {
                    // The accelerator blows: white flash, shake and an explosion.
                    for (ServerPlayer p : here) {
                        ScreenFx.flash(p, 0xFFFFFF, 26);
                        ScreenFx.shake(p, 30, 1.2F);
                    }
                    sound(m, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
                    sound(m, SoundEvents.BEACON_DEACTIVATE, 2.0F, 1.5F);
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, m.x, m.y + 2.0, m.z, 1, 0, 0, 0, 0);
                    // Fade to white first, then move the players.
                    List<ServerPlayer> list = new ArrayList<>(here);
                    Fade.fade(list, 6, 50, 30, 0xFF_FFFF, () -> drop(list));
                }
                default -> {}
            }
            // Ambient sparks every fourth tick strictly between SPIN and FLARE, while the
            // accelerator runs.
            if (t > SPIN && t % 4 == 0 && t < FLARE)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y + 2.2, m.z, 4, 0.5, 0.6, 0.5, 0.2);
            return t >= LEN;
        }

        private void begin(List<ServerPlayer> here) {
            // With no viewers nothing is cast, and loki and sci stay null.
            if (here.isEmpty()) return;
            ServerPlayer first = here.get(0);
            Vec3 lAt = MischiefScenes.spot(level, m.add(2.4, 0, 1.8), 2);
            Vec3 sAt = MischiefScenes.spot(level, m.add(-1.8, 0, 1.4), 2);
            loki = MischiefScenes.loki(this, lAt, MischiefScenes.yaw(lAt, first.position()));
            // Loki stands at (2.4, 0, 1.8) from the machine facing the first player; the scientist
            // at (-1.8, 0, 1.4) faces the machine.
            sci = MischiefScenes.cast(this, CastRole.HUB_SCIENTIST, 1, sAt, MischiefScenes.yaw(sAt, m), "typing");
            // Over the first player's shoulder toward the machine, a low shot of it, then up at the sky.
            Vec3 e = first.getEyePosition();
            Vec3 toward = m.add(0, 1.5, 0).subtract(e).normalize();
            // Starts 2.2 blocks behind the first player's eye on the line to the machine top and
            // 0.7 higher, then moves 1.2 toward it over 60 ticks.
            Vec3 over = e.subtract(toward.scale(2.2)).add(0, 0.7, 0);
            Vec3 low = m.add(3.4, 0.7, -2.8);
            Vec3 up = m.add(5.5, 2.0, 5.5);
            // The last key tilts the aim from 30 to 300 blocks above the machine, so the camera
            // sweeps up toward the sky.
            SceneCam.play(here, new SceneCam.Path(List.of(
                    MischiefScenes.look(over, m.add(0, 1.6, 0), 0),
                    MischiefScenes.look(over.add(toward.scale(1.2)), m.add(0, 1.6, 0), 60),
                    MischiefScenes.look(low, m.add(0, 1.9, 0), 0),
                    MischiefScenes.look(low, m.add(0, 1.9, 0), 0),
                    MischiefScenes.look(low.add(-0.6, 0.3, 0.6), m.add(0, 2.2, 0), 50),
                    MischiefScenes.look(up, m.add(0, 30, 0), 0),
                    MischiefScenes.look(up, m.add(0, 30, 0), 0),
                    MischiefScenes.look(up.add(0, 1.0, 0), m.add(0, 300, 0), 62)),
                    -1, true, false));
            sound(m, MischiefRegistry.REVEAL.get(), 2.0F, 0.8F);
            MischiefScenes.comms(here, "loki", "spect.1", 75);
        }

        /** A wide shot from the Chrysler crown (or a fixed offset without it) toward the portal. */
        private void vantage(List<ServerPlayer> here) {
            Vec3 crown = NycCity.landmark("chrysler_crown");
            // With the crown landmark the camera is just off it; without it, a fixed point 80
            // blocks toward +x, 10 up and 30 toward -z from the machine.
            Vec3 cam = crown == null ? m.add(80, 10, -30) : crown.add(-2, 7, 6);
            Vec3 portal = MischiefInvasion.portalCentre(level);
            // The aim points 42% and then 60% of the way from machine to portal centre, or 30 and
            // 50 blocks straight up when the portal centre is null.
            Vec3 aim = portal == null ? m.add(0, 30, 0) : m.add(portal.subtract(m).scale(0.42));
            Vec3 aim2 = portal == null ? m.add(0, 50, 0) : m.add(portal.subtract(m).scale(0.6));
            // The final key moves eight blocks from the vantage toward the first aim point.
            Vec3 in = cam.add(aim.subtract(cam).normalize().scale(8.0));
            SceneCam.play(here, new SceneCam.Path(List.of(
                    MischiefScenes.look(cam, aim, 0), MischiefScenes.look(cam, aim, 0),
                    MischiefScenes.look(in, aim2, 110)),
                    -1, true, false));
        }

        /**
         * Set on the first drop call, including one that finds no tower landmark, so the move
         * happens at most once.
         */
        boolean dropped;

        /** Moves the players in front of the tower, once: after the flare's fade or from {@link #finish}. */
        private void drop(List<ServerPlayer> list) {
            if (dropped) return;
            dropped = true;
            Vec3 front = NycCity.landmark("tower");
            if (front == null) return;
            int i = 0;
            // Rows of four, two blocks apart, in front of the tower.
            for (ServerPlayer p : list) {
                if (p.hasDisconnected() || p.level() != level) continue;
                // Columns x = -3, -1, 1, 3 repeat every four players and rows step back two blocks
                // from z = -6; e.g. the sixth placed player (i = 5) goes to (-1, 0, -8) from the
                // tower.
                Vec3 at = MischiefScenes.spot(level, front.add(-3.0 + (i % 4) * 2.0, 0, -6.0 - (i / 4) * 2.0), 3);
                // i only advances for players actually moved, so skipped ones leave no gap; the
                // yaw of -90 faces +x in Minecraft's convention.
                MischiefTrip.put(p, level, at, -90.0F);
                i++;
            }
        }

        @Override
        void finish(List<ServerPlayer> here) {
            // Covers runs where the flare's fade callback has not moved the players yet; the
            // dropped flag keeps them from being moved twice.
            drop(here);
            // The portal is opened at stage 1 only when MischiefInvasion.stage reports 0.
            if (MischiefInvasion.stage(level) == 0) MischiefInvasion.open(level, 1);
            for (ServerPlayer p : here) {
                MischiefTrail.traced(p);
                TitleCard.show(p,
                        Component.translatable("title.melmelix.mischief.portal"),
                        Component.translatable("title.melmelix.mischief.portal.sub"), 110);
                MischiefScenes.comms(p, "agent", "spect.5", 140);
                // A rally call a little later, if the player is still at the site.
                later(server, 150, () -> {
                    if (!p.hasDisconnected() && MischiefTrip.here(p))
                        MischiefScenes.comms(p, "director", "rally", 160);
                });
            }
        }
    }
}
