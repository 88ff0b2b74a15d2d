package com.melmelix.pointbreak;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.asgard.gen.Terrain;
import com.melmelix.world.seamless.Seamless;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The gate scene. In a copy of Asgard's hall Odin judges the player, her
 * armor shatters, she is cast out, and she falls from the sky to land near
 * the overworld crater. The fall can also be played on its own.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BifrostGate {

    private BifrostGate() {
    }

    /** Dialogue namespace - shared prefix of every line this stage speaks. */
    static final String L = "dialogue.melmelix.pointbreak.gate.";

    /**
     * Data flag on a carried player: on respawn or login with it set, the
     * player is put down at the landing spot near the crater.
     */
    static final String TAG = "melmelix_pb_gate";

    /** Where the player stands in the hall. */
    static final Vec3 SPOT = new Vec3(0.5, 105, Terrain.HZ - 9.5);

    /** Where Odin stands. */
    static final Vec3 ODIN = new Vec3(0.5, 108, Terrain.HZ - 1.5);

    /** The gate the hammer is hurled into. */
    static final Vec3 GATE = new Vec3(0.5, 105, Terrain.HZ + 12.5);

    /** Where the hammer hangs before Odin. */
    static final Vec3 HAMMER = ODIN.add(0, 1.9, -1.8);

    /**
     * Begin the whole scene. {@code strip} runs at the shatter; {@code done}
     * runs when the scene ends.
     */
    static boolean start(net.minecraft.server.level.ServerPlayer p, Runnable strip, Runnable done) {
        if (p == null || p.hasDisconnected() || com.melmelix.quest.StoryMode.off(p.server)) {
            return false;
        }
        // No crater, no stage.
        if (CraterHammer.centre(p.server) == null) {
            return false;
        }
        // No free copy of the hall, no stage.
        MockAsgard.Copy set = MockAsgard.claim(p, MockAsgard.Area.KEEP);
        // The hall copy is claimed here. Every end path releases it through wake() or cut().
        if (set == null) {
            return false;
        }
        PbScene.start(new Gate(p, set, strip, done, false));
        return true;
    }

    /** Plays only the fall to the crater. */
    static boolean fallOnly(net.minecraft.server.level.ServerPlayer p) {
        // This refuses to start while a gate scene already plays for this player.
        if (CraterHammer.centre(p.server) == null || playing(p)) {
            return false;
        }
        PbScene.start(new Gate(p, null, null, null, true));
        return true;
    }

    static boolean playing(net.minecraft.server.level.ServerPlayer p) {
        return PbScene.in(p, Gate.class);
    }

    /** Is she inside the fall itself? */
    static boolean falling(net.minecraft.server.level.ServerPlayer p) {
        // This is true from the fall through the landing, since LANDED is above FALL.
        return PbScene.of(p) instanceof Gate g && g.phase >= Gate.FALL;
    }

    /**
     * Where the fall ends: on the ground beside the crater. Null while the
     * crater does not exist.
     */
    static Vec3 landing(MinecraftServer server) {
        BlockPos c = CraterHammer.centre(server);
        if (c == null) {
            return null;
        }
        ServerLevel ow = server.overworld();
        int x = c.getX() + 9;
        // The landing is a fixed offset from the crater centre: a centre at (100, 64, 200) gives x
        // = 109 and z = 272.
        int z = c.getZ() + 34 + 38;
        // Loading the chunk first makes the heightmap read below see the generated terrain rather
        // than an empty, unloaded column.
        ow.getChunk(x >> 4, z >> 4);
        // The height ignores leaves, so she lands on the ground or a trunk top, not on a canopy.
        int y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    /** The scene: the arrival, the rings, the shatter, the cast-out, the throw, the fall. */
    static final class Gate extends PbScene {

        static final int CHAMBER = 0;
        static final int CAST = 1;
        static final int FALL = 2;
        static final int LANDED = 3;

        /** The copy the scene plays in; null when the fall runs on its own. */
        final MockAsgard.Copy m;

        final ServerLevel asgard;

        /** Hooks, each run once: strip the actor, then finish. */
        Runnable strip;
        Runnable done;

        int phase = CHAMBER;

        AsgardianEntity odin;
        TricksterEntity brother;
        Display.ItemDisplay hammer;

        final List<Display.ItemDisplay> shards = new ArrayList<>();
        final List<Vec3> shardDir = new ArrayList<>();

        // ---- tick marks of each beat -----------------------------------------

        int shatterAt = -1;
        int enchantAt = -1;
        int hurlAt = -1;
        int fallAt = -1;
        int landAt = -1;
        int ringAt = -1;

        Vec3 land;

        /** Length of the client's fall screen, in ticks. */
        static final int FALL_SCREEN = 96;

        Gate(net.minecraft.server.level.ServerPlayer p, MockAsgard.Copy m,
                Runnable strip, Runnable done, boolean fallOnly) {
            super(p);
            this.m = m;
            // Without a copy, the scene runs in the player's current level.
            this.asgard = m != null ? m.level : p.serverLevel();
            this.strip = strip;
            this.done = done;
            // Flags the player for the respawn and login recovery (onRespawn, onLogin).
            p.getPersistentData().putBoolean(BifrostGate.TAG, true);
            if (fallOnly) {
                // The fall starts at once.
                then(() -> {
                    phase = CAST;
                    fall(p);
                }, 0);
            } else {
                plan(p);
            }
        }

        @Override
        int length() {
            // 3600 ticks is three minutes at 20 ticks per second.
            return 3600; // 3 minutes
        }

        Entity odin() {
            return odin;
        }

        Entity brother() {
            return brother;
        }

        /** World position of the player's spot in the copy. */
        Vec3 spot() {
            return m.at(SPOT);
        }

        Vec3 odinSpot() {
            return m.at(ODIN);
        }

        Vec3 gateSpot() {
            return m.at(GATE);
        }

        /** A camera key with every point translated into the copy. */
        SceneCam.Key k(Vec3 cam, Vec3 at, int ticks) {
            return key(m.at(cam), m.at(at), ticks);
        }

        private void plan(net.minecraft.server.level.ServerPlayer p) {
            Vec3 at = SPOT;
            Vec3 o = ODIN;

            // ---- The arrival ------------------------------------------------
            then(() -> arrive(p), 40);

            // ---- First ring -------------------------------------------------
            then(() -> {
                ring(0);
                cam(p,
                        k(new Vec3(2.2, at.y + 1.5, at.z - 2.2), o.add(0, 2.4, 0), 0),
                        k(new Vec3(1.6, at.y + 1.3, at.z - 1.6), o.add(0, 2.6, 0), 160));
            }, 6);
            line(this::odin, L + "1", 4);
            wait(30);

            // ---- Odin sees her ----------------------------------------------
            then(() -> cam(p,
                    k(new Vec3(-1.8, o.y + 1.8, o.z - 1.2), at.add(0, 1.4, 0), 0),
                    k(new Vec3(-1.2, o.y + 1.6, o.z - 2.4), at.add(0, 1.4, 0), 160)), 0);
            line(this::odin, L + "3s", 4);
            line(this::brother, L + "4", 0);

            // ---- Second ring, the camera rises -------------------------------
            then(() -> {
                ring(1);
                cam(p,
                        k(new Vec3(6.5, at.y + 9.0, at.z + 1.0), at.add(0, 1.0, 4), 0),
                        k(new Vec3(-6.0, at.y + 8.0, at.z + 2.0), at.add(0, 1.0, 4), 240));
            }, 4);
            line(this::odin, L + "5", 4);
            wait(40);

            line(this::odin, L + "6s", 4);

            // ---- Third ring, with a flash -----------------------------------
            then(() -> {
                ring(2);
                ScreenFx.flash(p, 0xFFFFFF, 8);
                cam(p,
                        k(new Vec3(0.9, at.y + 0.8, at.z - 1.0), o.add(0, 2.8, 0), 0),
                        k(new Vec3(0.7, at.y + 0.7, at.z - 0.2), o.add(0, 2.8, 0), 200));
            }, 4);
            line(this::odin, L + "7", 4);
            line(this::odin, L + "8", 6);

            then(() -> cam(p,
                    k(new Vec3(3.4, at.y + 1.6, at.z + 2.6), at.add(0, 1.1, 0), 0),
                    k(new Vec3(2.3, at.y + 1.4, at.z + 1.7), at.add(0, 1.1, 0), 120)), 0);
            line(this::odin, L + "9", 0);

            // ---- The shatter: her armor bursts off --------------------------
            then(() -> shatter(p), 70);
            line(this::odin, L + "10", 6);

            // ---- A strike on her spot ---------------------------------------
            then(() -> {
                Vec3 g = gateSpot();
                cam(p,
                        k(new Vec3(-3.0, o.y + 2.2, o.z + 1.0), at.add(0, 1.0, 0), 0),
                        k(new Vec3(-2.0, o.y + 2.0, o.z - 0.5), at.add(0, 1.0, 0), 120));
                PbFx.strike(asgard, m.at(at), 0);
                sound(asgard, g, SoundEvents.BEACON_POWER_SELECT, 2.0F, 0.5F);
            }, 6);
            line(this::odin, L + "11", 2);

            // ---- The cast-out -----------------------------------------------
            then(() -> castOut(p), 30);
            then(() -> {
                Vec3 h = HAMMER;
                cam(p,
                        k(o.add(4.5, 2.4, -5.0), h, 0),
                        k(o.add(2.6, 2.2, -3.6), h, 220));
            }, 20);
            line(this::odin, L + "12", 2);

            // ---- The enchant: runes circle the hammer -----------------------
            then(() -> {
                enchantAt = t;
                sound(asgard, hammerSpot(), SoundEvents.BEACON_AMBIENT, 1.5F, 0.6F);
                sound(asgard, hammerSpot(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.7F);
            }, 0);
            line(this::odin, L + "13", 4);

            line(this::odin, L + "14", 4);

            // ---- The hurl into the gate -------------------------------------
            then(() -> {
                hurlAt = t;
                Vec3 h = HAMMER;
                Vec3 g = GATE.add(0, 1.5, 0);
                cam(p,
                        k(o.add(2.6, 2.2, -3.6), h, 0),
                        k(o.add(0, 7.0, -7.5), g, 40),
                        k(o.add(0, 7.0, -7.5), g, 40));
            }, 70);

            // ---- Fade out ---------------------------------------------------
            then(() -> Fade.fade(List.of(p), 24, 30, 50, 0xFFFFFF, null), 28);

            // ---- The end of the scene ---------------------------------------
            then(() -> wake(p), 0);
        }

        /** Ends the scene: progress marked, hooks run, the copy released. */
        private void wake(net.minecraft.server.level.ServerPlayer p) {
            landAt = t;
            // The chamber version ends here without a fall: progress is marked, the hooks run and
            // the copy is freed before stop().
            phase = LANDED;
            ChapterProgress.mark2(p, 4195080L);
            runDone();
            p.getPersistentData().remove(BifrostGate.TAG);
            p.removeEffect(MobEffects.INVISIBILITY);
            MockAsgard.release(m);
            stop(p, true);
        }

        /** Where the hammer hangs before Odin. */
        Vec3 hammerSpot() {
            return odinSpot().add(0, 1.9, -1.8);
        }

        // ===== the arrival =================================================

        private void arrive(net.minecraft.server.level.ServerPlayer p) {
            Vec3 at = spot();
            // The copy is dressed before the player arrives, and its props are owned by this
            // scene.
            MockAsgard.dress(m, MockAsgard.Area.KEEP, this::own);
            // The spot's chunk is loaded before she is moved onto it.
            asgard.getChunk(BlockPos.containing(at));
            Fade.fade(List.of(p), 0, 10, 30, 0xFFFFFF, null);
            BifrostGate.move(p, asgard, at.x, at.y, at.z, 0, 0);
            Fade.holdThrough(List.of(p), 40);
            PbFx.landing(asgard, at, 0);
            // The brother and Odin, both scripted.
            TricksterEntity k = TricksterEntity.create(asgard, at.add(-2.5, 0, -0.5), 0, null, -1);
            k.scripted = true;
            brother = add(asgard, k);
            AsgardianEntity o = AsgardianEntity.create(asgard, AsgardianEntity.Kind.ODIN, odinSpot(), 180F, 0);
            o.markSummoned(false);
            o.setInvulnerable(true);
            odin = add(asgard, o);
            sound(asgard, at, PointbreakSounds.JUDGEMENT.get(), 1.4F, 1.0F);
        }

        /** A ring: thunder and an anvil at Odin, a shake, a flash. */
        private void ring(int k) {
            ringAt = t;
            net.minecraft.server.level.ServerPlayer p = player();
            Vec3 o = odinSpot();
            // Rings get louder and deeper: k = 0 gives volume 1.2 and pitch 0.6; k = 2 gives 1.8
            // and 0.5.
            sound(asgard, o, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2F + 0.3F * k, 0.6F - 0.05F * k);
            sound(asgard, o, SoundEvents.ANVIL_LAND, 0.8F, 0.4F);
            if (k > 0) {
                // Later rings add the judgement sound.
                sound(asgard, o, PointbreakSounds.JUDGEMENT.get(), 1.0F, 1.0F - 0.06F * k);
            }
            if (p != null) {
                // The shake grows too, from 14 ticks at strength 0.35 for k = 0 to 26 ticks at
                // 0.85 for k = 2.
                ScreenFx.shake(p, 14 + 6 * k, 0.35F + 0.25F * k);
            }
            asgard.sendParticles(ParticleTypes.FLASH, o.x, o.y + 0.2, o.z, 1, 0, 0, 0, 0);
        }

        // ===== the chapters' beats ==========================================

        /** The shatter. The whole wardrobe rises, arcs, and blazes out small. */
        private void shatter(net.minecraft.server.level.ServerPlayer p) {
            shatterAt = t;
            Vec3 at = p.position();
            sound(asgard, at, PointbreakSounds.SHATTER.get(), 1.6F, 1.0F);
            sound(asgard, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.6F, 0.8F);
            ScreenFx.flash(p, 0xFFF2C8, 12);
            ScreenFx.shake(p, 18, 0.6F);

            // Offsets are where each piece sits on a body; the last is the cape.
            double[][] where = {
                    {0, 1.55, 0}, {0, 1.15, 0}, {0, 0.7, 0}, {0, 0.2, 0}, {0, 1.2, -0.3}
            };
            EquipmentSlot[] slots = {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
            };
            java.util.List<net.minecraft.world.item.ItemStack> pieces = new java.util.ArrayList<>();
            java.util.List<double[]> spots = new java.util.ArrayList<>();
            // The where rows match the slots order by index; row 4 is used only for the cape.
            for (int i = 0; i < slots.length; i++) {
                net.minecraft.world.item.ItemStack s = p.getItemBySlot(slots[i]);
                if (!s.isEmpty()) {
                    pieces.add(s.copy());
                    spots.add(where[i]);
                }
            }
            net.minecraft.world.item.ItemStack cape = com.melmelix.accessory.CapeSlot.get(p);
            if (cape != null && !cape.isEmpty()) {
                pieces.add(cape.copy());
                spots.add(where[4]);
            }
            // With nothing worn, a chestplate and cape are used so the shatter still shows pieces.
            if (pieces.isEmpty()) {
                // Nothing worn: a stand-in chestplate and cape burst instead.
                pieces.add(new net.minecraft.world.item.ItemStack(ThunderArmor.CHESTPLATE.get()));
                spots.add(where[1]);
                pieces.add(new net.minecraft.world.item.ItemStack(ThunderArmor.CAPE.get()));
                spots.add(where[4]);
            }
            for (int i = 0; i < pieces.size(); i++) {
                double[] w = spots.get(i);
                Display.ItemDisplay d = own(Props.item(asgard, at.add(w[0], w[1], w[2]), pieces.get(i),
                        0.7F, i * 70F, true, null));
                shards.add(d);
                // Outward from the body with a little upward kick: the burst.
                double a = i * 2.2 + 0.4;
                shardDir.add(new Vec3(Math.cos(a), 0.35 + 0.15 * (i % 2), Math.sin(a)));
            }
            runStrip();

            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200, 0, false, false));
            // A fresh, unenchanted hammer before Odin.
            ItemStack h = new ItemStack(ModItems.MJOLNIR.get());
            h.set(ModComponents.MJOLNIR_ENCHANTED.get(), false);
            hammer = own(Props.item(asgard, hammerSpot(), h, 1.0F, 0, true, null));
        }

        /** The cast-out: rainbow fire, the player gone. */
        private void castOut(net.minecraft.server.level.ServerPlayer p) {
            phase = CAST;
            Vec3 at = p.position();
            PbFx.strike(asgard, at, 0);
            sound(asgard, at, SoundEvents.BEACON_DEACTIVATE, 2.0F, 0.5F);
            sound(asgard, at, PointbreakSounds.FALL.get(), 0.7F, 1.3F);
            ScreenFx.flash(p, 0xFFFFFF, 18);
            // Hidden until the fall.
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 900, 0, false, false));
            PbFx.line(asgard, at.add(0, 1, 0), gateSpot().add(0, 1.5, 0), PbFx.dust(PbFx.RAINBOW[4], 1.6F), 30);
        }

        // ===== the exile ====================================================

        private void fall(net.minecraft.server.level.ServerPlayer p) {
            phase = FALL;
            fallAt = t;
            SceneCam.stop(p);
            land = BifrostGate.landing(p.server);
            // With no crater, the fall ends at once, before any fall screen is sent.
            if (land == null) {
                stop(p, true);
                return;
            }
            // The client shows the fall screen.
            PointbreakNetwork.send(p, new PointbreakNetwork.FallShow(FALL_SCREEN));
            p.playNotifySound(PointbreakSounds.FALL.get(), SoundSource.MASTER, 1.0F, 0.9F);
        }

        // ===== the tick =====================================================

        @Override
        boolean update(int elapsed, net.minecraft.server.level.ServerPlayer p) {
            // She is held only while the scene has a copy and she is inside it, in the copy's
            // level. The fall-only scene has no copy and skips this.
            if (m != null && p.level() == asgard && MockAsgard.here(p)) {
                // Held by the scene, and kept on her spot until the cast-out.
                Cutscenes.hold(p, 4);
                Vec3 at = spot();
                // A squared distance above 1.0 means more than one block from her spot. She is
                // snapped back only in the CHAMBER phase; after the cast-out she is left free.
                if (phase == CHAMBER && p.position().distanceToSqr(at) > 1.0) {
                    p.teleportTo(at.x, at.y, at.z);
                }
            }

            shards(elapsed);
            runes(elapsed);
            // After a ring, a widening ring of particles below Odin.
            if (ringAt >= 0 && elapsed - ringAt <= 12) {
                int k = elapsed - ringAt;
                PbFx.ring(asgard, odinSpot().add(0, -3, 0), 1.0 + k * 0.9, PbFx.dust(PbFx.GOLD, 1.4F), 28, 0.02);
                if (k % 3 == 0) {
                    PbFx.ring(asgard, odinSpot().add(0, -3, 0), 1.0 + k * 0.9, ParticleTypes.ELECTRIC_SPARK, 12, 0.1);
                }
            }

            if (phase >= FALL) {
                return falling(elapsed, p);
            }
            return false;
        }

        /** The armor burns small: each shard hangs, gutters, bursts. */
        private void shards(int elapsed) {
            if (shatterAt < 0 || shards.isEmpty()) {
                return;
            }
            // k counts ticks since the shatter. The beats are a spin at 2, movement from 3 to 33,
            // shrinking from 24 and removal at 34.
            int k = elapsed - shatterAt;
            for (int i = 0; i < shards.size(); i++) {
                Display.ItemDisplay d = shards.get(i);
                if (d.isRemoved()) {
                    continue;
                }
                Vec3 dir = shardDir.get(i);
                if (k == 2) {
                    // A last spin as they let go.
                    Props.look(d, 0, 0, 0, 0.9F, 0.9F, 0.9F, 200F + i * 40, 40F, 30);
                }
                if (k > 2 && k < 34) {
                    // Thrown outward from the body, faster as they go.
                    double sp = 0.03 + 0.012 * k;
                    Vec3 at = d.position().add(dir.scale(sp));
                    d.moveTo(at.x, at.y + 0.01, at.z, d.getYRot() + 9, 0);
                    if (k % 2 == 0) {
                        asgard.sendParticles(PbFx.dust(i % 2 == 0 ? PbFx.GOLD : PbFx.PALE, 1.1F),
                                at.x, at.y, at.z, 3, 0.15, 0.15, 0.15, 0);
                        asgard.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0.02);
                    }
                }
                // The shrink to scale zero runs over 10 ticks, so it finishes at k = 34, the tick
                // the shard is removed.
                if (k == 24) {
                    // Gone flat: the items collapse to nothing.
                    Props.look(d, 0, 0, 0, 0, 0, 0, 400F + i * 40, 80F, 10);
                }
                if (k == 34) {
                    Vec3 at = d.position();
                    asgard.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                    asgard.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 24, 0.1, 0.1, 0.1, 0.15);
                    asgard.sendParticles(PbFx.dust(PbFx.GOLD, 1.5F), at.x, at.y, at.z, 16, 0.3, 0.3, 0.3, 0.0);
                    sound(asgard, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0F, 0.8F + i * 0.1F);
                    d.discard();
                }
            }
        }

        /** Runes circle the hammer; then it is hurled into the gate. */
        private void runes(int elapsed) {
            if (hammer == null || hammer.isRemoved()) {
                return;
            }
            Vec3 at = hammer.position();
            // The rune circle: a slow ring of end-rods around the hammer, and
            // enchant sparks above it.
            if (enchantAt >= 0 && hurlAt < 0 && elapsed % 2 == 0) {
                int e = elapsed - enchantAt;
                for (int i = 0; i < 6; i++) {
                    // Six points are spaced pi/3 apart and turn 0.09 radians per tick. The radius
                    // breathes between 0.37 and 0.47.
                    double a = e * 0.09 + i * Math.PI / 3;
                    double rr = 0.42 + 0.05 * Math.sin(e * 0.2 + i);
                    asgard.sendParticles(ParticleTypes.END_ROD, at.x + Math.cos(a) * rr,
                            at.y + 0.05 * Math.sin(e * 0.15 + i * 1.7), at.z + Math.sin(a) * rr, 1, 0, 0, 0, 0);
                }
                asgard.sendParticles(ParticleTypes.ENCHANT, at.x, at.y + 0.6, at.z, 3, 0.6, 0.4, 0.6, 0.6);
                if (e > 0 && e % 30 == 0) {
                    // A chime sounds every 30 ticks. Its pitch rises from 0.6 by e/150 and is
                    // capped at 1.4, which it reaches at e = 120.
                    sound(asgard, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.6F + Math.min(0.8F, e / 150.0F));
                }
            }

            if (hurlAt >= 0) {
                int s = elapsed - hurlAt;
                if (s == 0) {
                    asgard.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                    sound(asgard, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0F, 1.4F);
                    // Enchanted now; the copy is set back through the slot.
                    net.minecraft.world.item.ItemStack h = hammer.getSlot(0).get().copy();
                    if (!h.isEmpty()) {
                        h.set(ModComponents.MJOLNIR_ENCHANTED.get(), true);
                        hammer.getSlot(0).set(h);
                    }
                }
                // The throw toward the gate, with a spark trail, and a strike
                // where it arrives.
                Vec3 g = gateSpot().add(0, 1.5, 0);
                if (s > 10 && s < 40) {
                    // Each tick closes 18% of the remaining distance, so the hammer slows as it
                    // nears the gate. After 29 steps about 0.3% of the gap is left.
                    Vec3 next = at.lerp(g, 0.18);
                    hammer.moveTo(next.x, next.y, next.z, hammer.getYRot() + 25, 0);
                    asgard.sendParticles(ParticleTypes.ELECTRIC_SPARK, next.x, next.y, next.z, 4,
                            0.1, 0.1, 0.1, 0.05);
                }
                // The strike and removal come at s = 40, after the last movement tick at 39.
                if (s == 40) {
                    PbFx.strike(asgard, g, 180);
                    hammer.discard();
                }
            }
        }

        private boolean falling(int elapsed, net.minecraft.server.level.ServerPlayer p) {
            int k = elapsed - fallAt;
            ServerLevel ow = p.server.overworld();
            // She is dropped into the overworld sky above the landing spot.
            if (k == 78) {
                // The drop height is 235 blocks above the landing, kept 8 blocks under the build
                // limit. For example, with land.y 70 and a limit of 320 the top is 305; with
                // land.y 90 it is capped at 312.
                double top = Math.min(land.y + 235, ow.getMaxBuildHeight() - 8);
                ow.getChunk(BlockPos.containing(land)); // the fall needs its ground
                p.removeEffect(MobEffects.INVISIBILITY);
                // She is placed 6 blocks west and 10 north of the landing, so the shove below
                // carries her in toward it.
                BifrostGate.move(p, ow, land.x - 6, top, land.z - 10, 200F, 70F);
                // A shove down and a little out.
                p.setDeltaMovement(new Vec3(0.05, -1.2, 0.08));
                // Setting hurtMarked makes the server send the new velocity to the client; without
                // it the client keeps its own motion.
                p.hurtMarked = true;
                phase = FALL;
            }
            // A camera that follows her down.
            if (k == 98 && p.level() == ow) {
                int me = p.getId();
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        new SceneCam.Key(new Vec3(4.0, -6.0, 4.0), 0, 0, 0),
                        new SceneCam.Key(new Vec3(3.0, -7.0, -3.0), 0, 0, 40),
                        new SceneCam.Key(new Vec3(1.5, 7.0, 1.0), 0, 0, 30),
                        new SceneCam.Key(new Vec3(1.0, 9.0, 0.6), 0, 0, 140)), me, true, false));
            }
            // k > 78 holds only after the drop above, so the trail, speed-up and impact check
            // never run while she is still out of the overworld.
            if (p.level() == ow && k > 78 && landAt < 0) {
                Vec3 at = p.position();
                // A trail of cloud and rainbow dust.
                ow.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 2, at.z, 3, 0.6, 1.2, 0.6, 0.05);
                ow.sendParticles(PbFx.dust(PbFx.RAINBOW[k / 3 % PbFx.RAINBOW.length], 1.3F),
                        at.x, at.y + 3, at.z, 2, 0.25, 1.0, 0.25, 0);
                // Speed up to a capped fall rate.
                if (p.getDeltaMovement().y > -3.2) {
                    p.setDeltaMovement(p.getDeltaMovement().add(0, -0.08, 0));
                    p.hurtMarked = true;
                }
                if (k % 30 == 0) {
                    p.playNotifySound(SoundEvents.ELYTRA_FLYING, SoundSource.MASTER, 0.8F, 0.6F);
                }
                // The time limit forces an impact 496 ticks after the fall began, even if she
                // never touches the ground.
                if (p.onGround() || k > 96 + 400) {
                    impact(p, ow);
                }
                return false;
            }

            // landAt is set by impact() or wake(). From then on, this branch counts ticks since
            // landing and ends the scene after 130.
            if (landAt >= 0) {
                int s = elapsed - landAt;
                if (s < 60) {
                    Cutscenes.hold(p, 4); // held still after the impact
                }
                // A camera from her eyes up to the hammer's resting spot.
                if (s == 50) {
                    BlockPos rest = CraterHammer.rest(p.server);
                    if (rest != null) {
                        Vec3 r = Vec3.atBottomCenterOf(rest);
                        Vec3 look = p.getEyePosition();
                        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                                key(look.add(0, 0.2, 0), r.add(0, 30, 0), 0),
                                key(look.add(0, 0.6, 0), r.add(0, 6, 0), 70),
                                key(look.add(0, 0.6, 0), r.add(0, 4, 0), 30)), -1, true, false));
                    }
                }
                // Sparks fall from the sky to the resting spot, then a bolt.
                if (s > 55 && s < 85) {
                    BlockPos rest = CraterHammer.rest(p.server);
                    if (rest != null) {
                        Vec3 r = Vec3.atBottomCenterOf(rest);
                        // f0 runs from 0 at s = 56 to 1 at s = 84, so the sparks travel the whole
                        // path from the sky to the resting spot. The electric sparks lead by 0.08,
                        // capped at 1.
                        double f0 = (s - 56) / 28.0;
                        double f1 = Math.min(1, f0 + 0.08);
                        Vec3 sky = r.add(-60, 160, 40);
                        PbFx.far(p, ParticleTypes.END_ROD, sky.lerp(r, f0), 6, 0.3, 0.01);
                        PbFx.far(p, ParticleTypes.ELECTRIC_SPARK, sky.lerp(r, f1), 6, 0.4, 0.02);
                        // 84 is the last tick of the 56 to 84 range, so the bolt lands as the
                        // sparks arrive.
                        if (s == 84) {
                            PbFx.bolt(ow, r);
                            PbFx.far(p, ParticleTypes.FLASH, r.add(0, 1, 0), 1, 0, 0);
                            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.MASTER, 0.9F, 0.7F);
                        }
                    }
                }
                // The scene ends a while after landing.
                return s > 130;
            }
            return false;
        }

        /** She lands: burst, shake, fade, title card. */
        private void impact(net.minecraft.server.level.ServerPlayer p, ServerLevel ow) {
            landAt = t;
            phase = LANDED;
            SceneCam.stop(p);
            Vec3 at = p.position();
            p.setDeltaMovement(Vec3.ZERO);
            // Clearing the fall distance keeps the long drop from dealing fall damage on landing.
            p.fallDistance = 0;
            ow.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
            ow.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.3, at.z, 30, 2.5, 0.4, 2.5, 0.03);
            ow.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState()),
                    at.x, at.y + 0.3, at.z, 120, 2.0, 0.6, 2.0, 0.3);
            PbFx.ring(ow, at, 2.0, ParticleTypes.CLOUD, 30, 0.08);
            sound(ow, at, PointbreakSounds.IMPACT.get(), 2.5F, 1.0F);
            ScreenFx.shake(p, 30, 1.2F);
            Fade.fade(List.of(p), 0, 20, 50, 0xFFFFFF, null);
            TitleCard.show(p, Component.translatable("message.melmelix.pointbreak.fell.title"),
                    Component.translatable("message.melmelix.pointbreak.fell.sub"), 120);
            ChapterProgress.mark2(p, 4195080L);
            runDone();
            p.getPersistentData().remove(BifrostGate.TAG);
        }

        private void runStrip() {
            // The hook is cleared before it runs, so it runs at most once, even though both
            // runDone() and the shatter call this method.
            Runnable r = strip;
            strip = null;
            if (r != null) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    // A failing hook must not stop the scene, but it is logged.
                    LogUtils.getLogger().error("Infinity Bound: the raid's strip failed", e);
                }
            }
        }

        private void runDone() {
            // The strip always runs before the end hook.
            runStrip();
            Runnable r = done;
            done = null;
            if (r != null) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    LogUtils.getLogger().error("Infinity Bound: the raid's end failed", e);
                }
            }
        }

        @Override
        void finish(net.minecraft.server.level.ServerPlayer p) {
            p.getPersistentData().remove(BifrostGate.TAG);
            // Any end before landing goes through cut(), which still marks progress, runs the
            // hooks and releases the copy.
            if (landAt < 0) {
                // Ended before landing: finish as a cut.
                cut(p);
                return;
            }
            SceneCam.stop(p);
            // Invisibility from the cast-out lasts up to 900 ticks, so it is cleared explicitly
            // here.
            p.removeEffect(MobEffects.INVISIBILITY); // the cast-out's invisibility ends here
            PointbreakStory.backAtHammer(p);
        }

        @Override
        void cut(net.minecraft.server.level.ServerPlayer p) {
            // The player may be offline; look them up to still mark progress.
            net.minecraft.server.level.ServerPlayer q = p != null ? p : server.getPlayerList().getPlayer(who);
            if (q != null) {
                ChapterProgress.mark2(q, 4195080L);
            }
            runDone();
            MockAsgard.release(m);
            if (q == null) {
                return;
            }
            // The player is only put down when a live player was handed in and they are alive. A
            // dead player is handled through the respawn flag instead.
            if (p != null && q.isAlive()) {
                putDown(q);
            }
        }
    }

    /** Puts a carried player down at the landing spot beside the crater. */
    static void putDown(net.minecraft.server.level.ServerPlayer p) {
        // The flag is cleared first, so a later respawn or login does not put her down again.
        p.getPersistentData().remove(TAG);
        p.removeEffect(MobEffects.INVISIBILITY);
        SceneCam.stop(p);
        Vec3 land = landing(p.server);
        if (land != null) {
            move(p, p.server.overworld(), land.x, land.y, land.z, 180, 0);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
        }
        PointbreakStory.backAtHammer(p);
    }

    /** No damage while the scene plays. */
    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Cancelling here blocks all incoming damage for the whole scene, including the landing.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p && playing(p)) {
            event.setCanceled(true);
        }
    }

    /** Respawning with the flag set puts her down at the landing spot. */
    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                && p.getPersistentData().getBoolean(TAG)) {
            putDown(p);
        }
    }

    /** Logging in with the flag set marks progress and puts her down. */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                && p.getPersistentData().getBoolean(TAG)) {
            ChapterProgress.mark2(p, 4195080L);
            putDown(p);
        }
    }

    // Players being relocated right now by move().
    private static final java.util.Set<java.util.UUID> MOVING = ConcurrentHashMap.newKeySet();

    /** Is this entity being relocated by {@link #move} right now? */
    public static boolean carrying(Entity e) {
        return e != null && MOVING.contains(e.getUUID());
    }

    /** Teleports a player, marked as carried while the teleport runs. */
    static void move(net.minecraft.server.level.ServerPlayer p, ServerLevel level,
            double x, double y, double z, float yaw, float pitch) {
        // The mark is set around the teleport, so carrying() can tell this relocation apart from
        // other teleports while it runs.
        MOVING.add(p.getUUID());
        try {
            Seamless.around(p, 2, () -> RealmGuard.authorized(
                    () -> p.teleportTo(level, x, y, z, yaw, pitch)));
        } finally {
            MOVING.remove(p.getUUID());
        }
    }

    /** Is she in the overworld? */
    static boolean overworld(net.minecraft.server.level.ServerPlayer p) {
        return p.level().dimension() == Level.OVERWORLD;
    }

}
