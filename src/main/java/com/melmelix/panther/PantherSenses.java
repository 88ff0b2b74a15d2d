package com.melmelix.panther;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Panther Senses — a toggled ability that keeps Night Vision on while the suit is worn. The server keeps the set of players
 * with it on in {@link #ON}; {@link #onPlayerTick} tops up the Night Vision and turns the ability off once the suit is no
 * longer worn or the player dies.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PantherSenses {

    public static final double RANGE = 40.0D;

    /**
     * Night Vision length for {@link #ON} players; topped up once it falls below {@link #VISION_TOP_UP}.
     */
    private static final int VISION_TICKS = 320;
    /**
     * 320 - 90 = 230, so the effect is refreshed once it drops below 230 ticks instead of being
     * reset every tick.
     */
    private static final int VISION_TOP_UP = VISION_TICKS - 90;

    /**
     * Players with Panther Senses on (server side).
     */
    private static final Set<UUID> ON = new HashSet<>();

    /**
     * Client-side state, supplied by the client.
     */
    public static BooleanSupplier clientOn = () -> false;

    private PantherSenses() {
    }

    static void register() {
        ServerAbilities.register(GemAbility.PANTHER_SENSES, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return toggle(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return ON.contains(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /**
     * Whether the player is currently in Panther Senses. The server checks {@link #ON}; the client asks {@link #clientOn}.
     */
    public static boolean on(Player p) {
        if (p == null) return false;
        return p.level().isClientSide ? clientOn.getAsBoolean() : ON.contains(p.getUUID());
    }

    // === Toggle =================================================================

    private static boolean toggle(ServerPlayer p) {
        // Players who are not able get no change and false, so the press fails.
        if (!Panther.able(p)) return false;
        // Set.add returns false when the player was already present, so one call both tests the
        // state and switches it on.
        boolean on = ON.add(p.getUUID());
        if (!on) off(p); else p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, VISION_TICKS, 0, true, false, false));
        // Distinct sounds for switching on and off.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
            on ? PantherRegistry.SENSES_ON.get() : PantherRegistry.SENSES_OFF.get(),
            SoundSource.PLAYERS, 0.7f, 1.0f);
        // Action-bar message for the new state.
        p.displayClientMessage(Component.translatable(on ? "message.melmelix.panther.senses_on" : "message.melmelix.panther.senses_off")
            .withColor(on ? 0x9B5CFF : 0x9AA0A8), true);
        return true;
    }

    private static void off(ServerPlayer p) {
        ON.remove(p.getUUID());
        MobEffectInstance v = p.getEffect(MobEffects.NIGHT_VISION);
        // Only strips an ambient, hidden effect no longer than our own, so Night Vision from other
        // sources stays.
        if (v != null && v.isAmbient() && !v.isVisible() && v.getDuration() <= VISION_TICKS) p.removeEffect(MobEffects.NIGHT_VISION);
    }

    // === Trail VFX (server-pushed) =============================================

    /**
     * Sends {@code path} (at most its first 256 points) to the player as a trail that lasts {@code ticks}.
     */
    public static void trail(ServerPlayer p, List<Vec3> path, int ticks) {
        if (p == null) return;
        List<Float> pts = new ArrayList<>();
        // Caps at 256 points to fit the Trail codec's 768-float limit; a null path sends an empty
        // trail.
        if (path != null) for (int i = 0; i < path.size() && i < 256; i++) {
            Vec3 v = path.get(i);
            pts.add((float) v.x);
            pts.add((float) v.y);
            pts.add((float) v.z);
        }
        // Negative ticks are clamped to 0.
        PacketDistributor.sendToPlayer(p, new PantherNet.Trail(pts, Math.max(0, ticks)));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!ON.contains(p.getUUID())) return;
        // Ending the ability also sends state 0 so the client display follows.
        if (!Panther.worn(p) || !p.isAlive()) {
            off(p);
            ServerAbilities.sync(p, GemAbility.PANTHER_SENSES, 0);
            return;
        }
        MobEffectInstance v = p.getEffect(MobEffects.NIGHT_VISION);
        // Re-applies only when missing or our own weak effect runs low; a stronger or visible
        // effect from elsewhere is left alone.
        if (v == null || (v.getDuration() < VISION_TOP_UP && v.isAmbient() && !v.isVisible()))
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, VISION_TICKS, 0, true, false, false));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death turns the ability off here without a sync; the tick handler then sees the player
        // gone from the set.
        if (event.getEntity() instanceof ServerPlayer p && ON.contains(p.getUUID())) off(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ON.remove(event.getEntity().getUUID());
    }
}
