package com.dalmerio.od.example;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.RTException;
import com.avaya.sce.runtimecommon.SCESession;
import com.avaya.sce.runtimecommon.Variable;
import com.avaya.sce.runtimecommon.VariableName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for one operation: builds a session on the host runtime stand-in, whose
 * host parameters are this program's system properties, sets the session variables given as
 * name=value, constructs the operation with the other arguments, runs it, and prints the fields
 * and collection rows of its output variable, the first constructor argument. The trace goes to
 * standard error.
 * <p>
 * The application's name and web folder, which map http URLs under that name to local files,
 * come from the system properties example.appName (default /example) and example.webFolder
 * (default the current folder).
 */
public final class RunOperation {

	private RunOperation() {
	}

	public static void main(String[] args) throws ReflectiveOperationException {
		// The operation class and the output variable name are both required; fewer arguments exit
		// with status 2.
		if (args.length < 2) {
			System.err.println("usage: RunOperation operationClass outputVariable [constructorArgument ...] [variable=value ...]");
			System.exit(2);
		}
		SCESession session = new SCESession(System.getProperty("example.appName", "/example"),
				new File(System.getProperty("example.webFolder", ".")), System.getProperties(), System.err);
		List<String> arguments = new ArrayList<String>();
		// Each argument splits at its first '=', so "a=b=c" sets variable a to "b=c". Any argument
		// holding '=' is a setting, so a constructor argument cannot contain one.
		for (String arg : Arrays.asList(args).subList(1, args.length)) {
			int equals = arg.indexOf('=');
			if (equals < 0) {
				arguments.add(arg);
			} else {
				session.getVariableField(new VariableName(arg.substring(0, equals))).setValue(arg.substring(equals + 1));
			}
		}
		// Every parameter type is String, so only the number of constructor arguments selects the
		// constructor: three arguments need a three-String constructor.
		Class<?>[] types = new Class<?>[arguments.size()];
		Arrays.fill(types, String.class);
		IPluggableExecutable operation = (IPluggableExecutable) Class.forName(args[0]).getConstructor(types)
				.newInstance(arguments.toArray());
		try {
			operation.execute(session);
		} catch (RTException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		// The first constructor argument, args[1], names the variable whose fields and rows are
		// printed.
		Variable output = session.getVariable(arguments.get(0));
		for (Map.Entry<String, Object> field : output.getFields().entrySet()) {
			System.out.println(new VariableName(arguments.get(0), field.getKey()) + " = " + field.getValue());
		}
		for (int row = 0; row < output.getRows().size(); row++) {
			System.out.println("row " + row + ": " + output.getRows().get(row));
		}
	}
}
