/*
 * Part of the stand-in for the app's HTTP backend (see BackendServer): the picture bytes it
 * serves where no upload exists, plain solid PNGs and a one-pixel GIF, made in code.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Images {
	private static final int[] COLORS = {0x4A90D9, 0x5CB85C, 0xF0AD4E, 0xD9534F, 0x8E6FC1, 0x2FA4A9, 0xE67E22, 0x7F8C8D};

	/** A colour picked from the text, so different names give different pictures. */
	static int colorFor(String text) {
		return COLORS[Math.floorMod(text.hashCode(), COLORS.length)];
	}

	/** A solid w x h PNG (RGB, 8 bits). */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16 & 0xFF);
					z.write(rgb >> 8 & 0xFF);
					z.write(rgb & 0xFF);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** A 1x1 GIF89a of the given colour. */
	static byte[] gif(int rgb) {
		return new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
				(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
	}
}
