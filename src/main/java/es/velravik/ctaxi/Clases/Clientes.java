/*
 * Holds one client's data in public fields, and the empty constructor lets an instance be created
 * blank and filled field by field.
 */
package es.velravik.ctaxi.Clases;

/**
 * Client record stored at clientes/<uid>. Public fields; validado is boxed, so it is null when the
 * record does not hold it.
 */
public class Clientes {
    public String idCliente; /*KEY DE REF.*/
    public String nombre, apellidos;
    public String telefono;
    public String email;
    public Boolean validado;

    public Clientes() {

    }
}
