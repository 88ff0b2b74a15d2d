package com.melmelix.rider.moves.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderMoveNet;
import com.melmelix.rider.moves.RiderMoves;
import com.melmelix.rider.moves.RiderStatus;
import com.melmelix.rider.moves.kit1.Kit1Client;
import com.melmelix.rider.moves.kit2.Kit2Client;
import com.melmelix.rider.moves.kit3.Kit3Client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Display state for Rider GemMoves: active move mirrors, FX dispatch, listener hooks, render gate, and hold-release intake. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RiderMoveClient {

    /** One move's known state, keyed by the owner's entity id. */
    public record Active(GemAbility ability, int stage, int data, int target, Vec3 point,
            long start, long stageStart, long endedAt) {
        public boolean ended() {
            return endedAt >= 0;
        }

        public float ticks(float partial) {
            return now() - start + partial;
        }

        /** Ticks live since the current stage began. */
        public float stageTicks(float partial) {
            return now() - stageStart + partial;
        }

        public float sinceEnd(float partial) {
            return endedAt < 0 ? 0f : now() - endedAt + partial;
        }

        /** The target entity, or null when there is none or it is not loaded client-side. */
        public Entity targetEntity() {
            Minecraft mc = Minecraft.getInstance();
            return target >= 0 && mc.level != null ? mc.level.getEntity(target) : null;
        }
    }

    /** Client FX handler. Runs with the Hellfire palette latched to the payload's entity. */
    public interface FxHandler {
        void handle(RiderMoveNet.FxPayload payload);
    }

    /** Fires on every move transition for one ability, with the owning entity resolved. */
    public interface StateListener {
        void changed(Entity owner, Active before, Active after);
    }

    /** Owner entity id -> move. */
    private static final Map<Integer, Active> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Plain maps rather than concurrent ones: registration happens during setup, before packets
     * are dispatched.
     */
    private static final Map<Integer, FxHandler> FX = new HashMap<>();
    private static final Map<GemAbility, List<StateListener>> LISTENERS = new EnumMap<>(GemAbility.class);

    /** Ticks an ended entry stays visible through recent(). */
    private static final long KEEP_ENDED = 30;

    private RiderMoveClient() {
    }

    /** Local game time, or 0 without a level. */
    static long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** Active move for an entity, or null when free or ended. */
    public static Active active(Entity entity) {
        Active active = entity == null ? null : ACTIVE.get(entity.getId());
        return active == null || active.ended() ? null : active;
    }

    /** Active move, or one that ended within KEEP_ENDED ticks (for cast-time measurement). */
    public static Active recent(Entity entity) {
        Active active = entity == null ? null : ACTIVE.get(entity.getId());
        // Reading an expired ended entry also evicts it; the two-argument remove only drops it if
        // no newer state replaced it in the meantime.
        if (active != null && active.ended() && now() - active.endedAt > KEEP_ENDED) {
            ACTIVE.remove(entity.getId(), active);
            return null;
        }
        return active;
    }

    /** Registers an effect FX handler for a packet kind. */
    public static void onFx(int kind, FxHandler handler) {
        FX.put(kind, handler);
    }

    /** Registers a per-ability transition listener. */
    public static void listen(GemAbility ability, StateListener listener) {
        LISTENERS.computeIfAbsent(ability, a -> new ArrayList<>()).add(listener);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        RiderMoveNet.onState = RiderMoveClient::onState;
        RiderMoveNet.onFx = RiderMoveClient::onFxPayload;
        RiderMoveNet.onStatus = RiderMoveClient::onStatus;
        // The shared move logic asks this client mirror whether a player is mid-move.
        RiderMoves.clientBusy = p -> active(p) != null;
        NeoForge.EVENT_BUS.addListener(RiderMoveClient::onInput);
        // Leaving a server wipes the mirrored moves, statuses and FX state so none carry into the
        // next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ev) -> clear());
        RiderShake.setup();
        HellfireFx.setup();
        RiderHeadDrive.setup();
        Kit1Client.setup();
        Kit2Client.setup();
        Kit3Client.setup();
    }

    /** Logout wipe: clears the per-session client caches. */
    static void clear() {
        ACTIVE.clear();
        RiderStatus.CLIENT.clear();
        HellfireFx.clear();
        RiderShake.clear();
    }

    /** Packet intake: mirror state, dispatch transition listeners with the resolved entity. */
    private static void onState(RiderMoveNet.StatePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        GemAbility[] all = GemAbility.values();
        if (payload.ability() < 0 || payload.ability() >= all.length) {
            return;
        }
        GemAbility ability = all[payload.ability()];
        long now = now();
        Active before = ACTIVE.get(payload.owner());
        // An ended entry is treated as no prior move, so a fresh cast after an end restarts start
        // and stageStart.
        if (before != null && before.ended()) {
            before = null;
        }
        Vec3 point = payload.hasPoint() ? new Vec3(payload.x(), payload.y(), payload.z()) : null;
        Active after;
        // A negative stage means the move ended; with no live entry to end there is nothing to
        // mirror or report.
        if (payload.stage() < 0) {
            if (before == null) {
                return;
            }
            // The ended copy keeps every field of the live move and only stamps endedAt, so
            // sinceEnd and recent() measure from this tick.
            after = new Active(before.ability(), before.stage(), before.data(), before.target(),
                    before.point(), before.start(), before.stageStart(), now);
        } else {
            boolean sameMove = before != null && before.ability() == ability;
            // A newly seen move is backdated by the payload age, so a player who joins mid-move
            // sees its true elapsed ticks.
            long start = sameMove ? before.start() : now - payload.age();
            // stageStart carries over only while the same ability stays on the same stage.
            long stageStart = sameMove && before.stage() == payload.stage() ? before.stageStart() : now;
            after = new Active(ability, payload.stage(), payload.data(), payload.target(),
                    point, start, stageStart, -1);
        }
        // The entry is stored even when the owner entity is not loaded; listeners only fire once
        // the entity resolves.
        ACTIVE.put(payload.owner(), after);
        Entity owner = mc.level.getEntity(payload.owner());
        List<StateListener> listeners = LISTENERS.get(ability);
        if (listeners != null && owner != null) {
            for (StateListener listener : listeners) {
                // Listeners see null for both "nothing before" and "just ended", so a transition
                // to null means the move finished.
                listener.changed(owner, before, after.ended() ? null : after);
            }
        }
    }

    /** Dispatches one FX payload under its target entity's palette (exception-safe - a handler crash
     *  must never strand the latch). */
    private static void onFxPayload(RiderMoveNet.FxPayload payload) {
        FxHandler handler = FX.get(payload.kind());
        if (handler == null || Minecraft.getInstance().level == null) {
            return;
        }
        // The previous palette state is captured and restored in finally, so nested or failing
        // handlers leave the latch as it was.
        boolean was = HellfireFx.palette(payload.entity() < 0 ? null
                : Minecraft.getInstance().level.getEntity(payload.entity()));
        try {
            handler.handle(payload);
        } finally {
            HellfireFx.palette(was);
        }
    }

    /** Applies one status transition to the client registry (a non-positive duration expires it). */
    private static void onStatus(RiderMoveNet.StatusPayload payload) {
        // The per-entity map is created on first status, so a removal for an unknown entity leaves
        // an empty map behind.
        Map<Integer, float[]> statuses =
                RiderStatus.CLIENT.computeIfAbsent(payload.entity(), id -> new ConcurrentHashMap<>());
        if (payload.ticks() <= 0) {
            statuses.remove(payload.status());
        } else {
            // Stored as an absolute expiry tick plus strength; for example 40 ticks at game time
            // 1000 expires at 1040.
            statuses.put(payload.status(), new float[]{now() + payload.ticks(), payload.strength()});
        }
    }

    /** Zeroes movement input while the active move roots the player. */
    private static void onInput(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        Active active = active(player);
        if (active == null || !RiderPose.roots(player, active)) {
            return;
        }
        Input input = event.getInput();
        input.forwardImpulse = 0.0f;
        input.leftImpulse = 0.0f;
        input.jumping = false;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
    }

    /** Hold-hotkey release: tells the server a held move lets go. */
    public static void holdReleased(GemAbility ability) {
        // Only hold abilities listed in the mastery order send a release; anything else is dropped
        // on the client.
        if (ability != null && ability.isHold() && RiderMastery.ORDER.contains(ability)) {
            PacketDistributor.sendToServer(new RiderMoveNet.ReleasePayload(ability.ordinal()));
        }
    }

    /** True while the entity has an active move. */
    public static boolean busy(LivingEntity entity) {
        return active(entity) != null;
    }
}
