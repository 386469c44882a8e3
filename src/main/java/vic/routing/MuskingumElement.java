package vic.routing;

/**
 * An element analyzed using the Muskingum method of flood routing. This class provides methods for advancing an element
 * forward in time given the inflow to the element. The element stores state information that changes at every time step, and
 * this information can be set and retrieved at any time.
 * 
 */
public class MuskingumElement {

	/**
	 * The error message for an invalid time step.
	 */
	public static final String ERR_TIME_STEP_INVALID = "The time step is invalid: ";

	/**
	 * The error message for a value of K that is not larger than zero.
	 */
	private static final String ERR_K_SMALL = "K must me larger than zero: ";

	/**
	 * The "retardation coefficient" of the element (the storage constant).
	 */
	private double k;

	/**
	 * The "weighting factor" of the element. This value must be between 0 and 0.5 inclusive.
	 */
	private double x;

	/**
	 * The previous inflow.
	 */
	private double prevInflow;

	/**
	 * The previous outflow.
	 */
	private double prevOutflow;

	/**
	 * The compute order of this element (the order in which it should be evaluated when calculating a time step for the
	 * simulation). A value of -1 means the compute order has not been initialized.
	 */
	private int computeOrder;

	/**
	 * Constructs an element.
	 * 
	 * @param k
	 *            {@link #k}
	 * @param x
	 *            {@link #x}
	 * @param initInflow
	 *            {@link #prevInflow}
	 * @param initOutflow
	 *            {@link #prevOutflow}
	 * @throws IllegalArgumentException
	 *             if <code>k <= 0</code>
	 */
	public MuskingumElement(double k, double x, double initInflow, double initOutflow) {
		// Any k <= 0 is rejected, so the routing coefficients below never divide by a non-positive
		// storage term.
		if (k <= 0) {
			throw new IllegalArgumentException(ERR_K_SMALL + k);
		}
		this.k = k;
		// x is clamped into [0, 0.5] by setX; for example, -0.1 becomes 0 and 0.7 becomes 0.5.
		setX(x);
		prevInflow = initInflow;
		prevOutflow = initOutflow;
		// -1 marks the element as not yet placed in a network; MuskingumNetwork.addElement
		// overwrites it.
		this.computeOrder = -1;
	}

	/**
	 * See {@link #k}.
	 */
	public double getK() {
		return k;
	}

	/**
	 * See {@link #k}.
	 * 
	 * @param k
	 *            The new value
	 * @throws IllegalArgumentException
	 *             if <code>k <= 0</code>
	 */
	public void setK(double k) {
		// This applies the same rule as the constructor, so k stays positive for the lifetime of
		// the element.
		if (k <= 0) {
			throw new IllegalArgumentException(ERR_K_SMALL + k);
		}
		this.k = k;
	}

	/**
	 * See {@link #x}.
	 */
	public double getX() {
		return x;
	}

	/**
	 * See {@link #x}.
	 * 
	 * @param x
	 *            The new value
	 */
	public void setX(double x) {
		// x is clamped into [0, 0.5]
		x = x < 0 ? 0 : x;
		this.x = x > 0.5 ? 0.5 : x;
	}

	/**
	 * See {@link #prevInflow}.
	 */
	public double getPrevInflow() {
		return prevInflow;
	}

	/**
	 * See {@link #prevInflow}.
	 * 
	 * @param prevInflow
	 *            The new value
	 */
	public void setPrevInflow(double prevInflow) {
		this.prevInflow = prevInflow;
	}

	/**
	 * See {@link #prevOutflow}.
	 */
	public double getPrevOutflow() {
		return prevOutflow;
	}

	/**
	 * See {@link #prevOutflow}.
	 * 
	 * @param prevOutflow
	 *            The new value
	 */
	public void setPrevOutflow(double prevOutflow) {
		this.prevOutflow = prevOutflow;
	}

	/**
	 * Computes the outflow at the next step provided an inflow for the current step.
	 * 
	 * @param inflow
	 *            The inflow at the current time step
	 * @param timeStep
	 *            The time step
	 * @return The outflow at the current time step
	 * @throws IllegalArgumentException
	 *             if <code>timeStep <= 0</code>
	 */
	public double computeTimeStep(double inflow, double timeStep) {

		// A zero or negative step has no meaning and would break the step-count division in the
		// split paths.
		if (timeStep <= 0) {
			throw new IllegalArgumentException(ERR_TIME_STEP_INVALID + timeStep);
		}

		// If the time step is too small, we have to break the step into multiple segments
		if (timeStep < 2 * k * x) {
			return computeTimeStepMultiSegment(inflow, timeStep);
		}

		// If the time step is too big, we have to break the step into multiple steps
		if (timeStep >= k) {
			return computeTimeStepMultiSteps(inflow, timeStep);
		}

		// If we're here, we can use a single step
		double denominator = k - k * x + 0.5 * timeStep;
		double c0 = (-k * x + 0.5 * timeStep) / denominator;
		double c1 = (k * x + 0.5 * timeStep) / denominator;
		double c2 = (k - k * x - 0.5 * timeStep) / denominator;

		// Compute the outflow
		double outflow = c0 * inflow + c1 * prevInflow + c2 * prevOutflow;

		// Update the state variables
		prevInflow = inflow;
		prevOutflow = outflow;

		// Callers route one step at a time in order, and the stored state carries over to the next
		// call.
		return outflow;
	}

