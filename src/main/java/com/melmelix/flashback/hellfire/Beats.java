/*
 * Runs the Hellfire flashback's story chapters on the server. enter() tears down the previous
 * scene, stages the set for the requested beat and hands a starting Phase to s.go. tick() then
 * dispatches on s.phase to one handler per phase; most handlers move through s.step only when
 * s.ready() allows. Each chapter closes by passing Phase.WAIT to s.go and starting s.fade, whose
 * callback calls enter for the next beat, so the story runs from the trailer through the garage,
 * night, morning, ring, road, modern venue and apartment before handing over to Ch6. Staged
 * entities are kept on the shared Show (s.extras, s.copters, s.dad, s.luc, s.bike, s.rig) so later
 * steps can find them, keep() can restore them and clearScene can sweep them.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.story.AptPlan;
import com.melmelix.flashback.hellfire.story.DadEntity;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.melmelix.flashback.hellfire.story.HfProps;
import com.melmelix.flashback.hellfire.story.MedicEntity;
import com.melmelix.flashback.hellfire.story.ModernPlan;
import com.melmelix.flashback.hellfire.story.StagePropEntity;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.melmelix.flashback.hellfire.story.StoryPerson;
import com.melmelix.flashback.hellfire.story.StoryPlan;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.flashback.hellfire.story.StorySpots;
import com.melmelix.rider.lucifer.MephistoName;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The chapter beats of the Hellfire flashback: entering each beat, staging its set, and ticking its phases.
 */
final class Beats {

    /**
     * Beat indices taken by enter(). enter also accepts values beyond these: anything from 20 up
     * goes to Finale, anything from B_APT + 1 to 19 goes to Ch6, and anything not matched here,
     * negatives included, falls to the arena restart.
     */
    static final int B_ARENA = 0;
    static final int B_TRAILER = 1;
    static final int B_GARAGE = 2;
    static final int B_NIGHT = 3;
    static final int B_MORNING = 4;
    static final int B_RING = 5;
    static final int B_ROAD = 6;
    static final int B_LATER = 7;
    static final int B_APT = 8;
    /**
     * Speaker keys passed to s.voice when a line is voiced by name rather than by a staged entity,
     * as with the medics in ringDown and Lucifer's first road line.
     */
    static final String LUC = "entity.melmelix.hf_lucifer";
    static final String MEDIC = "entity.melmelix.hf_medic";
    /** Wrench turns needed on the garage bike. */
    static final int WORK = 6;

    private Beats() {
    }

    /** Owner of bikes that nobody rides. */
    private static final UUID NOBODY = new UUID(0L, 0L);
    /**
     * Red, green and blue components in the 0 to 1 range that DustParticleOptions expects, used
     * for the drops at the viewer's hand when the pact is pricked in night().
     */
    private static final Vector3f BLOOD = new Vector3f(0.55F, 0.02F, 0.02F);
    static final double FRONT = 1.9;

