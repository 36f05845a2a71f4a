/*
 * Checks Logic against a reference built from plain bit operations over every combination of four
 * inputs and two outputs, 64 cases per expression. Each expected value comes from a lambda over
 * the input and output state words, with not written as xor 1.
 */
package com.dallelor.TaskManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.IntBinaryOperator;

import org.junit.jupiter.api.Test;

/**
 * The rules of a logical expression: not, and, or, xor and parentheses, over every input and
 * output state they name.
 */
class LogicTest
{
	private static int bit(int states, int n)
	{
		// n counts from 1; shift binds tighter than &, so bit(5, 3) is (5 >> 2) & 1 = 1.
		return states >> (n - 1) & 1;
	}

	/**
	 * in covers din1 to din4 (0 to 15) and out covers rout1 and rout2 (0 to 3); the failure
	 * message names the case.
	 */
	private static void check(String expression, IntBinaryOperator expected)
	{
		Logic logic = new Logic(expression);
		for (int in = 0; in < 16; in++)
			for (int out = 0; out < 4; out++)
				assertEquals(expected.applyAsInt(in, out), logic.evaluate(in, out), expression + " in=" + in + " out=" + out);
	}

	@Test
	void operatorsAndParenthesesEvaluateAsWritten()
	{
		check("din1 and not rout2", (i, o) -> bit(i, 1) & (bit(o, 2) ^ 1));
		check("(din1 or din2) xor rout1", (i, o) -> (bit(i, 1) | bit(i, 2)) ^ bit(o, 1));
		check("not (din1 or din2) and din3", (i, o) -> ((bit(i, 1) | bit(i, 2)) ^ 1) & bit(i, 3));
		check("din1 and (din2 or (din3 and din4))", (i, o) -> bit(i, 1) & (bit(i, 2) | (bit(i, 3) & bit(i, 4))));
		check("din1 xor (din2 and (din3 or not din4))", (i, o) -> bit(i, 1) ^ (bit(i, 2) & (bit(i, 3) | (bit(i, 4) ^ 1))));
	}
}