	/**
	 * Called by {@link #computeTimeStep(double, double)} if <code>timeStep</code> is not within the acceptable
	 * range for routing. This function splits the element up into multiple segments of acceptable length, and then performs
	 * routing on each segment in order to compute the full outflow over time step. As this is only used if
	 * <code>timeStep < 2 * k * x</code>, the number of segments will always be greater than one.
	 * 
	 * @param inflow
	 *            The inflow over the entire time step
	 * @param timeStep
	 *            The time step
	 * @return The outflow over the entire time step
	 */
	private double computeTimeStepMultiSegment(double inflow, double timeStep) {
		// Determine how many segments to break the element into
		int segments = (int) Math.ceil(2.0 * k * x / timeStep);

		// Linearly approximate the flow during the time step between the previous inflows and outflow
		double[] prevFlows = new double[segments + 1];
		double[] flows = new double[segments + 1];
		// Only the element's two end states are stored, so the interior reach flows of the
		// previous step are rebuilt by straight-line interpolation between them.
		prevFlows[0] = prevInflow;
		prevFlows[segments] = prevOutflow;
		for (int i = 1; i < segments; i++) {
			double ratio = (double) i / segments;
			prevFlows[i] = prevInflow + ratio * (prevOutflow - prevInflow);
		}

		// Compute the appropriate constants for the smaller segments
		double k2 = k / segments;
		double denominator = k2 - k2 * x + 0.5 * timeStep;
		double c0 = (-k2 * x + 0.5 * timeStep) / denominator;
		double c1 = (k2 * x + 0.5 * timeStep) / denominator;
		double c2 = (k2 - k2 * x - 0.5 * timeStep) / denominator;

		// Compute the outflow over each segment using the same method as if the time step were valid
		flows[0] = inflow;
		for (int i = 1; i <= segments; i++) {
			flows[i] = c0 * flows[i - 1] + c1 * prevFlows[i - 1] + c2 * prevFlows[i];
		}

		// Update internal state
		prevInflow = inflow;
		prevOutflow = flows[segments];

		// Return the outflow over the entire time step
		return prevOutflow;
	}

	/**
	 * Called by {@link #computeTimeStep(double, double)} if <code>timeStep</code> is not within the acceptable range
	 * for routing. This function splits the time step up into multiple steps of acceptable length, and then performs
	 * routing on each step in order to compute the full outflow over time step. As this is only used if
	 * <code>timeStep >= k</code>, the number of steps will always be at least one.
	 * 
	 * @param inflow
	 *            The inflow over the entire time step
	 * @param timeStep
	 *            The time step
	 * @return The outflow over the entire time step
	 */
	private double computeTimeStepMultiSteps(double inflow, double timeStep) {
		// Determine how many steps to break the time step into
		int segments = (int) Math.ceil(timeStep / k);

		// Linearly interpolate the inflow during the time step between the previous and current inflow
		double[] inflows = new double[segments + 1];
		double[] outflows = new double[segments + 1];
		// Inflow between the previous value and the new value is assumed to vary linearly across
		// the sub-steps.
		inflows[0] = prevInflow;
		inflows[segments] = inflow;
		for (int i = 1; i < segments; i++) {
			double ratio = (double) i / segments;
			inflows[i] = prevInflow + ratio * (inflow - prevInflow);
		}

		// Compute the appropriate constants for the smaller steps
		double timeStep2 = timeStep / segments;
		double denominator = k - k * x + 0.5 * timeStep2;
		double c0 = (-k * x + 0.5 * timeStep2) / denominator;
		double c1 = (k * x + 0.5 * timeStep2) / denominator;
		double c2 = (k - k * x - 0.5 * timeStep2) / denominator;

		// Compute the outflow over each step using the same method as if the time step were valid
		outflows[0] = prevOutflow;
		for (int i = 1; i <= segments; i++) {
			outflows[i] = c0 * inflows[i] + c1 * inflows[i - 1] + c2 * outflows[i - 1];
		}

		// Update internal state
		prevInflow = inflow;
		prevOutflow = outflows[segments];

		// Return the outflow over the entire time step
		return prevOutflow;
	}

	/**
	 * See {@link #computeOrder}.
	 */
	public int getComputeOrder() {
		return computeOrder;
	}

	/**
	 * See {@link #computeOrder}.
	 * 
	 * @param computeOrder
	 *            The new order
	 */
	public void setComputeOrder(int computeOrder) {
		this.computeOrder = computeOrder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MuskingumElement clone() {
		// A fresh element gets the same parameters and state. The compute order must be copied
		// explicitly because the constructor resets it to -1.
		MuskingumElement clone = new MuskingumElement(k, x, prevInflow, prevOutflow);
		clone.setComputeOrder(computeOrder);
		return clone;
	}
}
