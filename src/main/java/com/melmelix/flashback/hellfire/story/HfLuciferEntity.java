/*
 * Defines a story figure that fades into view, stands, offers an item and fades out, with pose ids
 * set through act. presence and waver turn the pose's age into 0..1 values over APPEAR_TICKS and
 * VANISH_TICKS. tick runs particles only on the client; on the server it removes the entity once
 * the vanish pose has lasted VANISH_TICKS. A synced form value and the static budget hook let
 * other code pick a look and scale particle counts.
 */
package com.melmelix.flashback.hellfire.story;

import com.melmelix.rider.RiderRegistry;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class HfLuciferEntity extends StoryPerson
{
    public static final int APPEAR = 0;
    public static final int STAND = 1;
    public static final int OFFER = 2;
    public static final int LAUGH = 3;
    public static final int VANISH = 4;

    public static final int APPEAR_TICKS = 40;
    public static final int VANISH_TICKS = 50;

    public static final int AUTO = 0;
    public static final int HUMAN = 1;
    public static final int DEVIL = 2;

    /**
     * This synced int starts at AUTO; form(int) returns this so calls can be chained.
     */
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(HfLuciferEntity.class, EntityDataSerializers.INT);

    private static final Vector3f EMBER = new Vector3f(1.0f, 0.42f, 0.08f);

    public boolean named;

    public HfLuciferEntity(EntityType<? extends HfLuciferEntity> type, Level level)
    {
        super(type, level);
        // A zero drop chance keeps the offered item from dropping when the entity dies.
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
    }

    @Override
    public Component speakerName()
    {
        // Until named is set, the inherited speaker name is used.
        return named ? Component.translatable("entity.melmelix.lucifer") : super.speakerName();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        builder.define(FORM, AUTO);
    }

    public int form() { return this.entityData.get(FORM); }
    public HfLuciferEntity form(int form) { this.entityData.set(FORM, form); return this; }

    public void act(int pose)
    {
        setPoseId(pose);
        // The item is held only in OFFER; switching to any other pose empties the hand.
        setItemSlot(EquipmentSlot.MAINHAND, pose == OFFER ? new ItemStack(RiderRegistry.DEVILS_CONTRACT.get()) : ItemStack.EMPTY);
    }

    public float presence(float partial)
    {
        float age = poseAge(partial);

        return switch(pose())
        {
            // Fades in linearly; for example, 20 ticks into APPEAR gives 20 / 40 = 0.5. Vanish
            // mirrors this over 50 ticks.
            case APPEAR -> Mth.clamp(age / (float) APPEAR_TICKS, 0.0f, 1.0f);
            case VANISH -> 1.0f - Mth.clamp(age / (float) VANISH_TICKS, 0.0f, 1.0f);
            default -> 1.0f;
        };
    }

    public float waver(float partial)
    {
        float age = poseAge(partial);

        return switch(pose())
        {
            case APPEAR -> 1.0f - Mth.clamp(age / (float) APPEAR_TICKS, 0.0f, 1.0f);
            // The vanish waver saturates at 30 ticks, 0.6 of VANISH_TICKS, before presence reaches
            // zero.
            case VANISH -> Mth.clamp(age / (VANISH_TICKS * 0.6f), 0.0f, 1.0f);
            default -> 0.0f;
        };
    }

    /**
     * Maps a requested particle count to the number to spawn; the identity default spawns the full
     * amount.
     */
    public static IntUnaryOperator budget = n -> n;

    @Override
    public void tick()
    {
        super.tick();

        if(level().isClientSide)
        {
            clientFx();
            return;
        }

        // Removal happens only on the server, after a final puff of ten smoke particles.
        if(pose() == VANISH && poseAge(0.0f) >= VANISH_TICKS)
        {
            ServerLevel sl = (ServerLevel) level();
            sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + 1.0, getZ(), 10, 0.4, 0.8, 0.4, 0.01);
            discard();
        }
    }

    private void clientFx()
    {
        RandomSource r = random;
        int p = pose();
        // Any budget that reduces a request of 10 switches on the low-rate probabilities below.
        boolean low = budget.applyAsInt(10) < 10;

        if(p == APPEAR || p == VANISH)
        {
            // Both appear and vanish use k rising from 0 to 1 over the fade, so the smoke is
            // densest late in a vanish and early in an appear.
            float k = p == VANISH ? Mth.clamp(poseAge(0.0f) / (float) VANISH_TICKS, 0.0f, 1.0f) : 1.0f - presence(0.0f);
            // Asks the budget for 2 to 7 particles; for example, k = 0.5 requests 2 + 2 = 4.
            int n = budget.applyAsInt(2 + (int) (k * 5.0f));

            for(int i = 0; i < n; i++)
            {
                double a = r.nextDouble() * Math.PI * 2.0;
                double d = 0.2 + r.nextDouble() * 0.7;

                level().addParticle(r.nextBoolean() ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.CLOUD,
                    getX() + Math.cos(a) * d, getY() + r.nextDouble() * 2.0, getZ() + Math.sin(a) * d,
                    Math.cos(a) * 0.02, 0.01 + r.nextDouble() * 0.03, Math.sin(a) * 0.02);
            }

            if(r.nextFloat() < 0.5f)
            {
                level().addParticle(ParticleTypes.SMOKE, getX() + (r.nextDouble() - 0.5), getY() + r.nextDouble() * 2.0,
                    getZ() + (r.nextDouble() - 0.5), 0.0, 0.02, 0.0);
            }

            // During a fade the ember, ash and ground-smoke effects are skipped.
            return;
        }

        if(r.nextFloat() < (low ? 0.12f : 0.3f))
        {
            level().addParticle(new DustParticleOptions(EMBER, 0.5f), getX() + (r.nextDouble() - 0.5) * 0.9, getY() + r.nextDouble() * 2.0,
                getZ() + (r.nextDouble() - 0.5) * 0.9, 0.0, 0.0, 0.0);
        }

        if(r.nextFloat() < (low ? 0.08f : 0.22f))
        {
            level().addParticle(ParticleTypes.WHITE_ASH, getX() + (r.nextDouble() - 0.5) * 1.4, getY() + 0.5 + r.nextDouble() * 1.8,
                getZ() + (r.nextDouble() - 0.5) * 1.4, 0.0, 0.0, 0.0);
        }

        if(r.nextFloat() < (low ? 0.1f : 0.3f))
        {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = 0.4 + r.nextDouble() * 1.2;

            level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX() + Math.cos(a) * d, getY() + 0.05, getZ() + Math.sin(a) * d,
                Math.cos(a) * 0.01, 0.002, Math.sin(a) * 0.01);
        }
    }
}
