/*
 * Finds a four-cornered region in a binary image and resamples it into a grid of modules. detect()
 * takes the four points from WhiteRectangleDetector, reorders them with orderCorners and
 * rotateCorners, replaces the last one with findFourthCorner's estimate, and has refineCorners
 * move all four slightly. It then turns transition counts along two sides into grid dimensions
 * that are rounded up to even, and hands the result to GridSampler. Every measurement is a
 * black/white transition count from countTransitions on the shared image field, so the steps must
 * run in this order on the same image.
 */
package app.detect;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.WhiteRectangleDetector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

public final class QuadDetector {

  /**
   * The binary image that every transition count and bounds check reads, and that is sampled at
   * the end.
   */
  private final BitMatrix image;
  /**
   * Built once in the constructor and used by detect() for the starting four points.
   */
  private final WhiteRectangleDetector rectDetector;

  public QuadDetector(BitMatrix image) throws NotFoundException {
    // The WhiteRectangleDetector constructor declares NotFoundException, which is why this
    // constructor passes it on.
    this.image = image;
    rectDetector = new WhiteRectangleDetector(image);
  }

  /* 3개의 모서리점만으로 4번째 모서리점 계산 */
  private ResultPoint findFourthCorner(ResultPoint[] cps) {
    // Only cps[0..2] are treated as known corners, while cps[3] serves as a reference end for the
    // transition lines.
    ResultPoint topLeft = cps[0];
    ResultPoint topRight = cps[1];
    ResultPoint bottomRight = cps[2];
    ResultPoint bottomLeft = cps[3];

    // Shifting left by 2 multiplies by four, so 3 transitions give tfl = 16, and topL lies 1/17 of
    // the way from topLeft to topRight.
    int tfl = (countTransitions(topRight, bottomLeft)+1) << 2;
    int tfr = (countTransitions(topLeft, bottomLeft)+1) << 2;
    // topL and bottomR sit just inside the corners on the top and right sides, so lines from them
    // to bottomLeft run across the interior of the pattern rather than along an edge.
    ResultPoint topL = interpolatePoint(topLeft, topRight, tfl);
    ResultPoint bottomR = interpolatePoint(bottomRight, topRight, tfr);

    int tfp = countTransitions(topL, bottomLeft);
    int tfq = countTransitions(bottomR, bottomLeft);

    // Each candidate is bottomLeft shifted by one side vector divided by a transition count plus
    // one: for example, tfp = 9 with topRight→bottomRight = (0,100) moves bottomLeft by (0,10).
    ResultPoint best1 = new ResultPoint(bottomLeft.getX() + ((bottomRight.getX() - topRight.getX()) / (tfp + 1)),
            bottomLeft.getY() + ((bottomRight.getY() - topRight.getY()) / (tfp + 1)));

    ResultPoint best2 = new ResultPoint(bottomLeft.getX() + ((topLeft.getX() - topRight.getX()) / (tfq + 1)),
            bottomLeft.getY() + ((topLeft.getY() - topRight.getY()) / (tfq + 1)));

    // If only one candidate lies inside the image, it is returned; if neither does, null is
    // returned and detect() turns it into NotFoundException.
    if (!isInBounds(best1)) {
      if (isInBounds(best2)) {
        return best2;
      }
      return null;
    } else if (!isInBounds(best2)) {
      return best1;
    }

    // When both candidates are inside, the one with more transitions from topL and bottomR wins,
    // and ties go to best2.
    return countTransitions(topL, best1) + countTransitions(bottomR, best1)
            > countTransitions(topL, best2) + countTransitions(bottomR, best2) ? best1 : best2;
  }

