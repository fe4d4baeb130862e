// Stand-in for the fxsvgimage library (org.girod.javafx.svgimage), published only on JitPack, not on a Maven registry.
// Reads the subset of SVG that icons use: svg/g/path/rect/circle/ellipse/line/polygon/polyline with fill,
// stroke, stroke-width, opacity, fill-rule, class, style and transform attributes.

package org.girod.javafx.svgimage;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SVGLoader {

    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    private SVGLoader() {
    }

    public static SVGImage load(URL url, LoaderParameters params) {
        Element svg;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            svg = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception ex) {
            if (GlobalConfig.getInstance().getExceptionsHandling() == 0) {
                return new SVGImage(0, 0);
            }
            throw new IllegalArgumentException("Cannot load SVG " + url, ex);
        }
        double scale = params.scale > 0 ? params.scale : 1;
        double[] viewBox = numbers(svg.getAttribute("viewBox"));
        boolean hasViewBox = viewBox.length == 4 && viewBox[2] > 0 && viewBox[3] > 0;
        double width = length(svg.getAttribute("width"), hasViewBox ? viewBox[2] : 0);
        double height = length(svg.getAttribute("height"), hasViewBox ? viewBox[3] : 0);

        Group content = new Group();
        if (hasViewBox) {
            content.getTransforms().addAll(new Scale(width / viewBox[2], height / viewBox[3]),
                    new Translate(-viewBox[0], -viewBox[1]));
        }
        Map<String, String> style = new HashMap<>();
        style.put("fill", "black");
        addChildren(svg, content, style, params.scaleLineWidth ? 1 : scale);

        SVGImage image = new SVGImage(width * scale, height * scale);
        image.getChildren().add(content);
        if (params.scale > 0) {
            image.setScaleX(scale);
            image.setScaleY(scale);
        }
        URL css = params.styleSheets == null ? null : SVGLoader.class.getResource(params.styleSheets);
        if (css != null) {
            image.getStylesheets().add(css.toExternalForm());
        }
        return image;
    }

    private static void addChildren(Element parent, Group group, Map<String, String> inherited, double lineScale) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element) children.item(i);
            Map<String, String> style = new HashMap<>(inherited);
            for (String name : new String[] {"fill", "stroke", "stroke-width", "fill-rule", "opacity"}) {
                if (e.hasAttribute(name)) {
                    style.put(name, e.getAttribute(name).trim());
                }
            }
            for (String declaration : e.getAttribute("style").split(";")) {
                String[] pair = declaration.split(":", 2);
                if (pair.length == 2) {
                    style.put(pair[0].trim(), pair[1].trim());
                }
            }
            Node node = createNode(e, style, lineScale);
            if (node == null) {
                continue;
            }
            if (!e.getAttribute("class").isBlank()) {
                node.getStyleClass().addAll(e.getAttribute("class").trim().split("\\s+"));
            }
            if (style.containsKey("opacity")) {
                node.setOpacity(Double.parseDouble(style.get("opacity")));
            }
            addTransforms(node, e.getAttribute("transform"));
            group.getChildren().add(node);
        }
    }

    private static Node createNode(Element e, Map<String, String> style, double lineScale) {
        Shape shape;
        switch (e.getTagName()) {
            case "g":
            case "svg":
                Group group = new Group();
                addChildren(e, group, style, lineScale);
                return group;
            case "path":
                SVGPath path = new SVGPath();
                path.setContent(e.getAttribute("d"));
                path.setFillRule("evenodd".equals(style.get("fill-rule")) ? FillRule.EVEN_ODD : FillRule.NON_ZERO);
                shape = path;
                break;
            case "polygon":
            case "polyline":
                SVGPath poly = new SVGPath();
                poly.setContent("M" + e.getAttribute("points") + ("polygon".equals(e.getTagName()) ? "Z" : ""));
                shape = poly;
                break;
            case "rect":
                Rectangle rect = new Rectangle(num(e, "x"), num(e, "y"), num(e, "width"), num(e, "height"));
                rect.setArcWidth(2 * num(e, e.hasAttribute("rx") ? "rx" : "ry"));
                rect.setArcHeight(2 * num(e, e.hasAttribute("ry") ? "ry" : "rx"));
                shape = rect;
                break;
            case "circle":
                shape = new Circle(num(e, "cx"), num(e, "cy"), num(e, "r"));
                break;
            case "ellipse":
                shape = new Ellipse(num(e, "cx"), num(e, "cy"), num(e, "rx"), num(e, "ry"));
                break;
            case "line":
                shape = new Line(num(e, "x1"), num(e, "y1"), num(e, "x2"), num(e, "y2"));
                break;
            default:
                // Any other element returns null and is dropped together with its children, so
                // text, use, image and gradient elements draw nothing in this stub, whereas
                // fxsvgimage turns them into JavaFX nodes and paints them.
                return null;
        }
        shape.setFill(paint(style.get("fill")));
        shape.setStroke(paint(style.get("stroke")));
        shape.setStrokeWidth(length(style.get("stroke-width"), 1) / lineScale);
        return shape;
    }

    private static void addTransforms(Node node, String transform) {
        Matcher m = TRANSFORM.matcher(transform);
        while (m.find()) {
            double[] v = numbers(m.group(2));
            switch (m.group(1)) {
                case "translate":
                    node.getTransforms().add(new Translate(v[0], v.length > 1 ? v[1] : 0));
                    break;
                case "scale":
                    node.getTransforms().add(new Scale(v[0], v.length > 1 ? v[1] : v[0], 0, 0));
                    break;
                case "rotate":
                    node.getTransforms().add(v.length > 2 ? new Rotate(v[0], v[1], v[2]) : new Rotate(v[0], 0, 0));
                    break;
                case "matrix":
                    node.getTransforms().add(new Affine(v[0], v[2], v[4], v[1], v[3], v[5]));
                    break;
                default:
                    break;
            }
        }
    }

    private static Paint paint(String value) {
        if (value == null || value.equals("none")) {
            return null;
        }
        if (value.equals("currentColor")) {
            return Color.BLACK;
        }
        try {
            // A fill or stroke of the form url(#id) cannot be parsed by Color.web and falls back
            // to black here, where fxsvgimage would paint the referenced gradient.
            return Color.web(value);
        } catch (IllegalArgumentException ex) {
            return Color.BLACK;
        }
    }

    private static double num(Element e, String attribute) {
        return length(e.getAttribute(attribute), 0);
    }

    /** A length such as "24", "24px" or "1.5e1"; other units and percentages give the default. */
    private static double length(String value, double defaultValue) {
        if (value == null || value.isBlank() || value.endsWith("%")) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim().replaceFirst("px$", ""));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    private static double[] numbers(String list) {
        String trimmed = list.trim();
        if (trimmed.isEmpty()) {
            return new double[0];
        }
        String[] parts = trimmed.split("[\\s,]+");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }
}
