/*
 * Tests that MetricAccumulator keeps sample-weighted means which survive merging and a round trip
 * through its proto form, and that MetricSet records each metric against iterations and prints the
 * latest values. It also tests how the cross-entropy cost with a SOFTMAX output uses a per-step
 * flag channel for its metrics and derivative. The first test fills two accumulators and merges
 * them into a third, then adds that one to a set twice with a reset in between. The second builds
 * one CPU batch of probabilities, labels and flags and wraps it in a DataBatchGpu. It then reads
 * metrics and the derivative from costs built with and without the flag channel.
 */
package com.synovia.nn.metrics;

import com.synovia.nn.cost.CostFactory;
import com.synovia.nn.cost.ICost;
import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.proto.Adann.Metrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class MetricsTest {
  @Test
  public void accumulatorMergesOthersAndMetricSetPrintsTheLatest() {
    MetricAccumulator first = new MetricAccumulator("valid");
    // The value is a mean over the given sample count, so this stands for 2 samples averaging 1.0;
    // merging weights each mean by its count.
    first.accumulate(Metrics.CROSS_ENTROPY, 1.0f, 2);
    MetricAccumulator second = new MetricAccumulator("valid");
    second.accumulate(Metrics.CROSS_ENTROPY, 4.0f, 1);
    second.accumulate(Metrics.CLASSIFICATION_ERROR, 0.5f, 1);

    MetricAccumulator merged = new MetricAccumulator("valid");
    merged.accumulate(first);
    // Merging through toProto and the proto constructor also checks that the serialized form keeps
    // both values and counts.
    merged.accumulate(new MetricAccumulator(second.toProto()));
    Map<Metrics, Float> all = merged.getAll();
    // (1 * 2 + 4 * 1) / 3 samples
    assertEquals(2.0f, all.get(Metrics.CROSS_ENTROPY), 1e-6);
    // Only the second accumulator saw this metric, so its mean is 0.5 over its own one sample, not
    // 0.5 / 3; counts are kept per metric.
    assertEquals(0.5f, all.get(Metrics.CLASSIFICATION_ERROR), 1e-6);

    MetricSet set = new MetricSet(Collections.<Adann.MetricData>emptyList());
    set.add(merged, 10);
    // The set has already taken its values at iteration 10, so resetting and refilling the same
    // accumulator must not change what was recorded there.
    merged.reset();
    merged.accumulate(Metrics.CROSS_ENTROPY, 0.25f, 4);
    set.add(merged, 20);
    // CROSS_ENTROPY shows its latest value, 0.25, while CLASSIFICATION_ERROR keeps 0.5 from
    // iteration 10 because the reset accumulator no longer carries it.
    assertEquals("valid - CLASSIFICATION_ERROR: 0.5000000000\nvalid - CROSS_ENTROPY: 0.2500000000\n", set.toString());
    for (Adann.MetricData m : set.getAllMetrics()) {
      if (m.getMetricName().equals("CROSS_ENTROPY")) {
        // Both additions are recorded against their iteration numbers, in order.
        assertEquals(Arrays.asList(10L, 20L), m.getIterationsList());
      }
    }
  }

  @Test
  public void costComputesMetricsWithAndWithoutFlags() {
    // two samples of two steps: output probabilities and one-hot labels, the second step of the
    // second sample unflagged
    DataBatchCpu cpu = new DataBatchCpu();
    // The shape is {width, height, depth, n}: 2 classes, 2 steps as depth, 2 samples, so each row
    // holds step 1 then step 2.
    int[] shape = new int[]{2, 1, 2, 2};
    cpu.add("p", MatrixFactory.getFactory().createDataArray(new float[][]{{0.8f, 0.2f, 0.4f, 0.6f},
        {0.3f, 0.7f, 0.9f, 0.1f}}, shape));
    cpu.add("y", MatrixFactory.getFactory().createDataArray(new float[][]{{1, 0, 1, 0}, {1, 0, 0, 1}}, shape));
    // One flag per step; the 0 removes the second step of sample 2.
    cpu.add("f", MatrixFactory.getFactory().createDataArray(new float[][]{{1, 1}, {1, 0}}, new int[]{1, 1, 2, 2}));
    DataBatchGpu batch = new DataBatchGpu();
    batch.setData(cpu);
    ICost cost = CostFactory.create(Adann.CostData.newBuilder().setLabelChannel("y").setFlagChannel("f").build(),
        Adann.Hyperparams.Nonlinearity.SOFTMAX);
    // The asserted derivative below, p - y, relies on the cost bypassing the softmax nonlinearity.
    assertTrue(cost.bypassNonlinearity());

    MetricAccumulator flagged = new MetricAccumulator("train");
    cost.computeMetrics(batch.getChannel("p"), batch, Arrays.asList(Metrics.CROSS_ENTROPY,
        Metrics.CLASSIFICATION_ERROR), flagged, true);
    // sample 1 is wrong on its second step of two, sample 2 on its only flagged step
    double ce = -((Math.log(0.8) + Math.log(0.4)) / 2 + Math.log(0.3)) / 2;
    assertEquals(ce, flagged.getAll().get(Metrics.CROSS_ENTROPY), 1e-5);
    // Sample 1 predicts class 0 then class 1 (0.4 < 0.6), so one of two steps is wrong, giving
    // 0.5; sample 2 predicts class 1 (0.7) against label 0 on its one flagged step, giving 1.
    assertEquals((0.5 + 1) / 2, flagged.getAll().get(Metrics.CLASSIFICATION_ERROR), 1e-6);

    // without a flag channel every step counts
    MetricAccumulator unflagged = new MetricAccumulator("train");
    CostFactory.create(Adann.CostData.newBuilder().setLabelChannel("y").build(), Adann.Hyperparams.Nonlinearity.SOFTMAX)
        .computeMetrics(batch.getChannel("p"), batch, Collections.singletonList(Metrics.CROSS_ENTROPY), unflagged, true);
    // With no flags, the log terms of all four steps are summed and divided by the 2 samples, not
    // averaged per step.
    ce = -(Math.log(0.8) + Math.log(0.4) + Math.log(0.3) + Math.log(0.1)) / 2;
    assertEquals(ce, unflagged.getAll().get(Metrics.CROSS_ENTROPY), 1e-5);

    // (p - y) / n, zero on the unflagged step, halved on the steps of the first sample
    float[][] deriv = cost.getDerivative(batch.getChannel("p"), batch).toArray();
    // Sample 1, step 1: (0.8 - 1) / 2 samples = -0.1, halved over 2 flagged steps to -0.05; step
    // 2: (0.4 - 1) / 2 / 2 = -0.15.
    assertArrayEquals(new float[]{-0.05f, 0.05f, -0.15f, 0.15f}, deriv[0], 1e-6f);
    // Sample 2 has one flagged step, so (0.3 - 1) / 2 = -0.35 is not halved; the unflagged step
    // gets 0.
    assertArrayEquals(new float[]{-0.35f, 0.35f, 0, 0}, deriv[1], 1e-6f);
  }
}
