/*
 * Row model for TaxisAdapter, with the same fields as Taxis plus distancia. distancia is a
 * ready-made String that the adapter puts in its TextView as is, so any formatting happens before
 * the object is built. That adapter reads only matricula, marca, licencia and distancia.
 */
package es.velravik.ctaxi.Clases;

public class VMTaxis {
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

    /**
     * Held as text rather than a number; the adapter does no conversion or unit handling.
     */
    public String distancia;

    public VMTaxis() {

    }

    /**
     * Arguments match the Taxis constructor in order, with distancia appended last.
     */
    public VMTaxis(String idTaxi, String idTaxistaActivo, String color, Double coordLatitud, Double coordLongitud, Boolean enServicio, Boolean libre, String licencia, String marca, String matricula, Boolean fAdaptado, Long fIdTaxiTipo, Boolean fMascota, Long fPasajeros, Boolean fTPV, Boolean fWifi, String distancia) {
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

        this.distancia = distancia;
    }
}
