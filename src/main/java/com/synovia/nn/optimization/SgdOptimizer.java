/*
 * Implements IOptimizer with a batch size fixed by the Optimizer message. forwardAndBackward does
 * one full pass: a forward pass in training mode, the cost's own metric into the accumulator, then
 * the cost derivative back through the model. It applies no step itself. fit trains a single
 * layer: each batch runs forward only up to that layer, the adjuster turns the layer's derivatives
 * into steps, and the layer and its incoming edges apply them.
 */
package com.synovia.nn.optimization;

import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.edges.IEdge;
import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;

import java.util.Collections;
import java.util.Map;

/**
 * Mini-batch gradient descent. The steps are made by the adjuster of the optimizer's
 * adjuster_mode.
 */
public class SgdOptimizer implements IOptimizer {
  private final Adann.Optimizer mOptimizer;

  public SgdOptimizer(Adann.Optimizer optimizer) {
    mOptimizer = optimizer;
  }

  @Override
  public long getBatchSize() {
    return mOptimizer.getBatchSize();
  }

  @Override
  public DerivativeSet forwardAndBackward(IModel model, DataBatchGpu batch, MetricAccumulator metricAccumulator) {
    IMatrix output = model.forward(batch, true);
    ICost cost = model.getCost();
    // Only the cost's own metric is computed, and it is recorded from the same output that the
    // derivative is then taken from.
    cost.computeMetrics(output, batch, Collections.singletonList(cost.getMetric()), metricAccumulator, true);
    IMatrix deriv = cost.getDerivative(output, batch);
    return model.collectDerivatives(deriv, cost.bypassNonlinearity());
  }

  /**
   * Runs the net up to the layer on each training batch and updates that layer and its incoming
   * edges with the layer's own derivatives, for trainOp's epochs.
   */
  @Override
  public void fit(IModel model, ILayer layer, IDataset dataset, Adann.TrainOperation trainOp) {
    IAdjuster adjuster = AdjusterFactory.create(mOptimizer.getAdjusterMode());
    Map<String, Adann.Hyperparams> hyperparams = model.getHyperparams();
    IDataIterator data = dataset.getTrainingData();
    data.setBatchSize(getBatchSize());
    // With auto-looping off, the batch loop ends when next returns null, and reset rewinds the
    // data for the following epoch.
    data.setAutoLoop(false);
    // The counter is never reset between epochs, so the adjuster sees a single increasing
    // iteration count.
    long iteration = 0;
    for (long epoch = 0; epoch < trainOp.getEpochs(); epoch++) {
      data.reset();
      for (DataBatchGpu batch = data.next(); batch != null; batch = data.next()) {
        model.forward(batch, layer, true);
        DerivativeSet derivSet = model.collectDerivatives(layer);
        adjuster.adjust(derivSet, hyperparams, iteration++);
        layer.updateParameters(derivSet);
        for (IEdge e : layer.getIncomingEdges()) {
          // Only edges whose key has a derivative in the set are updated.
          if (derivSet.containsKey(e.getKey())) {
            e.updateParameters(derivSet);
          }
        }
      }
    }
    // The adjuster's state is released once, after all epochs have run.
    adjuster.cleanup();
  }
}
