/*
 * Computes the summed model derivatives and the training metrics for one Spark partition over its
 * data batches. Each call rebuilds the model, optimizer and iterator from the broadcast values and
 * runs forward and backward on every batch. It then adds the summed derivatives to the shared
 * Spark accumulator and returns the metrics as a single-element list, which NaiveEngine reduces
 * with MetricReducer. The model, iterator and derivative set are freed in a finally block whether
 * or not the loop succeeds.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.metrics.MetricAccumulator;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.model.IModel;
import com.synovia.nn.model.ModelFactory;
import com.synovia.nn.optimization.IOptimizer;
import com.synovia.nn.optimization.OptimizerFactory;
import com.synovia.nn.proto.Adann.MetricAccumulatorData;
import com.synovia.nn.proto.Adann.ModelData;
import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.proto.Adann.TrainOperation;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.spark.common.SparkTrainConf;
import com.synovia.nn.spark.data.SparkDatasetIterator;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

public class NaiveTrainingWorker implements
		FlatMapFunction<Iterator<DataBatchCpu>, ProtobufMessageWrapper<MetricAccumulatorData>> {
	private static final long serialVersionUID = 27454209883716855L;
	/**
	 * Only the GPU id is kept from the configuration, while the broadcasts and the accumulator are
	 * stored as Spark handles.
	 */
	private int mGpuId;

	private Broadcast<ProtobufMessageWrapper<TrainOperation>> mTrainOp;
	private Broadcast<ProtobufMessageWrapper<ModelData>> mModelData;
	private Accumulator<ProtobufMessageWrapper<ModelDerivatives>> mAccModelDeriv;

	/**
	 * Constructs a training worker.
	 * 
	 * @param sparkTrainConf: contains info as to what GPU/CPU we want to run on
	 * @param modelParam: the broadcast model with initial parameters
	 * @param trainOp: the broadcast train operation to execute
	 */
	public NaiveTrainingWorker(SparkTrainConf sparkTrainConf, 
			Broadcast<ProtobufMessageWrapper<ModelData>> modelParam, 
			Broadcast<ProtobufMessageWrapper<TrainOperation>> trainOp,
			Accumulator<ProtobufMessageWrapper<ModelDerivatives>> accModelDeriv) {
		mGpuId = sparkTrainConf.getGpuId();
		mTrainOp = trainOp;
		mModelData = modelParam;
		mAccModelDeriv = accModelDeriv;
	}
	
	@Override
	public Iterable<ProtobufMessageWrapper<MetricAccumulatorData>> call(Iterator<DataBatchCpu> dataBatchCpuIterator)
			throws Exception {
		// Unwrap these immediately
		TrainOperation trainOp = mTrainOp.getValue().getMessage(TrainOperation.newBuilder());
		// This is set up before any model or batch is created, using the train operation's seed
		// and the configured GPU id.
		MatrixFactory.initialize(trainOp.getRandomSeed(), mGpuId);
		IOptimizer optimizer = OptimizerFactory.create(trainOp.getOptimizer());
		
		IDataIterator sparkDataIterator = new SparkDatasetIterator(dataBatchCpuIterator);
		// With auto-loop off, the iterator returns null after the partition's last batch, which
		// ends the loop below. Shuffling is off, so batches follow partition order.
		sparkDataIterator.setAutoLoop(false);
		sparkDataIterator.setBatchSize(optimizer.getBatchSize());
        sparkDataIterator.setShuffle(false);
		
		// Accumulate derivatives
		SparkDerivativeSet finalDerivSet = new SparkDerivativeSet();

		// build metrics accumulator
		MetricAccumulator metricAccumulator = new MetricAccumulator("train");

		// Each call builds its own model from the broadcast snapshot, so partitions never share
		// mutable weights.
		IModel model = ModelFactory.create(mModelData.getValue().getMessage(ModelData.newBuilder()));
		try {
			// Iterate through the data
			for(DataBatchGpu batch = sparkDataIterator.next(); batch != null; batch = sparkDataIterator.next()) {
				// Forward and backward through the network
				DerivativeSet derivSetBatch = optimizer.forwardAndBackward(model, batch, metricAccumulator);

				// Weight 1 adds each batch's derivatives unscaled, so the partition total is a
				// plain sum.
				finalDerivSet.accumulate(derivSetBatch, 1);
			}

			// This runs only when every batch succeeds, and an empty partition still adds its
			// untouched set. The proto is taken before the finally block frees finalDerivSet.
			mAccModelDeriv.add(new ProtobufMessageWrapper<>(finalDerivSet.toProto()));
		} finally {
			model.free();
			
			sparkDataIterator.free(); // Free the iterator
			finalDerivSet.free();
		}

		List<ProtobufMessageWrapper<MetricAccumulatorData>> lsRet = new ArrayList<ProtobufMessageWrapper<MetricAccumulatorData>>();
		// Metrics are returned even for an empty partition, so each partition gives treeAggregate
		// one non-null value.
		lsRet.add(new ProtobufMessageWrapper<>(metricAccumulator.toProto()));
		
		return lsRet; 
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
