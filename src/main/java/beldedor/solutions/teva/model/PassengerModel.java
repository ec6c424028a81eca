/*
 * Plain data for one transfer passenger, holding flight details and a numeric status. Passengers
 * compare by name, so a list of them can be sorted alphabetically.
 */
package beldedor.solutions.teva.model;

/**
 * One passenger of a transfer vehicle. It is also the local state of a drag between vehicle
 * lists. Passengers sort by name, ignoring case.
 */
public class PassengerModel implements Comparable<PassengerModel> {

    private String airport;
    private int id;
    private String name;
    private String idProposal;
    private String type;
    private String terminal;
    private String flight;
    private String date;
    private String hour;
    /**
     * An int whose possible values this class neither defines nor checks.
     */
    private int status;
    private String origin;
    /**
     * Set but never returned, like origin and type.
     */
    private String statusTime;

    public String getAirport() { return airport; }

    public void setAirport(String airport) { this.airport = airport; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getIdProposal() { return idProposal; }

    public void setIdProposal(String idProposal) { this.idProposal = idProposal; }

    public void setType(String type) { this.type = type; }

    public String getTerminal() { return terminal; }

    public void setTerminal(String terminal) { this.terminal = terminal; }

    public String getFlight() { return flight; }

    public void setFlight(String flight) { this.flight = flight; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getHour() { return hour; }

    public void setHour(String hour) { this.hour = hour; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public void setOrigin(String origin) { this.origin = origin; }

    public void setStatusTime(String statusTime) { this.statusTime = statusTime; }

    @Override
    public int compareTo(PassengerModel o) {
        // Throws NullPointerException if this passenger's name is null, and also if the other
        // passenger's name is null. Names that differ only in case compare as 0: "abc" against
        // "ABC" gives 0, and a stable sort such as Collections.sort then keeps their earlier
        // order. equals is not overridden, so two passengers that compare as 0 are still unequal
        // objects.
        return name.compareToIgnoreCase(o.name);
    }
}
