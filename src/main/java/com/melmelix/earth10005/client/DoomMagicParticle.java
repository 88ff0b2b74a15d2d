package com.melmelix.earth10005.client;

import com.melmelix.earth10005.Earth10005Particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * The Doom's magic particles, two breeds off one class: Kirby sparks that move
 * smoothly, cycle their sprite and pop in size, and pixels that move on a grid.
 * Both drift without gravity or collision, slow down and are always fully lit.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class DoomMagicParticle extends TextureSheetParticle {

    private final boolean kirby;
    private final SpriteSet sprites;
    private float size;
    /** Unsnapped position; the drawn position is snapped from it. */
    private double tx, ty, tz;
    /** Grid in blocks that the position snaps to; 0 for no snapping. */
    private final double snap;

    protected DoomMagicParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz,
                                SpriteSet sprites, boolean kirby) {
        // The base particle is given zero velocity; the velocity passed in is set just below, so
        // the base class adds none of its own.
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.kirby = kirby;
        this.sprites = sprites;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.0F; // neither breed falls
        this.hasPhysics = false; // and neither stops at a block
        // Kirby sparks slow down faster than pixels
        this.friction = kirby ? 0.86F : 0.93F;
        this.tx = x;
        this.ty = y;
        this.tz = z;
        // Picked once here for both breeds; only the Kirby breed picks again in tick().
        pickSprite(sprites); // fixed frame for pixels; Kirby re-picks as it ticks
        if (kirby) {
            // Kirby lasts 7 to 18 ticks; pixels last 9 to 26.
            this.lifetime = 7 + this.random.nextInt(12);
            this.size = 0.22F + this.random.nextFloat() * 0.34F;
            this.snap = 0.0; // moves smoothly
        } else {
            this.lifetime = 9 + this.random.nextInt(18);
            this.size = 0.07F + this.random.nextFloat() * 0.09F;
            // An eighth of a block, so pixels move one texel of a 16-pixel block at a time.
            this.snap = 0.125;
        }
        this.quadSize = this.size;
    }

    /** Size multiplier. */
    public DoomMagicParticle size(float factor) {
        // Builder-style, so the quad size is set again here to match the new size.
        this.size *= factor;
        this.quadSize = this.size;
        return this;
    }

    /** Lifetime multiplier, never below three ticks. */
    public DoomMagicParticle life(float factor) {
        this.lifetime = Math.max(3, Math.round(lifetime * factor));
        return this;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Checks the age before adding to it, so the particle is removed on the tick after its age
        // reaches lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // Position advances continuously; snapped particles show it on the grid
        // and jump there without interpolation.
        this.tx += xd;
        this.ty += yd;
        this.tz += zd;
        this.xd *= friction;
        this.yd *= friction;
        this.zd *= friction;
        if (snap > 0) {
            setPos(Math.round(tx / snap) * snap, Math.round(ty / snap) * snap, Math.round(tz / snap) * snap);
            // Setting the previous position to the snapped one keeps rendering from blending
            // between grid cells.
            this.xo = x;
            this.yo = y;
            this.zo = z;
        } else {
            setPos(tx, ty, tz);
            // Kirby picks a new sprite every three ticks.
            if (age % 3 == 0) {
                pickSprite(sprites);
            }
        }
    }

    @Override
    public float getQuadSize(float partialTicks) {
        if (!kirby) {
            // pixels drop to half size for their last two ticks
            return age >= lifetime - 2 ? size * 0.5f : size;
        }
        // A handful of sizes: grow in over the first ticks, swell before the
        // end, then a small last frame.
        int remaining = lifetime - age;
        // With lifetime 10 the scale goes 0.45, 0.8, 1.15, 1.15, then 1.0 up to age 6, 1.3 at ages
        // 7 to 9, and 0.35 at age 10.
        float scale = age < 1 ? 0.45f
                : age < 2 ? 0.8f
                : age < 4 ? 1.15f
                : remaining <= 1 ? 0.35f
                : remaining <= 3 ? 1.3f
                : 1.0f;
        return size * scale;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT; // always fully lit
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Opaque sheet: sprites are drawn without alpha blending.
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public record Kirby(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new DoomMagicParticle(level, x, y, z, vx, vy, vz, sprites, true);
        }
    }

    public record Pixel(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new DoomMagicParticle(level, x, y, z, vx, vy, vz, sprites, false);
        }
    }

    @SubscribeEvent
    public static void onProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(Earth10005Particles.DOOM_KIRBY.get(), Kirby::new);
        event.registerSpriteSet(Earth10005Particles.DOOM_PIXEL.get(), Pixel::new);
    }
}
