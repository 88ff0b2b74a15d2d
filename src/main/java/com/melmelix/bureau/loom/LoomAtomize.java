package com.melmelix.bureau.loom;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.BureauLayout;
import com.melmelix.flight.Flight;
import com.melmelix.network.AtomizePayload;
import com.melmelix.power.ModDamage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Players who stray into the Loom's beam are gripped, held still while their bodies
 * dissolve, and then killed. Players approaching along the gangway are warned first; a
 * creative grab is spared. One packet at the grip starts the effect on clients.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LoomAtomize {

    private LoomAtomize() {}

    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, MelmeLixMod.id("loom_atomized"));

    /**
     * The hold lasts exactly one mote flight, which is also the duration passed to clients for
     * release timing.
     */
    public static final int DURATION = AtomizeMotes.FLY; // ticks a gripped player is held

    public static final double MID_Z = (LoomShape.START_Z + LoomShape.END_Z) / 2.0;

    // Distance from the Loom at the middle of the gangway; on the near half, anything closer is gripped.
    public static final double GRIP = LoomSpace.distanceToLoom(0.5, 41.0, MID_Z);
    static boolean overGangway(double x, double y, double z) {
        // Nine blocks wide around x = 0.5, between heights 38.5 and 48, and no further out than
        // one block past START_Z.
        return Math.abs(x - 0.5) <= 4.5 && y > 38.5 && y < 48.0
                && z <= LoomShape.START_Z + 1;
    }
    /** Whether a player standing at this position is taken by the beam. */
    public static boolean lethal(double px, double py, double pz) {
        if (overGangway(px, py, pz) && pz < MID_Z) return true;
        double dx = px - 0.5, dz = pz - (LoomShape.PLAT_Z + 0.5);
        // A cylinder 12 blocks in radius around the platform centre, within 8 blocks vertically of
        // 41.
        if (dx * dx + dz * dz <= 144 && Math.abs(py - 41.0) < 8) return true;
        // Right at the Loom itself.
        if (LoomSpace.distanceToLoom(px, py + 0.9, pz) < 3.0) return true;
        // The near half, within the grip distance of the Loom.
        if (pz < MID_Z && LoomSpace.distanceToLoom(px, py, pz) < GRIP) return true;
        double half = 150.0;
        // Distance from the beam axis, which runs along x at height 76 and z = -82620, measured
        // near chest height.
        double ly = py + 0.9 - 76.0, lz = pz + 82620.0;
        double prad = Math.sqrt(ly * ly + lz * lz);
        // The beam columns running along x on either side of the site.
        if (px > half && px < half + 3200 && prad < 71.0)
            return true;
        // The two sides differ: +x reaches 3200 blocks at radius 71, -x reaches 1800 at radius
        // 106; the gap within ±150 of the site is not covered.
        return px < -half && px > -half - 1800 && prad < 106.0;
    }

    public static final int WARN = 48; // blocks of approach before the beam goes for you

    public static boolean warning(double px, double py, double pz) {
        return overGangway(px, py, pz) && pz >= MID_Z && pz < MID_Z + WARN;
    }

    /** Where the motes of a body gripped at {@code at} fly to, slid sideways towards the player within limits. */
    public static Vec3 target(Vec3 at) {
        double half = 150.0;
        // The target x is clamped to within 550 of the centre, so motes bend towards the player's
        // side but never fly past that.
        double lx = Math.max(-half - 400, Math.min(half + 400, at.x));
        return new Vec3(lx, 76.0, -82620.0);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Bureau.isLevel(level)) return;
        long now = level.getGameTime();
        // Copied because grip and kill can change the player list while it is iterated.
        for (ServerPlayer p : List.copyOf(level.players())) {
            UUID id = p.getUUID();
            var grip = GRIPS.get(id);
            // A gripped player is only held here; the mode and region checks below do not release
            // them, since hold handles that itself.
            if (grip != null) { hold(level, p, grip, now); continue; }
            if (p.isSpectator() || p.isCreative() || !p.isAlive()) { WARNED.remove(id); SPARED.remove(id); continue; }
            if (!BureauLayout.LOOM_REGION.hasColumn(p.getBlockX(), p.getBlockZ())) {
                WARNED.remove(id); SPARED.remove(id); continue;
            }
            boolean inside = lethal(p.getX(), p.getY(), p.getZ());
            // Leaving the deadly zone ends a pardon.
            if (!inside) SPARED.remove(id);
            if (warning(p.getX(), p.getY(), p.getZ())) {
                if (WARNED.add(id)) warn(p);                       // first of the approach
                // Repeats every 30 ticks while the player remains in the warning strip.
                if (now % 30 == 0) p.playNotifySound(LoomPlan.WARN.get(), SoundSource.AMBIENT, 0.9f, 1f);
            } else if (p.getZ() > MID_Z + WARN + 10) {
                WARNED.remove(id);                                 // stepped back off: next walk warns again
            }

            // Spared players are only gripped again after leaving the deadly zone, which clears
            // SPARED above.
            if (inside && !SPARED.contains(id)) grip(level, p, now);
        }
    }

    private static void warn(ServerPlayer p) {
        p.playNotifySound(LoomPlan.WARN.get(), SoundSource.AMBIENT, 1f, 1f);
    }

    /** Whether the player is currently held by the beam. */
    public static boolean gripped(ServerPlayer p) { return GRIPS.containsKey(p.getUUID()); }

    /**
     * Kills the player outright, past invulnerability and absorption; if the blow does not
     * take, the death is forced directly.
     */
    static void kill(ServerLevel level, ServerPlayer p) {
        DamageSource src = ModDamage.source(level, DAMAGE);
        // The abilities flag is turned off to let the damage in; a survivor, such as one a third
        // party revives, gets it back.
        boolean godlike = p.getAbilities().invulnerable; // restored afterwards if the player survives
        // Must be set before hurt so that the handlers below can override cancellation and
        // reductions during the call.
        DOOMED.add(p.getUUID());
        try {
            p.getAbilities().invulnerable = false;
            p.setInvulnerable(false);
            p.invulnerableTime = 0;
            p.setAbsorptionAmount(0);
            p.hurt(src, 1e30f);
            // If the huge blow was absorbed or cancelled elsewhere, death is forced through die().
            if (p.isAlive() && !p.isRemoved()) {
                p.setHealth(0);
                p.die(src);
            }
            if (!p.isRemoved() && p.getHealth() > 0) p.setHealth(0);
        } finally {
            // Cleared in finally so that an exception never leaves the player permanently exempt
            // from protection.
            DOOMED.remove(p.getUUID());
            if (p.isAlive() && godlike) p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
        }
    }

    // Players inside kill(); the handlers below let the beam's damage through for them.
    private static final Set<UUID> DOOMED = ConcurrentHashMap.newKeySet();

    /** Un-cancels the beam's damage to a doomed player and keeps it overwhelming. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!DOOMED.contains(event.getEntity().getUUID())
                || !event.getSource().is(DAMAGE)) return;
        // Runs late and also sees cancelled events, so a cancellation by another handler is
        // undone.
        event.setCanceled(false);
        event.setAmount(1e30f);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!DOOMED.contains(event.getEntity().getUUID())
                || !event.getSource().is(DAMAGE)) return;
        // Lowest priority so that armour, resistance and other handlers' reductions are overridden
        // last.
        event.setNewDamage(1e30f);
    }

    /** A doomed player's death cannot be cancelled. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        // Only steps in if someone has cancelled the death; health is then zeroed so the player
        // does not linger.
        if (!DOOMED.contains(event.getEntity().getUUID()) || !event.isCanceled()) return;
        event.setCanceled(false);
        if (event.getEntity().getHealth() > 0) event.getEntity().setHealth(0);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        GRIPS.remove(event.getEntity().getUUID()); // moved away: let go
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        GRIPS.remove(id);
        WARNED.remove(id);
        SPARED.remove(id);
    }

    private record Grip(Vec3 at, float yaw, float pitch, long start, boolean creative) {}

    /**
     * Plain collections: read and written only from the server level tick and logout, both on the
     * server thread.
     */
    private static final Map<UUID, Grip> GRIPS = new HashMap<>();
    private static final Set<UUID> SPARED = new HashSet<>(); // spared until they leave the deadly zone
    private static final Set<UUID> WARNED = new HashSet<>(); // one approach = one warning

    static void grip(ServerLevel level, ServerPlayer p, long now) {
        p.stopRiding();
        if (Flight.isFlying(p)) Flight.stop(p); // no flying out of the beam
        // Mode is recorded at grip time; a player who was creative when taken is spared even if
        // the mode changes later.
        var g = new Grip(p.position(), p.getYRot(), p.getXRot(), now, p.isCreative());
        GRIPS.put(p.getUUID(), g);
        p.setDeltaMovement(Vec3.ZERO);
        // Forces the zeroed motion to reach the client at once.
        p.hurtMarked = true;
        Vec3 tgt = target(g.at());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new Payload(p.getId(), DURATION, (float) tgt.x, (float) tgt.y, (float) tgt.z));
        level.playSound(null, g.at().x, g.at().y + 1, g.at().z,
                LoomPlan.ATOMIZE.get(), SoundSource.PLAYERS, 1.6f, 1.0f);
    }

    private static void hold(ServerLevel level, ServerPlayer p, Grip g, long now) {
        if (!p.isAlive() || p.isRemoved() || p.level() != level || p.isCreative() || p.isSpectator()) {
            GRIPS.remove(p.getUUID()); return; // gone, dead, moved away or changed mode: let go
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Snaps back only past 0.2 blocks, so small jitter does not teleport every tick.
        if (p.position().distanceToSqr(g.at()) > 0.04) p.teleportTo(g.at().x, g.at().y, g.at().z);

        // Holds for FLY ticks, matching the client's release window, before the outcome.
        if (now - g.start() < AtomizeMotes.FLY) return;
        GRIPS.remove(p.getUUID());
        // A creative grab is spared and told so.
        if (g.creative() || p.isCreative() || p.isSpectator()) {
            SPARED.add(p.getUUID());
            p.displayClientMessage(Component.translatable("message.melmelix.loom.spared")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Clients finish the body's dissolve, then the player dies.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new AtomizePayload(p.getId()));
        kill(level, p);
    }

    public record Payload(int entityId, int ticks, float tx, float ty, float tz) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("loom_atomize"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::entityId, ByteBufCodecs.VAR_INT, Payload::ticks,
                ByteBufCodecs.FLOAT, Payload::tx, ByteBufCodecs.FLOAT, Payload::ty,
                ByteBufCodecs.FLOAT, Payload::tz, Payload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client hook, registered by the client classes (keeps this file renderer-free). */
    public static Consumer<Payload> client = p -> {};

    static void payloads(RegisterPayloadHandlersEvent event) {
        // Handled on the main client thread, as the hook touches rendering state.
        event.registrar("bureau_loom").playToClient(Payload.TYPE, Payload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> client.accept(p)));
    }
}
