/*
 * Builds the Chitauri soldier's mesh and poses it every frame. createLayer defines the vanilla
 * humanoid skeleton plus armour and weapon sub-parts on a 128×128 texture. The constructor looks
 * those sub-parts up once, and setupAnim re-poses them on top of the pose HumanoidModel computes.
 * Posing runs in a fixed order in which later stages overwrite earlier ones: visibility from the
 * kind's bit mask, torso lean and step dip, arm and leg tweaks, weapon and throw poses, flight,
 * slam, the powered-down slump, and finally the jaw.
 */
package com.melmelix.mischief.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.chitauri.ChitauriEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Humanoid geometry built up into an armoured soldier. The posture does most of
 * the work: a constant forward hunch, a dip at each step while walking, damped
 * arms held forward, and a per-unit idle sway so a squad never moves as one.
 *
 * Optional parts listed in {@link #EXTRAS} are shown per kind through {@link #MASK}.
 */
public class ChitauriModel extends HumanoidModel<ChitauriEntity> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("chitauri"), "main");

    /**
     * Order is significant: entry i is switched by bit 1 << i of a MASK value. Each name must be a
     * direct child of head, body, right_arm or left_arm, or the constructor throws.
     */
    static final String[] EXTRAS =
            {"horns", "plate_big", "pack", "rifle", "launcher", "blade_r", "blade_l"};
    // One bit per entry of EXTRAS, indexed by kind ordinal.
    static final int[] MASK = {
            8,               // rifle
            1 | 2 | 32 | 64, // horns + big plate + both blades
            4 | 16           // pack + launcher
    };

    // Base forward lean of the torso, in radians.
    private static final float HUNCH = 0.35F;

    /**
     * Filled in EXTRAS order. rifle, launcher and both blades are the same ModelPart objects as
     * their entries here, so the mask hides them and the fields rotate them.
     */
    private final ModelPart[] extras = new ModelPart[EXTRAS.length];
    private final ModelPart jaw, rifle, launcher, bladeR, bladeL;
    /**
     * Kind of the entity most recently posed; TROOPER only until the first setupAnim call.
     */
    private ChitauriEntity.Kind kind = ChitauriEntity.Kind.TROOPER;

    /**
     * super(root) pulls head, hat, body, both arms and both legs from root by their vanilla names,
     * which createLayer defines. The named weapon parts are then fetched straight from their known
     * parent arm.
     */
    public ChitauriModel(ModelPart root) {
        super(root);
        for (int i = 0; i < extras.length; i++) extras[i] = find(root, EXTRAS[i]);
        jaw = head.getChild("jaw");
        rifle = rightArm.getChild("rifle");
        launcher = rightArm.getChild("launcher");
        bladeR = rightArm.getChild("blade_r");
        bladeL = leftArm.getChild("blade_l");
    }

    /**
     * Searches the four parents in the listed order and returns the first direct child with the
     * name, so if a name appeared under two parents the earlier one would win. Parts under the
     * legs or nested deeper are never found.
     */
    private static ModelPart find(ModelPart root, String name) {
        for (String p : new String[] {"head", "body", "right_arm", "left_arm"}) {
            ModelPart part = root.getChild(p);
            if (part.hasChild(name)) return part.getChild(name);
        }
        throw new IllegalStateException("chitauri model has no part " + name);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The head's starting offset matters only until setupAnim runs, which rewrites head.y and
        // head.z every frame.
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-3.5F, -7.0F, -4.5F, 7.0F, 6.0F, 7.0F)
                        .texOffs(96, 57).addBox(-2.5F, -3.0F, -7.5F, 5.0F, 3.0F, 3.0F)
                        .texOffs(112, 57).addBox(-2.0F, -1.0F, -2.0F, 4.0F, 2.0F, 4.0F),
                PartPose.offset(0.0F, 0.0F, -2.5F));
        // Empty but required: HumanoidModel looks up a "hat" child, so it must exist even though
        // nothing is drawn.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -2.5F));

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-4.5F, 0.0F, -2.5F, 9.0F, 12.0F, 5.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Shoulder pivots at x ±6, y 1.5. setupAnim keeps x but replaces y and z with a point on
        // the tilted torso.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(114, 28).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 7.0F, 3.0F)
                        .texOffs(54, 17).addBox(-1.75F, 5.0F, -1.75F, 3.5F, 6.5F, 3.5F)
                        .texOffs(14, 64).addBox(-1.5F, 11.5F, -1.25F, 3.0F, 2.5F, 2.5F),
                PartPose.offset(-6.0F, 1.5F, 0.0F));
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(0, 38).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 7.0F, 3.0F)
                        .texOffs(70, 17).addBox(-1.75F, 5.0F, -1.75F, 3.5F, 6.5F, 3.5F)
                        .texOffs(26, 64).addBox(-1.5F, 11.5F, -1.25F, 3.0F, 2.5F, 2.5F),
                PartPose.offset(6.0F, 1.5F, 0.0F));

        // Hip pivots at y 12, the navel height that setupAnim holds fixed while the torso leans.
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(82, 28).addBox(-1.75F, 0.0F, -1.75F, 3.5F, 6.0F, 3.5F)
                        .texOffs(0, 48).addBox(-1.5F, 5.5F, -1.0F, 3.0F, 5.5F, 3.0F)
                        .texOffs(60, 57).addBox(-2.0F, 11.0F, -3.5F, 4.0F, 1.0F, 5.0F),
                PartPose.offset(-2.4F, 12.0F, 0.0F));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(98, 28).addBox(-1.75F, 0.0F, -1.75F, 3.5F, 6.0F, 3.5F)
                        .texOffs(12, 48).addBox(-1.5F, 5.5F, -1.0F, 3.0F, 5.5F, 3.0F)
                        .texOffs(78, 57).addBox(-2.0F, 11.0F, -3.5F, 4.0F, 1.0F, 5.0F),
                PartPose.offset(2.4F, 12.0F, 0.0F));

        // Head kit. Jaw, helm and cables are always shown; horns are per kind.
        head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(0, 57)
                        .addBox(-2.5F, -0.5F, -4.0F, 5.0F, 2.0F, 4.5F),
                PartPose.offset(0.0F, -0.5F, -3.5F));
        // Kit parts with PartPose.ZERO share their parent's pivot, so they turn with the head,
        // torso or limb they hang from.
        head.addOrReplaceChild("helm",
                CubeListBuilder.create()
                        .texOffs(0, 17).addBox(-4.0F, -7.5F, -5.0F, 8.0F, 2.5F, 8.0F)
                        .texOffs(36, 38).addBox(-1.0F, -9.0F, -4.0F, 2.0F, 2.0F, 7.0F)
                        // Eye sockets.
                        .texOffs(36, 70).addBox(-3.9F, -5.5F, -5.4F, 1.25F, 3.5F, 1.0F)
                        .texOffs(42, 70).addBox(2.65F, -5.5F, -5.4F, 1.25F, 3.5F, 1.0F)
                        .texOffs(72, 48).addBox(-4.6F, -6.5F, -3.0F, 1.0F, 3.0F, 5.0F)
                        .texOffs(84, 48).addBox(3.6F, -6.5F, -3.0F, 1.0F, 3.0F, 5.0F),
                PartPose.ZERO);
        head.addOrReplaceChild("cables",
                CubeListBuilder.create()
                        .texOffs(62, 64).addBox(-3.4F, -2.0F, -3.5F, 1.0F, 3.5F, 1.5F)
                        .texOffs(68, 64).addBox(2.4F, -2.0F, -3.5F, 1.0F, 3.5F, 1.5F),
                PartPose.ZERO);
        head.addOrReplaceChild("horns",
                CubeListBuilder.create()
                        .texOffs(20, 70).addBox(-3.8F, -10.5F, -1.5F, 1.5F, 3.0F, 1.5F)
                        .texOffs(28, 70).addBox(2.3F, -10.5F, -1.5F, 1.5F, 3.0F, 1.5F),
                PartPose.ZERO);

        // Torso kit. The big plate and the pack are per kind; the rest is always shown.
        body.addOrReplaceChild("chest",
                CubeListBuilder.create().texOffs(12, 38).addBox(-5.0F, 0.5F, -3.25F, 10.0F, 7.0F, 1.5F),
                PartPose.ZERO);
        body.addOrReplaceChild("belly",
                CubeListBuilder.create().texOffs(74, 64).addBox(-3.5F, 7.5F, -3.0F, 7.0F, 4.0F, 1.0F),
                PartPose.ZERO);
        body.addOrReplaceChild("back",
                CubeListBuilder.create().texOffs(32, 17).addBox(-4.5F, 0.5F, 2.25F, 9.0F, 9.0F, 1.5F),
                PartPose.ZERO);
        body.addOrReplaceChild("spine",
                CubeListBuilder.create()
                        .texOffs(58, 70).addBox(-1.0F, 0.0F, 3.5F, 2.0F, 2.0F, 2.0F)
                        .texOffs(66, 70).addBox(-1.0F, 3.0F, 3.5F, 2.0F, 2.0F, 1.5F)
                        .texOffs(92, 70).addBox(-1.0F, 6.0F, 3.5F, 2.0F, 2.0F, 1.0F),
                PartPose.ZERO);
        body.addOrReplaceChild("collar",
                CubeListBuilder.create().texOffs(86, 17).addBox(-5.5F, -1.5F, -3.5F, 11.0F, 2.5F, 7.0F),
                PartPose.ZERO);
        body.addOrReplaceChild("belt",
                CubeListBuilder.create().texOffs(40, 48).addBox(-4.75F, 10.5F, -2.75F, 9.5F, 2.0F, 5.5F),
                PartPose.ZERO);
        body.addOrReplaceChild("tassets",
                CubeListBuilder.create()
                        .texOffs(0, 70).addBox(-4.0F, 12.0F, -3.0F, 3.5F, 4.0F, 1.0F)
                        .texOffs(10, 70).addBox(0.5F, 12.0F, -3.0F, 3.5F, 4.0F, 1.0F),
                PartPose.ZERO);
        // Sits just in front of the chest plate (z -4 against -3.25), covering it when shown.
        body.addOrReplaceChild("plate_big",
                CubeListBuilder.create().texOffs(68, 0).addBox(-5.5F, -0.5F, -4.0F, 11.0F, 10.0F, 2.0F),
                PartPose.ZERO);
        body.addOrReplaceChild("pack",
                CubeListBuilder.create()
                        .texOffs(44, 28).addBox(-3.5F, 1.0F, 3.75F, 7.0F, 7.0F, 2.5F)
                        .texOffs(24, 48).addBox(-3.0F, -1.0F, 6.25F, 2.0F, 7.0F, 2.0F)
                        .texOffs(32, 48).addBox(1.0F, -1.0F, 6.25F, 2.0F, 7.0F, 2.0F),
                PartPose.ZERO);

        // Arm kit. Pauldrons and bracers are always shown; weapons and blades are per kind.
        rightArm.addOrReplaceChild("pauldron_r",
                CubeListBuilder.create()
                        .texOffs(0, 28).addBox(-3.0F, -3.2F, -2.75F, 5.0F, 3.5F, 5.5F)
                        .texOffs(20, 57).addBox(-3.25F, -0.2F, -2.5F, 4.5F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.12F));
        leftArm.addOrReplaceChild("pauldron_l",
                CubeListBuilder.create()
                        .texOffs(22, 28).addBox(-2.0F, -3.2F, -2.75F, 5.0F, 3.5F, 5.5F)
                        .texOffs(40, 57).addBox(-1.25F, -0.2F, -2.5F, 4.5F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.12F));
        // Same box as the forearm, inflated by 0.35 on every side through CubeDeformation without
        // changing its UV footprint, so it wraps the forearm as an outer shell.
        rightArm.addOrReplaceChild("bracer_r",
                CubeListBuilder.create().texOffs(54, 38)
                        .addBox(-1.75F, 5.0F, -1.75F, 3.5F, 5.0F, 3.5F, new CubeDeformation(0.35F)),
                PartPose.ZERO);
        leftArm.addOrReplaceChild("bracer_l",
                CubeListBuilder.create().texOffs(70, 38)
                        .addBox(-1.75F, 5.0F, -1.75F, 3.5F, 5.0F, 3.5F, new CubeDeformation(0.35F)),
                PartPose.ZERO);

        // Pivot at y 11.5 on the arm, where the hand box begins, so rotating the mount turns the
        // weapon about the grip.
        rightArm.addOrReplaceChild("rifle",
                CubeListBuilder.create()
                        .texOffs(38, 64).addBox(-0.75F, -1.0F, 0.0F, 1.5F, 2.0F, 3.5F)
                        .texOffs(64, 28).addBox(-1.0F, -1.5F, -7.0F, 2.0F, 3.0F, 7.0F)
                        .texOffs(90, 64).addBox(-0.75F, -2.5F, -6.5F, 1.5F, 1.0F, 4.0F)
                        // Twin barrel rails.
                        .texOffs(86, 38).addBox(-1.25F, -0.75F, -14.0F, 1.0F, 1.5F, 7.0F)
                        .texOffs(102, 38).addBox(0.25F, -0.75F, -14.0F, 1.0F, 1.5F, 7.0F)
                        .texOffs(74, 70).addBox(-0.5F, 1.5F, -5.0F, 1.0F, 1.5F, 2.0F),
                PartPose.offset(0, 11.5F, 0));
        rightArm.addOrReplaceChild("launcher",
                CubeListBuilder.create()
                        .texOffs(94, 0).addBox(-1.25F, -1.75F, -6.0F, 2.5F, 3.5F, 8.0F)
                        .texOffs(0, 64).addBox(-1.75F, -1.25F, -3.5F, 3.5F, 2.5F, 2.5F)
                        .texOffs(50, 64).addBox(-1.0F, -1.25F, -9.5F, 2.0F, 2.0F, 3.5F)
                        .texOffs(48, 70).addBox(-0.75F, -2.75F, -5.0F, 1.5F, 1.0F, 3.0F),
                PartPose.offset(0, 11.5F, 0));
        // Blades pivot at y 6 on the forearm; setupAnim swings bladeR there during a brute attack.
        rightArm.addOrReplaceChild("blade_r",
                CubeListBuilder.create()
                        .texOffs(28, 0).addBox(-0.4F, -1.0F, -2.6F, 0.8F, 13.0F, 1.2F)
                        .texOffs(80, 70).addBox(-0.4F, 9.5F, -3.8F, 0.8F, 2.0F, 1.4F),
                PartPose.offset(0, 6.0F, 0));
        leftArm.addOrReplaceChild("blade_l",
                CubeListBuilder.create()
                        .texOffs(34, 0).addBox(-0.4F, -1.0F, -2.6F, 0.8F, 13.0F, 1.2F)
                        .texOffs(86, 70).addBox(-0.4F, 9.5F, -3.8F, 0.8F, 2.0F, 1.4F),
                PartPose.offset(0, 6.0F, 0));

        // Leg kit: knee guards and greaves, always shown.
        rightLeg.addOrReplaceChild("knee_r",
                CubeListBuilder.create().texOffs(102, 64).addBox(-2.0F, 4.25F, -2.6F, 4.0F, 2.5F, 1.5F),
                PartPose.ZERO);
        leftLeg.addOrReplaceChild("knee_l",
                CubeListBuilder.create().texOffs(114, 64).addBox(-2.0F, 4.25F, -2.6F, 4.0F, 2.5F, 1.5F),
                PartPose.ZERO);
        // Greaves repeat the lower-leg box inflated by 0.3, like the bracers.
        rightLeg.addOrReplaceChild("greave_r",
                CubeListBuilder.create().texOffs(96, 48)
                        .addBox(-1.5F, 6.5F, -1.0F, 3.0F, 4.5F, 3.0F, new CubeDeformation(0.3F)),
                PartPose.ZERO);
        leftLeg.addOrReplaceChild("greave_l",
                CubeListBuilder.create().texOffs(108, 48)
                        .addBox(-1.5F, 6.5F, -1.0F, 3.0F, 4.5F, 3.0F, new CubeDeformation(0.3F)),
                PartPose.ZERO);

        // Each texOffs position plus its box's UV footprint has to fit inside this 128×128 sheet.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(ChitauriEntity e, float limb, float speed, float age, float yaw, float pitch) {
        // Runs first so the vanilla limb swing, head yaw and pitch, and attack swing already sit
        // in the parts; several steps below scale or offset those values instead of replacing
        // them.
        super.setupAnim(e, limb, speed, age, yaw, pitch);
        kind = e.kind();

        int mask = MASK[kind.ordinal()];
        for (int i = 0; i < extras.length; i++) extras[i].visible = (mask & (1 << i)) != 0;

        // age carries the partial tick on top of tickCount, so this is the fraction of the current
        // tick. Adding it to the throw, slam and down counters smooths those animations between
        // ticks.
        float partial = age - e.tickCount;
        float move = Math.min(1.0F, speed); // clamp
        // Same swing frequency HumanoidModel uses for the legs, so the dips and arm bob stay in
        // step with the vanilla stride.
        float phase = limb * 0.6662F;
        // True for every kind except BRUTE, grenadiers included.
        boolean trooper = kind != ChitauriEntity.Kind.BRUTE;

        // --- Posture ---
        // The forward lean grows a little with walking speed. The torso is tilted
        // as if pivoting about the navel (y=12), so its top is shifted down and
        // forward to keep the waist in place.
        float lean = HUNCH + move * 0.08F;
        // |cos| peaks twice per swing cycle, once per footfall. At full speed the torso drops up
        // to 0.9 units, and not at all when standing.
        float down = -Math.abs(Mth.cos(phase)) * move * 0.9F; // dips at each step
        // Worked at rest (lean 0.35): bodyY = 12 − 12·0.9394 ≈ 0.73 and bodyZ = −12·0.3429 ≈
        // −4.11. Rotating the local point (0, 12) by the lean then lands back on (12, 0), so the
        // waist stays over the hips.
        float bodyY = 12F - 12F * Mth.cos(lean);              // keeps the navel in place
        float bodyZ = -12F * Mth.sin(lean);                   // rotate about the navel (y=12)
        body.xRot = lean;
        body.y = bodyY + down;
        body.z = bodyZ;
        // Shoulders ride the tilted torso, 1.5 down from its top; the head sits
        // a little further forward.
        float shY = bodyY + 1.5F * Mth.cos(lean) + down;
        // At rest this puts the shoulders near y 2.14, z −3.60.
        float shZ = bodyZ + 1.5F * Mth.sin(lean);
        head.y = bodyY + 0.6F + down;
        head.z = bodyZ - 2.0F;
        // The head is tipped 0.15 rad further, then kept within −0.9 to 0.7 rad so extreme look
        // pitches cannot fold it into the chest or back.
        head.xRot = Mth.clamp(head.xRot - 0.15F, -0.9F, 0.7F);
        // Keeps the empty hat part in the same pose as the head.
        hat.copyFrom(head);
        // Arm and leg x pivots are reassigned every frame, so whatever super.setupAnim left in x
        // is replaced by the layer's ±6 and ±2.4.
        leftArm.x = 6F;
        leftArm.y = rightArm.y = shY;
        leftArm.z = rightArm.z = shZ;

        rightArm.x = -6F;
        rightLeg.x = -2.4F;
        leftLeg.x = 2.4F;

        // Exaggerated stride.
        rightLeg.xRot *= 1.15F;
        leftLeg.xRot *= 1.15F;

        // Damped arm swing, held slightly forward and out.
        rightArm.xRot = rightArm.xRot * 0.6F - 0.22F;
        leftArm.xRot = leftArm.xRot * 0.6F - 0.22F;
        rightArm.zRot += 0.06F;
        leftArm.zRot -= 0.06F;

        // Idle sway, offset by entity id so units don't move in sync; fades out
        // while walking.
        float idle = 1.0F - move;
        // At most ±0.015 rad with a period of about 78 ticks. It is scaled by 1 − move, so it is
        // full when standing and gone at full walking speed.
        body.xRot += Mth.sin(age * 0.08F + e.getId()) * 0.015F * idle;

        // --- Weapon mounts: settled at rest, levelled to aim. ---
        rifle.xRot = 0F;
        // The mount angles are zeroed before any branch sets them, because part rotations persist
        // between calls. Without this, a brute's blade swing or a slumped unit's droop would carry
        // over to the next entity drawn with this model.
        launcher.xRot = 0F;
        bladeR.xRot = 0F;
        bladeL.xRot = 0F;
        // Powered units of any kind but BRUTE aim or carry. Unpowered units fall through to the
        // brute branch only if they are brutes; the others keep the swing pose until the slump
        // block.
        if (trooper && e.powered()) {
            if (e.aiming()) {
                // Arms raised to follow the head; weapons turned level.
                rightArm.xRot = -Mth.HALF_PI + head.xRot * 0.8F;
                // Arms follow head yaw fully and head pitch at 80%. At π/2 the mounts cancel the
                // arm's −π/2 raise.
                rightArm.yRot = -0.1F + head.yRot;
                leftArm.xRot = -1.35F + head.xRot * 0.8F;
                leftArm.yRot = 0.55F + head.yRot;
                rightArm.zRot = leftArm.zRot = 0F;
                rifle.xRot = launcher.xRot = Mth.HALF_PI;
            } else {
                // Carried chest-high at rest, cradled across the body.
                rightArm.xRot = -0.55F + Mth.cos(phase) * 0.08F * move;
                // The carry pose bobs by at most ±0.08 rad with the stride and stays still when
                // standing.
                rightArm.yRot = 0F;
                leftArm.xRot = -0.95F + Mth.cos(phase) * 0.08F * move;
                leftArm.yRot = 0.45F;
                rifle.xRot = launcher.xRot = 0.55F;
            }
            // Grenade throw: the off hand swings up and over over twelve ticks.
            float t = e.throwTicks + partial;
            // The test runs before the divide, so the throw only shows while under 12 ticks.
            // Worked: 2.4 ticks gives t = 0.2 and lerp(0.5, −0.9, −2.9) = −1.9. The arm peaks at
            // −2.9 when t = 0.4, then settles to −0.6 at t = 1.
            if (kind == ChitauriEntity.Kind.GRENADIER && t < 12F) {
                t /= 12F;
                leftArm.xRot = t < 0.4F ? Mth.lerp(t / 0.4F, -0.9F, -2.9F)
                        : Mth.lerp((t - 0.4F) / 0.6F, -2.9F, -0.6F);
                leftArm.yRot = 0.1F;
            }
        } else if (kind == ChitauriEntity.Kind.BRUTE) {
            // attackTime runs 0 to 1 over a vanilla attack swing, so the blade dips furthest
            // (−0.6) at its midpoint and is level at both ends.
            bladeR.xRot = attackTime > 0F ? -0.6F * Mth.sin(attackTime * Mth.PI) : 0F;
            // Offset from the damped swing, so the guard still moves a little with the stride.
            leftArm.xRot -= 0.25F; // guarding pose
            leftArm.zRot -= 0.2F;
            rightArm.zRot += 0.2F;
        }

        // --- Mandible ---
        // A low idle flutter, opened wide by attacking, aiming, flight and slams.
        float open = 0.12F + 0.08F * (Mth.sin(age * 0.11F + e.getId()) * 0.5F + 0.5F);
        // The idle value ranges from 0.12 to 0.20 rad. Each later stage replaces open outright, so
        // the last matching state wins: flight 0.6, slam 0.7, and the powered-down value over all
        // of them.
        if (attackTime > 0F || (trooper && e.aiming())) open = 0.45F;

        // Airborne under power and not falling fast: one leg tucked, the other
        // extended, arms braced unless aiming.
        if (!e.onGround() && e.powered() && e.getDeltaMovement().y > -1.2) {
            rightLeg.xRot = -0.9F;
            leftLeg.xRot = -0.4F;
            // Brutes always brace here, since !trooper is true for them. Troopers brace only when
            // not aiming.
            if (!trooper || !e.aiming()) rightArm.xRot = leftArm.xRot = 0.7F;
            open = 0.6F;
        }

        // Slam: bent forward, easing back over eight ticks.
        float slam = e.slamTicks + partial;
        // k runs from 1 at slam tick 0 down to 0 at tick 8, easing the crouch out. The arms and
        // legs are overwritten, including any aiming pose.
        if (slam < 8F) {
            float k = 1F - slam / 8F;
            body.xRot += 0.35F * k;
            rightLeg.xRot = leftLeg.xRot = -0.6F * k;
            rightArm.xRot = leftArm.xRot = -1.2F * k;
            open = 0.7F;
        }

        // --- Powered down: slump over 26 ticks, with a brief twitch at the start. ---
        if (!e.powered()) {
            // Clamped so the pose holds once 26 ticks have passed.
            float t = Math.min(1F, (e.downTicks + partial) / 26F);
            // Three half-waves of sine over the first 30% of the slump, with the amplitude
            // shrinking linearly from 0.25 to 0. Worked at t = 0.05: sin(0.5π)·0.25·0.833 ≈ 0.21,
            // so body.xRot ≈ 0.35 + 0.015 + 0.21 ≈ 0.57.
            float spark = t < 0.3F ? Mth.sin(t / 0.3F * Mth.PI * 3F) * 0.25F * (1F - t / 0.3F) : 0F;
            // Set outright, dropping the walking lean, sway and slam tilt. body.y and body.z still
            // come from the walking lean computed above.
            body.xRot = HUNCH + 0.30F * t + spark;
            head.xRot = 0.2F + 0.6F * t;
            head.yRot *= 1F - t;
            // Arms hang, weapons droop.
            rightArm.xRot = Mth.lerp(t, rightArm.xRot, 0.1F);
            leftArm.xRot = Mth.lerp(t, leftArm.xRot, 0.05F);
            rightArm.yRot = leftArm.yRot = 0F;
            rightArm.zRot = 0.15F * t;
            leftArm.zRot = -0.15F * t;
            rightLeg.xRot = -0.5F * t; // knees buckling
            leftLeg.xRot = -0.2F * t;
            rifle.xRot = launcher.xRot = 0.8F * t;
            // Mandible gone slack.
            open = 0.5F * t;
        }

        // Written last so the jaw takes whichever opening the final matching state chose.
        jaw.xRot = open;
    }
}
