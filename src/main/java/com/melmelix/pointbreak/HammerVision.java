/*
 * Runs a per-player hammer vision. start() claims a mock Asgard copy if it can and sets a
 * countdown in LEFT, with its total in LENGTH, and the server tick lowers that countdown once per
 * tick while playing timed sounds. When the countdown ends, a claimed copy that is still live gets
 * a VisionScene, which stages keep, hall and vault in the copy and then returns the player home;
 * otherwise a white fade runs and into() follows. While the countdown or the scene runs,
 * watching() is true and incoming damage to the player is cancelled. A persistent TAG on the
 * player lets a later login clear the hide and place them beside the hammer's rest spot.
 */
package com.melmelix.pointbreak;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.asgard.gen.Terrain;
import com.melmelix.world.asgard.gen.VaultPieces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The hammer vision: a timed client overlay, followed either by a scripted scene in a
 * private mock Asgard copy (keep, hall, vault) or by a plain fade, and then the move on
 * to Jotunheim. The watching player takes no damage while it runs.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HammerVision {

    private HammerVision() {}

    /** Overlay length when no mock Asgard copy could be claimed. */
    public static final int TICKS = 17 * 20;

    /** Overlay length when a mock Asgard copy was claimed; the scene follows it. */
    public static final int INTRO = 130;

    /**
     * The three phase lengths, in ticks, that end() passes to Fade.fade for the plain ending: out,
     * held, then back in.
     */
    private static final int OUT = 12;
    private static final int HOLD = 24;
    private static final int IN = 30;

    /**
     * Prefix for translation keys; the scene appends ids such as "1", "4s" or "title".
     */
    static final String L = "dialogue.melmelix.pointbreak.vision.";

    /**
     * Persistent-data flag set each time hide() moves the watcher into the copy; home() and
     * onLogin remove it.
     */
    static final String TAG = "melmelix_pb_vision";

    /**
     * Ticks left of each player's overlay, keyed by UUID; an entry here alone makes watching()
     * true.
     */
    private static final Map<UUID, Integer> LEFT = new HashMap<>();
    /**
     * Total overlay length per player, INTRO or TICKS, so the tick handler can turn the ticks left
     * into an elapsed tick and tell which variant is running.
     */
    private static final Map<UUID, Integer> LENGTH = new HashMap<>();

    /**
     * True from start() until the overlay ends, and afterwards for as long as a VisionScene for
     * this player runs; a null player gives false.
     */
    public static boolean watching(ServerPlayer p) {
        return p != null
                && (LEFT.containsKey(p.getUUID()) || PbScene.in(p, VisionScene.class));
    }

    // ---- Lifecycle -------------------------------------------------------

    static void start(ServerPlayer p) {
        // Stops a second start from resetting the timers or claiming another copy while a vision
        // is already running.
        if (watching(p)) return;
        // With a claimed copy the short overlay leads into the full scene.
        boolean copy = MockAsgard.claim(p, MockAsgard.Area.KEEP, MockAsgard.Area.HALL,
                MockAsgard.Area.VAULT) != null;
        // For example, a claimed copy gives 130 ticks and no copy gives 340.
        int len = copy ? INTRO : TICKS;
        LEFT.put(p.getUUID(), len);
        LENGTH.put(p.getUUID(), len);
        // The hold lasts four ticks longer than the countdown.
        Cutscenes.hold(p, len + 4);
        CraterGuard.clear(p.server, p.getUUID());
        ScreenFx.flash(p, 0xFFFFFF, 10);
        ScreenFx.shake(p, 20, 0.5f);
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.8f, 0.7f);
        // Tells the client to show the overlay for len ticks; sendVision with 0 clears it again in
        // end(), observatory() or home().
        PointbreakNetwork.sendVision(p, len);
    }

    /** Cuts the remaining overlay down to one tick. */
    static void skip(ServerPlayer p) {
        // Setting 1 instead of removing the entry lets the next server tick run end() as usual;
        // timed sounds not yet reached are skipped. Nothing changes when no overlay is running or
        // it is already on its last tick.
        Integer l = LEFT.get(p.getUUID());
        if (l != null && l > 1) LEFT.put(p.getUUID(), 1);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LEFT.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID id : List.copyOf(LEFT.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // A player who left or died is dropped without end(), so no fade or scene follows.
            if (p == null || !p.isAlive()) { LEFT.remove(id); continue; }
            int len = LENGTH.getOrDefault(id, TICKS);
            int left = LEFT.get(id) - 1;
            // t runs from 1 on the first tick up to len on the last; for example, with len 130 and
            // 129 left after the decrement, t is 1.
            int t = len - left;
            sounds(p, t, len);
            if (left > 0) { LEFT.put(id, left); continue; }
            // Removed before end(), so from here watching() is true only if end() starts a scene.
            LEFT.remove(id);
            end(p, len);
        }
    }

    // ---- Timed sound -----------------------------------------------------

    private static void sounds(ServerPlayer p, int t, int len) {
        // Each cue fires once, on the exact tick t: t 2 plays for both lengths, t 60 only for the
        // INTRO overlay, and t 110 and t 205 only for the full TICKS overlay.
        if (t == 2) {
            p.playNotifySound(SoundEvents.BEACON_AMBIENT, SoundSource.MASTER, 0.9f, 0.5f);
        } else if (t == 60 && len == INTRO) {
            p.playNotifySound(PointbreakSounds.FALL.get(), SoundSource.MASTER, 0.5f, 1.4f);
        } else if (t == 110 && len == TICKS) {
            p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.MASTER, 0.7f, 0.6f);
        } else if (t == 205 && len == TICKS) {
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.MASTER, 0.5f, 0.5f);
        }
    }

    private static void end(ServerPlayer p, int len) {
        MockAsgard.Copy set = MockAsgard.of(p);
        // The scene runs only after the short INTRO overlay and only if the claimed copy is still
        // live; in every other case the plain fade below is used.
        if (len == INTRO && set != null && set.live()) {
            PbScene.start(new VisionScene(p, set));
            return;
        }
        PointbreakNetwork.sendVision(p, 0);
        // The callback checks the connection because the fade finishes later and the player may
        // have gone by then.
        Fade.fade(List.of(p), OUT, HOLD, IN, 0xFFFFFF, () -> {
            if (!p.hasDisconnected()) into(p);
        });
    }

    static void into(ServerPlayer p) {
        ChapterProgress.mark2(p, 32783L);
        PointbreakStory.intoJotunheim(p);
    }

    // ---- The vision choreography ------------------------------------------

    /** The full vision as a scripted scene in the mock Asgard copy: keep, hall, vault. */
    static final class VisionScene extends PbScene {

        final MockAsgard.Copy set;
        final ServerLevel asgard;
        /**
         * Where the watcher stood when the scene began. It is captured before hide() first moves
         * them, so home() can return them there.
         */
        final ResourceKey<Level> backDim;
        final Vec3 back;
        final float backYaw;
        /**
         * Null until hall() spawns them; dialogue lines read odin through a supplier at the time
         * they play.
         */
        AsgardianEntity odin;
        AsgardianEntity heir;
        boolean odinOwned;
        Entity giant;
        /**
         * Scene ticks at which walk, alarm and vault began; -1 means not reached yet, and update()
         * uses them to gate its per-tick effects.
         */
        int alarmAt = -1;
        int vaultAt = -1;
        int walkAt = -1;

        // Coordinates in the real Asgard, mapped into the copy with at().
        static final int Y = 115;
        static final Vec3 HALL_STAND = new Vec3(0.5, Y, 22.5);
        /**
         * The heir covers 28 blocks along z, from 11.5 down to -16.5.
         */
        static final double HEIR_START = 11.5;
        static final double HEIR_STOP = -16.5;
        static final Vec3 SEAT = new Vec3(0.5, Y + 4.6, -37.2);
        static final Vec3 CASKET = new Vec3(0.5, Y - 40.6, -226.5);
        static final Vec3 VAULT_STAND = new Vec3(0.5, Y - 43.0, -204.5);

        /**
         * Mapped once into the copy's coordinates in the constructor.
         */
        final Vec3 seat;
        final Vec3 casket;
        final Vec3 hallStand;
        final Vec3 vaultStand;

        VisionScene(ServerPlayer p, MockAsgard.Copy set) {
            super(p);
            this.set = set;
            this.asgard = set.level;
            this.seat = set.at(SEAT);
            this.casket = set.at(CASKET);
            this.hallStand = set.at(HALL_STAND);
            this.vaultStand = set.at(VAULT_STAND);
            this.backDim = p.level().dimension();
            this.back = p.position();
            this.backYaw = p.getYRot();
            plan(p);
        }

        /**
         * 1600 ticks, the same duration hide() gives the invisibility effect.
         */
        @Override
        int length() { return 1600; }

        Entity odin() { return odin; }

        /**
         * Queues the steps in order. Where a step sets its own camera move, the number passed with
         * it equals that move's length: 70 for the observatory pan, 110 for the hall crane and 140
         * for the heir's walk.
         */
        private void plan(ServerPlayer p) {
            // ---- The observatory ----
            then(() -> observatory(p), 70);
            // ---- The hall ----
            then(() -> hall(p), 110);
            then(() -> walk(p), 140);
            // Slow push toward the throne seat.
            then(() -> {
                Vec3 eye = seat.add(0, -0.2, 0);
                cam(p, key(set.at(2.2, Y + 2.6, -29.5), eye, 0),
                        key(set.at(1.6, Y + 2.4, -31.0), eye, 300));
            }, 4);
            // The speaker is passed as a method reference, so odin is read when the line plays,
            // after hall() has spawned it.
            line(this::odin, L + "1", 4);
            line(this::odin, L + "2", 4);
            // From beside the seat, looking down the hall at the heir's stop.
            then(() -> {
                Vec3 at = set.at(0.5, Y + 1.5, -16.5);
                cam(p, key(seat.add(0.6, 0.2, 1.2), at, 0),
                        key(seat.add(0.5, 0.1, 1.6), at, 160));
            }, 0);
            // Thunderclap, and sparks at the heir's raised hand.
            then(() -> {
                sound(asgard, seat, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.0f, 1.2f);
                // Sparks need an heir still in the world; if it is gone, only the thunder sounds.
                if (heir != null && !heir.isRemoved()) {
                    heir.swing(InteractionHand.MAIN_HAND, true);
                    Vec3 h = heir.position().add(0, 2.4, 0);
                    asgard.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z,
                            30, 0.3, 0.4, 0.3, 0.2);
                    asgard.sendParticles(ParticleTypes.FLASH, h.x, h.y, h.z, 1, 0, 0, 0, 0);
                }
            }, 40);
            // Back on the seat from the other side.
            then(() -> cam(p, key(set.at(-2.2, Y + 2.7, -29.5), seat, 0),
                    key(set.at(-1.6, Y + 2.5, -31.0), seat, 160)), 0);
            line(this::odin, L + "4s", 0);
            // ---- The alarm, and the vault ----
            then(() -> alarm(p), 30);
            line(this::odin, L + "5", 6);
            // A black fade between the alarm and the move down to the vault.
            then(() -> Fade.fade(List.of(p), 8, 14, 12, 0, null), 9);
            then(() -> vault(p), 30);
            // giant is assigned in vault(), which is queued before this line.
            line(() -> giant, L + "6g", 30);
            then(() -> {
                ScreenFx.flash(p, 0xFFFFFF, 30);
                Fade.fade(List.of(p), 10, 30, 30, 0xFFFFFF, null);
            }, 12);
        }

        /** Moves the watcher into the copy, invisible, and hides them on the client. */
        private void hide(ServerPlayer p, Vec3 at) {
            // Each area is entered through hide(), which also renews the invisibility and the
            // vision flag.
            MockAsgard.move(p, asgard, at, 180f, 0f);
            // Invisibility with no ambient particles or icon, lasting as long as the scene.
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 1600, 0, false, false));
            // Marks the player, so a login after an interrupted scene can undo the hide.
            p.getPersistentData().putBoolean(HammerVision.TAG, true);
            PointbreakNetwork.sendHide(p, true);
            Fade.holdThrough(List.of(p), 30);
        }

        // ---- The observatory -------------------------------------------------

        private void observatory(ServerPlayer p) {
            // Dress the keep and open on the gate from the air.
            MockAsgard.dress(set, MockAsgard.Area.KEEP, this::own);
            Vec3 at = set.at(0.5, Y - 10.0, Terrain.HZ - 4.5);
            hide(p, at);
            // The watcher is now inside the copy, so the overlay started in start() is cleared.
            PointbreakNetwork.sendVision(p, 0);
            Fade.fade(List.of(p), 0, 6, 20, 0xFFFFFF, null);
            Vec3 gate = set.at(0.5, Y - 8.0, Terrain.HZ + 15.5);
            cam(p, key(set.at(2.5, Y - 6.0, Terrain.HZ - 10.5), gate, 0),
                    key(set.at(1.0, Y - 4.5, Terrain.HZ - 6.5),
                            gate.add(0, 4, 0), 70));
            PbFx.landing(asgard, set.at(0.5, Y - 10.0, Terrain.HZ + 3.5), 0f);
            sound(asgard, gate, SoundEvents.BEACON_POWER_SELECT, 2.0f, 0.6f);
            TitleCard.show(p, Component.translatable(L + "title"),
                    Component.translatable(L + "sub"), 90);
        }

        // ---- The hall ---------------------------------------------------------

        private void hall(ServerPlayer p) {
            MockAsgard.dress(set, MockAsgard.Area.HALL, this::own);
            hide(p, hallStand);
            Fade.fade(List.of(p), 0, 4, 16, 0xFFFFFF, null);
            // odin is spawned only when none is set yet.
            if (odin == null) {
                AsgardianEntity o = AsgardianEntity.create(asgard, AsgardianEntity.Kind.ODIN,
                        set.at(0.5, Y + 3.3, -37.7), 0f, 0);
                o.setInvulnerable(true);
                odin = add(asgard, o);
                odinOwned = true;
            }
            AsgardianEntity h = AsgardianEntity.create(asgard, AsgardianEntity.Kind.HEIR,
                    set.at(0.5, Y, HEIR_START), 180f, 0);
            // No AI, so only update() moves the heir.
            h.setNoAi(true);
            h.setInvulnerable(true);
            heir = add(asgard, h);
            // Frozen onlookers lining both sides of the hall, facing the aisle.
            AsgardianEntity.Kind[] kinds = { AsgardianEntity.Kind.WARRIOR, AsgardianEntity.Kind.CIVILIAN,
                    AsgardianEntity.Kind.KNIGHT, AsgardianEntity.Kind.CIVILIAN,
                    AsgardianEntity.Kind.TRADESMAN };
            int n = 0;
            // Twelve rows at z -16, -11 … 39, with one onlooker per side, give 24 figures. n
            // cycles the kind through the five entries and sets the offset: left figures (side -1)
            // stand at x -2.5 and face yaw -90, and right figures stand at x 4.1 and face yaw 90.
            for (int z = -16; z <= 40; z += 5) {
                for (int side = -1; side <= 1; side += 2) {
                    double x = 0.5 + side * (3.0 + (n % 2) * 0.6);
                    AsgardianEntity a = AsgardianEntity.create(asgard,
                            kinds[n % kinds.length], set.at(x, Y, z + 0.5),
                            side > 0 ? 90f : -90f, 0);
                    a.setNoAi(true);
                    a.setInvulnerable(true);
                    add(asgard, a);
                    n++;
                }
            }
            Vec3 throne = seat.add(0, 2, 0);
            // Cranes down from high over the hall toward a point two blocks above the seat over
            // 110 ticks.
            cam(p, key(set.at(0.5, Y + 26, 70), throne, 0),
                    key(set.at(0.5, Y + 18, 38), throne, 110));
            sound(asgard, set.at(0.5, Y + 4, 0.5), PointbreakSounds.FANFARE.get(), 4.0f, 1.0f);
        }

        private void walk(ServerPlayer p) {
            // Records the walk's start so update() can place the heir each tick.
            walkAt = t;
            Vec3 throne = seat.add(0, -0.3, 0);
            cam(p, key(set.at(1.5, Y + 2.7, 16.3), throne, 0),
                    key(set.at(1.2, Y + 2.5, -11.9), throne, 140));
        }

        private void alarm(ServerPlayer p) {
            // Setting alarmAt stops the gold dust in update() and starts the sandstone dust and
            // bell.
            alarmAt = t;
            sound(asgard, seat, PointbreakSounds.HORN.get(), 5.0f, 1.0f);
            ScreenFx.shake(p, 50, 0.7f);
            ScreenFx.flash(p, 0xC02018, 12);
            cam(p, key(set.at(0.5, Y + 3.5, -23.0), seat, 0),
                    key(set.at(0.5, Y + 2.5, -27.0), seat, 60));
        }

        // ---- The vault --------------------------------------------------------

        private void vault(ServerPlayer p) {
            // Setting vaultAt stops the hall dust and bell and starts the vault effects, which are
            // timed by k in update().
            vaultAt = t;
            MockAsgard.dress(this.set, MockAsgard.Area.VAULT, this::own);
            hide(p, vaultStand);
            // Each GUARDS entry is an x, z pair; a packed-ice block prop is placed there at vault
            // floor height and owned by the scene.
            for (double[] g : VaultPieces.GUARDS) {
                own(Props.block(asgard, this.set.at(g[0], Y - 43.0, g[1]),
                        Blocks.PACKED_ICE.defaultBlockState(), 1.6f, 4.2f, 1.6f, false, null));
            }
            // Each row holds x, z and yaw for one frost giant; the third, facing yaw 180, becomes
            // giant.
            double[][] at = { { -2, -224, -150 }, { 2.4, -223.5, 150 }, { 0.5, -220.5, 180 } };
            for (int i = 0; i < at.length; i++) {
                Entity e = JotunRegistry.FROST_GIANT.get().create(asgard);
                // If the type yields no entity, that giant is skipped.
                if (e == null) continue;
                Vec3 to = this.set.at(at[i][0], Y - 43.0, at[i][1]);
                e.moveTo(to.x, to.y, to.z, (float) at[i][2], 0);
                e.setYHeadRot((float) at[i][2]);
                // Frozen, and kept from despawning for the scene.
                if (e instanceof Mob m) {
                    m.setNoAi(true);
                    m.setPersistenceRequired();
                }
                e.setInvulnerable(true);
                add(asgard, e);
                if (i == 2) giant = e;
            }
            // Push in on the casket, then tilt up over it.
            Vec3 cam0 = this.set.at(2.0, CASKET.y + 2.6, -205.0);
            Vec3 cam1 = this.set.at(1.3, CASKET.y + 1.0, -213.5);
            // Keys at 0, 70 and 40: a 70-tick push in, then a tilt up to 1.5 blocks above the
            // casket.
            cam(p, key(cam0, casket, 0),
                    key(cam1, casket, 70), key(cam1.add(-0.5, -0.2, -0.5),
                            casket.add(0, 1.5, 0), 40));
            sound(asgard, casket, JotunRegistry.WIND.get(), 1.5f, 0.8f);
        }

        // ---- Per tick ---------------------------------------------------------

        @Override
        boolean update(int elapsed, ServerPlayer p) {
            // Renews a four-tick hold on every tick while the watcher is in the copy.
            if (p.level() == asgard) Cutscenes.hold(p, 4);
            // The heir walks up the hall toward the throne and stops short of it.
            if (walkAt >= 0 && heir != null && !heir.isRemoved()) {
                // Moves 28 blocks over 140 ticks, 0.2 per tick, clamped at HEIR_STOP. For example,
                // 70 ticks after walkAt z is 11.5 - 14 = -2.5, and from 140 ticks on it stays at
                // -16.5.
                double hz = Math.max(HEIR_STOP, HEIR_START - (elapsed - walkAt) * 28.0 / 140.0);
                Vec3 to = set.at(0.5, Y, hz);
                heir.moveTo(to.x, to.y, to.z, 180f, 0f);
                heir.setYHeadRot(180f);
                heir.setYBodyRot(180f);
            }
            // Gold dust and light ahead of the heir while he walks.
            if (walkAt >= 0 && alarmAt < 0 && elapsed % 3 == 0 && elapsed - walkAt < 150) {
                // z is the heir's position plus 2. The dust then falls at the heir's z minus 1, on
                // both sides at x offsets of ±2.4, and the light at the heir's z minus 4, so both
                // lead the heir toward negative z. This runs every third tick, for 150 ticks after
                // walkAt and only before the alarm.
                double z = Math.max(HEIR_STOP, HEIR_START - (elapsed - walkAt) * 28.0 / 140.0) + 2;
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 g = set.at(0.5 + side * 2.4, Y + 2.6, z - 3);
                    asgard.sendParticles(PbFx.dust(PbFx.GOLD, 1.0f), g.x, g.y, g.z,
                            4, 0.4, 0.3, 0.6, 0);
                }
                Vec3 r = set.at(0.5, Y + 4, z - 6);
                asgard.sendParticles(ParticleTypes.END_ROD, r.x, r.y, r.z, 1, 1.5, 0.5, 1.5, 0.01);
            }
            // Between the alarm and the vault: sandstone dust over the throne every 4 ticks and a
            // bell every 20.
            if (alarmAt >= 0 && vaultAt < 0 && elapsed % 4 == 0) {
                Vec3 d = set.at(0.5, Y + 12, -29);
                asgard.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.SANDSTONE.defaultBlockState()),
                        d.x, d.y, d.z, 6, 6, 1, 6, 0);
                if (elapsed % 20 == 0) sound(asgard, seat, SoundEvents.BELL_BLOCK, 2.0f, 0.6f);
            }
            if (vaultAt >= 0) {
                // k counts ticks since vault(); one-off effects fire at k 70 and k 100.
                int k = elapsed - vaultAt;
                if (k % 3 == 0) {
                    asgard.sendParticles(ParticleTypes.SNOWFLAKE, casket.x, casket.y + 1, casket.z,
                            6, 2.5, 1.5, 2.5, 0.01);
                }
                // At k 70, when the camera's push in ends, the giant turns toward that move's end
                // point (x 1.3, z -213.5) at its own height, roars and shakes the screen.
                if (k == 70 && giant != null && !giant.isRemoved()) {
                    Vec3 c1 = set.at(1.3, 0, -213.5);
                    float yaw = yaw(giant.position(), new Vec3(c1.x, giant.getY(), c1.z));
                    giant.setYRot(yaw);
                    giant.setYHeadRot(yaw);
                    if (giant instanceof LivingEntity l) {
                        l.setYBodyRot(yaw);
                    }
                    sound(asgard, giant.position(), JotunRegistry.ROAR.get(), 2.0f, 0.8f);
                    ScreenFx.shake(p, 20, 0.8f);
                }
                if (k == 100) {
                    // Ice bursts near the casket.
                    Vec3 c = casket.add(0.8, 1, 9);
                    asgard.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.PACKED_ICE.defaultBlockState()),
                            c.x, c.y, c.z, 80, 1.2, 1.2, 1.2, 0.4);
                    sound(asgard, c, JotunRegistry.SHATTER.get(), 2.0f, 0.9f);
                }
            }
            return true;
        }

        // ---- Wrap ------------------------------------------------------------

        @Override
        void finish(ServerPlayer p) {
            // Sends the player home before the copy is released, then into() moves them on from
            // their original spot.
            home(p);
            MockAsgard.release(set);
            HammerVision.into(p);
        }

        @Override
        void cut(ServerPlayer p) {
            // p may be null; in that case the player is looked up by the UUID in who.
            ServerPlayer q = p != null ? p : server.getPlayerList().getPlayer(who);
            // A live player is sent home; otherwise only the client hide is lifted.
            if (p != null && q != null && q.isAlive()) home(q);
            else if (q != null) PointbreakNetwork.sendHide(q, false);
            // The copy is released on both branches.
            MockAsgard.release(set);
        }

        private void home(ServerPlayer p) {
            p.getPersistentData().remove(HammerVision.TAG);
            p.removeEffect(MobEffects.INVISIBILITY);
            PointbreakNetwork.sendHide(p, false);
            SceneCam.stop(p);
            PointbreakNetwork.sendVision(p, 0);
            // Falls back to the overworld if the saved dimension is not available.
            ServerLevel to = p.server.getLevel(backDim);
            if (to == null) to = p.server.overworld();
            // Loads the destination chunk before the teleport.
            to.getChunk(BlockPos.containing(back));
            ServerLevel dest = to;
            RealmGuard.authorized(() ->
                    p.teleportTo(dest, back.x, back.y, back.z, backYaw, 10f));
            // Clears any velocity and fall distance left over from the scene.
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0f;
        }
    }

    // ---- Freeze & re-entry -------------------------------------------------

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Cancels all incoming damage while the overlay or the scene runs.
        if (event.getEntity() instanceof ServerPlayer p && watching(p)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // TAG at login means home() never ran for the last scene; the hide is undone here.
        if (event.getEntity() instanceof ServerPlayer p
                && p.getPersistentData().getBoolean(TAG)) {
            p.getPersistentData().remove(TAG);
            p.removeEffect(MobEffects.INVISIBILITY);
            PointbreakNetwork.sendHide(p, false);
            // Return the player beside the hammer's resting place, loading its chunk first.
            BlockPos rest = CraterHammer.rest(p.server);
            // With no rest spot, the player stays where they logged in and is only un-hidden.
            if (rest != null) {
                ServerLevel ow = p.server.overworld();
                // Chunk coordinates come from shifting block x and z right by four.
                ow.getChunk(rest.getX() >> 4, rest.getZ() >> 4);
                // Places them 3.5 blocks along +x and one block above the rest block, facing yaw
                // 90.
                RealmGuard.authorized(() ->
                        p.teleportTo(ow, rest.getX() + 3.5, rest.getY() + 1, rest.getZ() + 0.5,
                                90f, 10f));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops only the overlay timers, so the tick handler runs no end() for this player.
        LEFT.remove(event.getEntity().getUUID());
        LENGTH.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a server that stops within the same JVM, so they are emptied here.
        LEFT.clear();
        LENGTH.clear();
    }
}
