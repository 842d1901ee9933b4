/*
 * Carries one worker update to the parameter server. The derivatives and metrics are wrapped so
 * that the bean can be Java-serialized, and the timestamp names the model version the worker
 * trained.
 */
package com.synovia.nn.spark.http.beans.request;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.Serializable;

/**
 * A worker's summed derivatives and training metrics, with the timestamp of the model it trained
 */
public class TrainingUpdateRequestBean implements Serializable {
	private static final long serialVersionUID = 8731994326419302512L;

	public ProtobufMessageWrapper<Adann.ModelDerivatives> mDerivatives;

	public ProtobufMessageWrapper<Adann.MetricAccumulatorData> mMetrics;

	/**
	 * The server only logs this next to its own count.
	 */
	public long mTimestamp;

	public TrainingUpdateRequestBean(Adann.ModelDerivatives derivatives, Adann.MetricAccumulatorData metrics, long timestamp) {
		mDerivatives = new ProtobufMessageWrapper<Adann.ModelDerivatives>(derivatives);
		mMetrics = new ProtobufMessageWrapper<Adann.MetricAccumulatorData>(metrics);
		mTimestamp = timestamp;
	}
}
