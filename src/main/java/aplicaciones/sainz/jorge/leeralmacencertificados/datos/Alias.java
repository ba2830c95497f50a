package aplicaciones.sainz.jorge.leeralmacencertificados.datos;

/**
 * Clase para almacenar los alias de un almacén de certificados
 */public class Alias {

    /**
     * Null when the object is built with the no-argument constructor.
     */
    private String alia;

    public Alias() {
    }

    public Alias(String alia) {
        this.alia = alia;
    }

    public String getAlia() {
        return this.alia;
    }

    public void setAlia(String alia) {
        this.alia = alia;
    }
}
