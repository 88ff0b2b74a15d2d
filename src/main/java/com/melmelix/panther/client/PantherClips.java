/*
 * Defines the panther's keyframed animation clips as shared static constants, built once when the
 * class initializes, and maps each SoldierMove to one of them through of(). Each constant follows
 * the same Clip builder chain. Clip.of(length) comes first, then optional settings such as blend,
 * hold, pivot and unsided. Next come at(time[, ease]) rows, each followed by p(part, values...)
 * entries, and build() closes the chain. In every clip the last at() time equals the length passed
 * to Clip.of: 16 for SUIT_UP, 9 for the claws and 60 for CLIMB. The climb is generated by a loop
 * rather than written out, and of() returns the same shared instance on every call for a given
 * move.
 */
package com.melmelix.panther.client;

import com.melmelix.client.anim.Ease;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.anim.client.Clip;

/**
 * Keyframed animation clips for the panther's moves.
 */
public final class PantherClips {
  /**
   * The private constructor blocks instantiation, because the class only holds static clips and a
   * static lookup.
   */
  private PantherClips() {}

  /**
   * Static fields initialize in textual order, and these aliases hold enum references rather than
   * compile-time constants. They must therefore stay declared above every clip constant, or the
   * builder chains would receive null parts. In every p call, R, FP and FO take six values, while
   * H, B and the four limbs take three. The hold ranges line up with keyframes: POUNCE's hold(5,
   * 12) and GUARD's hold(3, 9) each name times that have their own at() rows. Editing one side of
   * such a pair without the other breaks that match.
   */
  private static final Clip.Part
      H = Clip.Part.HEAD, B = Clip.Part.BODY,
      RA = Clip.Part.RIGHT_ARM, LA = Clip.Part.LEFT_ARM,
      RL = Clip.Part.RIGHT_LEG, LL = Clip.Part.LEFT_LEG,
      R = Clip.Part.ROOT, FP = Clip.Part.FP, FO = Clip.Part.FP_OTHER;

