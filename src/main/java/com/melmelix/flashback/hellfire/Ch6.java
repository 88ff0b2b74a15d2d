/*
 * Runs chapter six of the Hellfire flashback as eight consecutive beats, numbered 9 to 16, each
 * tied to a progress mark in MARKS. All mutable chapter data sits in one State object held on the
 * show as s.ch6. enter builds a fresh State and hands off to the setup method of the chosen beat.
 * tick then forwards each tick to that beat's handler in Ch6Depot, Ch6Gressil, Ch6Police or
 * Ch6Abigor, and clear discards the entities the State tracks. When the player goes down, downed
 * fades out and re-enters the same beat. The helpers below map city-relative coordinates to world
 * positions, spawn and register performers, and drive camera, speech, sound and set damage.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.ServerConfig;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSound;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.ch6.CastEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6BossEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6PropEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6Registry;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.melmelix.flashback.hellfire.story.StoryPerson;
import com.melmelix.flashback.hellfire.story.StoryPlan;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;
import com.melmelix.npc.Dialogue;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Chapter six of the Hellfire flashback.
 */
final class Ch6 {

    /**
     * Holds only static members and is never instantiated.
     */
    private Ch6() {
    }

    /**
     * Beat numbers must stay consecutive and in MARKS order, because markOf, next and resume
     * derive one from the other by offset from B_BURN.
     */
    static final int B_BURN = 9;
    static final int B_RAMPAGE = 10;
    static final int B_GRESSIL = 11;
    static final int B_POLICE = 12;
    static final int B_CELL = 13;
    static final int B_CHASE = 14;
    static final int B_ROOF = 15;
    static final int B_ESCAPE = 16;

    static final String M_BURN = "hf.burn";
    static final String M_RAMPAGE = "hf.rampage";
    static final String M_GRESSIL = "hf.gressil";
    static final String M_POLICE = "hf.police";
    static final String M_CELL = "hf.cell";
    static final String M_CHASE = "hf.chase";
    static final String M_ABIGOR = "hf.abigor";
    static final String M_ESCAPE = "hf.escape";

    /**
     * Entry i is the mark for beat B_BURN + i, so B_ROOF (index 6) earns M_ABIGOR. M_HELI is not
     * in this array, so resume never checks it.
     */
    static final String[] MARKS = {M_BURN, M_RAMPAGE, M_GRESSIL,
            M_POLICE, M_CELL, M_CHASE, M_ABIGOR, M_ESCAPE};

    static String markOf(int beat) {
        // Clamps the index into range: beat 12 gives index 3 (M_POLICE), beat 20 clamps to 7
        // (M_ESCAPE), and beat 3 clamps to 0 (M_BURN).
        return MARKS[Math.max(0, Math.min(MARKS.length - 1, beat - B_BURN))];
    }

    static int next(int beat) {
        // -1 after B_ESCAPE signals the chapter has no further beat; for example 9 gives 10 and 16
        // gives -1.
        return beat < B_ESCAPE ? beat + 1 : -1;
    }

    // --- state

    static final class State {
        /**
         * Entities spawned by fx, boss and prop are added here so that clear can discard them.
         */
        final List<Entity> fx = new ArrayList<>();
        final List<Ch6FxEntity> gusts = new ArrayList<>();
        final List<Vec3> spots = new ArrayList<>();
        final List<CastEntity> cast = new ArrayList<>();
        final List<Ch6PropEntity> cars = new ArrayList<>();
        List<Ch6Shots.Shot> shots;
        /**
         * Current part within the beat, set through sub().
         */
        int sub;
        /**
         * Ticks since the current part began. sub() sets it to -1, and the increment at the end of
         * tick brings it to 0 for the first full tick of the new part.
         */
        int t;
        int move = -1;
        int mt;
        int nextAt;
        int moves;
        int lastMove = -1;
        Ch6BossEntity boss;
        TintedBossEvent bar;
        int phase;
        Ch6PropEntity heli;
        Ch6BossEntity anchor;
        Entity cameo;
        Entity carrier;
        Ch6FxEntity vortex;
        Vec3 aim;
        Vec3 dir;
        List<Vec3> way;
        int n;
        int m;
        int gate;
        boolean flag;
        boolean flag2;
        boolean mounted;
        double v;
        double w;
        int regen;
        /**
         * A negative value means no health reading has been taken yet, which makes the next stall
         * call reset its counters.
         */
        float stallHp = -1;
        /**
         * -1 never equals a real part number, so the first stall call always resets.
         */
        int stallSub = -1;
        /**
         * Ticks counted without progress since the last reset.
         */
        int still;
        /**
         * Stall periods passed since the last progress; the second one makes stall report 2.
         */
        int nudges;
        Ch6Stunt.Run stunt;

