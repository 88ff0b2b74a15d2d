package com.melmelix.mystic.arts.client.portal;

import com.melmelix.mystic.arts.ArtsSounds;
import com.melmelix.mystic.portal.PortalView;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The portal's looping hum, following the portal entity. It fades in,
 * fades out while the portal closes, and stops once the entity is gone.
 */
final class PortalHum extends AbstractTickableSoundInstance {

    private final Entity portal;

    PortalHum(Entity portal) {
        super(ArtsSounds.PORTAL_HUM.get(), SoundSource.PLAYERS,
                SoundInstance.createUnseededRandom());
        this.portal = portal;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;
        this.x = portal.getX();
        this.y = portal.getY() + 2.0;
        this.z = portal.getZ();
    }

    @Override
    public void tick() {
        Entity e = portal;
        // Without a live PortalView there is no closing state to follow, so the sound stops.
        if (e.isRemoved() || !(e instanceof PortalView v)) {
            this.stop();
            return;
        }
        // while closing, fade toward silence over 14 ticks and stop once inaudible
        float target = 0.8f;
        int closing = v.portalClosing();
        if (closing >= 0) {
            // Example: at closing = 7 the target is 0.8 × 0.5 = 0.4; at 14 it is 0 and the sound
            // stops.
            target *= Math.max(0.0f, 1.0f - closing / 14.0f);
            if (target <= 0.01f) {
                this.stop();
                return;
            }
        }
        // Easing 20% of the way each tick gives the fade-in from the 0.01 start and smooths the
        // closing fade.
        volume = Mth.lerp(0.2f, volume, target);
        x = e.getX();
        y = e.getY() + 2.0;
        z = e.getZ();
    }
}
