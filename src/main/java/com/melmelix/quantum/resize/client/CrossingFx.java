/*
 * Runs the client side of a crossing that a network payload starts or stops. receive resets the
 * shared static counters, and onTick advances age once per client tick, plays that tick's sounds
 * and calls stop after length plus TAIL ticks. While age is non-negative, the other handlers zero
 * movement input, cancel the hand and GUI layers and draw the dive each GUI frame. For the dive,
 * CrossingDive emits world-space quads through CANVAS into per-pass arrays, which are then drawn
 * in three passes under a temporary perspective projection. The first exception switches every
 * later frame to the flat CrossingScene. The camera type and hideGui flag are saved by hold the
 * first time it runs and restored by stop.
 */
package com.melmelix.quantum.resize.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.resize.ResizeNet;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * The client side of a realm crossing: forces first-person, hides the hand
 * and the GUI layers, freezes movement input and draws the dive over the
 * screen with its sounds. The dive is drawn in 3D through {@link CrossingDive};
 * if that fails, the flat {@link CrossingScene} is drawn instead.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CrossingFx {
    /** Ticks the effect lingers after the crossing's length. */
    static final int TAIL = 24;

    /**
     * kind comes from the payload and is never 0 while active; length is in ticks and is never
     * below 20.
     */
    private static int kind, length;
    /**
     * Ticks since the crossing began; -1 means idle, and every handler checks this before acting.
     */
    private static int age = -1;
    /**
     * Ticks spent holding the last dive frame while waiting for the level change, capped at 100 by
     * onTick.
     */
    private static int waited;
    /** View state to restore; null while no crossing holds the view. */
    private static CameraType before;
    /**
     * Saved with before and restored only when before is non-null.
     */
    private static boolean hideGuiBefore;
    /** Set once the 3D pass fails; the flat fallback is used from then on. */
    private static boolean flat;

    private CrossingFx() {
    }

    /**
     * Kind 0 ends the effect. Any other kind restarts it from age 0, even mid-crossing. hold saves
     * the view only when none is saved, so a restart keeps the view from before the first
     * crossing.
     */
    static void receive(ResizeNet.CrossingPayload payload) {
        if (payload.kind() == 0) {
            stop();
        } else {
            kind = payload.kind();
            // For example, a payload of 10 ticks still gives a 20-tick crossing.
            length = Math.max(20, payload.ticks());
            age = 0;
            waited = 0;
            hold(Minecraft.getInstance());
        }
    }

    public static boolean active() {
        return age >= 0;
    }

    /**
     * Runs on start and on every active tick, so it forces first-person back if the player
     * switches perspective during the crossing.
     */
    private static void hold(Minecraft mc) {
        if (before == null) {
            before = mc.options.getCameraType();
            hideGuiBefore = mc.options.hideGui;
        }
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            camera(mc, CameraType.FIRST_PERSON);
        }
        mc.options.hideGui = false; // the effect is drawn in the GUI pass
    }

    /**
     * age is cleared first so every handler goes idle. Clearing before lets the next hold save a
     * fresh view.
     */
    private static void stop() {
        age = -1;
        Minecraft mc = Minecraft.getInstance();
        if (before != null) {
            camera(mc, before);
            mc.options.hideGui = hideGuiBefore;
            before = null;
        }
    }

    /** Switches the camera type and, when first-person changes, refreshes the
     *  entity post effect the way the perspective key does. */
    private static void camera(Minecraft mc, CameraType type) {
        // Read before the switch, so the post effect is refreshed only when first-person really
        // changes.
        boolean wasFirst = mc.options.getCameraType().isFirstPerson();
        mc.options.setCameraType(type);
        if (wasFirst != type.isFirstPerson() && mc.getCameraEntity() != null) {
            mc.gameRenderer.checkEntityPostEffect(
                    type.isFirstPerson() ? mc.getCameraEntity() : null);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTick(ClientTickEvent.Post event) {
        if (age < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Returning here leaves age unchanged, so the effect pauses rather than runs while there
        // is no player or level.
        if (mc.player == null || mc.level == null) {
            return;
        }
        hold(mc);
        // On the last dive tick (age == length - 1), the effect waits while the current level does
        // not yet match the kind. Kind 1 waits until QuantumRealm.isLevel is true; other kinds
        // wait until it is false. After 100 waiting ticks it goes on regardless. Sounds are
        // skipped while waiting, so that tick's cues are not repeated.
        if (age == length - 1 && waited < 100
                && (kind == 1) != QuantumRealm.isLevel(mc.level)) {
            waited++; // the level change hasn't arrived yet: hold the last frame
            return;
        }
        sounds(mc, age);
        // Sounds run before the increment. With length 100, sounds play for ticks 0 through 124,
        // and the effect stops when age becomes 125.
        if (++age > length + TAIL) {
            stop();
        }
    }

    /** The player can't move while the dive covers the world; input returns
     *  for the tail. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Input is frozen for ages 0 through length inclusive, which is length + 1 ticks; the TAIL
        // ticks after that leave it free.
        if (age >= 0 && age <= length && event.getEntity() == Minecraft.getInstance().player) {
            Input input = event.getInput();
            input.forwardImpulse = 0.0f;
            input.leftImpulse = 0.0f;
            input.up = input.down = input.left = input.right = false;
            input.jumping = false;
        }
    }

    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        // The hand stays hidden for the whole crossing, tail included.
        if (age >= 0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        // Every GUI layer is cancelled while active; this handler's own drawing happens in the
        // Post event.
        if (age >= 0) event.setCanceled(true);
    }

    /** A disconnect mid-crossing restores the view settings. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (age >= 0) {
            stop();
        }
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (age < 0) {
            return;
        }
        // t is in seconds, with the partial tick included. For example, age 30 with partial tick
        // 0.5 gives 30.5 / 20 = 1.525.
        float t = (age + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20.0F;
        GuiGraphics g = event.getGuiGraphics();
        if (!flat) {
            g.flush(); // our quads must not join someone else's batch
            try {
                // A successful 3D pass returns here, so the flat scene is drawn only once flat is
                // set, including in the frame where the failure happened.
                dive(Minecraft.getInstance(), t);
                return;
            } catch (RuntimeException e) {
                // Give up on the 3D pass for good rather than failing every frame.
                flat = true;
                LogUtils.getLogger().warn("Infinity Bound: the crossing's 3D pass failed; using the flat one", e);
            }
        }
        RenderSystem.enableBlend();
        // The crossing length is passed in seconds, matching t.
        draw(g, g.guiWidth(), g.guiHeight(), kind, t, length / 20.0F);
        g.flush();
        RenderSystem.disableBlend();
    }

    // ── the dive: world-space quads from CrossingDive, drawn in three passes:
    // opaque with depth writes, additive translucent without depth writes,
    // then an overlay pass without depth test.

    private static final float[][] POS = new float[3][49152]; // 4096 quads, grown on demand
    /**
     * Each of the three passes has its own arrays. POS holds 12 floats per quad (four xyz
     * vertices) and COL holds 4 colors per quad, so both start with room for 4096 quads. put
     * doubles them together to keep that ratio.
     */
    private static final int[][] COL = new int[3][16384];
    /** Quads queued per pass. */
    private static final int[] COUNT = new int[3];
    /** The atlas tile each queued quad samples. */
    private static int[][] TILE = new int[3][4096];
    /**
     * The tile set by CANVAS.tile is stamped on every quad queued after it until the next call;
     * dive resets it to 0 each frame.
     */
    private static int tileNow;
    /** Dynamic texture holding CrossingDive's surface atlas. */
    private static final ResourceLocation ATLAS = MelmeLixMod.id("dynamic/quantum_crossing_atlas");
    /**
     * Once either flag is set, atlas() returns at once, so the upload is tried only once.
     */
    private static boolean atlasUp, atlasBroken;
    /** False while no atlas exists: faces fall back to flat color. */
    private static boolean textured;

    /** Uploads the atlas once, swapping red and blue into NativeImage's
     *  order. Returns whether the atlas is available. */
    private static boolean atlas(Minecraft mc) {
        if (atlasUp || atlasBroken) {
            return atlasUp;
        }
        try {
            // The atlas pixels are read row-major with width 128. For example, index 300 lands at
            // x 44, y 2.
            int size = 128;
            int[] px = CrossingDive.atlas();
            NativeImage img = new NativeImage(size, size, false);
            for (int i = 0; i < px.length; i++) {
                int argb = px[i];
                img.setPixelRGBA(i % size, i / size,
                        (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF));
            }
            mc.getTextureManager().register(ATLAS, new DynamicTexture(img));
            atlasUp = true;
        } catch (RuntimeException e) {
            // A failed upload leaves atlasUp false, so each frame uses the untextured shader and
            // vertex format.
            atlasBroken = true; // solid colors for the session
            LogUtils.getLogger().warn("Infinity Bound: the crossing's surface atlas failed; plain faces", e);
        }
        return atlasUp;
    }

    private static void put(int mode, float x0, float y0, float z0, int c0,
                            float x1, float y1, float z1, int c1,
                            float x2, float y2, float z2, int c2,
                            float x3, float y3, float z3, int c3) {
        // The post-increment reserves slot n. Growth triggers when the quad's 12 floats would pass
        // the end. For example, n = 4096 needs 49164 floats against 49152, so POS doubles to 98304
        // and COL to 32768.
        int n = COUNT[mode]++;
        if (n * 12 + 12 > POS[mode].length) {
            POS[mode] = Arrays.copyOf(POS[mode], POS[mode].length * 2);
            COL[mode] = Arrays.copyOf(COL[mode], COL[mode].length * 2);
        }
        // TILE grows on its own check because its length is not tied to POS.
        if (n >= TILE[mode].length) {
            TILE[mode] = Arrays.copyOf(TILE[mode], TILE[mode].length * 2);
        }
        TILE[mode][n] = tileNow;
        float[] pos = POS[mode];
        int[] col = COL[mode];
        int i = n * 12;
        int j = n * 4;
        pos[i] = x0;
        pos[i + 1] = y0;
        pos[i + 2] = z0;
        pos[i + 3] = x1;
        pos[i + 4] = y1;
        pos[i + 5] = z1;
        pos[i + 6] = x2;
        pos[i + 7] = y2;
        pos[i + 8] = z2;
        pos[i + 9] = x3;
        pos[i + 10] = y3;
        pos[i + 11] = z3;
        col[j] = c0;
        col[j + 1] = c1;
        col[j + 2] = c2;
        col[j + 3] = c3;
    }

    private static void dive(Minecraft mc, float t) {
        // Counts reset each frame while the arrays are reused, so capacity only ever grows.
        COUNT[0] = COUNT[1] = COUNT[2] = 0;
        // Uses the window's pixel size; Math.max keeps a zero-height window from dividing by zero.
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        tileNow = 0;
        // Fills the pass arrays through CANVAS and returns the field of view in degrees, which is
        // converted below.
        float fov = CrossingDive.draw(CANVAS, aspect, kind, t, length / 20.0F, 1.2F, LowPerf.on());
        // Checked after the quads are built and before any state is set, so the shader, texture
        // and vertex format all follow the same flag.
        textured = atlas(mc);

        // Saved so the finally block can put the GUI's projection back.
        Matrix4f oldProj = RenderSystem.getProjectionMatrix();
        VertexSorting oldSort = RenderSystem.getVertexSorting();
        // Near and far planes of 0.05 and 400 bound the depth that the dive's coordinates can use.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setPerspective((float) Math.toRadians(fov), aspect, 0.05f, 400.0f),
                VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // An identity model-view makes the quad coordinates view-space positions relative to the
        // camera.
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        try {
            // The level's leftover depth must not hide the passes.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            if (textured) {
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                RenderSystem.setShaderTexture(0, ATLAS);
            } else {
                RenderSystem.setShader(GameRenderer::getPositionColorShader);
            }
            RenderSystem.disableCull(); // quads ship in either winding
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.defaultBlendFunc();
            // Pass 0 writes depth, so later passes are hidden behind opaque faces.
            RenderSystem.depthMask(true);
            pass(0);
            // Additive quads do not write depth, so they do not hide one another and their order
            // within the pass does not matter.
            RenderSystem.depthMask(false);
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            pass(1);
            RenderSystem.defaultBlendFunc();
            // The last pass draws over everything.
            RenderSystem.disableDepthTest();
            pass(2);
        } finally {
            // Runs even when a pass throws, so the flat fallback and the rest of the GUI get the
            // default state back. Depth is cleared again so the dive's depth does not clip the GUI
            // drawn later.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
        }
    }

    /**
     * Adapter that CrossingDive draws into: quads go to the pass arrays, and tile changes set the
     * tile for later quads.
     */
    private static final CrossingDive.Canvas CANVAS = new CrossingDive.Canvas() {
        @Override
        public void quad(int mode, float x0, float y0, float z0, int c0,
                         float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
                         float x3, float y3, float z3, int c3) {
            put(mode, x0, y0, z0, c0, x1, y1, z1, c1, x2, y2, z2, c2, x3, y3, z3, c3);
        }

        @Override
        public void tile(int index) {
            tileNow = index;
        }
    };

    private static void pass(int mode) {
        int n = COUNT[mode];
        // An empty pass returns before begin, so no empty buffer is started.
        if (n == 0) {
            return; // nothing to draw
        }
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                textured ? DefaultVertexFormat.POSITION_TEX_COLOR : DefaultVertexFormat.POSITION_COLOR);
        float[] pos = POS[mode];
        int[] col = COL[mode];
        int[] tiles = TILE[mode];
        // CrossingDive's z points forward; view space looks down -z.
        for (int q = 0; q < n; q++) {
            for (int k = 0; k < 4; k++) {
                // Offset of vertex k of quad q in POS; its color sits at q * 4 + k in COL.
                int i = q * 12 + k * 3;
                if (textured) {
                    // A point 5 units ahead (z = 5) becomes view-space z -5, which lies between
                    // the near and far planes.
                    buffer.addVertex(pos[i], pos[i + 1], -pos[i + 2])
                            .setUv(CrossingDive.tileU(tiles[q], k), CrossingDive.tileV(tiles[q], k))
                            .setColor(col[q * 4 + k]);
                } else {
                    buffer.addVertex(pos[i], pos[i + 1], -pos[i + 2]).setColor(col[q * 4 + k]);
                }
            }
        }
        MeshDraw.draw(buffer);
    }

    /** Draws the flat scene's quads into {@code g} with the GUI render type. */
    static void draw(GuiGraphics g, int w, int h, int kind, float t, float len) {
        // Quads go into the GUI buffer source and are drawn when onGui flushes it.
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        CrossingScene.draw((x0, y0, c0, x1, y1, c1, x2, y2, c2, x3, y3, c3) ->
                quad(vc, m, x0, y0, c0, x1, y1, c1, x2, y2, c2, x3, y3, c3), w, h, kind, t, len, 1.2F);
    }

    /** Emits the quad in one winding, reversing it when its signed (shoelace)
     *  area is positive. */
    private static void quad(VertexConsumer vc, Matrix4f m,
            float x0, float y0, int c0, float x1, float y1, int c1,
            float x2, float y2, int c2, float x3, float y3, int c3) {
        // Shoelace sum, twice the signed area. For (0,0), (1,0), (1,1), (0,1), the terms are 0 + 1
        // + 1 + 0 = 2, which is positive, so the order is reversed. A zero-area quad keeps its
        // order.
        float area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        if (area > 0.0f) {
            vc.addVertex(m, x0, y0, 0f).setColor(c0);
            vc.addVertex(m, x3, y3, 0f).setColor(c3);
            vc.addVertex(m, x2, y2, 0f).setColor(c2);
            vc.addVertex(m, x1, y1, 0f).setColor(c1);
        } else {
            vc.addVertex(m, x0, y0, 0f).setColor(c0);
            vc.addVertex(m, x1, y1, 0f).setColor(c1);
            vc.addVertex(m, x2, y2, 0f).setColor(c2);
            vc.addVertex(m, x3, y3, 0f).setColor(c3);
        }
    }

    // ── sound ──────────────────────────────────────────────────────────

    private static float progress(int tick) {
        // Fraction of the dive done, clamped to 0..1, and reversed for kind 2. For example, with
        // length 200 and tick 50, this gives 0.25, or 0.75 for kind 2.
        float u = Mth.clamp((float) tick / length, 0.0F, 1.0F);
        return kind == 2 ? 1.0F - u : u;
    }

    /** Plays the crossing's sounds for one tick: an opening cue, a rising
     *  wind, per-stage ambience and cues on stage changes and at the end. */
    private static void sounds(Minecraft mc, int tick) {
        float len = length / 20.0F;
        // Crossings of 250 ticks or more space the wind every 150 ticks instead of 30 and halve
        // the rate of the stage ambience.
        boolean full = length >= 250;
        if (tick == 0) {
            ui(mc, SoundEvents.PORTAL_TRAVEL, 1.6F, 0.35F);
            ui(mc, SoundEvents.ELYTRA_FLYING, 1.4F, 0.7F);
            ui(mc, kind == 2
                    ? SoundEvents.BEACON_DEACTIVATE : SoundEvents.BEACON_ACTIVATE, 1.5F, 0.5F);
        }
        // The wind repeats only inside the dive. With length 300, it plays once more at tick 150,
        // at pitch 1.5 + 0.4 * 150 / 300 = 1.7.
        if (tick > 0 && tick % (full ? 150 : 30) == 0 && tick < length) {
            // Same wind, its pitch rising over the dive.
            ui(mc, SoundEvents.ELYTRA_FLYING, 1.5F + 0.4F * tick / length, full ? 0.45F : 0.6F);
        }
        if (tick < length) {
            // Comparing this tick's stage with the next tick's makes each stage-change cue play on
            // the tick before the change.
            int stage = CrossingDive.stageAt(progress(tick), len);
            int next = CrossingDive.stageAt(progress(tick + 1), len);
            // A single random draw per tick is shared by all of that tick's ambient sounds.
            float jitter = mc.level.getRandom().nextFloat();
            // Long crossings play the ambient sounds at half the rate.
            int slow = full ? 2 : 1;
            switch (stage) {
                case 0 -> {
                    if (tick % (12 * slow) == 0) {
                        ui(mc, SoundEvents.BEACON_AMBIENT, 1.3F + jitter * 0.3F, 0.5F);
                    }
                }
                case 2 -> {
                    if (tick % (4 * slow) == 0) {
                        ui(mc, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.7F + jitter * 0.6F, 0.3F);
                    }
                    if (tick % (9 * slow) == 0) {
                        ui(mc, SoundEvents.AZALEA_LEAVES_BREAK, 0.6F + jitter * 0.5F, 0.35F);
                    }
                }
                case 3 -> {
                    if (tick % (3 * slow) == 0) {
                        ui(mc, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4F + jitter * 0.6F, 0.4F);
                    }
                }
                case 4 -> {
                    if (tick % (5 * slow) == 0) {
                        ui(mc, SoundEvents.BREEZE_IDLE_AIR, 0.6F + jitter * 0.3F, 0.5F);
                    }
                    if (tick % (7 * slow) == 0) {
                        ui(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F + jitter * 0.5F, 0.3F);
                    }
                }
                case 5 -> {
                    if (tick % (6 * slow) == 0) {
                        ui(mc, SoundEvents.FIRE_AMBIENT, 0.6F + jitter * 0.4F, 0.6F);
                    }
                    if (tick % (11 * slow) == 0) {
                        ui(mc, SoundEvents.SLIME_SQUISH, 0.5F + jitter * 0.2F, 0.35F);
                    }
                }
                case 6 -> {
                    if (tick % (10 * slow) == 0) {
                        ui(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F + jitter * 0.2F, 0.4F);
                    }
                    // The remainder of 5 keeps this thunder off the ticks that are multiples of
                    // the period.
                    if (tick % (16 * slow) == 5) {
                        ui(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.6F + jitter * 0.3F, 0.12F);
                    }
                }
                default -> {
                }
            }
            if (next != stage) {
                switch (next) {
                    case 0 -> ui(mc, SoundEvents.BEACON_POWER_SELECT, 1.5F, 0.5F);
                    case 1 -> {
                        ui(mc, SoundEvents.BEACON_POWER_SELECT, 1.2F, 0.5F);
                        ui(mc, SoundEvents.BREEZE_WHIRL, 1.3F, 0.5F);
                    }
                    case 2 -> {
                        ui(mc, SoundEvents.FIREWORK_ROCKET_BLAST, 1.3F, 0.6F);
                        ui(mc, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8F, 0.8F);
                    }
                    case 3 -> {
                        ui(mc, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9F, 0.8F);
                        ui(mc, SoundEvents.GLASS_BREAK, 1.5F, 0.3F);
                    }
                    case 4 -> {
                        ui(mc, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.2F, 0.9F);
                        ui(mc, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.8F, 0.6F);
                        ui(mc, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.2F, 0.5F);
                    }
                    case 5 -> {
                        ui(mc, SoundEvents.FIRECHARGE_USE, 0.6F, 0.7F);
                        ui(mc, SoundEvents.ITEM_FRAME_ROTATE_ITEM, 0.7F, 0.6F);
                    }
                    case 6 -> {
                        ui(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7F, 0.25F);
                        ui(mc, SoundEvents.RESPAWN_ANCHOR_AMBIENT, 0.6F, 0.6F);
                    }
                    default -> {
                    }
                }
            }
        }
        // Kind 2 plays one cue shortly before the end. With length 200 the lead is max(5, min(20,
        // 10)) = 10 ticks, so it plays at tick 190. With length 30 the lead is max(5, 3) = 5, so
        // it plays at tick 25.
        if (kind == 2 && tick == Math.max(0, length - Math.max(5, Math.min(length / 10, 10)))) {
            ui(mc, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.4F, 0.8F);
        }
        // Tick length falls in the tail, which onTick still passes to sounds, so this plays once
        // after the dive for kind 1.
        if (kind == 1 && tick == length) {
            ui(mc, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.3F, 0.5F);
            ui(mc, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.6F);
        }
    }

    /**
     * forUI sounds are not placed in the world.
     */
    private static void ui(Minecraft mc, SoundEvent sound, float pitch, float vol) {
        mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, vol));
    }
}
