/*
 * Creates matrices on GPU or CPU according to a mode picked by initialize, while data arrays are
 * always created as CPU-side HardcoreDataArray objects. Until initialize runs, every matrix is
 * created on CPU. The first initialize call tries to set up the JCuda context and load kernels,
 * falling back to CPU on failure; later calls only re-create the context when already on GPU.
 * cleanup releases the context and kernels in GPU mode.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.IMatrixFactory;
import com.synovia.nn.math.hardcore.jcuda.JCudaContext;
import com.synovia.nn.math.hardcore.jcuda.kernel.KernelLoader;
import com.synovia.nn.proto.Adann;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardcoreMatrixFactory implements IMatrixFactory {
    private static final Logger LOG = LoggerFactory.getLogger(HardcoreMatrixFactory.class);

    /**
     * True only after GPU setup has succeeded; every create overload reads it at call time.
     */
    private boolean mUseGpu = false;
    /**
     * Set after the first initialize call whatever its outcome, so the CPU/GPU choice is made only
     * once.
     */
    private boolean mStaticInitialized = false;

    public void initialize(long randomSeed, int gpuId) {
        if (mStaticInitialized) {
            // If the first call ended on CPU, later calls do nothing, so the factory never moves
            // from CPU to GPU.
            if (mUseGpu) {
                // Already set up: re-initialize the GPU context
                try {
                    // KernelLoader.load is called only on the first initialize call, not on this
                    // path.
                    JCudaContext.initialize(gpuId, randomSeed);
                } catch (Exception ex) {
                    LOG.error(String.format("Couldn't initialize the GPU engine on GPU #%d", gpuId), ex);
                    LOG.info("Falling back to CPU");
                    // If re-initialization fails, the factory stays on CPU for good. The failed call
                    // has already destroyed the earlier context, and its kernels are unloaded here,
                    // since cleanup then skips the GPU teardown.
                    KernelLoader.unload();
                    mUseGpu = false;
                }
            }
        } else {
            mUseGpu = false;
            // A gpuId of -2 or lower forces CPU without trying the GPU; -1 and above are passed on
            // to JCudaContext.
            if (gpuId > -2) {
                try {
                    JCudaContext.initialize(gpuId, randomSeed);
                    KernelLoader.load();
                    // Set only after both the context and the kernels are set up, so a failure in
                    // either leaves the factory on CPU.
                    mUseGpu = true;
                } catch (Exception ex) {
                    LOG.error(String.format("Couldn't initialize the GPU engine on GPU #%d", gpuId), ex);
                    LOG.info("Falling back to CPU");
                    mUseGpu = false;
                }
            } else {
                LOG.info("Running matrix operation on CPU");
            }

            mStaticInitialized = true;
        }
    }

    public void clearCaches(boolean displayMemUsage) {
        // Only reports GPU memory, and only when asked and in GPU mode.
        if (displayMemUsage && mUseGpu) {
            long[] free = new long[1];
            long[] total = new long[1];
            JCudaContext.getInstance().getMemInfo(free, total);
            // The division by 1024*1024 converts the counts to MB; e.g. 512 MB free of 2048 logs
            // "512.00/2048.00 MB (25.0%) free".
            LOG.info(String.format("GPU memory: %.2f/%.2f MB (%.1f%%) free", free[0] / (1024F * 1024), total[0] / (1024F * 1024),
                    100F * free[0] / total[0]));
        }
    }

    public void clearCaches() {
    }

    public void cleanup() {
        // In CPU mode no context or kernels were set up, so nothing is released.
        if (mUseGpu) {
            JCudaContext.destroy();
            KernelLoader.unload();
        }
    }

    private IMatrix create(int[] shape) {
        return mUseGpu ? new HardcoreMatrixGpu(shape) : new HardcoreMatrixCpu(shape);
    }

    private IMatrix create(Adann.Matrix m) {
        return mUseGpu ? new HardcoreMatrixGpu(m) : new HardcoreMatrixCpu(m);
    }

    private IMatrix create(float[][] arr, int[] shape) {
        return mUseGpu ? new HardcoreMatrixGpu(arr, shape) : new HardcoreMatrixCpu(arr, shape);
    }

    public IMatrix createMatrix(int[] shape) {
        return create(shape);
    }

    public IMatrix createMatrix(int[] shape, float v) {
        IMatrix m = create(shape);
        // Fills every element with v after creation.
        m.setValue(v);
        return m;
    }

    public IMatrix createMatrix(float[][] arr, int[] shape) {
        return create(arr, shape);
    }

    public IMatrix createMatrix(Adann.Matrix m) {
        return create(m);
    }

    public IMatrix createMatrix(IDataArray cpuMatrix, int[] shape) {
        // Builds a matrix of the target shape first, then loads the data array into it through
        // fromDataArray.
        IMatrix m = create(shape);
        m.fromDataArray(cpuMatrix, shape);
        return m;
    }

    public IDataArray createDataArray(int nr, int nc, float[] data, int idxStart) {
        // Data arrays stay on the CPU side whatever mode initialize picked.
        return new HardcoreDataArray(nr, nc, data, idxStart);
    }

    public IDataArray createDataArray(int nr, int nc) {
        // The shape is column-first, so nr rows and nc columns become {nc, nr}.
        return new HardcoreDataArray(new int[] {nc, nr});
    }

    public IDataArray createDataArray(float[][] arr, int[] shape) {
        return new HardcoreDataArray(arr, shape);
    }

    public IDataArray createDataArray(Adann.Matrix m) {
        return new HardcoreDataArray(m);
    }

    public IDataArray createDataArray(List<float[]> lsData, int greatestDim, int width, int height) {
        return new HardcoreDataArray(lsData, greatestDim, width, height);
    }
}
