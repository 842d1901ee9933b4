package com.synovia.nn.optimization;

import com.synovia.nn.proto.Adann;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Placeholder until the optimizers land; only lets DbnNet compile.
 */
public class OptimizerFactory {
  public static IOptimizer create(Adann.Optimizer optimizer) {
    throw new NotImplementedException("No optimizer yet");
  }
}
