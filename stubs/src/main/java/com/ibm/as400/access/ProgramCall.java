/*
 * Stand-in for the IBM Toolbox for Java class com.ibm.as400.access.ProgramCall, with only the
 * members the collector calls. It runs on-thread: the system APIs it serves are answered by
 * standin.Programs from the stand-in host's state.
 */
package com.ibm.as400.access;

public class ProgramCall {
    private final String program; private final ProgramParameter[] parameters;

    public ProgramCall(AS400 system, String program, ProgramParameter[] parameterList) {
        this.program = program; this.parameters = parameterList;
    }

    public void setThreadSafe(boolean threadSafe) { }
    public Thread getSystemThread() { return Thread.currentThread(); }
    public boolean isStayOnThread() { return true; }

    /** Runs the program; false when it could not be run at all. */
    public boolean run() throws Exception {
        byte[][] in = new byte[parameters.length][];
        int[] lengths = new int[parameters.length];
        for (int i = 0; i < parameters.length; i++) { in[i] = parameters[i].input; lengths[i] = parameters[i].outputLength; }
        byte[][] out = standin.Programs.call(program, in, lengths);
        for (int i = 0; i < parameters.length; i++) parameters[i].output = out[i];
        return true;
    }
}
