/*
 * Merges two wrapped metric accumulator protos into one, and serves as both the sequence and the
 * combine function of the treeAggregate calls in NaiveEngine. Each side is unwrapped into a
 * MetricAccumulator, the second is folded into the first, and the result is wrapped again.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.spark.api.java.function.Function2;

public class MetricReducer implements Function2<ProtobufMessageWrapper<MetricAccumulatorData>, ProtobufMessageWrapper<MetricAccumulatorData>, ProtobufMessageWrapper<MetricAccumulatorData>>{
	private static final long serialVersionUID = 4544317359129346771L;
	
	@Override
	public ProtobufMessageWrapper<MetricAccumulatorData> call(ProtobufMessageWrapper<MetricAccumulatorData> metricAccumulatorData,
			ProtobufMessageWrapper<MetricAccumulatorData> metricAccumulatorData2) throws Exception {
		// treeAggregate starts from a null zero value, so a null side means nothing has been
		// merged yet. Returning the other side keeps null as the identity, and two nulls give
		// null.
		if(metricAccumulatorData != null && metricAccumulatorData2 != null) {
			MetricAccumulator finalMetricAcc = new MetricAccumulator(metricAccumulatorData.getMessage(MetricAccumulatorData.newBuilder()));
			finalMetricAcc.accumulate(new MetricAccumulator(metricAccumulatorData2.getMessage(MetricAccumulatorData.newBuilder())));
			return new ProtobufMessageWrapper<>(finalMetricAcc.toProto());
		} else {
			return metricAccumulatorData == null ? metricAccumulatorData2 : metricAccumulatorData;
		}
	}
	
	private void readObject(ObjectInputStream aInputStream)
		      throws ClassNotFoundException, IOException {
	    //always perform the default de-serialization first
	    aInputStream.defaultReadObject();
	  }

	  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
	    //perform the default serialization for all non-transient, non-static fields
	    aOutputStream.defaultWriteObject();
	  }

}
