package com.melmelix.gamma.chamber.client;

import com.melmelix.gamma.chamber.ChamberRegistry;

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
 * The gamma chamber's particles, two breeds off one class: green gas puffs that drift, swell
 * and fade, and bright sparks that flick out fast and die young. A gas puff streamed at a
 * target is told how far it has to go ({@link #travel}) and keeps its speed until it gets there.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class GammaGasParticle extends TextureSheetParticle {

    private final boolean gas;
    private final float size;

    protected GammaGasParticle(ClientLevel level, double x, double y, double z,
                               double vx, double vy, double vz, SpriteSet sprites, boolean gas) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.gas = gas;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.hasPhysics = false;
        pickSprite(sprites);
        if (gas) {
            // Gas lasts 30 to 59 ticks and barely slows.
            this.lifetime = 30 + this.random.nextInt(30);
            this.friction = 0.96F;
            this.gravity = 0.0F;
            this.size = 0.25F + this.random.nextFloat() * 0.3F;
            setColor(0.35F + this.random.nextFloat() * 0.15F, 0.95F, 0.25F);
            setAlpha(0.5F);
        } else {
            // Sparks last 6 to 13 ticks and drop a little.
            this.lifetime = 6 + this.random.nextInt(8);
            this.friction = 0.88F;
            this.gravity = 0.35F;
            this.size = 0.05F + this.random.nextFloat() * 0.05F;
            setColor(0.8F, 1.0F, 0.6F);
        }
        this.quadSize = this.size;
    }

    /**
     * The puff is streaming at a target {@code distance} away: it keeps its speed and lives
     * just long enough to arrive.
     */
    public void travel(double distance) {
        double speed = Math.sqrt(xd * xd + yd * yd + zd * zd);
        if (speed < 1.0E-4) return;
        this.friction = 1.0F;
        this.lifetime = Math.max(1, (int) Math.ceil(distance / speed));
    }

    @Override
    public void tick() {
        super.tick();
        if (gas) {
            // Swells to twice its size and fades out over its life.
            float k = (float) this.age / this.lifetime;
            this.quadSize = this.size * (1.0F + k);
            setAlpha(0.5F * (1.0F - k));
        }
    }

    @Override
    protected int getLightColor(float partialTick) {
        // The gas glows; both breeds are drawn fully lit.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return gas ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT : ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public record Gas(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new GammaGasParticle(level, x, y, z, vx, vy, vz, sprites, true);
        }
    }

    public record Spark(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new GammaGasParticle(level, x, y, z, vx, vy, vz, sprites, false);
        }
    }

    @SubscribeEvent
    public static void onProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ChamberRegistry.GAMMA_GAS.get(), Gas::new);
        event.registerSpriteSet(ChamberRegistry.GAMMA_SPARK.get(), Spark::new);
    }
}
