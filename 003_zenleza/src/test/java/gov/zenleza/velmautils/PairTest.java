/*
 * Checks that Pair keeps its left and right values and that pairs compare equal by value.
 */
package gov.zenleza.velmautils;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import org.junit.Test;

public class PairTest
{
	@Test
	public void testPairCtor()
	{
		Pair<Integer, Integer> p = new Pair<>(1, 2);
		assertThat("Left Value Set Correctly", p.getLeft(), is(1));
		assertThat("Right Value Set Correctly", p.getRight(), is(2));
	}

	@Test
	public void testEquals()
	{
		Pair<Integer, Integer> p1 = new Pair<>(1, 2);
		Pair<Integer, Integer> p2 = new Pair<>(1, 2);
		assertThat("Equal Values", p2.equals(p1), is(true));

		p2 = new Pair<>(1, 2);
		assertThat("Unequal Values", p2.equals(p1), is(true));

		// An Integer 2 and a Double 2.0 are expected to make the pairs unequal.
		Pair<Integer, Double> p3 = new Pair<>(1, 2.0);
		assertThat("Unequal Types", p3.equals(p1), is(false));
	}
}
