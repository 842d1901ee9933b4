package com.synovia.nn.spark.http;

import org.apache.spark.api.java.function.Function2;

/**
 * Adds two counts; treeAggregate uses it to count the partitions the workers finished.
 */
public class SumReducer implements Function2<Integer, Integer, Integer> {
	private static final long serialVersionUID = -6146312473716104187L;

	@Override
	public Integer call(Integer v1, Integer v2) throws Exception {
		return v1 + v2;
	}
}
