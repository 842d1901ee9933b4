package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;

import java.util.List;

/**
 * The cost of a model's output against the labels of a batch
 */
public interface ICost {
  /**
   * The metric that this cost is
   */
  Adann.Metrics getMetric();

  /**
   * Whether getDerivative is taken with respect to the output layer's input, bypassing its
   * nonlinearity (softmax with cross entropy)
   */
  boolean bypassNonlinearity();

  /**
   * Derivative of the cost with respect to the output, or to the output layer's input when
   * bypassNonlinearity() holds
   */
  IMatrix getDerivative(IMatrix output, DataBatchGpu batch);

  /**
   * Adds each metric of the batch to the accumulator. Sequence data whose cost names a flag channel
   * gets the flagged variants, in training (isTraining) and in evaluation alike.
   */
  void computeMetrics(IMatrix output, DataBatchGpu batch, List<Adann.Metrics> metrics,
      MetricAccumulator metricAccumulator, boolean isTraining);
}
