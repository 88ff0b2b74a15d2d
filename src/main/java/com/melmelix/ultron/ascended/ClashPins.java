package com.melmelix.ultron.ascended;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Pins during a clash: an echo takes hold of a fighter so they are held while the clash goes on.
 */
public final class ClashPins {

    private ClashPins() {
    }

    /**
     * Sends a pinner to take {@code pinned}, preferring the nearest free echo and spawning one if there
     * is none. Returns the thing that took them, or {@code null} if nothing could be found.
     */
    @Nullable
    static Mob pinner(ServerLevel level, AscendedUltronEntity boss, ServerPlayer clasher,
                      ServerPlayer pinned, Vec3 near) {
        if (!AscendedUltronEntity.valid(pinned)) {
            return null;
        }
        boolean finale = boss.form() == AscendedUltronEntity.FORM_FINALE;

        // Nearest free echo within 20 blocks.
        EchoEntity best = null;
        // 400 is 20 squared, so only echoes closer than 20 blocks are considered; the test is
        // strict.
        double bd = 400.0D;
        for (EchoEntity ec : boss.helpers(EchoEntity.class)) {
            if (!ec.isAlive() || ec.pinning()) {
                continue;
            }
            // Only kind 0 and kinds 3 and up may pin.
            if (ec.kind() != 0 && ec.kind() < 3) {
                continue;
            }
            double d = ec.distanceToSqr(pinned);
            if (d < bd) {
                bd = d;
                best = ec;
            }
        }

        if (best == null) {
            // None to spare: spawn one that comes out holding them.
            Vec3 at = boss.inside(near.add(0.0D, 1.0D, 0.0D));
            level.sendParticles(AscendedUltronEntity.GOLD, at.x, at.y + 1, at.z, 20, 0.4D, 0.8D, 0.4D, 0.05D);
            // In form 1 the new echo is kind 4, which is still allowed to pin.
            best = EchoEntity.spawn(level, boss, at, finale ? 4 : 0, 240);
            if (best == null) {
                return null;
            }
            // The third argument tells spawned echoes apart from existing ones; both pin for 160.
            best.pinOn(pinned, 160, true);
        } else {
            best.pinOn(pinned, 160, false);
        }

        // The victim has to know why their swing did nothing.
        AscNet.send(pinned, new AscNet.Sys("message.melmelix.ultron_ascended.sys.pinned", 80, 0xFFD35A));

        // Only the first pin of a clash triggers the tether, sound and line; the flag keeps later
        // pins quiet.
        if (!boss.clash.pinTold) {
            boss.clash.pinTold = true;
            Vec3 c = boss.clashContact(clasher);
            int k = boss.clashKind();
            // Clash kinds 1 and 8 keep the tether up longer.
            int life = k == 1 || k == 8
                    ? 104 : 40;
            // The tether is placed on the floor under the contact point; end point b is unused and
            // sent as zero.
            boss.fx(AscNet.K_TETHER, boss.onFloor(c), Vec3.ZERO, 6.0F, life, 0);
            boss.sound(AscendedRegistry.ECHO_SPLIT, 2.0F, 1.3F);
            boss.say("pin", 40);
        }
        return best;
    }

    /**
     * Frees {@code m}: an echo is unpinned, anything else is dissolved.
     */
    static void release(ServerLevel level, AscendedUltronEntity boss, Mob m, boolean resolved) {
        if (m instanceof EchoEntity ec) {
            ec.unpin();
        } else {
            AscClash.dissolve(level, m, resolved);
        }
    }

    /** Lets go of every pinning echo. */
    static void releaseAll(ServerLevel level, AscendedUltronEntity boss) {
        for (EchoEntity ec : boss.helpers(EchoEntity.class)) {
            ec.unpin();
        }
    }

    /** The number of echoes currently pinning, for the inspector. */
    static Component describe(AscendedUltronEntity boss) {
        int n = 0;
        for (EchoEntity ec : boss.helpers(EchoEntity.class)) {
            if (ec.pinning()) {
                n++;
            }
        }
        return Component.literal("pinners: " + n);
    }
}
