package com.synovia.nn.engine;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.metrics.MetricSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.proto.Adann;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trains and evaluates a model on a dataset in this process, as the Spark engines do on a cluster.
 * Subclasses say how the model is trained.
 */
public abstract class BaseLocalEngine implements IEngine {
  protected static final Logger LOG = LoggerFactory.getLogger(BaseLocalEngine.class);

  protected Adann.TrainOperation mTrainOp;

  protected Adann.EvalOperation mEvalOp;

  /**
   * Metrics of the last training, per dataset and iteration
   */
  private MetricSet mMetricSet = new MetricSet(new ArrayList<Adann.MetricData>());

  /**
   * The matrix back end is initialized with the train op's seed (which the GPU's random generator
   * takes) and the engine's GPU.
   */
  public BaseLocalEngine(Adann.LocalEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
    mTrainOp = trainOp;
    mEvalOp = evalOp;
    MatrixFactory.initialize(trainOp.getRandomSeed(), engineData.getGpuId());
  }

  @Override
  public Adann.ModelData train(Adann.ModelData modelData, IDataset dataset) throws IOException {
    mMetricSet = new MetricSet(new ArrayList<Adann.MetricData>());
    IModel model = ModelFactory.create(modelData);
    try {
      trainModel(model, dataset);
      return model.toProto();
    } finally {
      model.free();
    }
  }

  @Override
  public MetricAccumulator evaluate(Adann.ModelData modelData, IDataset dataset) throws IOException {
    IModel model = ModelFactory.create(modelData);
    try {
      MetricAccumulator metricAccumulator = new MetricAccumulator("test");
      evalDataset(model, dataset.getTestData(), mEvalOp.getMetricsList(), metricAccumulator);
      return metricAccumulator;
    } finally {
      model.free();
    }
  }

  @Override
  public List<Adann.MetricData> getMetrics() {
    return mMetricSet.getAllMetrics();
  }

  /**
   * Nothing is held between calls
   */
  @Override
  public void cleanup() {
  }

  /**
   * Trains the model on the dataset's training data, recording metrics with recordMetrics
   */
  protected abstract void trainModel(IModel model, IDataset dataset);

  /**
   * Records the training metrics and those of the train op on the validation data (when the
   * dataset has it) under the iteration
   */
  protected void recordMetrics(IModel model, IDataset dataset, MetricAccumulator trainMetricAccumulator, long iteration) {
    mMetricSet.add(trainMetricAccumulator, iteration);
    if (dataset.getValidationData() != null) {
      MetricAccumulator valMetricAccumulator = new MetricAccumulator("validation");
      evalDataset(model, dataset.getValidationData(), mTrainOp.getMetricsList(), valMetricAccumulator);
      mMetricSet.add(valMetricAccumulator, iteration);
    }
    LOG.info(String.format("Iteration %d\n%s", iteration, mMetricSet.toString()));
  }

  /**
   * The cost's metric of the model on the training data, under dataset "train"
   */
  protected MetricAccumulator evalTrainingData(IModel model, IDataset dataset) {
    MetricAccumulator metricAccumulator = new MetricAccumulator("train");
    evalDataset(model, dataset.getTrainingData(), Collections.singletonList(model.getCost().getMetric()),
        metricAccumulator);
    return metricAccumulator;
  }

  /**
   * Runs the model over all the data in batches of the eval op's size, adding the metrics to the
   * accumulator
   */
  protected void evalDataset(IModel model, IDataIterator data, List<Adann.Metrics> metrics,
      MetricAccumulator metricAccumulator) {
    data.setBatchSize(mEvalOp.getBatchSize());
    data.setAutoLoop(false);
    data.reset();
    for (DataBatchGpu batch = data.next(); batch != null; batch = data.next()) {
      model.getCost().computeMetrics(model.forward(batch, false), batch, metrics, metricAccumulator, false);
    }
    data.free();
  }
}
