/*
 * Holds the fields read from one certificate of the store: subject and issuer names, serial number
 * as text, and the two validity dates, filled either through the full constructor or the setters.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.datos;

import java.util.Date;

/**
 * Clase para almacenar los certificados del almacén
 */public class Certificado {

    private String subjectDN;
    private String issuerDN;
    private Date noAfter;
    private Date noBefore;
    private String serialNumber;

    public Certificado() {
    }

    /**
     * Argument order puts noAfter before noBefore, so callers must pass the two dates in that
     * order.
     */
    public Certificado(String subjectDN, String issuerDN, Date noAfter,
               Date noBefore, String serialNumber) {
        this.subjectDN = subjectDN;
        this.issuerDN = issuerDN;
        this.noAfter = noAfter;
        this.noBefore = noBefore;
        this.serialNumber = serialNumber;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this certificate's value too.
     */
    public Date getNoAfter() {
        return noAfter;
    }

    public void setNoAfter(Date noAfter) {
        this.noAfter = noAfter;
    }

    public Date getNoBefore() {
        return noBefore;
    }

    public void setNoBefore(Date noBefore) {
        this.noBefore = noBefore;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
