package lib.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Class which compresses images (thumbnails)
 */
public class ImageCompressor {
	/**
	 * Comprime una imagen hasta que coincida con el ancho o el alto máximo seguir
	 * manteniendo el aspecto original.
	 * 
	 * @param f         Fichero con la imagen original.
	 * @param maxWidth  Ancho máximo de la imagen, 0 para no restringir.
	 * @param maxHeight Alto máximo de la imagen, 0 para no restringir.
	 * @return Array de bytes que contiene la imagen comprimida.
	 * @throws IOException errores al leer la imagen original.
	 */
	public static byte[] compressFile(File f, int maxWidth, int maxHeight) throws IOException {
		// Both limits 0 keeps the original size; otherwise the image is fitted inside the given
		// box.
		try (InputStream i = new BufferedInputStream(new FileInputStream(f))) {
			return maxWidth == 0 && maxHeight == 0 ? compressStream(i) : compressStream(i, maxWidth, maxHeight);
		} catch (AssertionError | Exception e) {
			// Any failure, including a failed assertion, is rethrown as IOException keeping the
			// original stack trace.
			IOException io = new IOException("No se ha podido leer la imagen: " + f.getName());
			io.setStackTrace(e.getStackTrace());
			throw io;
		}
	}

	public static byte[] compressStream(InputStream i) throws IOException {
		BufferedImage in = readImage(i);
		return scaleToLimit(in, in.getWidth(), in.getHeight());
	}

	private static byte[] compressStream(InputStream i, int maxWidth, int maxHeight) throws IOException {
		BufferedImage in = readImage(i);
		int ow = in.getWidth();
		int oh = in.getHeight();
		int w;
		int vw;
		if (maxHeight == 0) {
			assert maxWidth > 0;
			w = maxWidth;
			vw = ow;
		} else if (maxWidth == 0) {
			assert maxHeight > 0;
			w = maxHeight;
			vw = oh;
		} else if (maxWidth * oh < maxHeight * ow) {
			assert maxWidth > 0;
			w = maxWidth;
			vw = ow;
		} else {
			assert maxHeight > 0;
			w = maxHeight;
			vw = oh;
		}
		// Example: 1000x500 into 200x200 gives w=200, vw=1000, so 200x100.
		int nw = ow * w / vw;
		int nh = oh * w / vw;
		return scaleToLimit(in, nw, nh);
	}

	/**
	 * Halves the size until the encoding fits in 128 KiB, then tries 1.5 times that smaller size
	 * and keeps it if it also fits.
	 */
	private static byte[] scaleToLimit(BufferedImage in, int nw, int nh) throws IOException {
		byte[] b = encode(in, nw, nh);
		while (b.length > 0x20000) {
			nw /= 2;
			nh /= 2;
			b = encode(in, nw, nh);
			if (b.length <= 0x20000) {
				byte[] b2 = encode(in, nw * 3 / 2, nh * 3 / 2);
				if (b2.length <= 0x20000)
					return b2;
			}
		}
		return b;
	}

	private static byte[] encode(BufferedImage in, int width, int height) throws IOException {
		// White background first, so transparent pixels become white in the RGB output.
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics2D g;
		g = (Graphics2D) out.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.drawImage(in, 0, 0, width, height, null);
		g.dispose();

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Encodes as both JPEG and PNG and returns whichever is smaller.
		ImageIO.write(out, "jpeg", o);
		byte[] bO = o.toByteArray();
		o.reset();
		ImageIO.write(out, "png", o);
		byte[] bP = o.toByteArray();
		return bO.length < bP.length ? bO : bP;
	}

	private static BufferedImage readImage(InputStream i) throws IOException {
		BufferedImage in = ImageIO.read(i);
		if (in == null)
			throw new IOException();
		return in;
	}
}