  /* 전환 횟수가 가장 적은 변부터 시작하도록 모서리 순서를 회전 */
  private ResultPoint[] orderCorners(ResultPoint[] corners) {
    // Elements 2 and 3 are read swapped, so the four counts below measure the closed loop of input
    // indexes 0→1→3→2→0.
    ResultPoint topLeft = corners[0];
    ResultPoint topRight = corners[1];
    ResultPoint bottomRight = corners[3];
    ResultPoint bottomLeft = corners[2];
    int leftWidth = countTransitions(topLeft, topRight);
    int leftHeight = countTransitions(topRight, bottomRight);
    int rightWidth = countTransitions(bottomRight, bottomLeft);
    int rightHeight = countTransitions(bottomLeft, topLeft);
    ResultPoint[] ordered = new ResultPoint[]{bottomLeft, topLeft, topRight, bottomRight};
    int width = leftWidth;

    // Each comparison uses the smallest count seen so far, and in every branch the side with the
    // fewest transitions ends up between ordered[1] and ordered[2]. Strict ">" means a tie keeps
    // the side that is checked earlier.
    if (leftWidth > leftHeight) {
      ordered[0] = topLeft;
      ordered[1] = topRight;
      ordered[2] = bottomRight;
      ordered[3] = bottomLeft;
      width = leftHeight;
    }
    if (width > rightWidth) {
      ordered[0] = topRight;
      ordered[1] = bottomRight;
      ordered[2] = bottomLeft;
      ordered[3] = topLeft;
      width = rightWidth;
    }
    if (width > rightHeight) {
      ordered[0] = bottomRight;
      ordered[1] = bottomLeft;
      ordered[2] = topLeft;
      ordered[3] = topRight;
    }

    return ordered;
  }

  /**
   * Works on the given array in place and returns it. It compares transitions from a point just
   * below corners[1] to corners[0] with those from a point just above corners[2] to corners[3]. If
   * the first is smaller, the order stays; otherwise every corner shifts one place, giving
   * [1,2,3,0].
   */
  private ResultPoint[] rotateCorners(ResultPoint[] corners) {
    ResultPoint topLeft = corners[0];
    ResultPoint topRight = corners[1];
    ResultPoint bottomRight = corners[2];
    ResultPoint bottomLeft = corners[3];

    int w = countTransitions(topLeft, bottomLeft);

    // The step is 1/((w+1)*4+1) of the right side: w = 3 gives tf1 = 16, so each probe lies 1/17
    // of the way along it.
    int tf1 = (w + 1) << 2;
    ResultPoint trc1 = interpolatePoint(topRight, bottomRight, tf1);
    ResultPoint trc2 = interpolatePoint(bottomRight, topRight, tf1);
    int tfa = countTransitions(trc1, topLeft);
    int tfb = countTransitions(trc2, bottomLeft);

    if (tfa < tfb) {
      corners[3] = bottomLeft;
      corners[0] = topLeft;
      corners[1] = topRight;
      corners[2] = bottomRight;
    } else {
      corners[0] = topRight;
      corners[1] = bottomRight;
      corners[2] = bottomLeft;
      corners[3] = topLeft;
    }

    return corners;
  }

  /**
   * x may be 0, but y must be strictly greater than 0, so points on row 0 count as outside.
   */
  private boolean isInBounds(ResultPoint p) {
    return p.getX() >= 0 && p.getX() < image.getWidth() && p.getY() > 0 && p.getY() < image.getHeight();
  }

  /* 중심점 반대 방향으로 1픽셀씩 밀어냄 */
  private static ResultPoint nudgePoint(ResultPoint pt, float cx, float cy) {

    // Moves one pixel away from the centre on each axis, and a coordinate equal to the centre
    // moves +1: (10,50) with centre (30,30) becomes (9,51).
    float x = pt.getX();
    float y = pt.getY();

    float nx = x < cx ? x - 1 : x + 1;
    float ny = y < cy ? y - 1 : y + 1;

    return new ResultPoint(nx, ny);
  }

