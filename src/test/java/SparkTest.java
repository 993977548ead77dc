import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Each case starts Spark.main in a fresh JVM, in a temporary folder holding its own input/output.csv.
public class SparkTest {

	int exitCode;
	String output;

	void run(String csv) throws Exception {
		Path dir = Files.createTempDirectory("spark");
		Files.createDirectories(dir.resolve("input"));
		Files.write(dir.resolve("input/output.csv"), csv.getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens=java.base/sun.nio.ch=ALL-UNNAMED", "-classpath", System.getProperty("java.class.path"), "Spark");
		pb.environment().put("SPARK_LOCAL_IP", "127.0.0.1");
		pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		Process process = pb.start();
		assertTrue("run timed out", process.waitFor(120, TimeUnit.SECONDS));
		exitCode = process.exitValue();
		output = new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
	}

	@Test
	public void printsTwoEdgePathsAndBestStart() throws Exception {
		// A reaches C by A,B,C (0.25) and A,D,C (0.125), combined to 0.03125, so A scores 0.96875;
		// D,C,B scores 0.75 for D. B,C,B and C,B,C revisit a vertex and are dropped.
		run("A,B,0.5\nA,D,0.25\nB,C,0.5\nD,C,0.5\nC,B,0.5\n");
		assertEquals(output, 0, exitCode);
		List<String> lines = Arrays.asList(output.split("\n"));
		List<String> paths = new ArrayList<>();
		for (String line : lines) {
			if (line.contains(":\t")) {
				paths.add(line);
			}
		}
		// Tasks print in any order; sorting keeps a path printed twice visible.
		Collections.sort(paths);
		assertEquals(Arrays.asList("(A,C):\tA B C  - 0.25", "(A,C):\tA D C  - 0.125", "(D,B):\tD C B  - 0.25"), paths);
		assertEquals("A: 0.96875", lines.get(lines.indexOf("Result") + 1));
	}

	@Test
	public void badInputsFailTheRun() throws Exception {
		run("A,B,0.5\nB,C\n");
		assertTrue(output, exitCode != 0 && output.contains("ArrayIndexOutOfBoundsException"));

		// No edge leaves B, so no path survives the extension and the final reduce has nothing.
		run("A,B,0.5\n");
		assertTrue(output, exitCode != 0 && output.contains("empty collection"));
	}
}
