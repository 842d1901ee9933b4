package com.synovia.nn.engine;

import com.synovia.nn.data.IDataset;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;

/**
 * Layer-wise training through DbnNet.trainModel: each layer trains through all the train op's
 * epochs before the next one, so the metrics are taken before training (iteration 0) and after
 * it (iteration epochs): the cost's metric on the training data and the train op's metrics on the
 * validation data.
 */
public class LocalDbnEngine extends BaseLocalEngine {

  public LocalDbnEngine(Adann.LocalEngine engineData, Adann.TrainOperation trainOp, Adann.EvalOperation evalOp) {
    super(engineData, trainOp, evalOp);
  }

  @Override
  protected void trainModel(IModel model, IDataset dataset) {
    recordMetrics(model, dataset, evalTrainingData(model, dataset), 0);
    model.trainModel(dataset, mTrainOp);
    recordMetrics(model, dataset, evalTrainingData(model, dataset), mTrainOp.getEpochs());
  }
}
