// Stand-in for the host's LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** The client's own player: it reads its movement from {@link #input}. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    protected final Minecraft minecraft;
    private float jumpRidingScale;
    private int jumpRidingTicks;
    private boolean sprintSent;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    public float getJumpRidingScale() {
        return jumpRidingScale;
    }

    /**
     * Reads its input from the movement keys, scaled by the sneaking speed (0.3) while crouching or crawling (the
     * swimming pose out of water), and posts it (listeners may change it; a fifth of it counts while using an item on
     * foot); it moves and jumps as the input says, through its travel, and sneaks as it says, a change of
     * that reaching the server's player on the server's next tick, as the player's command would. With the sprint key down
     * and a forward input of 0.8 or more, not sneaking, no item in use and no Blindness it starts sprinting; a running
     * sprint goes on while there is any forward input (sneaking or not). Either needs food above 6 (or able to fly), no
     * wall walked into and not being at a water's surface; its sprinting (whoever set it) reaches the server's player so
     * too. Riding a vehicle that can jump, each tick the jump key is held charges its jump (a tenth a tick, full after
     * 10); letting go jumps it: the client's vehicle takes the charge as a power of 0 to 100, and the server's starts its
     * jump with it on the server's next tick. The jump key pressed afresh in the air (not gliding, flying, riding, climbing
     * or in water) reads the chest slot's stack and, only when that can fly as an elytra, tries to start a glide; once it
     * starts the server's player tries too on the server's next tick.
     */
    @Override
    public void aiStep() {
        Options keys = minecraft.options;
        input.up = keys.keyUp.isDown();
        input.down = keys.keyDown.isDown();
        input.left = keys.keyLeft.isDown();
        input.right = keys.keyRight.isDown();
        input.forwardImpulse = input.up == input.down ? 0.0F : input.up ? 1.0F : -1.0F;
        input.leftImpulse = input.left == input.right ? 0.0F : input.left ? 1.0F : -1.0F;
        boolean jumpedBefore = input.jumping;
        input.jumping = keys.keyJump.isDown();
        input.shiftKeyDown = keys.keyShift.isDown();
        // A crouch, or a crawl (the swimming pose out of water), slows the steps to the sneaking speed, 0.3.
        if (getPose() == Pose.CROUCHING || getPose() == Pose.SWIMMING && !isInWater()) {
            input.leftImpulse *= 0.3F;
            input.forwardImpulse *= 0.3F;
        }
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        // Using an item on foot slows the steps to a fifth.
        if (isUsingItem() && !isPassenger()) {
            input.leftImpulse *= 0.2F;
            input.forwardImpulse *= 0.2F;
        }
        boolean sneak = input.shiftKeyDown;
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (sneak != isShiftKeyDown() && sp != null) sp.server.execute(() -> sp.setShiftKeyDown(sneak));
        setShiftKeyDown(sneak);
        boolean sprint = (isSprinting() ? input.forwardImpulse > 0.0F : keys.keySprint.isDown() && input.forwardImpulse >= 0.8F
                && !sneak && !isUsingItem() && !hasEffect(MobEffects.BLINDNESS)) && (!isInWater() || isUnderWater())
                && (getFoodData().getFoodLevel() > 6 || getAbilities().mayfly) && !horizontalCollision;
        setSprinting(sprint);
        if (sprint != sprintSent && sp != null) sp.server.execute(() -> sp.setSprinting(sprint));
        sprintSent = sprint;
        if (!(getVehicle() instanceof PlayerRideableJumping mount && mount.canJump())) {
            jumpRidingTicks = 0;
        } else if (input.jumping) {
            jumpRidingTicks++;
        } else if (jumpRidingTicks > 0) {
            int power = Math.min(10, jumpRidingTicks) * 10;
            mount.onPlayerJump(power);
            if (sp != null) sp.server.execute(() -> {
                if (sp.getVehicle() instanceof PlayerRideableJumping theirs && theirs.canJump()) theirs.handleStartJump(power);
            });
            jumpRidingTicks = 0;
        }
        jumpRidingScale = Math.min(10, jumpRidingTicks) * 0.1F;
        if (input.jumping && !jumpedBefore && !onGround() && !isFallFlying() && !getAbilities().flying && !isPassenger()
                && !onClimbable() && !isInWater()) {
            ItemStack chest = getItemBySlot(EquipmentSlot.CHEST);
            if (chest.canElytraFly(this) && tryToStartFallFlying() && sp != null) sp.server.execute(() -> {
                if (!sp.tryToStartFallFlying()) sp.stopFallFlying();
            });
        }
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        super.aiStep();
    }

    /** Swings its arm, and the server's player swings the same arm on the server's next tick. */
    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (sp != null) sp.server.execute(() -> sp.swing(hand));
    }

    /**
     * The drop key: one of the selected stack, or all of it, leaves the client's slot, and the server's player drops
     * the same on the server's next tick; whether the client's slot gave anything.
     */
    public boolean drop(boolean all) {
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (sp != null) sp.server.execute(() -> sp.drop(all));
        return !getInventory().removeFromSelected(all).isEmpty();
    }

    /** Closes its menu, and the server's player closes the same menu on the server's next tick. */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        super.closeContainer();
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        if (sp != null) sp.server.execute(() -> {
            if (sp.containerMenu.containerId == id) sp.closeContainer();
        });
    }
}
