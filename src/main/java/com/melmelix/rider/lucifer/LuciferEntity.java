package com.melmelix.rider.lucifer;

import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.rider.DevilsContractItem;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.UnsignedContractItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lucifer: rises out of the ground on arrival, offers the Devil's Contract, and sinks
 * back down when he leaves. He takes no damage and cannot be pushed.
 */
public class LuciferEntity extends PathfinderMob implements Talker {

    /**
     * ARRIVE_TICKS also gates the first announcement, so dialogue appears only after the rise has
     * finished.
     */
    public static final int ARRIVE_TICKS = 26;
    public static final int LEAVE_TICKS  = 30;
    private static final int TALK_HOLD = 600;

    /**
     * Both timestamps are synced game times with -1 meaning "not yet"; the client reads them to
     * animate the rise and sink without its own timers.
     */
    private static final EntityDataAccessor<Long> ARRIVED =
            SynchedEntityData.defineId(LuciferEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> LEAVING =
            SynchedEntityData.defineId(LuciferEntity.class, EntityDataSerializers.LONG);

    /** Hooks for a particle cap and a low-performance mode; no-op pass-throughs until
     *  something installs real ones. */
    public static IntUnaryOperator particleBudget = n -> n;
    public static BooleanSupplier lowPerf = () -> false;

    /** Colour of his ember particles. */
    private static final Vector3f EMBER = new Vector3f(1.0f, 0.42f, 0.08f);

    /**
     * Null when setup was never called or given no player; then the distance checks are skipped
     * and only lifetime sends him away.
     */
    private UUID summoner;
    private int lifetime = 1800;   // ticks before he leaves when nobody is talking to him
    private long talkUntil;        // game time until which a conversation keeps him here
    /**
     * Compared with tickCount, not game time, so it counts this entity's own ticks.
     */
    private int leaveAt = -1;      // tick at which he leaves after replying; -1 if not set
    private boolean announced;
    private final Map<UUID, String> menu = new HashMap<>();
    /**
     * Set by to() just before each speakerName() call; a stale value would conceal or reveal the
     * name for the wrong player.
     */
    private ServerPlayer viewer;   // whoever is talking to him right now — for Talker name concealment

    public LuciferEntity(EntityType<? extends LuciferEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setDropChance(EquipmentSlot.MAINHAND, 0);
        this.setDropChance(EquipmentSlot.OFFHAND, 0);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // -1 marks "unset"; tick() stamps ARRIVED on the first server tick, and any value >= 0 in
        // LEAVING means departure has begun.
        b.define(ARRIVED, -1L);
        b.define(LEAVING, -1L);
    }

    protected void registerGoals() {
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 32.0f, 1.0f));
    }

    /**
     * waitTicks replaces the default 1800-tick lifetime; a null player leaves him with no summoner
     * to follow.
     */
    public void setup(ServerPlayer forWhom, int waitTicks) {
        this.summoner = forWhom == null ? null : forWhom.getUUID();
        this.lifetime = waitTicks;
        ItemStack contract = new ItemStack(RiderRegistry.DEVILS_CONTRACT.get());
        this.setItemSlot(EquipmentSlot.MAINHAND, contract);
    }

    public UUID summoner() { return summoner; }

    public LuciferEntity to(ServerPlayer p) { this.viewer = p; return this; }

    @Override
    public Component speakerName() {
        // Concealed identity: "?" until the viewer knows his name.
        return (viewer != null && !MephistoName.known(viewer))
                ? Component.literal("?") : getDisplayName();
    }

    /**
     * How far he is sunk into the ground, 0..1. On arrival it starts at 1 and eases down to 0
     * once he has risen; while leaving it climbs from 0 back to 1 before the discard.
     */
    public float sink(float partial) {
        // Adds partial ticks so the client can interpolate between game ticks.
        double now = level().getGameTime() + partial;
        long leaving = entityData.get(LEAVING);
        if (leaving >= 0) {
            // Example: 15 ticks into leaving gives k = 15/30 = 0.5, so sink = 0.25; ease-in, slow
            // at first.
            float k = Mth.clamp((float)((now - leaving) / (double) LEAVE_TICKS), 0f, 1f);
            return k * k;                                   // sinks smoothly back down
        }
        long arrived = entityData.get(ARRIVED);
        if (arrived < 0) return 1f;
        // Example: 13 ticks after arrival gives k = 0.5, e = 1 - 0.125 = 0.875, so sink = 0.125,
        // already mostly risen.
        float k = Mth.clamp((float)((now - arrived) / (double) ARRIVE_TICKS), 0f, 1f);
        float e = 1f - (1f - k) * (1f - k) * (1f - k);     // cubic ease-out: reads as a surfacing
        return 1f - e;                                       // 1 = still sunk, 0 = fully risen
    }

    public boolean leaving() { return entityData.get(LEAVING) >= 0; }

    @Override
    public void tick() {
        super.tick();
        // Server-only state below; the client only draws particles.
        if (level().isClientSide) { clientFx(); return; }
        ServerLevel sl = (ServerLevel) level();
        long now = sl.getGameTime();

        // The first server tick stamps the arrival time, so the rise starts when he first ticks in
        // a level, not at construction.
        if (entityData.get(ARRIVED) < 0) {
            entityData.set(ARRIVED, now);
            Lucifer.arrivalFx(sl, position());
        }
        long leaving = entityData.get(LEAVING);
        if (leaving >= 0) {
            // Discarded only once the sink animation has had its full LEAVE_TICKS, so clients see
            // him go all the way down.
            if (now - leaving >= LEAVE_TICKS) {
                Lucifer.departureFx(sl, position());
                discard();
            }
            // While leaving, no further dialogue, sounds or leave checks run.
            return;
        }

        // The summoner may be offline or elsewhere; a null lookup is handled below.
        ServerPlayer owner = summoner == null ? null : sl.getServer().getPlayerList().getPlayer(summoner);

        // Announce only once the rise has settled.
        if (!announced && tickCount >= ARRIVE_TICKS) {
            announced = true;
            if (owner != null) Dialogue.line(owner, to(owner).speakerName(),
                    Component.translatable("dialogue.melmelix.lucifer.arrive"), 120);
        }

        // Remainder 5 of 80 hums every 4 seconds, offset slightly from spawn.
        if (tickCount % 80 == 5)  // beacon hum
            sl.playSound(null, getX(), getY() + 1, getZ(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.NEUTRAL, 0.55f, 0.5f);
        if (random.nextInt(60) == 0)
            sl.playSound(null, getX(), getY() + 0.3, getZ(), SoundEvents.FIRE_AMBIENT,
                    SoundSource.NEUTRAL, 0.5f, 0.7f);

        // His reply has been held long enough to be read — only now does he go.
        if (leaveAt >= 0 && tickCount >= leaveAt) {
            leave();
            return;
        }
        // He stays while a conversation is running.
        boolean talking = now < talkUntil;
        // With a summoner, he leaves once not talking and the owner is offline, in another level,
        // dead, or more than 80 blocks away (squared distance avoids a sqrt).
        if (summoner != null && !talking && (owner == null || owner.level() != sl
                || !owner.isAlive() || owner.distanceToSqr(this) > 80.0 * 80.0)) {
            leave();
            return;
        }
        // Lifetime counts from spawn, but an open conversation postpones it until the hold lapses.
        if (tickCount > lifetime && !talking) {
            if (owner != null && owner.distanceToSqr(this) < 64.0 * 64.0)
                Dialogue.line(owner, to(owner).speakerName(),
                        Component.translatable("dialogue.melmelix.lucifer.vanish"), 80);
            leave();
        }
    }

    /** Begin sinking back down. */
    public void leave() {
        // Idempotent: a second call would restamp LEAVING and restart the sink animation.
        if (level().isClientSide || leaving()) return;
        entityData.set(LEAVING, level().getGameTime());
        ServerLevel sl = (ServerLevel) level();
        sl.playSound(null, getX(), getY() + 1, getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.NEUTRAL, 1.2f, 0.5f);
        sl.playSound(null, getX(), getY() + 0.5, getZ(), SoundEvents.FIRECHARGE_USE,
                SoundSource.NEUTRAL, 1.0f, 0.55f);
    }

    private void clientFx() {
        RandomSource r = random;
        boolean low = lowPerf.getAsBoolean();
        float s = sink(0f);

        // While rising or sinking: flames from the ground around his feet.
        if ((s > 0.02f && s < 0.98f) || leaving()) {
            // The budget hook can cap the 4 flames per tick; it is re-evaluated each iteration.
            for (int i = 0; i < particleBudget.applyAsInt(4); i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = 0.3 + r.nextDouble() * 0.6;
                level().addParticle(ParticleTypes.FLAME,
                        getX() + Math.cos(a) * d, getY() + r.nextDouble() * 0.4, getZ() + Math.sin(a) * d,
                        0, 0.04 + r.nextDouble() * 0.08, 0);
            }
            // Thick black smoke during the transition too.
            // (Also covers departure, where leaving() opens the gate.)
            if (r.nextFloat() < (low ? 0.2f : 0.5f))
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX() + (r.nextDouble() - 0.5),
                        getY() + 0.2, getZ() + (r.nextDouble() - 0.5), 0, 0.05, 0);
            return;
        }

        // Fully present: embers, small flames, ash and smoke around the body.
        if (r.nextFloat() < (low ? 0.12f : 0.35f))
            level().addParticle(new DustParticleOptions(EMBER, 0.55f),
                    getX() + (r.nextDouble() - .5) * .9, getY() + r.nextDouble() * 2.0,
                    getZ() + (r.nextDouble() - .5) * .9, 0, 0, 0);
        if (r.nextFloat() < (low ? 0.05f : 0.14f))
            level().addParticle(ParticleTypes.SMALL_FLAME,
                    getX() + (r.nextDouble() - .5) * .7, getY() + 0.05, getZ() + (r.nextDouble() - .5) * .7,
                    0, 0.01 + r.nextDouble() * 0.02, 0);
        if (r.nextFloat() < (low ? 0.08f : 0.25f))
            level().addParticle(ParticleTypes.WHITE_ASH,
                    getX() + (r.nextDouble() - .5) * 1.4, getY() + 0.5 + r.nextDouble() * 1.8,
                    getZ() + (r.nextDouble() - .5) * 1.4, 0, 0, 0);
        if (!low && r.nextFloat() < 0.04f)  // smoke above his head
            level().addParticle(ParticleTypes.SMOKE, getX() + (r.nextDouble() - .5) * .6, getY() + 1.7,
                    getZ() + (r.nextDouble() - .5) * .6, 0, 0.02, 0);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // Talking is refused while he is still more than 30% sunk or already leaving, yet the
            // click is still consumed.
            if (leaving() || sink(0f) >= 0.3f) return InteractionResult.sidedSuccess(level().isClientSide);
            open(sp);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private void hold() {
        this.talkUntil = level().getGameTime() + TALK_HOLD;
    }

    private void open(ServerPlayer sp) {
        // Each open or choice extends talkUntil by TALK_HOLD (600 ticks), which blocks both the
        // lifetime and the distance departure.
        hold();   // keep-alive starts the moment they open a conversation
        this.getLookControl().setLookAt(sp);
        MephistoName.meet(sp);  // speaking to him can reveal his name
        if (Lucifer.hasContract(sp)) {
            // Clears any stale menu so a later choose() from this player does nothing.
            menu.remove(sp.getUUID());
            Dialogue.say(sp, to(sp), line("bound"), 100);
            return;
        }
        if (!Lucifer.damnedEnough(sp)) {
            menu.remove(sp.getUUID());
            Dialogue.say(sp, to(sp), line("not_yet"), 110);
            return;
        }
        menu.put(sp.getUUID(), "offer");
        // Picks one of three offer lines, suffix 1 to 3.
        Dialogue.show(sp, to(sp), line("offer." + (1 + random.nextInt(3))),
                List.of(line("opt.sign"), line("opt.price"), line("opt.refuse")));
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        // After a deal or refusal has scheduled departure, further choices are ignored.
        if (leaving() || leaveAt >= 0) return;
        hold();
        // remove() consumes the menu state, so a repeated or late choice without a fresh menu does
        // nothing.
        String m = menu.remove(player.getUUID());
        if ("offer".equals(m)) {
            switch (option) {
                case 0 -> accept(player);
                case 1 -> { menu.put(player.getUUID(), "price");
                            Dialogue.show(player, to(player), line("price"),
                                    List.of(line("opt.sign"), line("opt.refuse"))); }
                // Any option other than 0 or 1 counts as refusal.
                default -> refuse(player);
            }
        } else if ("price".equals(m)) {
            if (option == 0) accept(player); else refuse(player);
        }
    }

    private void accept(ServerPlayer sp) {
        // Conditions are checked again because they may have changed since the menu was shown.
        if (Lucifer.hasContract(sp)) { Dialogue.say(sp, to(sp), line("bound"), 100); return; }
        if (!Lucifer.damnedEnough(sp)) {
            Dialogue.say(sp, to(sp), line("not_yet"), 110);
            return;
        }
        MephistoName.meet(sp);
        UnsignedContractItem.signInBlood(sp); // sign the blank contract
        ItemStack contract = DevilsContractItem.signedBy(sp);
        // A full inventory drops the contract at the player rather than losing it.
        if (!sp.getInventory().add(contract)) sp.drop(contract, false);
        // Empties his hand once the contract has been handed over.
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        sp.displayClientMessage(Component.translatable("message.melmelix.rider.signed")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        Dialogue.say(sp, to(sp), line("deal"), 120);
        leaveAt = tickCount + 70;  // leave once the reply has been read
    }

    private void refuse(ServerPlayer sp) {
        Dialogue.say(sp, to(sp), line("refuse"), 110);
        if (keepsHisPlace()) return;   // a refusal does not send him away
        leaveAt = tickCount + 60;
    }

    /** Hook for subclasses: when true, a refusal is dialogue, not an eviction. */
    protected boolean keepsHisPlace() { return false; }

    private static Component line(String key) {
        return Component.translatable("dialogue.melmelix.lucifer." + key);
    }

    // ---- Only damage that bypasses invulnerability can hurt him.
    @Override public boolean isInvulnerableTo(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    @Override public boolean hurt(DamageSource source, float amount) {
        // Checks the invulnerability rule first so only bypassing damage reaches normal handling.
        return !isInvulnerableTo(source) && super.hurt(source, amount);
    }

    // ---- He stays where he is: no pushing, knockback, movement or despawning.
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity entity) { }
    @Override public void knockback(double strength, double x, double z) { }
    @Override public void push(double x, double y, double z) { }
    /**
     * Zero input keeps him stationary while gravity and other base travel handling still run.
     */
    @Override public void travel(Vec3 input) { super.travel(Vec3.ZERO); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    // Never shown burning.
    @Override public boolean isOnFire() { return false; }
}
