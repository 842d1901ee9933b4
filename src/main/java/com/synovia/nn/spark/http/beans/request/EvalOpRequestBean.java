package com.synovia.nn.spark.http.beans.request;

import java.io.Serializable;

/**
 * Asks the parameter server for the eval operation
 */
public class EvalOpRequestBean implements Serializable {
	private static final long serialVersionUID = 32885610880414L;
}
