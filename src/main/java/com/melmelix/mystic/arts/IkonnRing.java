package com.melmelix.mystic.arts;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Ikonn Ring's geometry.
 *
 * <p>Rings are laid out in up to three rows around a centre. Each ring has an azimuth around
 * the centre and an elevation above its horizon. Ring-local points are mapped to world space
 * by sliding them along the horizontal radial (pointing from the centre towards the caster),
 * then rotating them by the ring's azimuth and elevation about the centre.
 */
public final class IkonnRing {
  private IkonnRing() {}

  /** Centre height above the caster's feet. */
  public static final double BODY_MID = 0.9;
  /** Body radius and height. */
  public static final double BODY_R = 0.42;
  public static final double BODY_H = 1.8;

  /** Number of rows: one up to 10 rings, two up to 20, three beyond that. */
  public static int rows(int n) {
    return n <= 10 ? 1 : n <= 20 ? 2 : 3;
  }

  /**
   * Ceiling of n / rows, so the last row may hold fewer: n = 25 gives 3 rows of up to 9, with 9, 9
   * and 7 rings.
   */
  public static int perRow(int n) {
    int rows = rows(n);
    return (n + rows - 1) / rows;
  }

  /** Angular step between rows in radians: 30° with two rows, 25° otherwise. */
  public static float rowStep(int n) {
    return (rows(n) == 2 ? 30F : 25F) * (float) (Math.PI / 180);
  }

  /** A ring's azimuth around its centre, radians. The rings of a row are spread evenly over the
   *  full circle; odd rows are rotated by half a step. */
  public static float azimuth(int n, int i) {
    int perRow = perRow(n);
    int row = i / perRow;
    int idx = i % perRow;
    // The last row can be short; dividing by its real count keeps its rings evenly spread over the
    // full circle. With n = 25, row 2 uses 7 rather than 9.
    int cap = Math.min(perRow, n - row * perRow);
    float half = row % 2 == 1 ? 0.5F : 0F;
    // Math.max guards the division if n is not above row * perRow, which happens when i is at or
    // past n.
    return (idx + half) * (float) (Math.PI * 2) / Math.max(1, cap);
  }

  /** A ring's elevation above its horizon, radians (row index times the row step). */
  public static float elevation(int n, int i) {
    return (i / perRow(n)) * rowStep(n);
  }

  /** The horizontal unit vector from the ring centre towards the caster. When the caster stands
   *  (almost) on the centre, the caster's facing yaw is used instead. */
  public static Vec3 radial(Vec3 ring, Vec3 caster, float casterYawDeg) {
    double rx = caster.x - ring.x;
    double rz = caster.z - ring.z;
    double len = Math.sqrt(rx * rx + rz * rz);
    // Below 5 cm the direction to the caster is numerically unstable, so the yaw stands in. Yaw 0
    // gives (0, 0, -1); yaw 90° gives (1, 0, 0).
    if (len < 0.05) {
      float y = casterYawDeg * (float) (Math.PI / 180);
      return new Vec3(Mth.sin(y), 0, -Mth.cos(y));
    }
    return new Vec3(rx / len, 0, rz / len);
  }

  /** How far the caster's horizontal distance from the centre falls short of {@code radius}
   *  (0 if it doesn't). */
  public static double shift(Vec3 ring, Vec3 caster, double radius) {
    double rx = caster.x - ring.x;
    double rz = caster.z - ring.z;
    return Math.max(0, radius - Math.sqrt(rx * rx + rz * rz));
  }

  /** Number of rings in the row that holds ring {@code i} (at least 1). */
  public static int inRow(int n, int i) {
    int perRow = perRow(n);
    // Same count as cap in azimuth(), but floored at 1 so rowFloor() never sees a zero or negative
    // count.
    return Math.max(1, Math.min(perRow, n - i / perRow * perRow));
  }

  /** Radius at which {@code n} evenly spaced points on a circle lie {@code minRadius} apart
   *  (chord length); 0 for fewer than two points or a non-positive spacing. */
  public static double rowFloor(int n, double minRadius) {
    // A chord of n points on radius R is 2R sin(π/n); solving for R with n = 6 and spacing 1 gives
    // R = 1.
    return n < 2 || minRadius <= 0 ? 0 : minRadius / (2 * Math.sin(Math.PI / n));
  }

  /** Like {@link #shift(Vec3, Vec3, double)}, but also large enough that a row of {@code inRow}
   *  rings at elevation {@code el} keeps its rings {@code rowR} apart, measured from the
   *  caster's body centre. The row constraint is skipped when the row is nearly vertical. */
  public static double shift(Vec3 ring, Vec3 caster, double radius, float el, int inRow, double rowR) {
    double rx = caster.x - ring.x;
    double rz = caster.z - ring.z;
    double dist = Math.sqrt(rx * rx + rz * rz);
    double s = Math.max(0, radius - dist);
    double floor = rowFloor(inRow, rowR);
    double c = Math.cos(el);
    // As cos(el) approaches 0, dividing by it makes the slide blow up, so steep rows keep only the
    // plain radius constraint.
    if (floor > 0 && c > 0.15) {
      double along = caster.y + BODY_MID - ring.y;
      // Tilting by el brings a ring at horizontal distance d to d cos(el) - along sin(el) from the
      // body-centre axis. Requiring that to reach floor gives d ≥ (floor + along sin(el)) /
      // cos(el); the slide is d minus dist.
      s = Math.max(s, (floor + along * Math.sin(el)) / c - dist);
    }
    return s;
  }

