/*
 * Holds a provincia's name and id with eight Double amounts: a bandera and a tarifa for each
 * pairing of festivo or normal with dia or noche. Fields are public and nullable, and the no-arg
 * constructor leaves them all null.
 */
package es.velravik.ctaxi.Clases;

public class Provincias {
    public String idProvincia;
    public Double banderaFestivoDia, banderaFestivoNoche, banderaNormalDia, banderaNormalNoche;
    public String nombre;
    public Double tarifaFestivoDia, tarifaFestivoNoche, tarifaNormalDia, tarifaNormalNoche;

    public Provincias() {

    }

    /**
     * Parameters run in the same order as the field declarations.
     */
    public Provincias(String idProvincia, Double banderaFestivoDia, Double banderaFestivoNoche, Double banderaNormalDia, Double banderaNormalNoche, String nombre, Double tarifaFestivoDia, Double tarifaFestivoNoche, Double tarifaNormalDia, Double tarifaNormalNoche) {
        this.idProvincia = idProvincia;
        this.banderaFestivoDia = banderaFestivoDia;
        this.banderaFestivoNoche = banderaFestivoNoche;
        this.banderaNormalDia = banderaNormalDia;
        this.banderaNormalNoche = banderaNormalNoche;
        this.nombre = nombre;
        this.tarifaFestivoDia = tarifaFestivoDia;
        this.tarifaFestivoNoche = tarifaFestivoNoche;
        this.tarifaNormalDia = tarifaNormalDia;
        this.tarifaNormalNoche = tarifaNormalNoche;
    }
}
