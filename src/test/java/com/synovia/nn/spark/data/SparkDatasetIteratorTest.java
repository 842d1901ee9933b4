/*
 * Checks that SparkDatasetIterator re-cuts a stream of source batches into batches of a set size.
 * Rows left over from one source batch are carried into the next output batch, with row order kept
 * across every channel. Each source row encodes its global index in both channels, so order and
 * channel alignment can be checked row by row.
 */
package com.synovia.nn.spark.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.MatrixFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SparkDatasetIteratorTest {
  /**
   * A source batch of rows [first, first + n): channel x holds {r, -r}, channel y holds {10 r}.
   */
  private static DataBatchCpu sourceBatch(int first, int n) {
    float[][] x = new float[n][];
    float[][] y = new float[n][];
    for (int i = 0; i < n; i++) {
      x[i] = new float[] {first + i, -(first + i)};
      y[i] = new float[] {10 * (first + i)};
    }
    DataBatchCpu batch = new DataBatchCpu();
    batch.beginAdd();
    // The dims give the per-row width first and then the row count: 2 values per row for x and 1
    // for y, over n rows.
    batch.add("x", MatrixFactory.getFactory().createDataArray(x, new int[] {2, n}));
    batch.add("y", MatrixFactory.getFactory().createDataArray(y, new int[] {1, n}));
    batch.endAdd();
    return batch;
  }

  @Test
  public void rebatchesCarryingOverflowInOrder() {
    // Sources of 2 and 5 rows with batch size 3 make 7 rows. The first output batch takes both
    // rows of the first source plus 1 of the second, then 3 more follow, then the last 1, giving
    // sizes 3, 3, 1.
    SparkDatasetIterator it = new SparkDatasetIterator(Arrays.asList(sourceBatch(0, 2), sourceBatch(2, 5)).iterator());
    it.setBatchSize(3);

    List<Integer> sizes = new ArrayList<Integer>();
    int row = 0;
    DataBatchCpu batch;
    while ((batch = it.nextCpu()) != null) {
      float[][] x = batch.getChannel("x").toArray();
      float[][] y = batch.getChannel("y").toArray();
      assertEquals(x.length, y.length);
      sizes.add(x.length);
      // row keeps counting across output batches, so each expected value is the row's global
      // index: row 4 must read {4, -4} and {40}.
      for (int i = 0; i < x.length; i++, row++) {
        assertArrayEquals(new float[] {row, -row}, x[i], 0);
        assertArrayEquals(new float[] {10 * row}, y[i], 0);
      }
    }
    assertEquals(Arrays.asList(3, 3, 1), sizes);
    assertEquals(7, row);
    // Once exhausted, the iterator keeps returning null rather than throwing.
    assertNull(it.nextCpu());
  }
}
