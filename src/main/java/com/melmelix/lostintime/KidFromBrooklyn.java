package com.melmelix.lostintime;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.Phases;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;
import com.melmelix.flashback.sets.war.VitaRayChamber;
import com.melmelix.flashback.sets.war.WarSpots;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The 1943 Brooklyn flashback: arrival on the street, the shop, the escort's
 * scene, the lab, the engineer's briefing, the Vita-Ray chamber, the rebirth,
 * its aftermath and the car out.
 */
final class KidFromBrooklyn {

    // Cast sizes for the street and the lab.
    private static final int CIVILIANS = 5;
    private static final int SCIENTISTS = 3;
    private static final int OFFICIALS = 4;

    private KidFromBrooklyn() {
    }

    static void register() {
        Phases.register(SessionStep.BROOKLYN_ARRIVE, new Arrive());
        Phases.register(SessionStep.SHOP, new Shop());
        Phases.register(SessionStep.ESCORT, new Escort());
        Phases.register(SessionStep.LAB, new Lab());
        Phases.register(SessionStep.ENGINEER, new Engineer());
        Phases.register(SessionStep.CHAMBER, new Chamber());
        Phases.register(SessionStep.REBIRTH, new Rebirth());
        Phases.register(SessionStep.AFTER_REBIRTH, new After());
        Phases.register(SessionStep.CAR, new Car());
    }

    // -------------------------------------------------------------- helpers

    /** Turns the greyscale filter on or off for every present player. */
    private static void grey(StorySession s, boolean on) {
        for (ServerPlayer p : s.present()) {
            ScreenFx.greyscale(p, on);
        }
    }

    /**
     * The street and shop cast: the escort at his post, the shopkeeper behind
     * the counter, and the civilians spread along the block.
     */
    private static void streetPeople(StorySession s) {
        Vec3 street = WarSpots.ARRIVAL;
        Story.spawnCast(s, "escort", CastRole.ESCORT, 0, WarSpots.ESCORT_POST,
                Story.yawTo(WarSpots.ESCORT_POST, street), false);
        CastEntity keeper = Story.spawnCast(s, "shopkeeper", CastRole.SHOPKEEPER, 0,
                WarSpots.SHOPKEEPER_POST, Story.yawTo(WarSpots.SHOPKEEPER_POST, street), false);
        // The shopkeeper's post is set to where he actually spawned, so he returns there.
        keeper.setPost(keeper.getX(), keeper.getY(), keeper.getZ(), keeper.getYRot());
        for (int i = 0; i < CIVILIANS; i++) {
            // Even civilians walk one lane at z - 1, odd ones at z + 1.5, so neighbours don't
            // collide.
            double lane = WarSpots.ARRIVAL.z + (i % 2 == 0 ? -1.0 : 1.5);
            // Start points are 13 blocks apart from x = -26.5, reaching 25.5 for the fifth
            // civilian.
            Vec3 at = new Vec3(-26.5 + i * 13.0, WarSpots.ARRIVAL.y, lane);
            Story.spawnCast(s, "civ_" + i, CastRole.CIVILIAN_1943, i, at, i % 2 == 0 ? 90 : -90, false);
        }
    }

    // --------------------------------------------------------- ambient life

    /**
     * Keeps the street alive: every 40 ticks each civilian that has finished
     * walking heads for the opposite end of the block.
     */
    private static void stroll(StorySession s) {
        StreetTraffic.tick(s);
        // The walking direction is remembered in each civilian's persistent data.
        if (s.stepTicks() % 40 != 7) {
            return;
        }
        for (int i = 0; i < CIVILIANS; i++) {
            CastEntity c = Story.cast(s, "civ_" + i);
            // Civilians still walking keep their current route; a missing civilian is skipped.
            if (c == null || !c.getNavigation().isDone()) {
                continue;
            }
            // The stored flag is flipped on each trip, so a fresh civilian (flag false) heads east
            // first.
            boolean east = !c.getPersistentData().getBoolean("ib_east");
            c.getPersistentData().putBoolean("ib_east", east);
            double lane = WarSpots.ARRIVAL.z + (i % 2 == 0 ? -1.0 : 1.5);
            // Civilians end up 1.5 blocks apart around the end point; civilian 2 aims right at
            // ±34.5.
            Vec3 to = s.at((east ? 34.5 : -34.5) + (i - 2) * 1.5, WarSpots.ARRIVAL.y, lane);
            // Speeds step by 0.08 in a cycle of three: 0.55, 0.63, 0.71.
            c.walkTo(to.x, to.y, to.z, 0.55 + (i % 3) * 0.08);
        }
    }

    /**
     * The lab cast and the chamber: the engineer at his post, the seated
     * officials, the scientists, the nurse, and the chamber set open.
     */
    private static void labPeople(StorySession s) {
        Vec3 lab = WarSpots.CHAMBER;

        Story.spawnCast(s, "engineer", CastRole.ENGINEER, 0, WarSpots.ENGINEER_POST,
                Story.yawTo(WarSpots.ENGINEER_POST, lab), true);

        for (int i = 0; i < OFFICIALS; i++) {
            Vec3 seat = officialSeat(i);
            if (seat != null) {
                Story.seatCast(s, "official_" + i, CastRole.OFFICIAL, i, seat, 0);
            }
        }
        // Scientists around the chamber, facing it.
        Vec3[] talker = {
                lab.add(-5.0, 0.0, 2.0), lab.add(5.0, 0.0, 2.0), lab.add(-3.0, 0.0, -5.0)};
        for (int i = 0; i < SCIENTISTS; i++) {
            CastEntity sc = Story.spawnCast(s, "scientist_" + i, CastRole.SCIENTIST_1943, i,
                    talker[i], Story.yawTo(talker[i], lab), true);
            // Only the first two scientists type.
            sc.setPoseKey(i < 2 ? "typing" : ""); // the third one only stands
        }
        Vec3 nurse = lab.add(3.0, 0.0, 4.0);
        Story.spawnCast(s, "nurse", CastRole.NURSE, 0, nurse, Story.yawTo(nurse, lab), true);

        VitaRayChamber.set(s.level(), chamberBlock(s), VitaRayChamber.Stage.OPEN);
    }

