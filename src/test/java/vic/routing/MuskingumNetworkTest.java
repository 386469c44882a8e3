package vic.routing;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import utilities.geom.Point2D;

/**
 * Tests {@link MuskingumNetwork}. Every element has k = 10 and x = 0.2 and is routed with a time step of 5, so that
 * c0 = 1/21, c1 = 9/21 and c2 = 11/21.
 */
public class MuskingumNetworkTest {

	/**
	 * The allowed difference between a computed and an expected value.
	 */
	private static final double EPS = 1e-9;

	/**
	 * Builds a network of the elements "a" and "b" draining into "out", with the initial state a = (10, 6) and
	 * out = (21, 42), while b starts from zero.
	 * 
	 * @return The network
	 */
	private static MuskingumNetwork network() {
		MuskingumNetwork network = new MuskingumNetwork();
		// The downstream element is added first, since a downstream ID that is not yet in the
		// network is refused.
		network.addElement("out", new MuskingumElement(10, 0.2, 0, 0), null);
		network.addElement("a", new MuskingumElement(10, 0.2, 0, 0), "out");
		network.addElement("b", new MuskingumElement(10, 0.2, 0, 0), "out");
		Hashtable<String, Point2D> state = new Hashtable<String, Point2D>();
		state.put("a", new Point2D(10, 6));
		state.put("out", new Point2D(21, 42));
		// b has no entry here, and its first outflow 21/21 = 1 shows it starts from (0, 0).
		network.setInitialState(state);
		return network;
	}

	/**
	 * Builds the inflows of one time step: 31 into a and 21 into b, none into out.
	 * 
	 * @return The inflows
	 */
	private static Hashtable<String, Double> inflows() {
		Hashtable<String, Double> inflows = new Hashtable<String, Double>();
		inflows.put("a", 31.0);
		inflows.put("b", 21.0);
		return inflows;
	}

	/**
	 * The outflows of a (187/21) and b (1) are added to the inflow of out, but not into the caller's inflows, and the new
	 * state is returned.
	 */
	@Test
	public void upstreamOutflowsFeedDownstream() {
		MuskingumNetwork network = network();
		Hashtable<String, Double> inflows = inflows();
		Hashtable<String, Double> out = network.computeTimeStep(inflows, 5);
		// Upstream outflows are summed into a copy, so the caller's table gets no entry for out.
		assertEquals(inflows(), inflows);
		assertEquals(187.0 / 21, out.get("a"), EPS);
		assertEquals(1, out.get("b"), EPS);
		// out gets 187/21 + 1 = 208/21 as inflow, so it gives (208/21) / 21 + 9*21/21 + 11*42/21 =
		// 31 + 208/441.
		assertEquals(31 + 208.0 / 441, out.get("out"), EPS);

		Hashtable<String, Point2D> state = network.getCurrentState();
		// The state keeps the summed upstream inflow of out, which is not in the caller's inflows.
		assertEquals(208.0 / 21, state.get("out").x, EPS);
		assertEquals(31 + 208.0 / 441, state.get("out").y, EPS);
		assertEquals(31, state.get("a").x, EPS);
	}

	/**
	 * A duplicate ID is refused.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void refusesDuplicateId() {
		network().addElement("a", new MuskingumElement(1, 0, 0, 0), null);
	}

	/**
	 * A downstream ID that is not in the network is refused.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void refusesUnknownDownstream() {
		network().addElement("c", new MuskingumElement(1, 0, 0, 0), "d");
	}

	/**
	 * A clone keeps the state and the flow directions of the original, and routing it leaves the original as it was.
	 */
	@Test
	public void cloneRoutesOnItsOwn() {
		MuskingumNetwork network = network();
		MuskingumNetwork clone = network.clone();
		assertEquals(31 + 208.0 / 441, clone.computeTimeStep(inflows(), 5).get("out"), EPS);
		// Routing the clone leaves the original state as it was: a still has outflow 6 and out has
		// 42.
		assertEquals(6, network.getCurrentState().get("a").y, EPS);
		assertEquals(42, network.getCurrentState().get("out").y, EPS);
		// Routing the original afterwards gives the same outflow the clone gave.
		assertEquals(31 + 208.0 / 441, network.computeTimeStep(inflows(), 5).get("out"), EPS);
	}
}
