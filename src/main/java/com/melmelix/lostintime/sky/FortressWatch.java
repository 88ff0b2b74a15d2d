package com.melmelix.lostintime.sky;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.plan.FortressLights;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.lostintime.LitSounds;
import com.melmelix.lostintime.LostInTimeNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <h2> Ch 3: spotted</h2>
 *
 * <p>
 * The fortress searchlights. A player standing in a light under open sky for long enough raises the alarm, which sends the
 * nearby soldiers and the walker after them. This only runs in the fortress area; the light positions are computed on the
 * server.
 * </p>
 */
final class FortressWatch {

    private FortressWatch() {
    }

    /**
     * The lighting state sent to everyone present.
     */
    static void lights(StorySession s, int state) {
        for (ServerPlayer p : s.present()) lights(p, state);
    }

    /**
     * The lighting state pushed to one player.
     */
    static void lights(ServerPlayer p, int state) {
        if (p != null && p.connection != null)
            PacketDistributor.sendToPlayer(p, new LostInTimeNetwork.Lights(state));
    }

    /**
     * Ticks spent in a light that raise the alarm.
     */
    private static final int SEEN = 10;

    /**
     * How long a raised alarm lasts, in ticks.
     */
    private static final int ALARM = 20 * 20;

    /**
     * Runs the watch, only in the fortress area.
     */
    static void tick(StorySession s, SkyFight.Run r) {
        ServerLevel level = s.level();
        if (level == null || s.area() != FlashbackLayout.Area.FORTRESS) return;
        long gt = level.getGameTime();
        int[] w = watch(r);

        boolean lit = false;
        ServerPlayer caught = null;
        for (ServerPlayer p : s.present()) {
            if (p.isCreative() || p.isSpectator()) continue;
            Vec3 l = s.local(p.position());
            // Only players under open sky can be lit.
            BlockPos head = BlockPos.containing(p.getEyePosition());
            // The sky is checked from the eye block, so overhead cover blocks the light even when
            // the feet are in the open.
            if (!level.canSeeSky(head)) continue;
            // Sneaking shrinks the light.
            double rad = 4.2 * (p.isShiftKeyDown() ? 0.75 : 1);
            for (int i = 0; i < FortressLights.count(); i++) {
                double[] spot = FortressLights.spot(i, gt);
                double dx = l.x - spot[0], dz = l.z - spot[1];
                if (dx * dx + dz * dz < rad * rad) {
                    lit = true;
                    // When several players are lit, the last one found in the loop becomes the
                    // target of the alarm.
                    caught = p;
                    break;
                }
            }
        }

        if (w[1] > 0) {
            // cooling down after a call
            w[1]--;
            // Being lit again tops the alarm back up, in whole siren periods so the siren keeps
            // its beat.
            if (caught != null) w[1] += (ALARM - w[1]) / 80 * 80;
            // The siren repeats every 80 ticks, which is four seconds at 20 ticks per second.
            if (w[1] % 80 == 0) {
                Vec3 c = s.at(FortressLights.TOWERS[0][0], 77.5, FortressLights.TOWERS[0][1]);
                level.playSound(null, c.x, c.y, c.z, LitSounds.SIREN.get(), SoundSource.HOSTILE, 8f, 1f);
            }
            if (w[1] == 0) {
                lights(s, 1);
                SkyFight.tell(s, "message.melmelix.ch3.watch.calm");
            }
            // During an alarm the lit count is frozen, so the next alarm starts counting from 0.
            return;
        }

        // Time in a light builds up; out of it, it drains twice as fast.
        w[0] = lit ? w[0] + 1 : Math.max(0, w[0] - 2);
        if (w[0] >= SEEN && caught != null) {
            w[0] = 0;
            w[1] = ALARM;
            alarm(s, level, caught);
        } else if (lit && w[0] == 2) {
            // Warn when the count reaches 2.
            for (ServerPlayer p : s.present())
                p.displayClientMessage(Component.translatable("message.melmelix.ch3.watch.lit").withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /**
     * The watch state for this run (time lit, alarm ticks left), kept in the run's extras and created on first use.
     */
    private static int[] watch(SkyFight.Run r) {
        // The state is the first two-element int array in extras, so any other two-element int
        // array stored there would be mistaken for it.
        for (Object o : r.extra) if (o instanceof int[] a && a.length == 2) return a;
        int[] a = new int[2];
        r.extra.add(a);
        return a;
    }

    /**
     * Raises the alarm on {@code who}: alarm lights, siren, a red flash, the calm soldiers nearby sent after them, and the walker set to hunt them.
     */
    private static void alarm(StorySession s, ServerLevel level, ServerPlayer who) {
        lights(s, 2);
        Vec3 c = s.at(FortressLights.TOWERS[0][0], 77.5, FortressLights.TOWERS[0][1]);
        level.playSound(null, c.x, c.y, c.z, LitSounds.SIREN.get(), SoundSource.HOSTILE, 8f, 1f);

        for (ServerPlayer p : s.present()) {
            p.displayClientMessage(Component.translatable("message.melmelix.ch3.watch.alarm").withStyle(ChatFormatting.RED), true);
            ScreenFx.flash(p, 0xB01818, 10);
        }

        Vec3 loc = who.position();
        // Only soldiers still calm within 120 horizontally and 40 vertically are sent, and each is
        // sent only once, since it is no longer calm afterwards.
        for (HydraSoldierEntity soldier : level.getEntitiesOfClass(HydraSoldierEntity.class,
                new net.minecraft.world.phys.AABB(loc, loc).inflate(120, 40, 120),
                e -> e.isAlive() && e.calm())) {
            soldier.setCalm(false);
            soldier.getNavigation().moveTo(who.getX(), who.getY(), who.getZ(), 1.25);
        }

        Squad.chatter(s, 0, "dialogue.melmelix.ch3.train.spotted");
        if (SkyFight.get(s, "walker") instanceof HydraWalkerEntity w && w.isAlive()) w.hunt(who);
    }
}
