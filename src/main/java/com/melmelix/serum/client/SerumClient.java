package com.melmelix.serum.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.client.ClientAbilityState;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.serum.SuperSoldier;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client side of the super-soldier serum while its combat ability is active:
 * <ul>
 *   <li><b>Wall leap</b> — walking forward into a two-block wall with headroom above launches
 *       the player up and toward it.</li>
 *   <li><b>FOV cap</b> — the speed boost doesn't widen the view past {@link #FOV_CAP}.</li>
 *   <li><b>HUD badge</b> — an ability slot beside the hotbar with a boost bar and the
 *       combat-speed readout.</li>
 * </ul>
 * The movement boost itself is applied server-side ({@link SuperSoldier}).
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SerumClient {

    private SerumClient() {}

    /** Upward kick handed to the wall-leap (blocks/tick). */
    public static final double LEAP_UP = 0.60;
    /** Horizontal nudge toward the wall (blocks/tick). */
    public static final double LEAP_NUDGE = 0.18;
    /** Ticks between leaps. */
    public static final int LEAP_COOLDOWN = 8;

    /** FOV modifier cap while the speed boost is applied. */
    public static final float FOV_CAP = 1.20f;

    private static final ResourceLocation ICON =
            MelmeLixMod.id("textures/gui/ability/serum_combat.png");

    private static int cooldown;

    /** True for the local player when the serum is worn and the serum combat ability is on. */
    public static boolean active(Player player) {
        return player != null
                && player == Minecraft.getInstance().player
                && CoreSlot.serumWorn(player)
                && ClientAbilityState.state(GemAbility.SERUM_COMBAT) != 0;
    }

    // ----- wall-leap ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.isPaused()) return;
        // While counting down, no leap check runs, which keeps one wall contact from firing a leap
        // every tick.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        if (!active(player) || !player.onGround() || player.isShiftKeyDown() || player.isInWater()
                || player.isInLava() || player.isPassenger() || player.getAbilities().flying) return;
        if (!player.horizontalCollision) return;
        // Only while pushing forward, so sideways contact with a wall doesn't trigger a leap.
        var input = player.input;
        if (input == null || input.forwardImpulse <= 0.0F) return;

        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        double nx = -Mth.sin(yaw), nz = Mth.cos(yaw); // horizontal view vector
        // The probe reaches half the hitbox width plus 0.35 blocks, so it lands in the block just
        // past the player's front face.
        double probe = player.getBbWidth() * 0.5 + 0.35;
        // The 0.01 lift keeps the feet position inside the player's own block rather than the one
        // below.
        BlockPos feet = BlockPos.containing(player.getX(), player.getY() + 0.01, player.getZ());
        BlockPos face = BlockPos.containing(player.getX() + nx * probe, player.getY() + 0.01,
                player.getZ() + nz * probe);
        // The block ahead and the one above it must be solid, the two above those clear, and
        // the space two blocks above the feet clear as headroom.
        if (face.getX() == feet.getX() && face.getZ() == feet.getZ()) return; // probe still in own column
        Level level = player.level();
        if (!solid(level, face) || !solid(level, face.above())
                || solid(level, face.above(2)) || solid(level, face.above(3))
                || solid(level, feet.above(2))) return;

        // This replaces the current velocity outright rather than adding to it.
        player.setDeltaMovement(nx * LEAP_NUDGE, LEAP_UP, nz * LEAP_NUDGE);
        cooldown = LEAP_COOLDOWN;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // ----- framing (sight) ----------------------------------------------------------------------

    /** Cap FOV while the speed boost is applied. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        // The cap applies only while the server modifier is present and only lowers the FOV, never
        // raising it.
        if (boost(event.getPlayer()) > 0 && event.getNewFovModifier() > FOV_CAP) {
            event.setNewFovModifier(FOV_CAP);
        }
    }

    /** The serum speed boost normalised to 0..1 for the badge bar, read from the synced
     *  movement-speed modifier; 0 when absent. */
    public static float boost(Player player) {
        var inst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        var mod = inst == null ? null : inst.getModifier(SuperSoldier.SPEED_ID);
        // The modifier amount is divided by a fixed maximum and clamped, so any amount at or above
        // it fills the bar.
        return mod == null ? 0f : Mth.clamp((float) (mod.amount() / 4.167189952904238), 0f, 1f);
    }

    // ----- HUD badge ----------------------------------------------------------------------------

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            event.registerAbove(VanillaGuiLayers.HOTBAR,
                    MelmeLixMod.id("serum_combat"), new Layer());
        }
    }

    /**
     * The HUD ability slot beside the hotbar: a pulsing rim, the serum icon, a boost bar along
     * the bottom, and the combat-speed readout from {@link CombatSpeedClient}.
     */
    public static final class Layer implements LayeredDraw.Layer {
        private static final int SIZE = 20;

        @Override
        public void render(GuiGraphics g, DeltaTracker delta) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.options.hideGui || player.isSpectator()) return;
            if (!active(player)) return;

            // On the off-hand side of the hotbar; step past the hotbar attack indicator when it
            // is shown.
            boolean left = player.getMainArm() == HumanoidArm.LEFT;
            // 91 is half the hotbar width, plus an 8-pixel gap; the hotbar attack indicator takes
            // 22 more pixels on the badge's side.
            int x = left
                    ? g.guiWidth() / 2 - 91 - 8 - SIZE - (mc.options.attackIndicator().get()
                            == AttackIndicatorStatus.HOTBAR ? 22 : 0)
                    : g.guiWidth() / 2 + 91 + 8 + (mc.options.attackIndicator().get()
                            == AttackIndicatorStatus.HOTBAR ? 22 : 0);
            int y = g.guiHeight() - SIZE - 1;

            float time = player.tickCount + delta.getGameTimeDeltaPartialTick(false);
            // Shadow, a white rim pulsing in alpha, the coloured frame and the dark inner cell.
            int mote = 0xFF2EA6D0;
            g.fill(x - 2, y - 2, x + SIZE + 2, y + SIZE + 2, 0x66000000);
            // Rim alpha swings between 0x60 and 0xC0 as the sine runs from -1 to 1.
            int a = (int) (0x60 + 0x60 * (0.5f + 0.5f * Mth.sin(time * 0.15f)));
            g.fill(x - 1, y - 1, x + SIZE + 1, y + SIZE + 1, a << 24 | 0x00FFFFFF);
            g.fill(x, y, x + SIZE, y + SIZE, mote);
            g.fill(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1, 0xFF101820);

            // Blending is on only around the icon so its transparent pixels show the cell beneath.
            RenderSystem.enableBlend();
            g.blit(ICON, x + 2, y + 2, 0, 0, 16, 16, 16, 16);
            RenderSystem.disableBlend();

            // The boost bar along the slot's foot.
            int fill = Math.round((SIZE - 2) * boost(player));
            g.fill(x + 1, y + SIZE - 2, x + SIZE - 1, y + SIZE - 1, 0xFF0A2A38); // trough
            if (fill > 0) g.fill(x + 1, y + SIZE - 2, x + 1 + fill, y + SIZE - 1, 0xFF7FF0FF);

            CombatSpeedClient.drawBadge(g, player, x, y, SIZE, time);
        }
    }
}
