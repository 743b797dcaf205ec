/*
 * Data record for one taxi: its id and the id of its active driver, color, a coordinate pair,
 * enServicio and libre flags, licencia, marca and matricula. It also holds the f-prefixed features
 * fAdaptado, fIdTaxiTipo, fMascota, fPasajeros, fTPV and fWifi. Every field is a public wrapper
 * type or String, so any of them can be null.
 */
package es.velravik.ctaxi.Clases;

public class Taxis {
    public String idTaxi, idTaxistaActivo; /*KEYS DE LOS REF.*/
    public String color;
    public Double coordLatitud, coordLongitud;
    public Boolean enServicio, libre;
    public String licencia, marca, matricula;
    public Boolean fAdaptado;
    public Long fIdTaxiTipo;
    public Boolean fMascota;
    public Long fPasajeros;
    public Boolean fTPV;
    public Boolean fWifi;

    public Taxis() {

    }

    /**
     * Same fields and argument order as VMTaxis, minus distancia.
     */
    public Taxis(String idTaxi, String idTaxistaActivo, String color, Double coordLatitud, Double coordLongitud, Boolean enServicio, Boolean libre, String licencia, String marca, String matricula, Boolean fAdaptado, Long fIdTaxiTipo, Boolean fMascota, Long fPasajeros, Boolean fTPV, Boolean fWifi) {
        this.idTaxi = idTaxi;
        this.idTaxistaActivo = idTaxistaActivo;
        this.color = color;
        this.coordLatitud = coordLatitud;
        this.coordLongitud = coordLongitud;
        this.enServicio = enServicio;
        this.libre = libre;
        this.licencia = licencia;
        this.marca = marca;
        this.matricula = matricula;
        this.fAdaptado = fAdaptado;
        this.fIdTaxiTipo = fIdTaxiTipo;
        this.fMascota = fMascota;
        this.fPasajeros = fPasajeros;
        this.fTPV = fTPV;
        this.fWifi = fWifi;
    }
}
