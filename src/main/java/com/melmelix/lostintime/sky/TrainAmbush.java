/*
 * Runs the four train steps of a story session (ridge, ambush, assault and capture), each as a
 * Phase whose enter sets up the world and whose tick walks a small stage machine. Per-run state
 * lives in the SkyFight.Run from SkyFight.fresh/run: r.stage, the counters r.t and r.real, r.done,
 * and the once-per-run flags in r.ids ("train_built", "span_blown", "out"). The train is a moving
 * TrainActorEntity stored under "train" until buildTrain discards it and places the block train,
 * after which ensureActor never spawns it again. The plunger event handler calls blow to leave the
 * ridge for the ambush, and the capture ends by moving everyone to the fortress area.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.HydraBlocks;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.flashback.sets.hydra.LitSpots;
import com.melmelix.flashback.sets.hydra.plan.M;
import com.melmelix.flashback.sets.hydra.plan.TrainCars;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.lostintime.LitCues;
import com.melmelix.lostintime.LitSounds;
import com.melmelix.lostintime.Pacing;
import com.melmelix.registry.ModEntities;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Chapter three's train sequence: the briefing on the ridge, the ambush at the
 * blown span, the assault on the stopped train, and the officer's capture.
 *
 * <p>The train is a {@link TrainActorEntity} until it stops, then it is rebuilt
 * from blocks.
 */
@EventBusSubscriber(modid = "melmelix")
final class TrainAmbush {

    /**
     * Prefix for the dialogue keys passed to Squad.chatter; MSG below prefixes the hint and
     * title-card keys.
     */
    static final String LINE = "dialogue.melmelix.ch3.train.";
    static final String MSG = "message.melmelix.ch3.train.";

    /**
     * Every trooper spawned here carries this tag, and alive counts soldiers by it, so heavies
     * (which also get TAG + "_heavy") are counted too.
     */
    static final String TAG = "ib_lit_train";

    /**
     * Passed to TrainActorEntity.run both when the train departs from the ridge and when the
     * ambush has to start it late.
     */
    private static final float SPEED = 0.62F;
    /**
     * Set-local x the train's front must reach (see frontX) before the plunger goes live in ridge
     * stage 3.
     */
    private static final double ARM_X = -10.0;
    /**
     * Once the front passes this set-local x during stage 3, the squad blows the span on its own.
     */
    private static final double LATE_X = 30.0;

    private TrainAmbush() {
    }

    /**
     * Binds each train SessionStep to its phase object through SkyFight.phase.
     */
    static void register() {
        SkyFight.phase(SessionStep.TRAIN_RIDGE, new Ridge());
        SkyFight.phase(SessionStep.TRAIN_AMBUSH, new Ambush());
        SkyFight.phase(SessionStep.TRAIN_ASSAULT, new Assault());
        SkyFight.phase(SessionStep.TRAIN_CAPTURE, new Capture());
    }

    /**
     * Members who are offline (getPlayer returns null) are skipped, and a player is synced only
     * when ChapterProgress.setMark returns true.
     */
    static void markAll(StorySession s, String mark) {
        for (UUID id : s.members()) {
            ServerPlayer p = s.server().getPlayerList().getPlayer(id);
            if (p != null && ChapterProgress.setMark(p, mark)) {
                ChapterProgress.sync(p);
            }
        }
    }

    /** The train, once it exists. */
    static TrainActorEntity actor(StorySession s) {
        // Yields null when nothing is stored, when the stored entity is dead, or when it is not a
        // TrainActorEntity.
        return SkyFight.get(s, "train") instanceof TrainActorEntity t && t.isAlive() ? t : null;
    }

    /**
     * A new train is spawned at set-local (-232, 64, 0) only when none is alive and the block
     * train has not been built, so after buildTrain this returns null for the rest of the run and
     * callers read null as "no moving train".
     */
    static TrainActorEntity ensureActor(StorySession s) {
        TrainActorEntity t = actor(s);
        if (t == null && !SkyFight.run(s).ids.containsKey("train_built")) {
            ServerLevel level = s.level();
            Vec3 at = s.at(-232.0, 64.0, 0.0);
            if (level == null) {
                return null;
            }
            t = TrainActorEntity.create(level, at.x, at.y, at.z);
            s.spawn(t);
            SkyFight.put(s, "train", t);
        }
        return t;
    }

    /** Set-local x of the front of the train, or NaN. */
    static double frontX(StorySession s) {
        TrainActorEntity t = actor(s);
        ServerLevel level = s.level();
        if (t == null || level == null) {
            return Double.NaN;
        }
        // The game time is masked to its low 31 bits so rearX always gets a non-negative value.
        double rear = t.rearX(level.getGameTime() & 0x7fffffffL);
        // The rear is converted to set-local x and 67 - 1 is added because the block train is 67
        // cells long (buildTrain's tx runs 0..66). For example, a rear at local -100 gives a front
        // at -34.
        return s.local(new Vec3(rear, t.getY(), t.getZ())).x
                + 67.0 - 1.0;
    }

