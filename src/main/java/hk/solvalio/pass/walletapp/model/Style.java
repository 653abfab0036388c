/*
 * Groups a pass's fields by where they appear: header, primary, secondary, auxiliary and back.
 * Each array is null when its key is missing from pass.json, so a caller must check it before
 * iterating.
 */
package hk.solvalio.pass.walletapp.model;

/**
 * The field groups of one pass style (boardingPass, coupon, eventTicket, generic or storeCard).
 */
public class Style {
    private StandardField[] headerFields;
    private StandardField[] primaryFields;
    private StandardField[] secondaryFields;
    private StandardField[] auxiliaryFields;
    private StandardField[] backFields;

    public StandardField[] getHeaderFields() {
        return headerFields;
    }

    public StandardField[] getPrimaryFields() {
        return primaryFields;
    }

    public StandardField[] getSecondaryFields() {
        return secondaryFields;
    }

    public StandardField[] getAuxiliaryFields() {
        return auxiliaryFields;
    }

    public StandardField[] getBackFields() {
        return backFields;
    }

}