  /**
   * Suit-up: the right arm raises and holds, then settles back down.
   */
  public static final Clip SUIT_UP = Clip.of(16)
      .blend(3, 5)
      .at(0)
      .p(RA, -20, 0, 6)
      .p(H, 0, 0, 0).p(B, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0)
      .at(4, Ease.OUT)
      .p(RA, -72, -52, 4)
      .p(H, 10, 0, 0).p(B, 0, 6, 0)
      .p(FP, 22, -34, -8, -5, 4, 2)
      .at(10, Ease.SINE)
      .p(RA, -76, -50, 4)
      .p(H, 6, 0, 0).p(B, 0, 6, 0)
      .p(FP, 24, -36, -8, -5, 5, 2)
      .at(16)
      .p(RA, -15, 0, 6)
      .p(H, 0, 0, 0).p(B, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * Claw right: a wind-up, then a snapped diagonal swing across the
   * body with the torso twisting into it, then the recovery.
   */
  public static final Clip CLAW_RIGHT = Clip.of(9)
      .blend(1, 4)
      .at(0)
      .p(B, 0, -16, 0)
      .p(RA, -125, 28, 14).p(LA, -42, 12, -10)
      .p(R, -3, -8, 0, 0, 0, 0)
      .p(RL, -10, 0, 4).p(LL, 12, 0, -4)
      .p(FP, -22, 36, 20, 5, 5, 2)
      .at(3, Ease.SNAP)
      .p(B, 0, 30, 0)
      .p(RA, -62, -58, -8).p(LA, -30, 20, -16)
      .p(R, 8, 14, 0, 0, -0.6f, 1.2f)
      .p(RL, -24, 0, 5).p(LL, 20, 0, -5)
      .p(H, 4, -10, 0)
      .p(FP, 24, -52, -26, -9, -5, -4)
      .at(5, Ease.OUT)
      .p(B, 0, 34, 0)
      .p(RA, -40, -64, -10).p(R, 9, 16, 0, 0, -0.7f, 1)
      .p(FP, 34, -58, -28, -10, -8, -3)
      .at(9)
      .p(B, 0, 0, 0)
      .p(RA, -28, -8, 6).p(LA, -22, 6, -8)
      .p(R, 0, 0, 0, 0, 0, 0)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * Mirrors CLAW_RIGHT at the same times with the same easing. The second and third values of B,
   * H, R and the arms are negated. RA and LA trade roles, and each leg keeps its own third-value
   * sign but takes the other leg's first value; for example, the right clip's RL -24 and LL 20 at
   * time 3 become RL 20 and LL -24 here. The FP rows are set separately and are not an exact
   * mirror, so changing the right claw means updating this clip by hand.
   */
  public static final Clip CLAW_LEFT = Clip.of(9)
      .blend(1, 4)
      .at(0)
      .p(B, 0, 16, 0)
      .p(LA, -125, -28, -14).p(RA, -42, -12, 10)
      .p(R, -3, 8, 0, 0, 0, 0)
      .p(RL, 12, 0, 4).p(LL, -10, 0, -4)
      .p(FP, -8, -46, -18, -9, 2, 1)
      .at(3, Ease.SNAP)
      .p(B, 0, -30, 0)
      .p(LA, -62, 58, 8).p(RA, -30, -20, 16)
      .p(R, 8, -14, 0, 0, -0.6f, 1.2f)
      .p(RL, 20, 0, 5).p(LL, -24, 0, -5)
      .p(H, 4, 10, 0)
      .p(FP, 8, 42, 22, 7, -2, -4)
      .at(5, Ease.OUT)
      .p(B, 0, -34, 0)
      .p(LA, -40, 64, 10).p(R, 9, -16, 0, 0, -0.7f, 1)
      .p(FP, 12, 50, 26, 9, -4, -3)
      .at(9)
      .p(B, 0, 0, 0)
      .p(LA, -28, 8, -6).p(RA, -22, -6, 8)
      .p(R, 0, 0, 0, 0, 0, 0)
      .p(RL, 6, 0, 4).p(LL, -6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0)
      .build();

  /** Cross claw: the right arm sweeps up and across out of a low
   *  crouch. */
  public static final Clip CLAW_CROSS = Clip.of(10)
      .blend(1, 4)
      .at(0)
      .p(R, 14, -6, 0, 0, -2.2f, 0).p(B, 0, -12, 0)
      .p(RA, 8, 10, 16).p(LA, -70, 24, -8)
      .p(RL, -42, 0, 5).p(LL, -30, 0, -5)
      .p(H, -8, 0, 0)
      .p(FP, 46, 6, 6, 1, -9, 2)
      .at(3, Ease.SNAP)
      .p(R, -8, 10, 0, 0, 0.8f, 1).p(B, 0, 22, 0)
      .p(RA, -152, -24, 4).p(LA, -48, 14, -14)
      .p(RL, -6, 0, 4).p(LL, 14, 0, -4)
      .p(H, -14, -6, 0)
      .p(FP, -42, -16, -6, -3, 7, -4)
      .at(5, Ease.OUT)
      .p(R, -10, 12, 0, 0, 1, 0.8f).p(RA, -168, -28, 2)
      .p(FP, -52, -18, -6, -3, 10, -3)
      .at(10)
      .p(R, 0, 0, 0, 0, 0, 0).p(B, 0, 0, 0)
      .p(RA, -28, -6, 6).p(LA, -20, 6, -8)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0)
      .build();

