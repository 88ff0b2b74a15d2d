/*
 * Runs at the end of Camera.setup and overrides where the vanilla camera put itself. Full
 * cinematic shots are tried from a fixed list of sources, the first non-null one winning;
 * SkyFightClient is only asked in a detached view. With no shot, a series of narrower hooks
 * (Leviathan view, hide peek, Hulkbuster, optic, ship chase, flight chase) is tried in order, each
 * returning as soon as it moves the lens. A shot forces the camera detached and then applies
 * cinema shake and chapter roll on top of its yaw, pitch and position.
 */
package com.melmelix.mixin.client;

import com.melmelix.cinema.client.CinemaOverlay;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.client.CasinoJackpotClient;
import com.melmelix.client.ClashCamera;
import com.melmelix.client.ClientFx;
import com.melmelix.client.ForgeCamera;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.earth10005.client.DoomEntranceCam;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.ironman.bench.client.BenchCam;
import com.melmelix.ironman.fab.client.SuitUpClient;
import com.melmelix.ironman.hulkbuster.client.HulkbusterPilotClient;
import com.melmelix.ironman.hulkbuster.deploy.client.HbDeployCam;
import com.melmelix.ironman.suitfx.deploy.client.DeployClient;
import com.melmelix.kolkata.hunt.client.HideClient;
import com.melmelix.lostintime.sky.client.SkyFightClient;
import com.melmelix.quantum.realm.creature.client.LeviathanCam;
import com.melmelix.rider.judgement.client.StareCam;
import com.melmelix.space.ship.client.ShipControls;
import com.melmelix.ultron.client.UltronClashCam;
import com.melmelix.xgene.optic.client.OpticCam;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * Written true whenever a shot is applied, so the rest of the client treats that view as
     * detached from the entity.
     */
    @Shadow private boolean detached;

    /**
     * Together with eyeHeightOld, interpolated for the Hulkbuster hook: with partialTick 0.5, old
     * 1.62 and current 1.27, the height passed is 1.445.
     */
    @Shadow private float eyeHeight;
    @Shadow private float eyeHeightOld;

    /**
     * Shadowed setters write the camera's state directly, after vanilla's own setup has finished.
     */
    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow protected abstract void setRotation(float yRot, float xRot, float roll);

    /** Run after the vanilla camera places itself, then override with the cinematic shot. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void melmelix$cutscene(BlockGetter area, Entity entity, boolean detachedCamera,
                                        boolean thirdPersonFlipped, float partialTick, CallbackInfo ci) {
        // The first source that has a shot owns the lens.
        ForgeCamera.Shot shot = ForgeCamera.shot(partialTick);
        // Each later source is only asked when all earlier ones returned null, so ForgeCamera has
        // the highest priority and StareCam the lowest of this group.
        if (shot == null) shot = CasinoJackpotClient.shot(partialTick);
        if (shot == null) shot = DoomEntranceCam.shot(partialTick);
        if (shot == null) shot = SuitUpClient.shot(partialTick);
        if (shot == null) shot = DeployClient.shot(partialTick);
        if (shot == null) shot = HbDeployCam.shot(partialTick);
        if (shot == null) shot = ClashCamera.shot(partialTick);
        if (shot == null) shot = UltronClashCam.shot(partialTick);
        if (shot == null) shot = SceneCamClient.shot(partialTick);
        if (shot == null) shot = BenchCam.shot(partialTick);
        if (shot == null) shot = StareCam.shot(partialTick);
        // In first person SkyFightClient is never consulted.
        if (shot == null && detachedCamera) shot = SkyFightClient.shot(partialTick);
        if (shot == null) {
            // The Leviathan camera sets both rotation and position.
            LeviathanCam.View lev =
                    LeviathanCam.camera(entity, partialTick, detachedCamera, thirdPersonFlipped,
                            ((Camera) (Object) this).getPosition());
            // This path returns at once, so neither shake nor roll is applied and no later hook
            // can move the camera.
            if (lev != null) { setRotation(lev.yaw(), lev.pitch()); setPosition(lev.pos()); return; }
            // Peeking while hidden offsets the first-person camera; the body stays put.
            Vec3 peek = HideClient.cameraPeek(partialTick);
            // In third person the peek is ignored and control falls through to the next hooks.
            if (peek != null && !detachedCamera) {
                // The peek is an offset added to vanilla's position, not an absolute point.
                setPosition(((Camera) (Object) this).getPosition().add(peek));
                return;
            }
            // Hulkbuster cockpit, optic camera and the ship's chase cam each move the lens —
            // one at a time, first that applies wins.
            Vec3 hb = HulkbusterPilotClient.cameraOffset(entity, partialTick, detachedCamera,
                    ((Camera) (Object) this).getPosition(),
                    Mth.lerp(partialTick, eyeHeightOld, eyeHeight));
            // Each of these three returns on success, so only the first non-null result is used.
            if (hb != null) { setPosition(hb); return; }
            Vec3 opt = OpticCam.camera(entity, partialTick, detachedCamera, thirdPersonFlipped,
                    ((Camera) (Object) this).getPosition());
            if (opt != null) { setPosition(opt); return; }
            Vec3 ship = ShipControls.chaseCamera(entity, partialTick, detachedCamera, thirdPersonFlipped,
                    ((Camera) (Object) this).getPosition(), ((Camera) (Object) this).getUpVector());
            if (ship != null) { setPosition(ship); return; }

            // Flight chase camera: in rear third person, pull back from the eye along the
            // chase direction by the flight camera distance, then raise it.
            float camDist = FlightClient.cameraDistance(partialTick);
            // Only for a rear-facing third-person view while the flight distance is positive; in
            // first person or front view, vanilla's position stays.
            if (camDist > 0f && detachedCamera && !thirdPersonFlipped) {
                Camera cam = (Camera) (Object) this;
                Vec3 chase = entity.getEyePosition(partialTick);
                Vec3 view = new Vec3(cam.getLookVector());
                Vec3 shoulder = FlightClient.chaseDir(view).scale(camDist);
                // For example, with the eye at (0,70,0), chaseDir giving (0,0,1) and distance 4,
                // the shoulder is (0,0,4) and the camera goes to (0,70+raise,-4).
                Vec3 pull = chase.subtract(shoulder)
                        .add(0, FlightClient.cameraRaise(), 0);
                // Unless flag 524288 is set, stop the camera in front of any block
                // between the eye and the chase position.
                if (!ClientFx.has(entity, 524288)) {
                    // Traces from the eye toward the pulled-back point using visual block shapes
                    // and ignoring fluids.
                    BlockHitResult blocked = entity.level().clip(new ClipContext(
                            chase, pull, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
                    if (blocked.getType() != HitResult.Type.MISS) {
                        // On a hit, the lens sits 0.3 blocks from the hit point along the look
                        // vector, not at the wanted distance.
                        pull = blocked.getLocation().add(view.scale(0.3));
                    }
                }
                setPosition(pull);
            }
            // Returns whether or not the flight camera applied; the shot code below only runs with
            // a non-null shot.
            return;
        }
        detached = true;
        // Cinema playback shake and the camera roll ride on the shot.
        float[] sh = CinemaOverlay.shake(partialTick);
        float roll = Ch6Net.camRoll();
        // The shake array is read as three rotation offsets (yaw, pitch, roll) followed by three
        // position offsets (x, y, z), and the chapter roll is added to the roll entry.
        if (sh != null) {
            setRotation(shot.yaw() + sh[0], shot.pitch() + sh[1], sh[2] + roll);
            setPosition(shot.pos().add(sh[3], sh[4], sh[5]));
        } else if (roll != 0f) {
            setRotation(shot.yaw(), shot.pitch(), roll);
            setPosition(shot.pos());
        } else {
            setRotation(shot.yaw(), shot.pitch());
            setPosition(shot.pos());
        }
    }
}