    /**
     * Seat of official {@code i}: four consecutive entries from the middle of
     * {@link WarSpots#OFFICIAL_SEATS}, or null past its end.
     */
    static Vec3 officialSeat(int i) {
        Vec3[] seats = WarSpots.OFFICIAL_SEATS;
        // Centres the block of four in the seat list; with 10 seats, first is (10 - 4) / 2 = 3, so
        // officials sit in seats 3 to 6. A list shorter than four starts at 0.
        int first = Math.max(0, (seats.length - OFFICIALS) / 2);
        // Indices past the end give null, so callers skip that official rather than fail.
        return first + i < seats.length ? seats[first + i] : null;
    }

    /** Official {@code i} gets up from the seat and stands one block behind it. */
    private static void standUp(StorySession s, int i) {
        CastEntity o = Story.cast(s, "official_" + i);
        Vec3 seat = officialSeat(i);
        // An official with an empty pose key counts as already standing, which makes repeated
        // calls a no-op.
        if (o == null || seat == null || "".equals(o.poseKey())) {
            return;
        }
        o.setPoseKey("");
        // Yaw 0 makes the sine term vanish and the cosine term 1, so "back" is one block toward
        // negative z from the seat.
        float yaw = 0.0F;
        // The floor of the seat height drops the sitting offset so the search starts from the
        // seat's block.
        Vec3 back = s.at(seat.x + Mth.sin(yaw) * 1.0, Math.floor(seat.y), seat.z - Mth.cos(yaw) * 1.0);
        Vec3 at = Story.standable(s.level(), back, 2);
        o.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        o.setYHeadRot(0.0F);
        o.yBodyRot = 0.0F;
    }

    private static BlockPos chamberBlock(StorySession s) {
        return BlockPos.containing(s.at(WarSpots.CHAMBER.x, WarSpots.CHAMBER.y, WarSpots.CHAMBER.z));
    }

    /** The escort follows the group down — and turns to face the chamber. */
    private static void escortToLab(StorySession s) {
        CastEntity e = Story.cast(s, "escort");
        if (e == null) {
            return;
        }
        Vec3 want = Story.standable(s.level(),
                s.at(WarSpots.CHAMBER.x - 4.0, WarSpots.CHAMBER.y, WarSpots.CHAMBER.z + 5.0), 3);
        e.getNavigation().stop();
        e.teleportTo(want.x, want.y, want.z);
        Story.face(e, s.at(WarSpots.CHAMBER.x, WarSpots.CHAMBER.y + 1.0, WarSpots.CHAMBER.z));
    }

    /**
     * Holds a player on a spot: teleports them back when they are more than a
     * quarter block away, and stops their motion.
     */
    static void pin(ServerPlayer p, Vec3 at, float yaw) {
        // Compared as squared distances to avoid a square root: 0.0625 is a quarter block squared.
        if (p.position().distanceToSqr(at) > 0.25 * 0.25) {
            p.teleportTo(p.serverLevel(), at.x, at.y, at.z, Set.of(), yaw, p.getXRot());
        }
        // Motion and fall distance are cleared every call so a held player neither drifts nor
        // takes fall damage when let go.
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
    }

    // ------------------------------------------------------------- pods

    /** The main chamber's spot. */
    private static Vec3 chamberSpot(StorySession s) {
        return s.at(WarSpots.CHAMBER.x, WarSpots.CHAMBER.y, WarSpots.CHAMBER.z);
    }

    /** X offsets of the pods from the main chamber; the first is the chamber itself. */
    private static final int[] POD_DX = {0, -3, 3, -6, 6};

    /** How many pods this group fills. */
    static int podCount(StorySession s) {
        // One pod minimum for an empty group, and no more than there are pod offsets (five); a
        // sixth player shares a pod.
        return Mth.clamp(s.members().size(), 1, POD_DX.length);
    }

    static Vec3 podSpot(StorySession s, int i) {
        // Only x changes between pods, so every pod sits in the same row as the main chamber.
        return s.at(WarSpots.CHAMBER.x + POD_DX[i], WarSpots.CHAMBER.y, WarSpots.CHAMBER.z);
    }

    static BlockPos podBlock(StorySession s, int i) {
        return BlockPos.containing(podSpot(s, i));
    }

