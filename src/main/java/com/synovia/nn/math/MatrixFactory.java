package com.synovia.nn.math;

import com.synovia.nn.math.hardcore.HardcoreMatrixFactory;

/**
 * The process-wide matrix factory. It works on CPU before any initialize, as Spark partitions call
 * it so.
 */
public class MatrixFactory {
  private static final IMatrixFactory FACTORY = new HardcoreMatrixFactory();

  public static void initialize(long randomSeed, int gpuId) {
    FACTORY.initialize(randomSeed, gpuId);
  }

  public static IMatrixFactory getFactory() {
    return FACTORY;
  }
}
