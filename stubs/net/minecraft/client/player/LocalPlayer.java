// Stand-in for the host's LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player: it reads its movement from {@link #input}. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    protected final Minecraft minecraft;
    private float jumpRidingScale;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    public float getJumpRidingScale() {
        return jumpRidingScale;
    }
}
