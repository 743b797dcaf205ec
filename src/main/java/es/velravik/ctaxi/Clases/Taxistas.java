/*
 * Data record for a driver: identity and contact fields, position, enServicio and libre flags, the
 * linked idTaxi, and a foto that TaxistasAdapter hands to Glide. It also holds a single
 * valoracion, a valoraciones map of Double values by String key, a clientes map of Boolean values
 * by String key, and a token. Nothing here keeps valoracion and valoraciones in step; each is set
 * on its own.
 */
package es.velravik.ctaxi.Clases;

import java.util.HashMap;

/**
 * Driver record read by TaxistasAdapter, which shows a null valoracion as 0 and a null libre as not
 * free.
 */
public class Taxistas {
    public String idTaxista; /*KEY DE REF.*/
    public String nombre, apellidos;
    public String dni;
    public String telefono, telefonoApp;
    public Double coordLatitud, coordLongitud;
    public Boolean enServicio, libre;
    public String idTaxi, foto;
    public Double valoracion;
    public HashMap<String, Double> valoraciones;
    public HashMap<String, Boolean> clientes;
    public String tokenTaxista;

    public Taxistas() {

    }

    /**
     * foto comes before libre in the parameter list, unlike the field order. Both maps are stored
     * as the same objects passed in.
     */
    public Taxistas(String idTaxista, String nombre, String apellidos, String dni, String telefono, String telefonoApp, Double coordLatitud, Double coordLongitud, Boolean enServicio, String foto, Boolean libre, String idTaxi, Double valoracion, HashMap<String, Double> valoraciones, HashMap<String, Boolean> clientes, String tokenTaxista) {
        this.idTaxista = idTaxista;
        this.nombre = nombre;
        this.apellidos = apellidos;
        this.dni = dni;
        this.telefono = telefono;
        this.telefonoApp = telefonoApp;
        this.coordLatitud = coordLatitud;
        this.coordLongitud = coordLongitud;
        this.enServicio = enServicio;
        this.foto = foto;
        this.libre = libre;
        this.idTaxi = idTaxi;
        this.valoracion = valoracion;
        this.tokenTaxista = tokenTaxista;
        this.valoraciones = valoraciones;
        this.clientes = clientes;
    }
}
