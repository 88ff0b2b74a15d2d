/*
 * Tracks the local player's falls each client tick and drives the shield-landing animation from
 * them. While airborne it keeps the largest fall distance in fell. The pose starts once the shield
 * is up, the player sinks faster than 0.2 per tick and the fall plus the drop below would pass the
 * safe fall distance. Lowering the shield mid-air stops it. Touchdown on ground, water or a
 * climbable ends it, and after a long enough fall arms rollIn for a delayed forward roll.
 */
package com.melmelix.serum.moves.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client half of the shield landing: plays the shield-land pose over a real
 * fall, ends it on touchdown, and then rolls out.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShieldLandingClient {

    private ShieldLandingClient() {}

    private static boolean riding;
    private static boolean groundWas = true;
    private static float fell;

    /** Ticks left after a shield landing before the roll-out plays. */
    private static int rollIn;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Dropping the pose and any pending roll here keeps a stale animation from firing once a
        // player and level return.
        if (p == null || mc.level == null) {
            riding = false;
            rollIn = 0;
            return;
        }
        if (mc.isPaused()) return;

        // Water and climbables count as ground, so entering either ends the fall.
        boolean ground = p.onGround() || p.isInWater() || p.onClimbable();
        boolean able = com.melmelix.serum.moves.SoldierMoves.able(p);
        boolean up = able && com.melmelix.serum.moves.SoldierMoves.shieldUp(p);
        double safe = p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        if (!ground) {
            fell = Math.max(fell, p.fallDistance);
            if (!riding && up && p.getDeltaMovement().y < -0.2) {
                double drop = com.melmelix.serum.moves.SoldierMoves.dropBelow(p);
                // A negative drop is counted as 99, so the pose then starts on the fall speed
                // alone.
                if (p.fallDistance + (drop < 0 ? 99 : drop) > safe) {
                    riding = true;
                    com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                        com.melmelix.serum.anim.SoldierMove.SHIELD_LAND, 400);
                }
            } else if (riding && !up) {
                riding = false;
                com.melmelix.serum.anim.SoldierAnims.stopLocal(p,
                    com.melmelix.serum.anim.SoldierMove.SHIELD_LAND);
            }
        } else {
            if (!groundWas) {
                if (riding) {
                    riding = false;
                    com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                        com.melmelix.serum.anim.SoldierMove.SHIELD_LAND, -2);
                    // Roll out only after a real fall, counting what this
                    // tick already sank.
                    float total = fell + (float) Math.max(0.0, p.yo - p.getY());
                    if (total > safe && up && !p.isInWater()) {
                        rollIn = 6;
                    }
                }
                fell = 0.0f;
            }
            fell = 0.0f;
        }
        // The previous tick's state lets touchdown be caught as an edge.
        groundWas = ground;

        // Set to 6 on the landing tick, it drops to 5 that same tick and reaches 0 five ticks
        // later, when the roll plays.
        if (rollIn > 0 && --rollIn == 0 && p.isAlive()) {
            com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                com.melmelix.serum.anim.SoldierMove.ROLL_FORWARD, -3);
        }
    }
}
