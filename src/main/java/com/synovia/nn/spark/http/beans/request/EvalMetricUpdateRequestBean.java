package com.synovia.nn.spark.http.beans.request;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.Serializable;

/**
 * A worker's evaluation metrics; their dataset names where the server adds them
 */
public class EvalMetricUpdateRequestBean implements Serializable {
	private static final long serialVersionUID = -2287731470598315566L;

	public ProtobufMessageWrapper<Adann.MetricAccumulatorData> mMetrics;

	public EvalMetricUpdateRequestBean(Adann.MetricAccumulatorData metrics) {
		mMetrics = new ProtobufMessageWrapper<Adann.MetricAccumulatorData>(metrics);
	}
}
