package com.melmelix.xgene.optic;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubPeace;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** An optic carrier without the visor fires on their own: after a random gap the eyes telegraph a charge for WARN_TICKS, then burn for a random time. In peaceful places the charge fizzles into smoke instead.
 *
 * Server-side: the whole clock lives here and the client only sees the sounds and the eye FX packets. */
@EventBusSubscriber(modid = "melmelix")
public final class OpticWild {
    private OpticWild() {}

    /** Gap between eruptions, base delay before the first, telegraph length and burn length, all in ticks. */
    public static final int GAP_MIN = 160;
    public static final int GAP_MAX = 400;
    public static final int FIRST = 200;
    public static final int WARN_TICKS = 30;
    public static final int BURN_MIN = 40;
    public static final int BURN_MAX = 80;

    /**
     * Per-player eruption state. next is the tick the next telegraph opens; goesAt and dud only
     * mean something while a telegraph runs.
     */
    private static final class Clock {
        int next;
        /** &lt;=0: idle. Otherwise the tick the charge releases. */
        int goesAt;
        boolean dud;
        /** Last tick an FX update went out. */
        int sent = -100;
    }

    /**
     * Keyed by UUID and touched only from server tick and event handlers. Entries go on logout, on
     * server stop, or as soon as the player stops being wild.
     */
    private static final Map<UUID, Clock> CLOCKS = new HashMap<>();

    /**
     * True where the eruption must not fire: hub or flashback levels, a flashback session, or the
     * optic beam muted or forbidden there.
     */
    private static boolean peaceful(ServerPlayer p) {
        return Helicarrier.isLevel(p.level()) || Flashback.isLevel(p.level())
                || FlashbackPowers.inSession(p) || HubPeace.mutes(p, GemAbility.OPTIC_BEAM)
                || FlashbackPowers.forbids(p, GemAbility.OPTIC_BEAM);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        int now = player.server.getTickCount();
        boolean wild = OpticBlast.gifted(player) && !OpticVisorItem.worn(player);
        // Losing the gift, putting the visor on, dying or spectating drops the clock entirely, so
        // the next wild spell starts again from FIRST.
        if (!wild || !player.isAlive() || player.isSpectator()) {
            Clock c = CLOCKS.remove(id);
            // A telegraph was showing; clear the eye FX so the client does not keep the charge
            // glow.
            if (c != null && c.goesAt > 0) OpticBlast.sendFx(player, 0, 0, 0);
            return;
        }
        Clock c = CLOCKS.get(id);
        if (c == null) {
            c = new Clock();
            // First eruption comes FIRST plus a random 0..240 ticks later, so 200..440 ticks after
            // the clock is made. This tick does nothing else.
            c.next = now + FIRST + player.getRandom().nextInt(GAP_MAX - GAP_MIN + 1);
            CLOCKS.put(id, c);
            return;
        }

        // Eruptions wait while any beam runs; with a telegraph open, left goes negative and it
        // releases on the first free tick.
        if (OpticBeam.busy(player)) return; // a beam is already running
        ServerLevel level = player.serverLevel();
        if (c.goesAt > 0) {
            int left = c.goesAt - now; // telegraph: heartbeat that grows louder and higher as the release nears
            Vec3 eye = OpticBlast.mouth(player, 1);
            // Heartbeats at left 30, 20 and 10. At left 10 the ramp factor is 1 - 10/30, so volume
            // is 0.9 and pitch 1.1.
            if (left % 10 == 0 && left > 0) {
                level.playSound(null, eye.x, eye.y, eye.z, ModSounds.SERUM_HEARTBEAT.get(),
                        SoundSource.PLAYERS, 0.7F + 0.3F * (1 - left / (float) WARN_TICKS),
                        0.9F + 0.3F * (1 - left / (float) WARN_TICKS));
            }
            // FX goes out at most every 10 ticks. The progress value WARN_TICKS - left runs from 0
            // up to 30.
            if (now - c.sent >= 10) {
                c.sent = now;
                OpticBlast.sendFx(player, 4, WARN_TICKS - left, c.dud ? 2 : 0);
            }
            if (left > 0) return;
            c.goesAt = 0;
            int burn = BURN_MIN + player.getRandom().nextInt(BURN_MAX - BURN_MIN + 1);
            // Peace is checked again at release, so a place turning peaceful during the telegraph
            // still yields a dud.
            if (!c.dud && !peaceful(player)) {
                OpticBlast.released(player);
                OpticBeam.startWild(player, burn);
            } else {
                // Dud: smoke and a fizzle instead of a beam.
                level.sendParticles(ParticleTypes.SMOKE, eye.x, eye.y, eye.z, 8, 0.15, 0.06, 0.15, 0.02);
                level.playSound(null, eye.x, eye.y, eye.z, ModSounds.OPTIC_END.get(), SoundSource.PLAYERS, 0.6F, 1.4F);
                OpticBlast.sendFx(player, 0, 0, 0);
                // A dud has no burn, so the next gap counts from now.
                burn = 0;
            }
            // The next telegraph opens after the burn plus 160..400 ticks, e.g. burn 60 and roll
            // 100 gives now + 320.
            c.next = now + burn + GAP_MIN + player.getRandom().nextInt(GAP_MAX - GAP_MIN + 1);
            return;
        }

        if (now >= c.next) { // telegraph opens
            c.goesAt = now + WARN_TICKS;
            // Fixed when the telegraph opens, so the charge sound and FX show the dud state from
            // the start.
            c.dud = peaceful(player);
            c.sent = now;
            Vec3 eye = OpticBlast.mouth(player, 1);
            level.playSound(null, eye.x, eye.y, eye.z, ModSounds.OPTIC_CHARGE.get(), SoundSource.PLAYERS, c.dud ? 0.5F : 1.1F, 0.75F);
            OpticBlast.sendFx(player, 4, 0, c.dud ? 2 : 0);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CLOCKS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CLOCKS.clear();
    }
}
