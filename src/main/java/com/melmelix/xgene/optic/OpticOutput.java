package com.melmelix.xgene.optic;

import com.melmelix.MelmeLixMod;
import com.mojang.serialization.Codec;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-player X-gene output level (1–10) for Optic Blast and Beam, and the curves derived
 * from it: cooldown, movement, kickback, bite rate and depth, fire and beam power.
 *
 * <p>Stored as a persistent attachment that is kept on death. Clients ask for changes
 * through {@link #requested}, which moves the level at most one step per request; the
 * server syncs the level out to clients.</p>
 */
public final class OpticOutput {

    public static final int MIN = 1;
    public static final int MAX = 10;
    /** The middle level, where the curves change shape. */
    public static final int MID = 5;

    /** Fire ticks at level one and from level five up (see {@link #maxFire}). */
    public static final int FIRE_LOW = 140;
    public static final int FIRE_HIGH = 100;

    /** Extra cooldown fraction at {@link #MID} and at {@link #MAX} (see {@link #cooldown}). */
    public static final float COOLDOWN_MID = 0.35F;
    public static final float COOLDOWN_MAX = 1.0F;
    public static final float LIFT_DAMAGE = 0.5F;

    /** The stored level, default 1, kept on death. */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");
    /**
     * Absent data falls back to MIN; copyOnDeath keeps the level across respawn.
     */
    public static final Supplier<AttachmentType<Integer>> LEVEL =
            ATTACHMENTS.register("optic_output", () -> AttachmentType.builder(() -> MIN)
                    .serialize(Codec.INT)
                    .copyOnDeath()
                    .build());

    /** Client-side handler for {@link Sync}; a no-op until the client replaces it. */
    public static Consumer<Sync> client = p -> {};

    private OpticOutput() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static int clamp(int level) {
        return Mth.clamp(level, MIN, MAX);
    }

    public static int level(Player p) {
        Integer v = p.getData(LEVEL);
        // Clamped on read, so a stored value outside 1 to 10 never reaches the curves.
        return v == null ? MIN : clamp(v);
    }

    /** 0 at level one, 1 at the cap — the single linear axis the ramps below are read over. */
    public static float t(int level) {
        // Example: level 4 gives 3/9, about 0.33.
        return (clamp(level) - MIN) / (float) (MAX - MIN);
    }

    /** Size factor: 1 at level one, 2 at five, 4 at ten. */
    public static float scale(int level) {
        int l = clamp(level);
        // Two slopes meet at MID: level 3 gives 1.5, level 8 gives 2 + 6/5 = 3.2.
        return l <= MID ? 1.0F + (l - MIN) / 4.0F : 2.0F + 2.0F * (l - MID) / 5.0F;
    }

    /** Environment effect factor: off at level one, 0.55 at two, 0.8 at three, full from four. */
    public static float env(int level) {
        int l = clamp(level);
        return l <= 1 ? 0.0F : l == 2 ? 0.55F : l == 3 ? 0.8F : 1.0F;
    }

    /** Fire ticks: 140 at level one, falling linearly to 100 at level five and above. */
    public static int maxFire(int level) {
        // Example: level 3 gives u = 0.5, so 120 ticks; from level 5 u stays at 1.
        float u = Math.min(1.0F, (clamp(level) - 1) / 4.0F);
        return Math.round(Mth.lerp(u, 140.0F, 100.0F));
    }

    /** Reload: higher output reloads slower. */
    public static int cooldown(int ticks, int level) {
        int l = clamp(level);
        // Up to MID the extra rises linearly to 0.35, then to 1.0 at MAX. Example: 40 ticks at
        // level 10 gives 80, at level 3 gives round(40 × 1.175) = 47.
        float more = l <= MID
                ? COOLDOWN_MID * (l - MIN) / (float) (MID - MIN)
                : Mth.lerp((l - MID) / (float) (MAX - MID), COOLDOWN_MID, COOLDOWN_MAX);
        return Math.round(ticks * (1.0F + more));
    }

    /** Movement factor: 0.9 at level one, 0.15 less per level, never below zero. */
    public static float moveFactor(int level) {
        // Reaches 0.15 at level 6, and 0 from level 7 up.
        return Math.max(0.0F, 0.9F - 0.15F * (clamp(level) - MIN));
    }

    /** Kickback multiplier: 1 at level one, rising to {@link #THRUST_MAX} at ten. */
    public static float thrust(int level) {
        // 0.6 here is THRUST_MAX minus 1; change both together.
        return 1.0F + 0.6F * t(level);
    }

    public static final int BITE_SLOW = 10;
    public static final double BITE_LOW = 1.0;
    public static final double BITE_HIGH = 5.0;

    /** Kickback multiplier at the top level. */
    public static final float THRUST_MAX = 1.6F;

    /** Ticks between bites of a held blast: {@link #BITE_SLOW} up to level two, shrinking to 2 at ten. */
    public static int biteEvery(int level) {
        float t = Math.max(0.0F, (clamp(level) - 2) / 8.0F);
        // Geometric fall from 10 to 2 across levels 2 to 10. Example: level 6 gives t = 0.5 and
        // round(10 × 0.447) = 4; the floor of 2 keeps the rate from reaching zero.
        return Math.max(2, Math.round(BITE_SLOW * (float) Math.pow(0.2F, t)));
    }

    /** Bite depth: {@link #BITE_LOW} up to level two, growing to {@link #BITE_HIGH} at ten. */
    public static double biteDepth(int level) {
        double t = Math.max(0.0, (clamp(level) - 2) / 8.0);
        // A 1.5 power keeps early levels shallow. Example: level 6 gives 1 + 4 × 0.354, about
        // 2.41.
        return BITE_LOW + (BITE_HIGH - BITE_LOW) * Math.pow(t, 1.5);
    }

    /**
     * The aimed beam's power at this level: the base {@link OpticBeam.Power#AIMED} values
     * scaled by {@link #scale}, with the environment effects (carve, scorch, fire, ignite)
     * also scaled by {@link #env}.
     */
    public static OpticBeam.Power power(int level) {
        OpticBeam.Power p = OpticBeam.Power.AIMED;
        float s = scale(level);
        float e = env(level);
        // Level one halves damage and pierce.
        float agg = clamp(level) == MIN ? 0.5F : 1.0F;
        return new OpticBeam.Power(
                p.damage() * s * agg,
                p.pierce() * s * agg,
                p.hitR() * s,
                p.carve() * s * e,
                Math.round(p.scorch() * (0.5F + 0.5F * s) * e),
                Math.min(0.95F, p.fire() + 0.10F * (s - 1.0F)) * e,
                p.push() * (1.0F + 0.25F * (s - 1.0F)),
                p.shake() * (1.0F + 0.30F * (s - 1.0F)),
                p.ignite() * (1.0F + 0.25F * (s - 1.0F)) * (e > 0.0F ? 1.0F : 0.0F));
    }

    /**
     * Client→server request. Server-authoritative: clamp to ±1 of the current step so a
     * spoofed packet cannot jump levels instantly.
     */
    static void requested(ServerPlayer player, int want) {
        // Requests from players who are not in control of the blast, or from spectators, change
        // nothing and get no reply.
        if (!OpticBlast.controlled(player) || player.isSpectator()) return;
        int was = level(player);
        // The outer clamp keeps the result in 1 to 10 even when the player is at an end of the
        // range.
        int now = clamp(Mth.clamp(want, was - 1, was + 1));
        if (now != was) player.setData(LEVEL, now);
        // Comparator click, pitched up with the level.
        Vec3 eye = player.getEyePosition();
        // The click plays even when the level did not move, so holding against a limit still gives
        // feedback. Pitch runs from 0.94 at level 1 to 1.75 at level 10.
        player.level().playSound(player, eye.x, eye.y, eye.z, SoundEvents.COMPARATOR_CLICK,
                SoundSource.PLAYERS, 0.35F, 0.85F + 0.09F * now);
        // Trackers and the player get the new level, with turned set.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new Sync(player.getId(), now, true));
    }

    /** Tell one client where its own level sits — runs on join, respawn, dimension change. */
    private static void tell(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Sync(player.getId(), level(player), false));
    }

    /** A player's output level; {@code turned} is set when it was sent after a change request. */
    public record Sync(int entity, int level, boolean turned) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("optic_output_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entity);
                    // The level goes out as one byte; this is enough for 1 to 10.
                    buf.writeByte(p.level);
                    buf.writeBoolean(p.turned);
                },
                buf -> new Sync(buf.readVarInt(), buf.readByte(), buf.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client→server: please move the dial to {@code level} (clamped to ±1 server-side). */
    public record SetLevel(int level) implements CustomPacketPayload {
        public static final Type<SetLevel> TYPE = new Type<>(MelmeLixMod.id("optic_output_set"));
        public static final StreamCodec<FriendlyByteBuf, SetLevel> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.level), buf -> new SetLevel(buf.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sends the output level to clients on login, respawn, dimension change, and to a
     * watcher when it starts tracking a gifted player.
     */
    @EventBusSubscriber(modid = "melmelix")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer p) tell(p);
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer p) tell(p);
        }

        @SubscribeEvent
        public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer p) tell(p);
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            // Watchers are told only about gifted targets; they learn other players' levels only
            // when those change.
            if (event.getTarget() instanceof ServerPlayer target
                    && event.getEntity() instanceof ServerPlayer watcher
                    && OpticBlast.gifted(target)) {
                PacketDistributor.sendToPlayer(watcher,
                        new Sync(target.getId(), level(target), false));
            }
        }
    }
}
