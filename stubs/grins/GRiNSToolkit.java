// Stand-in for the GRiNS SMIL player's GRiNSToolkit (outside code that no registry serves). The
// license key is only kept: the stand-in checks none.
package grins;

public class GRiNSToolkit {
    private static String license;

    public GRiNSToolkit() {
    }

    public static void setLicense(String key) {
        license = key;
    }

    /** Opens the SMIL file that fileOrUrl names, as a path or a file: URL. */
    public static SMILDocument createDocument(String fileOrUrl, String license)
        throws GRiNSException
    {
        return new SMILDocument(fileOrUrl);
    }
}
