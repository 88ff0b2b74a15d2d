package com.melmelix.gamma.chamber;

import com.melmelix.MelmeLixMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server → client sync of running chambers: the server sends each run's
 * (origin, rot, subject, ticks), and the client keeps the last thing heard.
 * A negative tick count retires a run.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ChamberNet {

    private ChamberNet() {}

    /**
     * One run's facts. {@code -1} ticks retires the run.
     */
    public record RunMsg(BlockPos origin, int rot, int subject, int ticks) implements CustomPacketPayload {
        public static final Type<RunMsg> TYPE =
                new Type<>(MelmeLixMod.id("gamma_chamber_run"));
        public static final StreamCodec<FriendlyByteBuf, RunMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBlockPos(m.origin);
                    // Written as one byte and read back signed, so rot must fit -128..127; callers
                    // mask it with & 3.
                    buf.writeByte(m.rot);
                    buf.writeVarInt(m.subject);
                    // Shifted by one so the retire value -1 is sent as 0, keeping a VarInt from
                    // spending five bytes on a negative number.
                    buf.writeVarInt(m.ticks + 1); // -1 → 0
                },
                buf -> new RunMsg(buf.readBlockPos(), buf.readByte(), buf.readVarInt(), buf.readVarInt() - 1));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Runs the client has heard about, keyed by origin. */
    public static final Map<BlockPos, Seen> RUNS = new ConcurrentHashMap<>();

    /** What the client remembers of a run. */
    public static final class Seen {
        public final BlockPos origin;
        public final int rot;
        public final int subject;
        public int ticks;   // the last tick count heard
        public int quiet;   // reset to 0 whenever the run is heard

        Seen(RunMsg m) {
            this.origin = m.origin;
            this.rot = m.rot;
            this.subject = m.subject;
            this.ticks = m.ticks;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("gchamber1");
        // enqueueWork moves heard() off the network thread onto the client main thread.
        r.playToClient(RunMsg.TYPE, RunMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> heard(m)));
    }

    private static void heard(RunMsg m) {
        if (m.ticks < 0) {
            RUNS.remove(m.origin);
            return;
        }
        Seen s = RUNS.get(m.origin);
        // Any change of subject or rotation is treated as a new run and replaces the entry.
        if (s == null || s.subject != m.subject || s.rot != m.rot) {
            // The key is made immutable, since a mutable BlockPos key could change after
            // insertion.
            RUNS.put(m.origin.immutable(), new Seen(m));
        } else if (Math.abs(s.ticks - m.ticks) > 2) {
            s.ticks = m.ticks;
        }
        Seen now = RUNS.get(m.origin);
        if (now != null) now.quiet = 0; // alive this tick
    }

    /** Send one run's facts to one player — a no-op on unreachable or already-gone targets. */
    static void send(ServerPlayer p, RunMsg msg) {
        if (p == null || p.connection == null || p.hasDisconnected()) return;
        // A send failure is swallowed so one bad connection can't break the server loop.
        try { PacketDistributor.sendToPlayer(p, msg); } catch (RuntimeException quiet) { /* dropped */ }
    }
}