        int cut;
        /**
         * The track last passed to score(), never below zero.
         */
        int score;
        StuntBikeEntity dbl;
        Ch6FxEntity seat;
        Ch6Shots.Track trk;
        int camAt;
        boolean fast;
    }

    // --- burn and bike positions

    static final double BURN_X = 0.5;
    static final double BURN_Z = 5.6;
    static final double BIKE_X = 8.5;
    static final double BIKE_Z = 6.5;

    /** Watches a boss fight for lack of progress: 0 while it moves on, 1 to nudge it, 2 to advance past it. */
    static int stall(State ch, Ch6BossEntity boss) {
        // Without a boss there is nothing to watch, so this reports progress.
        if (boss == null) return 0;
        float hp = boss.getHealth();
        // Progress means the part changed, health fell by more than 0.01, or this is the first
        // reading. Health going up does not count as progress.
        if (ch.stallSub != ch.sub || hp < ch.stallHp - 0.01f || ch.stallHp < 0) {
            ch.nudges = 0;
            ch.stallSub = ch.sub;
            ch.stallHp = hp;
            ch.still = 0;
            return 0;
        }
        // Keeping the latest reading means a drop after regeneration is measured from the raised
        // value.
        ch.stallHp = hp;
        // The configured seconds are clamped to at least 10 and turned into ticks; the default of
        // 40 gives 800 ticks.
        int stall = 20 * Math.max(10, ServerConfig.get(ServerConfig.HF_STALL_SECONDS, 40));
        if (++ch.still < stall) return 0;
        ch.still = 0;
        ch.nudges++;
        Hellfire.LOG.info("Infinity Bound: Hellfire: boss fight stalled (part {}, health {}): {}",
                ch.sub, hp, ch.nudges >= 2 ? "advancing" : "nudging");
        // The first stall period returns 1 (nudge) and the second returns 2 (advance). nudges only
        // resets on progress, so each later stall period keeps returning 2.
        return ch.nudges >= 2 ? 2 : 1;
    }

    static final int SCORE_GRESSIL = 4;
    static final int SCORE_GRESSIL_WRATH = 5;
    static final int SCORE_ABIGOR = 6;
    static final int SCORE_ABIGOR_EYE = 7;

    /** The first beat whose mark the player has not earned yet, or -1 when all are done. */
    static int resume(ServerPlayer p) {
        // Checks marks in beat order, so a gap wins over later marks: a player with only burn and
        // rampage resumes at 11, even if they also hold later marks.
        for (int i = 0; i < MARKS.length; i++) {
            if (!ChapterProgress.hasMark(p, MARKS[i])) return B_BURN + i;
        }
        return -1;
    }

    static String[] questMarks(String quest) {
        // Unknown quest ids get an empty array. devils_prisoner includes M_HELI, which no beat
        // index maps to.
        return switch (quest) {
            case "trial_by_fire" -> new String[]{M_BURN, M_RAMPAGE, M_GRESSIL};
            case "devils_prisoner" -> new String[]{M_POLICE, M_CELL, M_CHASE, M_HELI, M_ABIGOR, M_ESCAPE};
            default -> new String[0];
        };
    }

    static final String M_HELI = "hf.heli";

