/*
 * Holds one vehicle type's id and name, both readable, and a maximum passenger count that can be
 * set but not read back.
 */
package beldedor.solutions.teva.model;

public class VehicleTypeModel {

    private int id;
    private String name;
    private int maxPax;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setMaxPax(int maxPax) { this.maxPax = maxPax; }
}
