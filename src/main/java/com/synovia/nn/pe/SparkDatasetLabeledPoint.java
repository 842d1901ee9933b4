/*
 * Converts up to three Spark RDDs of LabeledPoint (train, validation, test) into RDDs of
 * DataBatchCpu, stored in the inherited mTrainSet, mValSet and mTestSet fields. The constructor
 * checks the 3-element feature shape and multiplies it into a total size, then calls the static
 * converter once per set. The converter maps each partition lazily, turning every point into its
 * own batch with a features channel and a one-hot label channel. Per-point checks run only when
 * Spark later iterates a partition, not at construction.
 */
package com.synovia.nn.pe;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.spark.data.BaseSparkDataset;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * Convert LabeledPoint RDDs to DataBatchCpu RDDs
 */
public class SparkDatasetLabeledPoint extends BaseSparkDataset {
  public SparkDatasetLabeledPoint(
      JavaRDD<LabeledPoint> trainSet,
      JavaRDD<LabeledPoint> valSet,
      JavaRDD<LabeledPoint> testSet,
      String sFeatureChannelName,
      final String sLabelChannelName,
      final int[] featureDim,
      final int labelDim) {

    if (featureDim.length != 3) {
      throw new IllegalArgumentException("Invalid feature dimension. Expect a 3-element array");
    }
    // Product of the three dims, e.g. {28, 28, 1} gives 784; zero is accepted, which makes the
    // expected size 0.
    int featureSz = 1;
    for (int i : featureDim) {
      if (i < 0) {
        throw new IllegalArgumentException(String.format("Invalid feature dimension: %d", i));
      }
      featureSz *= i;
    }

    // Convert LabeledPoint to DataBatchCpu
    mTrainSet = labeledPointToDataBatchCpu(trainSet, sFeatureChannelName, sLabelChannelName, featureDim, featureSz,
            labelDim);
    mValSet = labeledPointToDataBatchCpu(valSet, sFeatureChannelName, sLabelChannelName, featureDim, featureSz, labelDim);
    mTestSet = labeledPointToDataBatchCpu(testSet, sFeatureChannelName, sLabelChannelName, featureDim, featureSz, labelDim);
  }

  /**
   * The anonymous function captures only the final arguments, so they must be serializable for
   * Spark to ship it to executors.
   */
  private static JavaRDD<DataBatchCpu> labeledPointToDataBatchCpu(JavaRDD<LabeledPoint> rdd,
                                                                  final String sFeatureChannelName,
                                                                  final String sLabelChannelName,
                                                                  final int[] featureDim,
                                                                  final int featureSize,
                                                                  final int labelDim) {
    // A null set, such as a missing test split, leaves the matching field null instead of failing.
    if (rdd == null) return null;

    return rdd.mapPartitions(new FlatMapFunction<Iterator<LabeledPoint>, DataBatchCpu>() {
      private static final long serialVersionUID = 2964312883024078743L;

      @Override
      public Iterable<DataBatchCpu> call(final Iterator<LabeledPoint> labeledPointIterator) throws Exception {
        // Lazily wrap the partition iterator, one DataBatchCpu per LabeledPoint
        return new Iterable<DataBatchCpu> () {
          @Override
          public Iterator<DataBatchCpu> iterator() {
            return new Iterator<DataBatchCpu>() {
              // The three given dims plus a trailing 1, matching the single row of features wrapped below.
              private int mFeatureDim[] = new int[]{featureDim[0], featureDim[1], featureDim[2], 1};
              @Override
              public boolean hasNext() {
                // Delegating directly keeps output one-to-one with input points and adds no
                // buffering.
                return labeledPointIterator.hasNext();
              }

              @Override
              public DataBatchCpu next() {
                LabeledPoint pt = labeledPointIterator.next();
                DataBatchCpu batch = new DataBatchCpu();
                // Both channels are added between beginAdd and endAdd.
                batch.beginAdd();

                // double[] -> float[]
                float features[] = Floats.toArray(Doubles.asList(pt.features().toArray()));

                // Each point's flattened features must match the shape product, e.g. exactly 784
                // values for {28, 28, 1}.
                if (features.length != featureSize) {
                  throw new IllegalArgumentException(String.format("Invalid input data dimension. Got %d, expected %d",
                          features.length, featureSize));
                }

                double label = pt.label();
                // Rejects fractional values such as 2.5 and infinities; NaN also fails here
                // because NaN never equals its floor.
                if (label != Math.floor(label) || Double.isInfinite(label)) {
                  throw new IllegalArgumentException(String.format("Invalid label value: %f, expected an integer", label));
                }

                // Finite values beyond int range cast to Integer.MAX_VALUE or MIN_VALUE, which the
                // range check below then rejects.
                int labelIndex = (int) Math.floor(label);

                // Labels index classes from zero, so labelDim 10 allows 0 through 9.
                if (labelIndex < 0 || labelIndex >= labelDim) {
                  throw new IllegalArgumentException(String.format("Invalid label value: %d, expected a number in [0, %d)", labelIndex, labelDim));
                }

                // One-hot encoding of the label
                float oneHotLabel[] = new float[labelDim];

                Arrays.fill(oneHotLabel, 0f);
                // Label 3.0 with labelDim 5 yields {0, 0, 1, 0, 0} shifted to position 3, i.e. {0,
                // 0, 0, 1, 0}.
                oneHotLabel[labelIndex] = 1f;

                // The features become a single-row 2D array shaped by mFeatureDim.
                batch.add(sFeatureChannelName,
                        MatrixFactory.getFactory().createDataArray(new float[][]{features}, mFeatureDim));

                // The label is stored as a 1 x labelDim array starting at offset 0.
                batch.add(sLabelChannelName,
                        MatrixFactory.getFactory().createDataArray(1, oneHotLabel.length, oneHotLabel, 0));

                batch.endAdd();
                return batch;
              }

              @Override
              public void remove() {
                labeledPointIterator.remove();
              }
            };
          }
        };
      }

      // Uses default serialization, so only the captured final arguments and serialVersionUID
      // define the shipped state.
      private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
      }

      private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.defaultWriteObject();
      }
    });
  }
}
