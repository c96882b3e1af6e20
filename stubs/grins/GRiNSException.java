// Stand-in for the GRiNS SMIL player's GRiNSException (outside code that no registry serves).
package grins;

public class GRiNSException extends Exception {
    public GRiNSException(String message) {
        super(message);
    }
}
