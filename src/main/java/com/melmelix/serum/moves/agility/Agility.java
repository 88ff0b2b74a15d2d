/*
 * Receives traversal-move requests from the client, applies them on the server, and pushes sync
 * data back. Net registers both payloads. Each incoming MovePayload is queued onto the game thread
 * and passed to handle, which checks the able and runner gates, resets fall distance, plays
 * animation and sound, and awards XP through the rate-limited award. A wall run stores a
 * fall-clamp deadline in the per-player State map. onPlayerTick enforces that deadline until a
 * wall-run end or kick clears it, and logout drops the entry. SyncPayload carries server data to
 * whichever Consumer the client installed in client.
 */
package com.melmelix.serum.moves.agility;

import com.melmelix.MelmeLixMod;
import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherMastery;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server coordinator for the super-soldier mobility moves. Owns the network payloads, the
 * traversal gate, shared XP helpers (worn panther traversal feeds the Panther skill tree,
 * otherwise the serum mastery), and per-player state for the wall-run fall clamp.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Agility {
    /** Move ids carried by MovePayload. */
    public static final int SLIDE = 0;
    public static final int SLIDE_END = 1;
    public static final int VAULT = 2;
    public static final int WALL_RUN = 3;
    public static final int WALL_RUN_END = 4;
    public static final int WALL_KICK = 5;
    public static final int LEAP_HIT = 6;
    public static final int CHAIN = 7;
    public static final int MANTLE = 8;

    /** Client->server payload: move id plus a move-specific argument. */
    public record MovePayload(int move, int arg) implements CustomPacketPayload {
        /**
         * The codec writes move, then arg, as var-ints in that order, so the record's field order
         * is part of the wire format on both sides.
         */
        public static final Type<MovePayload> TYPE = new Type<>(MelmeLixMod.id("soldier_agility"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MovePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MovePayload::move,
                ByteBufCodecs.VAR_INT, MovePayload::arg,
                MovePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server->client payload: sync kind, ticks, value and entity ids. */
    public record SyncPayload(int kind, int ticks, float value, List<Integer> ids)
            implements CustomPacketPayload {
        /**
         * Fields are written as kind, ticks, value, then ids. The ids list goes out as a var-int
         * count followed by var-int entries.
         */
        public static final Type<SyncPayload> TYPE = new Type<>(MelmeLixMod.id("soldier_agility_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SyncPayload::kind,
                ByteBufCodecs.VAR_INT, SyncPayload::ticks,
                ByteBufCodecs.FLOAT, SyncPayload::value,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SyncPayload::ids,
                SyncPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Sync kinds. */
    public static final int SYNC_KINETIC = 0; // value = kinetic charge 0-1
    public static final int SYNC_FOCUS = 1;
    public static final int SYNC_LEAP = 2;
    public static final int SYNC_CHAIN_OPEN = 3;
    public static final int SYNC_CHAIN_CLOSE = 4;

    /** Animation lengths in ticks. */
    public static final int VAULT_TICKS = 8;
    public static final int WALL_RUN_TICKS = 24;
    public static final int WALL_KICK_TICKS = 12;

    private Agility() {
    }

    /** Per-player state: the wall-run fall-clamp deadline (game time) and last award times. */
    private static final class State {
        /**
         * -1 means no active clamp. Game time starts at zero, so the wallUntil >= now checks never
         * pass for it.
         */
        long wallUntil = -1;
        /**
         * Maps each award kind to the game time of its last successful award, which award reads
         * for the AWARD_GAP check.
         */
        final Map<String, Long> awarded = new HashMap<>();
    }

    /**
     * Keyed by player UUID. Entries are created lazily by award and WALL_RUN and removed on
     * logout.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();

    /** Registers the agility abilities. */
    public static void register() {
        TacticalFocus.register();
        VaultExecute.register();
        KineticSlam.register();
    }

    /** Client-installed hook receiving sync payloads. */
    public static Consumer<SyncPayload> client = p -> {
    };

    /** Base gate for any traversal move: able to move and not in water or lava. */
    public static boolean able(Player p) {
        // SoldierMoves.able is checked first. Water or lava blocks every move that calls this
        // gate, including vault, wall run, wall kick, mantle and the kinetic slam start.
        return SoldierMoves.able(p) && !p.isInWater() && !p.isInLava();
    }

    /** Traversal moves: a worn panther kit decides by its parkour skill; otherwise the soldier
     *  needs combat mode and the Wall Run unlock. */
    static boolean runner(ServerPlayer p) {
        // A worn panther kit overrides the serum path entirely, so combat mode and the Wall Run
        // unlock are not consulted.
        if (Panther.worn(p)) return Panther.parkour(p);
        return SuperSoldier.combat(p) && SerumMastery.unlocked(p, SerumUnlock.WALL_RUN);
    }

    /** Awards mastery XP, rate-limited per award kind. */
    static void award(ServerPlayer p, float xp, String what, boolean move) {
        State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());
        long now = p.level().getGameTime();
        Long last = s.awarded.get(what);
        // Skips when the same kind was awarded fewer than AWARD_GAP ticks ago. For example, with
        // last=100 and now=130, the gap is 30 < 40 and nothing is awarded; at now=140 it passes.
        // The now >= last test lets an award through if the stored time is ahead of the current
        // game time.
        if (last != null && now - last < AWARD_GAP && now >= last) return;
        // The timestamp is stored only for awards that pass, so attempts inside the gap don't push
        // the window forward.
        s.awarded.put(what, now);
        // Route to the panther tree when the kit is worn, otherwise to the serum mastery.
        if (Panther.worn(p)) PantherMastery.award(p, xp, move ? "sprint" : what);
        else SerumMastery.award(p, xp, move ? "sprint" : what);
    }

    /** Minimum ticks between awards of the same kind. */
    public static final int AWARD_GAP = 40;

    /**
     * Sends to this player only. KineticSlam uses it with SYNC_KINETIC and an empty id list.
     */
    static void sync(ServerPlayer p, int kind, int ticks, float value, List<Integer> ids) {
        PacketDistributor.sendToPlayer(p, new SyncPayload(kind, ticks, value, ids));
    }

    /**
     * The move and arg come from the client. The gated branches recheck the player's state here,
     * while SLIDE_END, LEAP_HIT and CHAIN hand straight off to their own classes.
     */
    static void handle(ServerPlayer p, int move, int arg) {
        switch (move) {
            case SLIDE -> {
                if (able(p) && SuperSoldier.combat(p)
                        && SerumMastery.unlocked(p, SerumUnlock.SHIELD_SLIDE)) ShieldSlide.start(p);
            }
            // Any nonzero arg is read as true.
            case SLIDE_END -> ShieldSlide.end(p, arg != 0);
            case VAULT -> {
                if (!able(p) || !runner(p)) return;
                p.resetFallDistance();
                SoldierAnims.play(p, SoldierMove.VAULT, VAULT_TICKS);
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.5f, 1.3f);
                award(p, 1.0f, "vault", true);
            }
            case WALL_RUN -> {
                if (!able(p) || !runner(p)) return;
                State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());
                // Deadline example: at game time 1000 this stores 1030, and onPlayerTick keeps
                // clearing fall distance through tick 1030.
                s.wallUntil = p.level().getGameTime() + WALL_RUN_TICKS + 6; // a few ticks of grace
                p.resetFallDistance();
                // arg 0 selects the left-side animation; any other value selects the right.
                SoldierAnims.play(p, arg == 0 ? SoldierMove.WALL_RUN_LEFT : SoldierMove.WALL_RUN_RIGHT, WALL_RUN_TICKS);
                award(p, 2.0f, "wall_run", true);
            }
            case WALL_RUN_END, WALL_KICK -> {
                State s = STATE.get(p.getUUID());
                // was records whether the wall run was still inside its deadline. A kick without a
                // live wall run still plays, but earns no XP.
                boolean was = s != null && s.wallUntil >= p.level().getGameTime();
                // Both end and kick clear the deadline, so the fall clamp stops from the next
                // tick.
                if (s != null) s.wallUntil = -1;
                SoldierAnims.stop(p, SoldierMove.WALL_RUN_LEFT);
                SoldierAnims.stop(p, SoldierMove.WALL_RUN_RIGHT);
                // WALL_RUN_END always stops after clearing. The kick gate mirrors runner but skips
                // the combat-mode check on the serum path.
                if (move != WALL_KICK || !able(p)
                        || !(Panther.worn(p) ? Panther.parkour(p) : SerumMastery.unlocked(p, SerumUnlock.WALL_RUN))) return;
                p.resetFallDistance();
                SoldierAnims.play(p, SoldierMove.WALL_KICK, WALL_KICK_TICKS);
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.35f, 1.5f);
                if (was) award(p, 2.0f, "wall_kick", true);
            }
            case LEAP_HIT -> VaultExecute.clientHit(p, arg);
            case CHAIN -> VaultExecute.chain(p);
            case MANTLE -> {
                // Mantle needs only able, not runner, so it works outside combat mode and without
                // the Wall Run unlock.
                if (!able(p)) return;
                p.resetFallDistance();
                // arg sets the animation length, clamped to 4..20 ticks. For example, 2 plays for
                // 4 ticks and 30 plays for 20.
                SoldierAnims.play(p, SoldierMove.MANTLE, Mth.clamp(arg, 4, 20));
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6f, 0.9f);
                // Picks the block one step ahead in the facing direction and one up. Its sound
                // type supplies the second sound, played at head height.
                BlockPos under = p.blockPosition().relative(p.getDirection()).above();
                p.level().playSound(null, p.getX(), p.getY() + 1.5, p.getZ(),
                        p.level().getBlockState(under).getSoundType(p.level(), under, p).getHitSound(),
                        SoundSource.PLAYERS, 0.5f, 0.8f);
                award(p, 1.0f, "mantle", true);
            }
            default -> { // unknown move id: ignored
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATE.get(p.getUUID());
        // Fall distance is zeroed every tick while the deadline holds, so a landing in that window
        // counts no accumulated fall height.
        if (s != null && s.wallUntil >= p.level().getGameTime()) p.resetFallDistance();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the wall-run deadline and award history, so a rejoining player starts with no gap
        // timers.
        STATE.remove(event.getEntity().getUUID());
    }

    /** Registers the move and sync payloads on the mod bus. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The version string must match between client and server for these payloads to
            // negotiate.
            PayloadRegistrar registrar = event.registrar("soldieragility1");
            // enqueueWork runs the handler on the main thread before any game state is touched.
            // Contexts whose player isn't a ServerPlayer are ignored.
            registrar.playToServer(MovePayload.TYPE, MovePayload.CODEC, (MovePayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer p) {
                    handle(p, payload.move(), payload.arg());
                }
            }));
            registrar.playToClient(SyncPayload.TYPE, SyncPayload.CODEC, (SyncPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                // Passes the payload to the installed client hook, which is a no-op lambda until
                // something replaces it.
                Agility.client.accept(payload);
            }));
        }
    }
}
