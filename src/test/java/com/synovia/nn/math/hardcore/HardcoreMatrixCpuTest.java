/*
 * Unit tests of HardcoreMatrixCpu operations against hand-worked results. They cover matrix
 * products under each transpose mode, 2-D convolution with its gradients, max and average pooling
 * forward and backward, output sizes from MathUtil, nonlinearities and their derivatives, row norm
 * clipping, cross-entropy and classification error, and proto round trips. mat lays values out
 * sample by sample, and assertMat compares shape and flattened values within EPS. Destination
 * matrices start at {1, 1, 1, 1} and each operation resizes them to its result shape.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.IMatrix.TransposeMode;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.MatrixFactory;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class HardcoreMatrixCpuTest {
  private static final float EPS = 1e-5f;

  /** A matrix of this shape; values run sample by sample, width fastest within a sample. */
  static IMatrix mat(int[] shape, float... v) {
    // dim is the number of values per sample, so value i goes to row i / dim, column i % dim. With
    // shape {3, 1, 1, 2}, value 4 lands at row 1, column 1, and missing values stay 0.
    int dim = shape[0] * shape[1] * shape[2];
    float[][] arr = new float[shape[3]][dim];
    for (int i = 0; i < v.length; i++) {
      arr[i / dim][i % dim] = v[i];
    }
    return MatrixFactory.getFactory().createMatrix(arr, shape);
  }

  static IMatrix empty() {
    return MatrixFactory.getFactory().createMatrix(new int[] {1, 1, 1, 1});
  }

  static void assertMat(int[] shape, float[] expected, IMatrix actual) {
    assertArrayEquals(shape, actual.shape());
    assertArrayEquals(expected, flat(actual), EPS);
  }

  static float[] flat(IMatrix m) {
    float[][] arr = m.toArray();
    // flat sizes its output from the first row, which works because every row of a matrix has the
    // same length.
    float[] v = new float[arr.length * arr[0].length];
    for (int i = 0; i < arr.length; i++) {
      System.arraycopy(arr[i], 0, v, i * arr[0].length, arr[0].length);
    }
    return v;
  }

  @Test
  public void multUnderEachTransposeMode() {
    IMatrix a = mat(new int[] {3, 1, 1, 2}, 1, 2, 3, 4, 5, 6);
    IMatrix dest = empty();
    // Samples act as rows: {1, 2, 3} times the rows {1, 0}, {0, 1}, {1, 1} gives {4, 5}, and {4,
    // 5, 6} gives {10, 11}.
    a.mult(mat(new int[] {2, 1, 1, 3}, 1, 0, 0, 1, 1, 1), TransposeMode.TRANSPOSE_MODE_NONE, dest);
    assertMat(new int[] {2, 1, 1, 2}, new float[] {4, 5, 10, 11}, dest);
    // TRANSPOSE_MODE_THIS transposes the receiver first: its row {1, 4} times rows {1, 1} and {0,
    // 1} gives {1, 5}.
    a.mult(mat(new int[] {2, 1, 1, 2}, 1, 1, 0, 1), TransposeMode.TRANSPOSE_MODE_THIS, dest);
    assertMat(new int[] {2, 1, 1, 3}, new float[] {1, 5, 2, 7, 3, 9}, dest);
    // TRANSPOSE_MODE_OTHER transposes the argument: {1, 2, 3} against {1, 0, 1} gives 4, and
    // against {0, 1, 0} gives 2.
    a.mult(mat(new int[] {3, 1, 1, 2}, 1, 0, 1, 0, 1, 0), TransposeMode.TRANSPOSE_MODE_OTHER, dest);
    assertMat(new int[] {2, 1, 1, 2}, new float[] {4, 2, 10, 5}, dest);
    try {
      mat(new int[] {1, 2, 1, 1}).mult(mat(new int[] {1, 3, 1, 1}), TransposeMode.TRANSPOSE_MODE_NONE, dest);
      fail("heights differ");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void conv2dForwardAndBackward() {
    // 3 x 3 image 1..9 (second sample doubled); filter 0 sums x(w,h) + x(w+1,h+1), filter 1 picks x(w+1,h).
    float[] img = {1, 2, 3, 4, 5, 6, 7, 8, 9, 2, 4, 6, 8, 10, 12, 14, 16, 18};
    IMatrix image = mat(new int[] {3, 3, 1, 2}, img);
    IMatrix filters = mat(new int[] {2, 2, 1, 2}, 1, 0, 0, 1, 0, 1, 0, 0);
    IMatrix out = empty();
    image.conv2d(filters, 1, 3, 3, 2, 2, 0, 0, 1, 1, out);
    // Each output sample holds one 2 x 2 slice per filter, in filter order. Filter 0 at (0, 0)
    // gives 1 + 5 = 6, and filter 1 at (0, 0) gives x(1, 0) = 2.
    assertMat(new int[] {2, 2, 2, 2}, new float[] {6, 8, 12, 14, 2, 3, 5, 6, 12, 16, 24, 28, 4, 6, 10, 12}, out);

    // Pad 1, stride 2: windows start at -1 and 1; the size is getConvDimension's.
    IMatrix filter = mat(new int[] {2, 2, 1, 1}, 1, 0, 0, 1);
    // Windows starting at (-1, -1), (1, -1), (-1, 1) and (1, 1) each read one padded zero plus
    // x(0, 0) = 1, x(2, 0) = 3, x(0, 2) = 7, and 5 + 9 = 14 for the last.
    mat(new int[] {3, 3, 1, 1}, Arrays.copyOf(img, 9)).conv2d(filter, 1, 3, 3, 2, 2, 1, 1, 2, 2, out);
    int[] dim = MathUtil.getConvDimension(3, 3, 2, 2, 1, 1, 2, 2);
    assertMat(new int[] {dim[0], dim[1], 1, 1}, new float[] {1, 3, 7, 14}, out);

    IMatrix imageGrad = empty();
    IMatrix filterGrad = empty();
    image.getSliceSampleAndReshape(0, out);
    // With output gradient {1, 2, 3, 4} and filter taps at (0, 0) and (1, 1), each gradient
    // reaches x(w, h) and x(w + 1, h + 1). So x(1, 1) gets 1 + 4 = 5, and the filter gradient at
    // (0, 0) is 1*1 + 2*2 + 3*4 + 4*5 = 37.
    out.conv2dBackward(out, mat(new int[] {2, 2, 1, 1}, 1, 2, 3, 4), filter, 1, 3, 3, 2, 2, 0, 0, 1, 1,
        imageGrad, filterGrad);
    assertMat(new int[] {3, 3, 1, 1}, new float[] {1, 2, 0, 3, 5, 2, 0, 3, 4}, imageGrad);
    assertMat(new int[] {4, 1, 1, 1}, new float[] {37, 47, 67, 77}, filterGrad);
  }

  @Test
  public void poolingForwardAndBackward() {
    // 2 x 2 windows with stride 2 over 3 x 3: the last row and column are partial windows.
    IMatrix image = mat(new int[] {3, 3, 1, 1}, 1, 5, 2, 7, 3, 9, 4, 8, 6);
    IMatrix pooled = empty();
    IMatrix maxIdx = empty();
    IMatrix unpooled = empty();
    image.maxPool(2, 2, 0, 0, 2, 2, maxIdx, pooled);
    // The image rows are {1, 5, 2}, {7, 3, 9} and {4, 8, 6}. The first window holds 1, 5, 7, 3, so
    // its max is 7, while the partial windows hold only 2 and 9, 4 and 8, or 6 alone.
    assertMat(new int[] {2, 2, 1, 1}, new float[] {7, 9, 8, 6}, pooled);
    // maxIdx stores each max as a flat index in the image with width fastest: 7 sits at w 0, h 1,
    // which is index 3.
    assertMat(new int[] {2, 2, 1, 1}, new float[] {3, 5, 7, 8}, maxIdx);
    mat(new int[] {2, 2, 1, 1}, 1, 2, 3, 4).maxPoolBackward(3, 3, 2, 2, 0, 0, 2, 2, maxIdx, unpooled);
    // Backward sends each gradient only to the index recorded in maxIdx, so 1 goes to index 3 and
    // 4 to index 8.
    assertMat(new int[] {3, 3, 1, 1}, new float[] {0, 0, 0, 1, 0, 2, 0, 3, 4}, unpooled);

    image.averagePool(2, 2, 0, 0, 2, 2, pooled);
    // Partial windows divide by the image cells they cover, not by the pool area: (2 + 9) / 2 =
    // 5.5, not 11 / 4.
    assertMat(new int[] {2, 2, 1, 1}, new float[] {4, 5.5f, 6, 6}, pooled);
    mat(new int[] {2, 2, 1, 1}, 4, 2, 6, 3).averagePoolBackward(3, 3, 2, 2, 0, 0, 2, 2, unpooled);
    // Backward splits each gradient over the same covered cells: 4 / 4 = 1, 2 / 2 = 1, 6 / 2 = 3
    // and 3 / 1 = 3.
    assertMat(new int[] {3, 3, 1, 1}, new float[] {1, 1, 1, 1, 1, 1, 3, 3, 3}, unpooled);
  }

  @Test
  public void poolDimensionCountsOnlyWindowsThatTouchTheImage() {
    // {size, pool, pad, stride}: every window the size admits must hold at least one image cell.
    int[][] cases = {{3, 2, 0, 2}, {3, 2, 1, 2}, {5, 1, 0, 3}, {4, 3, 1, 2}, {6, 2, 0, 2}, {5, 3, 1, 3}};
    for (int[] c : cases) {
      IMatrix image = mat(new int[] {c[0], c[0], 1, 1});
      image.setValue(1);
      IMatrix pooled = empty();
      IMatrix maxIdx = empty();
      image.maxPool(c[1], c[1], c[2], c[2], c[3], c[3], maxIdx, pooled);
      int[] dim = MathUtil.getPoolDimension(c[0], c[0], c[1], c[1], c[2], c[2], c[3], c[3]);
      assertArrayEquals(new int[] {dim[0], dim[1], 1, 1}, pooled.shape());
      for (float v : flat(pooled)) {
        assertEquals(1, v, 0);
      }
      image.averagePool(c[1], c[1], c[2], c[2], c[3], c[3], pooled);
      for (float v : flat(pooled)) {
        assertEquals(1, v, 0);
      }
    }
  }

  @Test
  public void logisticAndReluWithDerivatives() {
    // logistic(0) = 0.5, and logistic(ln 3) = 3 / (1 + 3) = 0.75.
    IMatrix acts = mat(new int[] {2, 1, 1, 1}, 0, (float) Math.log(3));
    acts.logistici();
    assertMat(new int[] {2, 1, 1, 1}, new float[] {0.5f, 0.75f}, acts);
    IMatrix deriv = mat(new int[] {2, 1, 1, 1}, 2, 4);
    // The derivative is taken from the outputs as y(1 - y): 2 * 0.25 = 0.5 and 4 * 0.1875 = 0.75.
    deriv.logisticDerivi(acts);
    assertMat(new int[] {2, 1, 1, 1}, new float[] {0.5f, 0.75f}, deriv);

    acts = mat(new int[] {2, 1, 1, 1}, -1, 2);
    acts.relui();
    assertMat(new int[] {2, 1, 1, 1}, new float[] {0, 2}, acts);
    deriv = mat(new int[] {2, 1, 1, 1}, 5, 5);
    // The relu derivative reads the activations, so the zeroed first element blocks its gradient
    // and the positive one passes 5 through.
    deriv.reluDerivi(acts);
    assertMat(new int[] {2, 1, 1, 1}, new float[] {0, 5}, deriv);
  }

  @Test
  public void normClipScalesOnlyRowsAboveTheThreshold() {
    IMatrix m = mat(new int[] {2, 1, 1, 3}, 3, 4, 0.6f, 0.8f, 0, 0);
    // Each sample is clipped on its own L2 norm. {3, 4} has norm 5 and is scaled by 2.5 / 5 to
    // {1.5, 2}; {0.6, 0.8} has norm 1 and stays; the zero row stays zero.
    m.normClipi(2.5f);
    assertMat(new int[] {2, 1, 1, 3}, new float[] {1.5f, 2, 0.6f, 0.8f, 0, 0}, m);
  }

  @Test
  public void crossEntropyAndClassificationError() {
    IMatrix out = mat(new int[] {2, 1, 1, 2}, 0.8f, 0.2f, 0.25f, 0.75f);
    IMatrix labels = mat(new int[] {2, 1, 1, 2}, 1, 0, 1, 0);
    // The labels pick 0.8 and 0.25, and cross-entropy is the negative mean of their logs over the
    // two samples.
    assertEquals(-(Math.log(0.8) + Math.log(0.25)) / 2, out.crossEntropy(labels), EPS);
    // Sample 1 peaks at index 1 while its label is 0, so one sample of two is wrong, giving 0.5.
    assertEquals(0.5f, out.classificationErrorRate(labels), 0);
    assertEquals(0f, out.classificationErrorRate(mat(new int[] {2, 1, 1, 2}, 1, 0, 0, 1)), 0);
    try {
      // Both shapes hold four values, yet the mismatch alone makes crossEntropy throw.
      out.crossEntropy(mat(new int[] {1, 2, 1, 2}));
      fail("shapes differ");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void protoRoundTrip() {
    IMatrix m = mat(new int[] {2, 1, 2, 3}, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
    IMatrix back = MatrixFactory.getFactory().createMatrix(m.toProto());
    assertMat(m.shape(), flat(m), back);
    // Depth slice 1 of sample 0 starts at its third value, 3, so depth varies more slowly than
    // width within a sample.
    assertEquals(3f, back.getValue(0, 0, 1, 0), 0);
  }
}
