/*
 * Classifies the running GPU into a family code, using the Vulkan device name or, failing that,
 * SoC names in the GL renderer and vendor strings. The same class also reads protobuf wire data
 * from a byte array. Both uses share fields: a profile from detect keeps the family code in
 * position, the Adreno model number (or 0) in limit, and a description in data. A reader keeps its
 * buffer in data and advances position up to limit. Profile methods cast data to String and reader
 * methods cast it to byte[], so each instance works only in the role it was built for.
 */
package app.launcher;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** GPU family profile; the same class also serves as a minimal protobuf reader for tombstone files. */
public final class GpuProfile {

    public final Serializable data;
    public int position;
    public final int limit;

    public GpuProfile(int position, int limit, String data) {
        this.position = position;
        this.data = data;
        this.limit = limit;
    }

    public GpuProfile(int limit, byte[] data) {
        this.data = data;
        this.position = 0;
        this.limit = limit;
    }

    /** Profile for the GPU we are running on; the Vulkan device name wins over the GL strings.
     *  Family codes: 1 Mali-G57, 2 Mali legacy, 3 Mali fifth generation, 4 other ARM,
     *  5/6/7 Adreno 6xx/7xx/8xx, 8 unknown. */
    public static GpuProfile detect(String vulkanDevice, String glRenderer, String glVendor) {
        // A null vulkanDevice throws here, while null GL strings are treated as empty.
        String v = vulkanDevice.toLowerCase(Locale.ROOT);
        String soc = ((glRenderer == null ? "" : glRenderer.toLowerCase(Locale.ROOT)) + " "
                + (glVendor == null ? "" : glVendor.toLowerCase(Locale.ROOT)));
        if (v.contains("adreno")) {
            int n = parseNumberAfter(v, "adreno");
            // The hundreds of the Adreno number choose the family: "Adreno (TM) 740" parses to
            // 740, which gives family 6 with 740 kept in limit. Numbers outside 600 to 899,
            // including 0, give family 8.
            int f = n >= 800 && n < 900 ? 7 : n >= 700 && n < 800
                    ? 6 : n >= 600 && n < 700 ? 5 : 8;
            return new GpuProfile(f, n, vulkanDevice);
        }
        if (v.contains("mali") || v.contains("immortalis")) {
            int n = parseNumberAfter(v, "-g");
            if (n == 0) {
                n = parseNumberAfter(v, " g"); // names without the hyphen
            }
            // "Mali-G57 MC2" gives 57 and family 1. The numbers 720, 725, 925, 1 and 2 give family
            // 3, any other nonzero number such as 610 gives family 2, and no number gives family
            // 4.
            int f = n == 57 ? 1 : n == 720 || n == 725 || n == 925
                    || n == 1 || n == 2 ? 3 : n > 0
                    ? 2 : 4;
            return new GpuProfile(f, 0, vulkanDevice);
        }
        // A non-empty name not recognised above becomes family 8 without trying the SoC fallback.
        // The SoC checks below run in order, and the first match wins.
        if (!v.isEmpty()) {
            return new GpuProfile(8, 0, vulkanDevice);
        }
        // No Vulkan device name: fall back to the SoC named in the GL strings.
        if (soc.contains("mt8781") || soc.contains("mt6789") || soc.contains("helio g99")) {
            return new GpuProfile(1, 0, "Mali-G57 (SoC fallback)");
        }
        if (soc.contains("9500s") || soc.contains("mt6991")) {
            return new GpuProfile(3, 0, "Immortalis (SoC fallback)");
        }
        if (soc.contains("8100") || soc.contains("mt6895")) {
            return new GpuProfile(2, 0, "Mali-G610 (SoC fallback)");
        }
        if (soc.contains("mt6878") || soc.contains("dimensity 7300")) {
            return new GpuProfile(2, 0, "Mali-G615 (SoC fallback)");
        }
        if (soc.contains("sm8150") || soc.contains("msmnile")
                || soc.contains("snapdragon 855")) {
            return new GpuProfile(5, 640, "Adreno 640 (SoC fallback)");
        }
        if (soc.contains("sm8750")) {
            return new GpuProfile(7, 830, "Adreno 830 (SoC fallback)");
        }
        if (soc.contains("sm8550")) {
            return new GpuProfile(6, 740, "Adreno 740 (SoC fallback)");
        }
        return new GpuProfile(8, 0, "unidentified");
    }

