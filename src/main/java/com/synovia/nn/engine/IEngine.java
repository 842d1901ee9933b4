package com.synovia.nn.engine;

import com.synovia.nn.data.IDataset;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;

import java.io.IOException;
import java.util.List;

/**
 * Trains and evaluates a model on a dataset
 */
public interface IEngine {
  /**
   * Trains the model on the training data, watching the validation data, and gives the trained
   * model
   */
  Adann.ModelData train(Adann.ModelData modelData, IDataset dataset) throws IOException;

  /**
   * The metrics of the evaluation operation on the test data
   */
  MetricAccumulator evaluate(Adann.ModelData modelData, IDataset dataset) throws IOException;

  /**
   * The metrics recorded while training, per dataset and iteration
   */
  List<Adann.MetricData> getMetrics();

  void cleanup();
}
