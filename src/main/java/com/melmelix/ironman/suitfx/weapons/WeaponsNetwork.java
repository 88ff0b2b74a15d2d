package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HbRepulsors;
import com.melmelix.power.BeamDuels;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The suit-weapons wire: weapon effect state and laser heat go server to clients, held
 * ability keys being released go client to server.
 *
 * <p>{@link WeaponFx} carries a firing entity's id, a set of flag bits saying which
 * weapons are active, and a packed {@code aux} word. The client side installs
 * {@link #clientFx} and {@link #clientHeat}; this class never draws anything itself.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class WeaponsNetwork {
    /**
     * Holds only static constants, packers and client hooks, so it is never instantiated.
     */
    private WeaponsNetwork() {
    }

    /** Client hook for {@link WeaponFx}; a no-op until installed. */
    public static Consumer<WeaponFx> clientFx = p -> {
    };

    /** Client hook for {@link HeatFx}; a no-op until installed. */
    public static Consumer<HeatFx> clientHeat = p -> {
    };

    /**
     * Flag bits for WeaponFx.flags. Each is a distinct power of two so any set of weapons can be
     * ORed together.
     */
    public static final int BEAM = 1;
    public static final int UNI_CHARGE = 2;
    public static final int UNI_FIRE = 4;
    public static final int LASERS = 8;
    public static final int WRIST = 16;
    public static final int PODS = 32;
    public static final int ARM_R = 64;
    public static final int ARM_L = 128;
    public static final int TURRETS = 256;
    public static final int FLARES = 512;
    public static final int SMISSILES = 1024;
    public static final int FLECHETTES = 2048;
    public static final int OVER = 4096;
    /**
     * Kept far above the weapon bits so it never collides with a later flag added after OVER.
     */
    public static final int WRIST_LEFT = 1 << 29;

    /**
     * Packs the ordnance fields: missile tier in bits 24-25, flechette arm (set = right)
     * in bit 26, flechette tier in bits 27-28. Tiers are clamped to 0..3.
     */
    public static int auxOrdnance(int missileTier, boolean flechetteRight, int flechetteTier) {
        // Uses bits 24-28, clear of the bits 0-23 written by aux(), so both words can be ORed into
        // one aux. For example, missile tier 2, right arm and flechette tier 1 give
        // (2<<24)|(1<<26)|(1<<27).
        return Math.max(0, Math.min(3, missileTier)) << 24 | (flechetteRight ? 1 << 26 : 0)
                | Math.max(0, Math.min(3, flechetteTier)) << 27;
    }

    public static int missileTier(int aux) {
        // Reads only two bits, so any value outside 0..3 comes back masked.
        return aux >> 24 & 3;
    }

    /** 1 = right, -1 = left. */
    public static int flechetteArm(int aux) {
        return (aux >> 26 & 1) != 0 ? 1 : -1;
    }

    public static int flechetteTier(int aux) {
        return aux >> 27 & 3;
    }

    /**
     * Packs the tier in the low byte, the Uni-Beam age in the next byte and the turret
     * tier (at most 3) from bit 16.
     */
    public static int aux(int tier, int uniAge, int turretTier) {
        // For example, tier 4, age 300 and turret tier 9 pack as 4 | 255<<8 | 3<<16. The age
        // saturates at 255 and the turret tier is capped at 3.
        return clamp(tier) | clamp(uniAge) << 8 | Math.min(clamp(turretTier), 3) << 16;
    }

    public static int turretTier(int aux) {
        // Masks a full byte, but aux() never stores more than 3 here. A word ORed with auxOrdnance
        // keeps its bits 24 and up out of this read.
        return (aux >> 16) & 0xFF;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // This string is the channel version; both sides must register the same one.
        PayloadRegistrar r = event.registrar("suitweapons1");
        // Handlers are pushed onto the main thread with enqueueWork because the hooks and ability
        // state are not touched from the network thread.
        r.playToClient(WeaponFx.TYPE, WeaponFx.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientFx.accept(p)));
        r.playToClient(HeatFx.TYPE, HeatFx.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientHeat.accept(p)));
        r.playToServer(HoldReleased.TYPE, HoldReleased.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Drops the packet unless it came from a player on the server side.
                    if (!(ctx.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    // A null result means the ordinal matches no ability; it then falls through
                    // every branch and is ignored.
                    GemAbility gem = GemAbility.byOrdinal(p.ability());
                    // Ignore the release while this ability is latched in a beam duel.
                    if (gem != null && gem == BeamDuels.latched(player)) {
                        return;
                    }
                    if (gem == GemAbility.SUIT_REPULSORS) {
                        Repulsors.released(player);
                    } else if (gem == GemAbility.SUIT_UNIBEAM) {
                        Unibeam.released(player);
                    } else if (gem == GemAbility.SUIT_TURRETS) {
                        MiniTurrets.released(player);
                    } else if (gem == GemAbility.SUIT_LASERS) {
                        ShoulderLasers.released(player);
                    } else if (gem == GemAbility.HB_REPULSOR) {
                        HbRepulsors.releasedKey(player);
                    }
                }));
    }

    /** A suit's weapon effect state — server to clients, keyed by the entity id. */
    public record WeaponFx(int entity, int flags, int aux) implements CustomPacketPayload {
        /**
         * The id must match on client and server, or the payload is rejected.
         */
        public static final Type<WeaponFx> TYPE = new Type<>(MelmeLixMod.id("suit_weapon_fx"));

        public static final StreamCodec<FriendlyByteBuf, WeaponFx> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Var-ints keep small ids and flag sets short. The write order must match the
                    // read order below.
                    buf.writeVarInt(p.entity);
                    buf.writeVarInt(p.flags);
                    buf.writeVarInt(p.aux);
                },
                buf -> new WeaponFx(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A laser heat step changed — server to clients, keyed by block pos. */
    public record HeatFx(long pos, int step) implements CustomPacketPayload {
        public static final Type<HeatFx> TYPE = new Type<>(MelmeLixMod.id("suit_laser_heat"));

        public static final StreamCodec<FriendlyByteBuf, HeatFx> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeLong(p.pos);
                    // Only the low eight bits are sent and the value is read back signed, so steps
                    // outside -128..127 wrap.
                    buf.writeByte(p.step);
                },
                buf -> new HeatFx(buf.readLong(), buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A held ability key was released — client to server, keyed by the {@link GemAbility} ordinal. */
    public record HoldReleased(int ability) implements CustomPacketPayload {
        public static final Type<HoldReleased> TYPE = new Type<>(MelmeLixMod.id("suit_weapon_release"));

        public static final StreamCodec<FriendlyByteBuf, HoldReleased> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.ability),
                buf -> new HoldReleased(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
