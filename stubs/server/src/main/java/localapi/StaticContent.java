package localapi;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import localapi.LocalApiServer.Fail;
import localapi.LocalApiServer.Req;

/** Placeholder images (/img/...) and minimal web pages (/web/<name>) for the URLs in the data files. */
final class StaticContent {

    private StaticContent() {
    }

    /** A PNG of one colour, taken from the path; size from w and h (default 300 x 200). */
    static byte[] png(String path, Req r) throws Fail {
        int w = (int) Math.min(2000, Math.max(1, r.num("w", 300)));
        int h = (int) Math.min(2000, Math.max(1, r.num("h", 200)));
        int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * The page of pages.json under that name. Two pages record what the user did: "linked" (the end of the
     * login page's flow) links the account, "agreed" (the agreement page's button) records the agreement.
     */
    static String page(LocalApiServer s, String name, Req r) throws Fail {
        JsonObject page = s.data("pages.json").getAsJsonObject().getAsJsonObject(name);
        if (page == null) throw new Fail(404, "no page " + name);
        if (name.equals("linked")) s.linked = true;
        if (name.equals("agreed")) s.agreed = true;
        String title = page.get("title").getAsString();
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n" + page.get("body").getAsString() + "\n</body></html>\n";
    }
}
