package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;

import static org.lwjgl.opengl.GL11.GL_NO_ERROR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_DEPTH_STENCIL_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;

/**
 * Defers glowing energy draws made during the world pass and replays them in one batch at a
 * later level stage ({@link #stage}).
 *
 * <p>Without a shader pack or fabulous transparency, the depth buffer is copied after the
 * block entities and the deferred batch is drawn into a framebuffer using that copy as its
 * depth and the main colour texture. If that fails the batch falls back to the main depth and
 * the copy is retried after a growing wait.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LateGlow {

    /** One deferred draw, given the stored pose and the main buffer source. */
    public interface Drawer {
        void draw(PoseStack pose, MultiBufferSource.BufferSource buffers);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * A deferred draw: copies of the pose and normal matrices taken when it was queued, and the
     * callback that replays it.
     */
    private record Entry(Matrix4f pose, Matrix3f normal, Drawer drawer) {}

    private static final List<Entry> QUEUE = new ArrayList<>();
    /**
     * Upper bound on queued draws per frame; once reached, defer drops new entries and sorted
     * hands out the live buffer.
     */
    private static final int MAX = 2048;
    /**
     * True from the frame start or the sky stage until the hand, GUI or late stage; draws made
     * while it is false happen in place.
     */
    private static boolean open;

    private LateGlow() {}

    /**
     * Whether draws should be deferred to the late pass: the frame's world pass is open and
     * this is not a shadow pass.
     */
    public static boolean deferring() {
        return open && !ShaderCompat.shadowPass();
    }

    /**
     * Draws an energy effect. While deferring it is queued and later drawn into
     * {@link ModRenderTypes#ENERGY}; otherwise it is drawn in place into {@code inPlace}.
     */
    public static void energy(PoseStack pose, MultiBufferSource buffers, RenderType inPlace, EnergyDrawer drawer) {
        if (deferring()) {
            // The queued draw uses the copied pose and always draws into the energy type, ignoring
            // inPlace.
            defer(pose.last(), (ps, b) -> drawer.draw(ps.last().pose(), b.getBuffer(ModRenderTypes.ENERGY)));
        } else {
            drawer.draw(pose.last().pose(), buffers.getBuffer(inPlace));
        }
    }

    /** Wraps a buffer source so lightning and beam requests are redirected to {@link ModRenderTypes#ENERGY}. */
    public static MultiBufferSource energyBuffers(MultiBufferSource buffers) {
        // Anything other than lightning or beam passes through unchanged.
        return type -> buffers.getBuffer(type != RenderType.lightning() && type != ModRenderTypes.BEAM
                ? type : ModRenderTypes.ENERGY);
    }

    /** Draws into the given consumer under the given pose. */
    public interface EnergyDrawer {
        void draw(Matrix4f pose, VertexConsumer buffer);
    }

    /**
     * While deferring (and not emissive) on the main buffer source, hands out one recorder per
     * render type for the frame and queues its replay; otherwise returns the live buffer.
     */
    public static VertexConsumer sorted(MultiBufferSource buffers, RenderType type) {
        // Only the main buffer source is recorded, since the replay draws into that source; any
        // other source gets its live buffer.
        if (deferring() && !emissive() && buffers == Minecraft.getInstance().renderBuffers().bufferSource()) {
            // One recorder per render type per frame, so every vertex of that type is replayed as
            // one batch under a single queued entry.
            Recorder r = RECORDERS.get(type);
            if (r == null) {
                // No room left to queue a replay: draw directly instead.
                if (QUEUE.size() >= MAX) return buffers.getBuffer(type);
                Recorder made = new Recorder();
                RECORDERS.put(type, made);
                // Queued with an identity pose: vertices are recorded already transformed, so the
                // replay only applies the late pass base pose.
                defer((ps, b) -> made.replay(ps.last().pose(), b.getBuffer(type)));
                r = made;
            }
            return r;
        }
        return buffers.getBuffer(type);
    }

    private static final Map<RenderType, Recorder> RECORDERS = new HashMap<>();

    private static final class Recorder implements VertexConsumer {
        /**
         * Floats per vertex: position 3, colour 1, uv 2, overlay 1, light 1, normal 3, one spare.
         */
        private static final int STRIDE = 12;
        /**
         * Room for 256 vertices to start; doubled whenever the next vertex would not fit.
         */
        private float[] data = new float[256 * STRIDE];
        private int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Grows before writing, so the slot at count*STRIDE always exists; for example 256
            // vertices fill 3072 floats and the 257th doubles the array to 6144.
            if ((count + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            int at = count++ * STRIDE;
            data[at] = x; data[at + 1] = y; data[at + 2] = z;
            // Int values are stored as raw float bits and read back with floatToRawIntBits, so the
            // bit pattern survives unchanged.
            data[at + 3] = Float.intBitsToFloat(0xFFFFFFFF);    // colour, WHITE
            data[at + 4] = 0f; data[at + 5] = 0f;               // uv, empty until told
            data[at + 6] = Float.intBitsToFloat(OverlayTexture.NO_OVERLAY);
            data[at + 7] = Float.intBitsToFloat(LightTexture.FULL_BRIGHT);
            // Default normal points straight up until setNormal is called.
            data[at + 8] = 0f; data[at + 9] = 1f; data[at + 10] = 0f;
            return this;
        }

        /**
         * Offset of the newest vertex; setters only touch it when count > 0, so attributes sent
         * before any vertex are ignored.
         */
        private int last() { return (count - 1) * STRIDE; }

        // Colour is stored packed as ARGB in the float's bits.
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            if (count > 0) data[last() + 3] = Float.intBitsToFloat(
                    (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            if (count > 0) { data[last() + 4] = u; data[last() + 5] = v; }
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) {
            // Packs two 16-bit values low then high; replay unpacks them in the same order.
            if (count > 0) data[last() + 6] = Float.intBitsToFloat((u & 0xFFFF) | ((v & 0xFFFF) << 16));
            return this;
        }
        @Override public VertexConsumer setUv2(int u, int v) {
            if (count > 0) data[last() + 7] = Float.intBitsToFloat((u & 0xFFFF) | ((v & 0xFFFF) << 16));
            return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            if (count > 0) { data[last() + 8] = x; data[last() + 9] = y; data[last() + 10] = z; }
            return this;
        }

        // Replays only whole quads; a trailing partial quad is dropped.
        void replay(Matrix4f base, VertexConsumer vc) {
            // For example 10 recorded vertices replay as 8, i.e. two quads.
            int whole = count - count % 4;
            for (int i = 0; i < whole; i++) {
                int at = i * STRIDE;
                int c = Float.floatToRawIntBits(data[at + 3]);
                int o = Float.floatToRawIntBits(data[at + 6]);
                int l = Float.floatToRawIntBits(data[at + 7]);
                vc.addVertex(base, data[at], data[at + 1], data[at + 2])
                  .setColor((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24)
                  .setUv(data[at + 4], data[at + 5])
                  .setUv1(o & 0xFFFF, o >>> 16)
                  .setUv2(l & 0xFFFF, l >>> 16)
                  .setNormal(data[at + 8], data[at + 9], data[at + 10]);
            }
        }
    }

    /**
     * Queues a draw under a copy of the given pose, so it stays valid after the pose is popped.
     * Once the queue is full further draws are dropped.
     */
    public static void defer(PoseStack.Pose at, Drawer drawer) {
        // The pose and normal are copied, so later changes to the caller's stack do not move the
        // queued draw.
        if (QUEUE.size() < MAX) QUEUE.add(new Entry(new Matrix4f(at.pose()), new Matrix3f(at.normal()), drawer));
    }

    /** A deferred draw that needs no transform of its own. */
    public static void defer(Drawer drawer) {
        // Identity matrices, so only the late pass base pose applies.
        if (QUEUE.size() < MAX) QUEUE.add(new Entry(new Matrix4f(), new Matrix3f(), drawer));
    }

    public static Stage stage() {
        // With a shader pack and no fabulous transparency the batch is drawn after the weather,
        // otherwise after the level.
        return !Minecraft.useShaderTransparency() && ShaderCompat.shaderPackOn()
                ? Stage.AFTER_WEATHER : Stage.AFTER_LEVEL;
    }

    /** Whether glows use an emissive entity type; true while a shader pack is on. */
    public static boolean emissive() { return ShaderCompat.shaderPackOn(); }

    /**
     * The type a glow is drawn into: emissive translucent under a shader pack ({@link #emissive}),
     * otherwise {@link ModRenderTypes#ENERGY}.
     */
    public static RenderType glowType() {
        return emissive() ? RenderType.entityTranslucentEmissive(WHITE) : ModRenderTypes.ENERGY;
    }

    /**
     * The base pose for the late pass. Without a shader pack, if the render system's model-view
     * matrix is identity, the event's model-view matrix is applied.
     */
    public static PoseStack basePose(RenderLevelStageEvent event) {
        PoseStack pose = new PoseStack();
        if (!ShaderCompat.shaderPackOn()
                && new Matrix4f(RenderSystem.getModelViewMatrix()).equals(new Matrix4f(),0.0001f)) {
            pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        }
        return pose;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        // Each frame starts with an empty queue and fresh recorders, so nothing from a previous
        // frame is replayed.
        QUEUE.clear();
        RECORDERS.clear();
        open = true;
        captured = false;
        wanted = false;
        // Frame counter that retryAt is measured against; recent counts down once per frame after
        // a late draw.
        frame++;
        if (recent > 0) recent--;
    }

    /** Hand and GUI rendering close the deferral window, so their draws happen in place. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHand(RenderHandEvent event) { open = false; }

    /**
     * Highest priority and cancelled events included, so the window closes before other handlers
     * draw the GUI.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST,
            receiveCanceled = true)
    public static void onGui(RenderGuiEvent.Pre event) { open = false; }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Shadow passes neither reset, capture nor draw the queue.
        if (ShaderCompat.shadowPass()) return;

        // The level pass starts: drop anything queued earlier in the frame and open the window.
        if (event.getStage() == Stage.AFTER_SKY) {
            QUEUE.clear();
            RECORDERS.clear();
            open = true;
            return;
        }
        // Copy the depth buffer once the block entities are drawn.
        if (event.getStage() == Stage.AFTER_BLOCK_ENTITIES) {
            capture();
            return;
        }
        // Every other stage is ignored; the late batch only runs at the stage chosen by stage().
        if (event.getStage() != stage()) return;
        open = false;
        // Closed even when empty, so draws after this point go in place.
        if (QUEUE.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        buffers.endBatch(); // flush pending geometry before switching targets

        // Copied once so every entry starts from the same base pose.
        Matrix4f base = new Matrix4f(basePose(event).last().pose());

        // Drain the queue before drawing, so draws queued during the flush are not replayed here.
        List<Entry> todo = new ArrayList<>(QUEUE);
        QUEUE.clear();
        RECORDERS.clear();

        boolean solid = begin();
        try {
            for (Entry e : todo) {
                PoseStack pose = new PoseStack();
                // The entry's stored pose goes on top of the late pass base: base * entry.
                pose.last().pose().set(base).mul(e.pose());
                pose.last().normal().set(e.normal());
                // A failing drawer is logged and skipped; the rest still draw.
                try { e.drawer().draw(pose, buffers); }
                catch (RuntimeException | LinkageError ex) { drawFailed(e.drawer(), ex); }
                // Flushed after each entry so a failing flush is charged to the drawer that filled
                // it.
                try { buffers.endBatch(); }
                catch (RuntimeException ex) { drawFailed(e.drawer(), ex); }
            }
        } finally {
            // Runs even if a drawer throws an Error, so the main target is always rebound when
            // begin bound ours.
            end(solid);
        }
    }

    private static long frame;
    private static boolean captured, wanted;
    private static int recent;
    private static long retryAt;
    private static int failures;
    /** Longest wait, in frames, before retrying the depth copy after a failure. */
    private static final int MAX_WAIT = 1200;
    private static boolean loggedFallback;
    private static boolean loggedDraw;

    /** Asks for the depth copy to be taken this frame even if nothing is queued yet. */
    public static void request() { wanted = true; }
    private static TextureTarget solidDepth;

    /**
     * The solid path is used only after the retry wait and with neither fabulous transparency nor
     * a shader pack.
     */
    private static boolean solidPath() {
        return frame >= retryAt
                && !Minecraft.useShaderTransparency() && !ShaderCompat.shaderPackOn();
    }

    private static void capture() {
        // Reset first, so a skipped or failed copy leaves begin falling back to the main depth.
        captured = false;
        // Skip the copy when nothing is queued, requested or recently drawn.
        if (!solidPath() || (QUEUE.isEmpty() && !wanted && recent <= 0)) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        try {
            // Pending geometry is flushed so its depth is part of the copy.
            mc.renderBuffers().bufferSource().endBatch();
            if (solidDepth == null) {
                solidDepth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            }
            // Stencil is only ever turned on here, to match the main target.
            if (main.isStencilEnabled() && !solidDepth.isStencilEnabled()) solidDepth.enableStencil();
            if (solidDepth.width != main.width || solidDepth.height != main.height) {
                solidDepth.resize(main.width, main.height, Minecraft.ON_OSX);
            }
            clearErrors();
            solidDepth.copyDepthFrom(main);
            // Rebind the main target for the rest of the frame.
            main.bindWrite(false);
            // Checked after rebinding, so an error from either call counts as a failed copy.
            int err = glGetError();
            if (err != GL_NO_ERROR) { fail("depth copy, GL error " + err); return; }
            captured = true;
        } catch (RuntimeException | LinkageError ex) {
            main.bindWrite(false);
            fail(ex.toString());
        }
    }

    private static int fbo = -1;
    private static boolean fboStencil;

    /**
     * Binds a framebuffer with the main colour and the captured depth. Returns whether it was
     * bound; on any failure the main target is rebound and false is returned.
     */
    public static boolean begin() {
        // Keeps the depth copy taken for the next 40 frames even before anything is queued, so a
        // glow that keeps drawing does not lose it.
        recent = 40;
        if (!captured || !solidPath()) return false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // The window was resized since the copy.
        if (solidDepth.width != main.width || solidDepth.height != main.height) return false;
        try {
            clearErrors();
            // The framebuffer is made once and reused; -1 means not created yet.
            if (fbo < 0) fbo = glGenFramebuffers();
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            int colour = main.getColorTextureId();
            int depth = solidDepth.getDepthTextureId();
            boolean stencil = solidDepth.isStencilEnabled();
            // Detach the old depth attachment point when switching between depth and depth-stencil.
            if (stencil != fboStencil) {
                // Clears the attachment point used last time, so the old depth texture does not
                // stay attached beside the new one.
                glFramebufferTexture2D(GL_FRAMEBUFFER, fboStencil ? GL_DEPTH_STENCIL_ATTACHMENT : GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, 0, 0);
                fboStencil = stencil;
            }
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colour, 0);
            glFramebufferTexture2D(GL_FRAMEBUFFER,
                    stencil ? GL_DEPTH_STENCIL_ATTACHMENT : GL_DEPTH_ATTACHMENT,
                    GL_TEXTURE_2D, depth, 0);
            int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                main.bindWrite(false);
                fail("glow framebuffer incomplete: " + status);
                return false;
            }
            int err = glGetError();
            if (err != GL_NO_ERROR) {
                main.bindWrite(false);
                fail("glow framebuffer, GL error " + err);
                return false;
            }
            // Success resets the back-off, so the next failure waits 20 frames again.
            failures = 0;
            return true;
        } catch (RuntimeException | LinkageError ex) {
            main.bindWrite(false);
            fail(ex.toString());
            return false;
        }
    }

    /**
     * Takes the value returned by begin.
     */
    public static void end(boolean bound) {
        // Only a framebuffer that was actually bound needs undoing.
        if (bound) Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
    }

    private static void clearErrors() {
        // Drain errors left by others, so they are not blamed on our calls.
        for (int i = 0; i < 16 && glGetError() != GL_NO_ERROR; i++) { }
    }

    private static void fail(String why) {
        captured = false;
        // Capped at 16 so the counter cannot overflow; the shift below is capped separately.
        failures = Math.min(failures + 1, 16);
        // Back off exponentially from 20 frames, capped at MAX_WAIT.
        retryAt = frame + Math.min((long) MAX_WAIT, 20L << Math.min(failures - 1, 6));
        // The first fallback is logged at info, later ones only at debug.
        if (!loggedFallback) {
            loggedFallback = true;
            LOGGER.info("Infinity Bound [debug]: late glows fell back to the main depth for now, retrying ({})", why);
        } else {
            LOGGER.debug("Infinity Bound: late glows fell back to the main depth ({})", why);
        }
    }

    private static void drawFailed(Drawer d, Throwable ex) {
        // Logged once only, so a broken drawer does not flood the log every frame.
        if (!loggedDraw) {
            loggedDraw = true;
            LOGGER.warn("Infinity Bound: a late glow draw failed and was skipped ({})", d.getClass().getName(), ex);
        }
    }

    /** Logs a failed draw once, naming it by {@code what}. */
    public static void drawFailed(String what, Throwable ex) {
        if (!loggedDraw) {
            loggedDraw = true;
            LOGGER.warn("Infinity Bound: a late glow draw failed and was skipped ({})", what, ex);
        }
    }

    public static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }
}
