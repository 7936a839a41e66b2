package com.belrilor.mdp.wml;

/**
 * The math functions the WMLScript Lang and Float libraries need.
 */
public class MathUtil
{
	/** Natural logarithm; NaN for a negative value, -Infinity for 0. */
	public static double log(double x)
	{
		return Math.log(x);
	}

	/** e raised to the power x. */
	public static double exp(double x)
	{
		return Math.exp(x);
	}

	/** a raised to the power b. */
	public static double pow(double a, double b)
	{
		// Follows Math.pow, so pow(x, 0) is 1 even when x is NaN.
		return Math.pow(a, b);
	}
}
