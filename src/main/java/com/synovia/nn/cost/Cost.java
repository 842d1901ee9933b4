package com.synovia.nn.cost;

import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * The costs of CostData, each the mean over the samples of a batch. With a flag channel (flags {1,
 * 1, T, n} over sequences {width, 1, T, n}), the steps of a sample count by their flags, averaged
 * over its flagged steps, as the matrices' *Rnn metrics do.
 */
public class Cost implements ICost {
  private Adann.CostData mCostData;
  private IMatrix mDeriv;

  public Cost(Adann.CostData costData) {
    mCostData = costData;
  }

  public Adann.Metrics getMetric() {
    switch (mCostData.getType()) {
      case CROSS_ENTROPY:
        return Adann.Metrics.CROSS_ENTROPY;
      case MEAN_SQUARE_ERROR:
        return Adann.Metrics.MEAN_SQUARE_ERROR;
      case NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
        return Adann.Metrics.NEGATIVE_BERNOULLI_LOG_LIKELIHOOD;
      default:
        throw new NotImplementedException("Not implemented cost: " + mCostData.getType());
    }
  }

  /**
   * Cross entropy over softmax and the Bernoulli log-likelihood over sigmoid both have the
   * derivative output - labels with respect to the output layer's input.
   */
  public boolean bypassNonlinearity() {
    return mCostData.getType() != Adann.CostData.CostType.MEAN_SQUARE_ERROR;
  }

  /**
   * (output - labels) / n, or twice that for the flagged mean square error, which has no factor
   * 1/2; with flags, scaled per step by flag / (flagged steps). The matrix is the cost's own and
   * holds until the next call.
   */
  public IMatrix getDerivative(IMatrix output, DataBatchGpu batch) {
    IMatrix labels = batch.getChannel(mCostData.getLabelChannel());
    mDeriv = ModelUtil.ensureShape(mDeriv, output.shape());
    output.copyTo(mDeriv);
    mDeriv.addi(labels, -1.0f);
    float scale = 1.0f / output.getSampleCount();
    if (mCostData.hasFlagChannel()) {
      mDeriv.flagNormalize(batch.getChannel(mCostData.getFlagChannel()));
      if (mCostData.getType() == Adann.CostData.CostType.MEAN_SQUARE_ERROR) {
        scale *= 2.0f;
      }
    }
    mDeriv.multi(scale);
    return mDeriv;
  }

  public void computeMetrics(IMatrix output, DataBatchGpu batch, List<Adann.Metrics> metrics,
      MetricAccumulator metricAccumulator, boolean isTraining) {
    IMatrix labels = batch.getChannel(mCostData.getLabelChannel());
    IMatrix flags = mCostData.hasFlagChannel() ? batch.getChannel(mCostData.getFlagChannel()) : null;
    for (Adann.Metrics metric : metrics) {
      float value;
      switch (metric) {
        case CROSS_ENTROPY:
          value = flags != null ? output.crossEntropyRnn(labels, flags) : output.crossEntropy(labels);
          break;
        case CLASSIFICATION_ERROR:
          value = flags != null ? output.classificationErrorRateRnn(labels, flags)
              : output.classificationErrorRate(labels);
          break;
        case MEAN_SQUARE_ERROR:
          value = flags != null ? output.mseRnn(labels, flags) : output.meanSquareError(labels);
          break;
        case NEGATIVE_BERNOULLI_LOG_LIKELIHOOD:
          value = bernoulli(output, labels, flags);
          break;
        default:
          throw new NotImplementedException("Not implemented metric: " + metric);
      }
      metricAccumulator.accumulate(metric, value, output.getSampleCount());
    }
  }

  /**
   * -(labels ln p + (1 - labels) ln(1 - p)) of the probabilities p of a sigmoid output, as the
   * cross entropy of p plus that of 1 - p. (The matrices' negativeBernoulliLogLikelihoodRnn takes
   * the logits, which the output no longer holds.)
   */
  private static float bernoulli(IMatrix output, IMatrix labels, IMatrix flags) {
    IMatrix q = MatrixFactory.getFactory().createMatrix(output.shape(), 1.0f);
    q.addi(output, -1.0f);
    IMatrix notLabels = MatrixFactory.getFactory().createMatrix(output.shape(), 1.0f);
    notLabels.addi(labels, -1.0f);
    float value = flags != null
        ? output.crossEntropyRnn(labels, flags) + q.crossEntropyRnn(notLabels, flags)
        : output.crossEntropy(labels) + q.crossEntropy(notLabels);
    q.free();
    notLabels.free();
    return value;
  }
}
