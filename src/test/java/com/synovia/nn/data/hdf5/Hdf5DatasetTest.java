/*
 * Writes a small HDF5 file once for the whole class into a temporary folder. It then builds
 * Hdf5Dataset from HDF5Database protos that name channels in that file and checks how the training
 * iterator batches them: 8-byte floats read with a warning, int labels expanded to one-hot rows,
 * variable-depth sequences padded and cut to maxDepth, passes that end in null and restart on
 * reset, auto-looping, and rejection of bad channel settings. The channel and database helpers
 * build the protos, and every test reads the path stored in sFile.
 */
package com.synovia.nn.data.hdf5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.proto.Adann.HDF5Database;
import com.synovia.nn.proto.Adann.HDF5Database.HDF5DataChannel;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Hdf5DatasetTest {
  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();
  private static String sFile;

  /**
   * Five samples: f32 {2, 2}, f64 {3}, label in [0, 4), seq of 2-float steps whose depths are
   * len (7 steps in all).
   */
  @BeforeClass
  public static void writeFile() throws Exception {
    // sFile must be set before any test runs, because database() copies it into every proto.
    sFile = new File(sFolder.getRoot(), "data.h5").getPath();
    float[][] f32 = new float[5][4];
    double[][] f64 = new double[5][3];
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 4; j++) {
        // Element j of sample i is 10 * i + j, so any batch row shows which sample it came from.
        // Sample 2, for example, reads 20, 21, 22, 23.
        f32[i][j] = 10 * i + j;
      }
      for (int j = 0; j < 3; j++) {
        f64[i][j] = 0.5 + 10 * i + j;
      }
    }
    float[][] seq = new float[7][2];
    for (int k = 0; k < 7; k++) {
      // Step k holds k + 1 and its negation, so each of steps 1 to 7 can be traced into the depth
      // slices.
      seq[k] = new float[] {k + 1, -(k + 1)};
    }
    try (WritableHdfFile out = HdfFile.write(new File(sFile).toPath())) {
      out.putDataset("f32", f32);
      out.putDataset("f64", f64);
      out.putDataset("label", new int[] {3, 0, 1, 2, 3});
      out.putDataset("seq", seq);
      // The lengths sum to 7, the number of seq rows. Sample 0 owns steps 1 and 2, sample 1 none,
      // sample 2 step 3, sample 3 steps 4 to 6 and sample 4 step 7.
      out.putDataset("len", new int[] {2, 0, 1, 3, 1});
    }
  }

  private static HDF5DataChannel.Builder channel(String name, long... dims) {
    HDF5DataChannel.Builder b = HDF5DataChannel.newBuilder().setName(name);
    for (long d : dims) {
      b.addDimensions(d);
    }
    return b;
  }

  private static HDF5Database.Builder database(HDF5DataChannel.Builder... channels) {
    HDF5Database.Builder b = HDF5Database.newBuilder().setTrainingFile(sFile);
    for (HDF5DataChannel.Builder c : channels) {
      b.addChannels(c);
    }
    return b;
  }

  @Test
  public void readsChannelsIntoBatches() {
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    // The appender captures what Hdf5DataChannel logs while the dataset is built, and the finally
    // block detaches it even if construction throws.
    Logger.getLogger(Hdf5DataChannel.class).addAppender(appender);
    Hdf5Dataset dataset;
    try {
      dataset = new Hdf5Dataset(database(channel("f32", 2, 2), channel("f64", 3),
          channel("label", 4).setType(HDF5DataChannel.DataType.INT),
          channel("seq", 2).setDepth(HDF5DataChannel.DepthInfo.newBuilder().setKey("len")))
          .setMaxDepth(2).build());
    } finally {
      Logger.getLogger(Hdf5DataChannel.class).removeAppender(appender);
    }
    // The f64 channel is still accepted; it only triggers a warning about 8-byte floating point
    // data.
    assertTrue(log.toString(), log.toString().contains("WARN - HDF5 data (key=f64) is a 8-byte floating point"));

    IDataIterator it = dataset.getTrainingData();
    // Batch size 2 over five samples gives batches of 2, 2 and 1, and the next call returns null.
    it.setBatchSize(2);
    // A second pass after reset must give the same batches, so reset restarts at sample 0.
    for (int pass = 0; pass < 2; pass++) {
      DataBatchCpu b0 = it.nextCpu();
      DataBatchCpu b1 = it.nextCpu();
      DataBatchCpu b2 = it.nextCpu();
      assertNull(it.nextCpu());
      it.reset();

      assertArrayEquals(new int[] {2, 2, 1, 2}, b0.getChannel("f32").shape());
      assertArrayEquals(new float[] {20, 21, 22, 23}, b1.getChannel("f32").toArray()[0], 0);
      assertArrayEquals(new int[] {3, 1, 1, 1}, b2.getChannel("f64").shape());
      assertArrayEquals(new float[] {40.5f, 41.5f, 42.5f}, b2.getChannel("f64").toArray()[0], 0);

      // Label channels of dimension 4 come out as one-hot rows. Label 3 gives {0, 0, 0, 1} and
      // label 0 gives {1, 0, 0, 0}.
      assertArrayEquals(new int[] {4, 2}, b0.getChannel("label").shape());
      assertArrayEquals(new float[][] {{0, 0, 0, 1}, {1, 0, 0, 0}}, b0.getChannel("label").toArray());

      // Depths 2, 0 | 1, 3 (cut to 2) | 1: steps fill depth slices, zeros after a sample's end.
      assertArrayEquals(new int[] {2, 1, 2, 2}, b1.getChannel("seq").shape());
      assertArrayEquals(new float[][] {{1, -1, 2, -2}, {0, 0, 0, 0}}, b0.getChannel("seq").toArray());
      // Step 6 of sample 3 is cut by maxDepth 2, yet sample 4 still reads step 7, so each sample's
      // offset follows the full lengths and not the cut ones.
      assertArrayEquals(new float[][] {{3, -3, 0, 0}, {4, -4, 5, -5}}, b1.getChannel("seq").toArray());
      assertArrayEquals(new float[][] {{7, -7, 0, 0}}, b2.getChannel("seq").toArray());
    }
  }

  @Test
  public void autoLoopStartsAgain() {
    IDataIterator it = new Hdf5Dataset(database(channel("label", 4).setType(HDF5DataChannel.DataType.INT)).build())
        .getTrainingData();
    // Batch size 3 over five samples gives 3 rows, then 2. With auto-loop on, the third call
    // starts again at sample 0, whose label 3 gives {0, 0, 0, 1}.
    it.setBatchSize(3);
    it.setAutoLoop(true);
    assertEquals(3, it.nextCpu().getChannel("label").getRows());
    assertEquals(2, it.nextCpu().getChannel("label").getRows());
    assertArrayEquals(new float[] {0, 0, 0, 1}, it.nextCpu().getChannel("label").toArray()[0], 0);
  }

  @Test
  public void rejectsMissingKeysAndWrongTypes() {
    // There are three bad channels, each paired with a valid f64 channel: a key that does not
    // exist, the int label read as a float channel, and float f32 used as a depth key.
    for (HDF5DataChannel.Builder c : Arrays.asList(channel("nothing", 1), channel("label", 1),
        channel("f32", 4).setDepth(HDF5DataChannel.DepthInfo.newBuilder().setKey("f32")))) {
      try {
        new Hdf5Dataset(database(channel("f64", 3), c).setMaxDepth(2).build());
        fail(c.getName());
      } catch (IllegalArgumentException ex) {
        // A channel with a depth key fails because the key's data must be int. The plain label
        // channel fails because float data is expected.
        assertTrue(ex.getMessage(), ex.getMessage().contains(c.getName().equals("nothing")
            ? "Couldn't find the H5 data channel with key: nothing" : c.hasDepth() ? "must be int" : "must be float"));
      }
    }
  }
}
