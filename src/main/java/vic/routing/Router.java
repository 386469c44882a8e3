package vic.routing;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Router {

	/**
	 * Args:
	 * <ol>
	 * <li>The path to the routing file that provides information about each element in the Muskingum network. See the
	 * constructor {@link MuskingumRouting#MuskingumRouting(String, String, String, double, boolean)} for more details.</li>
	 * <li>The path to the initialization state file, or "no" for none. See the constructor
	 * {@link MuskingumRouting#MuskingumRouting(String, String, String, double, boolean)} for more details.</li>
	 * <li>The path to the VIC output folder that contains all flux files</li>
	 * <li>The time step in hours of the VIC output</li>
	 * <li>Whether the VIC output time step is less than 24 hours</li>
	 * <li>The path to the file that should contain final state information. See {@link MuskingumRouting#saveStateFile(String)}
	 * for more details.</li>
	 * <li>The path to the file that should contain predicted hydrographs as a tab-delimited file with each line corresponding
	 * to a predicted discharge value and each column corresponding to a reported flow. The first line holds the ID of the
	 * element of each column.</li>
	 * </ol>
	 * 
	 * @param args
	 *            Parameters for the routing; see list above
	 */
	public static void main(String[] args) {

		// Get the program arguments
		String routingFile = args[0];
		// The literal "no" means that there is no state file, so every element starts from zero.
		String initStateFile = args[1].equals("no") ? null : args[1];
		String vicOutputFolder = args[2];
		double timeStep = Double.valueOf(args[3]);
		boolean subDailyTimeStep = Boolean.valueOf(args[4]);
		String finalStateFile = args[5];
		String hydrographsFile = args[6];

		// Any failure, whether in parsing, missing files or routing, is printed, and the program
		// then ends without further output.
		try {
			// Perform routing
			MuskingumRouting routing = new MuskingumRouting(routingFile, initStateFile, vicOutputFolder, timeStep,
					subDailyTimeStep);
			Hashtable<String, ArrayList<Double>> result = routing.performRouting();

			// Save the state file
			routing.saveStateFile(finalStateFile);

			// Write the outputs
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(hydrographsFile, false)));

			// Extract the IDs of reported elements
			Enumeration<String> keys = result.keys();
			ArrayList<String> ids = new ArrayList<String>();
			String header = "";
			while (keys.hasMoreElements()) {
				String id = keys.nextElement();
				ids.add(id);
				header += id + "\t";
			}
			// Name the reported element of each column on the first line
			out.println(header);

			// Write each line (nothing to write if no element is reported)
			boolean done = ids.isEmpty();
			int index = 0;
			// Each line holds one time step, with the values in the same order as the IDs. Writing
			// stops at the first reported series that has run out of values.
			while (!done) {
				String line = "";
				for (String id : ids) {
					ArrayList<Double> vals = result.get(id);
					if (index >= vals.size()) {
						done = true;
						break;
					}
					line += vals.get(index) + "\t";
				}
				if (!done) {
					out.println(line);
				}
				index++;
			}
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