    /** Jumps to a named beat of this chapter; false when the name is unknown. */
    static boolean phase(Hellfire.Show s, ServerPlayer p, String id) {
        // Several names share a beat. "ride", "warehouse" and "hellride" then start a specific
        // part through Ch6Depot after the beat is entered.
        int to = switch (id) {
            case "burn", "ride", "warehouse" -> B_BURN;
            case "rampage", "hellride" -> B_RAMPAGE;
            case "gressil", "station" -> B_GRESSIL;
            case "police" -> B_POLICE;
            case "cell" -> B_CELL;
            case "chase" -> B_CHASE;
            case "roof" -> B_ROOF;
            case "escape" -> B_ESCAPE;
            default -> -1;
        };
        if (to < 0) return false;
        // Dismounts first so the beat setup starts from a player on foot.
        p.stopRiding();
        Beats.enter(s, p, to, true);
        switch (id) {
            case "ride" -> Ch6Depot.startRide(s, p);
            case "warehouse" -> Ch6Depot.startTransform(s, p);
            case "hellride" -> Ch6Depot.startHell(s, p);
            default -> {
            }
        }
        return true;
    }

    /**
     * Prefix for the chapter's translation keys; line, title and downed append to it.
     */
    static final String K = "message.melmelix.hellfire.";
    static final String MEPH = "entity.melmelix.hf_lucifer";
    static final String BLACKHEART = "entity.melmelix.hf_blackheart";
    /**
     * F is used as the lowest y of the loft rebuild and as the height given to Beats.pov. G is the
     * floor height for positions given to apt().
     */
    static final int F = 63;
    static final double G = 64.0;

    // --- scene control

    static void enter(Hellfire.Show s, ServerPlayer p, int scene, boolean fresh) {
        // Any previous State is replaced here, so every beat starts with empty lists and counters
        // at their defaults.
        s.area = FlashbackLayout.Area.HF_STORY;
        s.course = Course.ARENA;
        s.ch6 = new State();
        Vec3 base = s.a(0, 0, 0);
        // A player outside the city plan is carried in, except for the burn, police and cell beats.
        int localX = (int) Math.floor(p.getX() - base.x);
        int localZ = (int) Math.floor(p.getZ() - base.z);
        // A resumed (non-fresh) entry for a city beat becomes fresh when the player stands outside
        // the city plan, so the beat's fresh setup runs.
        if (!fresh && scene != B_POLICE && scene != B_CELL && scene != B_BURN
                && !Ch6Plan.in(localX, localZ)) {
            fresh = true;
        }
        // Full health and a food level of 20 before every beat, including restarts after going
        // down.
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        // default handles B_ESCAPE as well as any beat number outside the chapter.
        switch (scene) {
            case B_BURN -> burnEnter(s, p);
            case B_RAMPAGE -> Ch6Depot.rampageEnter(s, p);
            case B_GRESSIL -> Ch6Gressil.enter(s, p, fresh);
            case B_POLICE -> Ch6Police.enterApartment(s, p);
            case B_CELL -> Ch6Police.enterCell(s, p);
            case B_CHASE -> Ch6Abigor.enterChase(s, p, fresh);
            case B_ROOF -> Ch6Abigor.enterRoof(s, p, fresh);
            default -> Ch6Abigor.enterEscape(s, p, fresh);
        }
        // The phase switches only after the beat's setup has run.
        s.go(Hellfire.Phase.CH6);
    }

    // --- per tick

