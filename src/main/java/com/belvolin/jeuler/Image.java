package com.belvolin.jeuler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;

/**
 * Renders a LaTeX expression to a PNG and returns the vertical offset needed to line inline
 * equations up with text.
 */
public class Image {
	
	private Log log = LogFactory.getLog(Image.class);
	private String location = File.separator;
	
	// Small correction factor for TeXIcon.getBaseLine()
	private final static int[] adjust = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, -1, -1, 0, 0, 1, 1,
		0, 0, 0, -1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 1, 0, -1, -1, 0, 0
	};

	public void setLocation(String path) {
		location = path + File.separator;
	}
	
	public int create(
			String filename, String expression, int size,
			Color bg, Color fg, boolean inline) {
		
		log.trace("Create new image file: " + filename);

		// Text style for inline equations, display style for displayed equations
		int style = inline? TeXConstants.STYLE_TEXT : TeXConstants.STYLE_DISPLAY;
		
		// Image type can be either transparent (TYPE_INT_ARGB) or opaque
		// Opaque images require a background color, otherwise we default to transparent
		int imType = bg == null? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		
		// Create an icon for the TeX formula
		TeXFormula formula = new TeXFormula(expression);
        // The DPI target is static and applies to every formula made later, not just this one.
        TeXFormula.setDPITarget(100f);
        TeXIcon icon = formula.createTeXIcon(style, size);
        
        // Icon dimensions
        int imWide = icon.getIconWidth();
        int imHigh = icon.getIconHeight();
        
        // Create an image type 
		BufferedImage image = new BufferedImage(imWide, imHigh, imType);
        
        // Draw the icon into the image
        Graphics2D gc = image.createGraphics();
        icon.setForeground(fg);
        // Without a background the ARGB image keeps transparent pixels around the glyphs.
        if (bg != null) {
        	gc.setColor(bg);
           gc.fillRect(0, 0, imWide, imHigh);
        }
        icon.paintIcon(null, gc, 0, 0);
        gc.dispose();
        
        // Write the image to a PNG file
		try (FileImageOutputStream out = new FileImageOutputStream(new File(location + filename))) {
			ImageIO.write(image, "png", out);
			out.flush();
		} catch (IOException ex) {
			log.error("Cannot create image file: " + filename);
			// The caller must not record an equation whose image is missing
			throw new UncheckedIOException("Cannot create image file: " + filename, ex);
		}
		
		// Inline equations might need to be offset to align with surrounding text
		if (!inline)
			return 0;
		
		// Approximate the browser's line offset
		int offset = Math.round(1f + (1f - icon.getBaseLine()) * imHigh);
		
		// Apply the per-size correction for small sizes
		if (size < adjust.length)
			return adjust[size] + offset;
		else
			return 1 + offset;
		
	}

}
