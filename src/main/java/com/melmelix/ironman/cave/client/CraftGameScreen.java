/*
 * Runs one crafting minigame on the client: a `CraftGames.Open` request builds a `CraftGame`, and
 * the screen feeds it mouse, wheel and key input and draws it through the `Canvas` adapter.
 * Drawing happens inside a 232×164 panel centred on screen. The game ticks once per client tick.
 * When it reports finished, or the player skips, `finish` sends the result through
 * `CraftGames.sendDone` at most once, guarded by `sent`, and closes the screen. Coordinates given
 * to the game are relative to the panel's top-left corner (`left`, `top`), which `init` computes.
 */
package com.melmelix.ironman.cave.client;

import com.melmelix.ironman.cave.CraftGames;
import com.mojang.math.Axis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/** Screen hosting one {@link CraftGame}, with an optional Skip button. */
public class CraftGameScreen extends Screen {

    /**
     * Indexed by the integer the game passes to its sound callback, so the order of entries
     * decides which sound each index plays.
     */
    private static final SoundEvent[] SOUNDS = {
            SoundEvents.ANVIL_USE, SoundEvents.ANVIL_LAND, SoundEvents.CHAIN_BREAK, SoundEvents.CHAIN_PLACE,
            SoundEvents.IRON_TRAPDOOR_OPEN, SoundEvents.FIRE_EXTINGUISH, SoundEvents.FIRECHARGE_USE,
            SoundEvents.LEVER_CLICK, SoundEvents.PLAYER_LEVELUP, SoundEvents.EXPERIENCE_ORB_PICKUP,
            SoundEvents.STONE_HIT,
    };

    private final CraftGame game;
    private final int kind;
    private final BlockPos pos;
    /**
     * Set once the result has been sent, so a finish from `tick` and one from the Skip button
     * cannot both reach `sendDone`.
     */
    private boolean sent;
    /**
     * Panel origin in screen pixels, recomputed each time `init` runs, including after a resize.
     */
    private int left;
    private int top;
    /**
     * Stays null when the game is not skippable, and `render` checks for that.
     */
    private Button skip;

    /**
     * Private, so screens are made through `open`. The title key is built from the kind, and the
     * current `nanoTime` is the final constructor argument, so each opening gets a different
     * value.
     */
    private CraftGameScreen(CraftGames.Open request) {
        super(Component.translatable("gui.melmelix.craft.title." + request.kind()));
        this.kind = request.kind();
        this.pos = request.pos();
        this.game = new CraftGame(request.kind(), request.variant(), request.skippable(),
                (sound, pitch, volume) -> {
                    // A UI sound is not tied to a world position, so it plays the same wherever
                    // the player stands.
                    SimpleSoundInstance beep = SimpleSoundInstance.forUI(SOUNDS[sound], pitch, volume);
                    Minecraft.getInstance().getSoundManager().play(beep);
                },
                System.nanoTime());
    }

    public static void open(CraftGames.Open request) {
        Minecraft.getInstance().setScreen(new CraftGameScreen(request));
    }

    @Override
    protected void init() {
        // Centres the panel, e.g. a 480-wide screen gives `left` = (480 − 232) / 2 = 124.
        left = (width - 232) / 2;
        top = (height - 164) / 2;
        if (game.skippable) {
            // Places the button at the panel's bottom-right: x = left + 180, y = top + 145, 44×14,
            // leaving 8 px to the right edge and 5 px to the bottom.
            skip = addRenderableWidget(Button.builder(Component.translatable("gui.melmelix.craft.skip"),
                    button -> finish(true))
                    .bounds(left + 232 - 52, top + 164 - 19, 44, 14).build());
        }
    }

    private void finish(boolean skipped) {
        if (!sent) {
            sent = true;
            CraftGames.sendDone(kind, pos, skipped);
        }
        // The screen closes even when the result was already sent.
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void tick() {
        // The game advances before the finished check, so a game that ends on this tick is
        // reported in the same tick.
        game.tick();
        if (game.finished()) {
            finish(false);
        }
    }

    /** Not a pause screen: the game keeps running while the minigame is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics); // no dirt, no blur
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // The pointer is passed every frame in panel coordinates, so the game sees hover movement
        // without a click.
        game.mouse(mouseX - left, mouseY - top);
        // Translating the pose lets the game draw from (0, 0). Popping it afterwards puts the Skip
        // button back in screen coordinates.
        graphics.pose().pushPose();
        graphics.pose().translate(left, top, 0);
        game.render(new Canvas(graphics), partialTick);
        graphics.pose().popPose();
        // `super.render` is never called, so widgets are not drawn automatically and the Skip
        // button has to be rendered here by hand.
        if (skip != null) {
            skip.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a click on Skip does not also count as a press in the
        // game.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            // The pointer is updated to the exact click point before `press`, in case no frame has
            // run since the mouse moved.
            game.mouse((float) mouseX - left, (float) mouseY - top);
            game.press();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // The release is passed on wherever the pointer is, so a press always gets its
            // matching release; `super` still runs so widgets see it.
            game.release();
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Wheel up (positive `scrollY`) turns by −1 and wheel down by +1.
            game.turn(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        switch (key) {
            // Space mirrors the left button, and its release is handled in `keyReleased`.
            case GLFW.GLFW_KEY_SPACE -> {
                game.press();
                return true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_Q -> {
                game.turn(-1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_E -> {
                game.turn(1);
                return true;
            }
            // Enter is consumed even when skipping is not allowed, so it never reaches `super`.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (game.skippable) {
                    finish(true);
                }
                return true;
            }
            default -> {
                // Other keys, Escape included, fall through to the vanilla handling.
                return super.keyPressed(key, scan, modifiers);
            }
        }
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_SPACE) {
            game.release();
            return true;
        }
        return super.keyReleased(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        // The action-bar message (`true` = overlay) appears only when no result has been sent and
        // a player exists.
        if (!sent && Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(
                    Component.translatable("gui.melmelix.craft.later").withStyle(ChatFormatting.GRAY), true);
        }
        super.onClose();
    }

    /** Vanilla GuiGraphics behind {@link CraftGame.Canvas}, so the minigames know no screen classes. */
    private final class Canvas implements CraftGame.Canvas {
        /**
         * Valid only for the frame it was created in, because `render` makes a new `Canvas` every
         * frame.
         */
        private final GuiGraphics graphics;

        Canvas(GuiGraphics graphics) {
            this.graphics = graphics;
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int argb) {
            graphics.fill(x0, y0, x1, y1, argb);
        }

        @Override
        public void text(String message, int x, int y, int argb, boolean shadow) {
            // Uses the outer screen's `font`, so `text` and `width` measure with the same font.
            graphics.drawString(font, message, x, y, argb, shadow);
        }

        @Override
        public int width(String message) {
            return font.width(message);
        }

        /**
         * Translates first and then rotates about Z, so the rotation turns around (x, y). Each
         * `push` must be matched by a `pop`, or the pose stack stays unbalanced after `render`'s
         * own `popPose`.
         */
        @Override
        public void push(float x, float y, float deg) {
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0);
            if (deg != 0) {
                graphics.pose().mulPose(Axis.ZP.rotationDegrees(deg));
            }
        }

        @Override
        public void pop() {
            graphics.pose().popPose();
        }

        @Override
        public String tr(String key, Object... args) {
            // Resolves the translation to a plain string, filling in `args`.
            return Component.translatable(key, args).getString();
        }
    }
}
