package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.MysticSide;
import com.melmelix.mystic.Spellbook;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// The held spellbook drawn in the world beside the player model. Your own book follows the
// local spellbook state; other players' books are driven by the announcements passed to seen().
// Your own book samples the live pages texture when one exists; otherwise the pages show the
// vellum area of the shared sheet. The whole visual gate is MysticConfig.BOOK_WORLD.

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SpellbookWorld {
    /** Base size of the book, and its offsets from the player: to the side and ahead. */
    static final float LEAF = 0.30f;
    static final float SIDE = 0.34f;
    static final float AHEAD = 0.60f;

    /** Base height of the book above the feet. */
    static final float HEIGHT = 1.24f;
    /** Standard sneak drop. */
    static final float CROUCH = 0.20f;
    /** Drop per unit of downward look; looking up raises the book. */
    static final float LOOK = 0.10f;
    /** Forward offset of the eye point the book's face aims at. */
    static final float EYE_AHEAD = 0.08f;

    private static final ResourceLocation PAGES = MelmeLixMod.id("dynamic/spellbook_pages");

    /** Per-player state for everyone else. You run off the shared view/flip statics instead. */
    static final class Remote {
        boolean out;
        float open;
        float openO;
        int folio = 2;
        int fromFolio = -1;
        int dir;
        float flip;
        float flipO;
        int age;
    }

    private static final Map<Integer, Remote> REMOTE = new HashMap<>();
    private static final SpellbookModel MODEL = new SpellbookModel();
    /** Last pages texture handed to the manager; re-registered only when it changes. */
    private static int registeredPages = -1;

    private SpellbookWorld() {
    }

    /** True for your own tome in third person while the visual gate is on. */
    public static boolean ownInWorld() {
        var mc = Minecraft.getInstance();
        return mc.player != null && !mc.options.getCameraType().isFirstPerson()
                && MysticConfig.get(MysticConfig.BOOK_WORLD);
    }

    /** Records another player's spellbook announcement. Called on the client thread. */
    static void seen(Spellbook.Seen s) {
        var mc = Minecraft.getInstance();
        // Your own announcements are ignored; your book runs off the SpellbookClient statics
        // instead.
        if (mc.level == null || (mc.player != null && s.entity() == mc.player.getId())) {
            return;
        }
        var r = REMOTE.computeIfAbsent(s.entity(), k -> new Remote());
        if (s.out() && !r.out) {
            r.folio = s.folio();
            r.fromFolio = -1;
        }
        r.out = s.out();
        // A turn starts only when the folio actually changes while out; the first announcement
        // after the book comes out jumps straight to the folio without animating, because the
        // block above already set r.folio.
        if (s.out() && s.dir() != 0 && s.folio() != r.folio) {
            r.fromFolio = r.folio;
            r.dir = s.dir();
            r.flipO = 0;
            r.flip = 0;
        }
        r.folio = s.folio();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Leaving the level drops all remote state, so entity ids from an old world never drive a
        // book in the next.
        if (mc.level == null) {
            REMOTE.clear();
            return;
        }
        // Ages and animations freeze while paused, matching the rest of the world.
        if (mc.isPaused()) {
            return;
        }
        // Iterator removal lets finished entries drop out without a concurrent modification error.
        var it = REMOTE.entrySet().iterator();
        while (it.hasNext()) {
            var r = it.next().getValue();
            r.age++;
            r.openO = r.open;
            // Opening takes 16 ticks (1/16 per tick) and closing 9 ticks (1/9 per tick), so a book
            // closes faster than it opens.
            r.open = r.out ? Math.min(1, r.open + 0.0625f) : Math.max(0, r.open - 1f / 9f);
            r.flipO = r.flip;
            if (r.fromFolio >= 0) {
                // A page turn lasts 8 ticks; on completion both flip values reset so the next turn
                // starts from zero.
                r.flip += 0.125f;
                if (r.flip >= 1f) {
                    r.flipO = 0;
                    r.flip = 0;
                    r.fromFolio = -1;
                }
            }
            // An entry is dropped only once it is put away and fully closed, so the closing
            // animation still plays after the last announcement.
            if (!r.out && r.open <= 0f) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        REMOTE.clear();
        // Forgetting the registered id forces the pages texture to be registered again on the next
        // session, even if the GL id repeats.
        registeredPages = -1;
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        var p = event.getEntity();
        var mc = Minecraft.getInstance();
        float pt = event.getPartialTick();

        boolean own = p == mc.player;
        float open;
        float flip;
        int folio;
        int fromFolio;
        int dir;
        float time;
        if (own) {
            if (!ownInWorld() || !SpellbookClient.visible()) {
                return;
            }
            open = SpellbookClient.open(pt);
            var from = SpellbookClient.flipFrom();
            // A flip of -1 means no page turn is in progress; draw() checks flip >= 0 before
            // easing thickness.
            flip = from == null ? -1 : SpellbookClient.flip(pt);
            folio = SpellbookClient.view().folio();
            fromFolio = from == null ? -1 : from.folio();
            dir = SpellbookClient.flipDir();
            time = (SpellbookClient.age + pt) / 20f;
        } else {
            var r = REMOTE.get(p.getId());
            if (r == null) {
                return;
            }
            open = Mth.lerp(pt, r.openO, r.open);
            flip = r.fromFolio < 0 ? -1 : Mth.lerp(pt, r.flipO, r.flip);
            folio = r.folio;
            fromFolio = r.fromFolio;
            dir = r.dir;
            // Desynced by entity id so two players' books never bob in unison.
            time = (r.age + pt) / 20f + p.getId() * 0.37f;
        }
        // Nearly closed books are skipped entirely, avoiding a draw at near-zero scale.
        if (open <= 0.001f || p.isInvisible() || p.isSpectator()) {
            return;
        }
        try {
            draw(event.getPoseStack().last().pose(), event.getMultiBufferSource(), event.getPackedLight(),
                    p, own, open, flip, folio, fromFolio, dir, pt, time);
        } catch (RuntimeException ignored) {
            // A rendering failure skips the book rather than crashing.
        }
    }

    private static void draw(Matrix4f pose, MultiBufferSource buffers, int light, Player p, boolean own,
                             float open, float flip, int folio, int fromFolio, int dir, float pt, float time) {
        float bob = (float) MysticConfig.get(MysticConfig.BOOK_BOB);
        // The book rises over the first 70% of opening and opens its covers over the last 75%.
        float rise = smooth(Math.min(1f, open / 0.7f));
        // Covers stay shut until open passes 0.25; for example open 0.625 gives smooth(0.5) = 0.5.
        float bookOpen = smooth((open - 0.25f) / 0.75f);

        // The dominant hand's side: mirrored for left-handed players.
        float side = (p.getMainArm() == HumanoidArm.LEFT) ? -1f : 1f;

        float yaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        float pitch = Mth.lerp(pt, p.xRotO, p.getXRot());
        boolean crouch = p.isCrouching();
        // While crouching the eye point is raised by 0.125 times scale, so the face keeps aiming
        // at the eyes.
        float eye = p.getEyeHeight() + (crouch ? 0.125f * p.getScale() : 0f);
        Matrix4f local = place(yaw, pitch, eye, p.getScale(), side, crouch, rise, bookOpen, bob, time);
        Matrix4f model = new Matrix4f(pose).mul(local);

        // Page-block thickness follows the folio's position, eased across a page turn.
        float last = Math.max(1, SpellbookClient.lastFolio());
        // During a turn the block thickness eases from the old folio's share to the new one; for
        // example from folio 2 to 4 of 8 at mid-flip it is 0.375.
        float thick = (fromFolio >= 0 && flip >= 0)
                ? Mth.lerp(smooth(flip), fromFolio / last, folio / last) : folio / last;
        MODEL.build(model, bookOpen, Mth.clamp(thick, 0f, 1f), flip, dir > 0, time);

        // Block light is raised to at least 9 so the book stays readable in the dark; sky light is kept.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 9), LightTexture.sky(light));

        emit(buffers.getBuffer(RenderType.entityCutoutNoCull(SpellbookPages.SHEET)),
                MODEL.sheet, lit, false);
        // Your own book samples the live pages texture; otherwise the pages read the vellum
        // area of the shared sheet.
        int tex = own ? ownPagesTexture() : -1;
        // A negative texture id means no live pages texture, so the pages fall back to the vellum
        // area of the shared sheet.
        if (tex >= 0) {
            emit(buffers.getBuffer(RenderType.entityCutoutNoCull(PAGES)),
                    MODEL.pages, lit, false);
        } else {
            emit(buffers.getBuffer(RenderType.entityCutoutNoCull(SpellbookPages.SHEET)),
                    MODEL.pages, lit, true);
        }
    }

    /**
     * The book's local transform relative to the player: placed from body yaw, pitch and stance,
     * with its face aimed at the eyes.
     */
    static Matrix4f place(float yaw, float pitch, float eye, float scale, float side, boolean crouch,
                          float rise, float bookOpen, float bob, float time) {
        float y = yaw * Mth.DEG_TO_RAD;
        Vector3f f = new Vector3f(-Mth.sin(y), 0f, Mth.cos(y));
        Vector3f r = new Vector3f(-Mth.cos(y), 0f, -Mth.sin(y));
        Vector3f up = new Vector3f(0f, 1f, 0f);

        // Pitch is in degrees; looking 60 degrees or more down gives the full LOOK drop, and 30
        // degrees gives half.
        float look = Mth.clamp(pitch / 60f, -1f, 1f);
        // Two slightly off-rate sines in two directions: a cradled book, not a metronome.
        float sway = bob * 0.022f * Mth.sin(time * 0.83f + 1f);
        float h = HEIGHT - (crouch ? CROUCH : 0) - LOOK * look
                + 0.035f * bob * Mth.sin(time * 1.15f)
                // Hangs lower while still rising.
                - (1f - rise) * 0.35f;
        Vector3f c = new Vector3f(r).mul(side * SIDE + sway)
                .add(new Vector3f(f).mul(AHEAD))
                .add(0f, h, 0f)
                .mul(scale);

        Vector3f eyes = new Vector3f(f).mul(EYE_AHEAD * scale).add(0f, eye, 0f);
        // The book's z axis points from its center toward the eyes, so its face always looks at
        // the player.
        Vector3f bz = new Vector3f(eyes).sub(c).normalize();
        Vector3f bx = new Vector3f(up).cross(bz);
        // When the aim is almost vertical the cross product with up vanishes, and normalizing it
        // would give NaN.
        if (bx.lengthSquared() < 1e-6f) {
            bx.set(r); // facing straight up or down: fall back to the body's side axis
        }
        bx.normalize();
        // by is perpendicular to both and already unit length, since bz and bx are orthogonal unit
        // vectors.
        Vector3f by = new Vector3f(bz).cross(bx);

        // The book grows as it rises.
        float s = LEAF * scale * (0.55f + 0.45f * rise);
        Matrix4f local = new Matrix4f(
                bx.x * s, bx.y * s, bx.z * s, 0f,
                by.x * s, by.y * s, by.z * s, 0f,
                bz.x * s, bz.y * s, bz.z * s, 0f,
                c.x, c.y, c.z, 1f);
        // Idle tilt, plus a tip-in while the book is still rising.
        local.rotateX(0.035f * bob * Mth.sin(time * 0.67f) - (1f - rise) * 0.6f);
        // The sign of side mirrors the tip-in for left-handed players.
        local.rotateZ(side * (0.04f * Mth.sin(time * 0.52f + 2f) * bob + (1f - rise) * 0.8f));
        // Shift sideways while closed.
        local.translate(-(1f - bookOpen) * 0.5f * 1f, 0f, 0f);
        return local;
    }

    private static void emit(VertexConsumer vc, SpellbookModel.Mesh mesh, int light, boolean vellum) {
        float[] d = mesh.d;
        // Size of the vellum page area on the sheet, in texture coordinates.
        float lw = 0.625f;
        float lh = 0.765625f;
        // Each vertex is 8 floats: position xyz, uv, then rgb color.
        for (int i = 0; i < mesh.n; i += 8) {
            float u = d[i + 3];
            float v = d[i + 4];
            if (vellum) {
                // Each half of the page UVs maps onto the vellum area; the left half reads mirrored.
                boolean right = u >= 0.5f;
                float lu = (u - (right ? 0.5f : 0f)) / 0.5f; // 0..1 across the leaf
                // Vertices with v above 0.5 use origin 0, and the rest use 0.5, so each half's v
                // range is folded back to 0..1 independently.
                float sv = v > 0.5f ? 0f : 0.5f; // this half's v origin
                float lv = (1f - sv - v) / 0.5f;
                u = (right ? lu : 1f - lu) * lw;
                v = Mth.clamp(lv, 0f, 1f) * lh;
            }
            int col = 0xFF000000
                    | channel(d[i + 5]) << 16
                    | channel(d[i + 6]) << 8
                    | channel(d[i + 7]);
            vc.addVertex(d[i], d[i + 1], d[i + 2], col, u, v, OverlayTexture.NO_OVERLAY, light,
                    0f, 1f, 0f);
        }
    }

    private static int channel(float c) {
        // Rounding and clamping keep out-of-range colors inside one byte, so a channel never
        // spills into its neighbor.
        return Mth.clamp(Math.round(c * 255f), 0, 255);
    }

    /** The page layer's live texture for your own book, registered once; -1 keeps vellum. */
    private static int ownPagesTexture() {
        int id = SpellbookHud.pagesTextureId();
        if (id < 0) {
            return -1;
        }
        // Registration happens only when the GL id changes, so the manager is not handed a new
        // wrapper every frame.
        if (id != registeredPages) {
            Minecraft.getInstance().getTextureManager()
                    .register(PAGES, new TargetTexture(id));
            registeredPages = id;
        }
        return id;
    }

    private static float smooth(float v) {
        v = Mth.clamp(v, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    /** Wraps the HUD's live pages GL texture for the manager; it owns nothing, so load and release do nothing. */
    private static final class TargetTexture extends AbstractTexture {
        TargetTexture(int glId) {
            // The wrapper reuses the HUD's GL id; because releaseId does nothing, the HUD alone
            // keeps ownership of the texture.
            this.id = glId;
        }

        @Override
        public void load(ResourceManager manager) {
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public void releaseId() {
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        /** Routes spellbook announcements to {@link SpellbookWorld#seen} on the client thread. */
        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // Announcements may arrive off the client thread; execute() hands them to the client
            // thread, which seen() and REMOTE depend on.
            MysticSide.spellbookSeen = s -> Minecraft.getInstance().execute(() -> seen(s));
        }
    }
}
