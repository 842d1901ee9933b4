/*
 * Unit tests of IDataArray row operations on arrays made by the process-wide MatrixFactory:
 * appending rows, one-hot expansion, row replication, copying rows within one array, and proto
 * round trips. assertArray checks both shape and rows, assertFails expects an
 * IllegalArgumentException, and each test covers a result along with the inputs that must be
 * refused.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrixFactory;
import com.synovia.nn.math.MatrixFactory;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

public class HardcoreDataArrayTest {
  /**
   * F is fetched when the class loads, so these tests use whatever factory MatrixFactory holds at
   * that moment.
   */
  private static final IMatrixFactory F = MatrixFactory.getFactory();

  static void assertArray(int[] shape, float[][] expected, IDataArray actual) {
    assertArrayEquals(shape, actual.shape());
    assertArrayEquals(expected, actual.toArray());
  }

  static void assertFails(Runnable r) {
    try {
      r.run();
      fail("expected an IllegalArgumentException");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void appendRows() {
    IDataArray a = F.createDataArray(new float[][] {{1, 2}, {3, 4}}, new int[] {2, 1, 1, 2});
    a.appendRows(F.createDataArray(new float[][] {{5, 6}}, new int[] {2, 1}));
    assertArray(new int[] {2, 1, 1, 3}, new float[][] {{1, 2}, {3, 4}, {5, 6}}, a);
    // Appending an array to itself must copy the three rows as they stood before the append,
    // giving six rows.
    a.appendRows(a);
    assertArray(new int[] {2, 1, 1, 6}, new float[][] {{1, 2}, {3, 4}, {5, 6}, {1, 2}, {3, 4}, {5, 6}}, a);
    // An array of a different shape cannot be appended.
    assertFails(() -> a.appendRows(F.createDataArray(1, 3)));
  }

  @Test
  public void unsparse() {
    IDataArray labels = F.createDataArray(3, 1, new float[] {2, 0, 1}, 0);
    // Each label becomes a row with a 1 at its index; label 2 gives {0, 0, 1}.
    assertArray(new int[] {3, 3}, new float[][] {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}}, labels.unsparse(3));
    // Label 2 does not fit in two classes, so it is refused.
    assertFails(() -> labels.unsparse(2));
    assertFails(() -> F.createDataArray(3, 2).unsparse(3));
  }

  @Test
  public void replicateRows() {
    IDataArray a = F.createDataArray(new float[][] {{1, 2}, {3, 4}}, new int[] {2, 2});
    // Each row is repeated in place next to itself, giving 1 2, 1 2, 3 4, 3 4 rather than the
    // whole block twice.
    a.replicateRows(2);
    assertArray(new int[] {2, 4}, new float[][] {{1, 2}, {1, 2}, {3, 4}, {3, 4}}, a);
    IDataArray b = F.createDataArray(new float[][] {{1, 2}}, new int[] {1, 2, 1, 1});
    b.replicateRows(3);
    assertArray(new int[] {1, 2, 1, 3}, new float[][] {{1, 2}, {1, 2}, {1, 2}}, b);
    assertFails(() -> a.replicateRows(0));
    // A shape with only three entries is refused.
    assertFails(() -> F.createDataArray(new float[][] {{1, 2}}, new int[] {2, 1, 1}).replicateRows(2));
  }

  @Test
  public void copyRowsWithinTheSameArray() {
    IDataArray a = F.createDataArray(new float[][] {{1, 2}, {3, 4}, {5, 6}}, new int[] {2, 3});
    // The copied rows overlap their destination, yet the result holds the original rows {1, 2} and
    // {3, 4}, as if every row were read before any was written.
    a.copyRowsTo(0, 2, 1, a);
    assertArray(new int[] {2, 3}, new float[][] {{1, 2}, {1, 2}, {3, 4}}, a);
  }

  @Test
  public void protoRoundTrip() {
    IDataArray a = F.createDataArray(new float[][] {{1, 2, 3, 4}, {5, 6, 7, 8}}, new int[] {2, 1, 2, 2});
    assertArray(a.shape(), a.toArray(), F.createDataArray(a.toProto()));
    // A proto holding one value more than its shape needs is refused.
    assertFails(() -> F.createDataArray(a.toProto().toBuilder().addValues(9).build()));
  }
}
