/*
 * Groups one transfer vehicle's details with its passenger list. Vehicles are ordered by a parsed
 * Date, so a list of them can be sorted by time.
 */
package beldedor.solutions.teva.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One transfer vehicle with its passengers. vehicleType is the server type minus one, kept as a
 * String. Vehicles sort by dateObject, earliest first.
 */
public class VehicleModel implements Comparable<VehicleModel> {

    private int id;
    private String type;
    private String terminal;
    private String airport;
    private String vehicleType;
    private String date;
    private String hour;
    private String phoneNumber;
    private String observations;
    /**
     * Must be set on every vehicle before sorting. compareTo dereferences it, so a null here, or
     * in the other vehicle, throws NullPointerException.
     */
    private Date dateObject;
    /**
     * getPassengers returns this list itself, so adding or removing through it changes the
     * vehicle. It is null until setPassengers runs.
     */
    private ArrayList<PassengerModel> passengers;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public void setType(String type) { this.type = type; }

    public void setTerminal(String terminal) { this.terminal = terminal; }

    public void setAirport(String airport) { this.airport = airport; }

    public String getVehicleType() { return vehicleType; }

    public void setVehicleType(String vehicleType) { this.vehicleType = vehicleType; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getHour() { return hour; }

    public void setHour(String hour) { this.hour = hour; }

    public String getPhoneNumber() { return phoneNumber; }

    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public String getObservations() { return observations; }

    public void setObservations(String observations) { this.observations = observations; }

    public void setDateObject(Date dateObject) { this.dateObject = dateObject; }

    public ArrayList<PassengerModel> getPassengers() { return passengers; }

    public void setPassengers(ArrayList<PassengerModel> passengers) { this.passengers = passengers; }

    @Override
    public int compareTo(VehicleModel o) {
        // Two vehicles at the same minute compare as 0 and keep their earlier order under a stable
        // sort such as Collections.sort.
        return dateObject.compareTo(o.dateObject);
    }
}
