package com.synovia.nn.math;

public class MathUtil {
  /**
   * Output {width, height} of a convolution: (size + 2 * pad - kernel) / stride + 1 per axis.
   */
  public static int[] getConvDimension(int width, int height, int kernelW, int kernelH,
      int padW, int padH, int strideW, int strideH) {
    return new int[] { (width + 2 * padW - kernelW) / strideW + 1,
        (height + 2 * padH - kernelH) / strideH + 1 };
  }

  /**
   * Output {width, height} of a pooling: windows are counted up to the last one that starts inside
   * the padded image, and the last window must start inside the image itself, as the pooling loops
   * clip each window to the image and need at least one cell in it.
   */
  public static int[] getPoolDimension(int width, int height, int poolW, int poolH,
      int padW, int padH, int strideW, int strideH) {
    return new int[] { getPoolSize(width, poolW, padW, strideW), getPoolSize(height, poolH, padH, strideH) };
  }

  private static int getPoolSize(int size, int pool, int pad, int stride) {
    int pooled = (int) Math.ceil((double) (size + 2 * pad - pool) / stride) + 1;
    if ((pooled - 1) * stride >= size + pad) {
      pooled--;
    }
    return pooled;
  }
}