    static void tick(Hellfire.Show s, ServerPlayer p) {
        State ch = s.ch6;
        // With no state, this tick only sets up the current beat fresh; beat work starts on the
        // next tick.
        if (ch == null) {
            enter(s, p, s.beat, true);
            return;
        }
        // Going down takes priority over all beat work for this tick.
        if (s.downed) {
            downed(s, p);
            return;
        }
        // Slow regeneration while in danger.
        if (s.danger && ++ch.regen >= 50) {
            ch.regen = 0;
            if (p.getHealth() < p.getMaxHealth()) p.heal(1);
        }
        if (ch.bar != null && ch.boss != null) {
            // Maps health above 1 onto the bar: 51 of 101 gives 50/100 = 0.5, and a boss at 1
            // health shows an empty bar. Math.max(1, ...) keeps the divisor positive when max
            // health is 2 or less.
            ch.bar.setProgress(Math.max(0, Math.min(1,
                    (ch.boss.getHealth() - 1f) / Math.max(1, ch.boss.getMaxHealth() - 1f))));
        }
        switch (s.beat) {
            case B_BURN -> Ch6Depot.burn(s, p, ch);
            case B_RAMPAGE -> Ch6Depot.rampage(s, p, ch);
            case B_GRESSIL -> Ch6Gressil.tick(s, p, ch);
            case B_POLICE -> Ch6Police.apartment(s, p, ch);
            case B_CELL -> Ch6Police.cell(s, p, ch);
            case B_CHASE -> Ch6Abigor.chase(s, p, ch);
            case B_ROOF -> Ch6Abigor.roof(s, p, ch);
            case B_ESCAPE -> Ch6Abigor.escape(s, p, ch);
            default -> {
            }
        }
        // The lasso may only hold a boss of kind 2; anyone else is let go.
        LivingEntity held = HfRider.lassoTarget(p);
        // Releases the lasso from story people and from any chapter boss whose kind is not 2.
        if (held instanceof StoryPerson
                || held instanceof Ch6BossEntity hb && hb.kind() != 2) {
            HfRider.lassoEnd(p);
        }
        // Let the scene watch follow the current beat and part.
        if (s.ch6 != null && s.phase == Hellfire.Phase.CH6) {
            SceneWatch.tick(s, p, s.beat * 1000 + s.ch6.sub);
        }
        // Increments the State fetched at the start of the tick, even if the beat handler replaced
        // s.ch6.
        ch.t++;
    }

    static void clear(Hellfire.Show s) {
        State ch = s.ch6;
        if (ch == null) return;
        // Detaches the state from the show first, so tick treats the chapter as needing a fresh
        // enter.
        s.ch6 = null;
        if (ch.bar != null) {
            ch.bar.removeAllPlayers();
            ch.bar.setVisible(false);
        }
        List<Entity> all = new ArrayList<>(ch.fx);
        all.addAll(ch.cast);
        all.addAll(ch.cars);
        // boss() also puts the boss into fx, so it can appear twice; the isRemoved check below
        // keeps it from being discarded a second time.
        for (Entity e : new Entity[]{ch.boss, ch.heli, ch.anchor, ch.cameo, ch.carrier, ch.vortex}) {
            if (e != null) all.add(e);
        }
        for (Entity e : all) {
            if (e != null && !e.isRemoved()) {
                // Riders are dismounted before their vehicle is discarded.
                e.ejectPassengers();
                e.discard();
            }
        }
    }


    // --- the fall

    /**
     * The player went down: drop the boss bar and camera, then fade out and
     * restart the current beat.
     */
    static void downed(Hellfire.Show s, ServerPlayer p) {
        // Clears both flags so the next tick does not run downed again.
        s.downed = false;
        s.danger = false;
        State ch = s.ch6;
        // Takes players off the boss bar but keeps the bar itself; the State is replaced when the
        // beat is re-entered.
        if (ch != null && ch.bar != null) {
            ch.bar.removeAllPlayers();
        }
        endCam(p);
        ScreenFx.shake(p, 12, 1.0f);
        Hellfire.playTo(p, SoundEvents.WITHER_HURT, 0.6f, 0.5f);
        // The beat is captured before the phase changes so the fade callback restarts the same
        // one.
        int scene = s.beat;
        s.go(Hellfire.Phase.WAIT);
        // After the fade, Lucifer speaks the downed line and the beat is entered fresh, which also
        // restores full health and food.
        s.fade(p, 12, 50, 26, 0, q -> {
            Dialogue.line(q,
                    Hellfire.speaker(q, MEPH),
                    Component.translatable(K + "ch6.downed"), 70);
            Beats.enter(s, q, scene, true);
        });
    }

    // --- geometry shared by the city beats

    static Vec3 c(Hellfire.Show s, double x, double y, double z) {
        // Offsets x and z by the city centre (CENTRE[0] is x, CENTRE[1] is z) before area mapping;
        // y passes through unchanged.
        return s.a(Ch6Plan.CENTRE[0] + x, y, Ch6Plan.CENTRE[1] + z);
    }

