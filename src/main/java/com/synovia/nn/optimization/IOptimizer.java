package com.synovia.nn.optimization;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;

public interface IOptimizer {
  long getBatchSize();

  /**
   * Forward, the cost's derivative and the model's derivatives of one batch; the training metrics
   * go to the accumulator.
   */
  DerivativeSet forwardAndBackward(IModel model, DataBatchGpu batch, MetricAccumulator metricAccumulator);

  /**
   * Trains one layer of the model alone, over the dataset's training data
   */
  void fit(IModel model, ILayer layer, IDataset dataset, Adann.TrainOperation trainOp);
}
