package com.melmelix.soulstone.forms;

import com.melmelix.MelmeLixMod;
import com.melmelix.soulstone.SoulStoneEntity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Everything that counts as SOUL-SIDE.
 *
 * The rule is one sentence: <em>a Soul is not attacked by a Soul.</em> That
 * covers the Soul Stone itself, every {@link SoulForm}, and anything carrying
 * the soul tag.
 *
 * Players are never tagged.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoulMarks {
    /** Entity tag marking soul-side entities. */
    public static final String TAG = "melmelix_soul";

    /** Client-side mirror of the tag -- the client never sees the tag itself. */
    private static final Set<Integer> CLIENT = ConcurrentHashMap.newKeySet();

    private SoulMarks() {
    }

    /** Is this entity Soul-side? */
    public static boolean soul(Entity e) {
        if (e == null) return false;
        if (e instanceof SoulForm) return true;
        // The client cannot read tags, so it relies on the id set filled from payloads.
        return e.level().isClientSide
                ? CLIENT.contains(e.getId())
                : e.getTags().contains(TAG);
    }

    /** Is this entity the Soul's side of the fight -- the Soul Stone or anything Soul-side? */
    public static boolean side(Entity e) {
        return e instanceof SoulStoneEntity || soul(e);
    }

    /** File an entity on the Soul's side. */
    public static void mark(Entity e) {
        if (e == null) return;
        // Players are never marked, so they stay exempt from the Soul-side damage rule.
        if (e instanceof Player) return;
        if (e.level().isClientSide) return;
        e.addTag(TAG);
        if (e.level() instanceof ServerLevel level) {
            // Every player in the dimension is told, including those not yet tracking the entity;
            // onStartTracking covers later arrivals.
            PacketDistributor.sendToPlayersInDimension(level, new Payload(e.getId()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        // Clears any scope depth left over so an unbalanced push cannot leak into the next tick.
        SoulTint.reset();
    }

    /** Opens a {@link SoulTint} scope around a Soul-side entity's tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onTickPre(EntityTickEvent.Pre event) {
        if (!event.isCanceled() && soul(event.getEntity())) {
            SoulTint.push();
        }
    }

    @SubscribeEvent
    public static void onTickPost(EntityTickEvent.Post event) {
        if (soul(event.getEntity())) {
            SoulTint.pop();
        }
    }

    /**
     * Inherit by BIRTH. Anything that joins while a {@link SoulTint} scope is
     * active gets the mark; anything that arrives already tagged is re-sent to
     * the clients in its dimension.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().isClientSide()) return;
        if (e instanceof Player) return;
        // SoulForm entities count as soul already without the tag, so they are not marked.
        if (SoulTint.active() && !e.getTags().contains(TAG) && !(e instanceof SoulForm)) {
            mark(e);
        } else if (e.getTags().contains(TAG) && event.getLevel() instanceof ServerLevel level) {
            // Already tagged -- the client still needs to hear about it.
            PacketDistributor.sendToPlayersInDimension(level, new Payload(e.getId()));
        }
    }

    /** Vanilla tracking carries no tags, so the mark is sent when a player starts tracking. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer p
                && event.getTarget().getTags().contains(TAG)) {
            PacketDistributor.sendToPlayer(p, new Payload(event.getTarget().getId()));
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Entity ids are reused, so a stale id must leave the client set or a new entity would
        // inherit the mark.
        if (event.getLevel().isClientSide()) {
            CLIENT.remove(event.getEntity().getId());
        }
    }

    /**
     * The answer, in full: if a Soul-side thing would hurt another Soul-side
     * thing, nothing happens. Applied when the HIT lands rather than when the
     * target is picked, so it covers every way of reaching.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        Entity by = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();
        // Environmental damage with no entity behind it is never cancelled.
        if (by == null && direct == null) return;
        if (!side(event.getEntity())) return;
        // Within THE SOUL'S side there is no civil war -- that's the whole rule.
        if ((by != null && by != event.getEntity() && side(by))
                || (direct != null && direct != event.getEntity() && side(direct))) {
            event.setCanceled(true);
        }
    }

    public record Payload(int id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("soul_mark"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::id, Payload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void clientMark(int id) {
        CLIENT.add(id);
    }

    public static void clientClear() {
        CLIENT.clear();
    }

    /** Payload registration lives on the mod bus. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Handled on the main thread because the set is read during client entity logic.
            event.registrar("1").playToClient(Payload.TYPE, Payload.CODEC,
                    (Payload payload, IPayloadContext context) -> context.enqueueWork(() -> SoulMarks.clientMark(payload.id())));
        }
    }
}
