/*
 * Row model for PlacesAdapter: placeId plus the direccion and subdireccion texts it displays;
 * placeId is not shown.
 */
package es.velravik.ctaxi.Clases;

public class VMPlaces {
    public String placeId;
    public String direccion;
    public String subdireccion;

    public VMPlaces() {

    }

    public VMPlaces(String placeId, String direccion, String subdireccion) {
        this.placeId = placeId;
        this.direccion = direccion;
        this.subdireccion = subdireccion;
    }
}