    /**
     * Resets the shared show state and then stages one beat. When carry is true the viewer is
     * moved to the beat's entry spot; when false most beats leave the viewer where they stand,
     * though the garage, later and arena branches still move them.
     */
    static void enter(Hellfire.Show s, ServerPlayer p, int beat, boolean carry) {
        // Teardown runs before any branch, including the Finale and Ch6 hand-offs, so every beat
        // begins with the scene cleared, no slide data, the camera stopped, cutscenes released,
        // and none of the confusion, blindness or darkness that the night, road crash and TV
        // scenes apply.
        s.letGo = true;
        s.clearScene();
        s.beat = beat;
        s.slide = null;
        s.hero = false;
        SceneCam.stop(p);
        Cutscenes.release(p);
        SceneWatch.clear(p);
        p.removeEffect(MobEffects.CONFUSION);
        p.removeEffect(MobEffects.BLINDNESS);
        p.removeEffect(MobEffects.DARKNESS);
        // s.level is re-read from the viewer on every entry, so every helper below works in the
        // level the viewer is actually in.
        s.level = p.serverLevel();
        s.danger = false;
        s.downed = false;
        // The Finale test must come first, because any beat of 20 or more is also greater than
        // B_APT. For example, beat 21 goes to Finale while beat 12 goes to Ch6.
        if (beat >= 20) {
            Finale.enter(s, p, beat, carry);
            return;
        }
        if (beat > B_APT) {
            Ch6.enter(s, p, beat, carry);
            return;
        }
        switch (beat) {
            // The trailer beat only sets mood 0 and optionally carries the viewer to the arena's
            // backlot spot; enterBacklot does the rest.
            case B_TRAILER -> {
                s.setMood(p, 0);
                if (carry) s.carry(p, FlashbackLayout.Area.ARENA, Hellfire.BACKLOT, 0F);
                s.enterBacklot(p);
            }
            // The garage and night share one set: the two parked bikes, a position check and the
            // barred door. Only the mood (1 or 2) and the starting phase differ.
            case B_GARAGE, B_NIGHT -> {
                s.area = FlashbackLayout.Area.HF_STORY;
                s.course = Course.ARENA;
                s.setMood(p, beat == B_GARAGE ? 1 : 2);
                if (carry) s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.entry(beat), StorySpots.entryYaw(beat));
                garageProps(s);
                if (!inGarage(s, p)) // the viewer must start inside the garage
                    s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.entry(beat), StorySpots.entryYaw(beat));
                // The door is sealed only after the viewer has been placed inside, so the barrier
                // plane lands between them and the outside. garageWork and night each unbar it
                // before fading out.
                barGarage(s, true);
                s.go(beat == B_GARAGE ? Hellfire.Phase.GARAGE : Hellfire.Phase.NIGHT);
            }
            // Dad is staged at the same fairground offset, yaw and pose that morning() uses if it
            // has to respawn him, so a respawn matches the opening shot.
            case B_MORNING -> {
                s.area = FlashbackLayout.Area.HF_STORY;
                s.course = StoryPlan.RING;
                s.setMood(p, 3);
                if (carry) s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.TRAILER_WAKE, 270F);
                s.dad = person(s, new DadEntity(StoryRegistry.DAD.get(), s.level),
                        fair(s, 53.5, 65.0, 0.5), 90F, 5);
                s.go(Hellfire.Phase.MORNING);
            }
            // ringSet spawns the rig, the lit fire ring, the scripted bike and Dad seated on it;
            // ringIntro then drives them.
            case B_RING -> {
                s.area = FlashbackLayout.Area.HF_STORY;
                s.course = StoryPlan.RING;
                s.setMood(p, 5);
                if (carry) s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.RING_WATCH, 90F);
                s.hold(fair(s, 0.5, 64.0, 0.5), 5);
                ringSet(s);
                s.go(Hellfire.Phase.RING);
            }
            // On the road the bike belongs to the viewer and is in FREE mode. Its yaw and the
            // viewer's yaw are both set to 270 to match the carry spot's facing before the forced
            // mount.
            case B_ROAD -> {
                s.area = FlashbackLayout.Area.HF_STORY;
                s.course = Course.ARENA;
                s.setMood(p, 4);
                if (carry) s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.ROAD_START, 270F);
                Vec3 at = s.a(StorySpots.ROAD_START.x, StorySpots.ROAD_START.y, StorySpots.ROAD_START.z);
                s.bike = s.spawn(new StuntBikeEntity(HellfireRegistry.STUNT_BIKE.get(), s.level), at, 270F);
                s.bike.setOwner(s.who);
                s.bike.setMode(StuntBikeEntity.FREE);
                p.setYRot(270F);
                // The true argument forces the mount, so the viewer ends up on the bike even if
                // they were already riding something else.
                p.startRiding(s.bike, true);
                s.go(Hellfire.Phase.ROAD);
            }
            // This is the only story beat that carries the viewer whatever the carry flag says, so
            // it always starts at BIG_MIDDLE.
            case B_LATER -> {
                s.area = FlashbackLayout.Area.HF_STORY;
                s.course = StoryPlan.BIG;
                s.setMood(p, 6);
                // The modern venue's edge columns are checked and rebuilt before the viewer is
                // moved there and before bigSet spawns anything on top of them.
                mendModern(s);
                s.hold(s.w(0.5, 64, 24), 11);
                s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.BIG_MIDDLE, 0F);
                bigSet(s, p);
                s.go(Hellfire.Phase.LATER);
            }
            // Like the modern venue, the apartment is repaired from the realm before anything is
            // staged in it, so props and the viewer arrive in a restored room.
            case B_APT -> {
                s.area = FlashbackLayout.Area.HF_STORY;
                s.course = Course.ARENA;
                s.setMood(p, 2);
                // mendApt rebuilds only when at least one marker block differs, so re-entering an
                // intact apartment skips the costly rebuild.
                mendApt(s);
                s.hold(apt(s, 0.5, 64, 0.5), 5);
                if (carry) s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.APT_DOOR, 180F);
                aptSet(s);
                HfRider.look(p, 1);
                s.go(Hellfire.Phase.APARTMENT);
            }
            // Besides B_ARENA this also catches any negative beat, because such a beat is neither
            // 20 or above nor greater than B_APT.
            default -> { // B_ARENA: back to the start
                s.carry(p, FlashbackLayout.Area.ARENA, Hellfire.START, 0F);
                s.enter(p);
            }
        }
    }

    // -- story helpers --

    /** A point relative to the fairground plot. */
    static Vec3 fair(Hellfire.Show s, double x, double y, double z) {
        // StoryPlan.FAIR holds an x/z offset pair and y passes through unchanged, so callers give
        // absolute heights. For example, fair(s, 53.5, 65.0, 0.5) becomes s.a(FAIR[0] + 53.5,
        // 65.0, FAIR[1] + 0.5).
        return s.a(StoryPlan.FAIR[0] + x, y, StoryPlan.FAIR[1] + z);
    }

    /** A point relative to the garage. */
    static Vec3 garage(Hellfire.Show s, double x, double y, double z) {
        // Same pattern with the garage offset. barGarage, inGarage and night all measure their
        // spots from here, so changing GARAGE moves the bikes, the barrier plane and the inside
        // test together.
        return s.a(StoryPlan.GARAGE[0] + x, y, StoryPlan.GARAGE[1] + z);
    }

    /** A point relative to the road. */
    static Vec3 road(Hellfire.Show s, double x, double y, double z) {
        // Same x/z offset pattern using StoryPlan.ROAD.
        return s.a(StoryPlan.ROAD[0] + x, y, StoryPlan.ROAD[1] + z);
    }

    /** A point relative to the apartment. */
    static Vec3 apt(Hellfire.Show s, double x, double y, double z) {
        // Same pattern with StoryPlan.APT. mendApt, aptSet, apartment, tv and pov all position
        // through it.
        return s.a(StoryPlan.APT[0] + x, y, StoryPlan.APT[1] + z);
    }

    /** Stand a staged person in their pose. */
    static <T extends StoryPerson> T person(Hellfire.Show s, T e, Vec3 at, float yaw, int pose) {
        // Forces the chunk under the spot to load before the entity is added. The shift by 4 turns
        // block coordinates into chunk coordinates, with a floor first so negatives round down: x
        // = -17.3 floors to -18, and -18 >> 4 is -2.
        s.level.getChunk(((int) Math.floor(at.x)) >> 4, ((int) Math.floor(at.z)) >> 4);
        e.place(at, yaw);
        e.setPoseId(pose);
        // The same tag is added to the helicopters and the clock frame, so every entity this class
        // spawns directly carries one shared marker.
        e.addTag("melmelix_hellfire");
        s.level.addFreshEntity(e);
        if (!(e instanceof DadEntity) && !(e instanceof HfLuciferEntity)) s.extras.add(e); // Dad and Lucifer are tracked on the show itself
        return e;
    }

    static HfLuciferEntity lucifer(Hellfire.Show s, Vec3 at, float yaw, int pose) {
        return lucifer(s, at, yaw, pose, 0);
    }

    /** Summon Lucifer in the given form, replacing any earlier one. */
    static HfLuciferEntity lucifer(Hellfire.Show s, Vec3 at, float yaw, int pose, int form) {
        // Only one Lucifer lives at a time: any earlier one still in the world is discarded before
        // the new one spawns, and s.luc is then pointed at the new one.
        if (s.luc != null && !s.luc.isRemoved()) s.luc.discard();
        HfLuciferEntity l = person(s, new HfLuciferEntity(StoryRegistry.LUCIFER.get(), s.level).form(form), at, yaw, pose);
        var viewer = s.player(s.level.getServer());
        // The name flag depends on whether the viewer has met the name elsewhere. It stays false
        // when no viewer can be found on the server.
        l.named = viewer != null && MephistoName.known(viewer);
        l.act(pose);
        s.luc = l;
        // Eighteen cloud particles rise around the spawn spot, so each appearance is marked with a
        // puff.
        s.level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 1, at.z, 18, 0.5, 0.9, 0.5, 0.01);
        return l;
    }

    /** A flat stage prop, swept with the scene. */
    static StagePropEntity prop(Hellfire.Show s, int kind, Vec3 at, float yaw, float w, float h) {
        // Adding the prop to s.extras is what lets ring(), keep() and pyro() find it later by its
        // kind.
        var e = new StagePropEntity(StoryRegistry.PROP.get(), s.level).setup(kind, w, h);
        s.spawn(e, at, yaw);
        s.extras.add(e);
        return e;
    }

    /** A parked stunt bike that nobody owns. */
    static StuntBikeEntity propBike(Hellfire.Show s, Vec3 at, float yaw) {
        // Bikes from here also go into s.extras. workBike returns the first bike found there, so
        // in the garage the bike at garage(0.5, 64, 0.5), which garageProps adds first, is the one
        // the wrench work targets.
        var b = s.spawn(new StuntBikeEntity(HellfireRegistry.STUNT_BIKE.get(), s.level), at, yaw);
        b.setOwner(NOBODY);
        b.setMode(StuntBikeEntity.FREE);
        s.extras.add(b);
        return b;
    }

    /** Replace Dad with the sick one in the trailer. */
    static void spawnSickDad(Hellfire.Show s) {
        // The sick Dad stands at a fixed trailer spot in pose 1. dad() calls this whenever its Dad
        // is missing, so a despawned Dad comes back in the same place.
        if (s.dad != null && !s.dad.isRemoved()) s.dad.discard();
        s.dad = person(s, new DadEntity(StoryRegistry.DAD.get(), s.level), s.w(6.5, 65.5, 143.5), 90F, 1);
    }

    /** Seal (or open) the garage door with barriers, filled only where there is air. */
    static void barGarage(Hellfire.Show s, boolean on) {
        // Returns without touching blocks when no level has been set yet.
        if (s.level == null) return;
        // With the floor at 63, the two corners become garage offsets (-5.5, 64.5, 5.5) and (5.5,
        // 69.5, 5.5). That gives a one-block-thick plane, 12 blocks across and 6 tall, because
        // betweenClosed includes both corners.
        int f = 63;
        BlockPos a = BlockPos.containing(garage(s, -5.5, f + 1.5, 5.5));
        BlockPos b = BlockPos.containing(garage(s, 5.5, f + 6.5, 5.5));
        Hellfire.touched(s, a, b);
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        for (BlockPos q : BlockPos.betweenClosed(a, b)) {
            BlockState have = s.level.getBlockState(q);
            // Sealing fills only air and opening removes only barriers, so other blocks in the
            // doorway are never overwritten and a seal followed by an open leaves the doorway as
            // it was. UPDATE_CLIENTS sends the change to clients without the neighbour-update
            // flag.
            if (on && have.isAir()) s.level.setBlock(q, barrier, Block.UPDATE_CLIENTS);
            else if (!on && have.is(Blocks.BARRIER)) s.level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        s.barred = on;
    }

    /** Whether the viewer stands inside the garage. */
    static boolean inGarage(Hellfire.Show s, ServerPlayer p) {
        // The test is a box around the garage origin: x strictly between -7.7 and 7.7, z strictly
        // between -5.7 and 4.7, and feet within 3 of y 64. A viewer at offset (0, 64, 5) fails
        // because 5 is past 4.7, so enter carries them back in. The barrier plane at z 5.5 lies
        // outside this box.
        Vec3 o = garage(s, 0, 0, 0);
        double x = p.getX() - o.x;
        double z = p.getZ() - o.z;
        return x > -7.7 && x < 7.7 && z > -5.7 && z < 4.7 && Math.abs(p.getY() - 64.0) < 3;
    }

    /** The garage's two parked bikes. */
    static void garageProps(Hellfire.Show s) {
        // The order matters: the first bike added becomes the work bike (see propBike).
        propBike(s, garage(s, 0.5, 64.0, 0.5), 90F);
        propBike(s, garage(s, -5.5, 64.0, 3.5), 200F);
    }

    /** The ring jump set: the show rig, the fire ring, the bike and Dad riding it. */
    static void ringSet(Hellfire.Show s) {
        // The ring prop's spot, w(0.5, 72.5, 2.5), is the same point ringIntro aims its opening
        // camera at, and the bike and Dad both start at the course's deck start so Dad can be
        // seated at once.
        Course c = StoryPlan.RING;
        s.rig = s.spawn(new ArenaShowEntity(HellfireRegistry.ARENA_SHOW.get(), s.level), s.w(0, c.floor + 1, 0), 0F);
        s.rig.setVenue(1);
        s.rig.setMood(1);
        s.rig.setTarget(c.startX, c.deckY(), c.startZ);
        prop(s, StagePropEntity.RING, s.w(0.5, 72.5, 2.5), 0F, 2.2F, 8.5F).setState(StagePropEntity.LIT);
        s.bike = s.spawn(new StuntBikeEntity(HellfireRegistry.STUNT_BIKE.get(), s.level), s.w(c.startX, c.deckY(), c.startZ), 0F);
        s.bike.setOwner(NOBODY);
        s.bike.setMode(StuntBikeEntity.SCRIPTED);
        // Dad is tracked as s.dad rather than in s.extras, so ringClip, ringHit and ringAftermath
        // reach him through that field.
        s.dad = person(s, new DadEntity(StoryRegistry.DAD.get(), s.level), s.w(c.startX, c.deckY(), c.startZ), 0F, 3);
        s.dad.startRiding(s.bike, true);
    }

    /** The fire ring prop, or null if there is none. */
    static StagePropEntity ring(Hellfire.Show s) {
        // Returns the first fire ring in s.extras. Callers such as ringAir, ringClip and
        // ringAftermath check for null, so a lost ring prop only skips its visual changes.
        for (Entity e : s.extras) {
            if (e instanceof StagePropEntity sp && sp.kind() == StagePropEntity.RING) return sp;
        }
        return null;
    }

    /** The modern venue: rig, helicopters, screens, pyro and the viewer's bike. */
    static void bigSet(Hellfire.Show s, ServerPlayer p) {
        // Unlike the road bike, this one is owned by the viewer but LOCKED. later() mounts the
        // viewer once the flyover ends, and attempts starts at zero for the jump.
        Course c = StoryPlan.BIG;
        s.rig = s.spawn(new ArenaShowEntity(HellfireRegistry.ARENA_SHOW.get(), s.level), s.w(0, c.floor + 1, 0), 0F);
        s.rig.setVenue(2);
        s.rig.setMood(3);
        bigCopters(s);
        bigProps(s);
        s.bike = s.spawn(new StuntBikeEntity(HellfireRegistry.STUNT_BIKE.get(), s.level), s.w(c.startX, c.deckY(), c.startZ), 0F);
        s.bike.setOwner(s.who);
        s.bike.setMode(StuntBikeEntity.LOCKED);
        s.letGo = false;
        s.attempts = 0;
    }

    /** Replace the helicopters over the modern venue. */
    static void bigCopters(Hellfire.Show s) {
        // Each call discards every live helicopter and spawns a fresh one for each
        // ModernPlan.COPTERS row. Rows where HfProps.attackCopter returns null are left out of
        // s.copters.
        for (Entity e : s.copters) if (e != null && !e.isRemoved()) e.discard();
        s.copters.clear();
        for (double[] h : ModernPlan.COPTERS) {
            Vec3 at = s.w(h[0], h[1], h[2]);
            s.level.getChunk(((int) Math.floor(at.x)) >> 4, ((int) Math.floor(at.z)) >> 4);
            Entity e = HfProps.attackCopter(s.level, at, 90F);
            // Only helicopters that were actually created get the show tag and a place in
            // s.copters.
            if (e != null) {
                e.addTag("melmelix_hellfire");
                s.copters.add(e);
            }
        }
    }

    /**
     * Keeps the story venues standing: respawns a lost show rig during the ring and modern beats, and in the modern venue restores lost helicopters, screens
     * and pyro.
     */
    static void keep(Hellfire.Show s, ServerPlayer p) {
        // keep does nothing outside the story area or before a level is known.
        if (s.level == null || s.area != FlashbackLayout.Area.HF_STORY) return;
        // The modern venue is held up for the whole BIG course except while waiting, in the
        // apartment, the TV scene or the outro.
        boolean big = s.course == StoryPlan.BIG && s.phase != Hellfire.Phase.WAIT
                && s.phase != Hellfire.Phase.APARTMENT && s.phase != Hellfire.Phase.TV && s.phase != Hellfire.Phase.OUTRO;
        // The ring test compares enum ordinals, so it covers every Phase declared from RING
        // through RING_DOWN; reordering the Phase enum changes which phases count.
        boolean ring = s.course == StoryPlan.RING && s.phase.ordinal() >= Hellfire.Phase.RING.ordinal()
                && s.phase.ordinal() <= Hellfire.Phase.RING_DOWN.ordinal();
        if ((big || ring) && (s.rig == null || s.rig.isRemoved())) {
            Course c = s.course;
            // A lost rig comes back with the mood the old rig had, as long as the old reference is
            // still held; with no rig at all the default is mood 3 for the big venue and 1 for the
            // ring.
            int mood = s.rig != null ? s.rig.mood() : big ? 3 : 1;
            s.rig = s.spawn(new ArenaShowEntity(HellfireRegistry.ARENA_SHOW.get(), s.level),
                    s.w(0, c.floor + 1, 0), 0F);
            s.rig.setVenue(big ? 2 : 1);
            s.rig.setMood(mood);
        }
        if (!big) return;
        // Helicopters are rebuilt when there are fewer entries than planned rows or any entry is
        // null or removed. bigCopters replaces the whole set, not just the missing ones.
        boolean lost = s.copters.size() < ModernPlan.COPTERS.length;
        for (Entity e : s.copters) lost |= e == null || e.isRemoved();
        if (lost) bigCopters(s);
        int screens = 0;
        int pyros = 0;
        // Counts only live screens and pyro props; removed ones still in s.extras are ignored here
        // and cleared out by the purge below.
        for (Entity e : s.extras) if (e instanceof StagePropEntity sp && !sp.isRemoved()) {
            screens += sp.kind() == StagePropEntity.SCREEN ? 1 : 0;
            pyros += sp.kind() == StagePropEntity.PYRO ? 1 : 0;
        }
        // If either count falls short, every screen and pyro prop is re-dressed. The
        // non-short-circuit | evaluates discardNow for each matching prop even when it is already
        // removed, so the predicate is true for all of them and every one leaves s.extras before
        // bigProps adds the full set again.
        if (screens < ModernPlan.SCREENS.length || pyros < ModernPlan.PYRO.length) {
            // purge first, then re-dress: live leftovers plus fresh ones would double the dressing
            s.extras.removeIf(e -> e instanceof StagePropEntity sp
                    && (sp.kind() == StagePropEntity.SCREEN || sp.kind() == StagePropEntity.PYRO)
                    && (sp.isRemoved() | discardNow(sp)));
            bigProps(s);
        }
    }

    /**
     * Always returns true so it can sit inside a removeIf predicate and discard the entity as a
     * side effect.
     */
    private static boolean discardNow(Entity e) {
        e.discard();
        return true;
    }

    /** The modern venue's screens and pyro. */
    static void bigProps(Hellfire.Show s) {
        Course c = StoryPlan.BIG;
        // Each screen row gives x, y, z, half-width, half-height and a facing sign. The sign
        // pushes the prop 0.52 off the row's z and picks the yaw: with sc[5] = 1 the prop sits at
        // z + 0.52 facing 0, with sc[5] = -1 at z - 0.52 facing 180. The half-sizes are doubled to
        // get the prop's size.
        for (double[] sc : ModernPlan.SCREENS) {
            prop(s, StagePropEntity.SCREEN, s.w(sc[0], sc[1], sc[2] + sc[5] * 0.52), sc[5] > 0 ? 0F : 180F, (float) (sc[3] * 2), (float) (sc[4] * 2))
                    .setState(StagePropEntity.LIT);
        }
        for (int[] py : ModernPlan.PYRO) {
            // Pyro rows give block x and z; adding 0.5 centres the prop on the block, two above
            // the course floor.
            prop(s, StagePropEntity.PYRO, s.w(py[0] + 0.5, c.floor + 2, py[1] + 0.5), 0F, 1F, 1F);
        }
    }

    /** Rebuild the modern venue's edge columns from the realm if they are missing. */
    static void mendModern(Hellfire.Show s) {
        // Without a realm registered under Flashback.KEY nothing is checked or rebuilt.
        Realm realm = Realm.of(Flashback.KEY);
        if (realm == null) return;
        // Each pair is the first and last x offset of a strip from StoryPlan.MODERN: the probe
        // block at the first offset, y 63, decides whether to rebuild. The first pair covers one
        // column and the second covers two.
        int[][] cols = {{111, 111}, {-112, -111}};
        for (int[] c : cols) {
            Vec3 a = s.a(StoryPlan.MODERN[0] + c[0], 63.0, StoryPlan.MODERN[1]);
            BlockPos bp = BlockPos.containing(a);
            s.level.getChunk(bp.getX() >> 4, bp.getZ() >> 4);
            // A rebuild runs only when the probe block is air. It restores x from c[0] to c[1], z
            // 240 either side of the venue centre, and y 58 to 132.
            if (s.level.getBlockState(bp).isAir()) {
                Vec3 z0 = s.a(StoryPlan.MODERN[0] + c[0], 0, StoryPlan.MODERN[1] - 240);
                Vec3 z1 = s.a(StoryPlan.MODERN[0] + c[1], 0, StoryPlan.MODERN[1] + 240);
                // A failed rebuild is logged and swallowed, so the LATER beat still stages even if
                // an edge stays broken.
                try {
                    realm.rebuild(s.level, (int) Math.floor(z0.x), 58, (int) Math.floor(z0.z),
                            (int) Math.floor(z1.x), 132, (int) Math.floor(z1.z), false);
                } catch (RuntimeException e) {
                    Hellfire.LOG.warn("Infinity Bound: couldn't mend the modern venue's edge", e);
                }
            }
        }
    }

    /** Rebuild the apartment from the realm when any of its marker blocks differ. */
    static void mendApt(Hellfire.Show s) {
        // Without a realm nothing is compared or rebuilt.
        Realm realm = Realm.of(Flashback.KEY);
        if (realm == null) return;
        boolean stale = false;
        // Every marker is checked even after one is found stale, and each marker's chunk is loaded
        // first so the comparison reads real blocks.
        for (int[] m : AptPlan.MARKS) {
            Vec3 a = apt(s, m[0], m[1], m[2]);
            BlockPos bp = BlockPos.containing(a);
            s.level.getChunk(bp.getX() >> 4, bp.getZ() >> 4);
            BlockState want = realm.at(bp.getX(), bp.getY(), bp.getZ());
            BlockState have = s.level.getBlockState(bp);
            // A null from the realm means the marker should be air. Otherwise BlockState instances
            // are shared per state, so != catches any difference in block or properties.
            stale |= want == null ? !have.isAir() : have != want;
        }
        if (!stale) return;
        // The rebuild box spans apartment offsets -80 to 80 in x and -60 to 60 in z, from y 58 to
        // 132.
        Vec3 a = apt(s, -80, 0, -60);
        Vec3 b = apt(s, 80, 0, 60);
        try {
            realm.rebuild(s.level, (int) Math.floor(a.x), 58, (int) Math.floor(a.z),
                    (int) Math.floor(b.x), 132, (int) Math.floor(b.z), false);
        } catch (RuntimeException e) {
            Hellfire.LOG.warn("Infinity Bound: couldn't rebuild the apartment", e);
        }
    }

    /** Switch the pyro props on or off; firing also plays the burst. */
    static void pyro(Hellfire.Show s, boolean fire) {
        // Sets the state of every pyro prop in s.extras to 1 or 0. The burst sound plays only when
        // firing, once, from w(0, 65, 0) at volume 3.
        for (Entity e : s.extras) {
            if (e instanceof StagePropEntity sp && sp.kind() == StagePropEntity.PYRO)
                sp.setState(fire ? 1 : 0);
        }
        if (fire) {
            Vec3 c = s.w(0, 65, 0);
            s.level.playSound(null, c.x, c.y, c.z, StoryRegistry.PYRO.get(), SoundSource.NEUTRAL, 3F, 1F);
        }
    }

    /** The apartment's dressing: TV, bikes, posters, clock and the truck outside. */
    static void aptSet(Hellfire.Show s) {
        // The CRT sits just off the back wall at z -1.97 and starts lit. tv() aims its camera at
        // apt(0.5, 65.5, -2), almost the same point.
        var tv = prop(s, StagePropEntity.CRT, apt(s, 0.5, 65.5, -1.97), 0F, 0.8F, 0.62F);
        tv.setState(StagePropEntity.LIT);
        for (double[] b : AptPlan.BIKES) propBike(s, apt(s, b[0], 64.0, b[1]), 270F);
        double[] lb = AptPlan.LIFT_BIKE;
        propBike(s, apt(s, lb[0], lb[1], lb[2]), 270F);
        // Poster rows give position in 0 to 2, yaw in 3, the state to set in 4, and width and
        // height in 5 and 6.
        for (double[] ps : AptPlan.POSTERS)
            prop(s, StagePropEntity.POSTER, apt(s, ps[0], ps[1], ps[2]), (float) ps[3], (float) ps[5], (float) ps[6]).setState((int) ps[4]);
        clock(s);
        // The truck's result is passed through s.keep before its lights are switched on.
        var truck = s.keep(HfProps.semi(s.level, apt(s, 6, 64.0, 17), 90F, 3, true));
        HfProps.lights(truck, true);
    }

    /** A clock in an item frame on the apartment wall; skipped if the frame can't be placed. */
    static void clock(Hellfire.Show s) {
        // AptPlan.CLOCK is a block offset; adding 0.5 to each axis centres it so
        // BlockPos.containing picks that block for the frame.
        int[] c = AptPlan.CLOCK;
        Vec3 at = apt(s, c[0] + 0.5, c[1] + 0.5, c[2] + 0.5);
        BlockPos pos = BlockPos.containing(at);
        try {
            // Any RuntimeException from building, filling or adding the frame is logged at debug
            // level and the apartment carries on without a clock.
            ItemFrame f = new ItemFrame(s.level, pos, Direction.EAST);
            f.setItem(new ItemStack(Items.CLOCK), false);
            f.setInvulnerable(true);
            f.addTag("melmelix_hellfire");
            s.level.addFreshEntity(f);
            s.extras.add(f);
        } catch (RuntimeException e) {
            Hellfire.LOG.debug("Infinity Bound: no clock on the loft's wall", e);
        }
    }

    /** Runs the current phase. */
    static void tick(Hellfire.Show s, ServerPlayer p) {
        // Phases without a case here, including WAIT, fall to default and do nothing on that call,
        // which is what holds a scene still while a fade runs.
        switch (s.phase) {
            case DAD -> dad(s, p);
            case LEAVE_TRAILER -> leaveTrailer(s, p);
            case GARAGE -> garageWork(s, p);
            case NIGHT -> night(s, p);
            case MORNING -> morning(s, p);
            case RING -> ringIntro(s, p);
            case RING_RUN -> ringRun(s, p);
            case RING_AIR -> ringAir(s, p);
            case RING_HIT -> ringHit(s, p);
            case RING_DOWN -> ringDown(s, p);
            case ROAD -> ride(s, p);
            case ROAD_CRASH -> roadCrash(s, p);
            case ROAD_WAKE -> roadWake(s, p);
            case LATER -> later(s, p);
            case BIG_CRASH -> bigCrash(s, p);
            case CHEER -> cheer(s, p);
            case TO_TRUCK -> toTruck(s, p);
            case APARTMENT -> apartment(s, p);
            case TV -> tv(s, p);
            case CH6 -> Ch6.tick(s, p);
            case FINALE -> Finale.tick(s, p);
            default -> {
            }
        }
    }

    // -- the trailer --

    static void dad(Hellfire.Show s, ServerPlayer p) {
        // If Dad is missing he is respawned before anything else, so the cough and dialogue below
        // always have an entity to use.
        DadEntity d = s.dad;
        if (d == null || d.isRemoved()) {
            spawnSickDad(s);
            d = s.dad;
        }
        // The cough runs before the ready gate, so it keeps its own rhythm through the dialogue:
        // it fires when s.t modulo 110 is 40, that is at 40, 150, 260 and so on, and stops once
        // step 6 is reached.
        if (s.t > 0 && s.t % 110 == 40 && s.step < 6) cough(s, d);
        // Everything below waits on s.ready(); only the ambient cough above runs on every call.
        if (!s.ready()) return;
        Vec3 head = d.position().add(0, 1.15, 0);
        switch (s.step) {
            // Step 0 takes the viewer off any mount, turns Dad toward them and plays a three-key
            // camera path ending near Dad's head, with a cough to open.
            case 0 -> {
                p.stopRiding();
                d.lookAt(p.getEyePosition());
                SceneCam.play(List.of(p),
                        new SceneCam.Path(List.of(
                                Hellfire.look(s.w(2.4, 66.7, 141.7), head, 0),
                                Hellfire.look(s.w(3.4, 66.4, 142.3), head, 90),
                                Hellfire.look(s.w(3.6, 66.35, 142.4), head, 4000)
                        ), -1, true, false));
                cough(s, d);
                s.next(60);
            }
            case 1 -> s.say(p, d, "story.dad.t1");
            case 2 -> {
                cough(s, d);
                s.say(p, d, "story.dad.t2");
            }
            case 3 -> s.say(p, d, "story.dad.t3");
            // Step 4 is the trailer's one choice, offering a single reply.
            case 4 -> s.ask(p, d, "story.dad.t4", "story.choice.t4");
            case 5 -> s.say(p, d, "story.dad.t5");
            // Step 6 stops the camera, drops Dad back into pose 1, points the viewer to the garage
            // and moves on to LEAVE_TRAILER.
            case 6 -> {
                Hellfire.mark(p, "hf.trailer");
                SceneCam.stop(p);
                d.setPoseId(1);
                s.hint(p, "garage");
                s.go(Hellfire.Phase.LEAVE_TRAILER);
            }
            default -> {
            }
        }
    }

    /** A cough from Dad, slightly varied in pitch. */
    static void cough(Hellfire.Show s, Entity d) {
        s.level.playSound(null, d.getX(), d.getY() + 1.2, d.getZ(), StoryRegistry.COUGH.get(), SoundSource.NEUTRAL,
                1.0F, 0.95F + s.level.random.nextFloat() * 0.1F);
    }

    static void leaveTrailer(Hellfire.Show s, ServerPlayer p) {
        // The garage hint repeats when s.t modulo 120 is 60, and every 8 the end-rod particles
        // mark the trailer door at w(0.5, 65.5, 140.5).
        if (s.t % 120 == 60) s.hint(p, "garage");
        if (s.t % 8 == 0) s.particlesTo(p, ParticleTypes.END_ROD, s.w(0.5, 65.5, 140.5), 2, 0.3, 0.7, 0.2);
        Vec3 l = s.local(p.position());
        // Leaving needs both conditions: outside the trailer volume and local z below 140.5.
        // Stepping out on the wrong side of that line doesn't count.
        boolean out = !ArenaPlan.inTrailer(l.x, l.y, l.z) && l.z < 140.5;
        if (s.t > 20 && (out || s.t > 1200)) { // out the door, or a minute of stalling
            // Phase.WAIT has no handler in tick, so once s.phase holds it this test can't fire
            // again and start a second fade.
            s.go(Hellfire.Phase.WAIT);
            s.fade(p, 20, 30, 30, 0, q -> enter(s, q, B_GARAGE, true));
        }
    }

    // -- the garage --

    static void garageWork(Hellfire.Show s, ServerPlayer p) {
        // s.t == 2 is the one moment the title card shows and the wrench counter resets to zero.
        if (s.t == 2) {
            TitleCard.show(p, Component.translatable("message.melmelix.hellfire.story.title.garage"),
                    Component.translatable("message.melmelix.hellfire.story.title.garage_sub"), 70);
            s.work = 0;
        }
        // && binds tighter than ||, so the hint plays at s.t 70 regardless of progress, and at
        // 100, 300, 500 and so on only while work is below WORK.
        if (s.t == 70 || s.t % 200 == 100 && s.work < WORK) s.hint(p, "work");
        StuntBikeEntity b = workBike(s);
        if (b != null && s.t % 10 == 0 && s.work < WORK)
            s.particlesTo(p, ParticleTypes.END_ROD, b.position().add(0, 1.4, 0), 1, 0.3, 0.2, 0.3);
        // The garage ends only once all WORK turns are done and the s.clock gap since the last
        // turn exceeds 20. It then unbars the door and fades to the night; enter re-bars it for
        // that beat.
        if (s.work >= WORK && s.clock - s.workAt > 20) {
            Hellfire.mark(p, "hf.garage");
            barGarage(s, false);
            s.go(Hellfire.Phase.WAIT);
            s.fade(p, 40, 50, 30, 0, q -> enter(s, q, B_NIGHT, true));
        }
    }

    /** The first bike among the extras. */
    static StuntBikeEntity workBike(Hellfire.Show s) {
        // Returns null when s.extras holds no bike; garageWork and night both handle null.
        for (Entity e : s.extras) if (e instanceof StuntBikeEntity b) return b;
        return null;
    }

    /**
     * Counts one wrench turn on the given bike. The call is ignored outside GARAGE, after WORK
     * turns, or when fewer than 8 s.clock units have passed since the last counted turn.
     */
    static void work(Hellfire.Show s, ServerPlayer p, Entity bike) {
        if (s.phase != Hellfire.Phase.GARAGE || s.work >= WORK || s.clock - s.workAt < 8) return;
        s.work++;
        s.workAt = s.clock;
        p.swing(InteractionHand.MAIN_HAND, true);
        Vec3 at = bike.position().add(0, 0.6, 0);
        // Pitch rises with each turn: 0.95 on the first, 1.2 on the sixth.
        s.level.playSound(null, at.x, at.y, at.z, StoryRegistry.WRENCH.get(), SoundSource.PLAYERS, 1.0F,
                0.9F + 0.05F * s.work);
        // The smithing sound adds to even-numbered turns only: 2, 4 and 6.
        if (s.work % 2 == 0)
            s.level.playSound(null, at.x, at.y, at.z, SoundEvents.SMITHING_TABLE_USE, SoundSource.PLAYERS, 0.5F, 1.2F);
        s.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 8, 0.25, 0.15, 0.25, 0.08);
        s.level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 4, 0.2, 0.1, 0.2, 0.15);
        StringBuilder bar = new StringBuilder();
        // One mark per required turn, filled for done turns and hollow for the rest; after two
        // turns the bar shows two filled and four hollow.
        for (int i = 0; i < WORK; i++) bar.append(i < s.work ? '\u25A0' : '\u25A1');
        if (p.connection != null)
            p.connection.send(new ClientboundSetActionBarTextPacket(
                    Component.translatable("message.melmelix.hellfire.hint.work_n", bar.toString()).withStyle(ChatFormatting.GOLD)));
    }

    // -- the night --

    static void night(Hellfire.Show s, ServerPlayer p) {
        // Nothing in the night scene runs until s.ready() allows it.
        if (!s.ready()) return;
        StuntBikeEntity b = workBike(s);
        // Falls back to the garage centre, 0.6 up, when there is no work bike, so the camera
        // always has a target.
        Vec3 bike = b != null ? b.position().add(0, 0.6, 0) : garage(s, 0.5, 64.6, 0.5);
        Vec3 door = garage(s, 0.5, 64.0, 9.5); // the doorway
        Vec3 near = garage(s, 0.5, 64.0, 6.6); // closer in
        switch (s.step) {
            case 0 -> {
                s.setMood(p, 2);
                TitleCard.show(p, Component.translatable("message.melmelix.hellfire.story.title.night"),
                        Component.empty(), 60);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(garage(s, -2.9, 65.9, 3.6), bike, 0),
                        Hellfire.look(garage(s, -2.5, 65.8, 3.2), bike, 120),
                        Hellfire.look(garage(s, -2.4, 65.8, 3.1), bike, 4000)
                ), -1, true, false));
                Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 1F, 1F);
                s.next(80);
            }
            case 1 -> {
                Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.9F, 1F);
                Hellfire.playTo(p, SoundEvents.AMBIENT_CAVE.value(), 0.8F, 0.7F);
                ScreenFx.flash(p, 0x000000, 3);
                s.next(36);
            }
            case 2 -> { // Lucifer appears in the doorway
                ScreenFx.flash(p, 0x000000, 5);
                Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 0.8F, 0.85F);
                // Lucifer appears in form 1, facing 180 toward the garage interior, and turns to
                // the viewer's eyes.
                HfLuciferEntity l = lucifer(s, door, 180F, 0, 1);
                l.lookAt(p.getEyePosition());
                Vec3 face = door.add(0, 1.62, 0);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(garage(s, -2.4, 65.8, 3.1), bike, 0),
                        Hellfire.look(garage(s, -1.2, 65.7, 2.4), face, 34),
                        Hellfire.look(garage(s, -0.9, 65.7, 2.9), face, 4000)
                ), -1, true, false));
                s.next(56);
            }
            case 3 -> {
                s.luc.act(1);
                s.say(p, s.luc, "story.luc.g1");
            }
            case 4 -> s.say(p, s.luc, "story.luc.g2");
            case 5 -> {
                // Lucifer moves from the doorway to the nearer spot by being re-placed, not
                // respawned, with a cloud puff left where he stood.
                s.level.sendParticles(ParticleTypes.CLOUD, s.luc.getX(), s.luc.getY() + 1, s.luc.getZ(), 12, 0.4, 0.8, 0.4, 0.01);
                s.luc.place(near, 180F);
                s.luc.lookAt(p.getEyePosition());
                Vec3 face = near.add(0, 1.62, 0);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(garage(s, -0.9, 65.7, 2.9), face, 0),
                        Hellfire.look(garage(s, -0.6, 65.7, 3.6), face, 4000)
                ), -1, true, false));
                s.say(p, s.luc, "story.luc.g3");
            }
            case 6 -> {
                s.luc.act(2);
                s.ask(p, s.luc, "story.luc.g4", "story.choice.deal", "story.choice.who");
            }
            case 7 -> {
                // When s.choice is 1 the extra line plays and step 8 asks again with only the deal
                // left. Any other value jumps straight to step 9.
                if (s.choice == 1) s.say(p, s.luc, "story.luc.g_who");
                else s.step = 9; // straight to the deal
            }
            case 8 -> s.ask(p, s.luc, "story.luc.g4b", "story.choice.deal");
            case 9 -> { // the pact's prick
                // s.prick is true only for the length of the one-point magic hurt call that marks
                // the pact.
                s.prick = true;
                p.hurt(p.damageSources().magic(), 1F);
                s.prick = false;
                Hellfire.playTo(p, StoryRegistry.PRICK.get(), 1F, 1F);
                ScreenFx.flash(p, 0x7A0000, 8); // dark red
                // The blood drops appear 0.4 along the viewer's look direction and 1.1 above their
                // feet, about where a hand would be.
                Vec3 hand = p.position().add(p.getLookAngle().scale(0.4)).add(0, 1.1, 0);
                s.level.sendParticles(new DustParticleOptions(BLOOD, 0.8F), hand.x, hand.y, hand.z, 6, 0.05, 0.05, 0.05, 0);
                s.luc.act(1);
                s.next(34);
            }
            case 10 -> s.say(p, s.luc, "story.luc.g5");
            case 11 -> {
                s.luc.act(4);
                Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 1F, 0.8F);
                Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 0.9F, 0.7F);
                // Confusion runs 220 and darkness 140. The three false flags make both effects
                // non-ambient, particle-free and icon-free.
                p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 220, 0, false, false, false));
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false, false));
                s.next(44);
            }
            // The night closes by unbarring the garage before fading into the morning beat.
            case 12 -> {
                Hellfire.mark(p, "hf.deal");
                barGarage(s, false);
                s.go(Hellfire.Phase.WAIT);
                s.fade(p, 50, 70, 34, 0, q -> enter(s, q, B_MORNING, true));
            }
            default -> {
            }
        }
    }

    /**
     * Nothing runs until s.ready() allows it.
     */
    static void morning(Hellfire.Show s, ServerPlayer p) {
        if (!s.ready()) return;
        DadEntity d = s.dad;
        if (d == null || d.isRemoved()) {
            // Respawns Dad at the same spot, yaw and pose as the morning's entry.
            s.dad = d = person(s, new DadEntity(StoryRegistry.DAD.get(), s.level), fair(s, 53.5, 65.0, 0.5), 90F, 5);
        }
        Vec3 head = d.position().add(0, 1.62, 0);
        switch (s.step) {
            case 0 -> {
                // Step 0 opens on the lamp from the cot spot, holds, then swings to Dad's head.
                d.lookAt(fair(s, 46, 65.6, 1.0));
                Vec3 lamp = fair(s, 51.5, 67.6, 0.5);
                Vec3 cot = fair(s, 45.8, 66.3, 1.2);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(cot, lamp, 0),
                        Hellfire.look(cot, lamp, 40),
                        Hellfire.look(fair(s, 46.4, 66.9, 1.0), head, 50),
                        Hellfire.look(fair(s, 46.6, 66.95, 0.9), head, 4000)
                ), -1, true, false));
                s.next(84);
            }
            case 1 -> {
                d.lookAt(p.getEyePosition());
                s.say(p, d, "story.dad.m1");
            }
            case 2 -> s.say(p, d, "story.dad.m2");
            case 3 -> s.ask(p, d, "story.dad.m3", "story.choice.m3");
            case 4 -> s.say(p, d, "story.dad.m4");
            case 5 -> s.ask(p, d, "story.dad.m5", "story.choice.m5");
            // Step 6 marks the healing done and fades into the ring beat.
            case 6 -> {
                Hellfire.mark(p, "hf.healed");
                s.go(Hellfire.Phase.WAIT);
                s.fade(p, 30, 40, 30, 0, q -> enter(s, q, B_RING, true));
            }
            default -> {
            }
        }
    }

    // -- the ring --

    static void ringIntro(Hellfire.Show s, ServerPlayer p) {
        // ringC matches ringSet's ring prop position, and deck sits 1.3 above the course deck at
        // the start point.
        if (!s.ready()) return;
        Course c = s.course;
        Vec3 ringC = s.w(0.5, 72.5, 2.5);
        Vec3 deck = s.w(c.startX, c.deckY() + 1.3, c.startZ);
        switch (s.step) {
            case 0 -> {
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(s.w(24, 78, -26), ringC, 0),
                        Hellfire.look(s.w(16, 74, -12), ringC, 80),
                        Hellfire.look(s.w(10, 73, -35), deck, 90),
                        Hellfire.look(s.w(9.5, 72.6, -35.5), deck, 4000)
                ), -1, true, false));
                s.level.playSound(null, ringC.x, ringC.y, ringC.z, StoryRegistry.RING_IGNITE.get(), SoundSource.NEUTRAL, 2F, 1F);
                Hellfire.playTo(p, HellfireRegistry.CROWD_CHEER.get(), 0.8F, 1.05F);
                s.next(150);
            }
            case 1 -> s.say(p, s.dad, "story.dad.r1");
            case 2 -> {
                s.level.playSound(null, s.bike.getX(), s.bike.getY(), s.bike.getZ(), HellfireRegistry.BIKE_REV.get(),
                        SoundSource.NEUTRAL, 1.6F, 0.95F);
                s.bike.setRpm(0.9F);
                s.rig.setMood(1);
                s.next(34);
            }
            case 3 -> {
                // The run state starts at the course start with s.v at 0.3. ringRun builds on
                // these values on every call that follows.
                s.x = c.startX;
                s.z = c.startZ;
                s.v = 0.3;
                // This path is handed the bike's entity id instead of -1, and its keys are small
                // offsets rather than world points.
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        new SceneCam.Key(new Vec3(7, 2.6, -5), 0, 0, 0),
                        new SceneCam.Key(new Vec3(8, 2.2, 2), 0, 0, 60),
                        new SceneCam.Key(new Vec3(8, 2.2, 2), 0, 0, 400)
                ), s.bike.getId(), true, false));
                s.go(Hellfire.Phase.RING_RUN);
            }
            default -> {
            }
        }
    }

    /**
     * Dad's run up the ramp; at the lip the jump is planned: the arc's z samples, a timeline that slows to a hold where Lucifer appears, and the camera keys
     * along it.
     */
    static void ringRun(Hellfire.Show s, ServerPlayer p) {
        // Moves the bike one step up the ramp, speeding up on climbs, and at the lip plans the
        // whole jump in one go.
        Course c = s.course;
        double slope = c.height(s.z + 0.5) - c.height(s.z + 1.5);
        // Each call adds 0.024 plus 0.03 times any positive slope, clamped to 0.15 to 1.0. From
        // 0.3 on flat ground that gives 0.324, then 0.348.
        s.v = Mth.clamp(s.v + 0.024 + Math.max(0, slope) * 0.03, 0.15, 1.0);
        double y0 = c.surface(s.z);
        s.z += s.v;
        double y1 = c.surface(s.z);
        // Pitch is the negated climb angle of this step. A rise of 0.5 over a 0.5 step is 45
        // degrees, giving -45, which the clamp then limits to -40.
        float pitch = (float) -Math.toDegrees(Math.atan2(y1 - y0, s.v));
        s.bike.scriptTo(s.w(s.x, y1, s.z), 0, Mth.clamp(pitch, -40, 40));
        s.bike.setRpm((float) (0.5 + 0.5 * s.v));
        s.rig.setTarget(s.x, y1, s.z);
        // The jump starts at the lip or, as a fallback, once s.t passes 400. Speed is raised to at
        // least 0.95 before the arc is sampled.
        if (s.z >= c.arcZ0 || s.t > 400) {
            s.v = Math.max(s.v, 0.95);
            List<Double> zs = new ArrayList<>();
            // The arc's z samples step by 0.9 times s.v, with arcZ1 appended. With arcZ0 10, arcZ1
            // 12 and s.v 1.0 that gives 10, 10.9, 11.8 and 12.
            for (double zz = c.arcZ0; zz < c.arcZ1; zz += s.v * 0.9) zs.add(zz);
            zs.add(c.arcZ1);
            s.arcZ = zs.stream().mapToDouble(Double::doubleValue).toArray();
            // freeze is the fractional sample index at z 0.45; lucAt rounds it up but is never
            // below 2.
            double freeze = ringIndex(s.arcZ, 0.4500000000000002);
            s.lucAt = Math.max(2, (int) Math.ceil(freeze));
            int still = 180;
            // The timeline holds lucAt ramp entries plus 180 held entries plus one.
            s.timeline = new double[s.lucAt + still + 1];
            // Entries climb evenly to freeze and then stay there. With freeze 3.4 and lucAt 4 they
            // read 0, 0.85, 1.7, 2.55, 3.4, then 3.4 for every later entry.
            for (int t = 0; t < s.timeline.length; t++) s.timeline[t] = Math.min(t * freeze / s.lucAt, freeze);
            List<SceneCam.Key> keys = new ArrayList<>();
            // Each row from JumpShot.keys is an eye point, a target point and a time, all local,
            // and is turned into a camera key here.
            for (double[] k : JumpShot.keys(c, s.x, s.arcZ, s.timeline, s.lucAt))
                keys.add(Hellfire.look(s.w(k[0], k[1], k[2]), s.w(k[3], k[4], k[5]), (int) k[6]));
            SceneCam.play(List.of(p), new SceneCam.Path(keys, -1, true, false));
            // The shade spawns at the course's own Lucifer spot facing 270. ringAir later lights
            // it and lets it fall.
            s.shade = s.spawn(new LuciferShadeEntity(HellfireRegistry.LUCIFER_SHADE.get(), s.level),
                    s.w(c.lucX, c.lucY, c.lucZ), 270F);
            s.rig.setMood(2);
            s.level.playSound(null, s.bike.getX(), s.bike.getY(), s.bike.getZ(), HellfireRegistry.BIKE_REV.get(),
                    SoundSource.NEUTRAL, 1.4F, 1.2F);
            s.go(Hellfire.Phase.RING_AIR);
        }
    }

    /** Fractional index into the arc's z samples at the given z. */
    static double ringIndex(double[] arcZ, double z) {
        // Walks to the first sample whose next value reaches z and adds the clamped fraction. With
        // samples 10, 10.9, 11.8, 12 and z 11.35 this gives 1 + 0.5 = 1.5. The 1e-6 floor keeps
        // repeated samples from dividing by zero.
        for (int i = 0; i + 1 < arcZ.length; i++) {
            if (arcZ[i + 1] >= z)
                return i + Mth.clamp((z - arcZ[i]) / Math.max(1e-6, arcZ[i + 1] - arcZ[i]), 0, 1);
        }
        // z beyond the last sample returns the last index; a single sample gives 0 and an empty
        // array gives -1.
        return arcZ.length - 1;
    }

    /** The jump along the precomputed timeline, with the slow hold while Lucifer's shade shows itself. */
    static void ringAir(Hellfire.Show s, ServerPlayer p) {
        // Moves the bike along the arc by the precomputed timeline, not by speed, so its path is
        // fixed before the jump starts.
        Course c = s.course;
        // Once s.t runs past the timeline, the last entry is used.
        int ti = Math.min(s.t, s.timeline.length - 1);
        double idx = s.timeline[ti];
        double[] b = JumpShot.bikeAt(c, s.x, s.arcZ, idx);
        double[] bn = JumpShot.bikeAt(c, s.x, s.arcZ, Math.min(s.arcZ.length - 1, idx + 1));
        // Pitch comes from the sample one index ahead; the z gap is floored at 0.01 so a vertical
        // step can't divide by zero. It is then scaled by 0.8 and clamped.
        float pitch = (float) -Math.toDegrees(Math.atan2(bn[1] - b[1], Math.max(0.01, bn[2] - b[2])));
        s.bike.scriptTo(s.w(b[0], b[1], b[2]), 0, Mth.clamp(pitch * 0.8F, -40, 40));
        s.rig.setTarget(b[0], b[1], b[2]);
        // JumpShot.beat splits the jump into numbered stretches around lucAt; stretches 1 to 4 are
        // the slowed hold.
        int beat = JumpShot.beat(s.t, s.lucAt);
        // During the hold the rig runs at 0.02 speed, the engine goes quiet and the ring prop
        // freezes; outside it all run normally.
        boolean still = beat >= 1 && beat <= 4;
        s.rig.setSlow(still ? 0.02F : 1.0F);
        s.bike.setRpm(still ? 0.0F : 0.9F);
        var ring = ring(s);
        if (ring != null) ring.setFrozen(still);
        // d counts from the start of the current stretch, so d == 0 triggers each one-shot cue
        // exactly once.
        int d = s.t - JumpShot.start(beat, s.lucAt);
        if (beat == 1 && d == 0) {
            Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 1F, 0.75F);
            Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.5F, 0.8F);
        }
        // During stretches 2 and 3 the heartbeat repeats at d 0, 22, 44 and so on.
        if ((beat == 2 || beat == 3) && d % 22 == 0)
            Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1F, 0.82F);
        if (beat == 3 && d == 0 && s.shade != null) {
            s.shade.setState(StagePropEntity.LIT);
            Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 1F, 0.7F);
        }
        if (beat == 4 && d == 0 && s.shade != null) {
            s.shade.setState(StagePropEntity.FALLING);
            Hellfire.playTo(p, SoundEvents.PHANTOM_SWOOP, 0.8F, 0.6F);
        }
        // The clip happens at stretch 5, or when the timeline runs out.
        if (beat >= 5 || s.t >= s.timeline.length - 1) ringClip(s, p, b);
    }

    /** The bike clips the ring: Dad is thrown and the wreck slides out. */
    static void ringClip(Hellfire.Show s, ServerPlayer p, double[] b) {
        // Ends the slow motion, drops the ring and removes the shade before the crash is
        // simulated.
        var ring = ring(s);
        if (ring != null) {
            ring.setFrozen(false);
            ring.setState(StagePropEntity.FALLING);
        }
        if (s.shade != null) {
            s.shade.discard();
            s.shade = null;
        }
        s.rig.setSlow(1F);
        // Dad's local seat position is read before he is taken off the bike, so his fall starts
        // where he sat. With no Dad, a point 0.6 above the bike is used.
        Vec3 seat = s.local(s.dad != null ? s.dad.position() : s.bike.position().add(0, 0.6, 0));
        if (s.dad != null) {
            Vec3 at = s.dad.position();
            s.dad.stopRiding();
            s.dad.place(at, 0);
            s.dad.setPoseId(6);
        }
        // bike: [0..2] position, [3..5] velocity, [6] pitch, [7] yaw, [8] yaw spin, [9] landed;
        // Dad: [10..12] position, [13..15] velocity, [16] landed, [17] tick he came to rest
        s.slide = new double[]{b[0], b[1], b[2], 0.21, 0.05, 0.30, 0, 0, 5.0, 0, seat.x, seat.y, seat.z, -0.17, 0.2, 0.37, 0, 0};
        // The crash sounds and flames play at the bike's current spot, with flame and smoke 1.6
        // ahead in z.
        Vec3 at = s.bike.position();
        s.level.playSound(null, at.x, at.y, at.z, HellfireRegistry.BIKE_LAND.get(), SoundSource.NEUTRAL, 1.8F, 0.55F);
        s.level.playSound(null, at.x, at.y + 2, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.4F, 0.6F);
        s.level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.5F, 0.7F);
        s.level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 1.2, at.z + 1.6, 30, 0.8, 0.8, 0.3, 0.06);
        s.level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.2, at.z + 1.6, 10, 0.6, 0.6, 0.3, 0.02);
        Hellfire.playTo(p, HellfireRegistry.CROWD_GROAN.get(), 1.0F, 0.9F);
        ScreenFx.shake(p, 10, 0.6F);
        Course c = s.course;
        // The crash camera starts on the bike and then turns to the ground near the ring, close to
        // where the wreck and Dad end up.
        Vec3 from = s.w(10.5, c.floor + 4.2, 1.0);
        Vec3 from2 = s.w(9.6, c.floor + 3.4, 2.4);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                Hellfire.look(from, s.w(b[0], b[1] + 0.8, b[2] + 1), 0),
                Hellfire.look(from2, s.w(0.4, c.floor + 1.6, 6.0), 18),
                Hellfire.look(from2.add(-0.3, -0.2, 0.3), s.w(0.2, c.floor + 1.2, 6.6), 4000)
        ), -1, true, false));
        s.go(Hellfire.Phase.RING_HIT);
    }

    /** Ground height: the course surface within the lane, the floor outside it. */
    static double ground(Course c, double x, double z) {
        // The lane counts as up to rw + 0.5 either side of startX. With startX 0 and rw 2, x 2.5
        // follows the course surface while x 2.6 stands on floor + 1.
        return Math.abs(x - c.startX) <= c.rw + 0.5 ? c.surface(z) : c.floor + 1;
    }

    /** Simulates the wreck and Dad's fall until both have come to rest. */
    static void ringHit(Hellfire.Show s, ServerPlayer p) {
        Course c = s.course;
        double[] k = s.slide;
        // If the slide array is missing or is not the 18-value ring layout, the simulation is
        // skipped and the aftermath fade starts straight away.
        if (k == null || k.length != 18) {
            ringAftermathNow(s, p);
            return;
        }
        // the bike: airborne until it lands, then skidding
        if (k[9] == 0) {
            // In the air the bike loses 0.07 of vertical speed per call: starting at 0.05, it
            // reads -0.02 after one call.
            k[4] -= 0.07;
            k[0] += k[3];
            k[1] += k[4];
            k[2] += k[5];
            // Pitch grows 6.5 per call up to 78, which it reaches after twelve calls.
            k[6] = Math.min(78, k[6] + 6.5);
            k[7] += k[8];
            double g = ground(c, k[0], k[2]);
            // Touching down only counts while falling. The bike snaps to the ground, keeps 55
            // percent of its x speed and 60 percent of its z speed, and starts spinning at 14.
            if (k[1] <= g && k[4] < 0) {
                k[1] = g;
                k[9] = 1;
                k[3] *= 0.55;
                k[5] *= 0.6;
                k[8] = 14;
                HfProps.crashed(s.bike, true);
                Vec3 at = s.w(k[0], k[1], k[2]);
                s.level.playSound(null, at.x, at.y, at.z, HellfireRegistry.BIKE_LAND.get(), SoundSource.NEUTRAL, 2F, 0.5F);
                s.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 0.4F, 1.6F);
                s.level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.3, at.z, 24, 0.9, 0.2, 0.9, 0.04);
                s.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z, 14, 0.6, 0.2, 0.6, 0.1);
                ScreenFx.shake(p, 8, 0.5F);
            }
        } else {
            // On the ground the speeds keep 86 percent and the spin 88 percent per call, and the
            // height follows the ground.
            k[3] *= 0.86;
            k[5] *= 0.86;
            k[8] *= 0.88;
            k[0] += k[3];
            k[2] += k[5];
            k[7] += k[8];
            k[1] = ground(c, k[0], k[2]);
            // Sparks and smoke trail the skid on every second call while its speed is above 0.04.
            if (Math.hypot(k[3], k[5]) > 0.04 && s.t % 2 == 0) {
                Vec3 at = s.w(k[0], k[1], k[2]);
                s.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.2, at.z, 5, 0.5, 0.05, 0.5, 0.08);
                s.level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.1, at.z, 1, 0.3, 0, 0.3, 0.01);
            }
        }
        // The landing ramp's face sits 1.9 short of landZ0 and blocks anything in the lane plus
        // 1.6.
        double face = c.landZ0 - 1.9;
        if (k[2] > face && Math.abs(k[0] - c.startX) <= c.rw + 1.6) {
            k[2] = face; // the landing ramp's face stops the wreck
            k[5] = -Math.abs(k[5]) * 0.25;
        }
        // The bike's pitch is shown only while airborne; on the ground it lies at 0 pitch and
        // turns with the spin.
        s.bike.scriptTo(s.w(k[0], k[1], k[2]), (float) k[7], k[9] == 0 ? (float) k[6] : 0);
        s.bike.setRpm(Math.max(0, 0.5F - s.t * 0.02F));
        // Dad: airborne until he lands, then sliding to a stop
        if (s.dad != null) {
            // Dad falls under the same 0.07 gravity but keeps 98.5 percent of his horizontal speed
            // per call in the air.
            if (k[16] == 0) {
                k[14] -= 0.07;
                // On landing he keeps 45 percent of his horizontal speed, a thud plays and he
                // switches to pose 4.
                k[13] *= 0.985;
                k[15] *= 0.985;
                k[10] += k[13];
                k[11] += k[14];
                k[12] += k[15];
                double g = ground(c, k[10], k[12]);
                if (k[11] <= g && k[14] < 0) {
                    k[11] = g;
                    k[16] = 1;
                    k[13] *= 0.45;
                    k[15] *= 0.45;
                    Vec3 at = s.w(k[10], k[11], k[12]);
                    s.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_BIG_FALL, SoundSource.NEUTRAL, 1.4F, 0.8F);
                    s.level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.2, at.z, 12, 0.5, 0.1, 0.5, 0.02);
                    s.dad.setPoseId(4);
                }
            } else {
                // Sliding, Dad keeps 80 percent per call; k[17] records the first s.t at which his
                // speed drops below 0.02.
                k[13] *= 0.8;
                k[15] *= 0.8;
                k[10] += k[13];
                k[12] += k[15];
                k[11] = ground(c, k[10], k[12]);
                if (k[17] == 0 && Math.hypot(k[13], k[15]) < 0.02) k[17] = s.t;
            }
            // Dad is held 0.8 short of the landing ramp when inside its width.
            if (k[12] > c.landZ0 - 0.8 && Math.abs(k[10] - c.startX) <= c.rw + 1.6) {
                k[12] = c.landZ0 - 0.8;
                k[15] = 0;
            }
            // Minecraft yaw runs 0 toward +z, so atan2 of negated x speed over z speed faces him
            // along his travel. Moving only along +z gives 0. After landing his yaw stays fixed.
            float yaw = (float) Math.toDegrees(Math.atan2(-k[13], k[15]));
            s.dad.place(s.w(k[10], k[11], k[12]), k[16] == 0 ? yaw : s.dad.getYRot());
        }
        // The scene can end only when the bike has landed and stopped and, if there is a Dad, he
        // has a recorded rest time.
        boolean still = k[9] == 1 && Math.hypot(k[3], k[5]) < 0.02 && (s.dad == null || k[17] > 0);
        if (s.t == 34)
            Hellfire.playTo(p, HellfireRegistry.CROWD_GROAN.get(), 0.7F, 0.8F);
        // && binds tighter than ||: it ends at rest once s.t is over 40, or at s.t over 90 in any
        // case.
        if (still && s.t > 40 || s.t > 90) {
            ScreenFx.flash(p, 0xFFFFFF, 10);
            s.go(Hellfire.Phase.WAIT);
            s.fade(p, 2, 40, 30, 0xFFFFFF, q -> ringAftermath(s, q));
        }
    }

    /**
     * The same white fade into the aftermath as ringHit's normal ending, for when no slide data is
     * available.
     */
    static void ringAftermathNow(Hellfire.Show s, ServerPlayer p) {
        s.go(Hellfire.Phase.WAIT);
        s.fade(p, 2, 40, 30, 0xFFFFFF, q -> ringAftermath(s, q));
    }

    /** After the crash: the spent ring, the cold wreck, Dad down and the medics around him. */
    static void ringAftermath(Hellfire.Show s, ServerPlayer p) {
        // Sets the aftermath's lasting picture: the ring down, the wreck cold, Dad down with
        // medics around him, and the viewer carried to a spot near the ring.
        SceneCam.stop(p);
        var ring = ring(s);
        if (ring != null) {
            ring.setFrozen(false);
            ring.setState(StagePropEntity.DOWN);
        }
        if (s.bike != null) {
            // Dad is taken off the bike here only if he is somehow still riding it.
            if (s.dad != null && s.dad.getVehicle() == s.bike) {
                Vec3 at = s.dad.position();
                s.dad.stopRiding();
                s.dad.place(at, s.dad.getYRot());
            }
            s.bike.setRpm(0);
            HfProps.crashed(s.bike, true);
        }
        // With no Dad the medics gather around a fixed fallback spot; s.ringDown stores the point
        // for ringDown's camera.
        Vec3 down = s.dad != null ? s.dad.position() : s.w(-0.5, 64.0, 6.0);
        if (s.dad != null) s.dad.setPoseId(4);
        s.ringDown = down;
        // Each medic takes an offset from Dad and a different pose; the second also gets a
        // different look.
        MedicEntity m1 = person(s, new MedicEntity(StoryRegistry.MEDIC.get(), s.level), medicAt(s, down, -1.3, -0.9), 0F, 0);
        MedicEntity m2 = person(s, new MedicEntity(StoryRegistry.MEDIC.get(), s.level), medicAt(s, down, 1.2, 0.3), 0F, 1);
        MedicEntity m3 = person(s, new MedicEntity(StoryRegistry.MEDIC.get(), s.level), medicAt(s, down, 0.4, -2.6), 0F, 3);
        m2.setLook(1);
        for (MedicEntity m : List.of(m1, m2, m3)) m.lookAt(down.add(0, 0.3, 0));
        s.rig.setMood(2);
        // The carry target is built from the FAIR offset directly rather than through fair(),
        // giving a spot 7 in x and 3 in z from the fairground origin.
        s.carry(p, FlashbackLayout.Area.HF_STORY, new Vec3(StoryPlan.FAIR[0] + 7, 64.0, StoryPlan.FAIR[1] + 3.0), 90F);
        Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.7F, 1F);
        s.go(Hellfire.Phase.RING_DOWN);
    }

    /** A medic's spot beside Dad, kept short of the landing ramp. */
    static Vec3 medicAt(Hellfire.Show s, Vec3 down, double dx, double dz) {
        // Works in local coordinates so the ramp limit can be applied on z.
        Vec3 l = s.local(down);
        double x = l.x + dx;
        // z is capped 0.6 short of landZ0; with Dad at landZ0 - 1, offset 0.3 stays at landZ0 -
        // 0.7 while offset 1 is held at landZ0 - 0.6.
        double z = Math.min(l.z + dz, s.course.landZ0 - 0.6);
        return s.w(x, ground(s.course, x, z), z);
    }

    /**
     * Nothing runs until s.ready() allows it.
     */
    static void ringDown(Hellfire.Show s, ServerPlayer p) {
        if (!s.ready()) return;
        // Aims 0.4 above where Dad went down, with the same fallback spot ringAftermath uses.
        Vec3 down = s.ringDown != null ? s.ringDown.add(0, 0.4, 0) : s.w(-0.5, 64.4, 6.0);
        Vec3 eye = s.w(7.0, 65.62, 3.0);
        Vec3 lucAt = s.w(13.5, 64.0, 4.5);
        switch (s.step) {
            case 0 -> {
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(down.add(-3.6, 1.4, -3.4), down, 0),
                        Hellfire.look(down.add(-2.6, 1.0, -2.6), down, 200),
                        Hellfire.look(down.add(-2.5, 1.0, -2.5), down, 4000)
                ), -1, true, false));
                s.next(70);
            }
            case 1 -> s.voice(p, MEDIC, "story.medic.1");
            case 2 -> s.voice(p, MEDIC, "story.medic.2");
            case 3 -> {
                // Lucifer comes back in form 2, facing 90, and looks at the viewer's eye spot.
                HfLuciferEntity l = lucifer(s, lucAt, 90F, 0, 2);
                l.lookAt(eye);
                Vec3 face = lucAt.add(0, 1.62, 0);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(eye, down, 0),
                        Hellfire.look(eye.add(0.1, 0, 0), face, 36),
                        Hellfire.look(eye.add(0.6, -0.05, 0), face, 4000)
                ), -1, true, false));
                Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9F, 0.9F);
                s.next(46);
            }
            case 4 -> {
                s.luc.act(3);
                // The laugh plays twice: directly to the viewer and again from Lucifer's head for
                // anyone nearby.
                Hellfire.playTo(p, StoryRegistry.LAUGH.get(), 1F, 1F);
                s.level.playSound(null, s.luc.getX(), s.luc.getY() + 1.6, s.luc.getZ(), StoryRegistry.LAUGH.get(),
                        SoundSource.HOSTILE, 1.2F, 0.95F);
                ScreenFx.shake(p, 40, 0.15F);
                s.next(80);
            }
            case 5 -> {
                s.luc.act(4);
                s.next(54);
            }
            case 6 -> {
                Hellfire.mark(p, "hf.ring");
                s.go(Hellfire.Phase.WAIT);
                s.fade(p, 40, 60, 24, 0, q -> enter(s, q, B_ROAD, true));
            }
            default -> {
            }
        }
    }

    // -- the road --

    static void ride(Hellfire.Show s, ServerPlayer p) {
        // A missing or removed bike restarts the whole road beat.
        StuntBikeEntity b = s.bike;
        // The full re-entry rebuilds the bike and carries the viewer to the road start.
        if (b == null || b.isRemoved()) {
            enter(s, p, B_ROAD, true);
            return;
        }
        if (s.t == 10) s.hint(p, "ride");
        if (!p.isPassenger()) { // put the viewer back on the bike
            // Every 40 the viewer is put back on the bike and reminded; the visions below run only
            // while riding.
            if (s.t % 40 == 0) {
                p.startRiding(b, true);
                s.hint(p, "ride");
            }
            return;
        }
        // The ride hint also repeats at 80, 240 and so on when the bike is nearly still; a squared
        // speed of 0.02 is about 0.14 per tick.
        if (s.t % 160 == 80 && b.getDeltaMovement().horizontalDistanceSqr() < 0.02) s.hint(p, "ride");
        // x is the bike's distance along the road from its own origin.
        double x = b.getX() - (FlashbackLayout.originX(FlashbackLayout.Area.HF_STORY) + StoryPlan.ROAD[0]);
        // three visions along the road, each triggered by distance or time; the last one leads to the crash
        if (s.step == 0 && (x > -330 || s.t > 280)) {
            vision(s, p, b, 16);
            s.step = 1;
            // Stamping s.clock here times each vision and each gap from when it began.
            s.at = s.clock;
        } else if (s.step == 1 && s.clock - s.at > 6) {
            // The vision is cleared after a short gap, before the next distance check can start.
            clearVision(s);
            s.step = 2;
            s.at = s.clock;
        } else if (s.step == 2 && s.clock - s.at > 100 && (x > -240 || s.t > 520)) {
            vision(s, p, b, 12);
            s.step = 3;
            s.at = s.clock;
        } else if (s.step == 3 && s.clock - s.at > 5) {
            clearVision(s);
            s.step = 4;
            s.at = s.clock;
        } else if (s.step == 4 && s.clock - s.at > 80 && (x > -160 || s.t > 740)) {
            vision(s, p, b, 8);
            s.go(Hellfire.Phase.ROAD_CRASH);
        }
    }

    /** A flash of the devil on screen; nearer visions pick a different image. */
    static void vision(Hellfire.Show s, ServerPlayer p, Entity bike, double ahead) {
        // The distance picks the image: 16 ahead gives 6, 12 gives 5 and 8 gives 7.
        StoryNet.devil(p, ahead > 14 ? 6 : ahead > 10 ? 5 : 7);
        ScreenFx.flash(p, 0x8A1000, 5);
        ScreenFx.shake(p, 8, 0.6F);
        Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1F, 1F);
        Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 1F, 0.75F);
    }

    static void clearVision(Hellfire.Show s) {
        // Removes any staged Lucifer and clears s.luc.
        if (s.luc != null && !s.luc.isRemoved()) s.luc.discard();
        s.luc = null;
    }

    /** The bike tumbles along the road after the last vision. */
    static void roadCrash(Hellfire.Show s, ServerPlayer p) {
        // As in ride, a missing bike restarts the road beat.
        StuntBikeEntity b = s.bike;
        if (b == null || b.isRemoved()) {
            enter(s, p, B_ROAD, true);
            return;
        }
        // The slide state is rebuilt at s.t 0 or whenever the array isn't this phase's 6-value
        // layout, so data left from the ring's 18 values or the big jump's 7 can't be misread.
        if (s.t == 0 || s.slide == null || s.slide.length != 6) {
            s.letGo = false;
            // The forward vector comes from the bike's yaw with pitch 0, so the tumble continues
            // along its heading.
            Vec3 d = Vec3.directionFromRotation(0, b.getYRot()).normalize();
            // [x, y, z, forward x, forward z, yaw]
            s.slide = new double[]{b.getX(), b.getY(), b.getZ(), d.x, d.z, b.getYRot()};
            b.setMode(StuntBikeEntity.SCRIPTED);
            b.setRpm(1F);
            ScreenFx.shake(p, 14, 1F);
            s.level.playSound(null, b.getX(), b.getY(), b.getZ(), HellfireRegistry.BIKE_SPUTTER.get(), SoundSource.NEUTRAL, 1.4F, 0.7F);
        }
        if (s.t == 2) clearVision(s);
        // The drive fades from 0.9 by 0.06 per s.t: 0.9 at s.t 0 and 0.54 at s.t 6, when the phase
        // ends.
        double k = Math.max(0, 0.9 - s.t * 0.06);
        s.slide[0] += s.slide[3] * k;
        s.slide[2] += s.slide[4] * k;
        // Only the positive half of the sine lifts the bike, up to 1.2, so it bounces instead of
        // sinking.
        double hop = Math.max(0, Math.sin(s.t * 0.35) * 1.2);
        // Pitch grows 40 degrees per s.t, giving the tumble.
        b.scriptTo(new Vec3(s.slide[0], s.slide[1] + hop, s.slide[2]), (float) s.slide[5], (float) (s.t * 40.0));
        // At s.t 6 the landing thud plays and a long black fade leads into roadDown.
        if (s.t == 6) {
            s.level.playSound(null, b.getX(), b.getY(), b.getZ(), HellfireRegistry.BIKE_LAND.get(), SoundSource.NEUTRAL, 1.8F, 0.6F);
            s.go(Hellfire.Phase.WAIT);
            s.fade(p, 3, 110, 46, 0, q -> roadDown(s, q));
        }
    }

    /** Behind the fade: the viewer lies on the road beside the wreck, Lucifer standing over them. */
    static void roadDown(Hellfire.Show s, ServerPlayer p) {
        StuntBikeEntity b = s.bike;
        // If the slide data is missing or the wrong size, it is built from the viewer's own
        // position at y 64 and their yaw.
        if (s.slide == null || s.slide.length != 6) {
            Vec3 d = Vec3.directionFromRotation(0, p.getYRot()).normalize();
            s.slide = new double[]{p.getX(), 64.0, p.getZ(), d.x, d.z, p.getYRot()};
        }
        double bx = b != null ? b.getX() : s.slide[0];
        double bz = b != null ? b.getZ() : s.slide[2];
        // fwd is the crash heading stored by roadCrash.
        Vec3 fwd = new Vec3(s.slide[3], 0, s.slide[4]);
        s.letGo = true;
        p.stopRiding();
        if (b != null) {
            // The wreck is laid down 2.4 further along z, turned 70 degrees from the heading, and
            // shown crashed with the engine off.
            b.scriptTo(new Vec3(bx, 64.0, bz + 2.4), (float) s.slide[5] + 70, 0);
            b.setRpm(0);
            HfProps.crashed(b, true);
        }
        // The viewer lies 2.5 ahead of the wreck along the crash heading.
        Vec3 lie = new Vec3(bx + fwd.x * 2.5, 64.0, bz + fwd.z * 2.5);
        // carry takes area-relative coordinates, so the world point has the story area's origin
        // subtracted, with z taken from the origin for s.slot.
        Vec3 areaLie = new Vec3(lie.x - FlashbackLayout.originX(FlashbackLayout.Area.HF_STORY), lie.y,
                lie.z - FlashbackLayout.originZ(s.slot));
        s.carry(p, FlashbackLayout.Area.HF_STORY, areaLie, (float) s.slide[5]);
        // Lucifer stands 2.2 beyond the viewer, turned 180 to face back along the heading.
        Vec3 lucAt = lie.add(fwd.scale(2.2));
        HfLuciferEntity l = lucifer(s, lucAt, (float) s.slide[5] + 180, 1);
        // The camera sits just above the ground 0.3 behind the lying spot, then rises about half a
        // block while still looking at his face.
        Vec3 ground = lie.add(0, 0.32, 0).subtract(fwd.scale(0.3));
        Vec3 face = lucAt.add(0, 1.62, 0);
        l.lookAt(ground);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                Hellfire.look(ground, face, 0),
                Hellfire.look(ground, face, 70),
                Hellfire.look(ground.add(0, 0.55, 0), face, 60),
                Hellfire.look(ground.add(0, 0.6, 0), face, 4000)
        ), -1, true, false));
        s.go(Hellfire.Phase.ROAD_WAKE);
    }

    /**
     * Nothing runs until s.ready() allows it.
     */
    static void roadWake(Hellfire.Show s, ServerPlayer p) {
        if (!s.ready()) return;
        switch (s.step) {
            case 0 -> {
                Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.8F, 0.6F);
                s.voice(p, LUC, "story.luc.r1");
            }
            case 1 -> {
                // If Lucifer has gone, the lines that need him are skipped and step 4 ends the
                // scene.
                if (s.luc == null || s.luc.isRemoved()) {
                    s.step = 4;
                    return;
                }
                s.ask(p, s.luc, "story.luc.r2", "story.choice.r2");
            }
            case 2 -> s.say(p, s.luc, "story.luc.r3");
            case 3 -> {
                s.luc.act(4);
                s.next(56);
            }
            case 4 -> {
                Hellfire.mark(p, "hf.road");
                s.go(Hellfire.Phase.WAIT);
                s.fade(p, 40, 80, 30, 0, q -> enter(s, q, B_LATER, true));
            }
            default -> {
            }
        }
    }

    // -- later: the modern venue --

    static void later(Hellfire.Show s, ServerPlayer p) {
        // The flyover starts at s.t 0 and is the only path here passed true as its last flag.
        Course c = s.course;
        // Its keys sweep from high above the bowl down to just behind the deck start.
        if (s.t == 0) {
            Vec3 deck = s.w(c.startX, c.deckY() + 1.2, c.startZ);
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    Hellfire.look(s.w(70, 124, -150), s.w(0, 72, 0), 0),
                    Hellfire.look(s.w(-48, 100, 30), s.w(0, 76, -30), 110),
                    Hellfire.look(s.w(10, 92, -112), deck, 80),
                    Hellfire.look(s.w(c.startX, c.deckY() + 2.4, c.startZ - 4.5), s.w(c.startX, c.deckY() + 0.8, 0), 60),
                    Hellfire.look(s.w(c.startX, c.deckY() + 2.2, c.startZ - 3.6), s.w(c.startX, c.deckY() + 0.6, 0), 20)
            ), -1, true, true));
            Hellfire.playTo(p, HellfireRegistry.CROWD_ROAR.get(), 1F, 1F);
        }
        if (s.t == 14) TitleCard.show(p, Component.translatable("message.melmelix.hellfire.story.title.later"),
                Component.translatable("message.melmelix.hellfire.story.title.later_sub"), 110);
        if (s.t == 50) {
            // Pyro fires at s.t 50 and goes off at 80, with six fireworks alternating sides: i 0
            // at x -(BOWL.W + 14), z -80, i 1 at +(BOWL.W + 14), z -48, and so on.
            pyro(s, true);
            // fireworks on alternating sides of the bowl
            s.fireworksAt(6, i -> s.w((i % 2 == 0 ? -1 : 1) * (ModernPlan.BOWL.W + 14), 98.0, -80 + i * 32));
        }
        if (s.t == 80) pyro(s, false);
        // Only checked once s.t passes 8. When the camera stops, the viewer is carried to the deck
        // without the extra flag and put on the bike facing 0.
        if (s.t > 8 && !SceneCam.playing(p)) {
            // the flyover is over: the viewer takes the bike on the deck
            s.carry(p, FlashbackLayout.Area.HF_STORY, StorySpots.BIG_DECK, 0F, false);
            // The bike is moved back to the deck start before the mount, in case it has drifted.
            if (s.bike != null && !s.bike.isRemoved()) {
                s.bike.scriptTo(s.w(c.startX, c.deckY(), c.startZ), 0, 0);
                p.setYRot(0F);
                p.startRiding(s.bike, true);
            }
            s.go(Hellfire.Phase.REV);
        }
    }

    /** The big jump's bad landing: sets up the crash slide. */
    static void bigLand(Hellfire.Show s, ServerPlayer p) {
        // Sets up the bad landing after the big jump and passes BIG_CRASH on to s.go.
        ScreenFx.shake(p, 16, 1F);
        Vec3 b = s.bike.position();
        s.level.playSound(null, b.x, b.y, b.z, HellfireRegistry.BIKE_LAND.get(), SoundSource.NEUTRAL, 2F, 0.7F);
        s.level.playSound(null, b.x, b.y, b.z, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.8F, 0.6F);
        Hellfire.playTo(p, HellfireRegistry.CROWD_GROAN.get(), 1F, 0.95F);
        // The rig drops to mood 2 and full speed, and every helicopter rotor is set to 1.
        s.rig.setMood(2);
        s.rig.setSlow(1F);
        for (Entity e : s.copters) HfProps.rotor(e, 1F);
        // letGo is set true as the crash begins.
        s.letGo = true;
        // rider: [0] x, [1] z, [2] speed; bike: [3] x, [4] z, [5] speed, [6] roll
        s.slide = new double[]{s.x, s.course.arcZ1 + 0.5, 0.9, s.x + 0.6, s.course.arcZ1 + 0.5, 1.1, 0};
        // Both slides start half a block past arcZ1, the bike 0.6 to the side and faster: 1.1
        // against the rider's 0.9.
        s.go(Hellfire.Phase.BIG_CRASH);
    }

    /** The viewer and the bike slide out after the bad landing. */
    static void bigCrash(Hellfire.Show s, ServerPlayer p) {
        // Slides the viewer and the wreck separately along the course surface after the bad
        // landing.
        Course c = s.course;
        double[] sl = s.slide;
        // At s.t 0 the viewer is taken off the bike and a three-key camera follows the slide from
        // the side.
        if (s.t == 0) {
            p.stopRiding();
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    Hellfire.look(s.w(sl[0] - 10, c.floor + 5, sl[1] + 2), s.w(sl[0], c.floor + 2, sl[1] + 8), 0),
                    Hellfire.look(s.w(sl[0] - 8, c.floor + 3.5, sl[1] + 14), s.w(sl[0], c.floor + 1.5, sl[1] + 22), 44),
                    Hellfire.look(s.w(sl[0] - 7.5, c.floor + 3.2, sl[1] + 16), s.w(sl[0], c.floor + 1.2, sl[1] + 24), 4000)
            ), -1, true, false));
        }
        // The rider loses 0.035 per call, so from 0.9 they stop after 26 calls, around s.t 25.
        sl[2] = Math.max(0, sl[2] - 0.035);
        sl[1] += sl[2];
        Vec3 me = s.w(sl[0], c.surface(sl[1]), sl[1]);
        p.teleportTo(s.level, me.x, me.y, me.z, 0F, 30F);
        // The bike loses 0.03 per call, so from 1.1 it stops after 37 calls. Its roll grows with
        // its speed.
        sl[5] = Math.max(0, sl[5] - 0.03);
        sl[4] += sl[5];
        // The bike also drifts 0.04 sideways per call, pulling away from the rider.
        sl[3] += 0.04;
        sl[6] += 26 * sl[5];
        // The bounce shrinks with the bike's speed and stops when the bike stops.
        double hop = Math.abs(Math.sin(s.t * 0.4)) * sl[5] * 1.2;
        s.bike.scriptTo(s.w(sl[3], c.surface(sl[4]) + hop, sl[4]), s.t * 7F, (float) sl[6]);
        s.bike.setRpm(Math.max(0, 0.6F - s.t * 0.02F));
        // Sparks and dust trail the slide on every second call while the bike's speed is above
        // 0.1.
        if (s.t % 2 == 0 && sl[5] > 0.1) {
            Vec3 bp = s.bike.position();
            s.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, bp.x, bp.y + 0.2, bp.z, 6, 0.4, 0.1, 0.4, 0.1);
            s.level.sendParticles(ParticleTypes.POOF, me.x, me.y + 0.1, me.z, 2, 0.3, 0.05, 0.3, 0.02);
        }
        // The first heartbeat and the confusion come at s.t 26, about when the rider stops.
        if (s.t == 26) {
            Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.7F);
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, false));
        }
        // A second, lower heartbeat at s.t 38 starts a slow black fade into wakeCheer.
        if (s.t == 38) {
            Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.6F);
            s.go(Hellfire.Phase.WAIT);
            s.fade(p, 26, 80, 44, 0, q -> wakeCheer(s, q));
        }
    }

    /** Behind the fade: the viewer lies beside the lane, the wreck across from them, looking up at the crowd. */
    static void wakeCheer(Hellfire.Show s, ServerPlayer p) {
        // Places the viewer and the wreck on opposite sides of the lane for the waking shot.
        Course c = s.course;
        double[] sl = s.slide;
        // The viewer lies 4.5 outside the lane's right edge, no further than 4 past landZ1.
        double lx = c.startX + c.rw + 4.5;
        double lz = Math.min(sl[1], c.landZ1 + 4.0);
        // Adding c.ox and c.oz turns the course-local spot into the area-relative form carry
        // takes.
        Vec3 areaLie = new Vec3(c.ox + lx, c.floor + 1, c.oz + lz);
        s.carry(p, FlashbackLayout.Area.HF_STORY, areaLie, 0F);
        Vec3 lie = p.position();
        // The wreck lies 4 outside the left edge, no further than 6 past landZ1, turned to 120.
        double bx = c.startX - c.rw - 4.0;
        double bz = Math.min(sl[4] + 1.0, c.landZ1 + 6.0);
        s.bike.scriptTo(s.w(bx, ground(c, bx, bz), bz), 120F, 0);
        HfProps.crashed(s.bike, true);
        s.bike.setRpm(0);
        // The camera first looks straight up from the viewer's eyes, then rises and pans toward
        // the crowd.
        Vec3 eye = lie.add(0, 0.3, 0);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                Hellfire.look(eye, lie.add(3, 36, 10), 0),
                Hellfire.look(eye, lie.add(3, 36, 10), 50),
                Hellfire.look(eye.add(0, 1.3, 0), lie.add(-30, 16, 20), 80),
                Hellfire.look(eye.add(0, 1.4, 0), lie.add(-32, 15, 22), 4000)
        ), -1, true, false));
        s.rig.setMood(3);
        s.go(Hellfire.Phase.CHEER);
    }

    /**
     * Celebration events keyed to fixed s.t values, ending with the truck at 200.
     */
    static void cheer(Hellfire.Show s, ServerPlayer p) {
        if (s.t == 4) Hellfire.playTo(p, HellfireRegistry.CROWD_LAND.get(), 1F, 1F);
        // At 140 the roar and cheer play on the same call that switches the pyro off.
        if (s.t == 70 || s.t == 140) {
            Hellfire.playTo(p, HellfireRegistry.CROWD_ROAR.get(), 1F, 1F);
            Hellfire.playTo(p, HellfireRegistry.CROWD_CHEER.get(), 0.8F, 1F);
        }
        // Pyro fires at 30 and 110, each time with eight fireworks on alternating sides: x
        // ±(BOWL.W + 12), z from -100 in steps of 28.
        if (s.t == 30 || s.t == 110) {
            pyro(s, true);
            s.fireworksAt(8, i -> s.w((i % 2 == 0 ? -1 : 1) * (ModernPlan.BOWL.W + 12), 100.0, -100 + i * 28));
        }
        // Pyro switches off at 60 and 140, 30 after each firing.
        if (s.t == 60 || s.t == 140) pyro(s, false);
        if (s.t == 90) s.rig.setMood(4);
        if (s.t == 200) { // the truck waits outside
            Hellfire.mark(p, "hf.superstar");
            SceneCam.stop(p);
            var truck = s.keep(HfProps.semi(s.level, s.w(0.5, 64.0, 182.0), 90F, 3, true));
            HfProps.lights(truck, true);
            s.hint(p, "truck");
            s.go(Hellfire.Phase.TO_TRUCK);
        }
    }

    /**
     * Guides the viewer out of the bowl to the truck that cheer spawned.
     */
    static void toTruck(Hellfire.Show s, ServerPlayer p) {
        Vec3 truck = s.w(-4.5, 64.0, 182.0);
        // The tunnel marker sits near the bowl's far end, at BOWL.L + BOWL.W - 2.
        Vec3 tunnel = s.w(0.5, 65.0, ModernPlan.BOWL.L + ModernPlan.BOWL.W - 2);
        if (s.t % 140 == 70) s.hint(p, "truck");
        if (s.t % 8 == 0) {
            s.particlesTo(p, ParticleTypes.END_ROD, tunnel, 2, 1.4, 1, 0.2);
            s.particlesTo(p, ParticleTypes.END_ROD, truck.add(0, 2, 0), 2, 0.6, 0.8, 0.6);
        }
        // Reaching within 7 of the truck ends the scene, or s.t passing 3600 does. Neither counts
        // before s.t passes 20.
        if (s.t > 20 && (p.position().distanceTo(truck) < 7 || s.t > 3600)) {
            s.go(Hellfire.Phase.WAIT);
            s.fade(p, 30, 60, 30, 0, q -> enter(s, q, B_APT, true));
        }
    }

    // -- the apartment --

    static void apartment(Hellfire.Show s, ServerPlayer p) {
        // The chair at apt(0.5, 64, 2.5) is both the target marked with particles and the spot the
        // distance test below measures from.
        Vec3 chair = apt(s, 0.5, 64.0, 2.5);
        // Step 0 plays the establishing flyover, engine sound and title once and then returns for
        // the rest of that call.
        if (s.step == 0 && s.ready()) {
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    Hellfire.look(apt(s, 17.5, 67.5, 21.5), apt(s, 0, 70.0, 11), 0),
                    Hellfire.look(apt(s, 9.5, 66.0, 20.5), apt(s, 0.5, 67.5, 11), 90)
            ), -1, true, true));
            Hellfire.playTo(p, HellfireRegistry.BIKE_IDLE.get(), 0.3F, 0.6F);
            TitleCard.show(p, Component.translatable("message.melmelix.hellfire.story.title.town"),
                    Component.translatable("message.melmelix.hellfire.story.title.town_sub"), 70);
            s.next(96);
            return;
        }
        // Step 1 stops the camera and points the viewer to the chair.
        if (s.step == 1 && s.ready()) {
            SceneCam.stop(p);
            s.hint(p, "chair");
            s.next(0);
        }
        // Everything below runs only from step 2 on.
        if (s.step < 2) return;
        if (s.t % 160 == 80) s.hint(p, "chair");
        if (s.t % 10 == 0) {
            s.particlesTo(p, ParticleTypes.END_ROD, chair.add(0, 1.2, 0), 1, 0.2, 0.2, 0.2);
        }
        // The CRT hum repeats every 90 while the viewer looks for the chair.
        if (s.t % 90 == 0) {
            Vec3 tv = apt(s, 0.5, 65.5, -2);
            s.level.playSound(null, tv.x, tv.y, tv.z, StoryRegistry.CRT.get(), SoundSource.AMBIENT, 0.6F, 1F);
        }
        // Only horizontal distance counts: within 1.6, compared squared against 2.56, the TV scene
        // starts, or after s.t passes 6000.
        double dx = p.getX() - chair.x;
        double dz = p.getZ() - chair.z;
        if (dx * dx + dz * dz < 1.6 * 1.6 || s.t > 6000) s.go(Hellfire.Phase.TV);
    }

    /** The TV scene: flashes of the devil between blackouts, then Lucifer in the room. */
    static void tv(Hellfire.Show s, ServerPlayer p) {
        // The seat eye point is pov with floor 63, which puts it 2.22 above that.
        Vec3 tv = apt(s, 0.5, 65.5, -2);
        Vec3 seat = pov(s, 63);
        // The CRT hum runs before the ready gate, so it keeps going through the waits until step
        // 12.
        if (s.t % 80 == 0 && s.step < 12)
            s.level.playSound(null, tv.x, tv.y, tv.z, StoryRegistry.CRT.get(), SoundSource.AMBIENT, 0.6F, 1F);
        // Steps below wait on s.ready().
        if (!s.ready()) return;
        switch (s.step) {
            case 0 -> {
                // The viewer sits 0.3 short of the chair in z, facing 180 toward the TV, with the
                // extra carry flag false.
                s.carry(p, FlashbackLayout.Area.HF_STORY,
                        new Vec3(StoryPlan.APT[0] + 0.5, 64.5, StoryPlan.APT[1] + 2.5 - 0.3), 180F, false);
                watch(p, seat, tv, 0);
                s.next(110);
            }
            case 1 -> {
                // Blindness for 400 darkens the screen; each flash step removes it and the next
                // dark step puts it back.
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 400, 0, false, false, false));
                Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.5F, 0.9F);
                s.next(80);
            }
            case 2, 4, 6 -> { // a flash of the devil, each one shorter
                p.removeEffect(MobEffects.BLINDNESS);
                StoryNet.devil(p, s.step == 6 ? 8 : 6);
                ScreenFx.flash(p, 0xA01000, 6);
                // The stinger's pitch rises with the step: 1.2, 1.4 and 1.6.
                Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9F, 1F + 0.1F * s.step);
                Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.9F, 0.75F);
                // The flashes last 7, 6 and 5 in turn.
                s.next(s.step == 2 ? 7 : s.step == 4 ? 6 : 5);
            }
            case 3, 5 -> { // back to the dark between flashes
                clearVision(s);
                watch(p, seat, tv, 0);
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 400, 0, false, false, false));
                // The dark gaps shorten from 60 to 40.
                s.next(s.step == 3 ? 60 : 40);
            }
            case 7 -> { // Lucifer stands in front of the TV
                clearVision(s);
                p.removeEffect(MobEffects.BLINDNESS);
                ScreenFx.shake(p, 12, 1F);
                ScreenFx.flash(p, 0xFFFFFF, 4);
                // Lucifer stands 0.4 in front of the back wall, between the TV and the seat,
                // facing 0 toward the seat.
                Vec3 at = apt(s, 0.5, 64.0, -0.4);
                HfLuciferEntity l = lucifer(s, at, 0, 1);
                l.lookAt(seat);
                Vec3 face = at.add(0, 1.62, 0);
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        Hellfire.look(seat.add(0, 0.25, 0), face, 0),
                        Hellfire.look(seat.add(0, 0.2, -0.04), face, 30),
                        Hellfire.look(seat.add(0, 0.2, -0.06), face, 4000)
                ), -1, true, false));
                Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 1F, 0.85F);
                s.next(40);
            }
            // Step 8 is only a short pause before his first question.
            case 8 -> s.next(8);
            case 9 -> s.ask(p, s.luc, "story.luc.a2", "story.choice.a2");
            case 10 -> s.say(p, s.luc, "story.luc.a3");
            case 11 -> s.say(p, s.luc, "story.luc.a4");
            // Step 12 marks the apartment done and hands control to Ch6.
            case 12 -> {
                Hellfire.mark(p, "hf.apt");
                Ch6.fromApartment(s, p);
            }
            default -> {
            }
        }
    }

    /** The seated viewer's eye point above the given floor. */
    static Vec3 pov(Hellfire.Show s, int floor) {
        // The eye point is 2.22 above the floor and 0.72 nearer the TV than the chair. For
        // example, pov(s, 63) is apt(0.5, 65.22, 1.78).
        return apt(s, 0.5, floor + 2.22, 1.78);
    }

    /** Hold the camera on the TV from the seat. */
    static void watch(ServerPlayer p, Vec3 seat, Vec3 tv, int ticks) {
        // Two keys, the second 0.03 lower, hold the view on the TV from the seat.
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                Hellfire.look(seat, tv, 0),
                Hellfire.look(seat.add(0, -0.03, 0), tv, 4000)
        ), -1, true, false));
    }
}
