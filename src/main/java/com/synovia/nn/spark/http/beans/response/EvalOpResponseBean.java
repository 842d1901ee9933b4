/*
 * Carries the parameter server's eval operation back to a worker, wrapped so that the bean can be
 * Java-serialized.
 */
package com.synovia.nn.spark.http.beans.response;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.pe.wrappers.ProtobufMessageWrapper;

import java.io.Serializable;

public class EvalOpResponseBean implements Serializable {
	private static final long serialVersionUID = -806412093512380973L;

	public ProtobufMessageWrapper<Adann.EvalOperation> mMessage;

	public EvalOpResponseBean(Adann.EvalOperation evalOp) {
		mMessage = new ProtobufMessageWrapper<Adann.EvalOperation>(evalOp);
	}
}
