package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.kolkata.client.GogglesClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Night-vision goggles for players in the hunt darkness.
 * <p>
 * The server owns the whole battery loop: toggling, draining while lit,
 * a flicker before the battery dies, and slow recharge while off. Lit goggles
 * apply {@link MobEffects#NIGHT_VISION} without particles; turning off or dying
 * clears it only if the goggles granted it. The client only mirrors the state
 * for its HUD.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HuntGoggles {

    // ───── battery ─────
    public static final int BATTERY = 500;

    // ───── tuning ─────
    /** Ticks the death-flicker lasts. */
    public static final int FLICKER = 18;
    /** HUD packet cadence, ticks. */
    public static final int SYNC = 10;
    /** Idle recharge: one charge per {@link #RECHARGE} ticks while off. */
    public static final float RECHARGE = 1.5f;
    /** Duration of the granted night vision, ticks. */
    private static final int NV_TICKS = 400;
    /** Refresh the night vision once its remaining duration drops below this. */
    private static final int NV_REFRESH = 300;

    // ───── state flags (HUD bitfield) ─────
    public static final int F_SHOWN = 1, F_ON = 2, F_DEAD = 4, F_FLICKER = 8;

    private HuntGoggles() {}

    // ───── server-side per-player state ─────
    private static final class Pair {
        float charge = BATTERY;
        boolean on, dead, nv;
        /**
         * -1 is never a valid flag set, so the first send always goes out.
         */
        int flicker, lastFlags = -1;
        boolean told;
    }
    private static final Map<UUID, Pair> PAIRS = new HashMap<>();

    // ───── network: state → client HUD; toggle → server ─────
    public record State(int flags, float charge) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("kolkata_goggles"));
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.flags); b.writeFloat(m.charge); },
            b -> new State(b.readVarInt(), b.readFloat()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Toggle(int n) implements CustomPacketPayload {
        public static final Type<Toggle> TYPE = new Type<>(MelmeLixMod.id("kolkata_goggles_toggle"));
        public static final StreamCodec<FriendlyByteBuf, Toggle> CODEC = StreamCodec.of(
            (b, m) -> b.writeVarInt(m.n), b -> new Toggle(b.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            var r = event.registrar("kolkata_goggles1");
            r.playToClient(State.TYPE, State.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> GogglesClient.state(m.flags, m.charge)));
            r.playToServer(Toggle.TYPE, Toggle.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) toggle(p);
            }));
        }
    }

    /** Client keybind → server; the server checks whether the player may toggle. */
    public static void sendToggle() {
        PacketDistributor.sendToServer(new Toggle(1));
    }

    /** Whether the player's goggles are on and lit — used as {@link GammaBeastEntity#glint}. */
    public static boolean on(ServerPlayer p) {
        Pair g = p == null ? null : PAIRS.get(p.getUUID());
        // Both flags are needed, because during the flicker on stays true while nv switches
        // between lit and dark.
        return g != null && g.on && g.nv;
    }

    // ───── toggle ─────
    static void toggle(ServerPlayer p) {
        Pair g = PAIRS.get(p.getUUID());
        // A toggle from a player who is outside the darkness, is a spectator, or has no state yet
        // is ignored, with no sound.
        if (g == null || !HuntDark.darkAt(p) || p.isSpectator()) return;
        p.serverLevel().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
            SoundEvents.LEVER_CLICK, SoundSource.PLAYERS, 0.35f, g.on ? 1.4f : 1.8f);
        if (g.on) {
            g.on = false;
            g.flicker = 0;
            nv(p, g, false);
        } else if (g.dead) {
            p.playNotifySound(SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.4f, 1.6f);
        } else if (g.charge > 0f) {
            g.on = true;
            nv(p, g, true);
            p.playNotifySound(SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.25f, 2.0f);
        }
        send(p, g, true);
    }

    // ───── server tick — the whole battery loop ─────
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // State from a previous server run is dropped, and the glint check is hooked up again for
        // this server.
        PAIRS.clear();
        GammaBeastEntity.glint = HuntGoggles::on;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            boolean in = HuntDark.darkAt(p) && !p.isSpectator();
            Pair g = PAIRS.get(p.getUUID());
            // Leaving the darkness or becoming a spectator drops the state entirely, so coming
            // back starts with a full battery and the hint shows again.
            if (!in) {
                if (g != null) takeOff(p, g);
                continue;
            }
            if (g == null) { g = new Pair(); PAIRS.put(p.getUUID(), g); }
            tick(p, g);
        }
        // Drop states of players who are no longer online.
        Iterator<Map.Entry<UUID, Pair>> it = PAIRS.entrySet().iterator();
        while (it.hasNext()) if (server.getPlayerList().getPlayer(it.next().getKey()) == null) it.remove();
    }

    private static void tick(ServerPlayer p, Pair g) {
        // The hint shows once per state, meaning once per entry into the darkness.
        if (!g.told) {
            g.told = true;
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.goggles.hint",
                Component.keybind("key.melmelix.hunt_goggles")).withStyle(ChatFormatting.GREEN), false);
        }
        if (g.flicker > 0) {
            g.flicker--;
            // the chance of a lit tick fades as the flicker runs out
            boolean lit = g.flicker > 0 && p.getRandom().nextFloat() < 0.35f + 0.4f * g.flicker / (float) FLICKER;
            nv(p, g, lit);
            // The battery dies only once the flicker has run out, so the goggles stay on through
            // the whole flicker and toggling off cancels it.
            if (g.flicker == 0) {
                g.on = false;
                g.dead = true;
                nv(p, g, false);
                p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.4f, 1.9f);
            }
        } else if (g.on) {
            g.charge = Math.max(0f, g.charge - 1f);
            if (g.charge <= 0f) {
                // An empty battery starts the flicker and leaves the current night vision alone;
                // the next tick takes the flicker branch.
                g.flicker = FLICKER;
            } else {
                nv(p, g, true);
            }
        } else {
            // A dead battery stays dead until it is full again: 500 charge at 1/1.5 per tick takes
            // 750 ticks, while a battery that is merely low can be relit as soon as it has charge.
            g.charge = Math.min(BATTERY, g.charge + 1f / RECHARGE);
            if (g.dead && g.charge >= BATTERY) {
                g.dead = false;
                p.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.3f, 2.0f);
            }
        }
        send(p, g, p.tickCount % SYNC == 0);
    }

    private static void nv(ServerPlayer p, Pair g, boolean lit) {
        if (lit) {
            var cur = p.getEffect(MobEffects.NIGHT_VISION);
            // Refresh only when the goggles do not yet hold the effect or it has under NV_REFRESH
            // ticks left, so a lit tick does not re-add the effect every tick; with 400 and 300 it
            // is re-added about every 100 ticks.
            if (!g.nv || cur == null || cur.getDuration() < NV_REFRESH) {
                // An existing night vision effect not granted by the goggles is adopted, not overwritten.
                if (cur == null || g.nv) {
                    p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, NV_TICKS, 0, true, false, false));
                }
                g.nv = true;
            }
        } else if (g.nv) {
            g.nv = false;
            var cur = p.getEffect(MobEffects.NIGHT_VISION);
            // Only an effect with hidden particles and no more than NV_TICKS left is removed, so a
            // longer or visible night vision from elsewhere outlives the goggles.
            if (cur != null && !cur.isVisible() && cur.getDuration() <= NV_TICKS) {
                p.removeEffect(MobEffects.NIGHT_VISION);
            }
        }
    }

    private static void send(ServerPlayer p, Pair g, boolean force) {
        int f = F_SHOWN | (g.on ? F_ON : 0) | (g.dead ? F_DEAD : 0) | (g.flicker > 0 ? F_FLICKER : 0);
        // During the flicker, ON follows the random lit state, so the flags change often and a
        // packet goes out on each change.
        if (g.flicker > 0) f = (f & ~F_ON) | (g.nv ? F_ON : 0); // while flickering, ON mirrors whether night vision is lit
        // Without force, a packet is sent only when the flags change; the regular SYNC ticks still
        // push the charge level.
        if (force || f != g.lastFlags) {
            g.lastFlags = f;
            // The charge is sent as a fraction from 0 to 1 of BATTERY.
            if (p.connection != null) PacketDistributor.sendToPlayer(p, new State(f, g.charge / (float) BATTERY));
        }
    }

    private static void takeOff(ServerPlayer p, Pair g) {
        nv(p, g, false);
        PAIRS.remove(p.getUUID());
        // Flags of 0 clear F_SHOWN, which tells the client to hide the HUD.
        if (p.connection != null) PacketDistributor.sendToPlayer(p, new State(0, 1f));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Pair g = PAIRS.remove(p.getUUID());
            // Removing the state first keeps the next tick's cleanup from handling this player
            // again.
            if (g != null) nv(p, g, false); // clear the night vision the goggles granted
        }
    }

    /** Clear any night vision the goggles granted before the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            Pair g = PAIRS.get(p.getUUID());
            // The states are cleared after the effects are removed, so night vision given by the
            // goggles does not stay on the saved players.
            if (g != null) nv(p, g, false);
        }
        PAIRS.clear();
    }
}