  /**
   * Maps module-centre targets onto the quad. Grid corner (0.5,0.5) maps to topLeft, (ogX−0.5,0.5)
   * to bottomLeft, (ogX−0.5,ogY−0.5) to bottomRight and (0.5,ogY−0.5) to topRight, so grid x runs
   * from topLeft toward bottomLeft. GridSampler throws NotFoundException when the mapping would
   * sample outside the image.
   */
  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint topLeft,
                                      ResultPoint topRight,
                                      ResultPoint bottomLeft,
                                      ResultPoint bottomRight,
                                      int ogX, int ogY) throws NotFoundException {

    GridSampler sampler = GridSampler.getInstance();

    return sampler.sampleGrid(image, ogX, ogY,
            0.5f, 0.5f,
            ogX - 0.5f, 0.5f,
            ogX - 0.5f, ogY - 0.5f,
            0.5f, ogY - 0.5f,
            topLeft.getX(), topLeft.getY(),
            bottomLeft.getX(), bottomLeft.getY(),
            bottomRight.getX(), bottomRight.getY(),
            topRight.getX(), topRight.getY());
  }

  /**
   * Returns the point 1/(l+1) of the way from `from` to `to`: from (0,0) to (34,0) with l = 16
   * gives (2,0).
   */
  private static ResultPoint interpolatePoint(ResultPoint from, ResultPoint to, int l) {
    float dx = (to.getX() - from.getX()) / (l + 1);
    float dy = (to.getY() - from.getY()) / (l + 1);

    float x = from.getX() + dx;
    float y = from.getY() + dy;

    return new ResultPoint(x, y);
  }

  /**
   * Returns a new array and leaves the input unchanged. Each corner is first pushed one pixel
   * outward from the centroid, then pulled inward along both of its adjacent sides by fractions
   * set by the module counts.
   */
  private ResultPoint[] refineCorners(ResultPoint[] corners) {
    ResultPoint topLeft = corners[0];
    ResultPoint topRight = corners[1];
    ResultPoint bottomRight = corners[2];
    ResultPoint bottomLeft = corners[3];

    // The first two counts set how far along the top and right sides the sl and sr probes are
    // placed.
    int rlx = countTransitions(topLeft, bottomLeft) + 1;
    int rlt = countTransitions(bottomRight, bottomLeft) + 1;

    ResultPoint sl = interpolatePoint(topLeft, topRight, rlt << 2);
    ResultPoint sr = interpolatePoint(bottomRight, topRight, rlx << 2);

    // Module counts: each is the transition count from a probe to bottomLeft, plus one.
    int hr = countTransitions(sl, bottomLeft) + 1;
    int vr = countTransitions(sr, bottomLeft) + 1;

    // 모듈 수는 짝수로 올림
    if ((hr & 0x01) == 1) {
      hr++;
    }

    if ((vr & 0x01) == 1) {
      vr++;
    }

    ResultPoint[] nc = new ResultPoint[4];

    // The centroid of the four corners only decides which way nudgePoint moves each coordinate.
    float avgX = (topLeft.getX() + topRight.getX() + bottomRight.getX() + bottomLeft.getX()) / 4;
    float avgY = (topLeft.getY() + topRight.getY() + bottomRight.getY() + bottomLeft.getY()) / 4;

    ResultPoint nTL = nudgePoint(topLeft, avgX, avgY);
    ResultPoint nTR = nudgePoint(topRight, avgX, avgY);
    ResultPoint nBR = nudgePoint(bottomRight, avgX, avgY);
    ResultPoint nBL = nudgePoint(bottomLeft, avgX, avgY);

    // Each new corner first moves 1/(vr*4+1) toward its neighbour on one side and then 1/(hr*4+1)
    // toward the other: vr = 6 gives a step of 1/25 of that side.
    ResultPoint tmp = interpolatePoint(nTL, nTR, vr << 2);

    nc[0] = interpolatePoint(tmp, nBL, hr << 2);
    nc[1] = interpolatePoint(interpolatePoint(nTR, nTL, vr << 2), nBR, hr << 2);
    nc[2] = interpolatePoint(interpolatePoint(nBR, nBL, vr << 2), nTR, hr << 2);
    nc[3] = interpolatePoint(interpolatePoint(nBL, nBR, vr << 2), nTL, hr << 2);

    return nc;
  }

  /* 두 점을 잇는 선분(Bresenham) 위에서 흑백이 바뀌는 횟수 */
  private int countTransitions(ResultPoint from, ResultPoint to) {
    // Endpoints are truncated to int pixels, so fractional coordinates round toward zero.
    int x1 = (int) from.getX();
    int y1 = (int) from.getY();
    int x2 = (int) to.getX();
    int y2 = (int) to.getY();

    // For steep lines the axes are swapped, so the loop always steps along the longer axis. Every
    // image.get swaps them back.
    boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
    if (steep) {
      int temp = x1;
      x1 = y1;
      y1 = temp;
      temp = x2;
      x2 = y2;
      y2 = temp;
    }

    int dx = Math.abs(x2 - x1);
    int dy = Math.abs(y2 - y1);
    // The error term starts at −dx/2, so y steps at the midpoint, as in Bresenham's line
    // algorithm.
    int error = -dx / 2;
    int xstep = x1 < x2 ? 1 : -1;
    int ystep = y1 < y2 ? 1 : -1;
    int transitions = 0;
    // The starting colour comes from the first pixel, so that pixel itself never counts as a
    // transition: a run B B W W B gives 2.
    boolean inBlack = image.get(steep ? y1 : x1, steep ? x1 : y1);

    // The loop stops before x reaches x2, so the end pixel is never read, and endpoints sharing a
    // major-axis coordinate give 0.
    for (int x = x1, y = y1; x != x2; x += xstep) {
      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dy;
      if (error > 0) {
        if (y == y2) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    return transitions;
  }

  /**
   * Throws NotFoundException when no rectangle is found, when neither fourth-corner candidate is
   * in bounds, or when sampling fails. The returned points are in the order topLeft, topRight,
   * bottomRight, bottomLeft, after refining.
   */
  public DetectorResult detect() throws NotFoundException {
    ResultPoint[] cps = rectDetector.detect();
    cps = orderCorners(cps);
    cps = rotateCorners(cps);
    ResultPoint fourthCorner = findFourthCorner(cps);
    if( fourthCorner== null) throw NotFoundException.getNotFoundInstance();
    // The estimated corner replaces whatever rotateCorners left in slot 3.
    cps[3] = fourthCorner;
    ResultPoint[] refined = refineCorners(cps);
    ResultPoint topLeft = refined[0];
    ResultPoint topRight = refined[1];
    ResultPoint bottomRight = refined[2];
    ResultPoint bottomLeft = refined[3];

    // Grid dimensions are the transitions along the left and bottom sides, plus one, rounded up to
    // even: 11 gives 12 and 6 gives 8.
    int tfa = countTransitions(topLeft, bottomLeft);
    int tfb = countTransitions(bottomRight, bottomLeft);
    int tfc = tfa + 1;
    int tfd = tfb + 1;

    if ((tfc & 0x01) == 1) {
      tfc++;
    }

    if ((tfd & 0x01) == 1) {
      tfd++;
    }

    // 가로/세로 비가 7:4 미만이면 정사각형으로 간주
    if (tfc * 4 < tfd * 7 && tfd * 4 < tfc * 7) {
      // Inside the 7:4 band both sides take the larger size: for 12 and 8, 48 < 56 and 32 < 84, so
      // the grid becomes 12×12; for 14 and 8, 56 < 56 fails and the grid stays 14×8.
      tfc = Math.max(tfc, tfd);
      tfd = tfc;
    }

    // tfc becomes the sampled width (ogX) and tfd the height (ogY).
    BitMatrix bits = sampleGrid(image, topLeft, topRight, bottomLeft, bottomRight, tfc, tfd);

    return new DetectorResult(bits, new ResultPoint[]{topLeft, topRight, bottomRight, bottomLeft});
  }



}
