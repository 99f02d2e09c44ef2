/*
 * Decodes an Android tombstone protobuf into display strings: architecture, build fingerprint,
 * signal description, abort reason, cause narratives, and the crashing thread's name and
 * backtrace, plus formatted log lines. parse walks the top-level fields with a GpuProfile reader,
 * opens a new reader for each nested message, and skips unknown fields by wire type. Thread
 * entries are held raw and decoded last so they can be matched against tid. Malformed input throws
 * IllegalStateException from the reader, which parse does not catch.
 */
package app.launcher;

import java.util.Locale;

/** The slice of tombstone_proto we render: just enough to name the crash. */
public final class Tombstone {

    /**
     * String fields start empty so callers can print them directly; only signalDescription stays
     * null when there is no signal_info.
     */
    public String arch = "";
    public String buildFingerprint = "";
    public int tid;
    public String reason = "";
    public String signalDescription;
    /**
     * One entry per causes message, in file order; the entry is empty if that cause had no
     * narrative.
     */
    public final java.util.ArrayList<String> narratedCauses = new java.util.ArrayList<>();
    public String crashingThread = "";
    /**
     * backtraceLines, libraryNames and libraryBuildIds each gain one entry per frame in the same
     * order, so index i means the same frame in all three.
     */
    public final java.util.ArrayList<String> backtraceLines = new java.util.ArrayList<>();
    public final java.util.ArrayList<String> libraryNames = new java.util.ArrayList<>();
    public final java.util.ArrayList<String> libraryBuildIds = new java.util.ArrayList<>();
    public final java.util.ArrayList<String> tailLogLines = new java.util.ArrayList<>();

