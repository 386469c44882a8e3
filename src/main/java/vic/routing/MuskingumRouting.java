package vic.routing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Scanner;

/**
 * Performs Muskingum routing for an entire basin once all routing data has been filled in. See
 * {@link MuskingumRouting#MuskingumRouting(MuskingumNetwork, Hashtable, double, ArrayList)} for more details.
 * 
 *
 */
public class MuskingumRouting {

	/**
	 * Error thrown if the array of runoffs for a particular cell contains fewer values than the number of time steps.
	 */
	public static final String ERR_NOT_ENOUGH_INPUTS = "Cell %1$s only has %2$d runoff entries";

	/**
	 * The MuskingumNetwork in which routing should take place.
	 */
	private MuskingumNetwork network;

	/**
	 * The time series of inflows into each element in the network (excluding flows from upstream in the network). This can
	 * be calculated by multiplying measured runoffs over a watershed by the fraction of the total watershed inside each
	 * raster cell.
	 */
	private Hashtable<String, ArrayList<Double>> inflows;

	/**
	 * The time step in hours.
	 */
	private double timeStep;

	/**
	 * The elements in the network for which to output the time series of the outflow.
	 */
	private ArrayList<String> outputs;

	/**
	 * Instantiates routing with the given elements. This constructor is used when an existing network and time series are
	 * provided.
	 * 
	 * @param network
	 *            See {@link #network}
	 * @param inflows
	 *            See {@link #inflows}
	 * @param timeStep
	 *            See {@link #timeStep}
	 * @param outputs
	 *            See {@link #outputs}
	 */
	public MuskingumRouting(MuskingumNetwork network, Hashtable<String, ArrayList<Double>> inflows, double timeStep,
			ArrayList<String> outputs) {
		this.network = network;
		this.inflows = inflows;
		this.timeStep = timeStep;
		this.outputs = outputs;
	}

	/**
	 * Instantiates routing with the given elements. The {@link #network} is assumed to be correct. This constructor is used
	 * when an existing {@link MuskingumNetwork} and VIC output directory exists.
	 * 
	 * @param network
	 *            Muskingum network
	 * @param areas
	 *            A hashtable with the area in km^2 of each raster cell included in the simulation. Keys of this hashtable
	 *            are cell IDs in the format {@code x, y}.
	 * @param outputs
	 *            Elements for which to output time series
	 * @param directFractions
	 *            The fraction of each cell's runoff that should be assumed to be direct runoff (and should instead be
	 *            immediately routed downstream). May be null.
	 * @param initStateFile
	 *            The file being used to initialize the state for {@link #network}, or {@code null}
	 * @param vicOutputFolder
	 *            The name of the folder containing all VIC output
	 * @param timeStep
	 *            See {@link #timeStep}
	 * @param subDailyTimeStep
	 *            {@code true} if the VIC output has time step shorter than daily, else {@code false}.
	 * @throws FileNotFoundException
	 *             if {@code initStateFile} or a required flux file does not exist
	 */
	public MuskingumRouting(MuskingumNetwork network, Hashtable<String, Double> areas, ArrayList<String> outputs,
			Hashtable<String, Double> directFractions, String initStateFile, String vicOutputFolder, double timeStep,
			boolean subDailyTimeStep) throws FileNotFoundException {
		// Store the values
		this.network = network;
		this.outputs = outputs;
		this.timeStep = timeStep;

		// Find a set of all IDs with an area
		HashSet<String> inNetwork = new HashSet<String>(areas.keySet());

		// Read the state file and inflows
		readStateAndInflows(initStateFile, vicOutputFolder, timeStep, subDailyTimeStep, areas, inNetwork, directFractions);
	}

