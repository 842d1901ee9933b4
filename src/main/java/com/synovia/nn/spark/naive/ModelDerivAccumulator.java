/*
 * Lets a Spark accumulator sum the model derivatives that training partitions send as wrapped
 * ModelDerivatives protos. addAccumulator and addInPlace share one merge: it rebuilds both sides
 * as SparkDerivativeSet objects, accumulates them and serializes the sum back. zero yields null,
 * so null serves as the empty total.
 */
package com.synovia.nn.spark.naive;

import com.synovia.nn.proto.Adann.ModelDerivatives;
import com.synovia.nn.spark.common.SparkDerivativeSet;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.spark.AccumulatorParam;

/**
 * Class to custom Accumulator modelDerivatives in Spark
 */
public class ModelDerivAccumulator implements AccumulatorParam<ProtobufMessageWrapper<ModelDerivatives>> {
	private static final long serialVersionUID = 7585905550377499854L;

	@Override
	public ProtobufMessageWrapper<ModelDerivatives> addAccumulator(ProtobufMessageWrapper<ModelDerivatives> t1,
			ProtobufMessageWrapper<ModelDerivatives> t2) {
		// The same merge is used whether Spark adds a task value or combines partial totals.
		return addInPlace(t1, t2);
	}

	@Override
	public ProtobufMessageWrapper<ModelDerivatives> addInPlace(ProtobufMessageWrapper<ModelDerivatives> r1, ProtobufMessageWrapper<ModelDerivatives> r2) {
		if(r1 != null && r2 != null) {
			SparkDerivativeSet derivFinal = new SparkDerivativeSet();
			derivFinal.fromProto(r1.getMessage(ModelDerivatives.newBuilder()));
			SparkDerivativeSet deriv2 = new SparkDerivativeSet();
			deriv2.fromProto(r2.getMessage(ModelDerivatives.newBuilder()));
			// Accumulate
			derivFinal.accumulate(deriv2);
			// The sum is serialized before freeing, because both sets are freed next and the
			// returned proto must not depend on them.
			ModelDerivatives deriv = derivFinal.toProto();
			// Free all to prevent memory leaks
			deriv2.free();
			derivFinal.free();
			return new ProtobufMessageWrapper<>(deriv);
		} else {
			return r1 == null ? r2 : r1;
		}
	}

	@Override
	public ProtobufMessageWrapper<ModelDerivatives> zero(ProtobufMessageWrapper<ModelDerivatives> initialValue) {
		// Null is the identity that addInPlace handles, whatever initial value is passed in.
		return null;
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
