/*
 * Runs chapter 6's arrest and jailbreak as tick-driven stages. enterApartment and enterCell stage
 * the set, the cast and the player once. After that, apartment and cell are called each tick with
 * the shared Ch6.State, whose t counts ticks and whose sub, changed through Ch6.sub, picks the
 * stage. Dialogue stages only advance when s.ready() allows, with s.step choosing the line, while
 * timed stages key effects, camera paths and hand-offs on exact values of t. Cast members are
 * looked up by their position in st.cast, and a missing or removed member sends the scene back
 * through Beats.enter.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.ch6.CastEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.story.StagePropEntity;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.melmelix.flashback.hellfire.story.StoryPlan;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Chapter 6 police scenes: the arrest in the apartment, the cell, the leathers and the breakout. */
final class Ch6Police {

    /**
     * Everything here is static, and the private constructor blocks instances from outside.
     */
    private Ch6Police() {
    }

    /**
     * Speaker key passed to Ch6.line for the sergeant, both at the apartment door and during the
     * walk out.
     */
    static final String SARGE = "entity.melmelix.hf_cast.sergeant";

    /** Where the player stands in the cell, in city coordinates. */
    static final double PX = -160.0;
    /**
     * With PX this gives the cell spot me used throughout cell, while suit stands the player at PZ
     * - 1.5 = 36.0.
     */
    static final double PZ = 37.5;

    // 1) the Apartment
    static void enterApartment(Hellfire.Show s, ServerPlayer p) {
        // Stages the apartment before its first tick. It rebuilds and resets the room, drops any
        // Rider state and the bike, and carries the player into the HF_STORY area at the seat
        // facing yaw 180. It then returns every CRT stage prop in s.extras to its idle state.
        s.setMood(p, 3);
        Beats.mendApt(s);
        Ch6.rebuildApt(s);
        Ch6.blowWindows(s, false);
        s.hold(Ch6.apt(s, 0.5, 64, 0.5), 5);
        Ch6.rider(p, false, 1, false);
        HfRider.unbike(p);
        s.carry(p, FlashbackLayout.Area.HF_STORY,
                new Vec3(StoryPlan.APT[0] + 0.5, 64.5, StoryPlan.APT[1] + 2.5 - 0.3), 180, false);
        Beats.aptSet(s);
        for (Entity e : s.extras)
            if (e instanceof StagePropEntity sp && sp.kind() == StagePropEntity.CRT)
                sp.setState(StagePropEntity.IDLE);
    }

