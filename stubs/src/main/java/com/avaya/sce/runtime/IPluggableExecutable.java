package com.avaya.sce.runtime;

import com.avaya.sce.runtimecommon.IRuntimeSession;

/**
 * Stand-in for the call-flow host runtime: the contract of an operation that the host constructs
 * and runs as one step of a call flow.
 */
public interface IPluggableExecutable {

	void execute(IRuntimeSession mySession);

	String getId();

	String getTraceMessage();
}
