/*
 * Keeps one series of (iteration, value) pairs per dataset and metric name, stored under a string
 * key built from both. The constructor seeds the series from existing records. add appends every
 * metric an accumulator holds at one iteration. getAllMetrics hands out copies, and toString
 * prints the latest value of each series in sorted key order.
 */
package com.synovia.nn.metrics;

import com.synovia.nn.proto.Adann;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects and manages metrics
 */
public class MetricSet {
	/**
	 * Keyed by makeKey, so one metric name under two datasets stays in two entries; in the
	 * constructor a later record with the same dataset and name replaces an earlier one.
	 */
	private Map<String, Adann.MetricData> mMetrics = new HashMap<String, Adann.MetricData>();

	public MetricSet(List<Adann.MetricData> metricData) {
		for (Adann.MetricData m : metricData) {
			mMetrics.put(makeKey(m.getDataset(), m.getMetricName()),
					Adann.MetricData.newBuilder(m).build());
		}
	}

	public void add(MetricAccumulator accumulator, long idx) {
		Map<Adann.Metrics, Float> vals = accumulator.getAll();
		for (Adann.Metrics k : vals.keySet()) {
			addItem(accumulator.getDataset(), k, idx, vals.get(k));
		}
	}

	public List<Adann.MetricData> getAllMetrics() {
		List<Adann.MetricData> lMetrics = new ArrayList<Adann.MetricData>();
		for (String k : mMetrics.keySet()) {
			lMetrics.add(Adann.MetricData.newBuilder(mMetrics.get(k)).build());
		}
		return lMetrics;
	}

	public String toString() {
		StringBuilder str = new StringBuilder();
		String [] keys = mMetrics.keySet().toArray(new String[mMetrics.size()]);
		Arrays.sort(keys);
		for (String k : keys) {
			Adann.MetricData metricData = mMetrics.get(k);
			str.append(metricData.getDataset());
			str.append(" - ");
			str.append(metricData.getMetricName());
			str.append(": ");
			// Prints only the newest value: a series with values 0.5 then 0.4 shows 0.4000000000.
			str.append(String.format("%.10f", metricData.getValues(metricData.getValuesCount() - 1)));
			str.append("\n");
		}
		return str.toString();
	}

	private String makeKey(String sDataset, String metric) {
		return String.format("dataset:%s:metric:%s", sDataset, metric);
	}

	/**
	 * Iterations and values are always appended together, so the two lists stay the same length
	 * and index i of one matches index i of the other.
	 */
	private void addItem(String sDataset, Adann.Metrics metric, long idx, float val) {
		String k = makeKey(sDataset, metric.toString());
		Adann.MetricData metricData;
		if (!mMetrics.containsKey(k)) {
			metricData = Adann.MetricData.newBuilder()
					.setMetricName(metric.toString())
					.setDataset(sDataset)
					.addIterations(idx)
					.addValues(val)
					.build();
		} else {
			// Protobuf messages are immutable, so an existing series is extended by rebuilding it
			// from a builder copy and putting the new message back under the same key.
			metricData = Adann.MetricData.newBuilder(mMetrics.get(k))
					.addIterations(idx)
					.addValues(val)
					.build();
		}
		mMetrics.put(k, metricData);
	}
}