    /** Decode a tombstone_proto file. */
    public static Tombstone parse(byte[] bytes) {
        Tombstone t = new Tombstone();
        GpuProfile r = new GpuProfile(bytes.length, bytes);
        java.util.ArrayList<byte[]> threads = new java.util.ArrayList<>();
        while (r.hasRemaining()) {
            // The field number is the tag shifted right by three, and the wire type is the low
            // three bits; only the field number picks the branch.
            int tag = (int) r.readVarint();
            int field = tag >>> 3;
            switch (field) {
                case 1: // arch
                    int arch = (int) r.readVarint();
                    // Values 0 to 3 get names, and any other value prints as, for example, "arch
                    // 7".
                    t.arch = arch == 0 ? "arm" : arch == 1 ? "arm64"
                            : arch == 2 ? "x86" : arch == 3 ? "x86_64" : "arch " + arch;
                    continue;
                case 2: // build_fingerprint
                    t.buildFingerprint = r.readString();
                    continue;
                case 6: // tid
                    // tid stays 0 if absent, so a thread entry keyed 0 would then be rendered.
                    t.tid = (int) r.readVarint();
                    continue;
                case 10: { // signal_info
                    byte[] b = r.readBytes();
                    GpuProfile s = new GpuProfile(b.length, b);
                    String name = "", code = "";
                    int number = 0;
                    boolean hasAddress = false;
                    long address = 0;
                    // Reads the nested number, name, code name, has-fault-address flag and fault
                    // address.
                    while (s.hasRemaining()) {
                        int st = (int) s.readVarint();
                        switch (st >>> 3) {
                            case 1: number = (int) s.readVarint(); break;
                            case 2: name = s.readString(); break;
                            case 4: code = s.readString(); break;
                            case 8: hasAddress = s.readVarint() != 0; break;
                            case 9: address = s.readVarint(); break;
                            default: s.skipField(st & 7);
                        }
                    }
                    // Name "SIGSEGV", code "SEGV_MAPERR" and address 0x10 with the flag set give
                    // "SIGSEGV (SEGV_MAPERR), fault address 0x10". An empty name with number 11
                    // gives "signal 11".
                    String sig = (name.isEmpty() ? "signal " + number : name)
                            + (code.isEmpty() ? "" : " (" + code + ")");
                    // The address is printed only when the flag field is nonzero, even if an
                    // address field was read.
                    if (hasAddress) {
                        sig += String.format(Locale.ROOT, ", fault address 0x%x", address);
                    }
                    t.signalDescription = sig;
                    continue;
                }
                case 14: // reason
                    t.reason = r.readString();
                    continue;
                case 15: { // causes
                    byte[] b = r.readBytes();
                    GpuProfile s = new GpuProfile(b.length, b);
                    String narrative = "";
                    while (s.hasRemaining()) {
                        int st = (int) s.readVarint();
                        switch (st >>> 3) {
                            case 1: narrative = s.readString(); break;
                            default: s.skipField(st & 7);
                        }
                    }
                    t.narratedCauses.add(narrative);
                    continue;
                }
                case 16: // threads
                    // Threads are kept raw and decoded after the loop, since tid may come after
                    // them.
                    threads.add(r.readBytes());
                    continue;
                case 18: { // logs
                    byte[] b = r.readBytes();
                    GpuProfile s = new GpuProfile(b.length, b);
                    // Holds the buffer name read so far, so messages encoded before the name field
                    // get an empty buffer name.
                    String tagName = "";
                    while (s.hasRemaining()) {
                        int st = (int) s.readVarint();
                        switch (st >>> 3) {
                            case 1: tagName = s.readString(); break;
                            case 2: {
                                byte[] msgBytes = s.readBytes();
                                GpuProfile m = new GpuProfile(msgBytes.length, msgBytes);
                                String message = "";
                                String logTag = "";
                                String timestamp = "";
                                int priority = 0;
                                while (m.hasRemaining()) {
                                    int mt = (int) m.readVarint();
                                    switch (mt >>> 3) {
                                        case 1: timestamp = m.readString(); break;
                                        case 4: priority = (int) m.readVarint(); break;
                                        case 5: logTag = m.readString(); break;
                                        case 6: message = m.readString(); break;
                                        default: m.skipField(mt & 7);
                                    }
                                }
                                // Priorities 2 to 7 map to V, D, I, W, E, F, so 6 becomes index 4,
                                // 'E', and anything else prints '?'. Lines look like "timestamp E
                                // buffer/tag: message", with the message trimmed.
                                String level = priority >= 2 && priority <= 7
                                        ? String.valueOf("VDIWEF".charAt(priority - 2)) : "?";
                                t.tailLogLines.add(timestamp + " " + level + " " + tagName
                                        + "/" + logTag + ": " + message.trim());
                                // This continue resumes the loop over the log buffer's fields, the
                                // same effect as break.
                                continue;
                            }
                            default: s.skipField(st & 7);
                        }
                    }
                    continue;
                }
                default:
                    r.skipField(tag & 7);
            }
        }
        // Each raw entry has a key in field 1 and the thread message in field 2; an entry with no
        // key keeps id -1.
        for (byte[] tb : threads) {
            GpuProfile tr = new GpuProfile(tb.length, tb);
            int id = -1;
            byte[] body = null;
            while (tr.hasRemaining()) {
                int tt = (int) tr.readVarint();
                switch (tt >>> 3) {
                    case 1: id = (int) tr.readVarint(); break;
                    case 2: body = tr.readBytes(); break;
                    default: tr.skipField(tt & 7);
                }
            }
            // Only the thread whose id equals tid is rendered; all others are skipped.
            if (id != t.tid || body == null) {
                continue;
            }
            // If several entries share the tid, the frames of each are appended in turn.
            GpuProfile br = new GpuProfile(body.length, body);
            while (br.hasRemaining()) {
                int bt = (int) br.readVarint();
                switch (bt >>> 3) {
                    // When there are several name fields, the last one is kept.
                    case 2: t.crashingThread = br.readString(); break;
                    case 4: {
                        byte[] fb = br.readBytes();
                        GpuProfile fr = new GpuProfile(fb.length, fb);
                        long pc = 0, relativePc = 0;
                        String file = "", buildId = "", function = "";
                        // Frame fields read here: relative pc, absolute pc, function name, file
                        // name and build id.
                        while (fr.hasRemaining()) {
                            int ft = (int) fr.readVarint();
                            switch (ft >>> 3) {
                                case 1: relativePc = fr.readVarint(); break;
                                case 2: pc = fr.readVarint(); break;
                                case 4: function = fr.readString(); break;
                                case 6: file = fr.readString(); break;
                                case 8: buildId = fr.readString(); break;
                                default: fr.skipField(ft & 7);
                            }
                        }
                        // lastIndexOf gives -1 when there is no slash, which keeps the whole name.
                        String shortFile = file.substring(file.lastIndexOf('/') + 1);
                        t.libraryNames.add(shortFile);
                        t.libraryBuildIds.add(buildId);
                        // The frame number is the list size before adding, so lines count #00, #01
                        // and so on. For example, frame 0 with pc 0x1a2b4, file "/lib/libfoo.so",
                        // build id "ab12", relative pc 100 and function "run" gives "#00 pc
                        // 0001a2b4  libfoo.so (ab12+100) [run]". The relative pc prints in
                        // decimal, and an empty file name prints as "?".
                        t.backtraceLines.add(String.format(Locale.ROOT,
                                "#%02d pc %08x  %s%s%s", t.backtraceLines.size(), pc,
                                shortFile.isEmpty() ? "?" : shortFile,
                                buildId.isEmpty() ? "" : " (" + buildId + "+" + relativePc + ")",
                                function.isEmpty() ? "" : " [" + function + "]"));
                        break;
                    }
                    default: br.skipField(bt & 7);
                }
            }
        }
        return t;
    }
}
