package vic.routing;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import utilities.geom.Point2D;

/**
 * Represents a water flow network in which each element is analyzed using Muskingum routing and water flows from one element
 * to another.
 * 
 *
 */
public class MuskingumNetwork {

	/**
	 * A hashtable of all elements in this network, accessed using their IDs. Elements should always have IDs.
	 */
	private Hashtable<String, MuskingumElement> elements;

	/**
	 * A hashtable that allows the user to determine the direction of the flow of a given water element. Element IDs are the
	 * keys in this hashtable. The value corresponding to a key will be the ID of the next element that water will flow into
	 * after leaving the first element.
	 */
	private Hashtable<String, String> flowDirections;

	/**
	 * The IDs of all elements in the network, grouped by compute order (the index in this list). Groups are analyzed from the
	 * highest compute order to the lowest.
	 */
	private ArrayList<HashSet<String>> analysisOrder;

	/**
	 * An ArrayList of all element IDs in this network.
	 */
	private ArrayList<String> ids;

	/**
	 * Instantiates an empty network.
	 */
	public MuskingumNetwork() {
		// The four collections are kept in step by addElement: every ID appears in elements, ids
		// and exactly one analysisOrder set, and in flowDirections only if it has a downstream
		// element.
		this.elements = new Hashtable<String, MuskingumElement>();
		this.flowDirections = new Hashtable<String, String>();
		this.analysisOrder = new ArrayList<HashSet<String>>();
		this.ids = new ArrayList<String>();
	}

	/**
	 * Adds an element to this network.
	 * 
	 * @param id
	 *            Element identifier
	 * @param element
	 *            The element to add
	 * @param downstream
	 *            The ID of the element downstream of this element (or {@code null} if there is none).
	 * @throws IllegalArgumentException
	 *             if an element with the given ID already exists, or if an element with <code>downstream</code> as its
	 *             ID does not exist
	 */
	public void addElement(String id, MuskingumElement element, String downstream) {

		// If the element ID already exists, throw an exception
		if (elements.containsKey(id)) {
			// Duplicate IDs are refused, so each element sits in exactly one order group.
			throw new IllegalArgumentException("An element with id \"" + id + "\" already exists");
		}
		// We can only add elements downstream of existing elements
		if (downstream != null && !elements.containsKey(downstream)) {
			// Requiring the downstream element to exist first keeps the network a tree whose
			// orders are assigned root-first and never change later.
			throw new IllegalArgumentException("Downstream element \"" + downstream + "\" does not exist");
		}

		// Update network elements
		elements.put(id, element);

		// Add to list of element IDs
		ids.add(id);

		// Update flow directions
		if (downstream != null) {
			flowDirections.put(id, downstream);
		}

		int order = -1;

		// If the downstream is null, it's a root element
		if (downstream == null) {
			order = 0;
		} else {
			// Compute the order in which this element should be evaluated
			MuskingumElement down = elements.get(downstream);
			// An element's order is always one more than its downstream element's order. Higher
			// orders are therefore further upstream.
			order = down.getComputeOrder() + 1;
		}

		// Set the compute order on the element itself
		element.setComputeOrder(order);

		// Allocate an element in analysisOrder if necessary
		if (analysisOrder.size() < order + 1) {
			analysisOrder.add(new HashSet<String>());
		}

		// Add this to the list of elements that need to be analyzed at this computation order level
		analysisOrder.get(order).add(id);
	}

	/**
	 * See {@link #elements}.
	 */
	public Hashtable<String, MuskingumElement> getElements() {
		return elements;
	}

	/**
	 * See {@link #flowDirections}.
	 */
	public Hashtable<String, String> getFlowDirections() {
		return flowDirections;
	}

	/**
	 * See {@link #ids}.
	 */
	public ArrayList<String> getElementIds() {
		return ids;
	}

	/**
	 * Retrieves the ID of the element downstream of the given element.
	 * 
	 * @param id
	 *            The ID of the element for which to find the downstream element
	 * @return The ID of the downstream element
	 */
	public String getDownstream(String id) {
		return flowDirections.get(id);
	}

