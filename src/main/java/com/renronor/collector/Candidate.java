/*
 * Produces a one-off preview packet from a plan file and writes it to a new output file. It checks
 * the arguments and the plan contract, then opens a local connection and reads the server clock
 * and time zone once. Every source is collected against that same timestamp, and a summary line is
 * printed for each one. The results are then built into a packet string and written. Any exception
 * prints the current phase and a diagnostic, then ends the process with exit code 3.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Preview-only producer for collection definition version 4. */
public final class Candidate {
    public static void main(String[] args) {
        try {
            // The only accepted form is exactly three arguments: "--preview", the plan path and
            // the output path.
            if (args.length != 3 || !args[0].equals("--preview"))
                throw Plan.bad("usage_preview_definition_output");
            Plan plan=Plan.parse(new String(Files.readAllBytes(Paths.get(args[1])),StandardCharsets.UTF_8));
            // The plan must be definition 4 for engine 1.1 with exactly seven sources, and it is
            // rejected before any connection is opened.
            if (plan.version != 4 || !plan.engineVersion.equals("1.1") || plan.sources.size() != 7)
                throw Plan.bad("candidate_definition_contract");
            try (Connection con=Main.local()) {
                ExtendedDatabase data=new ExtendedDatabase(con);
                String at; int off;
                try (Statement st=con.createStatement()) {
                    st.setQueryTimeout(10);
                    // The clock is read once so that every source in the packet carries identical
                    // capturedAt and offset values.
                    try (ResultSet rs=st.executeQuery("SELECT CHAR(CURRENT_TIMESTAMP),CURRENT_TIMEZONE FROM SYSIBM.SYSDUMMY1")) {
                        if (!rs.next()) throw new SQLException("missing_clock");
                        at=rs.getString(1); off=rs.getInt(2);
                    }
                }
                List<Map<String,Object>> sources=new ArrayList<>();
                for (Plan.Source s:plan.sources) {
                    // The step name is the source id in upper case with hyphens turned into
                    // underscores, so "job-info" becomes PREVIEW_JOB_INFO.
                    Main.step("PREVIEW_"+s.id.toUpperCase(Locale.ROOT).replace('-','_'));
                    Map<String,Object> out=Packet.collect(s,data,at,off);
                    sources.add(out);
                    System.out.println("PMI_PREVIEW_SOURCE:"+s.id+":"+out.get("status")+":rows="+((List<?>)out.get("rows")).size());
                }
                String packet=Packet.build(plan,sources,at,off);
                // CREATE_NEW makes the write fail if the output file already exists, so an earlier
                // packet is never overwritten; that failure exits with code 3.
                Files.write(Paths.get(args[2]),packet.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
                System.out.println("PMI_PREVIEW_PACKET_WRITTEN:engine=1.1:schema=3:definition="+plan.version
                    +":characters="+packet.length()+":output="+args[2]);
            }
        } catch (Exception e) {
            System.err.println("PMI_PREVIEW_FAIL:phase="+Main.phase+":"+Main.diagnostic(e,true));
            System.exit(3);
        }
    }
}