  /** Finisher: both arms swing out wide, then snap down together. */
  public static final Clip FINISHER = Clip.of(15)
      .blend(1, 5)
      .at(0)
      .p(R, -4, 0, 0, 0, 0, 0).p(B, 0, 0, 0)
      .p(RA, -30, 0, 14).p(LA, -30, 0, -14)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .at(3, Ease.OUT)
      .p(R, -14, 0, 0, 0, 0.6f, -1.2f)
      .p(RA, 34, 20, 42).p(LA, 34, -20, -42)
      .p(RL, 16, 0, 4).p(LL, -20, 0, -4)
      .p(H, -12, 0, 0)
      .p(FP, -30, 34, 22, 6, 6, 5)
      .p(FO, -30, -34, -22, -6, 6, 5)
      .at(6, Ease.SNAP)
      .p(R, 22, 0, 0, 0, -1.6f, 3.2f)
      .p(RA, -100, -34, -6).p(LA, -100, 34, 6)
      .p(RL, -40, 0, 5).p(LL, 34, 0, -5)
      .p(H, -6, 0, 0)
      .p(FP, 18, -40, -14, -7, -3, -7)
      .p(FO, 18, 40, 14, 7, -3, -7)
      .at(9, Ease.SINE)
      .p(R, 24, 0, 0, 0, -1.8f, 3)
      .p(RA, -74, -48, -10).p(LA, -74, 48, 10)
      .p(FP, 30, -48, -16, -8, -7, -6)
      .p(FO, 30, 48, 16, 8, -7, -6)
      .at(15)
      .p(R, 0, 0, 0, 0, 0, 0).p(B, 0, 0, 0)
      .p(RA, -28, -6, 6).p(LA, -24, 6, -6)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * The pounce: a crouch, then both arms thrown overhead through
   * the held leap, then the landing.
   */
  public static final Clip POUNCE = Clip.of(16)
      .blend(2, 5)
      .hold(5, 12)
      .pivot(0.95f)
      .unsided()
      .at(0)
      .p(R, 18, 0, 0, 0, -3, 0)
      .p(RA, 30, 0, 14).p(LA, 30, 0, -14)
      .p(RL, -62, 0, 5).p(LL, -52, 0, -5)
      .p(H, -16, 0, 0)
      .p(B, 0, 0, 0)
      .p(FP, 30, 10, 6, 2, -6, 3)
      .p(FO, 30, -10, -6, -2, -6, 3)
      .at(3, Ease.OUT)
      .p(R, 46, 0, 0, 0, 0.5f, 0)
      .p(RA, -150, -8, 12).p(LA, -158, 8, -12)
      .p(RL, 24, 0, 4).p(LL, 46, 0, -4)
      .p(H, -42, 0, 0)
      .p(FP, -34, -8, 0, -2, 7, -3)
      .p(FO, -34, 8, 0, 2, 7, -3)
      .at(5, Ease.SINE)
      .p(R, 58, 0, 0, 0, 0.5f, 0)
      .p(RA, -164, -10, 14).p(LA, -170, 10, -14)
      .p(RL, 38, 0, 5).p(LL, 54, 0, -5)
      .p(H, -52, 0, 0)
      .p(FP, -40, -10, 0, -2, 9, -3)
      .p(FO, -40, 10, 0, 2, 9, -3)
      .at(12, Ease.SINE)
      .p(R, 50, 0, 0, 0, 0.5f, 0)
      .p(RA, -158, -14, 12).p(LA, -150, 14, -12)
      .p(RL, 20, 0, 5).p(LL, 44, 0, -5)
      .p(H, -46, 0, 0)
      .p(FP, -36, -10, 0, -2, 8, -3)
      .p(FO, -36, 10, 0, 2, 8, -3)
      .at(16)
      .p(R, 8, 0, 0, 0, -1.5f, 0)
      .p(RA, -40, 0, 10).p(LA, -36, 0, -10)
      .p(RL, -30, 0, 4).p(LL, -18, 0, -4)
      .p(H, -6, 0, 0)
      .p(B, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /** The strike out of the pounce's overhead pose. */
  public static final Clip POUNCE_STRIKE = Clip.of(11)
      .blend(1, 5)
      .pivot(0.95f)
      .unsided()
      .at(0)
      .p(R, 40, 0, 0, 0, 0.5f, 0)
      .p(RA, -165, -12, 12).p(LA, -165, 12, -12)
      .p(RL, 26, 0, 4).p(LL, 40, 0, -4)
      .p(H, -40, 0, 0)
      .p(FP, -40, -10, 0, -2, 9, -3)
      .p(FO, -40, 10, 0, 2, 9, -3)
      .at(2, Ease.SNAP)
      .p(R, 26, 0, 0, 0, -2.5f, 1.5f)
      .p(RA, -48, -26, -4).p(LA, -48, 26, 4)
      .p(RL, -64, 0, 5).p(LL, 18, 0, -4)
      .p(H, -22, 0, 0)
      .p(FP, 34, -32, -12, -6, -8, -6)
      .p(FO, 34, 32, 12, 6, -8, -6)
      .at(5, Ease.SINE)
      .p(R, 22, 0, 0, 0, -2.8f, 1.2f)
      .p(RA, -40, -30, -4).p(LA, -40, 30, 4)
      .p(FP, 38, -34, -12, -6, -10, -5)
      .p(FO, 38, 34, 12, 6, -10, -5)
      .at(11)
      .p(R, 0, 0, 0, 0, 0, 0)
      .p(RA, -26, -6, 6).p(LA, -22, 6, -6)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /** Guard: arms raised into a brace that is held, then released. */
  public static final Clip GUARD = Clip.of(12)
      .blend(2, 4)
      .hold(3, 9)
      .unsided()
      .at(0)
      .p(R, 4, 0, 0, 0, -0.5f, 0)
      .p(RA, -60, -20, 8).p(LA, -60, 20, -8)
      .p(RL, -12, 0, 5).p(LL, 8, 0, -5)
      .p(H, 4, 0, 0)
      .p(B, 0, 0, 0)
      .p(FP, 4, -24, -8, -4, 1, 0)
      .p(FO, 4, 24, 8, 4, 1, 0)
      .at(3, Ease.OUT)
      .p(R, 10, 0, 0, 0, -1.8f, 0)
      .p(RA, -98, -54, 12).p(LA, -94, 54, -12)
      .p(RL, -34, 0, 6).p(LL, 22, 0, -6)
      .p(H, 10, 0, 0)
      .p(FP, 6, -56, -16, -9, 3, -2)
      .p(FO, 6, 56, 16, 9, 3, -2)
      .at(9, Ease.SINE)
      .p(R, 11, 0, 0, 0, -1.9f, 0)
      .p(RA, -100, -56, 12).p(LA, -96, 56, -12)
      .p(RL, -36, 0, 6).p(LL, 24, 0, -6)
      .p(H, 10, 0, 0)
      .p(FP, 6, -58, -16, -9, 3, -2)
      .p(FO, 6, 58, 16, 9, 3, -2)
      .at(12)
      .p(R, 0, 0, 0, 0, 0, 0)
      .p(RA, -28, -6, 6).p(LA, -22, 6, -6)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(B, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * Riposte: starts from the guard pose, then a twisting counter
   * swing with the right arm.
   */
  public static final Clip RIPOSTE = Clip.of(11)
      .blend(1, 5)
      .at(0)
      .p(R, 10, 0, 0, 0, -1.8f, 0).p(B, 0, -10, 0)
      .p(RA, -98, -54, 12).p(LA, -94, 54, -12)
      .p(RL, -34, 0, 6).p(LL, 22, 0, -6)
      .p(H, 8, 0, 0)
      .p(FP, 6, -56, -16, -9, 3, -2)
      .p(FO, 6, 56, 16, 9, 3, -2)
      .at(3, Ease.SNAP)
      .p(R, 12, -18, 0, 0, -1, 2.2f).p(B, 0, -34, 0)
      .p(RA, -88, 62, 20).p(LA, -50, 30, -18)
      .p(RL, -30, 0, 6).p(LL, 30, 0, -6)
      .p(H, 4, 12, 0)
      .p(FP, 0, 48, 20, 9, 1, -6)
      .p(FO, 10, 30, 0, 6, -2, 2)
      .at(6, Ease.OUT)
      .p(R, 12, -22, 0, 0, -1, 2)
      .p(RA, -80, 78, 22)
      .p(FP, 0, 60, 24, 11, 0, -5)
      .at(11)
      .p(R, 0, 0, 0, 0, 0, 0).p(B, 0, 0, 0)
      .p(RA, -28, -6, 6).p(LA, -22, 6, -6)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * Burst: a crouched coil, then both arms flung out to the sides.
   */
  public static final Clip BURST = Clip.of(18)
      .blend(2, 6)
      .unsided()
      .at(0)
      .p(R, 6, 0, 0, 0, -0.8f, 0)
      .p(RA, -40, -20, 6).p(LA, -40, 20, -6)
      .p(RL, -10, 0, 4).p(LL, 8, 0, -4)
      .p(H, 6, 0, 0)
      .p(B, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .at(4, Ease.OUT)
      .p(R, 20, 0, 0, 0, -3.2f, 0)
      .p(RA, -84, -62, 8).p(LA, -84, 62, -8)
      .p(RL, -48, 0, 6).p(LL, -30, 0, -6)
      .p(H, 24, 0, 0)
      .p(FP, 26, -46, -12, -8, -5, 3)
      .p(FO, 26, 46, 12, 8, -5, 3)
      .at(6, Ease.SNAP)
      .p(R, -16, 0, 0, 0, 1.4f, 0)
      .p(RA, -18, 0, 104).p(LA, -18, 0, -104)
      .p(RL, 10, 0, 16).p(LL, 10, 0, -16)
      .p(H, -30, 0, 0)
      .p(FP, -22, 62, 30, 12, 3, 1)
      .p(FO, -22, -62, -30, -12, 3, 1)
      .at(11, Ease.SINE)
      .p(R, -12, 0, 0, 0, 1, 0)
      .p(RA, -14, 0, 92).p(LA, -14, 0, -92)
      .p(H, -24, 0, 0)
      .p(FP, -18, 56, 26, 11, 2, 1)
      .p(FO, -18, -56, -26, -11, 2, 1)
      .at(18)
      .p(R, 0, 0, 0, 0, 0, 0)
      .p(RA, -24, 0, 8).p(LA, -20, 0, -8)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(B, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * Lance: a twisting wind-up, then a straight forward thrust of
   * the right arm that is held before the recovery.
   */
  public static final Clip LANCE = Clip.of(14)
      .blend(2, 5)
      .at(0)
      .p(R, 2, -10, 0, 0, -0.5f, 0).p(B, 0, -22, 0)
      .p(RA, -34, 34, 16).p(LA, -52, 30, -8)
      .p(RL, -12, 0, 5).p(LL, 14, 0, -5)
      .p(H, 0, 12, 0)
      .p(FP, 14, 30, 14, 4, -4, 6)
      .p(FO, 0, 0, 0, 0, 0, 0)
      .at(4, Ease.SNAP)
      .p(R, 8, 12, 0, 0, -0.8f, 2)
      .p(B, 0, 24, 0)
      .p(RA, -92, -10, 2).p(LA, -68, 44, -4)
      .p(RL, -30, 0, 6).p(LL, 26, 0, -6)
      .p(H, 2, -12, 0)
      .p(FP, -8, -14, 0, -3, 2, -8)
      .p(FO, 6, 34, 6, 5, 0, -3)
      .at(8, Ease.SINE)
      .p(R, 6, 12, 0, 0, -0.8f, 1.4f)
      .p(B, 0, 22, 0)
      .p(RA, -90, -10, 2).p(LA, -66, 44, -4)
      .p(FP, -6, -14, 0, -3, 2, -6)
      .p(FO, 6, 34, 6, 5, 0, -2)
      .at(14)
      .p(R, 0, 0, 0, 0, 0, 0).p(B, 0, 0, 0)
      .p(RA, -28, -6, 6).p(LA, -22, 6, -6)
      .p(RL, -6, 0, 4).p(LL, 6, 0, -4)
      .p(H, 0, 0, 0)
      .p(FP, 0, 0, 0, 0, 0, 0).p(FO, 0, 0, 0, 0, 0, 0)
      .build();

  /**
   * The climb: hand-over-hand pulls alternating between the right
   * and left side, eleven beats spaced 6 apart; the body dips and
   * the legs swap with each pull while the head stays tilted back.
   */
  public static final Clip CLIMB = climb();

  /**
   * Builds the climb as eleven SINE-eased keyframes whose poses alternate by beat parity. Since
   * beat 10 is even, the last keyframe at time 60 repeats the exact pose of the first at time 0.
   * The clip therefore ends where it began. Changing the beat count to an odd number would end on
   * the left-reach pose instead.
   */
  private static Clip climb() {
    // The length of 60 must match the final keyframe time produced by the loop, which is 10 × 6.
    // The settings are applied before any at() call, the same order every constant above uses.
    Clip.Builder b = Clip.of(60).blend(2, 4).pivot(0.9f).unsided();
    // The inclusive bound gives eleven beats, k = 0 to 10, which matches the count stated in the
    // CLIMB description.
    for (int k = 0; k <= 10; k++) {
      // even beats reach with the right hand, odd beats with the left
      boolean r = k % 2 == 0;
      // The product is computed as an int and widened to float. With k = 3, for example, t is
      // 18.0, and k = 10 lands exactly on the clip length of 60. Changing the spacing of 6 without
      // updating Clip.of(60) would leave the final keyframe short of, or past, the clip's end.
      float t = k * 6;
      // Every alternating value swaps between a fixed pair by parity. The reaching arm's first
      // value is -172 against -112 for the other arm. The legs swap between 8 and -58, and FP and
      // FO trade 52 with 26 and 10 with 2. For R, the second value flips between -5 and 5 and the
      // fifth between 0.4 and -0.4. The head's -24 and R's first value of -10 stay the same on
      // every beat.
      b.at(t, Ease.SINE)
       .p(R, -10, r ? -5 : 5, 0, 0, r ? 0.4f : -0.4f, 0.6f)
       .p(RA, r ? -172 : -112, 0, r ? 10 : 6)
       .p(LA, r ? -112 : -172, 0, r ? -6 : -10)
       .p(RL, r ? 8 : -58, 0, 4)
       .p(LL, r ? -58 : 8, 0, -4)
       .p(H, -24, 0, 0)
       .p(FP, r ? 52 : 26, 0, -6, 0, r ? 10 : 2, 0)
       .p(FO, r ? 26 : 52, 0, 6, 0, r ? 2 : 10, 0);
    }
    // build() runs once, after the loop has added all eleven keyframes. Its result is stored in
    // CLIMB during static initialization, so the loop never runs again.
    return b.build();
  }

  /** The clip for a move; moves not listed here get SUIT_UP. */
  public static Clip of(SoldierMove move) {
    // The switch expression on the enum throws a NullPointerException if move is null, because
    // Java switches reject a null selector. Each listed constant returns its shared clip instance,
    // so callers must not expect a fresh Clip per call.
    return switch (move) {
      case PANTHER_CLAW_RIGHT -> CLAW_RIGHT;
      case PANTHER_CLAW_LEFT -> CLAW_LEFT;
      case PANTHER_CLAW_CROSS -> CLAW_CROSS;
      case PANTHER_FINISHER -> FINISHER;
      case PANTHER_POUNCE -> POUNCE;
      case PANTHER_POUNCE_STRIKE -> POUNCE_STRIKE;
      case PANTHER_GUARD -> GUARD;
      case PANTHER_RIPOSTE -> RIPOSTE;
      case PANTHER_BURST -> BURST;
      case PANTHER_LANCE -> LANCE;
      // PANTHER_CLIMB resolves to the clip precomputed by climb(). Calling of() does not rebuild
      // it.
      case PANTHER_CLIMB -> CLIMB;
      // The default branch catches every SoldierMove not listed above, including moves unrelated
      // to the panther, and gives them the suit-up clip. A newly added panther move therefore
      // plays SUIT_UP silently until a case is added for it here.
      default -> SUIT_UP;
    };
  }
}