    static void apartment(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // Called every tick. Sub 0 plays the intro camera and the knocking, sub 1 waits for the
        // player to reach the door, and any later sub runs the arrest dialogue.
        Vec3 seat = Ch6.apt(s, 0.5, 65.22, 2.7);
        Vec3 front = Beats.pov(s, 63);
        Vec3 door = Ch6.apt(s, 0.5, 64, 9.5);
        if (st.sub == 0) {
            if (st.t == 0) {
                Ch6.cam(p, true,
                        Hellfire.look(front, Ch6.apt(s, 0.5, 65, -2), 0),
                        Hellfire.look(front, Ch6.apt(s, -12, 68, -14), 70),
                        Hellfire.look(front, Ch6.apt(s, 12, 69, -10), 90),
                        Hellfire.look(seat.add(0, 0.25, 0), door.add(0, 1.6, 0), 60),
                        Hellfire.look(seat.add(0, 0.25, 0), door.add(0, 1.6, 0), 4000));
                Ch6.title(p, "ch6.title.q2", 110);
                Hellfire.playTo(p, SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.6f);
            }
            // Smoke rises near the floor every 30 ticks while the intro plays.
            if (st.t % 30 == 0)
                Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, Ch6.apt(s, 0.5, 64.1, 5.6), 2, 1.5, 0.1, 1.5, 0.004);
            // knocking at the door
            if (st.t == 150 || st.t == 162 || st.t == 174)
                Ch6.sound(s, door, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 1f, 0.8f);
            // The sergeant calls out at tick 190, 16 ticks after the last of the three knocks,
            // which fall 12 ticks apart at 150, 162 and 174.
            if (st.t == 190) {
                Ch6.line(p, SARGE, "ch6.cop.knock");
            }
            // The intro ends at tick 250, or earlier once the camera path has stopped. The
            // stopped-camera check only counts after tick 20.
            if (st.t >= 250 || (st.t > 20 && !SceneCam.playing(p))) {
                Ch6.endCam(p);
                // stand the player up facing the door
                Ch6.put(p, Ch6.apt(s, 0.5, 64, 3.9), 0, 0);
                // The dialogue below reads st.cast entries 0 and 1 as the sergeant and the
                // officer, both placed in the doorway facing the player.
                Ch6.cast(s, 0, Ch6.apt(s, 0.1, 64, 8.2), 180, 0);
                Ch6.cast(s, 1, Ch6.apt(s, 1.8, 64, 8.9), 180, 0);
                Ch6.sound(s, door, SoundEvents.WOODEN_DOOR_OPEN, 1f, 0.8f);
                s.hint(p, "ch6.door");
                Ch6.sub(s, 1);
            }
            return;
        }
        // From sub 1 on, both must exist and be live. If either is gone, the scene is handed back
        // to Beats.enter with 12 instead of running on with a null speaker.
        CastEntity sarge = st.cast.isEmpty() ? null : st.cast.get(0);
        CastEntity cop = st.cast.size() < 2 ? null : st.cast.get(1);
        if (sarge == null || sarge.isRemoved() || cop == null || cop.isRemoved()) {
            Beats.enter(s, p, 12, true);
            return;
        }
        if (st.sub == 1) {
            // wait for the player to walk up to the sergeant
            sarge.lookAt(p.getEyePosition());
            cop.lookAt(p.getEyePosition());
            if (st.t % 120 == 60)
                s.hint(p, "ch6.door");
            // 17.64 is 4.2 squared, so the stage moves on once the player is within 4.2 blocks of
            // the sergeant, or after 1200 ticks regardless.
            if (p.distanceToSqr(sarge) < 17.64 || st.t > 1200)
                Ch6.sub(s, 2);
            return;
        }
        // Between lines the show is not ready, so s.step only selects a new line once the previous
        // one has finished.
        if (!s.ready())
            return;
        switch (s.step) {
            case 0 -> s.ask(p, sarge, "ch6.cop.a1", "ch6.choice.a1a", "ch6.choice.a1b");
            case 1 -> s.say(p, sarge, "ch6.cop.a2");
            case 2 -> s.say(p, sarge, "ch6.cop.a3");
            case 3 -> {
                // The officer turns to look at a point across the room while he speaks, and step 4
                // restores his idle pose and gaze.
                cop.setPoseId(2);
                cop.lookAt(Ch6.apt(s, -12, 69, -14));
                s.say(p, cop, "ch6.cop.b1");
            }
            case 4 -> {
                cop.setPoseId(0);
                cop.lookAt(p.getEyePosition());
                sarge.setPoseId(3);
                s.ask(p, sarge, "ch6.cop.a4", "ch6.choice.a4a", "ch6.choice.a4b");
            }
            case 5 -> s.say(p, sarge, "ch6.cop.a5");
            case 6 -> {
                sarge.setPoseId(2);
                Ch6.sound(s, p.position(), SoundEvents.CHAIN_PLACE, 1f, 1.4f);
                Ch6.sound(s, p.position(), SoundEvents.IRON_TRAPDOOR_CLOSE, 0.8f, 1.6f);
                // Step 6 closes the scene: the hf.police mark is set, the show waits, and the
                // fade's callback calls Beats.enter with 13, the same value cell uses to restart
                // itself.
                Hellfire.mark(p, "hf.police");
                s.go(Hellfire.Phase.WAIT);
                s.fade(p, 40, 60, 30, 0, q -> Beats.enter(s, q, 13, true));
            }
        }
    }

    // 2) The Cell
    static void enterCell(Hellfire.Show s, ServerPlayer p) {
        // Rebuilds the station block from Ch6Plan.STN between y 63 and 69 and moves the player
        // onto the cell spot (PX, PZ) facing yaw 180. It then spawns five cast members, three
        // inside the cell and two outside.
        s.setMood(p, 2);
        int[] b = Ch6Plan.STN;
        Ch6.rebuildCity(s, b[0], 63, b[2], b[1], 69, b[3]);
        Ch6.touchCity(s, b[0], 63, b[2], b[1], 69, b[3]);
        s.hold(Ch6.c(s, PX, 64, 27), 4);
        Ch6.rider(p, false, 1, false);
        HfRider.unbike(p);
        Ch6.carryCity(s, p, PX, 64, PZ, 180);
        Ch6.State st = s.ch6;
        // the three cellmates
        Ch6.cast(s, 2, Ch6.c(s, -162.4, 64, 33.0), 320, 12);
        Ch6.cast(s, 3, Ch6.c(s, -157.6, 64, 42.4), 180, 11);
        Ch6.cast(s, 4, Ch6.c(s, -163.3, 64, 41.6), 250, 3);
        // the officer and the sergeant outside the cell
        Ch6.cast(s, 1, Ch6.c(s, -149.0, 64, 26.5), 90, 0);
        Ch6.cast(s, 0, Ch6.c(s, -160.5, 64, 20.5), 180, 0);
    }

    /**
     * Returns null instead of throwing when the cast list is too short, which lets cell detect a
     * half-spawned cast.
     */
    static CastEntity who(Ch6.State st, int i) {
        return i < st.cast.size() ? st.cast.get(i) : null;
    }

    /**
     * Reads the cast by list position and hands each tick to the handler for st.sub. Every sub
     * from 5 up falls to walkOut.
     */
    static void cell(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        CastEntity thug = who(st, 0), punk = who(st, 1), biker = who(st, 2);
        CastEntity cop = who(st, 3), sarge = who(st, 4);
        // Only entry 4 is null-checked: if it exists, entries 0 to 2 do too, so their isRemoved
        // calls cannot hit null. A missing or removed member restarts the cell through Beats.enter
        // with 13.
        if (sarge == null || thug.isRemoved() || punk.isRemoved() || biker.isRemoved()) {
            Beats.enter(s, p, 13, true);
            return;
        }
        // me is the player's cell spot, and most camera and placement offsets below are taken
        // relative to it.
        Vec3 me = Ch6.c(s, PX, 64, PZ);
        switch (st.sub) {
            case 0 -> cellTalk(s, p, st, thug, punk, biker, me);
            case 1 -> erupt(s, p, st, thug, punk, biker, cop, me);
            case 2 -> takeSuit(s, p, st, biker);
            case 3 -> suit(s, p, st, biker);
            case 4 -> bars(s, p, st);
            default -> walkOut(s, p, st, cop, sarge);
        }
    }

    /** The cellmates taunt the player, then beat him down. */
    static void cellTalk(Hellfire.Show s, ServerPlayer p, Ch6.State st, CastEntity thug, CastEntity punk, CastEntity biker, Vec3 me) {
        // The first 100 ticks show only the door shot. After that, each step waits for s.ready().
        if (st.t == 0) {
            // the cell door clangs shut
            Ch6.cam(p, true,
                    Hellfire.look(Ch6.c(s, -155.5, 65.7, 26.2), me.add(0, 1.3, 0), 0),
                    Hellfire.look(Ch6.c(s, -159.0, 65.6, 27.6), me.add(0, 1.3, 0), 90),
                    Hellfire.look(Ch6.c(s, -159.0, 65.6, 27.6), me.add(0, 1.3, 0), 4000));
            Ch6.sound(s, me, SoundEvents.IRON_DOOR_CLOSE, 2f, 0.6f);
            Ch6.title(p, "ch6.title.cell", 80);
        }
        if (st.t < 100)
            return;
        if (!s.ready())
            return;
        // Cellmates aim their gaze 1.6 above the spot, at head height.
        Vec3 eye = me.add(0, 1.6, 0);
        switch (s.step) {
            case 0 -> {
                Ch6.cam(p, false,
                        Hellfire.look(me.add(-0.4, 1.7, 0.6), punk.position().add(0, 1.3, 0), 0),
                        Hellfire.look(me.add(-0.4, 1.7, 0.6), punk.position().add(0, 1.3, 0), 4000));
                Ch6.put(p, me, 0, 0);
                punk.setPoseId(2);
                punk.lookAt(eye);
                s.say(p, punk, "ch6.cell.punk1");
            }
            case 1 -> {     // the thug walks up to the player
                punk.setPoseId(6);
                Ch6.sound(s, punk.position(), SoundEvents.WITCH_CELEBRATE, 0.8f, 1.3f);
                thug.setPoseId(1);
                // The thug slides to 0.9 west and 1.4 north of the player while the camera swings
                // to follow him. This step uses s.next(34) in place of a spoken line.
                thug.slideTo(me.add(-0.9, 0, -1.4), 0.07);
                thug.lookAt(eye);

                Ch6.cam(p, false,
                        Hellfire.look(me.add(0.5, 1.7, 0.5), thug.position().add(0, 1.6, 0), 0),
                        Hellfire.look(me.add(0.3, 1.7, 0.3), me.add(-0.9, 1.7, -1.4), 30),
                        Hellfire.look(me.add(0.3, 1.7, 0.3), me.add(-0.9, 1.7, -1.4), 4000));
                Ch6.put(p, me, 150, 0);
                s.next(34);
            }
            case 2 -> {
                thug.setPoseId(3);
                s.say(p, thug, "ch6.cell.thug1");
            }
            case 3 ->
                    s.ask(p, thug, "ch6.cell.thug2", "ch6.choice.c1a", "ch6.choice.c1b");
            case 4 -> {
                biker.setPoseId(1);
                biker.slideTo(me.add(1.2, 0, 1.3), 0.08);
                biker.lookAt(eye);
                s.say(p, thug, "ch6.cell.thug3");
            }
            case 5 -> {
                thug.setPoseId(5);       // the thug hits the player
                s.prick = true;
                p.hurt(s.level.damageSources().generic(), 1f);
                Ch6.sound(s, me, SoundEvents.PLAYER_ATTACK_STRONG, 1.5f, 0.7f);
                Ch6.sound(s, me, SoundEvents.PLAYER_BIG_FALL, 1.5f, 0.8f);
                ScreenFx.shake(p, 16, 1f);
                ScreenFx.flash(p, 0x200000, 6);
                // The knockdown moves the player 0.4 east and 1.4 south. erupt takes this same
                // offset as its centre, so the fire rises where he fell.
                Vec3 floor = me.add(0.4, 0.3, 1.4);
                punk.setPoseId(1);
                punk.slideTo(me.add(-0.2, 0, 2.9), 0.12);
                Ch6.cam(p, false,
                        Hellfire.look(floor, me.add(-0.6, 2.1, -0.4), 0),
                        Hellfire.look(floor.add(0, 0.05, 0), me.add(0.2, 2.0, 0.4), 60),
                        Hellfire.look(floor.add(0, 0.05, 0), me.add(0.2, 2.0, 0.4), 4000));
                Ch6.put(p, me.add(0.4, 0, 1.4), 150, -40);
                s.next(30);
            }
            case 6 -> {
                thug.setPoseId(3);
                punk.setPoseId(6);
                punk.lookAt(p.position());
                biker.setPoseId(3);
                biker.lookAt(p.position());
                Ch6.sound(s, punk.position(), SoundEvents.WITCH_CELEBRATE, 0.9f, 1.2f);
                s.say(p, punk, "ch6.cell.punk2");
            }
            case 7 ->
                    s.say(p, biker, "ch6.cell.biker1");
            case 8 -> {    // heartbeat and whisper
                Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.7f);
                Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 1f, 0.7f);
                StoryNet.devil(p, 5);
                ScreenFx.flash(p, 0x8A1000, 5);
                s.next(34);
            }
            case 9 -> {
                Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.9f);
                punk.setPoseId(0);
                s.say(p, punk, "ch6.cell.punk3");
            }
            // Step 10 hands over to erupt.
            case 10 ->
                    Ch6.sub(s, 1);
        }
    }

    /** The Rider's fire bursts out and throws the cellmates back. */
    static void erupt(Hellfire.Show s, ServerPlayer p, Ch6.State st, CastEntity thug, CastEntity punk, CastEntity biker, CastEntity cop, Vec3 me) {
        // The timeline runs on st.t: camera and burn at 0, growing flames up to 40, the Rider form
        // at 24, the blast at 40, falls at 52, a line at 70, a new shot at 80 and the hand-off at
        // 150.
        int t = st.t;
        Vec3 at = me.add(0.4, 0, 1.4);
        Vec3 chest = at.add(0, 1, 0);
        if (t == 0) {
            Ch6.cam(p, false,
                    Hellfire.look(Ch6.c(s, -157.4, 64.5, 32.2), chest, 0),
                    Hellfire.look(Ch6.c(s, -157.8, 64.9, 33.4), chest, 40),
                    Hellfire.look(Ch6.c(s, -156.6, 66.6, 31.0), chest, 0),
                    Hellfire.look(Ch6.c(s, -157.0, 66.2, 31.8), chest, 60),
                    Hellfire.look(Ch6.c(s, -157.0, 66.2, 31.8), chest, 4000));
            Ch6.put(p, at, 180, 0);
            Ch6Net.burn(p, 44, 1);
            Ch6.sound(s, at, SoundEvents.FIRE_AMBIENT, 3f, 0.6f);
            for (CastEntity e : new CastEntity[]{thug, punk, biker}) {
                e.setPoseId(0);
                e.lookAt(chest);
            }
        }
        // The flame count grows with t by integer division: 6 at t 0, 12 at t 18 and 18 at t 38.
        if (t < 40 && t % 2 == 0) {
            // flames build around the player
            Ch6.parts(s, ParticleTypes.FLAME, chest, 6 + t / 3, 0.3, 0.6, 0.3, 0.03);
            Ch6.parts(s, ParticleTypes.SMOKE, chest, 4, 0.3, 0.6, 0.3, 0.02);
        }
        if (t == 24) {
            HfRider.set(p, true, true);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.7f);
            Ch6.sound(s, at, FinaleRegistry.ROAR.get(), 2f, 0.96f);
            ScreenFx.shake(p, 20, 0.6f);
        }
        if (t == 40) {
            // the blast
            Ch6.fx(s, 2, at.add(0, 0.3, 0), 0, 9, 1.6f, 14, 0xFF7A1E);
            Ch6.parts(s, ParticleTypes.EXPLOSION, chest, 4, 0.5, 0.5, 0.5, 0);
            Ch6.parts(s, ParticleTypes.FLAME, chest, 200, 0.4, 0.6, 0.4, 0.5);
            Ch6.parts(s, ParticleTypes.LAVA, chest, 20, 1.0, 0.6, 1.0, 0);
            Ch6.sound(s, at, SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.8f);
            Ch6.sound(s, at, SoundEvents.FIRECHARGE_USE, 2f, 0.5f);
            // the chains break
            Ch6.sound(s, at, SoundEvents.CHAIN_BREAK, 3f, 0.5f);
            ScreenFx.flash(p, 0xFFC070, 8);
            ScreenFx.shake(p, 26, 1f);
            // the cellmates are thrown back
            thug.setPoseId(7);
            thug.slideTo(Ch6.c(s, -163.4, 64, 31.2), 0.75);
            punk.setPoseId(7);
            punk.slideTo(Ch6.c(s, -156.7, 64, 42.3), 0.75);
            biker.setPoseId(7);
            biker.slideTo(Ch6.c(s, -163.3, 64, 42.2), 0.75);
            if (cop != null)
                cop.setPoseId(9);
        }
        if (t == 52) {
            for (CastEntity e : new CastEntity[]{thug, punk, biker}) {
                e.setPoseId(8);
                Ch6.sound(s, e.position(), SoundEvents.PLAYER_BIG_FALL, 1f, 0.8f);
            }
        }
        if (t == 70) {
            Ch6.line(p, "entity.melmelix.hf_cast.thug", "ch6.cell.thug4");
            thug.setPoseId(9);
            punk.setPoseId(9);
            biker.setPoseId(9);
        }
        if (t == 80) {
            Ch6.cam(p, false,
                    Hellfire.look(Ch6.c(s, PX, 65.4, 27.4), chest.add(0, 0.5, 0), 0),
                    Hellfire.look(Ch6.c(s, PX, 65.5, 28.4), chest.add(0, 0.5, 0), 60),
                    Hellfire.look(Ch6.c(s, PX, 65.5, 28.4), chest.add(0, 0.5, 0), 4000));
        }
        // At 150 the camera is released, and sub 2 waits for the player.
        if (t >= 150) {
            Ch6.endCam(p);
            s.hint(p, "ch6.leathers");
            Ch6.sub(s, 2);
        }
    }

    /** Waits for the player to walk up to the biker for his leathers. */
    static void takeSuit(Hellfire.Show s, ServerPlayer p, Ch6.State st, CastEntity biker) {
        // Hints on every 100th tick, at offset 60. Every 8 ticks it marks the biker with flames
        // sent only to this player.
        if (st.t % 100 == 60)
            s.hint(p, "ch6.leathers");
        // flames mark the biker
        if (st.t % 8 == 0)
            s.particlesTo(p, ParticleTypes.FLAME, biker.position().add(0, 2.2, 0), 2, 0.2, 0.2, 0.2);
        // This is 2.3 squared, so the suit begins within 2.3 blocks of the biker, or after 1200
        // ticks.
        if (p.distanceToSqr(biker) < 5.289999999999999 || st.t > 1200)
            Ch6.sub(s, 3);
    }

    /** The leathers burn onto the player piece by piece. */
    static void suit(Hellfire.Show s, ServerPlayer p, Ch6.State st, CastEntity biker) {
        // Plays a 252-tick timeline 1.5 blocks north of the cell spot. s.step is zeroed at tick 0
        // so no earlier dialogue step carries over.
        int t = st.t;
        Vec3 at = Ch6.c(s, PX, 64, PZ - 1.5);
        Vec3 chest = at.add(0, 1.1, 0);
        if (t == 0) {
            biker.setPoseId(9);
            s.say(p, biker, "ch6.cell.biker2");
            s.step = 0;
        }
        if (t == 40) {
            Ch6.put(p, at, 180, 0);
            biker.setPoseId(14);

            Ch6.parts(s, ParticleTypes.FLAME, chest, 160, 0.4, 0.9, 0.4, 0.02);
            Ch6.parts(s, ParticleTypes.LARGE_SMOKE, chest, 30, 0.4, 0.9, 0.4, 0.01);
            HfRider.look(p, 2);
            Ch6.sound(s, at, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 2f, 0.6f);
            // After an opening wide shot come close-ups aimed at heights 0.3, 0.9 and 1.45, then a
            // last wide shot. The close-ups follow the feet, legs and chest order in which the
            // pieces go on below.
            Ch6.cam(p, false,
                    Hellfire.look(at.add(1.4, 1.5, -2.6), chest, 0),
                    Hellfire.look(at.add(0.9, 1.4, -2), chest, 50),
                    Hellfire.look(at.add(0.9, 0.35, -1.5), at.add(0, 0.3, 0), 0),
                    Hellfire.look(at.add(0.6, 0.3, -1.2), at.add(0, 0.4, 0), 26),
                    Hellfire.look(at.add(-0.9, 0.9, -1.6), at.add(0, 0.9, 0), 0),
                    Hellfire.look(at.add(-0.8, 1.1, -1.5), at.add(0, 1.0, 0), 28),
                    Hellfire.look(at.add(0.7, 1.6, -1.5), at.add(0, 1.45, 0), 0),
                    Hellfire.look(at.add(0.5, 1.6, -1.2), at.add(0, 1.45, 0), 40),
                    Hellfire.look(at.add(1.4, 0.5, -3.4), at.add(0, 1.3, 0), 0),
                    Hellfire.look(at.add(0.9, 0.45, -2.6), at.add(0, 1.35, 0), 60),
                    Hellfire.look(at.add(0.9, 0.45, -2.6), at.add(0, 1.35, 0), 4000));
        }
        if (t == 70) {
            Ch6Net.burn(p, 110, 2);
            Ch6.sound(s, at, SoundEvents.FIRE_AMBIENT, 3f, 0.7f);
            Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.8f, 1.1f);
        }
        // From tick 71 to 179, every 3 ticks, a flame circles the player at radius 0.5 and angle
        // t*0.5 radians, rising 1.9 blocks over each 30 ticks. At t 90 it sits at 20/30*1.9 ≈
        // 1.27.
        if (t > 70 && t < 180 && t % 3 == 0) {
            double a = t * 0.5;
            Ch6.parts(s, ParticleTypes.FLAME,
                    at.add(Math.cos(a) * 0.5, ((t - 70) % 30) / 30.0 * 1.9, Math.sin(a) * 0.5),
                    2, 0.05, 0.05, 0.05, 0);
        }
        // Feet, legs and chest go on at ticks 96, 122 and 150 with pitches 0.7, 0.85 and 1, so the
        // sounds climb.
        if (t == 96)
            piece(s, p, EquipmentSlot.FEET, at.add(0, 0.25, 0), 0.7f);
        if (t == 122)
            piece(s, p, EquipmentSlot.LEGS, at.add(0, 0.85, 0), 0.85f);
        if (t == 150) {
            piece(s, p, EquipmentSlot.CHEST, at.add(0, 1.4, 0), 1f);
            Ch6.sound(s, at, SoundEvents.TRIDENT_THUNDER.value(), 0.5f, 1.6f);
            ScreenFx.shake(p, 12, 0.5f);
        }
        if (t == 176) {
            // final look and the chain
            HfRider.look(p, 3);
            HfRider.chain(p, true);
        }
        if (t == 190) {
            Ch6.title(p, "ch6.title.rider", 60);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 1f);
            Ch6Net.burn(p, 30, 1);
            Ch6.parts(s, ParticleTypes.FLAME, chest, 120, 0.4, 0.8, 0.4, 0.2);
        }
        // At 252 the camera is released, and st.v is cleared before bars starts counting in it.
        if (t >= 252) {
            Ch6.endCam(p);
            s.hint(p, "ch6.bars");
            st.v = 0;       // v counts how far the bars have melted
            Ch6.sub(s, 4);
        }
    }

    /** Puts one armour piece on the player with fire and sound. */
    static void piece(Hellfire.Show s, ServerPlayer p, EquipmentSlot slot, Vec3 at, float pitch) {
        // pitch drives all the sounds: blaze at 0.6 + 0.4p and chain at 0.5 + 0.3p. Feet at 0.7
        // give 0.88 and 0.71, and the chest at 1 gives 1.0 and 0.8.
        HfRider.piece(p, slot);
        Ch6.parts(s, ParticleTypes.FLAME, at, 60, 0.3, 0.2, 0.3, 0.12);
        Ch6.parts(s, ParticleTypes.LAVA, at, 6, 0.3, 0.2, 0.3, 0);
        Ch6.sound(s, at, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 2f, pitch);
        Ch6.sound(s, at, SoundEvents.BLAZE_SHOOT, 1f, 0.6f + pitch * 0.4f);
        Ch6.sound(s, at, SoundEvents.CHAIN_PLACE, 2f, 0.5f + pitch * 0.3f);
        ScreenFx.flash(p, 0xFF7A1E, 4);
    }

    // 3) Melting the bars
    static void bars(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // lx and lz put the player in the same city frame that Ch6.c takes, so the z 31.4 and CELL
        // bounds compare directly.
        double x = Ch6.lx(s, p.getX());
        double z = Ch6.lz(s, p.getZ());
        // is the player standing at the bars
        int[] cl = Ch6Plan.CELL;
        // at is true only in the row just inside the bars: z below 31.4, and x from half a block
        // before CELL[0] to 1.5 past CELL[1].
        boolean at = z < 31.4 && x > cl[0] - 0.5 && x < cl[1] + 1.5;

        if (st.t % 100 == 70 && st.v < 60)
            s.hint(p, "ch6.bars");
        if (st.t % 6 == 0 && st.v < 60)
            s.particlesTo(p, ParticleTypes.FLAME, Ch6.c(s, -159.5, 65.5, 29.5), 2, 1.2, 0.8, 0.1);

        // Each tick spent at the bars adds one to st.v, up to 60. Stepping away pauses the
        // progress without resetting it.
        if (at && st.v < 60) {
            st.v++;
            // Clamps x into CELL[0]+1 to CELL[1]-1 and floors it, so the melt centres on an inner
            // column. For example, x -159.3 inside that range gives -160.
            int bx = (int) Math.floor(Math.max(cl[0] + 1, Math.min(cl[1] - 1, x)));
            Vec3 mid = Ch6.c(s, bx + 0.5, 65.4, 29.5);
            Ch6.parts(s, ParticleTypes.FLAME, mid, 8, 0.8, 0.9, 0.05, 0.01);
            Ch6.parts(s, ParticleTypes.DRIPPING_LAVA, mid, 4, 0.8, 0.8, 0.05, 0);
            Ch6.parts(s, ParticleTypes.LAVA, mid, 1, 0.6, 0.6, 0.05, 0);
            if (st.t % 5 == 0) {
                // The sizzle's pitch rises with progress, from 0.61 at v 1 to 1.2 at v 60.
                Ch6.sound(s, mid, SoundEvents.LAVA_EXTINGUISH, 0.8f, 0.6f + (float) st.v * 0.01f);
                Ch6.sound(s, mid, SoundEvents.FIRE_AMBIENT, 1.5f, 1.2f);
            }
            if (st.v == 20 || st.v == 40 || st.v == 60) {
                // remove one column of bars
                int col = st.v == 20 ? bx : st.v == 40 ? bx - 1 : bx + 1;
                for (int y = 1; y <= 3; y++) {
                    BlockPos pos = Ch6.cb(s, col, 63 + y, 29);
                    if (!s.level.getBlockState(pos).isAir()) {
                        s.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                        Ch6.parts(s, ParticleTypes.LAVA, Vec3.atCenterOf(pos), 6, 0.2, 0.3, 0.1, 0);
                        Ch6.parts(s, ParticleTypes.LARGE_SMOKE, Vec3.atCenterOf(pos), 4, 0.2, 0.3, 0.1, 0.01);
                    }
                }
                Ch6.sound(s, mid, SoundEvents.GENERIC_EXTINGUISH_FIRE, 2f, 0.5f);
                Ch6.sound(s, mid, SoundEvents.IRON_GOLEM_DAMAGE, 1.5f, 0.5f);
                ScreenFx.shake(p, 6, 0.3f);
            }
        }
        // Ends once all 60 melt ticks are done, or after 1500 ticks in this stage.
        if (st.v >= 60 || st.t > 1500) {
            if (st.v < 60) {
                // timed out: clear the bars anyway
                for (int col = -161; col <= -159; col++)
                    for (int y = 1; y <= 3; y++)
                        s.level.setBlock(Ch6.cb(s, col, 63 + y, 29), Blocks.AIR.defaultBlockState(), 2);
            }
            s.hint(p, "ch6.walk_out");
            Ch6.sub(s, 5);
        }
    }

    // 4) Walking out
    static void walkOut(Hellfire.Show s, ServerPlayer p, Ch6.State st, CastEntity cop, CastEntity sarge) {
        // Progress is measured by local z falling as the player leaves: 28.5 is past the cell
        // door, 23.0 triggers the bike and 9.2 is the exit. flag and flag2 make the first two fire
        // only once.
        double z = Ch6.lz(s, p.getZ());
        if (st.t == 0)
            cop.setPoseId(4);
        cop.lookAt(p.getEyePosition());
        sarge.lookAt(p.getEyePosition());
        if (st.t % 140 == 100)
            s.hint(p, "ch6.walk_out");
        if (!st.flag && z < 28.5) {       // outside the cell door
            st.flag = true;
            Ch6.line(p, "entity.melmelix.hf_cast.officer", "ch6.cop.b2");
            Ch6.sound(s, cop.position(), SoundEvents.CROSSBOW_LOADING_END.value(), 1f, 1.4f);
        }
        // the officer backs down once the player gets close
        if (st.flag && cop.pose() == 4 && p.distanceToSqr(cop) < 25) {
            cop.setPoseId(9);
            Ch6.sound(s, cop.position(), SoundEvents.IRON_TRAPDOOR_CLOSE, 1f, 0.6f);
        }
        // the bike arrives
        if (!st.flag2 && z < 23.0) {
            st.flag2 = true;
            // The bike arrives through three points ending at x -156.5, z 2.5, while the sergeant
            // slides aside and s.step is zeroed.
            BikeArrive.start(s, p, List.of(
                    Ch6.c(s, -124, 64, 1.4),
                    Ch6.c(s, -146, 64, 2.2),
                    Ch6.c(s, -156.5, 64, 2.5)), 270, 50);
            sarge.setPoseId(10);
            sarge.slideTo(Ch6.c(s, -166.5, 64, 20.5), 0.06);
            s.step = 0;
            Ch6.line(p, SARGE, "ch6.cop.a6");
        }
        // Leaves at z below 9.2 or after 2000 ticks, and the last argument is true only when time
        // ran out.
        if (z < 9.2 || st.t > 2000) {
            Hellfire.mark(p, "hf.cell");
            Beats.enter(s, p, 14, st.t > 2000);
        }
    }
}