    static BlockPos cb(Hellfire.Show s, int x, int y, int z) {
        // Adds 0.5 so the block is taken from the centre of the cell, for example x = 3 resolves
        // through 3.5.
        return BlockPos.containing(c(s, x + 0.5, y, z + 0.5));
    }

    /** World coordinates to coordinates relative to the city centre. */
    static double lx(Hellfire.Show s, double x) {
        // Inverse of c() on the x axis; lz does the same for z.
        return x - Ch6.c(s, 0, 0, 0).x;
    }

    static double lz(Hellfire.Show s, double z) {
        return z - Ch6.c(s, 0, 0, 0).z;
    }

    /**
     * Starts a new part. Expects s.ch6 to be set. It also resets the show's dialogue step, start
     * time and any pending question.
     */
    static void sub(Hellfire.Show s, int next) {
        State ch = s.ch6;
        ch.sub = next;
        ch.t = -1;
        s.step = 0;
        s.at = s.clock;
        s.asking = false;
        s.choice = -1;
        s.reask = null;
    }

    /** Carry the player to a spot given relative to the city centre. */
    static void carryCity(Hellfire.Show s, ServerPlayer p, double x, double y, double z, float yaw) {
        // x and z are relative to the city centre, while y is passed as given.
        s.carry(p, FlashbackLayout.Area.HF_STORY, new Vec3(Ch6Plan.CENTRE[0] + x, y, Ch6Plan.CENTRE[1] + z), yaw, false);
    }

    static void put(ServerPlayer p, Vec3 at, float yaw, float pitch) {
        // Dismounts first, then teleports, matches head yaw to body yaw and zeroes motion so no
        // momentum carries over.
        p.stopRiding();
        p.teleportTo(p.serverLevel(), at.x, at.y, at.z, yaw, pitch);
        p.setYHeadRot(yaw);
        p.setDeltaMovement(Vec3.ZERO);
    }

    static void endCam(ServerPlayer p) {
        // Stops the camera path, releases the cutscene hold and tells the scene watch that the
        // camera ended.
        SceneCam.stop(p);
        Cutscenes.release(p);
        SceneWatch.camEnded(p);
    }

