package vic.routing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link MuskingumRouting}.
 */
public class MuskingumRoutingTest {

	/**
	 * The allowed difference between a computed and an expected value.
	 */
	private static final double EPS = 1e-9;

	/**
	 * The folder for the routing, state and flux files of a test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes lines to a file in {@link #folder}.
	 * 
	 * @param name
	 *            The name of the file
	 * @param lines
	 *            The lines to write
	 * @return The path of the file
	 * @throws IOException
	 *             if the file can't be written
	 */
	private String write(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/**
	 * Only the reported element gets an outflow series. Both elements have c0 = 1/21, c1 = 9/21 and c2 = 11/21, "up"
	 * receives 21 and 42 and drains into "down", which gives out 1/21 and 442/441.
	 */
	@Test
	public void routesGivenInflows() {
		MuskingumNetwork network = new MuskingumNetwork();
		network.addElement("down", new MuskingumElement(10, 0.2, 0, 0), null);
		network.addElement("up", new MuskingumElement(10, 0.2, 0, 0), "down");
		Hashtable<String, ArrayList<Double>> inflows = new Hashtable<String, ArrayList<Double>>();
		inflows.put("up", new ArrayList<Double>(Arrays.asList(21.0, 42.0)));
		inflows.put("down", new ArrayList<Double>(Arrays.asList(0.0, 0.0)));

		Hashtable<String, ArrayList<Double>> result = new MuskingumRouting(network, inflows, 5,
				new ArrayList<String>(Arrays.asList("down"))).performRouting();
		// Only "down" is reported, so "up" is routed but has no series in the result.
		assertEquals(1, result.size());
		assertEquals(1.0 / 21, result.get("down").get(0), EPS);
		// In step 2, up gives (42 + 9*21 + 11*1) / 21 = 242/21, so down gives (242/21 + 9*1 +
		// 11/21) / 21 = 442/441.
		assertEquals(442.0 / 441, result.get("down").get(1), EPS);
	}

	/**
	 * Reads sub-daily flux files, with the runoff in the seventh column, after the state file. Both elements have
	 * k = dt = 6 and x = 0.5, so that each gives out the inflow of the step before. With 21.6 km^2, 1 mm in 6 h is 1 m^3/s.
	 * "26, 30" gets 4, -8 (raised to 0) and 2, of which a quarter goes directly to "25, 30", which gets 3, 4 and 2 of
	 * its own (43.2 km^2).
	 * 
	 * @throws IOException
	 *             if a file can't be written
	 */
	@Test
	public void readsFluxFiles() throws IOException {
		// Runoff plus baseflow comes to 4, -8 and 2 mm here, and to 1.5, 2 and 1 mm for "25, 30"
		// below, which makes 3, 4 and 2 m^3/s on 43.2 km^2.
		write("fluxes_26_30", "YEAR\tMONTH\tDAY\tHOUR\tPREC\tEVAP\tRUNOFF\tBASEFLOW", "2000\t1\t1\t0\t9\t50\t3\t1",
				"2000\t1\t1\t6\t9\t50\t-9\t1", "2000\t1\t1\t12\t9\t50\t2\t0");
		write("fluxes_25_30", "YEAR\tMONTH\tDAY\tHOUR\tPREC\tEVAP\tRUNOFF\tBASEFLOW", "2000\t1\t1\t0\t9\t50\t1\t0.5",
				"2000\t1\t1\t6\t9\t50\t2\t0", "2000\t1\t1\t12\t9\t50\t0\t1");
		// Each state line holds an ID, the previous inflow and the previous outflow, so the first
		// outflows are the previous inflows 5 and 7.
		String state = write("state.txt", "26, 30\t5\t0", "25, 30\t7\t0");
		MuskingumNetwork network = new MuskingumNetwork();
		network.addElement("25, 30", new MuskingumElement(6, 0.5, 0, 0), null);
		network.addElement("26, 30", new MuskingumElement(6, 0.5, 0, 0), "25, 30");
		Hashtable<String, Double> areas = new Hashtable<String, Double>();
		areas.put("26, 30", 21.6);
		areas.put("25, 30", 43.2);
		Hashtable<String, Double> directFractions = new Hashtable<String, Double>();
		directFractions.put("26, 30", 0.25);

		MuskingumRouting routing = new MuskingumRouting(network, areas,
				new ArrayList<String>(Arrays.asList("26, 30", "25, 30")), directFractions, state,
				folder.getRoot().getPath(), 6, true);
		Hashtable<String, ArrayList<Double>> result = routing.performRouting();
		// "26, 30" gives out its previous inflows: 5 from the state, then three quarters of 4,
		// then three quarters of 0.
		assertEquals(Arrays.asList(5.0, 3.0, 0.0), result.get("26, 30"));
		// "25, 30" takes in its own flow plus the direct quarter plus the outflow of "26, 30":
		// 3+1+5 = 9, 4+0+3 = 7 and 2+0.5+0 = 2.5, and gives out 7, 9 and 7.
		assertEquals(Arrays.asList(7.0, 9.0, 7.0), result.get("25, 30"));
		// The state keeps the last inflows: three quarters of 2 = 1.5 here, and 2.5 below.
		assertEquals(1.5, network.getCurrentState().get("26, 30").x, EPS);
		assertEquals(2.5, network.getCurrentState().get("25, 30").x, EPS);
	}

	/**
	 * A network written by {@link MuskingumRouting#writeNetworkFile} and read back by the routing-file constructor routes
	 * the daily flux files as the network itself does.
	 * 
	 * @throws IOException
	 *             if a file can't be written
	 */
	@Test
	public void writtenNetworkFileRoutesTheSame() throws IOException {
		write("fluxes_26_30", "YEAR\tMONTH\tDAY\tPREC\tEVAP\tRUNOFF\tBASEFLOW", "2000\t1\t1\t9\t1\t4\t1",
				"2000\t1\t2\t9\t1\t1\t0.5");
		write("fluxes_25_30", "YEAR\tMONTH\tDAY\tPREC\tEVAP\tRUNOFF\tBASEFLOW", "2000\t1\t1\t9\t1\t2\t1",
				"2000\t1\t2\t9\t1\t0\t0.2");
		MuskingumNetwork network = new MuskingumNetwork();
		network.addElement("25, 30", new MuskingumElement(12, 0.25, 0, 0), null);
		network.addElement("26, 30", new MuskingumElement(18, 0.1, 0, 0), "25, 30");
		Hashtable<String, Double> areas = new Hashtable<String, Double>();
		areas.put("26, 30", 40.0);
		areas.put("25, 30", 100.0);
		ArrayList<String> outputs = new ArrayList<String>(Arrays.asList("25, 30"));
		Hashtable<String, Double> directFractions = new Hashtable<String, Double>();
		directFractions.put("26, 30", 0.3);
		String file = folder.getRoot().getPath() + "/routing.txt";
		MuskingumRouting.writeNetworkFile(network, areas, outputs, directFractions, file);

		// Routing a clone leaves the network that was written to the file unrouted.
		Hashtable<String, ArrayList<Double>> expected = new MuskingumRouting(network.clone(), areas, outputs,
				directFractions, null, folder.getRoot().getPath(), 24, false).performRouting();
		// Both runs get the same state file, flux folder, 24 h step and flag, so only where the
		// network comes from differs.
		Hashtable<String, ArrayList<Double>> read = new MuskingumRouting(file, null, folder.getRoot().getPath(), 24,
				false).performRouting();
		assertEquals(expected, read);
	}

	/**
	 * The listed flux files are the ones that the routing-file constructor opens, named by the ID's own text, and the
	 * header line is left out. Rows with only the three required columns have no area, and
	 * their flux files are still read and routed.
	 * 
	 * @throws IOException
	 *             if a file can't be written
	 */
	@Test
	public void listsTheFluxFilesThatAreRead() throws IOException {
		// The header row is skipped, and the rows give only ID, k and x, with no downstream, area
		// or direct fraction.
		String routing = write("routing.txt", "ID\tk (h)\tx", "25, 30\t2\t0.25", "45.2500, -120.7500\t3\t0.45");
		String path = folder.getRoot().getPath();
		write("fluxes_25_30", "YEAR\tMONTH\tDAY\tPREC\tEVAP\tRUNOFF\tBASEFLOW", "2000\t1\t1\t9\t1\t4\t1");
		write("fluxes_45.2500_-120.7500", "YEAR\tMONTH\tDAY\tPREC\tEVAP\tRUNOFF\tBASEFLOW", "2000\t1\t1\t9\t1\t4\t1");

		// Each comma-space in an ID becomes an underscore, and the decimals stay as written in the
		// routing file.
		assertEquals(Arrays.asList(path + "/fluxes_25_30", path + "/fluxes_45.2500_-120.7500"),
				MuskingumRouting.getRequiredFluxFiles(routing, path));
		// Without areas the routing still has to run through, so the test passes only if nothing
		// is thrown.
		new MuskingumRouting(routing, null, path, 24, false).performRouting();
	}
}
