package com.melmelix.gamma.moves.client;

import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.moves.MovesFx;
import com.melmelix.gamma.moves.MovesNet;
import com.melmelix.gauntlet.GemAbility;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of the Thunderclap aim: on key release the player's yaw and pitch are sent
 *  over MovesNet, and body yaw is held at the aim for a short time. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ThunderclapAim {
    private ThunderclapAim() {}

    /** Sends the aim for a released Thunderclap and locks the local body yaw to it for 600 ms. */
    public static void holdReleased(GemAbility let) {
        // Only Thunderclap has an aim to send, and other abilities pass through untouched.
        if (let != GemAbility.GAMMA_THUNDERCLAP) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !GammaForm.active(p)) return;
        float yaw = p.getYRot();
        // The server receives the camera yaw and pitch at the moment of release.
        PacketDistributor.sendToServer(new MovesNet.ClapAimMsg(yaw, p.getXRot()));
        // This is stored as a one-element array because the map value type is float[]. Only index
        // 0 is read.
        MovesFx.FACES.put(p.getId(), new float[]{yaw});
        MovesFx.FACE_UNTIL.put(p.getId(), System.currentTimeMillis() + 600);
        // Both the current and previous body yaw are set so interpolation does not swing from the
        // old yaw this frame.
        p.setYBodyRot(yaw);                    // apply this frame too
        p.yBodyRotO = yaw;
    }

    /** Holds the body yaw of every entity with a live facing entry each tick and drops
     *  entries that have expired or whose entity is gone. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, entity ids cannot be resolved, so entries wait until one exists.
        if (mc.level == null || MovesFx.FACES.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, float[]>> it = MovesFx.FACES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, float[]> e = it.next();
            Long until = MovesFx.FACE_UNTIL.get(e.getKey());
            Entity who = mc.level.getEntity(e.getKey());
            // A facing entry is removed if it has no deadline, has passed its deadline, or its
            // entity is missing or not living. The deadline goes with it so the two maps stay in
            // step.
            if (until == null || now > until || !(who instanceof LivingEntity le)) {
                it.remove();
                // Removal goes through the iterator so the map can be changed while it is being
                // traversed.
                MovesFx.FACE_UNTIL.remove(e.getKey());
                continue;
            }
            float yaw = e.getValue()[0];
            le.yBodyRot = yaw;
            le.yBodyRotO = yaw;
        }
    }
}
