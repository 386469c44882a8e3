package vic.routing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link Router#main(String[])} as a user runs it.
 */
public class RouterTest {

	/**
	 * The folder for the routing, state, flux and output files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the routing and reads the hydrographs file back into one line of IDs and values per time step, with the
	 * columns of "26, 30" first.
	 * 
	 * @param initStateFile
	 *            The state file to start from, or "no"
	 * @param finalStateFile
	 *            The state file to save
	 * @return The IDs, then the values of each time step, each without their tabs
	 * @throws IOException
	 *             if the hydrographs file can't be read
	 */
	private String[] run(String initStateFile, String finalStateFile) throws IOException {
		String root = folder.getRoot().getPath();
		// The arguments are the routing file, the initial state file or "no", the flux folder, the
		// 24 h step, the flag, the final state file and the hydrographs file.
		Router.main(new String[] { root + "/routing.txt", initStateFile, root, "24", "false", finalStateFile,
				root + "/hydrographs.txt" });
		List<String> lines = Files.readAllLines(new File(root, "hydrographs.txt").toPath());
		// The column order of the hydrographs file is not fixed, so every row is put into "26, 30"
		// first order.
		boolean upstreamFirst = lines.get(0).startsWith("26, 30");
		String[] rows = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			String[] tokens = lines.get(i).split("\t");
			rows[i] = upstreamFirst ? tokens[0] + " " + tokens[1] : tokens[1] + " " + tokens[0];
		}
		return rows;
	}

	/**
	 * Both cells have k = dt = 24 and x = 0.5, so that each gives out the inflow of the day before, and 86.4 km^2, so
	 * that 1 mm a day is 1 m^3/s. "26, 30" gets 2 and 4 and drains into "25, 30", which gets 1 and 2 of its own. The
	 * second run starts from the state that the first one saved.
	 * 
	 * @throws IOException
	 *             if a file can't be written
	 */
	@Test
	public void writesHydrographsAndState() throws IOException {
		File root = folder.getRoot();
		Files.write(new File(root, "routing.txt").toPath(), Arrays.asList("ID\tk\tx\tDownstream\tArea\tDirect\tReport",
				"25, 30\t24\t0.5\t0\t86.4\t0\ttrue", "26, 30\t24\t0.5\t25, 30\t86.4\t0\ttrue"));
		Files.write(new File(root, "fluxes_26_30").toPath(), Arrays.asList("YEAR\tMONTH\tDAY\tPREC\tEVAP\tRUNOFF\tBASEFLOW",
				"2000\t1\t1\t5\t1\t1\t1", "2000\t1\t2\t5\t1\t3\t1"));
		Files.write(new File(root, "fluxes_25_30").toPath(), Arrays.asList("YEAR\tMONTH\tDAY\tPREC\tEVAP\tRUNOFF\tBASEFLOW",
				"2000\t1\t1\t5\t1\t0.5\t0.5", "2000\t1\t2\t5\t1\t2\t0"));
		String state = root.getPath() + "/state.txt";

		// The first run starts from zero: day 1 gives 0 and 0, and day 2 gives 2 from "26, 30" and
		// its own 1 + 0 from upstream for "25, 30".
		assertEquals(Arrays.asList("26, 30 25, 30", "0.0 0.0", "2.0 1.0"), Arrays.asList(run("no", state)));
		// The order of the state lines is not fixed, so they are compared as a set of last inflow
		// and outflow per ID.
		assertEquals(new HashSet<String>(Arrays.asList("26, 30\t4.0\t2.0", "25, 30\t4.0\t1.0")),
				new HashSet<String>(Files.readAllLines(new File(state).toPath())));
		// Day 1 gives the saved inflows 4 and 4, and on day 2 "25, 30" gives 1 of its own plus the
		// 4 that "26, 30" gave out.
		assertEquals(Arrays.asList("26, 30 25, 30", "4.0 4.0", "2.0 5.0"),
				Arrays.asList(run(state, root.getPath() + "/state2.txt")));
	}
}