  /** Rotation by yaw {@code y} about +Y, then by {@code a} about the horizontal axis
   *  perpendicular to {@code B}. */
  public static Quaternionf turn(Vec3 B, float y, float a) {
    // The axis (-B.z, 0, B.x) is horizontal and perpendicular to the radial B, so a tilts the ring
    // up out of its horizon. Here rotateAxis is applied after rotationY.
    return new Quaternionf()
        .rotationY(y)
        .rotateAxis(a, (float) -B.z, 0, (float) B.x);
  }

  /** Transform a ring-local position into world space, using the radial plus the slide along it
   *  computed by {@link #shift(Vec3, Vec3, double)}. */
  public static Vec3 place(Vec3 ring, Vec3 caster, float casterYawDeg, double radius,
      float y, float a, Vec3 local) {
    return placeShifted(ring, caster, casterYawDeg, shift(ring, caster, radius), y, a, local);
  }

  /** place() with the slide supplied by the caller. */
  public static Vec3 placeShifted(Vec3 ring, Vec3 caster, float casterYawDeg, double s,
      float y, float a, Vec3 local) {
    Vec3 radial = radial(ring, caster, casterYawDeg);
    // The slide is applied before the rotation, so the offset along the radial is also turned by
    // the azimuth and elevation.
    Vector3f v = new Vector3f(
        (float) (local.x - ring.x + radial.x * s),
        (float) (local.y - ring.y),
        (float) (local.z - ring.z + radial.z * s));
    turn(radial, y, a).transform(v);
    return new Vec3(ring.x + v.x, ring.y + v.y, ring.z + v.z);
  }

  /** The matrix form of placeShifted(), expressed relative to {@code origin}: slides along the
   *  radial, rotates about the ring centre with turn(), and translates back. */
  public static Matrix4f matrixShifted(Vec3 ring, Vec3 caster, float casterYawDeg, double s,
      float y, float a, Vec3 origin) {
    Vec3 radial = radial(ring, caster, casterYawDeg);
    float cx = (float) (ring.x - origin.x);
    float cy = (float) (ring.y - origin.y);
    float cz = (float) (ring.z - origin.z);
    // Read right to left: the innermost translate moves the point to ring-relative coordinates and
    // applies the slide, the rotation follows, and the outer translate returns to origin-relative
    // space.
    return new Matrix4f()
        .translate(cx, cy, cz)
        .rotate(turn(radial, y, a))
        .translate((float) (radial.x * s) - cx, -cy, (float) (radial.z * s) - cz);
  }

  public static Matrix4f matrix(Vec3 ring, Vec3 caster, float casterYawDeg, double radius,
      float y, float a, Vec3 origin) {
    return matrixShifted(ring, caster, casterYawDeg, shift(ring, caster, radius), y, a, origin);
  }

  /** Closest pair between segment p1p2 and q1q2, forgiving degenerates. Returns the SQUARED
   *  distance; t[0] is the parameter on the p1p2 segment when {@code t} is supplied. */
  public static double segDist2(Vec3 p1, Vec3 p2, Vec3 q1, Vec3 q2, double[] t) {
    Vec3 d1 = p2.subtract(p1);
    Vec3 d2 = q2.subtract(q1);
    Vec3 r = p1.subtract(q1);
    double a = d1.dot(d1);
    double e = d2.dot(d2);
    double f = d2.dot(r);
    double s = 0;
    double u = 0;
    // Both segments shorter than about 3e-5 are treated as points, so the answer is simply the
    // distance p1 to q1.
    if (a < 1e-9 && e < 1e-9) {
      s = u = 0;
    } else if (a < 1e-9) {
      u = Mth.clamp(f / e, 0, 1);
    } else {
      double c = d1.dot(r);
      if (e < 1e-9) {
        s = Mth.clamp(-c / a, 0, 1);
      } else {
        double b = d1.dot(d2);
        double denom = a * e - b * b;
        // A near-zero denominator means parallel segments; s stays 0 and the clamping of u below
        // picks a valid pair.
        if (denom > 1e-9) {
          s = Mth.clamp((b * f - c * e) / denom, 0, 1);
        }
        // Recomputing u from s, then re-solving s whenever u is clamped, keeps both parameters
        // inside [0, 1].
        u = (b * s + f) / e;
        if (u < 0) {
          u = 0;
          s = Mth.clamp(-c / a, 0, 1);
        } else if (u > 1) {
          u = 1;
          s = Mth.clamp((b - c) / a, 0, 1);
        }
      }
    }
    if (t != null) {
      t[0] = s;
    }
    Vec3 c1 = p1.add(d1.scale(s));
    Vec3 c2 = q1.add(d2.scale(u));
    return c1.distanceToSqr(c2);
  }
}
