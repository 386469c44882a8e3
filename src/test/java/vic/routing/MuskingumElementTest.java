package vic.routing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests {@link MuskingumElement#computeTimeStep(double, double)}, with values worked by hand from the Muskingum
 * coefficients.
 */
public class MuskingumElementTest {

	/**
	 * The allowed difference between a computed and an expected value.
	 */
	private static final double EPS = 1e-9;

	/**
	 * With 2kx <= dt < k (k = 10, x = 0.2, dt = 5) one step is taken with c0 = 1/21, c1 = 9/21 and c2 = 11/21, and the
	 * state moves on to the new inflow and outflow.
	 */
	@Test
	public void singleStep() {
		MuskingumElement element = new MuskingumElement(10, 0.2, 10, 6);
		// The arguments are k, x, previous inflow and previous outflow, so 187/21 = (31 + 9*10 +
		// 11*6) / 21.
		assertEquals(187.0 / 21, element.computeTimeStep(31, 5), EPS);
		assertEquals(31, element.getPrevInflow(), EPS);
		assertEquals(187.0 / 21, element.getPrevOutflow(), EPS);
	}

	/**
	 * With dt < 2kx (k = 10, x = 0.4, dt = 5) the element is split into two segments of k = 5, each with c0 = 1/11,
	 * c1 = 9/11 and c2 = 1/11, and the previous flow in the middle is 8.
	 */
	@Test
	public void splitIntoSegments() {
		MuskingumElement element = new MuskingumElement(10, 0.4, 10, 6);
		// The first segment gives (21 + 9*10 + 8) / 11 = 119/11, which feeds the second: (119/11 +
		// 9*8 + 6) / 11 = 977/121.
		assertEquals(977.0 / 121, element.computeTimeStep(21, 5), EPS);
		assertEquals(21, element.getPrevInflow(), EPS);
	}

	/**
	 * With dt >= k (k = 2, x = 0.25, dt = 5) the step is split into three sub-steps of 5/3 with c0 = 1/7, c1 = 4/7 and
	 * c2 = 2/7, over the inflows 10, 14, 18 and 22.
	 */
	@Test
	public void splitIntoSubSteps() {
		MuskingumElement element = new MuskingumElement(2, 0.25, 10, 6);
		// The sub-step outflows are 66/7, 650/49 and 5906/343, and only the last one is returned
		// and kept as state.
		assertEquals(5906.0 / 343, element.computeTimeStep(22, 5), EPS);
		assertEquals(5906.0 / 343, element.getPrevOutflow(), EPS);
	}

	/**
	 * A weighting factor set above 0.5 is clamped to 0.5, as in the constructor: with k = 10 and dt = 5 the element is
	 * split into two segments with c0 = 0, c1 = 1 and c2 = 0 over the previous flows 10, 8 and 6.
	 */
	@Test
	public void setXClampsAsTheConstructor() {
		MuskingumElement element = new MuskingumElement(10, 0.4, 10, 6);
		element.setX(0.7);
		// With x = 0.5 each segment gives out its previous inflow, so the new inflow 21 has no
		// effect yet and the middle flow 8 comes out.
		assertEquals(8, element.computeTimeStep(21, 5), EPS);
	}

	/**
	 * A k that is not larger than zero is refused.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void refusesZeroK() {
		new MuskingumElement(0, 0.2, 0, 0);
	}

	/**
	 * A time step that is not larger than zero is refused.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void refusesZeroTimeStep() {
		// The constructor takes zero flows without complaint, so the refusal must come from the
		// time step.
		new MuskingumElement(10, 0.2, 0, 0).computeTimeStep(1, 0);
	}
}
