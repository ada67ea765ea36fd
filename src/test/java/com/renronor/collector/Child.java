/*
 * Builds a java command from the test JVM's own java binary and class path, with os.name set to
 * OS/400 plus the caller's -D properties, then either runs it to completion and captures its exit
 * status, standard output and standard error, or starts it in the background with both streams
 * sent to one file.
 */
package com.renronor.collector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a child JVM, as stubs/run does, for mains that call System.exit. */
final class Child {
    final int status; final String out, err;

    private Child(int status, String out, String err) { this.status = status; this.out = out; this.err = err; }

    /** Starts a long-running program, its output and errors going to OUT. */
    static Process start(List<String> properties, File out, String mainClass, String... args) throws Exception {
        // Standard error is merged into OUT; the caller has to wait for the process and destroy
        // it.
        return new ProcessBuilder(command(properties, mainClass, args)).redirectErrorStream(true).redirectOutput(out).start();
    }

    static List<String> command(List<String> properties, String mainClass, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dos.name=OS/400"));
        command.addAll(properties);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return command;
    }

    static Child run(List<String> properties, String mainClass, String... args) throws Exception {
        List<String> command = command(properties, mainClass, args);
        // Both temp files are deleted in the finally block, including after a timeout or a failed
        // read.
        File out = File.createTempFile("child", ".out"), err = File.createTempFile("child", ".err");
        try {
            Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
            // If the process is still running after 120 seconds, it is killed and the test fails
            // with a timeout.
            if (!process.waitFor(120, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new AssertionError("timeout"); }
            return new Child(process.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
                    Files.readString(err.toPath(), StandardCharsets.UTF_8));
        } finally { out.delete(); err.delete(); }
    }

    /**
     * Runs with no extra system properties.
     */
    static Child run(String mainClass, String... args) throws Exception { return run(List.of(), mainClass, args); }
}
