/*
 * Picks a cloth kind for each living wearer, keeps one cloth simulation per entity id and draws it
 * after the wearer's model. onClientTick advances the cloth from the bone poses that the previous
 * draw stored in PARTS, or from a fallback pose before the first draw, and adds armour fit, wind,
 * flutter, floor, back wall and a pose key. The render-event handlers read the humanoid bones and
 * store them. They blend the cloth grid by partial tick into textured quads and add collar clasps
 * for hooded capes. WORN and PARTS are static maps keyed by entity id and pruned each tick, so a
 * wearer is drawn only after a tick has built a Worn of the matching kind.
 */
package com.melmelix.client.cape;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.boss.FlyingBoss;
import com.melmelix.client.ClientFx;
import com.melmelix.client.LowPerf;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.earth10005.client.DoomCloak;
import com.melmelix.earth10005.client.DoomRenderer;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.fab.client.SuitHides;
import com.melmelix.ironman.suitfx.deploy.client.CaseScene;
import com.melmelix.item.CapeItem;
import com.melmelix.item.CloakItem;
import com.melmelix.item.HoodedCapeItem;
import com.melmelix.mischief.loki.LokiBossEntity;
import com.melmelix.mystic.LevitationCloak;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.belt.client.AntSuitRender;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.melmelix.serum.client.SerumScaleClient;
import com.melmelix.storm.armor.ThunderCapeItem;
import com.melmelix.storm.godmode.client.GodModeClient;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.vormir.Stonekeeper;
import com.melmelix.westview.VisionEntity;
import com.melmelix.world.asgard.AsgardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws capes and cloaks for any wearer: players, NPCs, mobs and bosses.
 *
 * The cloth is simulated each client tick against the wearer's posed body
 * parts and drawn after the wearer's renderer. Drawing is skipped while
 * Doom's cloak replaces the cape.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CapeRenderer {
    /**
     * Shared by CAPE and VISION_CAPE; each other kind gets its own texture in Kind.texture().
     */
    private static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/entity/cape_cloth.png");
    private static final ResourceLocation CLOAK_TEX = MelmeLixMod.id("textures/entity/cloak_cloth.png");
    private static final ResourceLocation HOODED_TEX = MelmeLixMod.id("textures/entity/hooded_cape_cloth.png");
    private static final ResourceLocation HOOD_TEX = MelmeLixMod.id("textures/entity/hood_cloth.png");
    private static final ResourceLocation THUNDER_TEX = MelmeLixMod.id("textures/entity/thunder_cape_cloth.png");
    private static final ResourceLocation LOKI_TEX = MelmeLixMod.id("textures/entity/loki_cape_cloth.png");
    private static final ResourceLocation CONQUEROR_TEX =
            MelmeLixMod.id("textures/entity/conqueror/conqueror_cape_cloth.png");
    /** Ticks a seated Doom's cloth keeps simulating before it settles. */
    private static final int SEATED_SETTLE = 100;

    /** Hood fit for Doom's head. */
    private static final float[] DOOM_HOOD = { 3.7f, 0.55f, 2.0f, 0.7f };

    /**
     * Metal texture for the collar clasps when Doom wears the hooded cape; other hooded capes use
     * TRIM.
     */
    private static final ResourceLocation DOOM_TRIM =
            MelmeLixMod.id("textures/entity/doom/doom_cape_trim.png");
    public static final ResourceLocation DOOM_CAPE =
            MelmeLixMod.id("textures/entity/doom/doom_cape_cloth.png");
    public static final ResourceLocation DOOM_HOOD_TEX =
            MelmeLixMod.id("textures/entity/doom/doom_hood_cloth.png");
    /**
     * Clasp metal for non-Doom hooded capes, drawn cutout normally and translucent for a ghost
     * wearer.
     */
    private static final ResourceLocation TRIM = MelmeLixMod.id("textures/entity/cape_trim.png");
    private static final ResourceLocation FUR_TEX = MelmeLixMod.id("textures/entity/fur_cloak.png");
    /**
     * Tint that color() gives a variant-1 Vision while it is neither dead nor long fallen.
     */
    public static final int WHITE_VISION_CAPE = 0xF2F4F8;

    /** Cloth simulation per wearer, keyed by entity id. */
    private static final Map<Integer, Worn> WORN = new HashMap<>();

    /** Posed part bones (head, body, rightArm, leftArm, rightLeg, leftLeg) per living entity. */
    private static final Map<Integer, float[][]> PARTS = new HashMap<>();

    /** Cape colour of Valkyrie captains. */
    public static final int CAPTAIN_BLUE = 0x1F4FB8;

    /** Fit for a full armour piece. */
    private static final float OUTER = 1.0f;
    /** Fit for partial cover. */
    private static final float INNER = 0.5f;

    /**
     * Each kind settles four things: the cloth pattern, whether a second hood cloth is simulated,
     * the texture, and whether raised arms spread the cloth open. KEEPER shares the cloak pattern
     * but also gets a hood and the hooded texture.
     */
    private enum Kind {
        CAPE, VISION_CAPE, CLOAK, HOODED_CAPE, KEEPER, FUR, THUNDER_CAPE, LOKI_CAPE, CONQUEROR_CAPE;

        /**
         * Builds a new pattern on each call, so each Worn gets its own. CAPE and VISION_CAPE use
         * the same cape builder with different arguments, 1.2 and 1.0.
         */
        Cloth.Pattern pattern() {
            return switch (this) {
                case CAPE -> Cloth.cape(1.2f);
                case VISION_CAPE -> Cloth.cape(1.0f);
                case CLOAK, KEEPER -> Cloth.cloak();
                case HOODED_CAPE -> Cloth.hoodedCape();
                case FUR -> Cloth.furCloak();
                case THUNDER_CAPE, LOKI_CAPE -> Cloth.thunderCape();
                case CONQUEROR_CAPE -> Cloth.conquerorCape();
            };
        }

        /**
         * True only for HOODED_CAPE and KEEPER; Worn(Kind) creates the extra hood Cloth exactly
         * when this holds.
         */
        boolean hood() {
            return this == HOODED_CAPE || this == KEEPER;
        }

        ResourceLocation texture() {
            return switch (this) {
                case CAPE, VISION_CAPE -> TEXTURE;
                case CLOAK -> CLOAK_TEX;
                case HOODED_CAPE, KEEPER -> HOODED_TEX;
                case FUR -> FUR_TEX;
                case THUNDER_CAPE -> THUNDER_TEX;
                case LOKI_CAPE -> LOKI_TEX;
                case CONQUEROR_CAPE -> CONQUEROR_TEX;
            };
        }

        /** Wraps around the body, so raised arms open it. */
        boolean wraps() {
            // onClientTick feeds arm-raise amounts into the cloth only for these four kinds; every
            // other kind gets an opening of zero.
            return this == CLOAK || this == HOODED_CAPE || this == KEEPER || this == FUR;
        }
    }

    /**
     * Per-wearer simulation state. The kind is kept so that onClientTick can spot a change of
     * garment or role and rebuild the cloth instead of reusing a grid built for another pattern.
     */
    private static final class Worn {
        final Kind kind;
        final Cloth body;
        final Cloth hood;
        /** Ticks spent seated; the cloth stops simulating once it has settled. */
        int seatedTicks;

        /**
         * Takes both patterns from the kind; the hood is null unless the kind has one.
         */
        Worn(Kind kind) {
            this.kind = kind;
            this.body = new Cloth(kind.pattern());
            this.hood = kind.hood() ? new Cloth(Cloth.hood()) : null;
        }

        /**
         * Takes explicit patterns, which is how Doom gets his own cape and hood; a null hood
         * pattern leaves hood null, as for hoodless kinds.
         */
        Worn(Kind kind, Cloth.Pattern body, Cloth.Pattern hood) {
            this.kind = kind;
            this.body = new Cloth(body);
            this.hood = hood == null ? null : new Cloth(hood);
        }
    }

    private CapeRenderer() {}

    /** Whether this wearer draws a cloth cape. */
    public static boolean wearsCape(LivingEntity e) {
        // Uses the same kind() test as the tick and the draw, so it agrees with whether any cloth
        // is simulated or drawn.
        return kind(e) != null;
    }

    /**
     * Order matters. The rules by entity type come first, so the keeper, the Conqueror, collector
     * NPCs, tricksters and Loki bosses, and the heir get their cloth whatever they have equipped.
     * Vision returns from its own branch. The Valkyrie captain rule comes last, so any cape-like
     * garment she holds in the chest slot wins over it.
     */
    private static Kind kind(LivingEntity e) {
        if (Stonekeeper.is(e)) return Kind.KEEPER;
        if (e instanceof ConquerorEntity) return Kind.CONQUEROR_CAPE;
        if (e instanceof NpcEntity npc && npc.role() == NpcRole.COLLECTOR) return Kind.FUR;
        if (e instanceof TricksterEntity || e instanceof LokiBossEntity) return Kind.LOKI_CAPE;
        // The Asgardian heir wears the thunder cape.
        if (e instanceof AsgardianEntity a && a.kind() == AsgardianEntity.Kind.HEIR) return Kind.THUNDER_CAPE;
        // Resolved once; every item test below reads this one stack.
        Item item = garment(e).getItem();
        if (e instanceof VisionEntity v) {
            // Vision in variant 2 or in human form never draws cloth. Otherwise a cape item, the
            // giant stage or variant 1 each give VISION_CAPE, and anything else gives none.
            if (v.variant() == 2 || v.human()) return null;
            return item instanceof CapeItem || v.giantStage() || v.variant() == 1
                    ? Kind.VISION_CAPE : null;
        }
        // The levitation cloak gets no cloth cape.
        if (item instanceof LevitationCloak) return null;
        // The specific garment classes are tested before the plain CapeItem test, so a match here
        // decides the kind first.
        if (item instanceof CloakItem) return Kind.CLOAK;
        if (item instanceof HoodedCapeItem) return Kind.HOODED_CAPE;
        if (item instanceof ThunderCapeItem) return Kind.THUNDER_CAPE;
        if (item instanceof CapeItem) return e instanceof VisionEntity ? Kind.VISION_CAPE : Kind.CAPE;
        // Valkyrie captains wear a cape unless asleep.
        if (e instanceof ValkyrieEntity captain && captain.isCaptain() && !captain.isSleeping()) {
            return Kind.CAPE;
        }
        return null;
    }

    /**
     * Returns a 0xRRGGBB tint that sheet() splits into channels and multiplies into every cloth
     * vertex; 0xFFFFFF leaves the texture's own colours unchanged.
     */
    private static int color(LivingEntity e, Kind kind) {
        // Doom's cloth carries its colours in its own texture.
        if (e instanceof DoomEntity && kind == Kind.HOODED_CAPE) return 0xFFFFFF;
        if (kind == Kind.KEEPER) return 0x111113;
        if (kind == Kind.FUR || kind == Kind.THUNDER_CAPE || kind == Kind.LOKI_CAPE
                || kind == Kind.CONQUEROR_CAPE) return 0xFFFFFF;
        if (e instanceof ValkyrieEntity) return CAPTAIN_BLUE;
        if (e instanceof VisionEntity v) {
            // Dead or long fallen, the cape turns grey.
            if (e.deathTime > 12 || (v.fallen() && v.fallTicks() >= 120)) return 0x8A8A8A;
            // A live Vision that has not been fallen for 120 ticks gets white for variant 1 and
            // the default 0xC8961E for every other variant.
            return v.variant() == 1 ? WHITE_VISION_CAPE : 0xC8961E;
        }
        // Other wearers take the colour stored on the garment stack that garment() resolved.
        return CapeItem.color(garment(e));
    }

    /** The cape slot first, then the chest slot, then the accessory slot. */
    private static ItemStack garment(LivingEntity e) {
        // The cape slot is checked only for players and only counts when it holds a CapeItem. When
        // no slot holds a CapeItem the chest stack is still returned, possibly empty, so that
        // kind() can test it for cloaks and other non-cape items.
        if (e instanceof Player wearer) {
            ItemStack worn = CapeSlot.get(wearer);
            if (worn.getItem() instanceof CapeItem) return worn;
        }
        ItemStack chest = e.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.getItem() instanceof CapeItem) return chest;
        if (e instanceof Player p) {
            ItemStack acc = AccessorySlot.get(p);
            if (acc.getItem() instanceof CapeItem) return acc;
        }
        return chest;
    }

    // --- simulation lifecycle -------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick, after the tick (Post event), and drives all cloth motion;
        // drawing only reads the state it leaves.
        Minecraft mc = Minecraft.getInstance();
        // With no level, every cache is dropped so that ids from the world just left cannot match
        // entities in the next one.
        if (mc.level == null) {
            WORN.clear();
            PARTS.clear();
            CapeRigs.clear();
            return;
        }
        // A paused game freezes the cloth but keeps all state, so it resumes where it stopped.
        if (mc.isPaused()) return;
        // The camera position decides which wearers are close enough to simulate.
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity e)) continue;
            // The limit is compared in squared distance, 96 × 96 = 9216. Wearers beyond it are
            // never added to seen, so their cloth is discarded at the end of the tick and starts
            // afresh when they come back.
            if (e.position().distanceToSqr(cam) > 96.0 * 96.0) continue;
            Kind kind = kind(e);
            if (kind == null) continue;
            // Recorded before any early continue below, so skipped or held cloth still survives
            // the pruning.
            seen.add(e.getId());
            Worn worn = WORN.get(e.getId());
            // A missing entry or a changed kind builds a new Worn, which throws away the old grid
            // and its seated counter.
            if (worn == null || worn.kind != kind) {
                // Doom wears his own cape and hood patterns.
                worn = (e instanceof DoomEntity && kind == Kind.HOODED_CAPE)
                        ? new Worn(kind, Cloth.doomCape(), Cloth.doomHood())
                        : new Worn(kind);
                WORN.put(e.getId(), worn);
            }
            // Doom's cape is clasped to his armour.
            if (e instanceof DoomEntity && !worn.body.clasped) {
                float[] c = DoomRenderer.CLASP;
                worn.body.claspAt(c[0], c[1], c[2], c[3], c[4], c[5]);
            }
            // Doom's hood is fitted to his head.
            if (e instanceof DoomEntity && worn.hood != null && !worn.hood.hoodFitted) {
                worn.hood.hoodFit(DOOM_HOOD[0], DOOM_HOOD[1], DOOM_HOOD[2], DOOM_HOOD[3]);
            }
            // Bones stored by the most recent draw, or the standing or crouching fallback when
            // this wearer has not been drawn yet.
            float[][] parts = parts(e);
            // Computed once and given to both body and hood, so they rest at the same offset from
            // the body.
            float[] armour = armour(e);
            worn.body.armour(armour[0], armour[1], armour[2]);
            // A rig sets how far the collar dips.
            CapeRigs.Pose rig = CapeRigs.of(e);
            // Without a rig the dip is zero.
            worn.body.collarDip(rig == null ? 0 : rig.rig.dip);
            if (worn.hood != null) worn.hood.armour(armour[0], armour[1], armour[2]);
            // Raised arms open a wrapping cloak.
            float openR = 0;
            float openL = 0;
            // Index 2 is the right arm, 3 the left arm and 1 the body, the order draw() stores
            // them in.
            if (kind.wraps()) {
                openR = armOut(parts[2], parts[1]);
                openL = armOut(parts[3], parts[1]);
            }
            // In low-performance mode the cloth holds its rest pose instead of simulating.
            if (LowPerf.on()) {
                // Low-performance mode skips wind, floor, wall and the tick. The wearer is already
                // in seen, so its cloth is kept, only frozen in its rest pose with the current arm
                // opening.
                worn.body.holdRest(openL, openR);
                if (worn.hood != null) worn.hood.holdRest(0, 0);
                continue;
            }
            // A seated Doom's cloth stops simulating once it has settled.
            if (e instanceof DoomEntity d && d.seated()) {
                // Pre-increment: the counter reads 1 on the first seated tick, so the cloth still
                // simulates for ticks 1 to 100 and stops from tick 101. Any tick spent not seated
                // resets the counter, so the next sitting settles again.
                if (++worn.seatedTicks > SEATED_SETTLE) continue;
            } else {
                worn.seatedTicks = 0;
            }
            Vec3 wind = wind(e);
            double flutter = flutter(e);
            // Aloft, the cloth has no floor.
            double floor = aloft(e) ? Double.NEGATIVE_INFINITY : e.getY();
            // The simulation uses the frame at partial 1.0, the pose at the end of this tick; the
            // draw later blends between ticks.
            Cloth.Xf model = xf(modelToWorld(e, 1.0f));
            // Each silhouette flag from poseKey is passed on with the tick.
            int pose = poseKey(e);
            // While seated, a wall behind the back keeps the cloth from passing through the seat.
            if (e instanceof DoomEntity d && d.seated()) {
                double yaw = Math.toRadians(d.getYRot());
                double bx = Math.sin(yaw), bz = -Math.cos(yaw);
                // The wall's normal is (sin yaw, −cos yaw) in the horizontal plane, and its offset
                // is that normal dotted with the wearer's position plus 0.44. The plane therefore
                // sits 0.44 blocks from the wearer along the normal; at yaw 0 the normal is (0,
                // −1).
                worn.body.wall(bx, bz, bx * e.getX() + bz * e.getZ() + 0.44);
            } else {
                // A zero normal with an infinite offset leaves no usable plane, so the wall has no
                // effect while not seated.
                worn.body.wall(0, 0, Double.POSITIVE_INFINITY);
            }
            worn.body.tick(model, parts, wind.x, wind.y, wind.z, flutter, floor, openL, openR, pose);
            // The hood gets a tenth of the flutter, no floor and no arm opening, and shares the
            // body's pose key.
            if (worn.hood != null) {
                // A rigged hood simulates in the rig's hood frame.
                worn.hood.tick(
                        rig == null ? model : xf(hoodToWorld(e, rig, 1.0f)),
                        rig == null ? parts : rig.hoodParts(),
                        wind.x, wind.y, wind.z, flutter * 0.1,
                        Double.NEGATIVE_INFINITY, 0, 0, pose);
            }
        }
        // retainAll on keySet removes the map entries themselves, so wearers not met this tick,
        // whether out of range, gone or without cloth, lose their cloth and bones.
        WORN.keySet().retainAll(seen);
        PARTS.keySet().retainAll(seen);
    }

    /** Cache: whether an armour item draws with the wearer's stock humanoid model. */
    private static final Map<Item, Boolean> VANILLA_MODEL = new HashMap<>();

    /** Items registered as fitting over the body, with their fit. */
    private static final Map<Item, Float> CUSTOM_FIT = new HashMap<>();

    /**
     * Register an item whose own model already fits over the body, with the
     * fit the cloth rests at.
     */
    public static void fitOver(Item item, float inflation) {
        // One entry per item; registering the same item again replaces its fit. armour() treats
        // the value as a minimum and combines it with max.
        CUSTOM_FIT.put(item, inflation);
    }

    private static float customFit(LivingEntity e, EquipmentSlot slot) {
        // Unregistered items give 0, which never raises a fit under max.
        Float v = CUSTOM_FIT.get(e.getItemBySlot(slot).getItem());
        return v == null ? 0 : v;
    }

    /** Armour fit per region: head, chest, legs. */
    private static float[] armour(LivingEntity e) {
        // Every source is merged with max, so the bulkiest one wins per region. Matching armour
        // with the stock model gives 1.0 (OUTER) on head or chest. Leggings alone give 0.5 (INNER)
        // and boots raise legs to 1.0, so leggings with boots give 1.0 and leggings alone 0.5.
        float head = 0;
        float chest = 0;
        float legs = 0;
        // A rig supplies its own fit.
        CapeRigs.Pose rig = CapeRigs.of(e);
        // A rig's fit replaces every other source, including Doom's and the suits' minimums below.
        if (rig != null) return new float[] { rig.rig.head, rig.rig.chest, rig.rig.legs };
        // Armour from other mods may fail here; fall back to no fit.
        try {
            if (fitsOver(e, EquipmentSlot.HEAD)) head = OUTER;
            if (fitsOver(e, EquipmentSlot.CHEST)) chest = OUTER;
            if (fitsOver(e, EquipmentSlot.LEGS)) legs = INNER;
            if (fitsOver(e, EquipmentSlot.FEET)) legs = OUTER;
            head = Math.max(head, customFit(e, EquipmentSlot.HEAD));
            chest = Math.max(chest, customFit(e, EquipmentSlot.CHEST));
            legs = Math.max(legs, Math.max(customFit(e, EquipmentSlot.LEGS), customFit(e, EquipmentSlot.FEET)));
            // Doom's armour always sits under the cape.
            if (e instanceof DoomEntity) {
                chest = Math.max(chest, OUTER);
                legs = Math.max(legs, INNER);
            }
            if (e instanceof Player p) {
                float[] suit = suitFit(p);
                head = Math.max(head, suit[0]);
                chest = Math.max(chest, suit[1]);
                legs = Math.max(legs, suit[2]);
            }
            // The Conqueror's armour stands proud of the body.
            if (e instanceof ConquerorEntity) {
                chest = Math.max(chest, 0.9f);
                legs = Math.max(legs, INNER);
            }
        } catch (RuntimeException ex) {
            // Any runtime failure discards even the fits already gathered, so the cloth rests at
            // zero on every region.
            return new float[] { 0, 0, 0 };
        }
        return new float[] { head, chest, legs };
    }

    /** Fit added by worn suits: head, chest, legs. */
    private static float[] suitFit(Player p) {
        // Two sources are merged with max: the quantum belt and the suit from SuitRuntime.
        float head = 0;
        float chest = 0;
        float legs = 0;
        // The quantum belt bulks out the chest.
        if (QuantumBelt.worn(p)) {
            // A lone belt gives chest 0.9 and leaves head and legs at 0.
            chest = 0.9f;
            // A full Ant Suit covers head and legs too.
            if (AntSuitRender.fullySuited(p, 1)) {
                head = INNER;
                legs = INNER;
            }
        }
        Optional<SuitRuntime.WornSuit> worn = SuitRuntime.worn(p);
        if (worn.isPresent()) {
            // Larger suits push the cloth further out.
            float more = Math.max(0, worn.get().scale() - 1) * 2.72f;
            float back = 0;
            // The chest base is whatever fit the chest item registered through fitOver, or 0.
            float plate = customFit(p, EquipmentSlot.CHEST);
            head = Math.max(head, customFit(p, EquipmentSlot.HEAD) + more * 0.4f);
            chest = Math.max(chest, plate + more + back);
            legs = Math.max(legs, Math.max(customFit(p, EquipmentSlot.LEGS), customFit(p, EquipmentSlot.FEET)) + more * 0.6f);
        }
        return new float[] { head, chest, legs };
    }

    /**
     * Decides whether a slot's item counts as plain armour that the cloth must clear.
     */
    private static boolean fitsOver(LivingEntity e, EquipmentSlot slot) {
        ItemStack stack = e.getItemBySlot(slot);
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        // Capes in a slot never count as armour under the cloth.
        if (item instanceof CapeItem) return false;
        if (item instanceof ArmorItem armorItem) {
            // Armour counts only in its own slot and only when it draws with the stock humanoid
            // model. Custom-modelled armour adds fit only through customFit.
            return armorItem.getEquipmentSlot() == slot && vanillaModel(e, stack, slot);
        }
        // Head blocks count when they equip to the head.
        if (slot == EquipmentSlot.HEAD && item instanceof BlockItem) {
            // A block item counts as a head piece only when Equipable reports that it equips to
            // the head.
            Equipable eq = Equipable.get(stack);
            return eq != null && eq.getEquipmentSlot() == EquipmentSlot.HEAD;
        }
        return false;
    }

    /** Whether the armour draws with the wearer's own humanoid model; cached per item. */
    private static boolean vanillaModel(LivingEntity e, ItemStack stack, EquipmentSlot slot) {
        // Cached per Item, not per stack or wearer, so the first answer is reused for every later
        // wearer. Unlike WORN and PARTS, this map is not cleared when the level goes away.
        Item item = stack.getItem();
        Boolean known = VANILLA_MODEL.get(item);
        if (known != null) return known;
        HumanoidModel<?> original = humanoidModel(e);
        // Nothing is cached here, so a later call with a humanoid wearer tries again.
        if (original == null) return false; // no renderer to interrogate
        boolean vanilla;
        try {
            IClientItemExtensions ext = IClientItemExtensions.of(stack);
            // Identity test: the default client extension hands back the model it was given, so
            // receiving the same instance means the item supplies no custom armour model.
            vanilla = ext.getGenericArmorModel(e, stack, slot, original) == original;
        } catch (RuntimeException | LinkageError ex) {
            vanilla = false; // can't tell what it draws: treat it as custom
        }
        VANILLA_MODEL.put(item, vanilla);
        return vanilla;
    }

    private static HumanoidModel<?> humanoidModel(LivingEntity e) {
        // Null for any renderer that is not a living renderer with a humanoid model, which makes
        // vanillaModel answer false without caching.
        EntityRenderer<?> r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e);
        if (r instanceof LivingEntityRenderer<?, ?> lr && lr.getModel() instanceof HumanoidModel<?> hm) return hm;
        return null;
    }

    /** How far an arm is raised out from the body, 0 to 1. */
    private static float armOut(float[] arm, float[] body) {
        // The arm's rotation is built in ZYX order from its rx, ry and rz, then applied to the
        // unit vector +Y to get the arm's direction in model space.
        Vector3f d = new Quaternionf().rotationZYX(arm[5], arm[4], arm[3]).transform(new Vector3f(0, 1, 0));
        // Undoing the body's rotation expresses that direction in the body's own frame, so a
        // leaning body does not count as a raised arm.
        new Quaternionf().rotationZYX(body[5], body[4], body[3]).conjugate().transform(d);
        // Maps d.y from 0.55 down to 0.05 onto 0 to 1. A hanging arm (d.y = 1) gives −0.9, clamped
        // to 0. d.y = 0.3 gives 0.5. A sideways arm (d.y = 0) gives 1.1, clamped to 1.
        return Mth.clamp((0.55f - d.y) / 0.5f, 0, 1);
    }

    /** Bit mask of the poses that change the silhouette. */
    private static int poseKey(LivingEntity e) {
        // Each flag has its own bit, so flags combine: a crouching passenger gives 1 | 8 = 9, and
        // an aloft rigged wearer gives 32 | 64 = 96.
        int k = 0;
        if (e.isCrouching()) k |= 1;
        if (e.isVisuallySwimming()) k |= 2;
        if (e.isFallFlying()) k |= 4;
        if (e.isPassenger()) k |= 8;
        if (e.isSleeping()) k |= 16;
        if (aloft(e)) k |= 32;
        if (CapeRigs.of(e) != null) k |= 64; // rigged: the cloth rests on a different body
        return k;
    }

    /**
     * JOML's get(float[]) writes the sixteen entries in column-major order, and Cloth.Xf.of builds
     * the frame from that array.
     */
    static Cloth.Xf xf(Matrix4f m) {
        float[] a = new float[16];
        m.get(a);
        return Cloth.Xf.of(a);
    }

    /** Head, body, rightArm, leftArm, rightLeg, leftLeg, each {x,y,z,rx,ry,rz}. */
    private static float[][] parts(LivingEntity e) {
        // The cached array is returned as it is, not copied. The fallback is built on every call
        // and never stored, so it lasts only until the first draw.
        float[][] p = PARTS.get(e.getId());
        if (p != null) return p;
        // Fallback pose before the first draw: standing or crouched.
        boolean crouch = e.isCrouching();
        // Values are in model pixels, the same {x, y, z, rx, ry, rz} layout the draw reads from
        // the bones. Crouching lowers the head by 4.2 and the body by 3.2, and tilts the body 0.5
        // radians forward.
        return new float[][] {
                new float[] { 0, crouch ? 4.2f : 0, 0, 0, 0, 0 },
                crouch ? new float[] { 0, 3.2f, 0, 0.5f, 0, 0 } : new float[6],
                new float[] { -5, 2, 0, 0, 0, 0 },
                new float[] { 5, 2, 0, 0, 0, 0 },
                new float[] { -1.9f, 12, 0.1f, 0, 0, 0 },
                new float[] { 1.9f, 12, 0.1f, 0, 0, 0 }
        };
    }

    private static Matrix4f partToWorld(Matrix4f base, float[] part) {
        Matrix4f m = new Matrix4f(base);
        // Bone offsets are in model pixels, sixteen to a block, the unit ModelPart uses.
        m.translate(part[0] / 16f, part[1] / 16f, part[2] / 16f);
        // The rotation order matches how a model part applies its rotations, so the body box lines
        // up with the drawn body.
        m.rotate(new Quaternionf().rotationZYX(part[5], part[4], part[3]));
        return m;
    }

    /** Flying or otherwise airborne, the cloth streams instead of hanging. */
    private static boolean aloft(LivingEntity e) {
        // A wearer on the ground is never aloft, even a flying boss or a player in flying mode.
        if (e.onGround()) return false;
        // Doom's pose 5 always counts as aloft.
        if (e instanceof DoomEntity d && d.poseId() == DoomEntity.FALL) return true;
        return FlightClient.flying(e)
                || ClientFx.has(e, 65536)
                || (e instanceof FlyingBoss fb && fb.isActive())
                || (e instanceof Player p && p.getAbilities().flying);
    }

    /** Wind in world space: storm wind first, then the wearer's own. */
    private static Vec3 wind(LivingEntity e) {
        // A storm wind overrides every other rule below, the seated and falling Doom cases
        // included.
        Vec3 storm = GodModeClient.capeWind(e);
        if (storm != null) return storm;
        if (Stonekeeper.is(e)) {
            // The keeper's wind drifts slowly: x swings within ±0.03 and z stays between 0.025 and
            // 0.075, so the cloth always leans the same way.
            double t = e.tickCount * 0.03;
            return new Vec3(0.03 * Math.sin(t * 0.7), 0, 0.05 + 0.025 * Math.sin(t * 1.3 + 0.5));
        }
        // Seated Doom gets still air, so together with zero flutter the cloth can settle.
        if (e instanceof DoomEntity d && d.seated()) return Vec3.ZERO;
        // Doom's pose 5 swirls the cloth upward.
        if (e instanceof DoomEntity d && d.poseId() == DoomEntity.FALL) {
            // The x and z parts turn in a circle of radius 0.08, with a constant 0.2 upward, and
            // go round once about every 8 ticks.
            double s = e.tickCount * 0.8;
            return new Vec3(0.08 * Math.sin(s), 0.2, 0.08 * Math.cos(s));
        }
        // Aloft, the cloth streams out behind the flight direction with a little gust and sway.
        if (!aloft(e)) return Vec3.ZERO;
        double t = e.tickCount * 0.05;
        float yaw = FlightClient.flightYaw(e) * Mth.DEG_TO_RAD;
        // The direction (sin yaw, −cos yaw) is taken from the flight yaw.
        double bx = Mth.sin(yaw), bz = -Mth.cos(yaw);
        // gust stays between 0.09 and 0.21 about a mean of 0.15, and sway, added at right angles
        // to it, swings within ±0.035. A constant 0.03 lifts the cloth slightly.
        double gust = 0.15 + 0.04 * Math.sin(t * 0.9) + 0.02 * Math.sin(t * 2.3 + 1);
        double sway = 0.035 * Math.sin(t * 0.5);
        return new Vec3(bx * gust - bz * sway, 0.03, bz * gust + bx * sway);
    }

    private static double flutter(LivingEntity e) {
        // A negative storm flutter means no storm override, so the rules below apply.
        double storm = GodModeClient.capeFlutter(e);
        if (storm >= 0) return storm;
        // The keeper and falling Doom get fixed amounts, and seated Doom gets zero.
        if (Stonekeeper.is(e)) return 0.015;
        if (e instanceof DoomEntity d && d.seated()) return 0;
        if (e instanceof DoomEntity d && d.poseId() == DoomEntity.FALL) return 0.08;
        if (aloft(e)) return 0.025;
        // Horizontal speed per tick from the previous and current position. At 0.1 blocks a tick
        // the flutter is 0.009. The cap of 0.02 is reached from about 0.22 blocks a tick.
        double speed = new Vec3(e.getX() - e.xo, 0, e.getZ() - e.zo).length();
        return Math.min(0.02, speed * 0.09);
    }

    /** The rig's hood frame in world space. */
    private static Matrix4f hoodToWorld(LivingEntity e, CapeRigs.Pose rig, float partial) {
        // Same origin as the rig branch of modelToWorld, but chained onto the rig's hood model
        // instead of toRig, so hood simulation and hood drawing share one frame.
        Vec3 o = drawnOrigin(e, partial);
        return new Matrix4f().translate((float) o.x, (float) o.y, (float) o.z)
                .mul(rig.model).mul(rig.hoodModel());
    }

    /** Where the wearer is drawn, including hover and the crouch drop. */
    private static Vec3 drawnOrigin(LivingEntity e, float partial) {
        // Adds the keeper's hover and, for crouching players, a drop of 0.125 × scale, matching
        // the 2/16 that modelToWorld applies. The draw takes points relative to this origin.
        Vec3 o = e.getPosition(partial).add(0, Stonekeeper.hover(e, partial), 0);
        if (e instanceof Player && e.isCrouching()) o = o.add(0, e.getScale() * -0.125, 0);
        return o;
    }

    /** The body box in world space, same transform chain the draw uses. */
    static Matrix4f bodyToWorld(LivingEntity e, float partial) {
        // Index 1 is the body box, so this gives the frame from which the draw takes the cloth's
        // back and down directions.
        return partToWorld(modelToWorld(e, partial), parts(e)[1]); // parts()[1] is the body box
    }

    /**
     * Model space to world space, following the wearer's renderer. A rigged
     * wearer uses the rig's own transform.
     */
    static Matrix4f modelToWorld(LivingEntity e, float partial) {
        // A rig replaces the whole chain below with its own model and toRig transforms.
        CapeRigs.Pose rig = CapeRigs.of(e);
        if (rig != null) {
            Vec3 o = drawnOrigin(e, partial);
            return new Matrix4f().translate((float) o.x, (float) o.y, (float) o.z)
                    .mul(rig.model).mul(rig.toRig());
        }
        // The chain follows a living renderer: translate to the wearer, turn by 180 − yaw, scale,
        // flip X and Y, then shift down 1.501 so model y = 0 sits at the top of the body.
        Vec3 pos = e.getPosition(partial);
        Matrix4f m = new Matrix4f().translate((float) pos.x,
                (float) pos.y + Stonekeeper.hover(e, partial), (float) pos.z);
        if (e instanceof Player && e.isCrouching()) m.translate(0, e.getScale() * -2.0f / 16.0f, 0);
        // Serum-scaled players get a fixed extra uniform scale before any rotation.
        if (e instanceof Player sp && SerumScaleClient.scaled(sp)) m.scale(1.134375f, 1.134375f, 1.134375f);
        // Flight pose first, then yaw, then roll/tumble, scale and mirror.
        boolean flight = FlightClient.flightPose(e, partial, m);
        // flightPose may already have turned the matrix; in that case the flight yaw replaces the
        // body yaw interpolated between ticks.
        float yaw = flight ? FlightClient.flightYaw(e) : Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        float scale = e.getScale();
        m.rotate(new Quaternionf().rotationY((180.0f - yaw) * Mth.DEG_TO_RAD));
        if (e instanceof DoomEntity d) {
            // Tumble and roll turn the model about mid-torso, before scale and mirror.
            float tumble = d.tumble(partial);
            float roll = d.roll(partial);
            if (tumble != 0 || roll != 0) {
                // The pivot is 1.044 blocks above the feet, applied before scale, so tumble and
                // roll turn the body about that height.
                float pivot = 1.0439999f;
                m.translate(0, pivot, 0);
                m.rotate(new Quaternionf().rotationX(tumble));
                m.rotate(new Quaternionf().rotationZ(roll));
                m.translate(0, -pivot, 0);
            }
        }
        m.scale(scale, scale, scale);
        m.scale(-1.0f, -1.0f, 1.0f);
        // Players get the 0.9375 shrink the player renderer uses. NPCs multiply it by their role's
        // scale, and other wearers keep scale 1.
        if (e instanceof Player) m.scale(0.9375f, 0.9375f, 0.9375f);
        else if (e instanceof NpcEntity npc) {
            // NPCs are scaled by their role.
            float s = npc.role().scale() * 0.9375f;
            m.scale(s, s, s);
        }
        m.translate(0, -1.501f, 0);
        return m;
    }

    // --- draw: read posed bones, render cloth --------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        // LOWEST priority places this after other listeners of the same Post event, once the
        // player's model has its pose for this frame.
        var r = event.getRenderer();
        draw(event.getEntity(), r.getModel(), event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), event.getPartialTick());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        // Players also raise the living-entity event, and skipping them here keeps each player's
        // cloth from being drawn twice.
        if (event.getEntity() instanceof Player) return; // handled above
        var r = event.getRenderer();
        draw(event.getEntity(), r.getModel(), event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), event.getPartialTick());
    }

    /**
     * Reads the six posed bones from a humanoid model and hands them to drawWith.
     */
    private static void draw(LivingEntity e, EntityModel<?> model, PoseStack pose,
            MultiBufferSource buffer, int light, float partial) {
        if (!(model instanceof HumanoidModel<?> human)) {
            // Only humanoid models have the bones to read.
            return;
        }
        // The humanoid path calls CapeRigs.forget before reading bones; drawRig, which rigs use,
        // does not.
        CapeRigs.forget(e);
        // The bone order sets the PARTS layout that onClientTick and bodyToWorld index into.
        ModelPart[] bones = { human.head, human.body, human.rightArm, human.leftArm, human.rightLeg, human.leftLeg };
        float[][] p = new float[6][];
        for (int i = 0; i < 6; i++) {
            ModelPart b = bones[i];
            // The values are copied because one model instance is reposed for every entity it
            // draws, so its fields change with the next wearer.
            p[i] = new float[] { b.x, b.y, b.z, b.xRot, b.yRot, b.zRot };
        }
        drawWith(e, p, pose, buffer, light, partial);
    }

    /** Draws for a rig that supplies its own posed bones. */
    static void drawRig(LivingEntity e, float[][] pose6, PoseStack pose, MultiBufferSource buffer, int light, float partial) {
        // Rig drawing skips the humanoid check and the CapeRigs.forget call and trusts the six
        // bones the caller supplies.
        drawWith(e, pose6, pose, buffer, light, partial);
    }

    /** No cloth while a suit is being put on or deployed. */
    private static boolean suitingUp(LivingEntity e) {
        // Checked at draw time only; the simulation keeps running during the suit-up.
        return SuitHides.inSuitUp(e) || CaseScene.sceneOf(e) != null;
    }

    private static void drawWith(LivingEntity e, float[][] p, PoseStack pose,
                                 MultiBufferSource buffer, int light, float partial) {
        // Shared draw path. It stores bones for the next tick, then renders body cloth, hood cloth
        // and clasps with the pose stack the event hands over.
        Player viewer = Minecraft.getInstance().player;
        // An invisible wearer the viewer can still see gets translucent cloth.
        boolean ghost = e.isInvisible() && viewer != null && !e.isInvisibleTo(viewer);
        Kind kind = kind(e);
        // These early returns come before PARTS is updated, so the simulation keeps the last bones
        // it received while the wearer is hidden.
        if (kind == null || (e.isInvisible() && !ghost) || suitingUp(e)) return;
        // Stored even when Doom's cloak replaces the cape below, so the hidden cloth keeps
        // following fresh bones and reappears in place.
        PARTS.put(e.getId(), p);
        // Doom's cloak replaces the cape.
        if (DoomCloak.replacesCape(e, partial)) return;
        Worn worn = WORN.get(e.getId());
        // Nothing is drawn until a tick has built a Worn of this kind, so a new wearer or a
        // changed garment can miss a frame or two.
        if (worn == null || worn.kind != kind) return;

        int rgb = color(e, kind);
        // A ghost wearer's cloth and clasps are drawn at 90 of 255 alpha with translucent render
        // types.
        int alpha = ghost ? 90 : 255;
        Vec3 origin = drawnOrigin(e, partial);
        Matrix4f body = bodyToWorld(e, partial);
        // The draw frame uses the partial tick, while the simulation used 1.0, so cloth and body
        // move smoothly together between ticks.
        Cloth.Xf world = xf(modelToWorld(e, partial));
        float[] bodyPts = frame(worn.body, worn.body.frame(world, p), partial, origin);
        CapeRigs.Pose rig = CapeRigs.of(e);
        // A rigged hood is drawn in the rig's hood frame, the same one it simulates in.
        float[] hoodPts = worn.hood == null ? null
                : rig == null
                        ? frame(worn.hood, worn.hood.frame(world, p), partial, origin)
                        : frame(worn.hood, worn.hood.frame(xf(hoodToWorld(e, rig, partial)), rig.hoodParts()), partial, origin);
        // The body box's +Z axis in world space; thin sheets turn their normals toward it.
        Vector3f backDir = body.transformDirection(new Vector3f(0, 0, 1)).normalize();
        PoseStack.Pose last = pose.last();

        // Doom's cape and hood use their own textures.
        boolean doom = e instanceof DoomEntity && kind == Kind.HOODED_CAPE;

        VertexConsumer vc = buffer.getBuffer(cloth(doom ? DOOM_CAPE : kind.texture(), ghost));
        float[] bodyNrm = normals(worn.body, bodyPts);
        // The cube root of the absolute 3×3 determinant gives the rig's uniform scale: a rig
        // scaled by 2 has determinant 8 and thickness factor 2. Without a rig the factor is 1.
        float thick = rig == null ? 1 : (float) Math.cbrt(Math.abs(modelToWorld(e, partial).determinant3x3()));
        sheet(vc, last, worn.body, bodyPts, bodyNrm, rgb, alpha, light, backDir, false, thick);

        if (hoodPts != null) {
            VertexConsumer hv = buffer.getBuffer(cloth(doom ? DOOM_HOOD_TEX : HOOD_TEX, ghost));
            sheet(hv, last, worn.hood, hoodPts, normals(worn.hood, hoodPts), rgb, alpha, light, backDir, true,
                    rig == null ? 1 : (float) Math.cbrt(Math.abs(hoodToWorld(e, rig, partial).determinant3x3())));
        }

        // Hooded capes get clasps at the collar.
        if (kind == Kind.HOODED_CAPE) {
            // The body box's +Y axis in world space, which the flip in modelToWorld turns
            // downward; the clasp chain sags along it.
            Vector3f down = body.transformDirection(new Vector3f(0, 1, 0)).normalize();
            ResourceLocation trim = doom ? DOOM_TRIM : TRIM;
            VertexConsumer metal = buffer.getBuffer(ghost
                    ? RenderType.entityTranslucent(trim)
                    : RenderType.entityCutoutNoCull(trim));
            if (worn.body.clasped) {
                // Clasped cloth anchors its clasps to the armour.
                claspsOnArmour(metal, last, worn.body, worn.body.frame(world, p), origin, down,
                        alpha, light, doom ? e.getScale() : 0);
            } else clasps(metal, last, worn.body, bodyPts, bodyNrm, down, alpha, light);
        }
    }

    private static RenderType cloth(ResourceLocation tex, boolean ghost) {
        // Cutout without culling shows both sides of a single sheet; a ghost uses the translucent
        // type so that the alpha of 90 takes effect.
        return ghost ? RenderType.entityTranslucent(tex) : RenderType.entityCutoutNoCull(tex);
    }

    /** Grid positions blended prev-to-now, through the given frame, origin-relative. */
    private static float[] frame(Cloth cloth, Cloth.Xf frame, float partial, Vec3 origin) {
        // Each point is blended between the previous and current tick. With ox = 0, x = 1 and
        // partial 0.25 the point is at 0.25 before the frame maps it to world space.
        float[] p = new float[cloth.n * 3];
        double[] w = new double[3];
        for (int k = 0; k < cloth.n; k++) {
            frame.pos(cloth.ox[k] + (cloth.x[k] - cloth.ox[k]) * partial,
                    cloth.oy[k] + (cloth.y[k] - cloth.oy[k]) * partial,
                    cloth.oz[k] + (cloth.z[k] - cloth.oz[k]) * partial, w);
            // Taking points relative to drawnOrigin matches the pose stack the event hands over,
            // which is already placed at the wearer.
            p[k * 3] = (float) (w[0] - origin.x);
            p[k * 3 + 1] = (float) (w[1] - origin.y);
            p[k * 3 + 2] = (float) (w[2] - origin.z);
        }
        return p;
    }

    /** Per-point normals from the neighbours across and along the grid. */
    private static float[] normals(Cloth c, float[] p) {
        // Central differences are clamped at the border, so edge points use a one-sided
        // difference. The normal is the across vector crossed with the along vector and
        // normalised.
        float[] out = new float[c.n * 3];
        for (int j = 0; j < c.rows; j++) {
            for (int i = 0; i < c.cols; i++) {
                int l = c.idx(Math.max(0, i - 1), j) * 3;
                int r = c.idx(Math.min(c.cols - 1, i + 1), j) * 3;
                int d = c.idx(i, Math.max(0, j - 1)) * 3;
                int u = c.idx(i, Math.min(c.rows - 1, j + 1)) * 3;
                float ux = p[r] - p[l], uy = p[r + 1] - p[l + 1], uz = p[r + 2] - p[l + 2];
                float vx = p[u] - p[d], vy = p[u + 1] - p[d + 1], vz = p[u + 2] - p[d + 2];
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int k = c.idx(i, j) * 3;
                // A normal shorter than 1e-7 counts as degenerate. A degenerate point copies the
                // row above; on the first row it keeps the zero the array started with.
                if (len > 1e-7f) {
                    out[k] = nx / len;
                    out[k + 1] = ny / len;
                    out[k + 2] = nz / len;
                } else if (j > 0) {
                    // Degenerate spot: take the normal of the previous row.
                    int from = c.idx(i, j - 1) * 3;
                    out[k] = out[from];
                    out[k + 1] = out[from + 1];
                    out[k + 2] = out[from + 2];
                }
            }
        }
        return out;
    }

    /** Draws the cloth grid: a single sheet when thin, a slab with edge rails when thick. */
    private static void sheet(VertexConsumer vc, PoseStack.Pose last, Cloth c, float[] p,
                              float[] nrm, int rgb, int alpha, int light,
                              Vector3f backDir, boolean hood, float thick) {
        // Splits the 0xRRGGBB tint into channels; each vertex colour multiplies the texture.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int cols = c.cols, rows = c.rows;
        // Half the thickness in blocks: thickness / 16 gives blocks, and halving gives 1/32. A
        // thickness of 1 at rig scale 1 gives 0.03125. Zero or less selects the single-sheet path.
        float half = c.pattern.thickness() / 32f * thick;
        for (int j = 0; j + 1 < rows; j++) {
            for (int i = 0; i + 1 < cols; i++) {
                // Each grid cell becomes one quad with its corners in a fixed winding; at keeps
                // the grid coordinates for the texture.
                int[] q = { c.idx(i, j), c.idx(i, j + 1), c.idx(i + 1, j + 1), c.idx(i + 1, j) };
                int[][] at = { { i, j }, { i, j + 1 }, { i + 1, j + 1 }, { i + 1, j } };
                if (half <= 0) {
                    for (int v = 0; v < 4; v++) {
                        int k = q[v] * 3;
                        float nx = nrm[k], ny = nrm[k + 1], nz = nrm[k + 2];
                        // Turn every normal toward the back direction.
                        if (nx * backDir.x + ny * backDir.y + nz * backDir.z < 0) {
                            nx = -nx; ny = -ny; nz = -nz;
                        }
                        vert(vc, last, p[k], p[k + 1], p[k + 2], r, g, b, alpha,
                                texU(c, at[v][0]), texV(c, at[v][1], hood), light, nx, ny, nz);
                    }
                } else {
                    // Outer face, then the inner face shaded by the pattern.
                    for (int v = 0; v < 4; v++) {
                        int k = q[v] * 3;
                        vert(vc, last, p[k] + nrm[k] * half, p[k + 1] + nrm[k + 1] * half,
                                p[k + 2] + nrm[k + 2] * half, r, g, b, alpha,
                                texU(c, at[v][0]), texV(c, at[v][1], hood), light, nrm[k], nrm[k + 1], nrm[k + 2]);
                    }
                    // The inner face is emitted in reverse corner order, so its winding faces the
                    // other way, and it is pushed inward by the same half thickness.
                    for (int v = 3; v >= 0; v--) {
                        int k = q[v] * 3;
                        float inAt = c.pattern.inside(at[v][0], at[v][1]);
                        // pattern.inside scales the inner face's colour per grid point, so the
                        // lining can be darker than the outside.
                        int ri = (int) (r * inAt), gi = (int) (g * inAt), bi = (int) (b * inAt);
                        vert(vc, last, p[k] - nrm[k] * half, p[k + 1] - nrm[k + 1] * half,
                                p[k + 2] - nrm[k + 2] * half, ri, gi, bi, alpha,
                                texU(c, at[v][0]), texV(c, at[v][1], hood), light, -nrm[k], -nrm[k + 1], -nrm[k + 2]);
                    }
                }
            }
        }
        // A single sheet has no edge to close, so the rails are only drawn for a slab.
        if (half <= 0) return;
        // Edge rails around the border, slightly darker.
        int re = (int) (r * 0.85f), ge = (int) (g * 0.85f), be = (int) (b * 0.85f);
        for (int i = 0; i + 1 < cols; i++) {
            // The bottom and top rows take v at 0.99 and 0.01, and the side columns take u at
            // 0.005 and 0.995, so rails sample just inside the texture's edges.
            edge(vc, last, c, p, nrm, c.idx(i, rows - 1), c.idx(i + 1, rows - 1), half, re, ge, be, alpha, light, texU(c, i), 0.99f);
            edge(vc, last, c, p, nrm, c.idx(i, 0), c.idx(i + 1, 0), half, re, ge, be, alpha, light, texU(c, i), 0.01f);
        }
        for (int j = 0; j + 1 < rows; j++) {
            float v = texV(c, j, hood);
            edge(vc, last, c, p, nrm, c.idx(0, j), c.idx(0, j + 1), half, re, ge, be, alpha, light, 0.005f, v);
            edge(vc, last, c, p, nrm, c.idx(cols - 1, j), c.idx(cols - 1, j + 1), half, re, ge, be, alpha, light, 0.995f, v);
        }
    }

    private static float texU(Cloth c, int i) {
        // Texture coordinates come from the pattern, so each pattern lays out its own atlas.
        return c.pattern.u(i);
    }

    /** The hood's texture runs upside down. */
    private static float texV(Cloth c, int j, boolean hood) {
        // The hood flips v, so row 0 samples the bottom of its texture.
        float v = c.pattern.v(j);
        return hood ? 1 - v : v;
    }

    /**
     * One quad closes a slab edge between points a and b, from outer face to inner face, with a
     * single normal pointing out from the edge.
     */
    private static void edge(VertexConsumer vc, PoseStack.Pose last, Cloth c, float[] p,
                             float[] nrm, int a, int b, float half, int r, int g, int bl, int alpha,
                             int light, float u, float v) {
        int ka = a * 3, kb = b * 3;
        float ex = p[kb] - p[ka], ey = p[kb + 1] - p[ka + 1], ez = p[kb + 2] - p[ka + 2];
        float nx = nrm[ka], ny = nrm[ka + 1], nz = nrm[ka + 2];
        // Rail normal: the edge direction crossed with the surface normal.
        float sx = ey * nz - ez * ny, sy = ez * nx - ex * nz, sz = ex * ny - ey * nx;
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Skipped when the edge has zero length or runs along the normal.
        if (len < 1e-7f) return;
        sx /= len; sy /= len; sz /= len;
        // Every rail vertex shares one u,v, so the whole rail takes a single texel colour.
        vert(vc, last, p[ka] + nrm[ka] * half, p[ka + 1] + nrm[ka + 1] * half, p[ka + 2] + nrm[ka + 2] * half, r, g, bl, alpha, u, v, light, sx, sy, sz);
        vert(vc, last, p[kb] + nrm[kb] * half, p[kb + 1] + nrm[kb + 1] * half, p[kb + 2] + nrm[kb + 2] * half, r, g, bl, alpha, u, v, light, sx, sy, sz);
        vert(vc, last, p[kb] - nrm[kb] * half, p[kb + 1] - nrm[kb + 1] * half, p[kb + 2] - nrm[kb + 2] * half, r, g, bl, alpha, u, v, light, sx, sy, sz);
        vert(vc, last, p[ka] - nrm[ka] * half, p[ka + 1] - nrm[ka + 1] * half, p[ka + 2] - nrm[ka + 2] * half, r, g, bl, alpha, u, v, light, sx, sy, sz);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose last, float x, float y,
                             float z, int r, int g, int b, int a, float u, float v,
                             int light, float nx, float ny, float nz) {
        // Every cloth and fastener vertex goes through here with no overlay tint; the normal is
        // transformed by the pose's normal matrix.
        vc.addVertex(last.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, ny, nz);
    }

    /** Two clasps at the collar, joined by a sagging chain. */
    private static void clasps(VertexConsumer vc, PoseStack.Pose last, Cloth c, float[] p,
                               float[] nrm, Vector3f down, int alpha, int light) {
        // The clasps sit on row 1 at the first and last columns, the cloth's collar corners.
        int ka = c.idx(0, 1) * 3, kb = c.idx(c.cols - 1, 1) * 3;
        // The outer face lies thickness / 32 out, and a further 0.01875 blocks (0.3 model pixels)
        // keeps the metal from sinking into the cloth.
        float lift = c.pattern.thickness() / 32f + 0.01875f; // just proud of the outer face
        Vector3f a = new Vector3f(p[ka], p[ka + 1], p[ka + 2]).add(nrm[ka] * lift, nrm[ka + 1] * lift, nrm[ka + 2] * lift);
        Vector3f b = new Vector3f(p[kb], p[kb + 1], p[kb + 2]).add(nrm[kb] * lift, nrm[kb + 1] * lift, nrm[kb + 2] * lift);
        Vector3f na = new Vector3f(nrm[ka], nrm[ka + 1], nrm[ka + 2]);
        Vector3f nb = new Vector3f(nrm[kb], nrm[kb + 1], nrm[kb + 2]);
        fasten(vc, last, a, na, b, nb, down, alpha, light);
    }

    /**
     * Clasps placed at the cloth's clasp points in the given frame, lifted
     * along their normals. A positive {@code doom} scale draws Doom's
     * medallions instead of plain discs.
     */
    private static void claspsOnArmour(VertexConsumer vc, PoseStack.Pose last, Cloth c,
            Cloth.Xf frame, Vec3 origin, Vector3f down, int alpha, int light, float doom) {
        // The clasp points come from the cloth's own clasp data rather than the grid, so they stay
        // on the armour while the cloth moves.
        float lift = c.pattern.thickness() / 32f + 0.01875f; // just proud of the outer face
        Vector3f[] at = new Vector3f[2];
        Vector3f[] facing = new Vector3f[2];
        double[] pos = new double[3];
        double[] nrm = new double[3];
        double[] w = new double[3];
        for (int s = 0; s < 2; s++) {
            // The first pass asks for one clasp and the second for the other, filling the clasp
            // position and normal in cloth space.
            c.clasp(s == 1, pos, nrm);
            double[] d = frame.dir(nrm[0], nrm[1], nrm[2]);
            facing[s] = new Vector3f((float) d[0], (float) d[1], (float) d[2]);
            // Returns before drawing anything at all, even when the first clasp was fine.
            if (facing[s].lengthSquared() < 1e-12f) return; // degenerate frame: draw nothing
            facing[s].normalize();
            frame.pos(pos[0], pos[1], pos[2], w);
            // World position relative to the drawn origin, then lifted along the normal like the
            // plain clasps.
            at[s] = new Vector3f((float) (w[0] - origin.x), (float) (w[1] - origin.y), (float) (w[2] - origin.z))
                    .add(new Vector3f(facing[s]).mul(lift));
        }
        if (doom > 0) {
            fastenDoom(vc, last, at[0], facing[0], at[1], facing[1], down, alpha, light, doom);
            return;
        }
        fasten(vc, last, at[0], facing[0], at[1], facing[1], down, alpha, light);
    }

    /**
     * Doom's fasteners: a medallion at each end, joined by a sagging chain
     * whose links alternate their twist. Sizes follow {@code k}, the wearer's scale.
     */
    private static void fastenDoom(VertexConsumer vc, PoseStack.Pose last, Vector3f a, Vector3f na,
                                   Vector3f b, Vector3f nb, Vector3f down, int alpha, int light, float k) {
        // Every size here is a multiple of this model-pixel size, so the fasteners grow with Doom.
        float px = k / 16f; // one model pixel at this scale
        medallion(vc, last, a, na, down, alpha, light, px, 0f);
        // u0 0 and 0.5 pick the left and right halves of the trim texture for the two medallions.
        medallion(vc, last, b, nb, down, alpha, light, px, 0.5f);
        Vector3f out = new Vector3f(na).add(nb);
        // Opposite facings cancel, which leaves no outward direction for the chain, so only the
        // medallions are drawn.
        if (out.lengthSquared() < 1e-6f) return;
        out.normalize();
        Vector3f ab = new Vector3f(b).sub(a);
        float span = ab.length();
        if (span < 1e-5f) return;
        ab.div(span);
        // The chain hangs from just inside and below each medallion.
        Vector3f from = new Vector3f(a).add(new Vector3f(ab).mul(0.9f * px)).add(new Vector3f(down).mul(1.2f * px));
        Vector3f to = new Vector3f(b).sub(new Vector3f(ab).mul(0.9f * px)).add(new Vector3f(down).mul(1.2f * px));
        // Sag is the smaller of 2.3 pixels and 45% of the chain length. 4t(1 − t) is 0 at both
        // ends and 1 at t = 0.5, so the midpoint hangs by the full sag.
        float sag = Math.min(2.3f * px, from.distance(to) * 0.45f);
        // Eleven links from twelve points, t running from 0 to 1 in steps of 1/11.
        int links = 11;
        Vector3f prev = null;
        for (int s = 0; s <= links; s++) {
            float t = (float) s / links;
            Vector3f at = new Vector3f(from).lerp(to, t).add(new Vector3f(down).mul(sag * 4 * t * (1 - t)))
                    .add(new Vector3f(out).mul(0.2f * px));
            if (prev != null) {
                Vector3f along = new Vector3f(at).sub(prev);
                float len = along.length();
                if (len > 1e-6f) {
                    along.div(len);
                    Vector3f across = new Vector3f(along).cross(out);
                    if (across.lengthSquared() > 1e-9f) {
                        across.normalize();
                        // Alternate links twist opposite ways.
                        float turn = (s % 2 == 0) ? 0.60f : -0.60f;
                        // Half width 0.42 pixels. The quad's normal is the side direction turned a
                        // further 90°, so it stays at right angles to the face.
                        Vector3f side = new Vector3f(across).mul(Mth.cos(turn)).add(new Vector3f(out).mul(Mth.sin(turn))).mul(0.42f * px);
                        Vector3f nrmQ = new Vector3f(out).mul(Mth.cos(turn)).sub(new Vector3f(across).mul(Mth.sin(turn)));
                        // Each link overlaps its neighbours a little.
                        Vector3f p0 = new Vector3f(prev).sub(new Vector3f(along).mul(0.18f * len));
                        Vector3f p1 = new Vector3f(at).add(new Vector3f(along).mul(0.18f * len));
                        quad(vc, last,
                                new Vector3f(p0).sub(side), new Vector3f(p0).add(side),
                                new Vector3f(p1).add(side), new Vector3f(p1).sub(side),
                                0.5f, 0.5f, 0.75f, 0.75f, nrmQ, alpha, light);
                    }
                }
            }
            prev = at;
        }
    }

    /** A round medallion: bevelled rim, recessed field, side wall. c = centre, n = its facing. */
    private static void medallion(VertexConsumer vc, PoseStack.Pose last, Vector3f c, Vector3f n,
                                  Vector3f down, int alpha, int light, float px, float u0) {
        // The medallion's plane is built from two axes at right angles to the facing. When the
        // facing lies along down, the cross product is empty and world X stands in.
        Vector3f e1 = new Vector3f(n).cross(down);
        if (e1.lengthSquared() < 1e-9f) e1.set(1, 0, 0);
        e1.normalize();
        Vector3f e2 = new Vector3f(n).cross(e1).normalize();
        int sides = 12;
        // Radius 1.75 pixels; the lip ring is at 74% of that. Rim and lip stand 0.16 pixels proud,
        // and the side wall runs 0.40 pixels back behind the centre.
        float rad = 1.75f * px, in = 0.74f, proud = 0.16f * px, depth = 0.40f * px;
        Vector3f[] rim = new Vector3f[sides], lip = new Vector3f[sides], field = new Vector3f[sides];
        float[][] uvRim = new float[sides][], uvIn = new float[sides][];
        for (int i = 0; i < sides; i++) {
            // The half-step offset puts the twelve corners between the axes rather than on them.
            float t = i * Mth.TWO_PI / sides + Mth.PI / sides;
            float cs = Mth.cos(t), sn = Mth.sin(t);
            Vector3f dir = new Vector3f(e1).mul(cs).add(new Vector3f(e2).mul(sn));
            rim[i] = new Vector3f(c).add(new Vector3f(dir).mul(rad)).add(new Vector3f(n).mul(proud));
            lip[i] = new Vector3f(c).add(new Vector3f(dir).mul(rad * in)).add(new Vector3f(n).mul(proud));
            field[i] = new Vector3f(c).add(new Vector3f(dir).mul(rad * in));
            // radial UVs around the texture's medallion
            uvRim[i] = new float[] { u0 + 0.25f + 0.2344f * cs, 0.25f - 0.2344f * sn };
            uvIn[i] = new float[] { u0 + 0.25f + 0.2344f * in * cs, 0.25f - 0.2344f * in * sn };
        }
        for (int i = 0; i < sides; i++) {
            // Wraps around, so the last segment closes to the first.
            int j = (i + 1) % sides;
            Vector3f side = new Vector3f(rim[i]).add(rim[j]).mul(0.5f).sub(c).normalize();
            vertV(vc, last, rim[i], uvRim[i][0], uvRim[i][1], n, alpha, light);      // bevel face
            vertV(vc, last, rim[j], uvRim[j][0], uvRim[j][1], n, alpha, light);
            vertV(vc, last, lip[j], uvIn[j][0], uvIn[j][1], n, alpha, light);
            vertV(vc, last, lip[i], uvIn[i][0], uvIn[i][1], n, alpha, light);
            Vector3f inward = new Vector3f(side).negate();                            // bevel side wall
            vertV(vc, last, lip[i], uvIn[i][0], uvIn[i][1], inward, alpha, light);
            vertV(vc, last, lip[j], uvIn[j][0], uvIn[j][1], inward, alpha, light);
            vertV(vc, last, field[j], uvIn[j][0], uvIn[j][1], inward, alpha, light);
            vertV(vc, last, field[i], uvIn[i][0], uvIn[i][1], inward, alpha, light);
            // The outer wall runs from the rim back by depth plus proud, so it reaches behind the
            // medallion's centre plane.
            Vector3f bi = new Vector3f(rim[i]).sub(new Vector3f(n).mul(depth + proud)); // outer shell
            Vector3f bj = new Vector3f(rim[j]).sub(new Vector3f(n).mul(depth + proud));
            quad(vc, last, rim[i], rim[j], bj, bi, 0, 0.5f, 0.5f, 0.5625f, side, alpha, light);
        }
        // The twelve field points form six quads, each made of the centre and three rim points,
        // covering the whole recess.
        for (int i = 0; i < sides; i += 2) {                                         // recessed field
            int j = (i + 1) % sides, k = (i + 2) % sides;
            vertV(vc, last, c, u0 + 0.25f, 0.25f, n, alpha, light);
            vertV(vc, last, field[i], uvIn[i][0], uvIn[i][1], n, alpha, light);
            vertV(vc, last, field[j], uvIn[j][0], uvIn[j][1], n, alpha, light);
            vertV(vc, last, field[k], uvIn[k][0], uvIn[k][1], n, alpha, light);
        }
    }

    /** Two discs joined by a sagging chain of alternating links. */
    private static void fasten(VertexConsumer vc, PoseStack.Pose last, Vector3f a, Vector3f na,
                               Vector3f b, Vector3f nb, Vector3f down, int alpha, int light) {
        disc(vc, last, a, na, down, alpha, light);
        disc(vc, last, b, nb, down, alpha, light);
        // The two facings are averaged into the outward push for the chain; if they cancel, only
        // the discs are drawn.
        Vector3f out = new Vector3f(na).add(nb);
        if (out.lengthSquared() < 1e-6f) return;
        out.normalize();
        float span = a.distance(b);
        // Sag is the smaller of 0.1375 blocks and 30% of the span; the 4t(1 − t) curve gives that
        // full sag at the midpoint.
        float sag = Math.min(0.1375f, span * 0.30f);
        int links = 8;
        Vector3f prev = null;
        for (int s = 0; s <= links; s++) {
            float t = (float) s / links;
            // Eight links from nine points, each pushed 0.009375 blocks outward so the chain lies
            // in front of the cloth.
            Vector3f at = new Vector3f(a).lerp(b, t).add(new Vector3f(down).mul(sag * 4 * t * (1 - t)))
                    .add(new Vector3f(out).mul(0.0093750f));
            if (prev != null) {
                Vector3f along = new Vector3f(at).sub(prev);
                // alternate the link's face so adjacent links catch the light differently
                Vector3f side = (s % 2 == 0)
                        ? new Vector3f(along).cross(out)
                        : new Vector3f(out);
                if (side.lengthSquared() > 1e-9f) {
                    // Half width 0.021875 blocks. The normal is chosen at right angles to each
                    // link's face.
                    side.normalize().mul(0.021875f);
                    Vector3f nrmQ = (s % 2 == 0) ? out : new Vector3f(along).cross(out).normalize();
                    quad(vc, last,
                            new Vector3f(prev).sub(side), new Vector3f(prev).add(side),
                            new Vector3f(at).add(side), new Vector3f(at).sub(side),
                            0.5f, 0f, 1f, 0.5f, nrmQ, alpha, light);
                }
            }
            prev = at;
        }
    }

    /** An octagonal disc with a rim band. */
    private static void disc(VertexConsumer vc, PoseStack.Pose last, Vector3f c, Vector3f n, Vector3f down, int alpha, int light) {
        // Axes are built as in medallion, with the same world X fallback when the facing lies
        // along down.
        Vector3f e1 = new Vector3f(n).cross(down);
        if (e1.lengthSquared() < 1e-9f) e1.set(1, 0, 0);
        e1.normalize();
        Vector3f e2 = new Vector3f(n).cross(e1).normalize();
        int sides = 8;
        // Radius 0.09375 blocks (1.5 model pixels); the rim band goes back 0.025 blocks.
        float rad = 0.09375f, depth = 0.025f;
        Vector3f[] front = new Vector3f[sides], back = new Vector3f[sides];
        float[][] uv = new float[sides][];
        for (int k = 0; k < sides; k++) {
            float t = k * Mth.TWO_PI / sides + Mth.PI / sides;
            float cs = Mth.cos(t), sn = Mth.sin(t);
            front[k] = new Vector3f(c).add(new Vector3f(e1).mul(cs * rad)).add(new Vector3f(e2).mul(sn * rad));
            back[k] = new Vector3f(front[k]).sub(new Vector3f(n).mul(depth));
            // UV circle centred at (0.25, 0.25) with radius 0.25, the top-left quarter of the trim
            // texture.
            uv[k] = new float[] { 0.25f + 0.25f * cs, 0.25f + 0.25f * sn };
        }
        // The eight corners form four quads, each made of the centre and three corners.
        for (int k = 0; k < sides; k += 2) {                     // front face, about its center
            int k1 = (k + 1) % sides, k2 = (k + 2) % sides;
            vertV(vc, last, c, 0.25f, 0.25f, n, alpha, light);
            vertV(vc, last, front[k], uv[k][0], uv[k][1], n, alpha, light);
            vertV(vc, last, front[k1], uv[k1][0], uv[k1][1], n, alpha, light);
            vertV(vc, last, front[k2], uv[k2][0], uv[k2][1], n, alpha, light);
        }
        for (int k = 0; k < sides; k++) {                        // rim band
            int k1 = (k + 1) % sides;
            // Each rim quad's normal points out from the centre through the midpoint of its edge.
            Vector3f side = new Vector3f(front[k]).add(front[k1]).mul(0.5f).sub(c).normalize();
            quad(vc, last, front[k], front[k1], back[k1], back[k], 0, 0.5f, 0.5f, 0.5625f,
                    side, alpha, light);
        }
    }

    /** One textured quad with a single flat normal. */
    private static void quad(VertexConsumer vc, PoseStack.Pose last, Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             float u0, float v0, float u1, float v1, Vector3f n, int alpha, int light) {
        // a to d take the corners (u0,v0), (u1,v0), (u1,v1), (u0,v1), in the winding the caller
        // gives.
        vertV(vc, last, a, u0, v0, n, alpha, light);
        vertV(vc, last, b, u1, v0, n, alpha, light);
        vertV(vc, last, c, u1, v1, n, alpha, light);
        vertV(vc, last, d, u0, v1, n, alpha, light);
    }

    /** Untinted vertex for fasteners. */
    private static void vertV(VertexConsumer vc, PoseStack.Pose last, Vector3f p, float u, float v, Vector3f n, int alpha, int light) {
        // White vertex colour leaves the trim texture as it is, whatever the cloth's tint.
        vert(vc, last, p.x, p.y, p.z, 255, 255, 255, alpha, u, v, light, n.x, n.y, n.z);
    }
}