    static void cam(ServerPlayer p, boolean land, SceneCam.Key... keys) {
        // Keys are filtered through CamGuard first, so the camera and the scene watch both get the
        // same adjusted list.
        keys = CamGuard.safe(p.serverLevel(), keys);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(keys), -1, true, land));
        SceneWatch.camStarted(p, List.of(keys));
    }

    // --- speech

    static void line(ServerPlayer p, String key, String page) {
        Component msg = Component.translatable(K + page);
        // The line stays on screen for its reading time plus 24 ticks.
        Dialogue.line(p, Hellfire.speaker(p, key), msg, CastTalk.readTicks(msg) + 24);
    }

    static void title(ServerPlayer p, String key, int v) {
        // The subtitle key is the title key with "_sub" appended.
        TitleCard.show(p, Component.translatable(K + key),
                Component.translatable(K + key + "_sub"), v);
    }

    static void sound(Hellfire.Show s, Vec3 at, SoundEvent sound, float vol, float pitch) {
        // Plays in the level to everyone in range and also passes the sound to SceneSound.reach
        // for the show's player.
        s.level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, vol, pitch);
        SceneSound.reach(s.player(s.level.getServer()), at, sound, SoundSource.HOSTILE, vol, pitch);
    }

    // --- scoring

    static void score(ServerPlayer p, State ch, int track) {
        // Ignores a null state and clamps a negative track to 0; the player argument is not used.
        if (ch != null) {
            ch.score = Math.max(0, track);
        }
    }

    // --- particles

    static void parts(Hellfire.Show s, ParticleOptions p, Vec3 at, int n, double sx, double sy, double sz, double sp) {
        s.level.sendParticles(p, at.x, at.y, at.z, n, sx, sy, sz, sp);
    }

    // --- spawning the performers

    static Ch6FxEntity fx(Hellfire.Show s, int shape, Vec3 at, float yaw, float scale, float opacity, int life, int color) {
        // Tags each spawned entity with melmelix_hellfire; boss, cast and prop do the same.
        Ch6FxEntity e = new Ch6FxEntity(Ch6Registry.FX.get(), s.level).setup(shape, scale, opacity, life, color);
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.addTag("melmelix_hellfire");
        s.level.addFreshEntity(e);
        s.ch6.fx.add(e);
        // Each spawn prunes entries that are already removed, so short-lived effects do not pile
        // up in the list.
        s.ch6.fx.removeIf(Entity::isRemoved);
        return e;
    }

    static Ch6BossEntity boss(Hellfire.Show s, ServerPlayer p, int kind, Vec3 at, float yaw, float hp) {
        Ch6BossEntity b = new Ch6BossEntity(Ch6Registry.BOSS.get(), s.level).kind(kind);
        // Records the player's id as the boss's foe.
        b.foe = p.getUUID();
        // Max health is raised before setHealth, because LivingEntity.setHealth clamps to the
        // current max.
        b.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
        b.setHealth(hp);
        // Loads the chunk under the spawn point (block coordinate shifted right by 4) before
        // placing the boss there; cast and prop do the same.
        s.level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        b.place(at, yaw);
        b.addTag("melmelix_hellfire");
        s.level.addFreshEntity(b);
        s.ch6.fx.add(b);
        return b;
    }

    static void bar(Hellfire.Show s, ServerPlayer p, String name, BossEvent.BossBarColor color) {
        State ch = s.ch6;
        // One bar is kept per State. Later calls rename and recolour it rather than making
        // another.
        if (ch.bar == null) {
            ch.bar = new TintedBossEvent(Component.translatable(name), color, BossEvent.BossBarOverlay.NOTCHED_10);
        } else {
            ch.bar.setName(Component.translatable(name));
            ch.bar.setColor(color);
        }
        ch.bar.setVisible(true);
        ch.bar.addPlayer(p);
    }

    static CastEntity cast(Hellfire.Show s, int look, Vec3 at, float yaw, int pose) {
        CastEntity e = new CastEntity(Ch6Registry.CAST.get(), s.level).look(look);
        s.level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        e.place(at, yaw);
        e.setPoseId(pose);
        e.addTag("melmelix_hellfire");
        s.level.addFreshEntity(e);
        s.ch6.cast.add(e);
        return e;
    }

    static Ch6PropEntity prop(Hellfire.Show s, int shape, Vec3 at, float yaw, int state) {
        // The shape argument becomes the prop's kind. Props go into fx, not cars.
        Ch6PropEntity e = new Ch6PropEntity(Ch6Registry.PROP.get(), s.level).kind(shape);
        s.level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.state(state);
        e.addTag("melmelix_hellfire");
        s.level.addFreshEntity(e);
        s.ch6.fx.add(e);
        return e;
    }

    static void hit(Hellfire.Show s, ServerPlayer p, Entity from, float amount, Vec3 shove) {
        // Only a hell cycle keeps the player mounted when hit; any other vehicle is left.
        if (p.isPassenger() && !(p.getVehicle() instanceof HellCycleEntity)) p.stopRiding();
        // Resets the invulnerability window so this hit lands even right after an earlier one.
        p.invulnerableTime = 0;
        p.hurt(from instanceof LivingEntity l ? s.level.damageSources().mobAttack(l)
                : s.level.damageSources().generic(), amount);
        if (shove != null) fling(p, shove);
        // Shake strength is 0.3 + 0.08 × amount, capped at 1: a hit of 4 gives 0.62, and 8.75 or
        // more gives 1.
        ScreenFx.shake(p, 8, Math.min(1f, 0.3f + amount * 0.08f));
    }

    static void fling(ServerPlayer p, Vec3 v) {
        // When riding a hell cycle, the cycle is pushed instead of the player.
        Entity to = p.getVehicle() instanceof HellCycleEntity hc ? hc : p;
        to.setDeltaMovement(v);
        to.hurtMarked = true;
        // hurtMarked asks the server to sync the motion. A player also gets the motion packet
        // directly so the client applies the push at once.
        if (to == p) p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }

    // --- the city

    /**
     * Rebuild a box of the city set from the realm, loading its chunks first.
     */
    static void rebuildCity(Hellfire.Show s, int x0, int y0, int z0, int x1, int y1, int z1) {
        Realm realm = Realm.of(Flashback.KEY);
        if (realm == null) return;
        // x and z are city-relative while y0 and y1 go to rebuild as given. The chunk loops expect
        // x0 ≤ x1 and z0 ≤ z1.
        BlockPos a = cb(s, x0, y0, z0);
        BlockPos b = cb(s, x1, y1, z1);
        try {
            // Loads every chunk the box spans before rebuilding it.
            for (int cx = a.getX() >> 4; cx <= b.getX() >> 4; cx++) {
                for (int cz = a.getZ() >> 4; cz <= b.getZ() >> 4; cz++) {
                    s.level.getChunk(cx, cz);
                }
            }
            realm.rebuild(s.level, a.getX(), y0, a.getZ(), b.getX(), y1, b.getZ(), false);
        } catch (RuntimeException ex) {
            Hellfire.LOG.warn("Infinity Bound: couldn't put a Hellfire city set back", ex);
        }
    }

    /** Mark a box of the city set as changed. */
    static void touchCity(Hellfire.Show s, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Corners are city-relative, converted with cb before being recorded.
        Hellfire.touched(s, cb(s, x0, y0, z0), cb(s, x1, y1, z1));
    }

    /**
     * Take one block down with particles and, when asked, its break sound.
     */
    static void smash(Hellfire.Show s, BlockPos at, boolean breaking) {
        BlockState state = s.level.getBlockState(at);
        // Air is skipped, so empty positions produce no particles or sound.
        if (state.isAir()) return;
        // The position is recorded as changed before the block is removed.
        Hellfire.touched(s, at, at);
        // Flag 2 updates clients without block updates to neighbours.
        s.level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        // Uses the state read before removal, so the particles show the broken block.
        s.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.1);
        if (breaking) {
            s.level.playSound(null, at, state.getSoundType().getBreakSound(),
                    SoundSource.BLOCKS, 1.2f, 0.9f);
        }
    }

    // --- the rider

    /** Set the rider form, its look and whether the chain is out. */
    static void rider(ServerPlayer p, boolean mounted, int variant, boolean chain) {
        HfRider.look(p, variant);
        HfRider.set(p, mounted, false);
        // The chain is only shown while mounted.
        HfRider.chain(p, mounted && chain);
    }

    static double dist2(Vec3 a, Vec3 b) {
        // Horizontal only: (0,0,0) and (3,9,4) give 9 + 16 = 25, ignoring y.
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    static Vec3 apt(Hellfire.Show s, double x, double y, double z) {
        return Beats.apt(s, x, y, z);
    }

    /**
     * Continue from the apartment into the burn beat of this chapter.
     */
    static void fromApartment(Hellfire.Show s, ServerPlayer p) {
        // Sets the beat and a fresh State directly without calling burnEnter. The state starts at
        // part 0 with t = 0.
        s.beat = B_BURN;
        s.ch6 = new State();
        s.danger = false;
        s.downed = false;
        s.go(Hellfire.Phase.CH6);
    }

    // =================================================================
    //  The burn beat in the loft.
    // =================================================================

    static void burnEnter(Hellfire.Show s, ServerPlayer p) {
        // Mends the loft and rebuilds it from the realm before the player is placed in it.
        s.setMood(p, 2);
        Beats.mendApt(s);
        rebuildApt(s);
        s.hold(apt(s, 0.5, G, 0.5), 5);
        // The player starts on foot in rider variant 1 with the chain hidden.
        rider(p, false, 1, false);
        HfRider.unbike(p);
        // The spot is given in StoryPlan.APT coordinates, facing yaw 180.
        s.carry(p, FlashbackLayout.Area.HF_STORY, new Vec3(StoryPlan.APT[0] + 0.5, 64.5, StoryPlan.APT[1] + 2.5 - 0.3), 180, false);
        Beats.aptSet(s);
        // Lucifer faces the player's seat; the camera holds on his face.
        Vec3 face = apt(s, 0.5, G, -0.4);
        Vec3 eye = Beats.pov(s, F);
        HfLuciferEntity luc = Beats.lucifer(s, face, 0, 1);
        luc.lookAt(eye);
        Vec3 look = face.add(0, 1.62, 0);
        // Both keys share one position and target, so the camera holds still on Lucifer.
        cam(p, false, Hellfire.look(eye.add(0, 0.2, -0.06), look, 0),
                Hellfire.look(eye.add(0, 0.2, -0.06), look, 4000));
    }

    static void rebuildApt(Hellfire.Show s) {
        Realm realm = Realm.of(Flashback.KEY);
        if (realm == null) return;
        // Rebuilds apt-relative x from -22 to 22 and z from -26 to 13, for y from F (63) to 81.
        Vec3 a = apt(s, -22, 0, -26);
        Vec3 b = apt(s, 22, 0, 13);
        try {
            realm.rebuild(s.level, (int) Math.floor(a.x), F, (int) Math.floor(a.z),
                    (int) Math.floor(b.x), 81, (int) Math.floor(b.z), false);
        } catch (RuntimeException ex) {
            Hellfire.LOG.warn("Infinity Bound: couldn't put the loft back", ex);
        }
    }

    static void blowWindows(Hellfire.Show s, boolean loud) {
        // Scans from floor height G up to 14 blocks above it, across the loft's footprint.
        BlockPos a = BlockPos.containing(apt(s, -21, G, -25));
        BlockPos b = BlockPos.containing(apt(s, 21, G + 14, 12));
        Hellfire.touched(s, a, b);
        int n = 0;
        for (BlockPos at : BlockPos.betweenClosed(a, b)) {
            BlockState state = s.level.getBlockState(at);
            // Only light blue stained glass panes, glass and glass panes are removed.
            if (!state.is(Blocks.LIGHT_BLUE_STAINED_GLASS_PANE)
                    && !state.is(Blocks.GLASS)
                    && !state.is(Blocks.GLASS_PANE)) continue;
            s.level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
            // When loud, every fourth removed pane (counts 0, 4, 8 …) throws particles, which
            // limits the particle count.
            if (loud && (n++ & 3) == 0) {
                s.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.3);
            }
        }
        if (loud) {
            Vec3 front = apt(s, 0.5, G + 5, -6);
            // Four break sounds spread 9 blocks apart along x (offsets -13.5, -4.5, 4.5, 13.5),
            // rising in pitch from 0.6 to 1.05.
            for (int i = 0; i < 4; i++) {
                s.level.playSound(null, front.x + (i - 1.5) * 9.0, front.y, front.z,
                        SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3.0f, 0.6f + 0.15f * i);
            }
        }
    }

    static void burnTalk(Hellfire.Show s, ServerPlayer p, State ch) {
        // Waits until the show reports it is ready for the next step.
        if (!s.ready()) return;
        if (s.luc == null || s.luc.isRemoved()) {
            // Lucifer is gone: set the beat up again.
            burnEnter(s, p);
            return;
        }
        // Steps 0 to 3 are Lucifer's question and lines. Step 4 plays the devil reveal effects and
        // moves the beat to part 1. Later steps do nothing.
        switch (s.step) {
            case 0 -> s.ask(p, s.luc, "ch6.luc.b1", "ch6.choice.b1a", "ch6.choice.b1b");
            case 1 -> s.say(p, s.luc, "ch6.luc.b2");
            case 2 -> s.say(p, s.luc, "ch6.luc.b3");
            case 3 -> {
                s.luc.act(2);
                s.say(p, s.luc, "ch6.luc.b4");
            }
            case 4 -> {
                s.luc.act(1);
                StoryNet.devil(p, 8);
                ScreenFx.flash(p, 0xa01000, 8);
                ScreenFx.shake(p, 14, 0.8f);
                Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 0.8f);
                Hellfire.playTo(p, SoundEvents.WITHER_AMBIENT, 0.5f, 0.5f);
                sub(s, 1);
            }
            default -> {
            }
        }
    }


}