	/**
	 * Instantiates routing by parsing the given routing file, initializing the hydrograph data to the values in the given
	 * state file, and reading the inflows from the VIC output.
	 * 
	 * @param routingFile
	 *            The file containing data for the routing to be performed. This file should be tab-delimited, and it should
	 *            match format similar to the following:
	 * 
	 *            <pre>
	 * ID&#9;k (h)&#9;x&#9;Downstream&#9;Area(km2)&#9;Direct fraction (0-1)&#9;Report
	 * 25, 30&#9;2&#9;0.25&#9;0&#9;100&#9;0.5&#9;true
	 * 26, 30&#9;3&#9;0.45&#9;25, 30&#9;15&#9;0.3&#9;false
	 * </pre>
	 * 
	 * Only the first three columns are required. Blank values are <b>not</b> allowed. The first line (starting with "ID")
	 * is a header line in this example, and it is okay for this header line to be excluded.
	 * 
	 *            <p>
	 *            The first column of this file is an <b>element ID</b> that should be of the form <code>{x, y}</code> for a
	 *            VIC cell identifier that corresponds to a flux file named <code>fluxes_{x}_{y}</code> in the
	 *            {@code vicOutputFolder} folder. If the format doesn't match, no flux file is read for the element.
	 *            </p>
	 * 
	 *            <p>
	 *            The second column of this file is a numeric value for <b>k</b>. This corresponds to the "retardation
	 *            coefficient" of the element. The units for this value should match those of the
	 *            {@link #timeStep}.
	 *            </p>
	 * 
	 *            <p>
	 *            The third column of this file is a numeric value for <b>x</b>. This corresponds to the "weighting factor" of
	 *            the element, and the value will be re-bounded to be within the range of [0, 0.5].
	 *            </p>
	 * 
	 *            <p>
	 *            The fourth column of this file is the <b>downstream element ID</b>. This has the same format as the first
	 *            column. If omitted, this is interpreted as a global outlet with <b>any outflow lost</b>.
	 *            </p>
	 * 
	 *            <p>
	 *            The fifth column of this file is the <b>area (in km^2)</b> of this raster cell. Blank values are <b>not</b>
	 *            allowed. These values can be identically <code>0</code>.
	 *            </p>
	 * 
	 *            <p>
	 *            The sixth column of this file is the <b>direct fraction</b> of this raster cell. This should be a number
	 *            between 0 and 1 representing the fraction of this cell's runoff that should be routed directly downstream;
	 *            the remainder of this raster cell's water will be considered to be delivered to a Muskingum element in the
	 *            cell.
	 *            </p>
	 * 
	 *            <p>
	 *            The seventh column of this file is a boolean value that decides whether or not to <b>report</b> outflows for
	 *            a particular element. If this column is omitted, it will be interpreted as a value of
	 *            <code>false</code>.
	 *            </p>
	 * 
	 * @param initStateFile
	 *            The file being used to initialize the state for {@link #network}, or {@code null} if the previous inflow
	 *            and outflow should be set to zero
	 * @param vicOutputFolder
	 *            The name of the folder containing all VIC output
	 * @param timeStep
	 *            See {@link #timeStep}
	 * @param subDailyTimeStep
	 *            {@code true} if the VIC output has time step shorter than daily, else {@code false}.
	 * @throws FileNotFoundException
	 *             if {@code routingFile}, {@code initStateFile} or a required flux file does not exist
	 */
	public MuskingumRouting(String routingFile, String initStateFile, String vicOutputFolder, double timeStep,
			boolean subDailyTimeStep) throws FileNotFoundException {
		// Initialize a new network
		network = new MuskingumNetwork();
		// Initialize the outputs
		outputs = new ArrayList<String>();
		// Store the time step
		this.timeStep = timeStep;

		// Initialize the area values
		Hashtable<String, Double> areas = new Hashtable<String, Double>();

		// Keep track of elements that were successfully added to the network
		HashSet<String> inNetwork = new HashSet<String>();

		// Set up the direct fractions (just to make non-NULL)
		Hashtable<String, Double> directFractions = new Hashtable<String, Double>();

		// Open a scanner to read the routing file
		Scanner scanner = new Scanner(new FileInputStream(new File(routingFile)));
		while (scanner.hasNextLine()) {
			// Work on each line
			String line = scanner.nextLine();
			line = line.trim();
			String[] tokens = line.split("\t");
			String id = tokens[0];

			// If we haven't added any elements yet and the second parameter can't be parsed as a double, skip this line
			if (network.getElements().size() == 0) {
				try {
					Double.valueOf(tokens[1]);
				} catch (Exception e) {
					continue;
				}
			}

			// Store k and x for this element
			double k = Double.valueOf(tokens[1]);
			double x = Double.valueOf(tokens[2]);

			// The downstream ID defaults to null
			String downstream = null;

			// Determine if downstream is included. If so, set the value if needed
			if (tokens.length > 3) {
				downstream = tokens[3];

				// Determine if the cell area is given. If so, add it to areas
				if (tokens.length > 4) {
					double area = Double.valueOf(tokens[4]);
					areas.put(id, area);

					// Read the direct flow ratio if available
					if (tokens.length > 5) {
						directFractions.put(id, Double.valueOf(tokens[5]));

						// If the output should be reported, add it to {@link #outputs}
						if (tokens.length > 6 && Boolean.valueOf(tokens[6])) {
							outputs.add(id);
						}
					}

					/*
					 * If the downstream element doesn't exist, set downstream to null. The flows downstream of this
					 * element will be ignored, but at least the total flow above that element will be captured.
					 */
					if (!inNetwork.contains(downstream)) {
						downstream = null;
					}
				}
			}

			// Add the element to the network and add its ID to the inNetwork set
			network.addElement(id, new MuskingumElement(k, x, 0, 0), downstream);
			inNetwork.add(id);
		}
		scanner.close();

		// Read the files
		readStateAndInflows(initStateFile, vicOutputFolder, timeStep, subDailyTimeStep, areas, inNetwork, directFractions);
	}

