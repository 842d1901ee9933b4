/*
 * Reads kernels.cu from the class path next to this class, compiles it to PTX with NVRTC, and
 * loads the PTX as one module into the CUDA context that is current on the calling thread. load
 * must run before get, which looks up each kernel by name once and caches its launcher. unload
 * drops both the cache and the module, so a later load compiles again. All three methods are
 * synchronized on the class, so every thread shares the module and the cache.
 */
package com.synovia.nn.math.hardcore.jcuda.kernel;

import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;
import jcuda.nvrtc.JNvrtc;
import jcuda.nvrtc.nvrtcProgram;
import jcuda.utils.KernelLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Compiles the CUDA kernels shipped beside this class with NVRTC, loads them into the current
 * context and hands out a launcher per kernel name.
 */
public class KernelLoader {
  private static final String KERNEL_SOURCE = "kernels.cu";
  private static CUmodule sModule;
  private static final Map<String, KernelLauncher> sKernels = new HashMap<String, KernelLauncher>();

  public static synchronized void load() {
    // While a module is loaded, further calls do nothing, so compilation happens once per
    // load/unload cycle.
    if (sModule != null) {
      return;
    }
    String source;
    try (InputStream in = KernelLoader.class.getResourceAsStream(KERNEL_SOURCE)) {
      if (in == null) {
        throw new IllegalStateException("Couldn't find the kernel source " + KERNEL_SOURCE);
      }
      source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }

    JNvrtc.setExceptionsEnabled(true);
    nvrtcProgram program = new nvrtcProgram();
    JNvrtc.nvrtcCreateProgram(program, source, KERNEL_SOURCE, 0, null, null);
    String[] ptx = new String[1];
    try {
      // With exceptions enabled, a failed compile throws, and the finally block still destroys the
      // program.
      JNvrtc.nvrtcCompileProgram(program, 0, null);
      JNvrtc.nvrtcGetPTX(program, ptx);
    } finally {
      JNvrtc.nvrtcDestroyProgram(program);
    }

    CUmodule module = new CUmodule();
    // Loads into whatever context is current, which JCudaContext makes the device's primary
    // context.
    JCudaDriver.cuModuleLoadData(module, ptx[0]);
    sModule = module;
  }

  public static synchronized void unload() {
    // The cached launchers refer to functions in the module, so they are dropped before the module
    // is unloaded.
    sKernels.clear();
    if (sModule != null) {
      JCudaDriver.cuModuleUnload(sModule);
      sModule = null;
    }
  }

  /**
   * The launcher of the kernel with this name, made on first use.
   */
  public static synchronized KernelLauncher get(String name) {
    KernelLauncher launcher = sKernels.get(name);
    if (launcher == null) {
      if (sModule == null) {
        throw new IllegalStateException("The kernels are not loaded");
      }
      CUfunction function = new CUfunction();
      JCudaDriver.cuModuleGetFunction(function, sModule, name);
      launcher = new KernelLauncher(function);
      sKernels.put(name, launcher);
    }
    return launcher;
  }
}
