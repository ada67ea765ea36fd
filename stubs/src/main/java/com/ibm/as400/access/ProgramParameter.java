/*
 * Stand-in for the IBM Toolbox for Java class com.ibm.as400.access.ProgramParameter, with only the
 * members the collector calls: input data, an output length, and the output the program returned.
 */
package com.ibm.as400.access;

public class ProgramParameter {
    final byte[] input; final int outputLength; byte[] output;

    public ProgramParameter(int outputDataLength) { this(null, outputDataLength); }
    public ProgramParameter(byte[] inputData) { this(inputData, 0); }
    public ProgramParameter(byte[] inputData, int outputDataLength) { input = inputData; outputLength = outputDataLength; }

    public byte[] getOutputData() { return output; }
}
