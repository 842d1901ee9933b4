/*
 * Compiles the kernels.cu resource to PTX with nvcc and checks that the kernel entry points, and
 * the parameter types of each, match a fixed table. expectedKernels maps each kernel name to one
 * letter per parameter in order, findNvcc looks for the compiler, and the test is skipped rather
 * than failed when no compiler is found. The temporary source, PTX file and folder are deleted
 * afterwards.
 */
package com.synovia.nn.math.hardcore.jcuda.kernel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

public class KernelSourceTest {
  /**
   * The pooling kernels share a run of twelve int parameters; im2col and col2im take eleven.
   */
  private static final String INTS12 = "i".repeat(12);

  /**
   * Every kernel HardcoreMatrixGpu asks for, with its parameters as KernelRunner passes them: i
   * int, f float, p pointer.
   */
  private static Map<String, String> expectedKernels() {
    Map<String, String> m = new TreeMap<String, String>();
    // Each transform kernel takes a pointer, an int and a pointer; the loops below give whole
    // families the same signature.
    for (String k : "log sigmoid sqrt tanh".split(" ")) m.put("transform_" + k, "pip");
    for (String k : "add elu gt max".split(" ")) m.put("scalar_" + k, "piffp");
    for (String k : "add_sign div elu_deriv gt mul neq relu_deriv sigmoid_deriv tanh_deriv".split(" "))
      m.put("binary_" + k, "pipfp");
    m.put("softmax", "piip");
    m.put("reduce_max_row", "piip");
    m.put("sum_columns", "piiip");
    m.put("norm_clip", "piifp");
    m.put("flag_normalize", "piippp");
    m.put("reshape", "ipipi");
    m.put("im2col", "ip" + "i".repeat(11) + "p");
    m.put("col2im", "ip" + "i".repeat(11) + "p");
    m.put("avg_pool_forward", "ip" + INTS12 + "p");
    m.put("avg_pool_backward", "ip" + INTS12 + "p");
    m.put("max_pool_forward", "ip" + INTS12 + "pp");
    m.put("max_pool_backward", "ipp" + INTS12 + "p");
    return m;
  }

  private static File findNvcc() {
    // PATH entries are searched in order and the first executable nvcc wins; the fixed CUDA path
    // is tried only after that.
    for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
      File f = new File(dir, "nvcc");
      if (f.canExecute()) return f;
    }
    File f = new File("/usr/local/cuda/bin/nvcc");
    return f.canExecute() ? f : null;
  }

  @Test
  public void sourceCompilesToEveryKernelInItsLaunchOrder() throws Exception {
    File nvcc = findNvcc();
    // A failed assumption marks the test as skipped, so machines without CUDA still pass the
    // build.
    Assume.assumeTrue("nvcc is not installed", nvcc != null);
    Path dir = Files.createTempDirectory("kernels");
    Path cu = dir.resolve("kernels.cu");
    Path ptx = dir.resolve("kernels.ptx");
    try {
      // The resource is resolved relative to KernelLoader's package.
      try (InputStream in = KernelLoader.class.getResourceAsStream("kernels.cu")) {
        Files.copy(in, cu);
      }
      Process p = new ProcessBuilder(nvcc.getPath(), "-ptx", cu.toString(), "-o", ptx.toString())
          .redirectErrorStream(true).start();
      String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // A non-zero exit code fails the test, with nvcc's combined output and errors as the
      // message.
      assertEquals(log, 0, p.waitFor());

      Map<String, String> found = new TreeMap<String, String>();
      // Each match captures a kernel name and its parameter list up to the first closing
      // parenthesis.
      Matcher entry = Pattern.compile("\\.entry (\\w+)\\(([^)]*)\\)").matcher(Files.readString(ptx));
      while (entry.find()) {
        StringBuilder kinds = new StringBuilder();
        Matcher param = Pattern.compile("\\.param \\.(\\w+)").matcher(entry.group(2));
        while (param.find()) {
          String t = param.group(1);
          // f32 maps to f, u64 to p, and every other PTX type to i, so a double parameter, for
          // example, would also read as i.
          kinds.append(t.equals("f32") ? 'f' : t.equals("u64") ? 'p' : 'i');
        }
        found.put(entry.group(1), kinds.toString());
      }
      // Map equality fails on a missing kernel, an extra kernel or any change in parameter order
      // or type.
      assertEquals(expectedKernels(), found);
    } finally {
      Files.deleteIfExists(ptx);
      Files.deleteIfExists(cu);
      // Files.delete throws if anything besides the two deleted files is left in the folder.
      Files.delete(dir);
    }
  }
}