	/**
	 * Reads the initial state file and the VIC flux files in order to fill in {@link #inflows}.
	 * 
	 * @param initStateFile
	 *            The file being used to initialize the state for {@link #network}, or {@code null}
	 * @param vicOutputFolder
	 *            The name of the folder containing all VIC output
	 * @param timeStep
	 *            See {@link #timeStep}
	 * @param subDailyTimeStep
	 *            {@code true} if the VIC output has time step shorter than daily, else {@code false}.
	 * @param areas
	 *            A hashtable with the area in km^2 of each raster cell included in the simulation. Keys of this hashtable
	 *            are cell IDs in the format {@code x, y}.
	 * @param inNetwork
	 *            A set of the IDs of the elements in the Muskingum network for which to read VIC runoff
	 * @param directFractions
	 *            The fraction of each cell's runoff that should be assumed to be direct runoff (and should instead be
	 *            immediately routed downstream). May be null.
	 * @throws FileNotFoundException
	 *             if {@code initStateFile} or a required flux file does not exist
	 * @throws IllegalArgumentException
	 *             if a cell has fewer runoff entries than the number of time steps
	 */
	private void readStateAndInflows(String initStateFile, String vicOutputFolder, double timeStep, boolean subDailyTimeStep,
			Hashtable<String, Double> areas, HashSet<String> inNetwork, Hashtable<String, Double> directFractions)
			throws FileNotFoundException {

		// Read the state file
		if (initStateFile != null) {
			// Each line reads "id, prevInflow, prevOutflow" separated by tabs, which is the same
			// layout that saveStateFile writes. Every ID in the file must already be in the
			// network.
			Scanner scanner = new Scanner(new FileInputStream(new File(initStateFile)));
			Hashtable<String, MuskingumElement> elements = network.getElements();
			while (scanner.hasNextLine()) {
				// Work on each line
				String line = scanner.nextLine();
				line = line.trim();
				String[] tokens = line.split("\t");
				String id = tokens[0];

				// Store the previous inflow and outflow for this element
				double prevInflow = Double.valueOf(tokens[1]);
				double prevOutflow = Double.valueOf(tokens[2]);
				MuskingumElement elem = elements.get(id);
				elem.setPrevInflow(prevInflow);
				elem.setPrevOutflow(prevOutflow);
			}
			scanner.close();
		}

		// Allocate the inflows hashtable
		inflows = new Hashtable<String, ArrayList<Double>>();

		// The column holding the runoff depends on whether the VIC output is sub-daily
		int runoffCol;
		// The runoff column moves one place to the right for sub-daily output. Baseflow is read
		// from the column after it.
		if (subDailyTimeStep) {
			runoffCol = 6;
		} else {
			runoffCol = 5;
		}

		// Keep track of the number of time steps
		int timeStepCount = 0;

		// Read the VIC output in order to get the inflows
		for (String id : inNetwork) {

			// Find the x and y values for the cell
			String[] tokens = id.split(", ");

			// Only work on elements with correct IDs for now
			if (tokens.length == 2) {
				Scanner scanner = null;
				try {
					String xCoord = tokens[0];
					String yCoord = tokens[1];

					// Initialize the time series for this element
					ArrayList<Double> timeSeries = new ArrayList<Double>();
					ArrayList<Double> downTS = new ArrayList<Double>();

					// Open a scanner to read the VIC output file
					String fluxFile = vicOutputFolder + "/fluxes_" + xCoord + "_" + yCoord;
					scanner = new Scanner(new FileInputStream(new File(fluxFile)));

					// Skip the header line
					scanner.nextLine();

					while (scanner.hasNext()) {

						String line = scanner.nextLine();

						// If the line contains a # character, skip it
						if (line.contains("#")) {
							continue;
						}

						// Update the tokens
						tokens = line.trim().split("\t");

						// If the line isn't valid, skip it
						if (tokens.length < runoffCol + 1) {
							continue;
						}

						// Compute the flow, converting from mm per time step to m^3/s. A cell with no area
						// gives no flow.
						double area = areas.containsKey(id) ? areas.get(id) : 0;
						double qRun = Double.valueOf(tokens[runoffCol]);
						double qBas = Double.valueOf(tokens[runoffCol + 1]);
						// An area in km^2 times a depth in mm gives 1000 m^3, and the time step in
						// hours times 3600 gives seconds, which leaves 3.6 * timeStep as the
						// divisor. For example, 100 km^2 with 2 mm over 24 h gives 200 / 86.4 =
						// 2.31 m^3/s. Negative flows are raised to zero.
						double flow = area * (qRun + qBas) / (3.6 * timeStep);
						flow = Math.max(flow, 0);

						// Compute the direct fraction
						Double frac = directFractions == null ? null : directFractions.get(id);

						// Add a part of this flow to the time series and a part to the downstream direct flow time series
						double q = flow;
						double dq = 0;
						if (frac != null) {
							// Ensure the fraction is between zero and one
							frac = frac < 0 ? 0 : frac;
							frac = frac > 1 ? 1 : frac;
							q = (1 - frac) * flow;
							dq = frac * flow;
						}

						// Add the flows to the appropriate time series
						timeSeries.add(q);
						downTS.add(dq);
					}

					// Update the number of time steps
					timeStepCount = Math.max(timeStepCount, timeSeries.size());

					// Keep any direct flow already added from upstream cells
					ArrayList<Double> existing = inflows.get(id);
					if (existing != null) {
						for (int t = 0; t < existing.size(); t++) {
							if (t < timeSeries.size()) {
								timeSeries.set(t, timeSeries.get(t) + existing.get(t));
							} else {
								timeSeries.add(existing.get(t));
							}
						}
					}

					// Add the time series to {@link #inflows}
					inflows.put(id, timeSeries);

					// Add the direct flow time series to the inflows of the downstream element
					String downId = network.getDownstream(id);
					if (downId != null) {
						ArrayList<Double> downTS2 = inflows.get(downId);
						if (downTS2 != null) {
							for (int t = 0; t < downTS.size(); t++) {
								if (t < downTS2.size()) {
									downTS2.set(t, downTS2.get(t) + downTS.get(t));
								} else {
									downTS2.add(downTS.get(t));
								}
							}
						} else {
							inflows.put(downId, downTS);
						}
					}

					scanner.close();

				} catch (NumberFormatException exc) {
					// Leave this cell out of inflows, and close its flux file
					scanner.close();
				}
			}
		}

		// Make sure we have enough values to work with
		for (String id : inflows.keySet()) {
			int inflowCount = inflows.get(id).size();
			if (timeStepCount > inflowCount) {
				throw new IllegalArgumentException(String.format(ERR_NOT_ENOUGH_INPUTS, id, inflowCount));
			}
		}
	}

