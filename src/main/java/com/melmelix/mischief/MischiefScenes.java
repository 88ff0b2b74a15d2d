package com.melmelix.mischief;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSkips;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Chapter 4's scripted scenes. Each scene is ticked by the server, plays camera paths for its players and
 * spawns its own actors, which are discarded when the scene ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefScenes {
    static final String C = "comms.melmelix.mischief.";

    private MischiefScenes() {}

    private static final Vector3f BLUE = new Vector3f(0.35F, 0.75F, 1.0F);
    private static final Vector3f PALE = new Vector3f(0.75F, 0.92F, 1.0F);
    private static final Vector3f GREEN = new Vector3f(0.3F, 0.95F, 0.42F);

    // ---- A scene and the stage that runs them ------------------------------------------------------

    /** One scene in one level, ticked by the stage. Subclasses spawn their actors and script each tick in
     *  {@link #at}; the players and actors are tracked here. */
    static abstract class Scene {
        final ServerLevel level;
        final MinecraftServer server;
        final List<UUID> who = new ArrayList<>();
        final List<Entity> actors = new ArrayList<>();
        int elapsed = -1;
        boolean over;

        Scene(ServerLevel level, List<ServerPlayer> players) {
            this.level = level;
            this.server = level.getServer();
            for (ServerPlayer p : players) who.add(p.getUUID());
        }

        List<ServerPlayer> online() {
            List<ServerPlayer> out = new ArrayList<>();
            for (UUID id : who) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null && !p.hasDisconnected() && p.level() == level) out.add(p);
            }
            return out;
        }

        /** The scene's nominal length in ticks. */
        abstract int length();

        /** One tick of the script. {@code t} starts at zero, {@code here} is whoever is still watching.
         *  Return {@code true} to end the scene. */
        abstract boolean at(int t, List<ServerPlayer> here);

        /** Runs once the scene has ended and its actors are gone. */
        void finish(List<ServerPlayer> here) {}

        /** Spawns an actor, tags it and keeps it so the scene can discard it at the end. */
        <T extends Entity> T add(T e) {
            e.addTag(TAG);
            level.addFreshEntity(e);
            actors.add(e);
            return e;
        }

        void sound(Vec3 at, net.minecraft.sounds.SoundEvent s, float vol, float pitch) {
            level.playSound(null, at.x, at.y, at.z, s, SoundSource.NEUTRAL, vol, pitch);
        }

        void tick() {
            if (over) return;
            // elapsed starts at -1, so the first tick hands at() a t of zero.
            elapsed++;
            List<ServerPlayer> here = online();
            // The first tick after start always runs, even with nobody online, so tick 0 can spawn
            // actors and start cameras. After that, an empty audience ends the scene at once.
            if (here.isEmpty() && elapsed > 0) { end(here); return; }
            boolean done;
            // A throwing script is logged and ended like a finished one, so its actors are still
            // discarded and finish still runs. One bad scene never stalls the server tick.
            try {
                done = at(elapsed, here);
            } catch (RuntimeException e) {
                LOGGER.error("Infinity Bound: a Chapter 4 scene failed", e);
                done = true;
            }
            if (done) end(here);
        }

        void end(List<ServerPlayer> here) {
            // over is set before actors are discarded and finish runs. If finish starts another
            // scene or ticks again, this scene is already inert.
            over = true;
            // Actors are discarded before finish, so finish never sees its own cast still in the
            // world.
            for (Entity e : actors) if (!e.isRemoved()) e.discard();
            actors.clear();
            finish(here);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final List<Scene> SCENES = new ArrayList<>();
    /** Players taking part in a running scene. */
    private static final Set<UUID> BUSY = new HashSet<>();
    /** Players held through a fade between scenes. */
    private static final Set<UUID> HOLD = new HashSet<>();

    /** Hand a built scene to the stage and offer it as skippable. */
    static void start(Scene s) {
        // Players are marked busy as soon as the scene is queued, before its first tick.
        SCENES.add(s);
        BUSY.addAll(s.who);
        // The skip handler fast-forwards by ticking the scene itself and advancing each viewer's
        // camera, until over is set. It allows up to 40 ticks beyond the nominal length. Its
        // anchor is the first online player, or the origin when nobody is online.
        SceneSkips.offer(new CutsceneSkip.Scene(
                s, s.level, s.online().isEmpty() ? Vec3.ZERO : s.online().get(0).position(),
                () -> !s.over, () -> {
                    s.tick();
                    for (ServerPlayer p : s.online()) SceneCam.advance(p);
                }, s.length() + 40, s::online));
    }

    static final String TAG = "melmelix_mischief_actor";

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SCENES.isEmpty()) return;
        // The stage iterates over a copy because a scene's finish can call start, which adds to
        // SCENES mid-loop.
        for (Scene s : new ArrayList<>(SCENES)) s.tick();
        var it = SCENES.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            if (s.over) {
                // Removal happens in a second pass, after every scene has ticked, so scenes added
                // during the ticks are kept.
                it.remove();
                // Rebuild the busy set from what's still running so players in another scene stay busy.
                s.who.forEach(BUSY::remove);
                // A player can belong to two scenes at once. Clearing only this scene's players
                // and then re-adding the live scenes' players keeps the others marked busy.
                for (Scene o : SCENES) if (!o.over) BUSY.addAll(o.who);
            }
        }
    }

    /** Scenes end with the server: every actor is discarded and all state is forgotten. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Server stop discards actors directly, without running finish, so no follow-up scene or
        // fade starts during shutdown.
        for (Scene s : SCENES) for (Entity e : s.actors) e.discard();
        SCENES.clear();
        BUSY.clear();
        HOLD.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // On logout the player's feed overlay is cleared with mode 0 and an empty caption.
        if (event.getEntity() instanceof ServerPlayer p) feed(p, 0, "", false);
    }

    /** Whether a drone scene is still running. */
    static boolean droneRolling() {
        for (Scene s : SCENES) if (s instanceof Drone && !s.over) return true;
        return false;
    }

    static boolean busy(ServerPlayer p) {
        return BUSY.contains(p.getUUID()) || HOLD.contains(p.getUUID());
    }

    // ---- Stage tools -------------------------------------------------------------------------------

    /** The nearest standable spot to {@code want}: a floor no higher than a full block with two clear
     *  blocks above, searched ring by ring out to {@code r}; {@code want} itself if none is found. */
    static Vec3 spot(ServerLevel level, Vec3 want, int r) {
        BlockPos b = BlockPos.containing(want);
        // Rings grow one step of Chebyshev distance at a time. The check below keeps only cells on
        // the ring's border, so nearer spots are always tried first. With r = 2 that means 1, then
        // 8, then 16 columns.
        for (int d = 0; d <= r; d++) for (int dx = -d; dx <= d; dx++) for (int dz = -d; dz <= d; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
            // Heights are tried nearest-first around the wanted level, favouring the block just
            // below, where a floor usually sits.
            for (int dy : new int[]{-1, 0, -2, 1, 2, -3}) {
                BlockPos q = b.offset(dx, dy, dz);
                var floor = level.getBlockState(q).getCollisionShape(level, q);
                if (floor.isEmpty()) continue;
                double top = floor.max(Direction.Axis.Y);
                // Shapes taller than a block, such as fences and walls, don't count as floors.
                if (top > 1.0) continue;
                if (!open(level, q.above()) || !open(level, q.above(2))) continue;
                // The spot is centred on the block, at the top of its collision shape, so slabs
                // give a half-block height.
                return new Vec3(q.getX() + 0.5, q.getY() + top, q.getZ() + 0.5);
            }
        }
        return want;
    }

    private static boolean open(ServerLevel level, BlockPos q) {
        return level.getBlockState(q).getCollisionShape(level, q).isEmpty();
    }

    /** Loki's green puff of smoke, with its sound. */
    static void puff(ServerLevel level, Vec3 at) {
        level.sendParticles(new DustParticleOptions(GREEN, 1.4F), at.x, at.y + 1.0, at.z, 30,
                0.35, 0.6, 0.35, 0.02);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.1F, 0.45F, 0.2F), 1.8F),
                at.x, at.y + 0.9, at.z, 16, 0.4, 0.5, 0.4, 0.02);
        level.sendParticles(ParticleTypes.WITCH, at.x, at.y + 1.0, at.z, 10, 0.3, 0.5, 0.3, 0.05);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.NEUTRAL, 0.9F, 0.9F + level.random.nextFloat() * 0.2F);
    }

    /** Yaw that faces a player-view from {@code from} toward {@code to} (player yaw 0 looks +Z). */
    static float yaw(Vec3 from, Vec3 to) {
        // Mth.atan2 measures from +X. Subtracting 90 degrees turns that into player yaw, where 0
        // faces +Z. For example, looking along +Z gives 90 - 90 = 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * (180F / Math.PI)) - 90.0F;
    }

    static float pitch(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Pitch is negated because a player pitch below zero looks up. A target above the camera
        // gives a negative pitch.
        return (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * (180F / Math.PI));
    }

    /** A keyframe from {@code cam} looking at {@code at}; the common shape. */
    static SceneCam.Key look(Vec3 cam, Vec3 at, int ticks) {
        return new SceneCam.Key(cam, yaw(cam, at), pitch(cam, at), ticks);
    }

    static void feed(ServerPlayer p, int mode, String caption, boolean vaultEmpty) {
        // Captions are sent as translation keys; an empty caption stays empty.
        MischiefNetwork.send(p, new MischiefNetwork.Feed(mode,
                caption.isEmpty() ? "" : "feed.melmelix.mischief." + caption, vaultEmpty));
    }

    /** A line of radio chatter, sent as translation keys for the speaker and the line. */
    public static void comms(ServerPlayer p, String who, String line, int ticks) {
        MischiefNetwork.send(p, new MischiefNetwork.Comms(
                "comms.melmelix.mischief.who." + who, "comms.melmelix.mischief." + line, ticks));
    }

    static void comms(List<ServerPlayer> ps, String who, String line, int ticks) {
        for (ServerPlayer p : ps) comms(p, who, line, ticks);
    }

    /** Loki's staff, or the trickster dagger when the staff isn't registered. */
    static ItemStack staff() {
        Item i = BuiltInRegistries.ITEM.get(MelmeLixMod.id("trickster_staff"));
        // An unregistered id comes back from the registry as air, so air is the test for "not
        // registered".
        if (i == net.minecraft.world.item.Items.AIR)
            i = BuiltInRegistries.ITEM.get(MelmeLixMod.id("trickster_dagger"));
        return new ItemStack(i);
    }

    static ItemStack tesseract() {
        return new ItemStack(com.melmelix.registry.ModItems.TESSERACT.get());
    }

    /** The suitcase prop, or an iron trapdoor when the item isn't registered. */
    static ItemStack caseItem() {
        Item i = BuiltInRegistries.ITEM.get(MelmeLixMod.id("suit_case"));
        return new ItemStack(i == net.minecraft.world.item.Items.AIR
                ? net.minecraft.world.item.Items.IRON_TRAPDOOR : i);
    }

    // ---- The cast ----------------------------------------------------------------------------------

    /** A scripted Loki actor holding his staff. */
    static TricksterEntity loki(Scene s, Vec3 at, float yaw) {
        TricksterEntity k = TricksterEntity.create(s.level, at, yaw, null, -1);
        // The Loki actor carries the scene's tag like every actor, so the stage discards it at the
        // end.
        k.scripted = true; // no brain of its own; every beat is scripted by the scene
        k.setItemSlot(EquipmentSlot.MAINHAND, staff());
        k.setCustomName(Component.translatable("entity.melmelix.mischief.loki"));
        return s.add(k);
    }

    /** A cast member in a body and pose (the default pose when {@code pose} is empty). */
    static CastEntity cast(Scene s, CastRole role, int variant, Vec3 at, float yaw, String pose) {
        CastEntity e = CastEntity.spawn(s.level, role, variant, at.x, at.y, at.z, yaw);
        // setActor is called before the pose so the entity is treated as a scripted actor from its
        // first tick.
        e.setActor(true);
        e.setPoseKey(pose);
        return s.add(e);
    }

    /** Turns an entity's body and head to a yaw. */
    static void turn(Entity e, float yaw) {
        e.setYRot(yaw);
        e.setYHeadRot(yaw);
        if (e instanceof LivingEntity l) l.setYBodyRot(yaw);
    }

    // ---- Background verbs --------------------------------------------------------------------------
    // Blue sparkle and chime where Loki's staff touches someone.
    static void touch(Scene s, Entity target) {
        Vec3 c = target.position().add(0, 1.3, 0);
        s.level.sendParticles(new DustParticleOptions(BLUE, 1.2F), c.x, c.y, c.z, 24, 0.25, 0.3, 0.25, 0.02);
        s.level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, c.x, c.y, c.z, 8, 0.15, 0.2, 0.15, 0.05);
        s.sound(c, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.6F);
        s.sound(c, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.6F, 1.8F);
    }

    /** A portal ring: {@code n} blue motes scattered over the ring's own vertical plane (turned by yaw),
     *  plus a little reverse-portal haze in the middle. */
    static void portalRing(ServerLevel level, Vec3 c, float yaw, double r, int n) {
        double ry = Math.toRadians(yaw);
        double sx = Math.cos(ry), sz = Math.sin(ry);
        for (int i = 0; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // Radii fall between 75% and 100% of r, which gives the ring some thickness.
            double rr = r * (0.75 + 0.25 * level.random.nextDouble());
            // The ring stands upright. A point's horizontal offset is spread along the yaw
            // direction (cos, sin) and its vertical offset is sin(a). At yaw 0 the ring lies in
            // the X/Y plane.
            double x = c.x + sx * Math.cos(a) * rr;
            double y = c.y + Math.sin(a) * rr;
            double z = c.z + sz * Math.cos(a) * rr;
            level.sendParticles(new DustParticleOptions(i % 3 == 0 ? PALE : BLUE, 1.0F), x, y, z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 10,
                r * 0.4, r * 0.4, r * 0.4, 0.02);
    }

    // ---- Scene 1: the Vault ------------------------------------------------------------------------
    // Loki walks into the Helicarrier vault, freezes the agents and a scientist, takes the tesseract
    // and turns it on the camera.

    static void vault(ServerPlayer p, Runnable after) {
        // Outside the Helicarrier level the scene is skipped, and the continuation still runs so
        // the story carries on.
        if (!com.melmelix.helicarrier.Helicarrier.isLevel(p.level())) { after.run(); return; }
        start(new Vault(p.serverLevel(), List.of(p), after));
    }

    static final class Vault extends Scene {
        final Runnable after;

        static final int LEN = 290;

        final Vec3 pedestal;
        final Vec3 cam;
        TricksterEntity loki;
        CastEntity agentOne, agentTwo, scientistOne, scientistTwo;

        Vault(ServerLevel level, List<ServerPlayer> players, Runnable after) {
            super(level, players);
            this.after = after;
            int[] v = com.melmelix.helicarrier.HelicarrierLayout.VAULT_PEDESTAL;
            // The pedestal point is centred on its block and raised one block, onto its top face.
            this.pedestal = new Vec3(v[0] + 0.5, v[1] + 1, v[2] + 0.5);
            this.cam = pedestal.add(-5.0, 5.2, -4.6);
        }

        int length() { return LEN; }

        Vec3 off(double x, double z) { return pedestal.add(x, 0, z); }

        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> { // the actors take their marks; the camera drifts, then pushes in
                    agentOne = cast(this, CastRole.AGENT, 1, off(2.6, 2.2),
                            yaw(off(2.6, 2.2), off(9, 2)), "behind");
                    agentTwo = cast(this, CastRole.AGENT_F, 2, off(2.6, -2.2),
                            yaw(off(2.6, -2.2), off(9, -2)), "behind");
                    scientistOne = cast(this, CastRole.HUB_SCIENTIST, 0, off(-1.6, 1.4),
                            yaw(off(-1.6, 1.4), pedestal), "typing");
                    scientistTwo = cast(this, CastRole.HUB_SCIENTIST, 2, off(-1.4, -1.8),
                            yaw(off(-1.4, -1.8), pedestal), "");
                    Vec3 look = pedestal.add(1.5, 1.0, 0);
                    // The push-in position is 2.4 blocks along the line from the camera to the
                    // look point.
                    Vec3 in = cam.add(look.subtract(cam).normalize().scale(2.4)); // a lens that pushes in
                    // Key durations add up to 0 + 120 + 70 + 30 + 70 = 290 ticks, matching LEN.
                    SceneCam.play(here, new SceneCam.Path(List.of(
                            new SceneCam.Key(cam, yaw(cam, look) - 6.0F, pitch(cam, look), 0),
                            new SceneCam.Key(cam, yaw(cam, look) + 4.0F, pitch(cam, look), 120),
                            new SceneCam.Key(cam, yaw(cam, look) + 1.0F, pitch(cam, look) + 1.0F, 70),
                            look(in, look.add(1, 0.3, 0), 30),
                            look(in, look.add(1, 0.3, 0), 70)), -1, false, false));
                    for (ServerPlayer p : here) feed(p, 1, "vault.1", false);
                }
                case 30 -> { // the door opens and Loki walks in
                    loki = loki(this, off(8.5, 0), 90.0F);
                    loki.getNavigation().moveTo(off(3.4, 0).x, off(3.4, 0).y, off(3.4, 0).z, 0.55);
                    sound(off(9, 0), net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN, 0.8F, 0.7F);
                    here.forEach(p -> feed(p, 1, "vault.2", false));
                }
                case 60 -> { // the agents turn on him
                    agentOne.setPoseKey("point");
                    agentTwo.setPoseKey("point");
                    turn(agentOne, yaw(agentOne.position(), loki.position()));
                    turn(agentTwo, yaw(agentTwo.position(), loki.position()));
                    here.forEach(p -> feed(p, 1, "vault.3", false));
                }
                case 85 -> { // Loki freezes the first agent
                    turn(loki, yaw(loki.position(), agentOne.position()));
                    loki.swing(InteractionHand.MAIN_HAND);
                    touch(this, agentOne);
                    agentOne.setPoseKey("frozen");
                }
                case 105 -> { // and the second
                    turn(loki, yaw(loki.position(), agentTwo.position()));
                    loki.swing(InteractionHand.MAIN_HAND);
                    touch(this, agentTwo);
                    agentTwo.setPoseKey("frozen");
                }
                case 120 -> { // the scientists face him; one puts his hands up
                    turn(agentOne, yaw(agentOne.position(), off(9, 0)));
                    turn(agentTwo, yaw(agentTwo.position(), off(9, 0)));
                    turn(loki, yaw(loki.position(), pedestal));
                    scientistOne.setPoseKey("hands_up");
                    turn(scientistOne, yaw(scientistOne.position(), loki.position()));
                    turn(scientistTwo, yaw(scientistTwo.position(), loki.position()));
                    here.forEach(p -> feed(p, 1, "vault.4", false));
                }
                case 140 -> {
                    loki.swing(InteractionHand.MAIN_HAND); // the other scientist falls under his control
                    touch(this, scientistTwo);
                    scientistTwo.setPoseKey("frozen");
                }
                case 160 -> {
                    // The height comes from the pedestal's own floor level, while x and z come
                    // from the offset point.
                    scientistTwo.walkTo(off(-0.9, -0.9).x, off(0, 0).y, off(-0.9, -0.9).z, 0.50); // to the pedestal
                }
                case 185 -> { // the scientist opens the pedestal
                    scientistTwo.setPoseKey("hold");
                    turn(scientistTwo, yaw(scientistTwo.position(), pedestal));
                    sound(pedestal, net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN, 0.9F, 1.3F);
                    level.sendParticles(ParticleTypes.CLOUD, pedestal.x, pedestal.y + 1.5,
                            pedestal.z, 10, 0.3, 0.3, 0.3, 0.01);
                }
                case 200 -> { // Loki steps up to the pedestal
                    loki.getNavigation().moveTo(off(1.2, 0.2).x, off(0, 0).y, off(1.2, 0.2).z, 0.5);
                }
                case 215 -> { // and takes the tesseract; the vault is empty
                    loki.setItemSlot(EquipmentSlot.OFFHAND, tesseract());
                    loki.swing(InteractionHand.OFF_HAND);
                    Vec3 c = pedestal.add(0, 1.6, 0);
                    level.sendParticles(new DustParticleOptions(BLUE, 1.6F), c.x, c.y, c.z,
                            30, 0.3, 0.3, 0.3, 0.02);
                    sound(c, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.8F, 1.4F);
                    // From here on the feed reports the vault as empty.
                    here.forEach(p -> feed(p, 1, "vault.5", true));
                }
                case 245 -> { // he looks up into the camera
                    turn(loki, yaw(loki.position(), cam));
                    loki.setXRot(-25.0F);
                    here.forEach(p -> feed(p, 1, "vault.6", true));
                }
                case 262 -> {
                    loki.swing(InteractionHand.MAIN_HAND);
                    // a thread of light from Loki's eyes to the lens
                    Vec3 a = loki.getEyePosition(), d = cam.subtract(a);
                    // Steps of 0.06 give 17 motes along the line, stopping just short of the lens.
                    for (double k = 0; k < 1.0; k += 0.06) {
                        Vec3 q = a.add(d.scale(k));
                        level.sendParticles(new DustParticleOptions(BLUE, 1.0F), q.x, q.y, q.z, 1, 0, 0, 0, 0);
                    }
                    sound(cam, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 0.5F, 1.8F);
                }
                case 268 -> here.forEach(p -> { // and the lens takes the flash
                    com.melmelix.cinema.ScreenFx.flash(p, 0xBFE8FF, 8);
                    feed(p, 3, "", true);
                });
                default -> {}
            }
            // Scripts end at LEN, so a beat placed after LEN never plays.
            return t >= LEN;
        }

        void finish(List<ServerPlayer> here) {
            for (ServerPlayer p : here) feed(p, 0, "", false);
            // The continuation runs after the actors are gone, whether the scene completed, failed
            // or emptied out.
            after.run();
        }
    }

    // ---- Scene 2: the accelerator goes up ---------------------------------------------------------
    // Loki and a scientist at the accelerator; it starts, the portal opens in the sky and the camera
    // climbs up toward it.

    static void drone(ServerLevel level, List<ServerPlayer> players) {
        BlockPos a = MischiefInvasion.acceleratorPos();
        // Without an accelerator position or any players, the invasion opens directly and no scene
        // is built.
        if (a == null || players.isEmpty()) {
            MischiefInvasion.open(level, 1);               // no scene to play: just open the invasion
            return;
        }
        // Spawned cast need the area around the machine prepared first, so ensure and
        // placeAccelerator run before start.
        MischiefTrip.ensure(level, Vec3.atCenterOf(a), 2);
        MischiefInvasion.placeAccelerator(level);
        start(new Drone(level, players, a));
    }

    static final class Drone extends Scene {
        static final int LEN = 330;
        static final int BEAM = 120, OPEN = 150;

        final Vec3 machine;
        TricksterEntity loki;
        CastEntity doc;

        Drone(ServerLevel level, List<ServerPlayer> players, BlockPos a) {
            super(level, players);
            this.machine = Vec3.atBottomCenterOf(a);
        }

        int length() { return LEN; }

        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> { // the camera circles the machine, then climbs and tilts to the sky
                    loki = loki(this, machine.add(2.2, 0, 1.6), yaw(machine.add(2.2, 0, 1.6), machine));
                    doc = cast(this, CastRole.HUB_SCIENTIST, 1, machine.add(-1.6, 0, 1.2),
                            yaw(machine.add(-1.6, 0, 1.2), machine), "typing");
                    Vec3 look = machine.add(0, 1.6, 0);
                    List<SceneCam.Key> keys = new ArrayList<>();
                    double r = 24, h = 12;
                    // Five keys run from 200 to 288 degrees, 22 degrees apart, and drop 0.8 blocks
                    // each, from 12 down to 8.8 above the machine.
                    for (int i = 0; i <= 4; i++) { // an 88-degree arc around the machine, sinking a little
                        double ang = Math.toRadians(200 + i * 22);
                        Vec3 c = machine.add(Math.cos(ang) * r, h - i * 0.8, Math.sin(ang) * r);
                        // The first key has zero ticks so the camera cuts straight to it. The
                        // later keys glide 30 ticks each.
                        keys.add(look(c, look, i == 0 ? 0 : 30));
                    }
                    // ...then the lens rises and looks up into the sky above the machine.
                    Vec3 last = keys.get(keys.size() - 1).pos();
                    // The four climb keys take 15 + 45 + 90 + 60 = 210 ticks, after the 120 ticks
                    // of the arc, so the path runs 330, matching LEN.
                    Vec3 up = machine.add(0, 160, 0);
                    keys.add(look(last, look.add(0, 8, 0), 15));
                    keys.add(look(last.add(0, 4, 0), up, 45));
                    keys.add(look(last.add(0, 6, 0), machine.add(0, 400, 0), 90));
                    keys.add(look(last.add(0, 6, 0), machine.add(0, 420, 0), 60));
                    SceneCam.play(here, new SceneCam.Path(keys, -1, false, false));
                    here.forEach(p -> feed(p, 2, "drone.1", false));
                }
                case 40 -> {
                    here.forEach(p -> feed(p, 2, "drone.2", false));
                }
                case 80 -> {
                    loki.swing(InteractionHand.MAIN_HAND);
                    turn(loki, yaw(loki.position(), machine.add(0, 0, 40)));
                    here.forEach(p -> feed(p, 2, "drone.3", false));
                }
                case 120 -> { // the accelerator starts
                    MischiefInvasion.setRunning(level, true);
                    sound(machine, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 4.0F, 0.6F);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, machine.x, machine.y + 2, machine.z,
                            60, 0.6, 0.8, 0.6, 0.3);
                    here.forEach(p -> feed(p, 2, "drone.4", false));
                }
                case 150 -> { // the portal opens
                    MischiefInvasion.open(level, 1);
                    // Shake and flash reach everyone on the trip in this level, not only the
                    // scene's viewers.
                    for (ServerPlayer p : level.players()) if (MischiefTrip.here(p)) {
                        com.melmelix.cinema.ScreenFx.shake(p, 40, 0.35F);
                        com.melmelix.cinema.ScreenFx.flash(p, 0xDDEEFF, 10);
                    }
                    sound(machine.add(0, 30, 0), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0F, 0.6F);
                    here.forEach(p -> feed(p, 2, "drone.5", false));
                }
                case 200, 240, 270 -> { // thunder and flashes while the portal stands
                    here.forEach(p -> com.melmelix.cinema.ScreenFx.flash(p, 0xCFE6FF, 5));
                    sound(machine.add(0, 30, 0), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 6.0F, 0.8F);
                    if (t == 240) here.forEach(p -> feed(p, 2, "drone.6", false));
                }
                case 300 -> here.forEach(p -> feed(p, 3, "", false));
                default -> {}
            }
            return t >= LEN;
        }

        void finish(List<ServerPlayer> here) {
            // If the scene ended before the portal opened, open it now.
            if (MischiefInvasion.stage(level) == 0) MischiefInvasion.open(level, 1);
            for (ServerPlayer p : here) {
                feed(p, 0, "", false);
                comms(p, "director", "rally", 160);
                com.melmelix.cinema.TitleCard.show(p,
                        Component.translatable("title.melmelix.mischief.portal"),
                        Component.translatable("title.melmelix.mischief.portal.sub"), 110);
            }
        }
    }

    // ---- Scene 3: the sever, and the agency comes down ---------------------------------------------
    // Every view tilts up to the closing portal; then agents walk in on Loki and point at him. The lobby
    // scene follows.

    static void sever(ServerLevel level, List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        start(new Sever(level, players));
    }

    static final class Sever extends Scene {
        static final int LEN = 250;

        final Vec3 machine;
        Sever(ServerLevel level, List<ServerPlayer> players) {
            super(level, players);
            BlockPos a = MischiefInvasion.acceleratorPos();
            // Without an accelerator, the sky target is taken from the first player. Starting a
            // Sever with no players is refused by sever().
            this.machine = a == null ? players.get(0).position() : Vec3.atBottomCenterOf(a);
        }

        int length() { return LEN; }

        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> { // each player's own view tilts up to the sky
                    Vec3 sky = machine.add(0, 600, 0);
                    for (ServerPlayer p : here) {
                        Vec3 eye = p.getEyePosition();
                        // Each player gets a separate path from their own eye, and the third path
                        // flag differs from the drone's shared path.
                        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                                look(eye, sky.add(30, 0, 0), 0),
                                look(eye.add(0, 0.6, 0), sky, 90),
                                look(eye.add(0, 0.8, 0), sky, 40)),
                                -1, true, false));
                        com.melmelix.cinema.ScreenFx.shake(p, 60, 0.3F);
                    }
                    comms(here, "director", "closing", 100);
                }
                case 70 -> { // the portal closes: a pale flash for everyone on the trip
                    for (ServerPlayer p : level.players()) if (MischiefTrip.here(p))
                        com.melmelix.cinema.ScreenFx.flash(p, 0xEAF6FF, 16);
                    sound(machine.add(0, 30, 0), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0F, 0.5F);
                }
                case 130 -> { // four agents walk from the penthouse to Loki (or the platform)
                    Entity down = com.melmelix.mischief.loki.LokiBattle.loki(level);
                    Vec3 to = down != null ? down.position()
                            : orElse(NycCity.landmark("tower_platform"), here.get(0).position());
                    Vec3 from = orElse(NycCity.landmark("tower_penthouse"), to);
                    for (int i = 0; i < 4; i++) {
                        // Agents stand 1.1 apart across the row, centred on from (offsets -1.65 to
                        // +1.65), and each stands 0.5 further back in z than the last.
                        Vec3 at = from.add((i - 1.5) * 1.1, 0, -0.5 * i);
                        CastEntity e = cast(this, i % 2 == 0 ? CastRole.AGENT : CastRole.AGENT_F, i, at,
                                yaw(at, to), "");
                        // Targets sit on a two-block circle around the destination, 1.6 radians
                        // apart, so the agents don't all crowd one point.
                        Vec3 near = to.add(Math.cos(i * 1.6) * 2.0, 0, Math.sin(i * 1.6) * 2.0);
                        e.walkTo(near.x, near.y, near.z, 0.7);
                    }
                    comms(here, "agent", "agency", 120);
                }
                case 200 -> {
                    for (Entity e : actors) if (e instanceof CastEntity c)
                        c.setPoseKey("point");
                }
                default -> {}
            }
            return t >= LEN;
        }

        void finish(List<ServerPlayer> here) {
            // The lobby follows only if someone still watches at the end.
            if (!here.isEmpty()) lobby(level, here);
        }
    }

    // ---- Scene 4: the lobby ------------------------------------------------------------------------
    // Loki is led through the tower lobby in chains; a quake shakes the case loose, he breaks free, grabs
    // the tesseract and leaves through a rift, which throws the tesseract back out before it closes.

    static Vec3 lobbyStage() {
        return orElse(NycCity.landmark("tower_lobby"), NycCity.world(31.5, 65, 23.5));
    }

    static Vec3 orElse(Vec3 v, Vec3 or) { return v == null ? or : v; }

    /** Fades the players out, stops Loki's fight and starts the lobby scene for whoever is still here,
     *  or sends them home when there is no stage. */
    static void lobby(ServerLevel level, List<ServerPlayer> players) {
        List<ServerPlayer> list = new ArrayList<>(players);
        // Players are held so they count as busy while the fade hides the move. Otherwise nothing
        // would guard them between scenes.
        list.forEach(p -> HOLD.add(p.getUUID())); // held through the fade
        com.melmelix.cinema.Fade.fade(list, 20, 30, 25, 0, () -> {
            list.forEach(p -> HOLD.remove(p.getUUID()));
            // A failure calling off the fight is logged, and the lobby still goes ahead.
            try { com.melmelix.mischief.loki.LokiBattle.callOff(level); }
            catch (RuntimeException e) { LOGGER.error("Infinity Bound: Loki's fight wouldn't end", e); }
            Vec3 stage = lobbyStage();
            List<ServerPlayer> still = new ArrayList<>();
            // Players who left or changed level during the fade are dropped.
            for (ServerPlayer p : list) if (!p.hasDisconnected() && p.level() == level) still.add(p);
            if (stage == null || still.isEmpty()) {
                // Without a stage, players are sent home and marked done, so progress doesn't wait
                // on a scene that can't play.
                still.forEach(MischiefScenes::homeNow);
                return;
            }
            // Only one lobby scene at a time in a level.
            if (lobbyRolling(level)) return;
            com.melmelix.mischief.MischiefTrip.ensure(level, stage, 2);
            // Line the players up beside the stage, five to a row.
            for (int i = 0; i < still.size(); i++) {
                // The column offset restarts with each row, and each new row of five steps back
                // 1.2. Player 7 (i = 6) stands at x 6.8 - 0.8 = 6.0 and z 0.3 - 1.2 = -0.9.
                Vec3 at = stage.add(6.8 - (i % 5) * 0.8, 0, 0.3 - (i / 5) * 1.2);
                com.melmelix.mischief.MischiefTrip.put(still.get(i), level, at, yaw(at, stage));
            }
            start(new Lobby(level, still, stage));
        });
    }

    /** The lobby scene: the quake, the dropped case, Loki's escape through a rift, and the tesseract
     *  left behind. */
    static final class Lobby extends Scene {
        /**
         * These ticks order the beats of at() and during(). Moving one means checking the others
         * that refer to it, such as SECOND, RAISE and THROUGH.
         */
        static final int QUAKE = 96;   // the first quake
        static final int DROP = 116;   // the case is dropped
        static final int SPRING = 136; // the case springs open; the tesseract rolls out
        static final int BREAK = 154;  // Loki breaks his chains
        static final int GRAB = 166;   // and grabs the tesseract
        static final int RAISE = 174;  // he raises it; the energy starts
        static final int PORTAL = 196; // the rift opens
        static final int LINE = 204;   // his line
        static final int TURN = 244;   // he turns to the rift
        static final int THROUGH = 254; // he steps through
        static final int SPIT = 256;   // the rift throws the tesseract back out
        static final int SHUT = 258;   // the rift closes
        static final int AWAY = 260;
        static final int PICK = 290;   // the lead agent walks to the tesseract
        static final int HOLD_UP = 332; // and picks it up
        static final int LEN = 400;
        /**
         * The second path starts at 172, after the grab at 166, so it can be framed on where Loki
         * actually ended up.
         */
        static final int SECOND = 172; // the second camera path starts

        final Vec3 lobbyPos;
        final Set<UUID> watching = new java.util.HashSet<>(); // bystanders who joined only to watch

        // the cast:
        TricksterEntity loki;
        CastEntity carrier, lead, partner, rear;
        net.minecraft.world.entity.item.ItemEntity box;   // the dropped case
        ContainerEntity cube;                             // the tesseract prop
        com.melmelix.rift.RiftEntity rift;
        /**
         * -1 means the tesseract hasn't landed since the last spit.
         */
        int cubeLanded = -1;
        double ceiling;

        Lobby(ServerLevel level, List<ServerPlayer> players, Vec3 lobby) {
            super(level, players);
            this.lobbyPos = lobby;
        }

        int length() { return LEN; }

        Vec3 offsetFromLobby(double x, double y, double z) { return lobbyPos.add(x, y, z); }

        /** Appends one shot: a cut to the start framing, a move over {@code ticks} to the end framing,
         *  and a hold. All offsets are relative to {@code base}. */
        static void shot(List<SceneCam.Key> keys, Vec3 base, double[] from, double[] fromAt, double[] to, double[] toAt, int ticks) {
            Vec3 a = base.add(from[0], from[1], from[2]), b = base.add(to[0], to[1], to[2]);
            Vec3 fa = base.add(fromAt[0], fromAt[1], fromAt[2]), ta = base.add(toAt[0], toAt[1], toAt[2]);
            // The start key is added twice with zero duration, so the path cuts to the new framing
            // and holds there before moving.
            keys.add(look(a, fa, 0));
            keys.add(look(a, fa, 0));
            keys.add(look(b, ta, ticks));
            // The trailing zero-tick key pins the end framing, so the next shot's cut starts from
            // a settled frame.
            keys.add(look(b, ta, 0));
        }

        static double[] coords(double x, double y, double z) { return new double[]{x, y, z}; }

        /** The coverage up to the grab, as offsets from the lobby point. */
        SceneCam.Path before() {
            List<SceneCam.Key> k = new ArrayList<>();
            // a high wide shot of the procession
            shot(k, lobbyPos, coords(7, 6.5, 2.5), coords(0, 1.2, -1), coords(6.2, 5.8, 1.4), coords(0, 1.2, -1.8), 60);
            // head-on as they come
            shot(k, lobbyPos, coords(0, 2.3, -6.1), coords(0, 1.6, -2.4), coords(0, 2.2, -5.7), coords(0, 1.6, -2.6), 40);
            // three-quarter on the quake
            shot(k, lobbyPos, coords(5, 1.4, -5.4), coords(-1, 1.2, -3), coords(4.6, 1.4, -5), coords(-1.2, 1.1, -3.2), 28);
            // low on the floor where the case lands
            shot(k, lobbyPos, coords(-1.9, 0.55, -1.9), coords(-3.7, 0.25, -3.9), coords(-2.1, 0.5, -2.2), coords(-3.7, 0.25, -3.9), 22);
            // back on Loki
            shot(k, lobbyPos, coords(-0.6, 1.75, -5.4), coords(0, 1.55, -2.5), coords(-0.5, 1.75, -5.0), coords(0, 1.55, -2.5), 24);
            return new SceneCam.Path(k, -1, true, false);
        }

        /** The coverage after the grab, as offsets from where Loki stands. */
        static SceneCam.Path after(Vec3 k) {
            List<SceneCam.Key> c = new ArrayList<>();
            // low, looking up at the raised tesseract
            shot(c, k, coords(2.6, 0.7, 0.9), coords(0, 2.0, 0), coords(2.2, 0.75, 0.6), coords(0, 2.1, 0), 40);
            // close on his face
            shot(c, k, coords(1.9, 1.65, -0.5), coords(0, 1.6, 0), coords(1.7, 1.65, -0.35), coords(0, 1.6, 0), 32);
            // wide on the rift
            shot(c, k, coords(6.8, 3.4, 1.8), coords(-1.7, 1.3, 0), coords(6.3, 3.2, 1.6), coords(-1.9, 1.3, 0), 16);
            // low on the floor where the tesseract lands
            shot(c, k, coords(2.8, 0.6, 1.7), coords(0.3, 0.3, 0), coords(2.6, 0.6, 1.5), coords(0.5, 0.3, 0), 40);
            // the agent picking it up
            shot(c, k, coords(2.6, 1.7, -2.4), coords(1.4, 0.9, 0.1), coords(2.3, 1.7, -2.0), coords(1.4, 1.2, 0.1), 100);
            return new SceneCam.Path(c, -1, true, false);
        }

        boolean at(int t, List<ServerPlayer> here) {
            switch (t) {
                case 0 -> begin(here);
                case 10 -> comms(here, "agent", "lobbyx.1", 70);
                case 45 -> comms(here, "loki", "lobbyx.2", 80);

                case QUAKE -> quake(here, 0);
                case 100 -> lurch(1.1D);
                case 106 -> quake(here, 1);          // the big one
                case DROP -> drop(here);
                case 118 -> lurch(1.3D);
                case SPRING -> spring();
                case 140 -> quake(here, 2);          // the last of it
                case 142 -> { // everyone recovers and looks at the case; Loki at the tesseract
                    for (CastEntity c : new CastEntity[] {lead, partner, rear}) {
                        c.setPoseKey("");
                        // If the case was never dropped, the agents look at Loki instead.
                        turn(c, yaw(c.position(), box != null ? box.position() : loki.position()));
                    }
                    loki.face(cubeAt());
                }
                case BREAK -> breakFree(here);
                case GRAB -> grab();

                // The y value is the stage floor, not Loki's own height, so the framing doesn't
                // follow a blink or step upward.
                case SECOND -> SceneCam.play(here, after(new Vec3(loki.getX(), lobbyPos.y,
                        loki.getZ()))); // framed around where he actually stands
                case RAISE -> raise(here);
                case PORTAL -> openWay(here);
                case LINE -> {
                    loki.setAct(0);
                    turn(loki, -90.0F);
                    comms(here, "loki", "lobbyx.4", 70);
                }
                case 244 -> {
                    comms(here, "director", "lobbyx.5", 60);
                    turn(loki, 90.0F);
                    loki.getNavigation().stop();
                }
                case THROUGH -> through(here);
                case SPIT -> spit();
                case SHUT -> { // the rift closes
                    if (rift != null && !rift.isRemoved()) rift.close(true);
                    sound(gate(), net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 1.4F, 1.3F);
                    for (ServerPlayer p : here) com.melmelix.cinema.ScreenFx.shake(p, 12, 0.45F);
                }
                case 278 -> comms(here, "agent", "lobbyx.6", 80);

                case PICK -> {
                    Vec3 c = cubeAt();
                    lead.setPoseKey("");
                    lead.walkTo(c.x + 0.7, c.y, c.z + 0.3, 0.55);
                }
                case HOLD_UP -> {
                    Vec3 c = cubeAt();
                    if (cube != null) cube.discard();
                    turn(lead, yaw(lead.position(), c));
                    lead.setItemInHand(InteractionHand.MAIN_HAND, tesseract());
                    lead.setPoseKey("hold_cube");
                    sound(lead.position(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.6F, 0.8F);
                    comms(here, "director", "lobbyx.7", 90);
                }
                default -> {}
            }
            // Per-tick effects run after the beat, so a prop spawned on this tick gets its effects
            // on the same tick.
            during(t, here);
            return t >= LEN;
        }

        /** Spawns the cast and sets them walking, finds the ceiling, pulls in nearby bystanders and starts
         *  the first camera path. */
        private void begin(List<ServerPlayer> here) {
            // clear any leftover loose tesseract containers around the stage
            for (ContainerEntity old : level.getEntitiesOfClass(ContainerEntity.class,
                    new net.minecraft.world.phys.AABB(lobbyPos, lobbyPos).inflate(16, 6, 16),
                    e -> e.kind() == ContainerKind.TESSERACT
                            && !e.getTags().contains(MischiefScenes.TAG))) old.discard();
            loki = loki(this, offsetFromLobby(0.0, 0.0, 0.5), 180.0F);
            // In the lobby, Loki starts empty-handed, with his staff removed.
            loki.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            loki.setAct(1);
            lead = cast(this, CastRole.AGENT, 3, offsetFromLobby(1.1, 0.0, -0.4), 180.0F, "");
            partner = cast(this, CastRole.AGENT_F, 1, offsetFromLobby(1.2, 0.0, 1.2), 180.0F, "");
            carrier = cast(this, CastRole.AGENT, 4, offsetFromLobby(-1.4, 0.0, -0.6), 180.0F, "hold");
            carrier.setItemInHand(InteractionHand.MAIN_HAND, caseItem());
            rear = cast(this, CastRole.AGENT, 5, offsetFromLobby(-1.6, 0.0, 1.6), 180.0F, "");
            // everyone walks three blocks forward
            for (Entity e : actors) {
                Vec3 go = e.position().add(0, 0, -3.0);
                if (e instanceof CastEntity c) c.walkTo(go.x, go.y, go.z, 0.35);
                else if (e instanceof TricksterEntity k) k.getNavigation().moveTo(go.x, go.y, go.z, 0.35);
            }
            ceiling = lobbyPos.y + 6;                    // where the plaster falls from, unless a roof is found
            // the first solid block above the stage is the ceiling
            for (int y = 3; y < 24; y++)
                if (!level.getBlockState(BlockPos.containing(lobbyPos.x, lobbyPos.y + y,
                        lobbyPos.z - 2)).isAir()) { ceiling = lobbyPos.y + y - 0.2; break; }
            // Watchers must be on the trip, free and not already in a camera path. They are added
            // to who, so online() keeps them, and to BUSY, so the stage clears them at the end.
            for (ServerPlayer p : level.players()) if (!who.contains(p.getUUID()) && MischiefTrip.here(p)
                    && !busy(p) && !com.melmelix.cinema.SceneCam.playing(p)
                    // free players within 48 blocks join in to watch
                    && p.position().distanceToSqr(lobbyPos) < 48 * 48) {
                who.add(p.getUUID());
                watching.add(p.getUUID());
                BUSY.add(p.getUUID());
                // here is online()'s fresh list, so adding to it only affects this tick's camera
                // start and captions.
                here.add(p);
            }
            SceneCam.play(here, before());
        }

        /** A quake: screen shake for everyone watching and the rumble, by strength. */
        private void quake(List<ServerPlayer> here, int step) {
            for (ServerPlayer p : here) switch (step) {
                case 0 -> com.melmelix.cinema.ScreenFx.shake(p, 24, 0.55F);
                case 1 -> com.melmelix.cinema.ScreenFx.shake(p, 50, 1.6F);
                default -> com.melmelix.cinema.ScreenFx.shake(p, 44, 0.75F);
            }
            Vec3 c = offsetFromLobby(-1.0, 2.0, -3.0);
            if (step == 0) {
                sound(c, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE, 2.5F, 0.55F);
                sound(c, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1.2F, 0.35F);
            } else if (step == 1) {
                sound(c, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.3F);
                sound(c, net.minecraft.sounds.SoundEvents.WARDEN_DIG, 2.0F, 0.6F);
                sound(c, net.minecraft.sounds.SoundEvents.DEEPSLATE_FALL, 2.0F, 0.5F);
                plaster(60);
            } else {
                sound(c, net.minecraft.sounds.SoundEvents.WARDEN_DIG, 1.4F, 0.5F);
            }
        }

        /** Plaster dust from the ceiling: falling dust, a lower cloud, tumbling chunks and a haze. */
        private void plaster(int n) {
            var dust = new net.minecraft.core.particles.BlockParticleOption(
                    ParticleTypes.FALLING_DUST, net.minecraft.world.level.block.Blocks.WHITE_CONCRETE_POWDER.defaultBlockState());
            var bits = new net.minecraft.core.particles.BlockParticleOption(
                    ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.CALCITE.defaultBlockState());
            for (int i = 0; i < 6; i++) {
                double x = lobbyPos.x - 6 + level.random.nextDouble() * 10,
                        z = lobbyPos.z - 6 + level.random.nextDouble() * 6;
                // Each of the six spots gets n/6 flakes and n/12 cloud motes. With n = 14 that is
                // 2 and 1, and with n = 6 it is 1 and 0.
                level.sendParticles(dust, x, ceiling, z, n / 6, 1.4, 0.05, 1.4, 0);          // flakes
                level.sendParticles(dust, x, lobbyPos.y + 3 + level.random.nextDouble() * 2, // the cloud
                        z, n / 12, 1.0, 0.6, 1.0, 0);
                level.sendParticles(bits, x, lobbyPos.y + 2.6 + level.random.nextDouble() * 1.4,
                        z, 3, 0.8, 0.3, 0.8, 0);                                            // tumbling chunks
            }
            level.sendParticles(ParticleTypes.WHITE_ASH, lobbyPos.x - 1, lobbyPos.y + 3, lobbyPos.z - 3,
                    n, 4.0, 1.5, 3.0, 0.01); // a haze over the room
        }

        /** The agents stagger a short step; the carrier always away from the case. */
        private void lurch(double speed) {
            for (CastEntity c : new CastEntity[] {lead, partner, carrier, rear}) {
                if (c == null) continue;
                c.getNavigation().stop();
                c.setPoseKey("stagger");
                double dx = (level.random.nextDouble() - 0.5) * 1.6,
                       dz = (level.random.nextDouble() - 0.5) * 1.2;
                // The carrier always steps the same way, toward -x and -z, matching the direction
                // the case is thrown.
                if (c == carrier) { dx = -0.4; dz = -0.2; }
                c.walkTo(c.getX() + dx, c.getY(), c.getZ() + dz, speed);
            }
            loki.getNavigation().stop();
        }

        /** The carrier loses the case: it flies out of his hands as an item that can't be picked up. */
        private void drop(List<ServerPlayer> here) {
            carrier.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            carrier.setPoseKey("hands_up");
            Vec3 c = carrier.position().add(-0.3, 1.0, 0);
            box = new net.minecraft.world.entity.item.ItemEntity(level, c.x, c.y, c.z, caseItem());
            // The case is a plain item entity. setNeverPickUp keeps players from collecting the
            // prop.
            box.setNeverPickUp();
            // The case is thrown toward -x and -z, roughly toward the low floor shot.
            box.setDeltaMovement(-0.16, 0.13, -0.03);
            add(box); // registered so the scene discards it at the end
            sound(c, net.minecraft.sounds.SoundEvents.CHAIN_BREAK, 1.0F, 0.6F);
            sound(c, net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_FALL, 1.0F, 0.8F);
            comms(here, "agent", "lobbyx.3", 50);
        }

        /** The case springs open and the tesseract prop tumbles out of it. */
        private void spring() {
            Vec3 c = box != null ? box.position() : offsetFromLobby(-3.6, 0, -3.8);
            sound(c, net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN, 1.2F, 0.8F);
            sound(c, net.minecraft.sounds.SoundEvents.CHAIN_HIT, 0.8F, 1.2F);
            sound(c, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.4F);
            sound(c, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.6F);
            cube = cubeProp(new Vec3(c.x - 0.15, c.y + 0.3, c.z), new Vec3(-0.12, 0.16, -0.04));
            level.sendParticles(new DustParticleOptions(BLUE, 1.4F), c.x, c.y + 0.4, c.z, 30, 0.25, 0.2, 0.25, 0.02);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.4, c.z, 10, 0.2, 0.2, 0.2, 0.04);
        }

        /** Replaces the tesseract prop with a new locked container, moving at {@code motion}. */
        private ContainerEntity cubeProp(Vec3 at, Vec3 motion) {
            // Only one tesseract prop exists at a time. The old one is removed before the rift
            // spits a new one.
            if (cube != null && !cube.isRemoved()) cube.discard();
            ContainerEntity e = ContainerEntity.spawn(level, ContainerKind.TESSERACT, at, false);
            e.addTag("melmelix_locked");
            e.setDeltaMovement(motion);
            return add(e);
        }

        /** Where the tesseract is now, falling back to the case or the stage. */
        Vec3 cubeAt() {
            if (cube != null && !cube.isRemoved()) return cube.position();
            // Before the spring, the tesseract is assumed to sit just beside the case, or at the
            // floor mark of the low shot.
            return box != null ? box.position().add(-0.2, 0, 0) : offsetFromLobby(-3.8, 0, -3.8);
        }

        /** Loki breaks his chains: a green burst and ring, two chain links flung off, and the two nearest
         *  agents shoved back. */
        private void breakFree(List<ServerPlayer> here) {
            loki.setAct(0);
            loki.blinkTo(loki.position(), loki.getYRot());
            Vec3 w = loki.position().add(0, 1.1, 0);
            level.sendParticles(new DustParticleOptions(GREEN, 2.0F), w.x, w.y, w.z, 40, 0.6, 0.5, 0.6, 0.06);
            for (int i = 0; i < 24; i++) {                    // a ring on the floor around his feet
                double a = i * Math.PI / 12;
                level.sendParticles(new DustParticleOptions(GREEN, 1.2F),
                        w.x + Math.cos(a) * 1.4, lobbyPos.y + 0.3, w.z + Math.sin(a) * 1.4, 1, 0, 0, 0, 0);
            }
            sound(w, net.minecraft.sounds.SoundEvents.CHAIN_BREAK, 1.4F, 0.7F);
            sound(w, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 0.5F, 1.6F);
            // two broken chain links fly off either side
            for (int s = -1; s <= 1; s += 2) {
                var link = new net.minecraft.world.entity.item.ItemEntity(level, w.x, w.y, w.z,
                        new ItemStack(net.minecraft.world.item.Items.CHAIN));
                link.setNeverPickUp();
                link.setDeltaMovement(0.18 * s, 0.22, 0.08 * s);
                add(link);
            }
            for (ServerPlayer p : here) com.melmelix.cinema.ScreenFx.flash(p, 0x5CF27A, 7);
            for (CastEntity c : new CastEntity[] {lead, partner}) {
                Vec3 off = c.position().subtract(loki.position());
                // An agent standing exactly on Loki is pushed toward +x, so normalize never
                // divides by zero.
                Vec3 d = off.horizontalDistanceSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
                        : new Vec3(off.x, 0, off.z).normalize();
                c.setPoseKey("stagger");
                c.walkTo(c.getX() + d.x * 1.6, c.getY(), c.getZ() + d.z * 1.6, 1.3); // shoved away from him
            }
        }

        /** Loki blinks to the tesseract and takes it; the agents point at him. */
        private void grab() {
            Vec3 c = cubeAt();
            // Loki blinks half a block off the tesseract to the +x side and faces -x, toward where
            // the rift opens 2.6 blocks further in -x.
            loki.blinkTo(new Vec3(c.x + 0.5, lobbyPos.y, c.z + 0.4), -90.0F);
            if (cube != null) cube.discard();
            loki.setItemSlot(EquipmentSlot.MAINHAND, tesseract());
            loki.swing(InteractionHand.MAIN_HAND);
            sound(c, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.3F);
            for (CastEntity a : new CastEntity[] {lead, partner, rear}) {
                a.getNavigation().stop();
                a.setPoseKey("point");
                turn(a, yaw(a.position(), loki.position()));
            }
            carrier.setPoseKey("");
            turn(carrier, yaw(carrier.position(), loki.position()));
        }

        /** The raised hand in world space: above his head, offset to the side and a little forward by his
         *  facing. */
        Vec3 hand() {
            double r = Math.toRadians(loki.getYRot());
            // fx and fz are the forward vector for player yaw. (-fz, fx) is a perpendicular, so
            // the hand sits 0.36 to the side and 0.10 forward.
            double fx = -Math.sin(r), fz = Math.cos(r);
            return loki.position().add(-fz * 0.36 + fx * 0.10, 2.45, fx * 0.36 + fz * 0.10);
        }

        /** Loki raises the tesseract: sparks, a flash and crackle at his hand. */
        private void raise(List<ServerPlayer> here) {
            loki.setAct(2);
            Vec3 h = hand();
            sound(h, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 1.2F, 1.6F);
            sound(h, com.melmelix.registry.ModSounds.LIGHTNING_CRACKLE.get(), 1.2F, 1.2F);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 30, 0.4, 0.4, 0.4, 0.3);
            level.sendParticles(ParticleTypes.FLASH, h.x, h.y, h.z, 1, 0, 0, 0, 0);
            for (ServerPlayer p : here) com.melmelix.cinema.ScreenFx.flash(p, 0x9FD8FF, 6);
        }

        /** The rift's centre, or where it will stand beside him before it exists. */
        Vec3 gate() {
            // Before the rift exists, the gate is estimated at the same 2.6-block -x offset
            // openWay uses, raised to centre height.
            return rift != null ? rift.centre() : loki.position().add(-2.6, 1.7, 0);
        }

        /** The rift opens beside Loki, with a thread of light from his hand to it. */
        private void openWay(List<ServerPlayer> here) {
            // The rift stands on the stage floor 2.6 blocks toward -x, where Loki faces at the
            // grab.
            Vec3 foot = new Vec3(loki.getX() - 2.6, lobbyPos.y, loki.getZ());
            rift = new com.melmelix.rift.RiftEntity(
                    com.melmelix.registry.ModEntities.RIFT.get(), level);
            rift.setMode(3);
            rift.setScale(1.15F);
            rift.setFrame(true);
            rift.setPos(foot.x, foot.y, foot.z);
            add(rift);
            Vec3 g = rift.centre();
            sound(g, net.minecraft.sounds.SoundEvents.PORTAL_TRIGGER, 1.2F, 1.5F);
            sound(g, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 1.2F, 1.0F);
            // the thread of light from the hand to the rift
            Vec3 h = hand(), d = g.subtract(h);
            for (double k = 0; k <= 1.0; k += 0.05) {
                Vec3 q = h.add(d.scale(k));
                level.sendParticles(new DustParticleOptions(PALE, 1.1F), q.x, q.y, q.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, g.x, g.y, g.z, 40, 0.5, 0.8, 0.5, 0.08);
            for (ServerPlayer p : here) com.melmelix.cinema.ScreenFx.shake(p, 16, 0.4F);
        }

        /** Loki goes through the rift: a green puff where he stood, a blue burst at the rift, and he's gone. */
        private void through(List<ServerPlayer> here) {
            Vec3 g = gate();
            level.sendParticles(new DustParticleOptions(GREEN, 1.4F), loki.getX(), loki.getY() + 1.0, loki.getZ(),
                    26, 0.3, 0.6, 0.3, 0.02);
            level.sendParticles(new DustParticleOptions(BLUE, 1.6F), g.x, g.y, g.z, 40, 0.4, 0.8, 0.4, 0.05);
            // Loki is discarded here, so later beats guard on isRemoved and never reuse him.
            loki.discard();
            sound(g, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.7F);
            for (ServerPlayer p : here) com.melmelix.cinema.ScreenFx.flash(p, 0xBFE8FF, 6);
        }

        /** The rift throws the tesseract back out into the room; {@link #during} plays its landing. */
        private void spit() {
            Vec3 g = gate();
            // The tesseract is thrown toward +x, back into the room, from a little below and
            // beside the rift's centre.
            cube = cubeProp(new Vec3(g.x + 0.4, g.y - 0.4, g.z), new Vec3(0.62, 0.20, 0.07));
            cubeLanded = -1;
            level.sendParticles(ParticleTypes.FLASH, g.x, g.y, g.z, 1, 0, 0, 0, 0);
            sound(g, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.8F);
        }

        /** Per-tick effects: debris and flickering lights during the quake, the tesseract's glow, the
         *  energy at Loki's hand, his backing into the rift, the rift's ring, and the tesseract's landing. */
        private void during(int t, List<ServerPlayer> here) {
            // The debris runs only between the first quake and the second path, getting lighter
            // after tick 140.
            if (t > QUAKE && t < SECOND) { // falling plaster and debris, tapering off
                if (t % 3 == 0) plaster(t < 140 ? 14 : 6);
                if (t % 9 == 0) {
                    // x spreads over -3 to +1 around the stage, near the quake's sound point.
                    Vec3 c = offsetFromLobby(-1 + level.random.nextDouble() * 4 - 2, 4, -3);
                    net.minecraft.sounds.SoundEvent s = switch (level.random.nextInt(4)) {
                        case 0 -> net.minecraft.sounds.SoundEvents.CHAIN_HIT;
                        case 1 -> net.minecraft.sounds.SoundEvents.GRAVEL_FALL;
                        case 2 -> net.minecraft.sounds.SoundEvents.LANTERN_FALL;
                        default -> net.minecraft.sounds.SoundEvents.DEEPSLATE_FALL;
                    };
                    sound(c, s, 1.0F, 0.6F + level.random.nextFloat() * 0.4F);
                }
                int flash = switch (t) { // the lights flicker out on these ticks
                    case 99 -> 3; case 104 -> 2; case 108 -> 5;
                    // Each value is the length of a black flash. Ticks 99 to 150 all fall inside
                    // the debris window.
                    case 115 -> 2; case 121 -> 4; case 133 -> 2; case 150 -> 3; default -> 0; };
                if (flash > 0) {
                    for (ServerPlayer p : here) com.melmelix.cinema.ScreenFx.flash(p, 0, flash);
                    sound(offsetFromLobby(0, 4, -2), net.minecraft.sounds.SoundEvents.COPPER_BULB_TURN_OFF,
                            0.7F, 0.6F);
                }
            }
            if (cube != null && !cube.isRemoved() && t % 3 == 0) {
                Vec3 c = cube.position();
                level.sendParticles(new DustParticleOptions(BLUE, 0.9F), c.x, c.y + 0.25, c.z, 3, 0.15, 0.12, 0.15, 0);
            }
            // the tesseract's energy around Loki from the raise until he steps through
            if (loki != null && !loki.isRemoved() && t >= RAISE && t < THROUGH) {
                // Before Loki's act becomes 2, the energy centres on his chest instead of his
                // raised hand.
                Vec3 h = loki.act() == 2 ? hand() : loki.position().add(0, 1.2, 0);
                if (t % 2 == 0) {
                    level.sendParticles(new DustParticleOptions(t % 4 == 0 ? BLUE : PALE, 1.0F),
                            h.x, h.y, h.z, 4, 0.25, 0.25, 0.25, 0.01);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 2, 0.3, 0.3, 0.3, 0.12);
                }
                if (t % 6 == 0) {   // a jagged bolt from the hand to a random point around him
                    Vec3 to = loki.position().add((level.random.nextDouble() - 0.5) * 2.4,
                            level.random.nextDouble() * 1.8, (level.random.nextDouble() - 0.5) * 2.4);
                    Vec3 d = to.subtract(h);
                    Vec3 q = h;
                    for (int i = 1; i <= 8; i++) {
                        // The bolt is eight jittered segments, each filled in with three motes,
                        // which gives a jagged line of 24 motes.
                        Vec3 nq = h.add(d.scale(i / 8.0)).add(
                                (level.random.nextDouble() - 0.5) * 0.25,
                                (level.random.nextDouble() - 0.5) * 0.25,
                                (level.random.nextDouble() - 0.5) * 0.25);
                        for (int j = 0; j < 3; j++) {
                            Vec3 m = q.lerp(nq, j / 3.0);
                            level.sendParticles(new DustParticleOptions(PALE, 0.6F), m.x, m.y, m.z, 1, 0, 0, 0, 0);
                        }
                        q = nq;
                    }
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z, 3, 0.1, 0.1, 0.1, 0.1);
                }
                if (t % 14 == 0) sound(h, com.melmelix.registry.ModSounds.LIGHTNING_CRACKLE.get(),
                        0.9F, 1.1F + level.random.nextFloat() * 0.4F);
            }
            // From tick 246 to 253 he slides 0.3 a tick toward -x, about 2.4 blocks, into the rift
            // while facing +x, backwards.
            if (loki != null && !loki.isRemoved() && t > 245 && t < THROUGH) { // he backs into the rift
                loki.getNavigation().stop();
                loki.moveTo(loki.getX() - 0.3, loki.getY(), loki.getZ(), 90.0F, 0.0F);
                loki.setYHeadRot(90.0F); loki.setYBodyRot(90.0F);
            }
            // The ring stops at SHUT even if the rift entity lingers while it closes.
            if (rift != null && !rift.isRemoved() && t < SHUT && t % 4 == 0) {
                Vec3 g = rift.centre();
                portalRing(level, g, 90.0F, 1.9, 6);
            }
            // Only a landing after the spit counts. The first touchdown bumps the cube up and
            // multiplies its horizontal speed by 1.6, giving one bounce.
            if (cube != null && !cube.isRemoved() && t > SPIT && cubeLanded < 0 && cube.onGround()) {
                cubeLanded = t;                    // the tesseract hits the floor and bounces
                Vec3 c = cube.position();
                sound(c, net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_FALL, 1.2F, 1.5F);
                sound(c, net.minecraft.sounds.SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0F, 1.6F);
                cube.setDeltaMovement(cube.getDeltaMovement().x * 1.6, 0.12, cube.getDeltaMovement().z * 1.6);
            } else if (cubeLanded > 0 && t == cubeLanded + 6 && cube != null && !cube.isRemoved()) {
                sound(cube.position(), net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_FALL, 0.7F, 1.8F);
                sound(cube.position(), net.minecraft.sounds.SoundEvents.CHAIN_HIT, 0.5F, 1.8F); // ...and settles
            }
        }

        /** Watchers just get their camera back; the scene's own players are marked and faded into the
         *  reclaim. */
        void finish(List<ServerPlayer> here) {
            List<ServerPlayer> cast = new ArrayList<>();
            for (ServerPlayer p : here) {
                // Watchers only had their camera borrowed. They get no progress mark and no fade.
                if (watching.contains(p.getUUID())) { com.melmelix.cinema.SceneCam.stop(p); continue; }
                com.melmelix.story.ChapterProgress.mark2(p, 0x10000000000L);
                cast.add(p);
            }
            if (!cast.isEmpty()) {
                // Players are held through the fade so they aren't picked up as free between this
                // scene and the reclaim.
                cast.forEach(p -> HOLD.add(p.getUUID()));
                com.melmelix.cinema.Fade.fade(cast, 20, 30, 25, 0,
                        () -> MischiefReclaim.after(level, cast));
            }
        }
    }

    /** Hold a player from outside a running scene. */
    static void hold(ServerPlayer p) { HOLD.add(p.getUUID()); }

    /** Whether a lobby scene is already running in this level. */
    static boolean lobbyRolling(ServerLevel level) {
        for (Scene s : SCENES) if (s instanceof Lobby && !s.over && s.level == level) return true;
        return false;
    }

    /** Releases the player and, if still on the trip, marks it done, sends them home and tells them. */
    static void homeNow(ServerPlayer p) {
        HOLD.remove(p.getUUID());
        // The hold is always released, even when a disconnected or departed player is left
        // unmarked.
        if (p.hasDisconnected() || !MischiefTrip.here(p)) return;
        com.melmelix.story.ChapterProgress.mark2(p, 0x20000000000L);
        com.melmelix.mischief.MischiefTrip.leaveNow(p);
        p.sendSystemMessage(Component.translatable("message.melmelix.mischief.home")
                .withStyle(ChatFormatting.AQUA));
    }

    /** Login pickup: replays the lobby or the reclaim, whichever the player's progress flags leave
     *  unfinished. */
    static void resume(ServerPlayer p) {
        // Players already in a scene or camera path are left alone, so a resume never stacks on a
        // running scene.
        if (busy(p) || com.melmelix.cinema.SceneCam.playing(p)
                || !(p.level() instanceof ServerLevel level)) return;
        long f = com.melmelix.story.ChapterProgress.flags2(p);
        // Lobby started but not finished: the lobby is replayed. Lobby finished but home not
        // marked: the reclaim resumes behind a black screen.
        if ((f & 0x8000000000L) != 0
                && (f & 0x10000000000L) == 0) {
            if (lobbyRolling(level)) return;
            lobby(level, java.util.List.of(p));
        } else if ((f & 0x10000000000L) != 0
                && (f & 0x20000000000L) == 0) {
            HOLD.add(p.getUUID());
            com.melmelix.cinema.Fade.black(java.util.List.of(p),
                    () -> MischiefReclaim.after(level, java.util.List.of(p)));
        }
    }

    /** Admin entry: plays one scene by name. Returns whether it could be started. */
    static boolean adminScene(ServerPlayer p, String which) {
        ServerLevel level = p.serverLevel();
        switch (which) {
            case "vault" -> { vault(p, () -> {}); return true; }
            case "drone" -> {
                if (!com.melmelix.mischief.MischiefTrip.here(p)) return false;
                // The invasion is stood down first so the drone scene opens it again from the
                // start.
                com.melmelix.mischief.MischiefInvasion.standDown(level);
                drone(level, java.util.List.of(p)); return true; }
            case "sever" -> {
                if (!com.melmelix.mischief.MischiefTrip.here(p)) return false;
                sever(level, java.util.List.of(p)); return true; }
            case "lobby" -> {
                if (!com.melmelix.mischief.MischiefTrip.here(p) || lobbyRolling(level)) return false;
                lobby(level, java.util.List.of(p)); return true; }
            case "briefing" -> { com.melmelix.mischief.MischiefPrelude.briefing(p, null, () -> {}); return true; }
            case "sighting" -> { if (!com.melmelix.mischief.MischiefTrip.here(p)) return false;
                com.melmelix.mischief.MischiefPrelude.sighting(level, java.util.List.of(p));
                return true; }
            case "lab" -> { if (!com.melmelix.mischief.MischiefTrip.here(p)) return false;
                com.melmelix.mischief.MischiefPrelude.lab(level, java.util.List.of(p));
                return true; }
            case "spectacle" -> { if (!com.melmelix.mischief.MischiefTrip.here(p)) return false;
                com.melmelix.mischief.MischiefInvasion.standDown(level);
                com.melmelix.mischief.MischiefPrelude.spectacle(level, java.util.List.of(p));
                return true; }
            case "respite" -> { net.minecraft.world.phys.Vec3 front = NycCity.landmark("tower");
                if (!com.melmelix.mischief.MischiefTrip.here(p) || front == null) return false;
                start(new com.melmelix.mischief.MischiefBeats.Respite(level, java.util.List.of(p), front));
                return true; }
            case "epilogue" -> { com.melmelix.mischief.MischiefEpilogue.play(p); return true; }
            case "reclaim" -> {
                if (!com.melmelix.mischief.MischiefTrip.here(p)) return false;
                // start the reclaim from a clean slate
                com.melmelix.story.ChapterProgress.clearMarks(p.server, p.getUUID(), "gom.reclaim");
                HOLD.add(p.getUUID());
                com.melmelix.cinema.Fade.black(java.util.List.of(p), () -> MischiefReclaim.after(level, java.util.List.of(p)));
                return true; }
            default -> { return false; }
        }
    }
}