    /** Up to four digits following the first occurrence of the marker, or 0. */
    public static int parseNumberAfter(String s, String marker) {
        int at = s.indexOf(marker);
        if (at < 0) {
            return 0;
        }
        int p = at + marker.length();
        // Skips any run of non-digits after the marker, even across later words, so for "mali-g57
        // mc2" with marker "-g" it reads 57 and stops at the space. If no digit follows, the
        // result is 0.
        while (p < s.length() && !Character.isDigit(s.charAt(p))) {
            p++;
        }
        int n = 0;
        int digits = 0;
        // digits++ is evaluated only for a digit, and the fifth digit fails the test before it is
        // consumed, so "12345" yields 1234 and the result never exceeds 9999.
        while (p < s.length() && Character.isDigit(s.charAt(p)) && digits++ < 4) {
            n = n * 10 + (s.charAt(p++) - '0');
        }
        return n;
    }

    /**
     * Only valid on profiles from detect, since data is cast to String. The number is parsed again
     * from the stored description, so fallback names such as "Mali-G610 (SoC fallback)" also
     * count, while non-ARM families return false before any parsing.
     */
    public boolean isMaliG57Class() {
        if (!isArmFamily()) {
            return false;
        }
        String d = ((String) data).toLowerCase(Locale.ROOT);
        int n = parseNumberAfter(d, "-g");
        if (n == 0) {
            n = parseNumberAfter(d, " g");
        }
        return n == 57 || n == 610 || n == 615 || n == 710 || n == 715
                || n == 720 || n == 925;
    }

    public boolean isArmFamily() {
        return position == 1 || position == 2 || position == 3 || position == 4;
    }

    /** Lowercase family name. */
    public String familyName() {
        // Maps family codes 1 to 8; any other position, such as one in a reader instance, throws
        // NullPointerException.
        switch (position) {
            case 4:
                return "arm_unknown";
            case 1:
                return "mali_g57";
            case 2:
                return "mali_legacy";
            case 3:
                return "mali_fifth";
            case 5:
                return "adreno_6";
            case 6:
                return "adreno_7";
            case 7:
                return "adreno_8";
            case 8:
                return "unknown";
            default:
                throw new NullPointerException();
        }
    }

    public boolean hasRemaining() {
        return position < limit;
    }

    /**
     * Decodes a base-128 varint, low 7 bits first, where a set high bit means more bytes follow:
     * bytes 0x96 0x01 give 0x16 | (1 << 7) = 150. At most ten bytes are read, and position has
     * already moved when it throws.
     */
    public long readVarint() {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (position >= limit) {
                throw new IllegalStateException("truncated varint");
            }
            byte b = ((byte[]) data)[position++];
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalStateException("bad varint");
    }

    public byte[] readBytes() {
        // The length is cast to int, so a very large varint can turn negative and is rejected by
        // the same check.
        int length = (int) readVarint();
        if (length < 0 || position + length > limit) {
            throw new IllegalStateException("bad length");
        }
        byte[] out = Arrays.copyOfRange((byte[]) data, position, position + length);
        position += length;
        return out;
    }

    public String readString() {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Handles wire types 0 (varint), 1 (8 bytes), 2 (length-delimited) and 5 (4 bytes); group
     * types 3 and 4, and anything else, throw.
     */
    public void skipField(int wireType) {
        switch (wireType) {
            case 0:
                readVarint();
                break;
            case 1:
                position += 8;
                break;
            case 2:
                readBytes();
                break;
            case 5:
                position += 4;
                break;
            default:
                throw new IllegalStateException("wire type " + wireType);
        }
        // Fixed-width skips move position before this check, so a truncated field is reported here
        // rather than on the next read.
        if (position > limit) {
            throw new IllegalStateException("truncated");
        }
    }
}
