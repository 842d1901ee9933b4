package com.synovia.nn.optimization;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import org.apache.commons.lang3.NotImplementedException;

public class OptimizerFactory {

  /**
   * The optimizer of the method set in the message; fails when no method is set
   */
  public static IOptimizer create(Adann.Optimizer optimizer) {
    int method = ProtoUtil.checkOneOf(optimizer, new int[]{Adann.Optimizer.SGD_FIELD_NUMBER});
    switch (method) {
      case Adann.Optimizer.SGD_FIELD_NUMBER:
        return new SgdOptimizer(optimizer);
      default:
        throw new NotImplementedException("Not implemented optimizer method: " + method);
    }
  }
}
