/*
 * Holds one leg of a trip as strings for the company, codes, airports, terminals, dates and hours,
 * all filled by setters. Dates and hours are kept apart and never parsed, so any ordering or time
 * arithmetic is left to the caller. Several fields, the ids, city, airport codes and flight
 * status, can be set but not read back through this class.
 */
package beldedor.solutions.teva.model;

/**
 * One leg of the user's trip. type is Air, Train, Bus, Cab, Ship or Teleportation; pdfUrl is ""
 * when there is no boarding pass.
 */
public class TravelModel {

    /**
     * idFlight and idItinerario have no getters, so nothing can read them through this class once
     * they are set.
     */
    private int idFlight;
    private int idItinerario;
    /**
     * A plain String. A value outside the documented set is stored as it is, so code that switches
     * on type needs a default branch.
     */
    private String type;
    private String companyCode;
    private String company;
    private String flightCode;
    private String pnr;
    private String city;
    private String departureAirport;
    /**
     * Setter only, like arrivalAirportCode, city and flightStatus. The readable airport fields are
     * the names, not the codes.
     */
    private String departureAirportCode;
    private String departureTerminal;
    private String departureDate;
    private String departureHour;
    private String arrivalAirport;
    private String arrivalAirportCode;
    private String arrivalTerminal;
    /**
     * Kept as the server's text. The class does not check that arrival comes after departure.
     */
    private String arrivalDate;
    private String arrivalHour;
    private String flightStatus;
    /**
     * Null until setPdfUrl runs. The class stores whatever it is given and never checks that it is
     * a URL.
     */
    private String pdfUrl;

    public void setIdFlight(int idFlight) { this.idFlight = idFlight; }

    public void setIdItinerario(int idItinerario) { this.idItinerario = idItinerario; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getCompanyCode() { return companyCode; }

    public void setCompanyCode(String companyCode) { this.companyCode = companyCode; }

    public String getCompany() { return company; }

    public void setCompany(String company) { this.company = company; }

    public String getFlightCode() { return flightCode; }

    public void setFlightCode(String flightCode) { this.flightCode = flightCode; }

    public String getPnr() { return pnr; }

    public void setPnr(String pnr) { this.pnr = pnr; }

    public void setCity(String city) { this.city = city; }

    public String getDepartureAirport() { return departureAirport; }

    public void setDepartureAirport(String departureAirport) { this.departureAirport = departureAirport; }

    public void setDepartureAirportCode(String departureAirportCode) { this.departureAirportCode = departureAirportCode; }

    public String getDepartureTerminal() { return departureTerminal; }

    public void setDepartureTerminal(String departureTerminal) { this.departureTerminal = departureTerminal; }

    public String getDepartureDate() { return departureDate; }

    public void setDepartureDate(String departureDate) { this.departureDate = departureDate; }

    public String getDepartureHour() { return departureHour; }

    public void setDepartureHour(String departureHour) { this.departureHour = departureHour; }

    public String getArrivalAirport() { return arrivalAirport; }

    public void setArrivalAirport(String arrivalAirport) { this.arrivalAirport = arrivalAirport; }

    public void setArrivalAirportCode(String arrivalAirportCode) { this.arrivalAirportCode = arrivalAirportCode; }

    public String getArrivalTerminal() { return arrivalTerminal; }

    public void setArrivalTerminal(String arrivalTerminal) { this.arrivalTerminal = arrivalTerminal; }

    public String getArrivalDate() { return arrivalDate; }

    public void setArrivalDate(String arrivalDate) { this.arrivalDate = arrivalDate; }

    public String getArrivalHour() { return arrivalHour; }

    public void setArrivalHour(String arrivalHour) { this.arrivalHour = arrivalHour; }

    public void setFlightStatus(String flightStatus) { this.flightStatus = flightStatus; }

    public String getPdfUrl() { return pdfUrl; }

    public void setPdfUrl(String pdfUrl) { this.pdfUrl = pdfUrl; }
}
