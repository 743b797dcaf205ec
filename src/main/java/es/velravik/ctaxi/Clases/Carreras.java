/*
 * Plain data record for a carrera. It holds the ids of the client, taxi and driver records it
 * refers to, display names and a client token. It also holds three coordinate pairs (destino,
 * recogida, and the taxi's position at aceptación), coste, and a set of fecha values stored as
 * Long. The rest are the state, incident and cancellation texts, pagado, street names and two
 * indicator strings. It has no logic; every field is public and read or written directly.
 */
package es.velravik.ctaxi.Clases;

public class Carreras {
    public String key;
    public String idCliente, idTaxi,idTaxista; /*KEYS DE LOS REF.*/
    public String cliente, taxista;
    public String tokenCliente;
    public Double coordLatitudDestino, coordLongitudDestino;
    public Double coordLatitudRecogida, coordLongitudRecogida;
    public Double coordLatitudTaxiAceptacion, coordLongitudTaxiAceptacion;
    public Double coste;
    public Long fechaCancelacionCliente, fechaCancelacionTaxista;
    public Long fechaFin, fechaInicio, fechaSolicitud, fechaRespuesta;

    /**
     * The only primitive field, so it is 0 rather than null after the no-arg constructor.
     */
    public int idEstadoCarrera;
    public String incidenciaTaxista, incidenciaCliente;
    public String motivoCancelacionTaxista, motivoCancelacionCliente;
    public Boolean pagado;
    public String calleRecogida, calleInicioCarrera, calleFinCarrera;
    public String _indTaxiEstado,_indPush;

    /**
     * Leaves every field at its default: null for the object fields and 0 for idEstadoCarrera.
     */
    public Carreras() {

    }

    /**
     * Parameters follow a different order from the field declarations, and many neighbouring ones
     * share a type (Double, Long, String), so a swapped argument still compiles. key is not a
     * parameter and stays null.
     */
    public Carreras(String calleRecogida, String calleInicioCarrera, String calleFinCarrera, String idCliente, Double coordLatitudDestino, Double coordLongitudDestino, Double coordLatitudRecogida, Double coordLongitudRecogida, Double coordLatitudTaxiAceptacion, Double coordLongitudTaxiAceptacion, Double coste, Long fechaCancelacionCliente, Long fechaCancelacionTaxista, Long fechaFin, Long fechaInicio, Long fechaRespuesta, Long fechaSolicitud, int idEstadoCarrera, String incidenciaTaxista, String incidenciaCliente, String motivoCancelacionTaxista, String motivoCancelacionCliente, Boolean pagado, String idTaxi, String idTaxista, String tokenCliente, String cliente, String taxista, String _indTaxiEstado, String _indPush) {
        this.calleRecogida = calleRecogida;
        this.calleInicioCarrera = calleInicioCarrera;
        this.calleFinCarrera = calleFinCarrera;
        this.idCliente = idCliente;
        this.coordLatitudDestino = coordLatitudDestino;
        this.coordLongitudDestino = coordLongitudDestino;
        this.coordLatitudRecogida = coordLatitudRecogida;
        this.coordLongitudRecogida = coordLongitudRecogida;
        this.coordLatitudTaxiAceptacion = coordLatitudTaxiAceptacion;
        this.coordLongitudTaxiAceptacion = coordLongitudTaxiAceptacion;
        this.coste = coste;
        this.fechaCancelacionCliente = fechaCancelacionCliente;
        this.fechaCancelacionTaxista = fechaCancelacionTaxista;
        this.fechaFin = fechaFin;
        this.fechaInicio = fechaInicio;
        this.fechaRespuesta = fechaRespuesta;
        this.fechaSolicitud = fechaSolicitud;
        this.idEstadoCarrera = idEstadoCarrera;
        this.incidenciaTaxista = incidenciaTaxista;
        this.incidenciaCliente = incidenciaCliente;
        this.motivoCancelacionTaxista = motivoCancelacionTaxista;
        this.motivoCancelacionCliente = motivoCancelacionCliente;
        this.pagado = pagado;
        this.idTaxi = idTaxi;
        this.idTaxista = idTaxista;
        this.tokenCliente = tokenCliente;
        this.cliente = cliente;
        this.taxista = taxista;
        this._indTaxiEstado = _indTaxiEstado;
        this._indPush = _indPush;
    }
}
