package com.synovia.nn.engine;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.optimization.adjuster.AdjusterFactory;
import com.synovia.nn.optimization.adjuster.IAdjuster;
import com.synovia.nn.proto.Adann;

import java.util.Map;

/**
 * Mini-batch training through the train op's optimizer: each batch's derivatives are turned into
 * steps by the optimizer's adjuster and applied at once. The training metrics of each epoch are
 * those the optimizer records while training; the validation data is evaluated after each epoch.
 */
public class LocalFeedforwardEngine extends BaseLocalEngine {

  public LocalFeedforwardEngine(Adann.LocalEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
    super(engineData, trainOp, evalOp);
  }

  @Override
  protected void trainModel(IModel model, IDataset dataset) {
    IOptimizer optimizer = OptimizerFactory.create(mTrainOp.getOptimizer());
    IAdjuster adjuster = AdjusterFactory.create(mTrainOp.getOptimizer().getAdjusterMode());
    Map<String, Adann.Hyperparams> hyperparams = model.getHyperparams();
    IDataIterator data = dataset.getTrainingData();
    try {
      long iteration = 0;
      for (long epoch = 0; epoch < mTrainOp.getEpochs(); epoch++) {
        MetricAccumulator trainMetricAccumulator = new MetricAccumulator("train");
        // The evaluation between epochs sets the iterator's batch size, so it is set each epoch.
        data.setBatchSize(optimizer.getBatchSize());
        data.setAutoLoop(false);
        data.reset();
        for (DataBatchGpu batch = data.next(); batch != null; batch = data.next()) {
          DerivativeSet derivSet = optimizer.forwardAndBackward(model, batch, trainMetricAccumulator);
          adjuster.adjust(derivSet, hyperparams, iteration++);
          model.updateParameters(derivSet);
        }
        data.free();
        recordMetrics(model, dataset, trainMetricAccumulator, epoch);
      }
    } finally {
      adjuster.cleanup();
    }
  }
}