    /**
     * Replaces the train entity with the train's blocks from {@link TrainCars},
     * once per run.
     */
    static void buildTrain(StorySession s) {
        SkyFight.Run r = SkyFight.run(s);
        ServerLevel level = s.level();
        if (level == null || r.ids.containsKey("train_built")) {
            return;
        }
        // The flag goes in before anything else, so later calls from Assault.enter or
        // Capture.enter return at once and the blocks are placed only one time per run.
        r.ids.put("train_built", UUID.randomUUID());
        TrainActorEntity t = actor(s);
        if (t != null) {
            t.discard();
        }

        // With x0 = -32 the train covers set-local x -32..34, y 64..72 and z -3..3. Ambush.enter
        // brakes the moving train at this same x0 so the blocks appear where it stopped.
        final int x0 = -32;
        final int h = 3;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int tx = 0; tx < 67; tx++) {
            for (int y = 64; y <= 72; y++) {
                for (int tz = -h; tz <= h; tz++) {
                    int c = TrainCars.cell(tx, y, tz);
                    // Cell 0 is empty, and the block already in the world at that spot is left in
                    // place.
                    if (c == 0) {
                        continue;
                    }
                    Vec3 w = s.at(x0 + tx, y, tz);
                    pos.set(w.x, w.y, w.z);
                    level.setBlock(pos, HydraBlocks.state(c), Block.UPDATE_CLIENTS
                            | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        // The touched box is one cell larger on every side than the placed volume: x -33..35, y
        // 63..73, z -4..4.
        s.touched(x0 - 1, 63, -h - 1,
                x0 + 67, 73, h + 1);
    }

    /** Opens the officer car's door. */
    static void openOfficerCar(StorySession s) {
        ServerLevel level = s.level();
        if (level == null) {
            return;
        }
        // Only tx 13 (set-local x -19) holds the officer-car door; y 66 and 67 are its two halves,
        // and only blocks that really are iron doors are changed.
        for (int tx : new int[]{13}) {
            for (int y = 66; y <= 67; y++) {
                Vec3 w = s.at(-32 + tx, y, 0.0);
                BlockPos p = BlockPos.containing(w);
                BlockState st = level.getBlockState(p);
                if (st.is(Blocks.IRON_DOOR)) {
                    level.setBlock(p, st.setValue(DoorBlock.OPEN, true),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        // -18.5 is the centre of the door column at x -19, so the sound comes from the door
        // itself.
        Vec3 d = s.at(-18.5, 66.0, 0.5);
        level.playSound(null, d.x, d.y, d.z, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.4f,
                0.7f);
    }

    /** Blows a gap in the span, once per run, with the blast effects. */
    static void blowSpan(StorySession s) {
        ServerLevel level = s.level();
        SkyFight.Run r = SkyFight.run(s);
        if (level == null || r.ids.containsKey("span_blown")) {
            return;
        }
        // Set before the blocks are cleared, so a second call in the same run (the ambush and the
        // assault both call this) changes nothing.
        r.ids.put("span_blown", UUID.randomUUID());

        // Clear the gap; the edge columns are left ragged.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The gap spans set-local x 44..50, z -5..5 and y 59..65. Only the two end columns (x 44
        // and 50) can keep a block, and only where M.hash(..., 77) % 3 == 0.
        for (int x = 44; x <= 50; x++) {
            for (int z = -5; z <= 5; z++) {
                for (int y = 59; y <= 65; y++) {
                    boolean edge = x == 44 || x == 50;
                    if (edge && M.hash(x, y, z, 77) % 3 == 0) {
                        continue;                // a fringe, not a cliff
                    }
                    Vec3 w = s.at(x, y, z);
                    pos.set(w.x, w.y, w.z);
                    // Air is not rewritten, so no block update is sent for cells that are already
                    // empty.
                    if (!level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS
                                | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
        s.touched(44, 59, -5,
                50, 65, 5);

        Vec3 b = SkyFight.at(s, LitSpots.BLAST);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, b.x, b.y, b.z, 3, 3, 1, 3, 0);
        level.sendParticles(ParticleTypes.FLAME, b.x, b.y, b.z, 120, 3.5, 1.5, 4, 0.12);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, b.x, b.y + 1, b.z, 80, 3.0, 2.0, 4, 0.05);
        level.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.POLISHED_BLACKSTONE.defaultBlockState()),
                b.x, b.y, b.z, 160, 3, 1, 4, 0.4);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 12.0f, 0.6f);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.BLOCKS, 8.0f, 0.5f);
        // Every present player gets a 30-tick shake and a personal explosion sound on top of the
        // world sound.
        for (ServerPlayer p : s.present()) {
            ScreenFx.shake(p, 30, 1.0f);
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.BLOCKS, 1.0f, 0.5f);
        }
    }

    /** Long-lived scorch at the blast; touches nothing. */
    static void smoulder(StorySession s, ServerLevel level) {
        // Does nothing until blowSpan has run, then emits only on game ticks that are multiples of
        // 6.
        if (!SkyFight.run(s).ids.containsKey("span_blown")
                || level.getGameTime() % 6 != 0) {
            return;
        }
        Vec3 b = SkyFight.at(s, LitSpots.BLAST);
        // The two smoke sources sit 3.5 blocks either side of the blast point in x, near the two
        // torn ends of the gap.
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, b.x - 3.5, b.y, b.z, 2, 0.8, 0.2,
                3, 0.01);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, b.x + 3.5, b.y, b.z, 1, 0.8, 0.2,
                3, 0.01);
        level.sendParticles(ParticleTypes.FLAME, b.x - 3.5, b.y + 0.2, b.z, 3, 0.4, 0.3, 3, 0.01);
    }

    /** A hostile trooper at a set-local spot; heavies get triple health and extra armor. */
    static HydraSoldierEntity trooper(StorySession s, Vec3 local, boolean heavy) {
        // Returns null when the level is missing or the entity type fails to create one; the
        // trooper is spawned with a random yaw in [-180, 180).
        ServerLevel level = s.level();
        if (level == null) {
            return null;
        }
        Vec3 at = SkyFight.at(s, local);
        HydraSoldierEntity e = ModEntities.HYDRA_SOLDIER.get().create(level);
        if (e == null) {
            return null;
        }
        e.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0f - 180.0f, 0.0f);
        e.addTag("melmelix_hydra");
        e.addTag(TAG);
        e.setCalm(false);
        if (heavy) {
            var hp = e.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                // Base max health is tripled, and health is then set to the new maximum so the
                // heavy spawns at full health. Armor gets a flat +8.
                hp.setBaseValue(hp.getBaseValue() * 3.0);
                e.setHealth(e.getMaxHealth());
            }
            var armor = e.getAttribute(Attributes.ARMOR);
            if (armor != null) {
                armor.setBaseValue(armor.getBaseValue() + 8.0);
            }
            e.addTag(TAG + "_heavy");
        }
        s.spawn(e);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.6, at.z, 6, 0.3, 0.4, 0.3,
                0.02);
        return e;
    }

    /**
     * Counts living tagged soldiers in a box centred on set-local (0, 64, 0) and grown by 160, 80
     * and 60 on each side, so it spans 320 by 160 by 120 blocks. It returns 0 when there is no
     * level.
     */
    static int alive(StorySession s) {
        ServerLevel level = s.level();
        if (level == null) {
            return 0;
        }
        Vec3 c = SkyFight.at(s, new Vec3(0.0, 64.0, 0.0));
        return level.getEntitiesOfClass(HydraSoldierEntity.class,
                new AABB(c, c).inflate(160, 80, 60),
                e -> e.isAlive() && e.getTags().contains(TAG)).size();
    }

    /** Wave one, on the train. */
    static void wave1(StorySession s) {
        // Scales with the present players and counts at least one, so none or one player gives 6
        // troopers, and three players give 10.
        int n = 4 + 2 * Math.max(1, s.present().size());
        List<Vec3> spots = new ArrayList<>();
        int x0 = -32;
        double roof = 70.0;
        double walk = 64.0;
        // [x, y, z]; later rounds of the list are shifted along x
        double[][] base = {
                {x0 + 15 + 3, roof, 0.5},
                {x0 + 28 - 3, roof, 0.5},
                {x0 + 15 + 6, walk, 4.5},
                {x0 + 28 - 4, walk, -3.5},
                {x0 + 30 + 3, 66.0, 1.5},
                {x0 + 40 - 3, 66.0, -1.5},
                {x0 + 0 + 4, roof, 0.5},
                {x0 + 13 - 2, walk, 4.5},
                {x0 + 42 + 2, walk, -3.5},
                {x0 + 15 + 10, walk, 4.5},
                {x0 + 15 + 9, roof, 0.5},
                {x0 + 0 + 8, walk, -3.5},
        };
        // Spots cycle through the 12 base entries, and each later pass moves them 1.5 further
        // along x. With six players n = 16, so i = 12 reuses base[0] at x -14 + 0.5 + 1.5 = -12.
        for (int i = 0; i < n; i++) {
            double[] b = base[i % base.length];
            spots.add(new Vec3(b[0] + 0.5 + (i / base.length) * 1.5, b[1], b[2]));
        }
        for (Vec3 v : spots) {
            trooper(s, v, false);
        }
    }

    /** Wave two: a heavy on the roof and troopers alternating along both sides. */
    static void wave2(StorySession s) {
        // Gives n normal troopers plus the heavy, so one player faces 5 normal troopers and 1
        // heavy.
        int n = 3 + 2 * Math.max(1, s.present().size());
        int x1 = 34;
        trooper(s, new Vec3(x1 - 4.5, 70.0, 0.5), true);
        for (int i = 0; i < n; i++) {
            // Even i stand at z 4.5 and odd i at z -3.5, and each pair shares x = 31.5 - (i / 2) *
            // 2: i 0 and 1 stand at 31.5, i 2 and 3 at 29.5.
            double z = i % 2 == 0 ? 4.5 : -3.5;
            trooper(s, new Vec3(x1 - 2.5 - (i / 2) * 2.0, 64.0, z), false);
        }
    }

    /** Periodic flak: a muzzle flash at the gun and a burst overhead. */
    static void flak(StorySession s, ServerLevel level) {
        // Fires on game ticks that are multiples of 34.
        if (level.getGameTime() % 34 != 0) {
            return;
        }
        Vec3 gun = s.at(3.5, 71.0, 0.5);
        level.sendParticles(ParticleTypes.FLASH, gun.x, gun.y, gun.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, gun.x, gun.y + 0.5, gun.z, 6, 0.2,
                0.3, 0.2, 0.03);
        double a = level.random.nextDouble() * Math.PI * 2;
        // The burst is on a 30-block circle around the gun at a random angle, and 40 to 65 blocks
        // above it.
        Vec3 burst = gun.add(Math.cos(a) * 30, 40 + level.random.nextDouble() * 25,
                Math.sin(a) * 30);
        level.sendParticles(ParticleTypes.EXPLOSION, burst.x, burst.y, burst.z, 2, 1.5, 1.5,
                1.5, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, burst.x, burst.y, burst.z, 12, 1.5, 1.5,
                1.5, 0.02);
        level.playSound(null, gun.x, gun.y, gun.z, LitSounds.FLAK.get(),
                SoundSource.HOSTILE, 4.0f, 0.9f + level.random.nextFloat() * 0.2f);
    }

    /*--------------------------------------------------------------------
     * The ridge
     *------------------------------------------------------------------*/

    private static final Object[][] BRIEF = {
            {1, 0, "train.brief.1", 110},
            {110, 1, "train.brief.2", 80},
            {190, 0, "train.brief.3", 120},
            {310, 0, "train.brief.4", 130},
            {440, 2, "train.brief.5", 100},
            {540, 0, "train.brief.6", 100},
    };
    /**
     * Rows are {start tick, speaker index, key suffix under dialogue.melmelix.ch3., display
     * length}, as read by lines. The last row starts at 540 and runs 100 ticks, which ends exactly
     * at BRIEF_END.
     */
    private static final int BRIEF_END = 640;

    /** The briefing on the ridge, then the train's approach and the plunger. */
    static final class Ridge implements Phase {

        /**
         * Resets the run and respawn point, sets cloud scroll to 0, marks the chapter, shows the
         * title, places the squad on the ridge and spawns the train so it is waiting during the
         * briefing.
         */
        @Override
        public void enter(StorySession s) {
            SkyFight.fresh(s);
            SkyFight.setRespawn(s, LitSpots.RIDGE, -75);
            s.setCloudScroll(0);
            markAll(s, "lit.fb.alps");

            for (ServerPlayer p : s.present()) {
                TitleCard.show(p, Component.translatable(MSG + "title"),
                        Component.translatable(MSG + "sub"), 100);
            }
            LitCues.cue(s, 1);
            Squad.ensure(s, LitSpots.SQUAD_RIDGE,
                    new Vec3(LitSpots.RIDGE.x, LitSpots.RIDGE.y, LitSpots.RIDGE.z), true);
            ensureActor(s);
        }

        @Override
        public void tick(StorySession s) {
            // Stages: 0 waits for the group at the lookout, 1 plays the briefing, 2 runs the train
            // until it is in range, 3 keeps the plunger live, and 4 is set by blow once the ambush
            // starts.
            SkyFight.Run r = SkyFight.fresh(s);
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }
            Squad.ensure(s, LitSpots.SQUAD_RIDGE, null, false);
            TrainActorEntity t = ensureActor(s);
            if (t != null) {
                // syncPos is called every ridge tick while the moving train exists.
                t.syncPos();
            }
            CastEntity sarge = Squad.sergeant(s);

            switch (r.stage) {
                case 0 -> {
                    SkyFight.hint(s, r, MSG + "meet");
                    // everyone at the lookout with the sergeant starts the briefing
                    if (s.allPresent(p -> SkyFight.inFor(s, p, LitSpots.LOOKOUT, sarge), null)) {
                        r.stage = 1;
                        r.t = 0;
                        r.real = 0;
                        // Lets the briefing be skipped up to two ticks past its real end, counted
                        // from the step's current tick count.
                        s.skippableUntil(s.stepTicks()
                                + Infiltration.timeline(BRIEF, BRIEF_END).realEnd() + 2);
                    }
                }
                case 1 -> {
                    faceSquad(s);
                    // When SkyFight.pace does not advance the timeline this tick, the stage
                    // returns here before any line can be spoken.
                    if (!SkyFight.pace(r, Infiltration.timeline(BRIEF, BRIEF_END))) {
                        return;
                    }
                    // lines speaks only rows whose start equals r.t exactly, so each row fires on
                    // the single tick where the timeline reaches it.
                    lines(s, BRIEF, r.t, BRIEF_END);
                    if (r.t >= BRIEF_END) {
                        r.stage = 2;
                        r.t = 0;
                        // The first whistle marks the end of the briefing; a second one plays when
                        // the train passes set-local -82.
                        whistle(s, level, t);
                    }
                }
                case 2 -> {
                    r.t++;
                    // Depart after a short pause.
                    if (r.t >= 50 && t != null && t.mode() == 0) {
                        t.run(SPEED);
                    }
                    SkyFight.hint(s, r, MSG + "wait");
                    double front = frontX(s);
                    // frontX is NaN when there is no train or level, so the arming checks are
                    // skipped entirely in that case.
                    if (r.t > 50 && !Double.isNaN(front)) {
                        if (front > -82.0
                                && !r.ids.containsKey("out")) {
                            r.ids.put("out", UUID.randomUUID());
                            whistle(s, level, t);
                        }
                        if (front >= ARM_X) {
                            r.stage = 3;
                            r.t = 0;
                            // the plunger is live now
                            for (ServerPlayer p : s.present()) {
                                TitleCard.show(p, Component.translatable(MSG + "now")
                                        .withStyle(ChatFormatting.GOLD), Component.empty(), 40);
                                p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(),
                                        SoundSource.MASTER, 1, 0.8f);
                            }
                            Squad.chatter(s, 0, LINE + "now");
                        }
                    }
                }
                case 3 -> {
                    r.t++;
                    SkyFight.hint(s, r, MSG + "plunger");
                    // Too late for the plunger: the squad blows the span anyway.
                    if (frontX(s) >= LATE_X) {
                        Squad.chatter(s, 0, LINE + "late");
                        blow(s);
                    }
                }
                default -> {
                }
            }
            // The train is already built from blocks: go straight to the ambush.
            if (t == null && r.stage >= 2 && r.stage < 4
                    && SkyFight.run(s).ids.containsKey("train_built")) {
                blow(s);
            }
        }

        private static void whistle(StorySession s, ServerLevel level, TrainActorEntity t) {
            // Sounds 63 blocks ahead of the train's position and 6 up, or at set-local (-82, 70,
            // 0) when there is no moving train.
            Vec3 at = t != null ? t.position().add(63.0, 6.0, 0.0)
                    : s.at(-82.0, 70.0, 0.0);
            level.playSound(null, at.x, at.y, at.z, LitSounds.WHISTLE.get(),
                    SoundSource.AMBIENT, 16.0f, 1.0f);
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // Drops any pin SkyFight holds for the rejoining player.
            SkyFight.fresh(s).pins.remove(p.getUUID());
        }
    }

    /** Turns the squad toward the players. */
    private static void faceSquad(StorySession s) {
        // Yaw, head yaw and body rotation are all set to the same value so each member turns fully
        // at once; the look target is 1.5 blocks above the centroid.
        Vec3 c = SkyFight.centroid(s, SkyFight.at(s, LitSpots.RIDGE));
        for (CastEntity e : Squad.all(s)) {
            e.getLookControl().setLookAt(c.x, c.y + 1.5, c.z);
            float yaw = SkyFight.yawTo(e.position(), c);
            e.setYRot(yaw);
            e.setYHeadRot(yaw);
            e.yBodyRot = yaw;
        }
    }

    /** Shared scene-line speaker; a negative speaker index means the officer. */
    private static void lines(StorySession s, Object[][] lines, int t, int end) {
        // The speaker column picks the officer when it is negative and the squad member with that
        // index otherwise. The display length passes through SkyFight.show together with the
        // timeline.
        Pacing.Timeline tl = Infiltration.timeline(lines, end);
        for (Object[] l : lines) {
            if ((int) l[0] == t) {
                String key = "dialogue.melmelix.ch3." + l[2];
                CastEntity who = (int) l[1] < 0 ? officer(s) : Squad.get(s, (int) l[1]);
                SkyFight.say(s, who, key, SkyFight.show(tl, t, key, (int) l[3]));
            }
        }
    }

    /**
     * Ends the ridge step and starts the ambush. Does nothing outside the ridge
     * step or while a transition is under way.
     */
    static void blow(StorySession s) {
        // Both the plunger handler and the ridge tick can call this on the same tick; the step and
        // transition checks make sure the advance happens only once.
        if (s.step() != SessionStep.TRAIN_RIDGE || s.transitioning()) {
            return;
        }
        SkyFight.Run r = SkyFight.run(s);
        // Stage 4 sends the ridge switch to its default branch and stops the built-train check
        // from calling blow again.
        r.stage = 4;
        s.advance(SessionStep.TRAIN_AMBUSH);
    }

    /** The plunger: blows the span once the train is in range; the squad reacts otherwise. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlunger(PlayerInteractEvent.RightClickBlock event) {
        // Handles only server-side clicks by players whose session is in the TRAIN area.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        StorySession s = Sessions.of(p);
        if (s == null || s.area() != FlashbackLayout.Area.TRAIN) {
            return;
        }
        // The plunger spot is a block centre, so 0.5 is taken off x and z before finding its block
        // position.
        Vec3 lever = s.at(LitSpots.PLUNGER.x - 0.5, LitSpots.PLUNGER.y, LitSpots.PLUNGER.z - 0.5);
        if (!event.getPos().equals(BlockPos.containing(lever))) {
            return;
        }
        // A click on the plunger block is cancelled in every step, so the block itself never
        // reacts; it only drives the scene while the session is in the ridge step.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (s.step() != SessionStep.TRAIN_RIDGE) {
            return;
        }

        SkyFight.Run r = SkyFight.run(s);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.0f, 0.6f);

        // Stage 3 blows the span, stage 2 gets the early line from speaker 0, stages 0 and 1 get a
        // wait line from speaker 2, and any later stage plays only the click sound.
        if (r.stage == 3) {
            blow(s);
        } else if (r.stage == 2) {
            // too early
            Squad.chatter(s, 0, LINE + "early");
        } else if (r.stage < 2) {
            Squad.chatter(s, 2, LINE + "wait");
        }
    }

    /*--------------------------------------------------------------------
     * The ambush
     *------------------------------------------------------------------*/

    /** The span blows and the train brakes; a short cutscene, then wave one. */
    static final class Ambush implements Phase {

        /**
         * Upper limit in ticks for this step; the tick moves on to the assault when r.t reaches
         * it, even if the train never stopped.
         */
        static final int LENGTH = 230;

        @Override
        public void enter(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            SkyFight.setRespawn(s, LitSpots.RIDGE, -75);
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }

            TrainActorEntity t = ensureActor(s);
            // A train whose mode is not 1 is moved to set-local (-120, 64, 0) and started, so it
            // still arrives at the blast when the ridge was cut short.
            if (t != null && t.mode() != 1) {
                // Not running yet: start it short of the span.
                Vec3 at = s.at(-120.0, 64.0, 0.0);
                t.teleportTo(at.x, at.y, at.z);
                t.run(SPEED);
            }

            blowSpan(s);
            if (t != null) {
                // The brake point is the world x of set-local -32, the same x0 buildTrain uses, so
                // the block train replaces the entity where it halts.
                t.brake(s.at(-32.0, 64.0, 0.0).x);
                level.playSound(null, t.getX() + 30.0, t.getY() + 2, t.getZ(),
                        LitSounds.BRAKES.get(), SoundSource.HOSTILE, 10.0f, 1.0f);
            }
            markAll(s, "lit.fb.ambush");
            LitCues.cue(s, 11);
            r.t = 0;
            camera(s);
        }

        /** The ambush cutscene: the blast from the ridge, then along the train. */
        private static void camera(StorySession s) {
            // Six keys: two from the ridge looking at the blast, two low shots toward the middle
            // and the nose, one from above the ridge. The path is played for every present player.
            Vec3 look = SkyFight.at(s, LitSpots.RIDGE).add(4.0, 3.2, 3.0);
            Vec3 blast = SkyFight.at(s, LitSpots.BLAST);
            Vec3 mid = s.at(0.0, 66.0, 0.0);

            Vec3 low = s.at(-24.0, 68.0, 24.0);
            Vec3 low2 = s.at(8.0, 66.0, 16.0);
            Vec3 nose = s.at(28.0, 67.0, 0.0);
            Vec3 high = SkyFight.at(s, LitSpots.RIDGE).add(2.0, 5.0, 4.0);

            List<SceneCam.Key> keys = new ArrayList<>();
            keys.add(new SceneCam.Key(look, SkyFight.yawTo(look, blast),
                    SkyFight.pitchTo(look, blast), 0));
            keys.add(new SceneCam.Key(look.add(0, 0.6, 0), SkyFight.yawTo(look, blast),
                    SkyFight.pitchTo(look, blast), 30));
            keys.add(new SceneCam.Key(low, SkyFight.yawTo(low, mid),
                    SkyFight.pitchTo(low, mid), 40));
            keys.add(new SceneCam.Key(low2, SkyFight.yawTo(low2, nose),
                    SkyFight.pitchTo(low2, nose), 70));
            keys.add(new SceneCam.Key(low2.add(2.0, 0.5, 1.0), SkyFight.yawTo(low2, nose),
                    SkyFight.pitchTo(low2, nose), 45));
            keys.add(new SceneCam.Key(high, SkyFight.yawTo(high, mid),
                    SkyFight.pitchTo(high, mid), 45));
            SceneCam.play(s.present(), new SceneCam.Path(keys, -1, true, false));
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }
            r.t++;
            // Each tick renews a 10-tick hold and zeroes velocity, keeping players still for the
            // whole cutscene.
            for (ServerPlayer p : s.present()) {
                Cutscenes.hold(p, 10);
                p.setDeltaMovement(Vec3.ZERO);
            }

            smoulder(s, level);
            TrainActorEntity t = actor(s);
            if (t != null) {
                t.syncPos();
            }
            // While the train is still moving, players get a light shake every 10 ticks.
            if (t != null && r.t % 10 == 0 && !t.stopped()) {
                for (ServerPlayer p : s.present()) {
                    ScreenFx.shake(p, 12, 0.18f);
                }
            }

            // Once the train has stopped, rebuild it from blocks and spawn wave one.
            if (!r.done && (t == null || t.stopped()) && r.t > 20) {
                r.done = true;
                buildTrain(s);
                Vec3 m = s.at(1.5, 65.0, 0.5);
                level.sendParticles(ParticleTypes.CLOUD, m.x, m.y, m.z, 60,
                        67 / 3.0, 1.0, 3, 0.05);
                level.playSound(null, m.x, m.y, m.z, SoundEvents.ANVIL_LAND,
                        SoundSource.BLOCKS, 3.0f, 0.5f);
                wave1(s);
            }
            if (r.t >= LENGTH) {
                // When the train never reported stopped within LENGTH ticks, the block train and
                // wave one are forced here before advancing.
                if (!r.done) {
                    r.done = true;
                    buildTrain(s);
                    wave1(s);
                }
                s.advance(SessionStep.TRAIN_ASSAULT);
            }
        }
    }

    /*--------------------------------------------------------------------
     * The assault
     *------------------------------------------------------------------*/

    /** The fight on the train: wave one, wave two, then the officer car opens. */
    static final class Assault implements Phase {

        @Override
        public void enter(StorySession s) {
            // buildTrain and blowSpan are guarded by run flags, so calling them here only fills in
            // what is missing, whatever step came before.
            SkyFight.Run r = SkyFight.fresh(s);
            SkyFight.setRespawn(s, LitSpots.BRIDGE_WEST, -90);
            markAll(s, "lit.fb.ambush");
            buildTrain(s);
            blowSpan(s);
            ensureLines(s);
            LitCues.cue(s, 2);
            Squad.chatter(s, 0, LINE + "go");
            // Wave one is spawned only if no tagged trooper is alive, which avoids doubling the
            // wave the ambush already spawned.
            if (alive(s) == 0) {
                wave1(s);
            }
            r.stage = 0;
            r.t = 0;
        }

        /** Strings each missing zipline whose start point is ready. */
        private static void ensureLines(StorySession s) {
            // Runs on enter and every tick, so a zipline whose start is not yet ready
            // (SkyFight.ready) is retried later instead of being skipped for good.
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }
            for (int i = 0; i < LitSpots.ZIP_FROM.length; i++) {
                // A line already stored under "zip" + i is kept, so each index gets at most one
                // live ZiplineEntity.
                if (SkyFight.get(s, "zip" + i) instanceof ZiplineEntity) {
                    continue;
                }
                Vec3 a = SkyFight.at(s, LitSpots.ZIP_FROM[i]);
                Vec3 b = SkyFight.at(s, LitSpots.ZIP_TO[i]);
                if (!SkyFight.ready(level, a)) {
                    continue;
                }
                ZiplineEntity z = ZiplineEntity.create(level, a, b);
                s.spawn(z);
                SkyFight.put(s, "zip" + i, z);
                level.playSound(null, a.x, a.y, a.z, SoundEvents.CROSSBOW_SHOOT,
                        SoundSource.PLAYERS, 1.5f, 0.6f);
                level.playSound(null, b.x, b.y, b.z, SoundEvents.CHAIN_PLACE,
                        SoundSource.PLAYERS, 1.5f, 0.6f);
            }
        }

        // Squad positions on the bridge, alternating sides.
        private static final Vec3[] SQUAD_BRIDGE = {
                new Vec3(-51.5, 64.0, -4.5),
                new Vec3(-48.5, 64.0, 4.5),
                new Vec3(-45.5, 64.0, -4.5),
                new Vec3(-42.5, 64.0, 4.5),
        };

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }
            r.t++;
            ensureLines(s);
            smoulder(s, level);
            flak(s, level);

            // The squad arrives on the bridge after a delay, then gives covering fire.
            if (r.t == 80) {
                Squad.ensure(s, SQUAD_BRIDGE,
                        new Vec3(-32.0, 64.0, 0.0), true);
            }
            if (r.t > 80) {
                Squad.fire(s, 40.0);
            }

            int alive = alive(s);
            switch (r.stage) {
                case 0 -> {
                    SkyFight.hint(s, r, MSG + (onTrain(s) ? "fight" : "zip"));
                    // One leftover trooper is enough to move on, but only after 60 ticks; r.t is
                    // reset so wave two is checked only after 40 further ticks.
                    if (alive <= 1 && r.t > 60) {
                        r.stage = 1;
                        r.t = 0;
                        Squad.chatter(s, 3, LINE + "engine");
                        wave2(s);
                    }
                }
                case 1 -> {
                    SkyFight.hint(s, r, MSG + "fight");
                    // Wave two must be fully cleared, heavy included, since alive counts every
                    // soldier carrying TAG.
                    if (alive == 0 && r.t > 40) {
                        r.stage = 2;
                        openOfficerCar(s);
                        Squad.chatter(s, 0, LINE + "officer");
                    }
                }
                case 2 -> {
                    SkyFight.hint(s, r, MSG + "car");
                    // Any one player entering the officer-car zone moves the whole session to the
                    // capture.
                    if (SkyFight.anyIn(s, LitSpots.OFFICER_CAR) != null) {
                        s.advance(SessionStep.TRAIN_CAPTURE);
                    }
                }
                default -> {
                }
            }
        }

        private static boolean onTrain(StorySession s) {
            for (ServerPlayer p : s.present()) {
                if (SkyFight.in(s, p, LitSpots.TRAIN_ZONE)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // Replays music cue 2 only for the returning player.
            LitCues.cue(p, 2);
        }
    }

    /*--------------------------------------------------------------------
     * The capture
     *------------------------------------------------------------------*/

    static CastEntity officer(StorySession s) {
        return SkyFight.get(s, "officer") instanceof CastEntity c && c.isAlive() ? c : null;
    }

    /**
     * Same row layout as BRIEF; speaker -1 is the officer. Row 450, spoken by squad member 0, is
     * the tick where the tick below switches the officer's pose.
     */
    private static final Object[][] TALK = {
            {1, -1, "train.officer.1", 100},
            {100, 0, "train.officer.2", 110},
            {210, -1, "train.officer.3", 130},
            {340, -1, "train.officer.4", 110},
            {450, 0, "train.officer.5", 100},
            {550, 1, "train.officer.6", 90},
    };
    private static final int TALK_END = 640;

    static final class Capture implements Phase {

        @Override
        public void enter(StorySession s) {
            // Rebuilds the train and opens the door again, so the car is reachable even when this
            // step is entered directly.
            SkyFight.Run r = SkyFight.fresh(s);
            SkyFight.setRespawn(s, LitSpots.BRIDGE_WEST, -90);
            buildTrain(s);
            openOfficerCar(s);
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }

            // The officer is spawned only when none is alive, facing yaw -90 with its hands up,
            // and is stored under "officer" for officer().
            if (officer(s) == null) {
                Vec3 at = SkyFight.at(s, LitSpots.OFFICER);
                CastEntity o = CastEntity.spawn(level, CastRole.HYDRA_OFFICER,
                        0, at.x, at.y, at.z, -90);
                o.setScene(s.id);
                o.setActor(true);
                o.setPoseKey("hands_up");
                s.spawn(o);
                SkyFight.put(s, "officer", o);
            }

            // The sergeant is placed in the car, and the officer spot is passed as the second
            // argument to Squad.ensure.
            Squad.ensure(s, new Vec3[]{LitSpots.SERGEANT_CAR}, LitSpots.OFFICER, true);

            // bring anyone outside into the officer car
            for (ServerPlayer p : s.present()) {
                // Anyone outside the car is teleported to one block +x of the sergeant's spot.
                if (!SkyFight.in(s, p, LitSpots.OFFICER_CAR)) {
                    Vec3 in = SkyFight.at(s, LitSpots.SERGEANT_CAR.add(1.0, 0, 0));
                    p.teleportTo(in.x, in.y, in.z);
                }
            }
            r.t = 0;
            r.real = 0;
            // The limit here is the talk's real end plus 2, without adding the step's tick count
            // as the ridge does.
            s.skippableUntil(Infiltration.timeline(TALK, TALK_END).realEnd() + 2);
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            // No hint here; the officer is talking.
            CastEntity o = officer(s);
            // Players are held each tick, facing the officer's eyes while the officer exists.
            SkyFight.holdAll(s, r, o == null ? null : o.getEyePosition());
            if (o != null) {
                // "hands_up" is used until tick 450, then "crossed".
                o.setPoseKey(r.t < 450 ? "hands_up" : "crossed");
                Vec3 c = SkyFight.centroid(s, o.position());
                float yaw = SkyFight.yawTo(o.position(), c);
                o.setYRot(yaw);
                o.setYHeadRot(yaw);
                o.yBodyRot = yaw;
            }
            if (!SkyFight.pace(r, Infiltration.timeline(TALK, TALK_END))) {
                return;
            }
            lines(s, TALK, r.t, TALK_END);
            // r.done makes the hand-off run once. Holds are released before moveAll so players are
            // free to be moved to the fortress.
            if (r.t >= TALK_END && !r.done) {
                r.done = true;
                // Release the holds before moving everyone on.
                SkyFight.releaseAll(s, r);
                markAll(s, "lit.fb.officer");
                LitCues.cue(s, 12);
                s.moveAll(FlashbackLayout.Area.FORTRESS, HydraSpots.OUTSIDE, -170,
                        SessionStep.FORTRESS_OUTSIDE);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // Drops any pin SkyFight holds for the rejoining player, as the ridge does.
            SkyFight.fresh(s).pins.remove(p.getUUID());
        }
    }
}
