package com.synovia.nn.cost;

import com.synovia.nn.proto.Adann;

public class CostFactory {
  /**
   * The cost named in costData, which must suit the output nonlinearity: cross entropy a softmax
   * output, the negative Bernoulli log-likelihood a sigmoid one; the mean square error any.
   */
  public static ICost create(Adann.CostData costData, Adann.Hyperparams.Nonlinearity outputNonlinearity) {
    Adann.Hyperparams.Nonlinearity needed;
    switch (costData.getType()) {
      case CROSS_ENTROPY:
        needed = Adann.Hyperparams.Nonlinearity.SOFTMAX;
        break;
      case NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
        needed = Adann.Hyperparams.Nonlinearity.SIGMOID;
        break;
      default:
        needed = outputNonlinearity;
        break;
    }
    if (needed != outputNonlinearity) {
      throw new IllegalArgumentException(String.format("The cost %s needs a %s output, not %s",
          costData.getType(), needed, outputNonlinearity));
    }
    return new Cost(costData);
  }
}
