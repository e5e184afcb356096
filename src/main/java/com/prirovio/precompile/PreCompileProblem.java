/*
 * Holds one compile problem: its line, column and message, fixed at construction.
 */
package com.prirovio.precompile;

public class PreCompileProblem {

	public final int line;
	public final int column;
	public final String message;

	public PreCompileProblem(int line, int column, String message) {
		this.line = line;
		this.column = column;
		this.message = message;
	}
}
