/*
 * Carries the parameter server's train operation back to a worker, wrapped so that the bean can be
 * Java-serialized in the HTTP answer.
 */
package com.synovia.nn.spark.http.beans.response;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.Serializable;

public class TrainOpResponseBean implements Serializable {
	private static final long serialVersionUID = 2675123305851424071L;

	public ProtobufMessageWrapper<Adann.TrainOperation> mMessage;

	public TrainOpResponseBean(Adann.TrainOperation trainOp) {
		mMessage = new ProtobufMessageWrapper<Adann.TrainOperation>(trainOp);
	}
}