	/**
	 * Sets the initial state (the previous inflows and outflows) of the entire network.
	 * 
	 * @param values
	 *            A hashtable with values representing the states for each element in the network. The key in this
	 *            hashtable is a {@code String} matching the ID of the element, and the value is a {@link Point2D} with
	 *            its {@code x} value representing the previous inflow and its {@code y} value representing the previous
	 *            outflow.
	 */
	public void setInitialState(Hashtable<String, Point2D> values) {
		// Every key must be the ID of an element in the network. Elements that are not listed keep
		// their current state.
		Enumeration<String> ids = values.keys();
		while (ids.hasMoreElements()) {
			// Set the initial values for each element
			String id = ids.nextElement();
			MuskingumElement elem = elements.get(id);
			Point2D val = values.get(id);
			elem.setPrevInflow(val.x);
			elem.setPrevOutflow(val.y);
		}
	}

	/**
	 * Performs one time step of routing.
	 * 
	 * @param inflows
	 *            A hashtable of inflows for the current time step. The key in this hashtable is a {@code String} matching the
	 *            ID of the element, and the value is the inflow to that element.
	 * @param timeStep
	 *            The time step corresponding to the given inflows.
	 * @return A hashtable of the outflow at the current time step.
	 */
	public Hashtable<String, Double> computeTimeStep(Hashtable<String, Double> inflows, double timeStep) {

		// Create an empty hashtable to store outflows
		Hashtable<String, Double> out = new Hashtable<String, Double>();
		// Work on a copy of the inflows, so routed flow is not added into the caller's table
		inflows = new Hashtable<String, Double>(inflows);

		// For every level of element that is analyzed simultaneously (from the highest level to the lowest)
		for (int i = analysisOrder.size() - 1; i >= 0; i--) {
			HashSet<String> set = analysisOrder.get(i);

			// Iterate over the elements on the current level
			for (String id : set) {
				// Get the inflow to this element
				Double toAdd = inflows.get(id);
				// An element with no listed inflow receives only zero here, plus whatever flow is
				// routed to it from upstream.
				double inflow = toAdd == null ? 0 : toAdd;

				// Compute the outflow using the MuskingumElement
				MuskingumElement el = elements.get(id);
				double outflow = el.computeTimeStep(inflow, timeStep);

				// Add the outflow to the outflows hashtable
				out.put(id, outflow);

				// Add the outflow to the inflow to the downstream element
				String downID = flowDirections.get(id);
				if (downID != null) {
					Double currInflow = inflows.get(downID);
					if (currInflow == null) {
						inflows.put(downID, outflow);
					} else {
						inflows.put(downID, currInflow + outflow);
					}
				}
			}
		}
		return out;
	}

	/**
	 * Retrieves the current state of the routing network.
	 * 
	 * @return A hashtable with the current state (the most recent inflow and outflow for a time step). The key in this
	 *         hashtable is a {@code String} corresponding to the element ID, and the value is a {@link Point2D} with the
	 *         previous inflow represented by the x coordinate and the previous outflow represented by the y coordinate.
	 */
	public Hashtable<String, Point2D> getCurrentState() {
		// Iterate over the elements and retrieve the current state of each one
		Enumeration<String> ids = elements.keys();
		Hashtable<String, Point2D> state = new Hashtable<String, Point2D>(elements.size());
		while (ids.hasMoreElements()) {
			String id = ids.nextElement();
			MuskingumElement element = elements.get(id);
			Point2D values = new Point2D(element.getPrevInflow(), element.getPrevOutflow());
			state.put(id, values);
		}
		return state;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public MuskingumNetwork clone() {
		MuskingumNetwork clone = new MuskingumNetwork();
		// Elements are re-added in their original insertion order, so each downstream element
		// already exists when its upstream element is added.
		for (String id : ids) {
			MuskingumElement element = elements.get(id).clone();
			clone.addElement(id, element, flowDirections.get(id));
		}
		return clone;
	}
}
