package com.synovia.nn.metrics;

import com.synovia.nn.proto.Adann;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Sums metric values of one dataset, each weighted by its sample count, and merges with others.
 */
public class MetricAccumulator {
  private final String mDataset;
  /**
   * Per metric, the weighted sum of values and the total weight
   */
  private final Map<Adann.Metrics, double[]> mValues = new EnumMap<Adann.Metrics, double[]>(Adann.Metrics.class);

  public MetricAccumulator(String sDataset) {
    mDataset = sDataset;
  }

  public MetricAccumulator(Adann.MetricAccumulatorData data) {
    this(data.getDataset());
    for (Adann.MetricAccumulatorData.MetricValue v : data.getMetricsList()) {
      add(v.getMetric(), v.getSum(), v.getCount());
    }
  }

  public String getDataset() {
    return mDataset;
  }

  /**
   * Adds a value that is the mean over count samples
   */
  public void accumulate(Adann.Metrics metric, float value, long count) {
    add(metric, (double) value * count, count);
  }

  public void accumulate(MetricAccumulator other) {
    for (Map.Entry<Adann.Metrics, double[]> e : other.mValues.entrySet()) {
      add(e.getKey(), e.getValue()[0], (long) e.getValue()[1]);
    }
  }

  private void add(Adann.Metrics metric, double sum, long count) {
    double[] v = mValues.get(metric);
    if (v == null) {
      v = new double[2];
      mValues.put(metric, v);
    }
    v[0] += sum;
    v[1] += count;
  }

  /**
   * The mean of each metric over all samples added
   */
  public Map<Adann.Metrics, Float> getAll() {
    Map<Adann.Metrics, Float> all = new HashMap<Adann.Metrics, Float>();
    for (Map.Entry<Adann.Metrics, double[]> e : mValues.entrySet()) {
      double[] v = e.getValue();
      all.put(e.getKey(), (float) (v[1] > 0 ? v[0] / v[1] : 0.0));
    }
    return all;
  }

  public void reset() {
    mValues.clear();
  }

  public Adann.MetricAccumulatorData toProto() {
    Adann.MetricAccumulatorData.Builder builder = Adann.MetricAccumulatorData.newBuilder().setDataset(mDataset);
    for (Map.Entry<Adann.Metrics, double[]> e : mValues.entrySet()) {
      builder.addMetrics(Adann.MetricAccumulatorData.MetricValue.newBuilder().setMetric(e.getKey())
          .setSum(e.getValue()[0]).setCount((long) e.getValue()[1]));
    }
    return builder.build();
  }
}