    /**
     * Places the extra pods beside the main chamber and walls each one in with
     * barriers on its sides and back, in air blocks only. The area is
     * registered with the session as touched.
     */
    static void placePods(StorySession s) {
        ServerLevel level = s.level();
        int n = podCount(s);
        // With a single pod the main chamber is enough and nothing is built.
        if (level == null || n <= 1) {
            return;
        }
        int cx = (int) Math.floor(WarSpots.CHAMBER.x);
        int cy = (int) Math.floor(WarSpots.CHAMBER.y);
        int cz = (int) Math.floor(WarSpots.CHAMBER.z);
        int reach = 0;
        // Pod 0 is the main chamber and never gets walls, so the reach counts from pod 1; with
        // five pods it is |6| + 1 = 7.
        for (int i = 1; i < n; i++) {
            reach = Math.max(reach, Math.abs(POD_DX[i]) + 1);
        }
        // The touched box spans both sides, four blocks tall and one deep, so it covers every wall
        // block placed below.
        s.touched(cx - reach, cy, cz, cx + reach, cy + 3, cz + 1);
        for (int i = 1; i < n; i++) {
            BlockPos pod = podBlock(s, i);
            if (VitaRayChamber.stage(level, pod) == VitaRayChamber.Stage.OPEN) {
                VitaRayChamber.set(level, pod, VitaRayChamber.Stage.OPEN);
            }
            // Walls rise four blocks (y 0 to 3) on the left, right and the three blocks behind;
            // the front (negative z side) stays open to step in.
            for (int y = 0; y <= 3; y++) {
                wall(level, pod.offset(-1, y, 0));
                wall(level, pod.offset(1, y, 0));
                wall(level, pod.offset(-1, y, 1));
                wall(level, pod.offset(0, y, 1));
                wall(level, pod.offset(1, y, 1));
            }
        }
    }

