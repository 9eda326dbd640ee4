package com.avaya.sce.runtimecommon;

import java.io.PrintStream;

/**
 * Stand-in for the call-flow host runtime: the trace log of a session.
 */
public class TraceOutput {

	private final PrintStream out;

	public TraceOutput(PrintStream out) {
		this.out = out;
	}

	public void writeln(int level, String message) {
		out.println("[trace " + level + "] " + message);
	}
}