	/**
	 * Performs routing over the entire series of data.
	 * 
	 * @return The outflows at each time step for a reported cell. The key in this hashtable is the cell ID in the format
	 *         {@code x, y}
	 */
	public Hashtable<String, ArrayList<Double>> performRouting() {

		// Get the IDs of all cells for which we have inflows
		Enumeration<String> idEnum = inflows.keys();
		ArrayList<String> ids = new ArrayList<String>();
		while (idEnum.hasMoreElements()) {
			ids.add(idEnum.nextElement());
		}

		// Hold the resulting outflow time series
		Hashtable<String, ArrayList<Double>> outflows = new Hashtable<String, ArrayList<Double>>(outputs.size());
		for (String id : outputs) {
			outflows.put(id, new ArrayList<Double>());
		}

		// Get the number of time steps
		int timeStepCount = inflows.get(ids.get(0)).size();

		// Perform a time step
		for (int index = 0; index < timeStepCount; index++) {

			// Get the inflows from each cell at this time step
			Hashtable<String, Double> inflowsT = new Hashtable<String, Double>(ids.size());
			// Elements with no entry in inflows receive only upstream flow, through
			// MuskingumNetwork.computeTimeStep.
			for (String id : ids) {
				// Add the flow to the network at the current time step
				inflowsT.put(id, inflows.get(id).get(index));
			}
			// Perform the routing
			Hashtable<String, Double> outflowsT = network.computeTimeStep(inflowsT, timeStep);
			// Add the outflows for this time step to the accumulated outflow series
			for (String id : outputs) {
				// Every reported ID must be an element of the network, or a null outflow is
				// stored.
				outflows.get(id).add(outflowsT.get(id));
			}
		}

		return outflows;
	}