    private static void wall(ServerLevel level, BlockPos pos) {
        // Only air is replaced, so existing set blocks are never overwritten by barriers.
        if (level.getBlockState(pos).isAir()) {
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.BARRIER.defaultBlockState(), 3);
        }
    }

    /** Puts every pod on the same stage at once. */
    static void setPods(StorySession s, VitaRayChamber.Stage stage) {
        ServerLevel level = s.level();
        for (int i = 0; i < podCount(s); i++) {
            VitaRayChamber.set(level, podBlock(s, i), stage);
        }
    }

    /**
     * The pod a player stands in: the one recorded when they were clamped in,
     * otherwise their place in the present list, wrapped to the pod count.
     */
    static int podOf(StorySession s, ServerPlayer p) {
        int n = podCount(s);
        // Stored values are pod index plus one, so a missing entry (read as 0) means "not
        // recorded".
        int at = s.data().getCompound("pods").getInt(p.getStringUUID());
        if (at > 0) {
            // Capped at the pod count, so a record from a larger group still lands in a pod that
            // exists now.
            return Math.min(n, at) - 1;
        }
        int i = s.present().indexOf(p);
        // A player not in the present list gets index -1, lifted to 0 so the result is never
        // negative.
        return Math.max(0, i) % n;
    }

    // ------------------------------------------------------------ Arrive

    /**
     * Arrival in 1943: everyone is put on the street, greyscale on, the title
     * card shown and the address note given, then an overview flight plays.
     * When it ends, the hint points into the shop.
     */
    static final class Arrive implements Phase {

        @Override
        public void enter(StorySession s) {
            // Respawn on the street, facing the shop.
            Vec3 a = WarSpots.ARRIVAL;
            s.setRespawn(a.x, a.y, a.z, 180);
            streetPeople(s);
            List<ServerPlayer> all = s.present();
            Vec3 spot = s.at(a.x, a.y, a.z);
            for (ServerPlayer p : all) {
                p.teleportTo(s.level(), spot.x, spot.y, spot.z, Set.of(), 180, 0);
                ScreenFx.greyscale(p, true);
                AddressNoteItem.give(p);
                TitleCard.show(p,
                        Component.translatable("title.melmelix.lostintime.brooklyn"),
                        Component.translatable("title.melmelix.lostintime.year"), 150);
            }
            // Everyone gets the same overview flight.
            SceneCam.Path path = overview(s);
            SceneCam.play(all, path);
            s.data().putInt("len", path.length());
        }

        /** Overview flight: from the far point looking at the street, over the block to a view of the shop. */
        private static SceneCam.Path overview(StorySession s) {
            Vec3 from = s.at(WarSpots.OVERVIEW_FROM.x, WarSpots.OVERVIEW_FROM.y, WarSpots.OVERVIEW_FROM.z);
            Vec3 to = s.at(WarSpots.OVERVIEW_TO.x, WarSpots.OVERVIEW_TO.y, WarSpots.OVERVIEW_TO.z);
            Vec3 arrival = s.at(WarSpots.ARRIVAL.x, WarSpots.ARRIVAL.y, WarSpots.ARRIVAL.z);
            Vec3 street = arrival.add(0, 2, 0);
            // Six blocks from the arrival point in the facing direction.
            float ay = (float) Math.PI;
            // At yaw π the sine term is about zero and the cosine is -1, so the shop point is six
            // blocks toward negative z and 2.2 up.
            Vec3 shop = arrival.add(-Mth.sin(ay) * 6, 2.2, Mth.cos(ay) * 6);
            // The middle key is 55% of the way along and six blocks higher, arcing over the block.
            Vec3 mid = from.lerp(to, 0.55).add(0, 6, 0);
            return new SceneCam.Path(List.of(
                    new SceneCam.Key(from, Story.yawTo(from, street), Story.pitchTo(from, street), 0),
                    new SceneCam.Key(mid, Story.yawTo(mid, shop), Story.pitchTo(mid, shop), 95),
                    new SceneCam.Key(to, Story.yawTo(to, shop), Story.pitchTo(to, shop), 65),
                    new SceneCam.Key(to, Story.yawTo(to, shop), Story.pitchTo(to, shop), 15)),
                    -1, true, true);
        }

        @Override
        public void tick(StorySession s) {
            stroll(s);
            // At least 20 ticks even if no flight length was stored.
            int len = Math.max(20, s.data().getInt("len"));
            // Four extra ticks let the camera flight finish before the step changes.
            if (s.stepTicks() >= len + 4) {
                Story.hint(s, "go_inside");
                s.advance(SessionStep.SHOP);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
            AddressNoteItem.give(p);
        }
    }

    // ------------------------------------------------------------- Shop

    /** Waits until every present player is inside the shop. */
    static final class Shop implements Phase {

        @Override
        public void enter(StorySession s) {
            streetPeople(s);
            grey(s, true);
        }

        @Override
        public void tick(StorySession s) {
            stroll(s);
            if (Story.allIn(s, p -> Story.inFor(s, p, WarSpots.SHOP, "escort"), "go_inside")) {
                // Each step sets its own bit in markAll, doubling from 4096 through the later
                // steps.
                s.markAll(4096L);
                s.advance(SessionStep.ESCORT);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
            AddressNoteItem.give(p);
        }
    }

    /**
     * The escort and the shopkeeper talk on a timeline; the secret door opens
     * and the escort turns to it, then the group is sent down to the lab.
     */
    static final class Escort implements Phase {
        private static final Story.Beat[] BEATS = {
                Story.b(0, "escort", "escort.1"),
                Story.b(70, "escort", "escort.2"),
                Story.b(150, "escort", "escort.3"),
                Story.b(230, "shopkeeper", "shopkeeper.1"),
                Story.b(300, "shopkeeper", "shopkeeper.2"),
                Story.b(360, "escort", "escort.4"),
        };
        private static final int END = 430;

        @Override
        public void enter(StorySession s) {
            streetPeople(s);
            grey(s, true);
            s.data().putInt("t", 0);
            Story.timeline(BEATS, END);
            s.skippable(() -> true);
        }

        @Override
        public void tick(StorySession s) {
            stroll(s);
            scene(s);
        }

        private static void scene(StorySession s) {
            // The advance below can end this step within the same tick; this guard keeps later
            // ticks from replaying the scene.
            if (s.step() != SessionStep.ESCORT) {
                return;
            }
            int t = Story.clock(s, BEATS, END);
            // A negative clock means the timeline isn't running yet, so nothing plays.
            if (t < 0) {
                return;
            }
            CastEntity escort = Story.cast(s, "escort");
            CastEntity keeper = Story.cast(s, "shopkeeper");
            if (t == 0 && escort != null) {
                escort.getNavigation().stop();
                Story.face(escort, centre(s)); // toward the group
            }
            if (t == 150 && escort != null && keeper != null) {
                Story.face(escort, keeper.position());
                Story.face(keeper, escort.position());
            }
            Story.beats(s, BEATS, t);
            // The door opens at 290, after the shopkeeper's second line starts at 300 minus ten
            // ticks, so it is open when he talks.
            if (t == 290) {
                openDoor(s);
            }
            if (t == 360 && escort != null) {
                SetBox d = WarSpots.SECRET_DOOR;
                Story.face(escort, s.at(d.x0() + 0.5, d.y0() + 1, d.z0() + 0.5));
            }
            if (t >= END) {
                s.markAll(8192L);
                Story.hint(s, "go_down");
                s.advance(SessionStep.LAB);
            }
        }

        /**
         * Clears the secret door's blocks (registered with the session as
         * touched), with piston and door sounds and a puff of particles.
         */
        private static void openDoor(StorySession s) {
            SetBox d = WarSpots.SECRET_DOOR;
            ServerLevel level = s.level();
            s.touched(d.x0(), d.y0(), d.z0(), d.x1(), d.y1(), d.z1());
            for (int x = d.x0(); x <= d.x1(); x++) {
                for (int y = d.y0(); y <= d.y1(); y++) {
                    for (int z = d.z0(); z <= d.z1(); z++) {
                        // Door corners are local coordinates and are mapped through the session's
                        // origin block by block.
                        BlockPos p = BlockPos.containing(s.at(x, y, z));
                        if (!level.getBlockState(p).isAir()) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
            // The +1 puts the sound at the centre of the full block span; a door from x 2 to 3
            // gives 3.0.
            Vec3 mid = s.at((d.x0() + d.x1() + 1) / 2.0, d.y0() + 1, (d.z0() + d.z1() + 1) / 2.0);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.8F, 0.6F);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 0.7F);
            level.sendParticles(ParticleTypes.POOF, mid.x, mid.y, mid.z, 12, 0.6, 0.8, 0.3, 0.01);
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
        }
    }

    /** Average position of the present group, at eye height. */
    static Vec3 centre(StorySession s) {
        List<ServerPlayer> all = s.present();
        if (all.isEmpty()) {
            // With no one present there is no average, so a fixed point at height 64 is used.
            return s.at(0, 64, 0);
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (ServerPlayer p : all) {
            x += p.getX();
            y += p.getEyeY();
            z += p.getZ();
        }
        return new Vec3(x / all.size(), y / all.size(), z / all.size());
    }

    // ---------------------------------------------------------- Lab

    /** Waits until every present player is in {@link WarSpots#LAB}. */
    static final class Lab implements Phase {

        @Override
        public void enter(StorySession s) {
            labPeople(s);
            grey(s, true);
        }

        @Override
        public void tick(StorySession s) {
            stroll(s);
            if (Story.allIn(s, p -> Story.inFor(s, p, WarSpots.LAB, "engineer"), "go_down")) {
                s.markAll(16384L);
                s.advance(SessionStep.ENGINEER);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
        }
    }

    /**
     * The engineer's briefing on a timeline; it ends with the hint to step
     * into the chamber.
     */
    static final class Engineer implements Phase {
        private static final Story.Beat[] BEATS = {
                Story.b(0, "engineer", "engineer.1"),
                Story.b(80, "engineer", "engineer.2"),
                Story.b(170, "engineer", "engineer.3"),
                Story.b(260, "engineer", "engineer.4"),
                Story.b(360, "official_0", "official.1"),
                Story.b(420, "engineer", "engineer.5"),
                Story.b(490, "engineer", "engineer.6"),
        };
        private static final int END = 590;

        @Override
        public void enter(StorySession s) {
            labPeople(s);
            escortToLab(s);
            grey(s, true);
            s.data().putInt("t", 0);
            Story.timeline(BEATS, END);
            s.skippable(() -> true);
        }

        @Override
        public void tick(StorySession s) {
            scene(s);
        }

        private static void scene(StorySession s) {
            if (s.step() != SessionStep.ENGINEER) {
                return;
            }
            int t = Story.clock(s, BEATS, END);
            if (t < 0) {
                return;
            }
            CastEntity eng = Story.cast(s, "engineer");
            if (t == 0 && eng != null) {
                Story.face(eng, centre(s));
            }
            Vec3 seat0 = officialSeat(0);
            // The engineer isn't checked for null here, unlike the two other face calls.
            if (t == 360 && seat0 != null) {
                Story.face(eng, s.at(seat0.x, seat0.y + 1.5, seat0.z)); // toward the first official
            }
            if (t == 490 && eng != null) {
                Story.face(eng, chamberSpot(s));
            }
            Story.beats(s, BEATS, t);
            if (t >= END) {
                s.markAll(32768L);
                Story.hint(s, "step_in");
                s.advance(SessionStep.CHAMBER);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
        }
    }

    // ------------------------------------------------------ Chamber

    /**
     * Everyone steps into a pod. A player standing in a pod that still has
     * room is clamped in and held there; the scene moves on once every
     * present player is clamped.
     */
    static final class Chamber implements Phase {

        @Override
        public void enter(StorySession s) {
            labPeople(s);
            escortToLab(s);
            grey(s, true);
            VitaRayChamber.set(s.level(), chamberBlock(s), VitaRayChamber.Stage.OPEN);
            placePods(s);
            setPods(s, VitaRayChamber.Stage.OPEN);
            s.data().put("in", new CompoundTag());
        }

        private static boolean clamped(StorySession s, ServerPlayer p) {
            return s.data().getCompound("in").getInt(p.getStringUUID()) > 0;
        }

        /**
         * The pod this player stands in, if it still has room for them under
         * an even share of players per pod; -1 otherwise.
         */
        private static int podAt(StorySession s, ServerPlayer p, CompoundTag in) {
            int n = podCount(s);
            // Ceiling division spreads players evenly; 5 players in 5 pods gives a share of 1, 7
            // players in 5 pods gives 2.
            int share = Math.max(1, (s.present().size() + n - 1) / n);
            for (int i = 0; i < n; i++) {
                Vec3 spot = podSpot(s, i);
                double dx = p.getX() - spot.x;
                double dz = p.getZ() - spot.z;
                // A player counts as in a pod within 1.4 blocks horizontally and less than 1.5
                // blocks vertically.
                if (dx * dx + dz * dz > 1.4 * 1.4 || Math.abs(p.getY() - spot.y) >= 1.5) {
                    continue;
                }
                int taken = 0;
                for (String k : in.getAllKeys()) {
                    if (in.getInt(k) == i + 1) {
                        taken++;
                    }
                }
                // The first pod within reach decides; a full pod gives -1 even if another pod is
                // also close.
                return taken < share ? i : -1;
            }
            return -1;
        }

        @Override
        public void tick(StorySession s) {
            CompoundTag in = s.data().getCompound("in");
            for (ServerPlayer p : s.present()) {
                // Stored as pod plus one, so 0 (no entry) becomes -1: not clamped yet.
                int pod = in.getInt(p.getStringUUID()) - 1;
                // The index is clamped only to pick a spot to hold; an unclamped player's spot is
                // replaced before use.
                Vec3 spot = podSpot(s, Math.max(0, Math.min(podCount(s) - 1, pod)));
                if (pod < 0) {
                    pod = podAt(s, p, in);
                    if (pod >= 0) {
                        spot = podSpot(s, pod);
                        // The map is written back right away so the next player in this loop sees
                        // this pod as taken.
                        in.putInt(p.getStringUUID(), pod + 1);
                        s.data().put("in", in);
                        p.teleportTo(s.level(), spot.x, spot.y, spot.z, Set.of(), 180, 0);
                        p.playNotifySound(SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.7F);
                        p.playNotifySound(SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.7F, 0.8F);
                        Story.hint(p, "clamped");
                    } else if (s.stepTicks() % 100 == 20) {
                        Story.hint(p, "step_in");
                    }
                } else {
                    Cutscenes.hold(p, 10); // keep them held in the pod
                    pin(p, spot, 180);
                }
            }
            if (s.allPresent(p -> clamped(s, p), "message.melmelix.lostintime.pods_waiting")) {
                // Carry who-stands-where into the rebirth scene.
                CompoundTag pods = s.data().getCompound("in").copy();
                s.markAll(65536L);
                s.advance(SessionStep.REBIRTH);
                // The pods are stored only if the advance really happened, leaving a refused step
                // unchanged.
                if (s.step() == SessionStep.REBIRTH) {
                    s.data().put("pods", pods);
                }
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
        }
    }

    // ---------------------------------------------------------------- rebirth

    /**
     * The Vita-Ray procedure: pods close, the injection hits, the chamber
     * charges with alternating flashes, shake, sounds and particles, powers
     * down and opens. At the end every present player is released, the
     * greyscale lifts and the serum powers are granted.
     */
    static final class Rebirth implements Phase {
        private static final Story.Beat[] BEATS = {
                Story.b(0, "engineer", "rebirth.1"),
                Story.b(60, "engineer", "rebirth.2"),
                Story.b(115, "engineer", "rebirth.3"),
                Story.b(160, "engineer", "rebirth.4"),
                Story.b(230, "engineer", "rebirth.5"),
                Story.b(300, "scientist_0", "rebirth.6"),
                Story.b(360, "escort", "rebirth.7"),
                Story.b(420, "official_0", "rebirth.8"),
                Story.b(480, "engineer", "rebirth.9"),
                Story.b(540, "official_1", "rebirth.10"),
                Story.b(590, "escort", "rebirth.11"),
                Story.b(640, "engineer", "rebirth.12"),
                Story.b(790, "engineer", "rebirth.13"),
                Story.b(850, "scientist_1", "rebirth.14"),
        };
        private static final int CLOSE = 0;
        private static final int INJECT = 40;
        private static final int GOGGLES = 110;
        private static final int CHARGE = 170;
        private static final int PEAK = 720;
        private static final int DOWN = 780;
        private static final int OPEN = 840;
        private static final int END = 900;

        // Alternating flash colours while charging.
        private static final int ORANGE = 0xFF8C1A;
        private static final int BLUE = 0x4FA3FF;

        @Override
        public void enter(StorySession s) {
            labPeople(s);
            escortToLab(s);
            placePods(s);
            setPods(s, VitaRayChamber.Stage.OPEN);
            s.data().putInt("t", 0);
            Story.timeline(BEATS, END);
            s.skippable(() -> true);
        }

        @Override
        public void tick(StorySession s) {
            scene(s);
        }

        private static void scene(StorySession s) {
            if (s.step() != SessionStep.REBIRTH) {
                return;
            }
            int t = Story.clock(s, BEATS, END);
            ServerLevel level = s.level();
            Vec3 spot = chamberSpot(s);
            // The result is unused.
            chamberBlock(s);

            // Every tick, keep each player held in their own pod.
            List<ServerPlayer> all = s.present();
            // Players are held before the clock check so they stay pinned even while the timeline
            // hasn't started.
            for (ServerPlayer p : all) {
                Cutscenes.hold(p, 40);
                pin(p, podSpot(s, podOf(s, p)), 180);
            }
            if (t < 0) {
                return;
            }
            Story.beats(s, BEATS, t);
            CastEntity eng = Story.cast(s, "engineer");

            switch (t) {
                case CLOSE -> {
                    setPods(s, VitaRayChamber.Stage.CLOSING);
                    sound(level, spot, SoundEvents.IRON_DOOR_CLOSE, 1.0F, 0.6F);
                    sound(level, spot, SoundEvents.PISTON_EXTEND, 0.8F, 0.5F);
                    if (eng != null) {
                        Story.face(eng, spot);
                    }
                }
                case INJECT -> setPods(s, VitaRayChamber.Stage.INJECT);
                case GOGGLES -> {
                    if (eng != null) {
                        eng.setPoseKey("goggles");
                    }
                }
                // Forty ticks after the goggles go on, the engineer starts typing with them.
                case GOGGLES + 40 -> {
                    if (eng != null) {
                        eng.setPoseKey("goggles_typing");
                    }
                }
                case CHARGE -> {
                    setPods(s, VitaRayChamber.Stage.CHARGING);
                    sound(level, spot, SoundEvents.BEACON_ACTIVATE, 2.0F, 0.6F);
                }
                // At 420 the first official stands, matching the official.1 line that begins then.
                case 420 -> standUp(s, 0);
                case PEAK -> {
                    sound(level, spot, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8F, 1.3F);
                    sound(level, spot, SoundEvents.BEACON_POWER_SELECT, 2.0F, 1.6F);
                }
                case DOWN -> {
                    setPods(s, VitaRayChamber.Stage.POWER_DOWN);
                    sound(level, spot, SoundEvents.BEACON_DEACTIVATE, 2.0F, 0.5F);
                    sound(level, spot, SoundEvents.LAVA_EXTINGUISH, 1.5F, 0.6F);
                    if (eng != null) {
                        eng.setPoseKey("goggles");
                    }
                }
                // Twelve ticks after the power-down.
                case DOWN + 12 -> LitCues.cue(s, 10);
                case OPEN -> {
                    setPods(s, VitaRayChamber.Stage.OPENING);
                    sound(level, spot, SoundEvents.FIRE_EXTINGUISH, 1.5F, 0.5F);
                    sound(level, spot, SoundEvents.IRON_DOOR_OPEN, 1.0F, 0.6F);
                }
                default -> {
                }
            }

            // The injection: three hurt animations with a red flash and a sting.
            if (t == 50 || t == 64 || t == 78) {
                for (ServerPlayer p : all) {
                    p.connection.send(new ClientboundHurtAnimationPacket(p));
                    ScreenFx.flash(p, 0x6A0A0A, 6);
                    p.playNotifySound(SoundEvents.BEE_STING, SoundSource.PLAYERS, 0.9F, 0.7F);
                }
            }

            if (t >= CHARGE && t < DOWN) {
                charging(s, level, spot, all, t);
            }
            // Steam from every pod after the power-down.
            if (t >= DOWN && t < END && t % 3 == 0) {
                // Thicker steam until the pods open, then lighter; the poof uses half the count.
                int n = t < OPEN ? 10 : 6;
                for (int i = 0; i < podCount(s); i++) {
                    Vec3 pod = podSpot(s, i);
                    level.sendParticles(ParticleTypes.CLOUD, pod.x, pod.y + 1.2, pod.z, n, 0.7, 1.0, 0.7, 0.03);
                    level.sendParticles(ParticleTypes.POOF, pod.x, pod.y + 0.4, pod.z, n / 2, 0.9, 0.3, 0.9, 0.02);
                }
            }

            // Release, colour and powers all happen in the same tick the step advances.
            if (t >= END) {
                for (ServerPlayer p : all) {
                    Cutscenes.release(p);
                    ScreenFx.greyscale(p, false);
                    ScreenFx.flash(p, 0xFFF2DC, 30);
                    FlashbackPowers.grantSerum(p);
                    p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 0.8F);
                }
                s.markAll(131072L);
                s.advance(SessionStep.AFTER_REBIRTH);
            }
        }

        /**
         * One tick of the charge, from {@code CHARGE} to {@code DOWN}. The
         * progress {@code k} rises from 0 at {@code CHARGE} to 1 at
         * {@code PEAK}; it drives the shake strength, the hum's pitch and the
         * spark count. Orange/blue flashes come faster as the charge goes on,
         * with a long near-white flash at the peak.
         */
        private static void charging(StorySession s, ServerLevel level, Vec3 spot,
                                     List<ServerPlayer> all, int t) {
            // From 170 to 720 is 550 ticks; at t = 445, k = 275 / 550 = 0.5.
            float k = Mth.clamp((t - CHARGE) / (float) (PEAK - CHARGE), 0.0F, 1.0F);
            // Flash period tightens from 12 to 9 to 6 ticks at 400 and 600.
            int every = t < 400 ? 12 : t < 600 ? 9 : 6;
            if ((t - CHARGE) % every == 0) {
                // Colour alternates with each period; the switch at 400 can break that rhythm
                // because the remainder is taken from CHARGE.
                boolean orange = ((t - CHARGE) / every) % 2 == 0;
                for (ServerPlayer p : all) {
                    // For the ten ticks from the peak, any flash falling there is near-white and
                    // lasts 24 ticks; otherwise a flash lasts two ticks less than the period,
                    // leaving a gap.
                    ScreenFx.flash(p, t >= PEAK && t < PEAK + 10
                            ? 0xFFF0D8
                            : orange ? ORANGE : BLUE, t >= PEAK && t < PEAK + 10 ? 24 : every - 2);
                }
            }
            if ((t - CHARGE) % 10 == 0) {
                // Shake rises from 0.2 to 1.7 with k, then jumps to 1.9 from the peak until the
                // power-down.
                float strength = t >= PEAK ? 1.9F : 0.2F + 1.5F * k;
                for (ServerPlayer p : all) {
                    ScreenFx.shake(p, 12, strength);
                }
            }
            if (t % 20 == 0) {
                // The hum rises from pitch 0.6 to 1.8 across the charge.
                sound(level, spot, SoundEvents.BEACON_AMBIENT, 2.0F, 0.6F + 1.2F * k);
            }
            if (t % 14 == 0) {
                sound(level, spot, SoundEvents.REDSTONE_TORCH_BURNOUT, 0.8F, 0.6F + level.random.nextFloat() * 0.6F);
            }
            if (t % 4 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, spot.x, spot.y + 1.5, spot.z,
                        3 + (int) (k * 5.0F), 1.0, 1.2, 1.0, 0.25);
            }
            // Coloured dust over the chamber, alternating orange and blue.
            if (t % 6 == 0) {
                boolean orange = (t / 6) % 2 == 0;
                level.sendParticles(new DustParticleOptions(orange
                                ? new Vector3f(1.0F, 0.55F, 0.1F) : new Vector3f(0.3F, 0.65F, 1.0F), 1.6F),
                        spot.x, spot.y + 1.2, spot.z,
                        4, 0.5, 1.0, 0.5, 0.0);
            }
        }

        private static void sound(ServerLevel level, Vec3 at, SoundEvent e,
                                  float vol, float pitch) {
            level.playSound(null, at.x, at.y, at.z, e, SoundSource.BLOCKS, vol, pitch);
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            ScreenFx.greyscale(p, true);
            Vec3 spot = podSpot(s, podOf(s, p));
            // A rejoining player goes back to their recorded pod, or a pod chosen by list
            // position.
            p.teleportTo(s.level(), spot.x, spot.y, spot.z, Set.of(), 180, 0);
        }
    }

    // ------------------------------------------------------------- after rebirth

    /**
     * After the rebirth: the officials stand, the engineer walks to the front
     * of the chamber, and the cast keeps turning toward the group while the
     * lines play. Ends with the hint to the car.
     */
    static final class After implements Phase {
        private static final Story.Beat[] BEATS = {
                Story.b(0, "engineer", "after.1"),
                Story.b(70, "engineer", "after.2"),
                Story.b(140, "official_0", "after.3"),
                Story.b(200, "official_1", "after.4"),
                Story.b(270, "nurse", "after.5"),
                Story.b(330, "engineer", "after.6"),
                Story.b(430, "escort", "after.7"),
        };
        private static final int END = 510;

        @Override
        public void enter(StorySession s) {
            labPeople(s);
            escortToLab(s);
            // Every official stands up.
            for (int i = 0; i < OFFICIALS; i++) {
                standUp(s, i);
            }
            CastEntity eng = Story.cast(s, "engineer");
            if (eng != null) {
                eng.setPoseKey("");
                // At π the sine term is about zero and the cosine is -1, so the spot is 2.6 blocks
                // toward negative z of the chamber.
                Vec3 front = chamberSpot(s).add(-Mth.sin((float) Math.PI) * 2.6, 0, Mth.cos((float) Math.PI) * 2.6);
                eng.walkTo(front.x, front.y, front.z, 0.6);
            }
            s.data().putInt("t", 0);
            Story.timeline(BEATS, END);
            s.skippable(() -> true);
        }

        @Override
        public void tick(StorySession s) {
            scene(s);
        }

        private static void scene(StorySession s) {
            if (s.step() != SessionStep.AFTER_REBIRTH) {
                return;
            }
            int t = Story.clock(s, BEATS, END);
            if (t < 0) {
                return;
            }
            // Every second the cast turns toward the group; the engineer only after his walk.
            if (t % 20 == 0) {
                Vec3 at = centre(s);
                for (String who : new String[] {"engineer", "official_0", "official_1",
                        "official_2", "official_3", "nurse", "escort"}) {
                    net.minecraft.world.entity.Entity e = Story.get(s, who);
                    // For the first 60 ticks the engineer is skipped so turning doesn't interrupt
                    // his walk to the front.
                    if (e != null && !("engineer".equals(who) && t <= 60)) {
                        Story.face(e, at);
                    }
                }
            }
            Story.beats(s, BEATS, t);
            if (t >= END) {
                Story.hint(s, "to_car");
                s.advance(SessionStep.CAR);
            }
        }
    }

    // --------------------------------------------------------------- the car

    /**
     * Back on the street: the escort at his post, a driver beside the escort
     * car, and a vehicle gate that takes riders to the base. The driver speaks
     * once when a player first comes near the car.
     */
    static final class Car implements Phase {

        @Override
        public void enter(StorySession s) {
            streetPeople(s);
            // An existing car is reused so re-entering this step doesn't create a second one.
            SetVehicleEntity car = Story.get(s, "car") instanceof SetVehicleEntity v ? v : null;
            if (car == null) {
                Vec3 at = s.at(WarSpots.CAR.x, WarSpots.CAR.y, WarSpots.CAR.z);
                car = Story.put(s, "car",
                        SetVehicleEntity.create(s.level(), SetVehicleKind.ESCORT_CAR, at, -90, "ch3_car_" + s.id));
            }
            CastEntity escort = Story.cast(s, "escort");
            Vec3 carAt = car.position();
            // The driver stands 2.2 blocks toward negative z of the car, then 0.6 along x.
            Vec3 shopSide = new Vec3(carAt.x, carAt.y, carAt.z - 2.2);
            if (escort != null) {
                Vec3 desk = s.at(WarSpots.ESCORT_POST.x, WarSpots.ESCORT_POST.y, WarSpots.ESCORT_POST.z);
                Vec3 e = Story.standable(s.level(), desk, 3);
                escort.getNavigation().stop();
                escort.teleportTo(e.x, e.y, e.z);
                Story.face(escort, s.at(WarSpots.ARRIVAL.x, WarSpots.ARRIVAL.y, WarSpots.ARRIVAL.z));
            }
            // The driver stands beside the car, facing it.
            Vec3 driver = s.local(shopSide.add(0.6, 0, 0));
            Story.spawnCast(s, "driver", CastRole.DRIVER, 0, driver, Story.yawTo(shopSide, carAt), false);
            s.vehicleGate(car, FlashbackLayout.Area.BASE, WarSpots.BASE_ARRIVAL, 180,
                    SessionStep.BASE_TRAINING);
        }

        @Override
        public void tick(StorySession s) {
            stroll(s);
            // Once the driver has spoken, only the hint repeats, every 200 ticks at remainder 100.
            if (s.data().getBoolean("told")) {
                if (s.stepTicks() % 200 == 100) {
                    Story.hint(s, "to_car");
                }
                return;
            }
            Entity car = Story.get(s, "car");
            if (car == null) {
                return;
            }
            for (ServerPlayer p : s.present()) {
                // Squared distance, so 49 means within seven blocks.
                if (p.distanceToSqr(car) < 7.0 * 7.0) {
                    s.data().putBoolean("told", true);
                    Story.say(s, Story.cast(s, "driver"), "car.1",
                            Pacing.readTicks("dialogue.melmelix.lostintime.car.1"));
                    // The flag is set first and the loop breaks, so the line plays only once
                    // however many are near.
                    break;
                }
            }
        }
    }
}
