package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The exosuit assembly (or disassembly) sequence at the suit assembly gantry - the counterpart
 * of {@link SuitUp}. The player is held in place at the gantry while the pieces are put on in
 * stages, each with its own sounds and particles. The sequence can be skipped or fast-forwarded
 * through {@link CutsceneSkip}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ExoSuitUp {

    /**
     * Static holder only; never instantiated.
     */
    private ExoSuitUp() {}

    /** Total ticks of the sequence. */
    public static final int LENGTH = 92;

    /** Legs: arrive, whir, -, lock. */
    public static final int[] LEGS = {4, 10, 28, 36};
    /** Torso plate: arrive, whir, -, lock. */
    public static final int[] TORSO = {20, 26, 44, 52};
    /** Arms: arrive, whir, -, lock. */
    public static final int[] ARMS = {38, 44, 60, 68};
    /** Collar: arrive, whir, -, lock. */
    public static final int[] COLLAR = {54, 58, 70, 76};
    /** Power-core tick. */
    public static final int POWER = 76;

    /** Attribute modifier id that holds the player still during the sequence. */
    private static final ResourceLocation HOLD_ID = MelmeLixMod.id("exo_suit_up_hold");

    /**
     * One running sequence. start is not final because fast-forwarding moves it back a tick at a
     * time.
     */
    private static final class Active {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos gantry;
        final boolean off;
        long start;
        /**
         * Set once the sneak held when the scene began has been let go; fast-forward waits for it
         * so the same press does not skip at once.
         */
        boolean released;

        Active(UUID player, ResourceKey<Level> dimension, BlockPos gantry, long start, boolean off) {
            this.player = player;
            this.dimension = dimension;
            this.gantry = gantry;
            this.start = start;
            this.off = off;
        }
    }

    /** Running sequences, by player. */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

    static {
        // Registered when the class loads, so Cutscenes treats any player with an entry here as
        // held.
        Cutscenes.addHeldSource(p -> ACTIVE.containsKey(p.getUUID()));
    }

    /** True while the player is in an exosuit sequence. */
    public static boolean active(Player player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    /** Starts the sequence for the player at the gantry, or finishes at once when the player skips. */
    static void start(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, boolean off) {
        if (!(gantry.getLevel() instanceof ServerLevel level)) return;
        ExoBay bay = gantry.exoBay();
        long now = level.getGameTime();
        if (SuitUp.skips(player)) {
            // Skipped: no scene, just a short clack and hiss.
            bay.sceneAt = -1L;
            gantry.exoBayChanged();
            Vec3 at = SuitUp.standing(gantry);
            level.playSound(null, at.x, at.y + 1.0, at.z, ModSounds.SUIT_PLATE_CLACK.get(),
                    SoundSource.BLOCKS, 0.8f, 1.3f);
            level.playSound(null, at.x, at.y + 1.0, at.z, ModSounds.SUIT_HYDRAULIC_HISS.get(),
                    SoundSource.BLOCKS, 0.6f, 1.5f);
            return;
        }
        bay.sceneAt = now;
        bay.sceneOff = off;
        bay.scenePlayer = player.getUUID();
        gantry.exoBayChanged();
        ExoWorn.scene(player, now, off, gantry.facing().toYRot());
        // The gantry position is stored immutable so a later change to the block entity's position
        // object cannot move it.
        ACTIVE.put(player.getUUID(), new Active(player.getUUID(), level.dimension(),
                gantry.getBlockPos().immutable(), now, off));
        place(player, gantry);
        hold(player, true);
    }

    /** Stand the player at the gantry's standing spot, facing the gantry's direction. */
    private static void place(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        Vec3 at = SuitUp.standing(gantry);
        float yaw = gantry.facing().toYRot();
        player.teleportTo(player.serverLevel(), at.x, at.y, at.z, Set.of(), yaw, 0.0f);
        player.setYHeadRot(yaw);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0f;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (Active a : new ArrayList<>(ACTIVE.values())) {
            // While fast-forwarding, CutsceneSkip drives each scene through fastStep, so normal
            // stepping pauses to avoid a double advance.
            if (CutsceneSkip.fastForwarding()) continue;
            step(server, a);
        }
    }

    /**
     * @return the running sequences whose player and level are loaded, as skippable scenes
     */
    public static List<CutsceneSkip.Scene> skippableScenes(MinecraftServer server) {
        List<CutsceneSkip.Scene> out = new ArrayList<>();
        for (Active a : ACTIVE.values()) {
            ServerLevel level = server.getLevel(a.dimension);
            ServerPlayer player = server.getPlayerList().getPlayer(a.player);
            if (level == null || player == null) continue;
            out.add(new CutsceneSkip.Scene(a, level, Vec3.atCenterOf(a.gantry),
                    () -> ACTIVE.get(a.player) == a,
                    () -> fastStep(server, a),
                    LENGTH + 5,
                    () -> {
                        ServerPlayer watched = server.getPlayerList().getPlayer(a.player);
                        return watched == null ? List.of() : List.of(watched);
                    }));
        }
        return out;
    }

    /** Fast-forward tick: move the start back one tick, re-render, then step as usual. */
    private static void fastStep(MinecraftServer server, Active a) {
        if (!a.released) return; // only once the sneak held at the start was let go
        // Moving start back by one tick and then stepping at the current time advances the scene
        // two ticks per server tick.
        a.start--;
        ServerLevel level = server.getLevel(a.dimension);
        ServerPlayer player = server.getPlayerList().getPlayer(a.player);
        if (level != null && level.getBlockEntity(a.gantry) instanceof SuitAssemblyGantryBlockEntity g
                && player != null) {
            ExoBay bay = g.exoBay();
            // Only the bay owned by this player and still showing a scene is rewritten.
            if (player.getUUID().equals(bay.scenePlayer) && bay.sceneAt >= 0) {
                bay.sceneAt = a.start;
                g.exoBayChanged();
            }
            ExoWorn.scene(player, a.start, a.off, g.facing().toYRot());
        }
        step(server, a);
    }

    private static void step(MinecraftServer server, Active a) {
        ServerLevel level = server.getLevel(a.dimension);
        ServerPlayer player = server.getPlayerList().getPlayer(a.player);
        SuitAssemblyGantryBlockEntity gantry = level == null ? null
                : level.getBlockEntity(a.gantry) instanceof SuitAssemblyGantryBlockEntity g ? g : null;
        if (player == null || gantry == null || !player.isAlive() || player.level() != level
                || player.isSpectator() || player.distanceToSqr(SuitUp.standing(gantry)) > 9.0) {
            end(server, a);
            return;
        }

        // Ticks since start. A start moved back by fast-forward makes this jump ahead.
        int t = (int) (level.getGameTime() - a.start);
        // Checked before hold() so the last tick releases the player instead of holding them
        // again.
        if (t >= LENGTH) { end(server, a); return; }
        hold(player, true);
        if (!a.released && !CutsceneSkip.sneakHeld(player)) a.released = true;
        Vec3 at = SuitUp.standing(gantry);
        // Every 10 ticks the player is snapped back if off by more than 0.2 blocks (0.04 squared)
        // or turned more than 2 degrees.
        if (t % 10 == 0 && (player.distanceToSqr(at) > 0.04
                || Mth.degreesDifferenceAbs(player.getYRot(), gantry.facing().toYRot()) > 2.0f)) place(player, gantry);
        // Taking the suit off plays the timeline backwards: at t = 10, effects sees 82.
        effects(level, gantry, a.off ? LENGTH - t : t, a.off);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Base height added to every piece's height above the gantry. */
    private static final float CHEST = 0.375f;

    private static void effects(ServerLevel level, SuitAssemblyGantryBlockEntity gantry, int t, boolean off) {
        BlockPos pos = gantry.getBlockPos();
        Direction face = gantry.facing();

        // Each part: {timings, height, half-width of the spark points}; timings are {arrive, whir, -, lock}.
        Object[][] parts = {
                {LEGS, 0.45f, 0.13f},
                {TORSO, 1.10f, 0.0f},
                {ARMS, 1.05f, 0.36f},
                {COLLAR, 1.50f, 0.0f},
        };
        for (Object[] p : parts) {
            int[] seg = (int[]) p[0];
            float h = CHEST + (float) p[1];
            float span = (float) p[2];
            Vec3 point = GantryDesign.point(pos, face, 0, h, 0);
            // The arrival hiss uses the raw height without CHEST, at the bay's stand point for
            // that piece.
            if (t == seg[0]) sound(level, ExoBay.stand(gantry, (float) p[1]), ModSounds.SUIT_HYDRAULIC_HISS.get(), 0.5f, 1.5f); // piece arrives
            if (t == seg[1]) sound(level, point, ModSounds.SUIT_SERVO_WHIR.get(), 0.6f, off ? 0.95f : 1.25f);
            if (t == seg[3]) {
                // piece locks on: clack plus sparks at each side
                sound(level, point, seg == LEGS ? ModSounds.SUIT_BOOT_LOCK.get()
                        : ModSounds.SUIT_PLATE_CLACK.get(), 0.9f, seg == COLLAR ? 1.5f : 1.15f);
                // Pieces with no width spark once at the centre; the others spark at both sides.
                for (float s : span > 0 ? new float[] {-span, span} : new float[] {0}) {
                    Vec3 fx = GantryDesign.point(pos, face, s, h, 0);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, fx.x, fx.y, fx.z, 5, 0.06, 0.08, 0.06, 0.12);
                    level.sendParticles(ParticleTypes.CRIT, fx.x, fx.y, fx.z, 2, 0.06, 0.06, 0.06, 0.08);
                }
            }
        }
        // Tick 78 follows the last lock at 76 in both directions. Played backwards, it falls at
        // real tick 14.
        if (t == 78) { // HUD boot, or power-down when taking the suit off
            Vec3 eye = GantryDesign.point(pos, face, 0, CHEST + 1.0, 0);
            sound(level, eye, off ? ModSounds.SUIT_REPULSOR_OFF.get()
                    : ModSounds.SUIT_HUD_BOOT.get(), 0.7f, 1.2f);
        }
        // Only when putting the suit on; reversed, tick 84 would land near the start.
        if (!off && t == 84) { // thruster puffs at the feet as the suit comes online
            for (float s : new float[] {-0.12f, 0.12f}) {
                Vec3 fx = GantryDesign.point(pos, face, s, CHEST + 0.04, 0);
                level.sendParticles(ParticleTypes.CLOUD, fx.x, fx.y, fx.z, 3, 0.05, 0.01, 0.05, 0.02);
            }
            sound(level, GantryDesign.point(pos, face, 0, CHEST + 0.1, 0),
                    ModSounds.SUIT_THRUSTER_WHINE.get(), 0.5f, 1.4f);
        }
    }

    private static void end(MinecraftServer server, Active a) {
        ACTIVE.remove(a.player);
        ServerPlayer player = server.getPlayerList().getPlayer(a.player);
        if (player != null) {
            hold(player, false);
        }
    }

    /** Immobilize the player for the sequence (movement speed and jump strength), or release them. */
    private static void hold(ServerPlayer player, boolean on) {
        for (Holder<Attribute> holder : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance in = player.getAttribute(holder);
            // Entities that lack the attribute are skipped.
            if (in == null) continue;
            // The hasModifier checks let hold run every tick without adding the same modifier
            // twice.
            if (on && !in.hasModifier(HOLD_ID)) {
                // ADD_MULTIPLIED_TOTAL at -1.0 multiplies the final value by zero, so speed and
                // jump go to 0 whatever other modifiers do.
                in.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!on && in.hasModifier(HOLD_ID)) {
                in.removeModifier(HOLD_ID);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Active a = ACTIVE.remove(event.getEntity().getUUID());
        if (a != null && event.getEntity() instanceof ServerPlayer player) {
            // Transient modifiers are removed here so the player is not left frozen.
            hold(player, false);
        }
    }

    /**
     * Drops all sequences when the server stops, so none carry over to the next server started in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { ACTIVE.clear(); }
}
