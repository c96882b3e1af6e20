// Stand-in for the GRiNS SMIL player's SMILDocument (outside code that no registry serves). It reads
// only what the project asks of a presentation: the size of the root-layout, the one viewport, and
// the dur of the outer par, in seconds (0 when unknown). Its controller is a clock over that
// duration.
package grins;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMILDocument {
    private final Dimension viewportSize;
    private final double duration;
    private final SMILController controller;
    private final SMILRenderer renderer = new SMILRenderer();

    SMILDocument(String fileOrUrl) throws GRiNSException {
        File file = new File(fileOrUrl.startsWith("file:")
                             ? fileOrUrl.substring(5).replaceFirst("^/+", "/") : fileOrUrl);
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        }
        catch (IOException e) {
            throw new GRiNSException("cannot open " + fileOrUrl + ": " + e);
        }
        Matcher rootLayout = ROOT_LAYOUT.matcher(text);
        String attributes = rootLayout.find() ? rootLayout.group(1) : "";
        viewportSize = new Dimension(intAttribute(attributes, "width", 320),
                                     intAttribute(attributes, "height", 240));
        Matcher par = PAR.matcher(text);
        String dur = par.find() ? attribute(par.group(1), "dur") : null;
        duration = (dur == null) ? 0 : clockValue(dur);
        controller = new SMILController(duration);
    }

    public double getDuration() {
        return duration;
    }

    public SMILController getController() {
        return controller;
    }

    public SMILRenderer getRenderer() {
        return renderer;
    }

    public Dimension getViewportSize(int viewport) throws GRiNSException {
        if (viewport != 0) {
            throw new GRiNSException("no viewport " + viewport);
        }
        return new Dimension(viewportSize);
    }

    /** Stops the presentation; closing again does nothing more. */
    public void close() {
        controller.pause();
    }

    private static final Pattern ROOT_LAYOUT = Pattern.compile("<root-layout\\b([^>]*)>");
    private static final Pattern PAR = Pattern.compile("<par\\b([^>]*)>");

    private static String attribute(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(attributes);
        return m.find() ? m.group(1) : null;
    }

    private static int intAttribute(String attributes, String name, int otherwise) {
        String value = attribute(attributes, name);
        try {
            return (value == null) ? otherwise : Integer.parseInt(value.replaceFirst("px$", "").trim());
        }
        catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Reads a SMIL clock value, "[[hh:]mm:]ss[.fraction]" with an optional "s"; 0 if not one. */
    private static double clockValue(String value) {
        String[] fields = value.trim().replaceFirst("s$", "").split(":");
        double seconds = 0;
        try {
            for (int i = 0; i < fields.length; i++) {
                seconds = seconds * 60 + Double.parseDouble(fields[i]);
            }
        }
        catch (NumberFormatException e) {
            return 0;
        }
        return fields.length <= 3 ? seconds : 0;
    }
}
