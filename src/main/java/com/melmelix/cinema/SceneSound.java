package com.melmelix.cinema;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Scene sounds for players whose camera is away from their body. A sound
 * played in the world is only heard within its range of the player; this
 * sends it straight to a player who is out of that range, at its own
 * position, where the scene camera's audio ({@code SceneAudio}) picks it up.
 */
public final class SceneSound {

    private SceneSound() {}

    /** Make sure {@code p} hears {@code sound} at {@code at}, however far away they stand. */
    public static void reach(ServerPlayer p, Vec3 at, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        if (p == null || at == null || sound == null || p.connection == null) return;
        // Within range the world sound already reaches them; sending again would double it.
        double range = sound.getRange(volume);
        if (p.position().distanceToSqr(at) <= range * range) return;
        p.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                source, at.x, at.y, at.z, volume, pitch, p.getRandom().nextLong()));
    }
}
