/*
 * JFreeChart XY annotation that fills a band HEIGHT pixels tall along the bottom of the data area,
 * spanning the domain values _x1 to _x2. When tooltip text is set, it also draws a padded label
 * box in the annotation colour, centred over the band two heights above the bottom, with black
 * text. The composite, font and paint of the Graphics2D are saved first and restored at the end.
 */
package org.pelviria.roastingintelligence.ui.chart;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class AreaAnnotation extends AbstractXYAnnotation {
	private static final long serialVersionUID = 4518650309181602483L;
	private static final int HEIGHT = 10;
	
	private final double _x1;
	private final double _x2;
	private final Color _color;
	private final Font _font;
	
	public AreaAnnotation(double x1, double x2, Font font, Color color) {
		_x1 = x1;
		_x2 = x2;
		_font = font;
		_color = color;
	}

	public double getX1() {
		return _x1;
	}

	public double getX2() {
		return _x2;
	}
	
	public Color getColor() {
	    return _color;
	}

	@Override
	public void draw(Graphics2D g2d, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		Composite originalComposite = g2d.getComposite();
		Font originalFont = g2d.getFont();
		Paint originalPaint = g2d.getPaint();

		// Drawing at 0.9 alpha lets the curves underneath show through slightly.
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
		g2d.setComposite(composite);
		if (_font != null) {
			g2d.setFont(_font);
		}
		g2d.setPaint(_color);
		
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(
                plot.getDomainAxisLocation(), orientation);
        Plot.resolveRangeAxisLocation(
                plot.getRangeAxisLocation(), orientation);
        
        // The data values become pixel x positions; if _x2 maps to the left of _x1 the width is
        // negative and fillRect draws nothing.
        double j2Dx1 = domainAxis.valueToJava2D(_x1, dataArea, domainEdge);
        double j2Dx2 = domainAxis.valueToJava2D(_x2, dataArea, domainEdge);
        double areaWidth = j2Dx2 - j2Dx1;
        // With a data area whose bottom is at y 400 the band covers y 390 to 400.
        g2d.fillRect((int)j2Dx1, (int) dataArea.getMaxY() - HEIGHT, (int) areaWidth, HEIGHT);

		if (getToolTipText() != null) {
			GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), getToolTipText());
			double textWidth = glyphVector.getVisualBounds().getWidth();
			glyphVector.getLogicalBounds().getHeight();
			// Centring: a band from x 100 with width 60 and text 20 wide gives textX 120; the
			// baseline sits at the bottom minus 20.
			float textX = (float) (j2Dx1 + areaWidth / 2d - textWidth / 2d);
			float textY = (float) (dataArea.getMaxY() - (2 * HEIGHT));
			Rectangle2D textBounds = glyphVector.getLogicalBounds();
			// Logical bounds are relative to the baseline, so adding them to textX and textY
			// places the box around the text, padded 3 pixels on each side.
			g2d.fillRect((int)(textX + textBounds.getX() - 3),
			             (int)(textY + textBounds.getY() - 3),
			             (int)textBounds.getWidth() + 6, (int)textBounds.getHeight() + 6);
			
			// setColor replaces the band colour as paint for the text; the original paint is
			// restored afterwards.
			g2d.setColor(Color.BLACK);
			g2d.drawString(getToolTipText(), textX, textY);
		}

		g2d.setComposite(originalComposite);
		g2d.setFont(originalFont);
		g2d.setPaint(originalPaint);
	}
}
