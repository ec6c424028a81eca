/*
 * Carries one location of an event as plain fields with getters and setters. eventId is the only
 * field without a getter, so it cannot be read back through this class.
 */
package beldedor.solutions.teva.model;

public class Location {

    private int id;
    private int eventId;
    /**
     * A free String: nothing here limits which values it takes or compares it with a fixed set.
     */
    private String type;
    private String name;
    private String description;
    private String address;
    private String imageUrl;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public void setEventId(int eventId) { this.eventId = eventId; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
