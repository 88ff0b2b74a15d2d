package com.melmelix.rider.hellmount;

import com.melmelix.quantum.realm.creature.QuantumAntEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Hellfire mounts and hellhounds.
 * <ul>
 *   <li><b>Tamed wolves</b> (tame, grown, alive) are the hellhound candidates.</li>
 *   <li><b>Vanilla mounts</b> (horse, donkey, mule, the undead horses, llamas, camel, pig, strider —
 *       and every hell ant except the queen) can turn ablaze.</li>
 * </ul>
 *
 * <p>The authoritative ablaze state is a {@link HellState} attachment on the entity. Clients keep a
 * mirror in {@link #CLIENT}, fed by {@link HellMountPayload}; transformations run over
 * {@link #TRANSFORM_TICKS} and {@link #progress} tells how far one has come.
 */
public final class HellMount {
    /** Length of the transformation, in ticks. */
    public static final int TRANSFORM_TICKS = 40;
    /** Transformation progress at which the form swaps. */
    public static final float SWAP = 0.5f;

    /**
     * Attachment types must be registered on the mod bus before they are used; register() does
     * that.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "melmelix");

    /** The server-side ablaze state of an entity. */
    public static final Supplier<AttachmentType<HellState>> HELLFIRE = ATTACHMENTS.register("rider_hellfire",
            () -> AttachmentType.builder(() -> HellState.NONE).build());

    /** Client-side mirror of every entity's ablaze state, keyed by entity id. */
    public static final Map<Integer, ClientHell> CLIENT = new ConcurrentHashMap<>();

    private HellMount() {}

    /** Register the module: attachments, payload, config, and the server handlers.
     *
     * @param modBus mod event bus receiving setup events
     * @param container mod container used for config registration
     */
    public static void register(IEventBus modBus, ModContainer container) {
        ATTACHMENTS.register(modBus);
        modBus.addListener(HellMount::payloads);
        container.registerConfig(ModConfig.Type.SERVER, HellMountConfig.SPEC, "melmelix-hellmount-server.toml");
        HellMountServer.init();
    }

    /** Registers the payload that mirrors ablaze state to clients. */
    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("hellmount1");
        // Work is enqueued because the handler runs off the main thread while CLIENT is read
        // during rendering.
        r.playToClient(HellMountPayload.TYPE, HellMountPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            Player me = ctx.player();
            // Without a player the time is 0; animation then measures from tick 0.
            long now = me == null ? 0 : me.level().getGameTime();
            receive(p.entity(), p.on(), p.animate(), now);
        }));
    }

    // --- what is eligible -------------------------------------------------------------------------

    /** A vanilla mount type (or worker hell ant) that can turn ablaze. */
    public static boolean isMountType(Entity e) {
        if (e == null) return false;
        EntityType<?> t = e.getType();
        return t == EntityType.HORSE || t == EntityType.DONKEY || t == EntityType.MULE
                || t == EntityType.SKELETON_HORSE || t == EntityType.ZOMBIE_HORSE
                || t == EntityType.LLAMA || t == EntityType.TRADER_LLAMA || t == EntityType.CAMEL
                || t == EntityType.PIG || t == EntityType.STRIDER
                || isHellAnt(e); // any ant but the queen
    }

    /** Returns true for ants eligible as hellfire mounts; the queen is excluded.
     *
     * @param e candidate entity
     * @return {@code true} when the entity is a hell ant mount candidate
     */
    public static boolean isHellAnt(Entity e) {
        return e instanceof QuantumAntEntity a && !a.isQueen();
    }

    /** A tame, grown, living wolf. */
    public static boolean isHoundCandidate(Entity e) {
        // The type check excludes Wolf subclasses with a different entity type.
        return e instanceof Wolf w && e.getType() == EntityType.WOLF
                && w.isTame() && !w.isBaby() && w.isAlive();
    }

    /** Mounts that already walk on lava by themselves. */
    public static boolean walksLavaAlready(Entity e) {
        return e != null && e.getType() == EntityType.STRIDER;
    }

    // --- ablaze state (shared truth) ----------------------------------------------------------------

    /** Is this living entity ablaze? Client-side reads the mirrored state in {@link #CLIENT};
     * server-side reads the {@link #HELLFIRE} attachment.
     *
     * @param e candidate entity
     * @return {@code true} when the entity is ablaze
     */
    public static boolean isHellfire(Entity e) {
        if (!(e instanceof LivingEntity)) return false;
        if (e.level().isClientSide) {
            // A missing entry means not ablaze, the same as an explicit removal.
            ClientHell c = CLIENT.get(e.getId());
            return c != null && c.on();
        }
        // hasData avoids creating the default attachment just by asking.
        return e.hasData(HELLFIRE.get()) && e.getData(HELLFIRE.get()).active();
    }

    /** The server-side (authoritative) ablaze state of any candidate. */
    public static HellState state(Entity e) {
        return e.hasData(HELLFIRE.get()) ? e.getData(HELLFIRE.get()) : HellState.NONE;
    }

    /** Transformation progress seen client-side, from 0 (normal form) to 1 (ablaze form),
     * computed from the level's game time.
     *
     * @param e ablaze entity
     * @param partialTick tick interpolation amount
     * @return normalized ablaze transition progress
     */
    public static float progress(Entity e, float partialTick) {
        if (e == null) return 0f;
        ClientHell c = CLIENT.get(e.getId());
        if (c == null) return 0f;
        // Example: 10 ticks in with from 0, t = 0.25, so progress is 0.25; reaching SWAP takes 20
        // ticks.
        float t = (e.level().getGameTime() - c.since() + partialTick) / (float) TRANSFORM_TICKS;
        return Mth.clamp(c.on() ? c.from() + t : c.from() - t, 0f, 1f);
    }

    /**
     * Applies a received state: without {@code animate} the change is instant; with it a
     * transformation starts from wherever the display currently is.
     */
    public static void receive(int id, boolean on, boolean animate, long now) {
        ClientHell old = CLIENT.get(id);
        if (!animate) {
            // since is set two transformation lengths back, so progress reads as already finished
            // at 1.
            if (on) CLIENT.put(id, new ClientHell(true, now - (long) TRANSFORM_TICKS * 2, 1f));
            else CLIENT.remove(id);
            return;
        }
        float from;
        if (old == null) {
            from = on ? 0f : 1f; // nothing known yet: start from the opposite form
        } else {
            // re-aim the curve from its CURRENT value, so even a double flip eases, never teleports
            float t = (now - old.since()) / (float) TRANSFORM_TICKS;
            // Example: turning on from 0 was 10 ticks in (0.25) when an off arrives; it now eases
            // down from 0.25, not from 1.
            from = Mth.clamp(old.on() ? old.from() + t : old.from() - t, 0f, 1f);
        }
        CLIENT.put(id, new ClientHell(on, now, from));
    }

    /**
     * from is progress at tick since; progress moves from it at 1/TRANSFORM_TICKS per tick, up
     * while on, down while off.
     */
    public record ClientHell(boolean on, long since, float from) {}
}
