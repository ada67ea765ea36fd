/*
 * Writes the registration map as JSON to one fixed mailbox path, refusing any other name and
 * symlinked locations. An existing file must pass the same owner and permission check before it is
 * replaced, and the new file is checked again after the atomic write.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.util.Map;

/** Writes the registration file into the recovery delivery mailbox. */
public final class RegistrationWriter{private RegistrationWriter(){}
    static void mailbox(Connection c,String name,Map<String,Object> value)throws Exception{
        // Only this exact file name can be written.
        if(!"registration.json".equals(name))throw new SecurityException("REGISTRATION_ONLY");
        Path dir=Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/recovery-delivery");Path f=dir.resolve(name);
        if(Files.isSymbolicLink(dir)||Files.isSymbolicLink(f))throw new SecurityException("REGISTRATION_SYMLINK");
        // A file already there with the wrong type, owner or permissions aborts before it is
        // overwritten.
        if(Files.exists(f,LinkOption.NOFOLLOW_LINKS))validate(f);
        // Validating after the write requires the written file to end up with the expected owner
        // and owner-only permissions.
        RecoveryCapture.atomic(f,Json.stringify(value).getBytes(StandardCharsets.UTF_8));validate(f);
    }
    /**
     * Requires a regular file, an owner name matching case-insensitively, and permissions exactly
     * rw-------.
     */
    private static void validate(Path p)throws Exception{if(!Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS))throw new SecurityException("REGISTRATION_NOT_REGULAR");if(!Files.getOwner(p,LinkOption.NOFOLLOW_LINKS).getName().equalsIgnoreCase("PMIAGENT"))throw new SecurityException("REGISTRATION_OWNER_INVALID");if(!Files.getPosixFilePermissions(p,LinkOption.NOFOLLOW_LINKS).equals(PosixFilePermissions.fromString("rw-------")))throw new SecurityException("REGISTRATION_PERMISSIONS_INVALID");}
}