	/**
	 * Saves a state file containing the current state of the network.
	 * 
	 * @param stateFile
	 *            The name of the state file to save to
	 * @throws IOException
	 *             if {@code stateFile} cannot be written to
	 */
	public void saveStateFile(String stateFile) throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(stateFile, false)));
		Hashtable<String, MuskingumElement> elements = network.getElements();
		for (String id : elements.keySet()) {
			MuskingumElement element = elements.get(id);
			// This writes the same tab-separated layout that readStateAndInflows parses, so a
			// saved state can seed the next run.
			out.println(id + "\t" + element.getPrevInflow() + "\t" + element.getPrevOutflow());
		}
		out.close();
	}

	/**
	 * Returns an {@link ArrayList} of all flux file names required for the given routing parameters.
	 * 
	 * @param routingFile
	 *            The file containing data for the routing to be performed (see
	 *            {@link #MuskingumRouting(String, String, String, double, boolean)} for details on format)
	 * @param vicOutputFolder
	 *            The name of the folder containing all VIC output
	 * @return An {@link ArrayList} of all flux file names required for the given routing parameters
	 * @throws FileNotFoundException
	 *             if {@code routingFile} does not exist
	 */
	public static ArrayList<String> getRequiredFluxFiles(String routingFile, String vicOutputFolder)
			throws FileNotFoundException {
		ArrayList<String> files = new ArrayList<String>();

		// Open a scanner to read the routing file
		Scanner scanner = new Scanner(new FileInputStream(new File(routingFile)));
		while (scanner.hasNextLine()) {
			// Work on each line
			String[] tokens = scanner.nextLine().trim().split("\t");
			String id = tokens[0];

			// Skip over lines whose ID isn't a pair of coordinates (such as the header line)
			tokens = id.split(", ");
			// Coordinates are only checked as numbers here, so the file names keep the ID's own text, for
			// example "25" or "45.2500", as readStateAndInflows opens them.
			if (tokens.length == 2) {
				try {
					Double.valueOf(tokens[0]);
					Double.valueOf(tokens[1]);
					files.add(vicOutputFolder + "/fluxes_" + tokens[0] + "_" + tokens[1]);
				} catch (NumberFormatException exc) {
					// Do not include this cell
				}
			}
		}
		scanner.close();
		return files;
	}

	/**
	 * Writes the given network parameters out to a routing file designed for the constructor
	 * {@link #MuskingumRouting(String, String, String, double, boolean)}.
	 * 
	 * @param network
	 *            The {@link MuskingumNetwork} for which to write out parameters
	 * @param areas
	 *            A hashtable with the area in km^2 of each raster cell included in the simulation. Keys of this hashtable
	 *            are cell IDs in the format {@code x, y}.
	 * @param outputs
	 *            Elements for which to output time series
	 * @param directFractions
	 *            The fraction of each cell's runoff that should be assumed to be direct runoff (and should instead be
	 *            immediately routed downstream).
	 * 
	 * @param file
	 *            The file to which to write (will be overridden if it exists)
	 * @throws IOException
	 *             if the file can't be written
	 */
	public static void writeNetworkFile(MuskingumNetwork network, Hashtable<String, Double> areas,
			ArrayList<String> outputs, Hashtable<String, Double> directFractions, String file) throws IOException {
		// Open a writer to write the details of the network
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));

		// Write the first line
		out.println("ID\tk (h)\tx\tDownstream\tArea (km2)\tDirect fraction\tReport");

		// Write the details of each cell
		ArrayList<String> ids = network.getElementIds();

		// Convert the output list to a hashset
		HashSet<String> outHash = new HashSet<String>(outputs);

		for (String id : ids) {

			// Retrieve element parameters
			MuskingumElement el = network.getElements().get(id);
			String downstream = network.getDownstream(id);
			// An outlet is written as "0", which the reading constructor turns back into no
			// downstream element because no element with that ID has been read first.
			downstream = downstream == null ? "0" : downstream;
			Double areaOb = areas.get(id);
			// A missing area or direct fraction is written as 0, because the reader does not allow
			// blank values.
			double area = areaOb == null ? 0 : areaOb;
			boolean output = outHash.contains(id);
			Double directFracOb = directFractions.get(id);
			double directFrac = directFracOb == null ? 0 : directFracOb;

			// Write the line
			String line = id + "\t" + el.getK() + "\t" + el.getX() + "\t" + downstream + "\t" + area + "\t"
					+ directFrac + "\t" + output;
			out.println(line);
		}

		// Close the file
		out.close();
	}
}
