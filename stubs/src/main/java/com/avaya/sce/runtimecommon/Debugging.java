package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: the base class of the host's pluggable operations.
 * It carries no behaviour here.
 */
public class Debugging {
}
